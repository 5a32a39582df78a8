package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Language panel of five icons. Up and down wrap langIndex within 0 to 4, and a select key sends
 * the screen to state 0.
 */
public final class OptionsPanel {
    private GameScreen screen;
    private GameContext gameData;

    public OptionsPanel(GameScreen screen, GameContext data) {
        super();
        this.screen = screen;
        this.gameData = data;
    }

    public final void clear() {
        this.clearAssets();
    }

    /**
     * Dropping these shared static references lets the assets be garbage collected. Other screens
     * must not use font or soundIcon afterwards unless they reload them.
     */
    private void clearAssets() {
        if(GameContext.font != null) {
            GameContext.font = null;
        }

        if(GameContext.soundIcon != null) {
            GameContext.soundIcon = null;
        }
    }

    public final void render(Graphics g) {
        int i;
        g.setColor(4478596);
        g.fillRect(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        for(i = 0; i < 5; ++i) {
            g.setColor(0xffffff);
            g.drawImage(GameContext.languageIcons[i], (this.screen.screenWidth >> 1) - 11, (this.screen.screenHeight >> 1) - 56 + i * 25, 0);
            if(i == GameContext.langIndex) {
                g.drawRect((this.screen.screenWidth >> 1) - 11, (this.screen.screenHeight >> 1) - 56 + i * 25, 20, 16);
            }
        }

        this.gameData.render(g);
    }

    public final void handleKeys() {
        if(GameScreen.keyPending == 1) {
            if((GameScreen.keyState & GameEngine.CONSOLE_UP) == GameEngine.CONSOLE_UP) {
                --GameContext.langIndex;
                if(GameContext.langIndex < 0) {
                    GameContext.langIndex = 4;
                }
            }

            if((GameScreen.keyState & GameEngine.CONSOLE_DOWN) == GameEngine.CONSOLE_DOWN) {
                ++GameContext.langIndex;
                if(GameContext.langIndex > 4) {
                    GameContext.langIndex = 0;
                }
            }

            // 0x10 and 16 are the same bit, so this test really only checks 16 or 512.
            if((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT) {
                this.screen.state = 0;
            }

            GameScreen.keyPending = 0;
        }
    }
}
