/*
 * STAND-IN: this is not the operator's purchase service. That billing service (the app properties
 * H3GGAMEURL and H3GBUYGAME, asked by the purchase screen, GameplayPanel screen 120, through
 * WebRequest) cannot be had. This small HTTP server on 127.0.0.1 takes its place and ALWAYS
 * ANSWERS UNPAID, so the game stays a trial:
 *
 *   GET  /game   402 Payment Required, "not bought" (the licence check and the game choice)
 *   GET  /buy    200 with an offer text holding " for 3 days" (the screen asks to confirm it)
 *   POST (any)   402 Payment Required, no payment taken (the confirmation is refused)
 *   else         404
 *
 * It never gives a paid answer (a 200 with no text, or a 200 to a POST). It is not part of the
 * game and is not packed into its jar.
 *
 * Start (app.jad points both URLs at port 8642):
 *   mkdir -p target/purchase && javac -d target/purchase stubs/purchase/PurchaseStandIn.java
 *   java -cp target/purchase PurchaseStandIn [port]
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PurchaseStandIn implements HttpHandler {

    public static final int DEFAULT_PORT = 8642;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Purchase stand-in (always unpaid) on http://127.0.0.1:" + port + "/game and /buy");
    }

    /** Starts the server on 127.0.0.1:port and returns it (stop it with stop(0)). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new PurchaseStandIn());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().close();
        if (method.equals("POST")) {
            answer(exchange, 402, "No payment was taken: this is a stand-in for the operator's"
                    + " purchase service. The game stays a trial.");
        } else if (path.equals("/game")) {
            answer(exchange, 402, "The full game has not been bought.");
        } else if (path.equals("/buy")) {
            answer(exchange, 200, "the full game for 3 days (stand-in: no payment is taken)");
        } else {
            answer(exchange, 404, "Not found.");
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
