package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP calls of the purchase screen (GameplayPanel screen 120) to the operator's service. Each call
 * returns the HTTP response code and leaves the text of the answer in errorMessage: null when a
 * 200 answer has no text (bought); otherwise the answer's text, or the status line's message when
 * the platform gives no text for an error answer. The connection stays open until the next call
 * or close().
 */
public final class WebRequest {
    public String errorMessage;
    private HttpConnection connection;

    /**
     * Asks the game's URL (GameplayPanel.gameUrl, the app property H3GGAMEURL) whether the game is
     * bought: 200 means it is. A SecurityException (the user refused the connection) goes to the
     * caller; any other failure gives -1.
     */
    public final int getStatus() {
        try {
            return this.send(GameplayPanel.gameUrl, HttpConnection.GET);
        } catch (SecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * GET of url. Failures are thrown to the caller.
     */
    public final int request(String url) throws IOException {
        return this.send(url, HttpConnection.GET);
    }

    /**
     * POST of url, the confirmation of an offer. Any failure gives -1 and its text in errorMessage.
     */
    public final int postRequest(String url) {
        try {
            return this.send(url, HttpConnection.POST);
        } catch (Exception ex) {
            this.errorMessage = ex.toString();
            return -1;
        }
    }

    public final void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException ex) {
        }
        this.connection = null;
    }

    private int send(String url, String method) throws IOException {
        this.close();
        this.errorMessage = null;
        this.connection = (HttpConnection) Connector.open(url);
        this.connection.setRequestMethod(method);
        int code = this.connection.getResponseCode();
        String text = null;
        InputStream in = null;
        try {
            in = this.connection.openInputStream();
            byte[] buffer = new byte[256];
            byte[] data = new byte[0];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, n);
                data = grown;
            }
            text = new String(data, "UTF-8").trim();
        } catch (IOException ex) {
            // Some platforms give no text for an error answer.
        } finally {
            if (in != null) {
                in.close();
            }
        }
        if (text != null && text.length() > 0) {
            this.errorMessage = text;
        } else if (code != HttpConnection.HTTP_OK) {
            this.errorMessage = this.connection.getResponseMessage();
            if (this.errorMessage == null) {
                this.errorMessage = String.valueOf(code);
            }
        }
        return code;
    }
}
