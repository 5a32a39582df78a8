package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Loading screen of GameScreen states 1 and 12. reset starts a load of the given size,
 * advance moves it on (one step for every frame the battle's loadStep is not done) and finish
 * fills it. BattlePanel.loadStep waits until progress reaches 100.
 */
public final class LoadingPanel {
    private GameScreen screen;
    public static int progress;
    private int total;

    // Built before the GameContext, so only the screen size and plain drawing are used.
    public LoadingPanel(GameScreen screen) {
        this.screen = screen;
        progress = 0;
        this.total = 100;
    }

    public final void reset(int total) {
        this.total = total;
        progress = 0;
    }

    public final void advance(int n) {
        progress += n;
        if (progress > this.total) {
            progress = this.total;
        }
    }

    public final void finish() {
        progress = this.total;
    }

    /**
     * Fills the screen with the loading colour, draws the loading picture once it is loaded and a
     * bar of progress out of total near the bottom.
     */
    public final void paint(Graphics g) {
        int width = this.screen.screenWidth;
        int height = this.screen.screenHeight;
        int barWidth = width - 40;
        g.setColor(3105715);
        g.fillRect(0, 0, width, height);
        if (GameContext.loadingImage != null) {
            g.drawImage(GameContext.loadingImage, (width >> 1) - (GameContext.loadingImage.getWidth() >> 1), (height >> 1) - (GameContext.loadingImage.getHeight() >> 1), 0);
        }
        g.setColor(16777215);
        g.drawRect(20, height - 30, barWidth, 8);
        g.fillRect(20, height - 30, progress * barWidth / this.total, 8);
    }
}
