package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameplayPanel {

    private GameScreen app;
    private GameContext state;

    private static boolean exitPrompt;
    private static byte menuIndex;
    private static byte subIndex;
    private static byte submenuIndex;
    private static final int[] xPositions = new int[] { 52, 128, 52, 128, 90 };
    private static final int[] yPositions = new int[] { 112, 112, 152, 152, 192 };
    private static final int[] xPositionsWide = new int[] { 52, 128, 52, 128, 52, 128 };
    private static final int[] yPositionsWide = new int[] { 112, 112, 152, 152, 192, 192 };
    private int bottomY;
    private static int selectedRow;
    private static byte startY;
    private static final int[] textX = new int[] { 40, 115, 39, 41, 118 };
    private static final int[] textY = new int[] { 83, 79, 109, 195, 189 };
    private static int nameRow;
    private static boolean editingName;
    private static int nameCol;
    private static byte cursorItem;
    private static byte optionIndex;
    private static boolean selecting;
    private static int usedTypesMask;
    // Next cursor item on the setup screen for each item, one column per direction key
    private static final byte[][] transitions;
    private static int screen;
    private static boolean blinkOn;
    private static boolean blinkAlt;
    public String[] playerNames;
    private int[][] floatingIcons;
    private int animTick;
    private static int[][] editorRows;
    private static int editorCursor;
    private static int tabIndex;
    private static int scrollOffset;
    private static int textScroll;
    public long lastBlinkTime;
    public int netState;
    public boolean netDone;
    private String requestUrl;
    static String gameUrl;
    private static String buyUrl;
    private WebRequest webRequest;
    private String netMessage;
    public static boolean demoMode;

    public GameplayPanel(GameScreen app, GameContext state) {
        super();
        bottomY = 300;
        netDone = false;
        requestUrl = "";

        this.app = app;
        this.state = state;
        this.resetState();
        screen = GameplayPanel.demoMode ? 0 : 120;
        this.loadAppProperties();
        initGameFlags();
        blinkOn = true;
        playerNames = new String[5];
        floatingIcons = new int[5][3];
        for (int i = 0; i < floatingIcons.length; ++i) {
            floatingIcons[i][0] = state.randomInt(0, this.app.screenWidth + 10);
            floatingIcons[i][1] = state.randomInt(0, this.app.screenHeight - 20);
            if (state.randomInt(0, 1) == 1) {
                floatingIcons[i][2] = state.randomInt(1, 2);
            } else {
                floatingIcons[i][2] = -state.randomInt(1, 2);
            }
        }
        animTick = 0;
        editorRows = new int[18][3];
        editorCursor = 0;
        tabIndex = 0;
        scrollOffset = 0;
        textScroll = 0;
    }

    private void initGameFlags() {
        state.trainingLevel = 1;
        state.trainingUnlocks |= 1;
        state.missionLevel = 1;
        state.missionUnlocks |= 1;
        state.bonusLevel = 1;
        state.bonusUnlocks |= 1;
        state.challengeStage = 1;
        state.stageMask = 0;
        state.stageMask |= 1;
        state.playerMask = 0;
        state.playerMask |= 1;
        state.playerMask |= 2;
        state.playerTimes = new int[2];
        state.playerStars = new byte[2];
        state.lastChoice = 0;
    }

    public static void collectGarbage() {
        System.gc();
    }

    public final void update() {
        if (GameScreen.paused) {
            return;
        }
        switch (GameplayPanel.screen) {
        case 120:
            this.updateNetwork();
            break;
        default:
            break;
        }
    }

    public final void paint(Graphics g) {
        final int sw = app.screenWidth;
        final int sh = app.screenHeight;
        String name = new String();
        String label = null;
        String text = null;
        String hint = null;
        this.updateBlink();
        try {
            g.setColor(92, 81, 186);
            g.fillRect(0, 0, sw, sh);
            if (GameScreen.paused) {
                GameplayPanel.blinkOn = false;
                GameplayPanel.blinkAlt = false;
            }
            switch (GameplayPanel.screen) {
            default:
                break;
            case 0:
            case 1: {
                state.trainingMode = false;
                state.missionMode = false;
                state.bonusMode = false;
                state.challengeMode = false;
                this.drawFloatingIcons(g);
                g.drawImage(state.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
                if (GameScreen.appMode.equals("demo")) {
                    state.bigFont.drawText(g, state.texts[4], (sw >> 1)
                            - (state.bigFont.measureText(state.texts[4]) >> 1),
                            state.logoImage.getHeight() - 2);
                }
                for (int i = 0; i < 5; ++i) {
                    if (state.linkImage != null) {
                        state.menuIconSprites.paintFrame(g, i, GameplayPanel.xPositionsWide[i],
                                GameplayPanel.yPositionsWide[i]);
                    } else {
                        state.menuIconSprites.paintFrame(g, i, GameplayPanel.xPositions[i],
                                GameplayPanel.yPositions[i]);
                        if (GameScreen.appMode.equals("demo") && i == 1) {
                            state.iconsDisabled.paintFrame(g, i, GameplayPanel.xPositions[i],
                                    GameplayPanel.yPositions[i]);
                        }
                    }
                }
                if (state.linkImage != null) {
                    g.drawImage(state.linkImage, GameplayPanel.xPositionsWide[5], GameplayPanel.yPositionsWide[5], 0);
                }
                if (GameplayPanel.blinkOn) {
                    if (state.linkImage != null) {
                        state.cursorSprite.paintFrame(g, 0, GameplayPanel.xPositionsWide[GameplayPanel.menuIndex] - 4,
                                GameplayPanel.yPositionsWide[GameplayPanel.menuIndex] - 4);
                    } else {
                        state.cursorSprite.paintFrame(g, 0, GameplayPanel.xPositions[GameplayPanel.menuIndex] - 4,
                                GameplayPanel.yPositions[GameplayPanel.menuIndex] - 4);
                    }
                }
                if (GameplayPanel.exitPrompt) {
                    name = state.texts[125];
                } else if (GameplayPanel.menuIndex < 5) {
                    name = state.texts[9 + GameplayPanel.menuIndex];
                } else {
                    switch (state.langIndex) {
                        case 0: {
                            name = GameScreen.englishLinkText;
                            break;
                        }
                        case 1: {
                            name = GameScreen.frenchLinkText;
                            break;
                        }
                        case 2: {
                            name = GameScreen.italianLinkText;
                            break;
                        }
                        case 3: {
                            name = GameScreen.germanLinkText;
                            break;
                        }
                        case 4: {
                            name = GameScreen.spanishLinkText;
                            break;
                        }
                        default: {
                            name = GameScreen.englishLinkText;
                            break;
                        }
                    }
                }
                state.bigFont.drawText(g, name, (sw >> 1) - (state.bigFont.measureText(name) >> 1), this.bottomY);
                state.drawBackHint(g);
                state.drawConfirmHint(g);
                break;
            }
            case 2: {
                state.trainingMode = false;
                state.missionMode = false;
                state.bonusMode = false;
                state.challengeMode = false;
                this.drawFloatingIcons(g);
                g.drawImage(state.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
                state.menuIconSprites.paintFrame(g, 6, GameplayPanel.xPositions[0], GameplayPanel.yPositions[0] + 10);
                state.menuIconSprites.paintFrame(g, 5, GameplayPanel.xPositions[1], GameplayPanel.yPositions[1] + 10);
                state.menuIconSprites.paintFrame(g, 8, GameplayPanel.xPositions[2], GameplayPanel.yPositions[2] + 10);
                state.menuIconSprites.paintFrame(g, 7, GameplayPanel.xPositions[3], GameplayPanel.yPositions[3] + 10);
                if (GameScreen.appMode.equals("demo")) {
                    state.iconsDisabled.paintFrame(g, 0, GameplayPanel.xPositions[1], GameplayPanel.yPositions[1] + 10);
                    state.iconsDisabled.paintFrame(g, 0, GameplayPanel.xPositions[2], GameplayPanel.yPositions[2] + 10);
                    state.iconsDisabled.paintFrame(g, 0, GameplayPanel.xPositions[3], GameplayPanel.yPositions[3] + 10);
                }
                if (GameplayPanel.blinkOn) {
                    state.cursorSprite.paintFrame(g, 0, GameplayPanel.xPositions[GameplayPanel.subIndex] - 4,
                            GameplayPanel.yPositions[GameplayPanel.subIndex] + 10 - 4);
                }
                switch (GameplayPanel.subIndex) {
                    case 0: {
                        name = state.texts[14];
                        break;
                    }
                    case 1: {
                        name = state.texts[17];
                        break;
                    }
                    case 2: {
                        name = state.texts[15];
                        break;
                    }
                    case 3: {
                        name = state.texts[16];
                        break;
                    }
                }
                state.bigFont.drawText(g, name, (sw >> 1) - (state.bigFont.measureText(name) >> 1), this.bottomY);
                state.drawBackHint(g);
                state.drawConfirmHint(g);
                break;
            }
            case 3: {
                state.trainingMode = false;
                state.missionMode = false;
                state.bonusMode = false;
                state.challengeMode = false;
                this.drawFloatingIcons(g);
                g.drawImage(state.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
                state.menuIconSprites.paintFrame(g, 9, GameplayPanel.xPositions[0], GameplayPanel.yPositions[0] + 30);
                state.menuIconSprites.paintFrame(g, 10, GameplayPanel.xPositions[1], GameplayPanel.yPositions[1] + 30);
                if (GameScreen.appMode.equals("demo")) {
                    state.iconsDisabled.paintFrame(g, 0, GameplayPanel.xPositions[0], GameplayPanel.yPositions[0] + 30);
                    state.iconsDisabled.paintFrame(g, 0, GameplayPanel.xPositions[1], GameplayPanel.yPositions[1] + 30);
                }
                if (GameplayPanel.blinkOn) {
                    state.cursorSprite.paintFrame(g, 0, GameplayPanel.xPositions[GameplayPanel.submenuIndex] - 4,
                            GameplayPanel.yPositions[GameplayPanel.submenuIndex] + 30 - 4);
                }
                switch (GameplayPanel.submenuIndex) {
                    case 0: {
                        name = state.texts[18];
                        break;
                    }
                    case 1: {
                        name = state.texts[19];
                        break;
                    }
                }
                state.bigFont.drawText(g, name, (sw >> 1) - (state.bigFont.measureText(name) >> 1), this.bottomY);
                state.drawBackHint(g);
                state.drawConfirmHint(g);
                break;
            }
            case 4: {
                if (GameplayPanel.selecting) {
                    GameplayPanel.blinkOn = true;
                }
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[10], (sw >> 1) - (state.bigFont.measureText(state.texts[10]) >> 1), 4);
                for (int i = 0; i < 4; ++i) {
                    g.setColor(9211020);
                    g.drawRect(50, 80 + i * 20, 75, 18);
                    g.setColor(5910339);
                    g.fillRect(51, 81 + i * 20, 74, 17);
                    if (GameplayPanel.cursorItem == i && GameplayPanel.blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(50, 80 + i * 20, 75, 18);
                    }
                    g.setColor(16777215);
                    if (state.rowTypes[i] < 9) {
                        state.smallFont.drawText(g, state.names[state.rowTypes[i] * 5], 52, 86 + i * 20);
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    if (GameplayPanel.cursorItem == i && GameplayPanel.blinkOn && GameplayPanel.selecting) {
                        state.arrowSprites.paintFrame(g, 0, 80, 72 + i * 20);
                        state.arrowSprites.paintFrame(g, 1, 80, 100 + i * 20);
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    switch (state.rowTypes[i]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            state.smallFont.drawText(g, "H", 128, 82 + i * 20);
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            state.smallFont.drawText(g, "" + (state.rowTypes[i] - 3), 128, 82 + i * 20);
                            break;
                        }
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    g.setColor(9211020);
                    g.drawRect(138, 80 + i * 20, 9, 9);
                    g.setColor(state.colors[state.rowColors[i]]);
                    g.fillRect(139, 81 + i * 20, 8, 8);
                    if (GameplayPanel.cursorItem == i + 8 && GameplayPanel.blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(138, 80 + i * 20, 9, 9);
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    g.setColor(9211020);
                    g.drawRect(149, 80 + i * 20, 40, 18);
                    if (GameplayPanel.cursorItem == i + 12 && GameplayPanel.blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(149, 80 + i * 20, 40, 18);
                    }
                    if (state.rowTypes[i] < 9) {
                        for (int j = 0; j < state.rowCounts[i]; ++j) {
                            state.pips.paintFrame(g, 1, 149 + j * 5, 80 + i * 20 - 5);
                        }
                    }
                }
                final int sum = state.rowCounts[0] + state.rowCounts[1] + state.rowCounts[2] + state.rowCounts[3];
                for (int i = 0; i < 9 - sum; ++i) {
                    state.pips.paintFrame(g, 1, 50 + i * 6, 165);
                }
                for (int i = 0; i < 1; ++i) {
                    g.setColor(9211020);
                    g.drawRect(138, 164 + i * 16, 51, 31);
                    g.setColor(4884723);
                    g.fillRect(139, 165 + i * 16, 50, 30);
                    if (GameplayPanel.cursorItem == 17 && GameplayPanel.blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(138, 164 + i * 16, 51, 31);
                    }
                    if (state.extraWeapons) {
                        g.drawImage(state.checkboxImages[1], 139, 165 + i * 16, 0);
                    } else {
                        g.drawImage(state.checkboxImages[0], 139, 165 + i * 16, 0);
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    g.setColor(9211020);
                    g.drawRect(50 + i * 36, 204, 32, 32);
                    if (GameplayPanel.cursorItem == i + 18 && GameplayPanel.blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(50 + i * 36, 204, 32, 32);
                    }
                    switch (i) {
                        case 0: {
                            g.drawImage(state.optionImages[state.turnTimeOption + 6 * i], 50 + i * 36 + 1, 205, 0);
                            break;
                        }
                        case 1: {
                            g.drawImage(state.optionImages[state.matchTimeOption + 6 * i], 50 + i * 36 + 1, 205, 0);
                            break;
                        }
                        case 2: {
                            g.drawImage(state.optionImages[state.healthOption + 6 * i], 50 + i * 36 + 1, 205, 0);
                            break;
                        }
                        case 3: {
                            g.setClip(50 + i * 36 + 1, 205, 31, 31);
                            switch (state.mapIndex) {
                                case 0: {
                                    g.drawImage(state.mapImage0, 50 + i * 36 + 1 - 32, 205, 0);
                                    break;
                                }
                                case 1: {
                                    g.drawImage(state.mapImage1, 50 + i * 36 + 1 - 32, 205, 0);
                                    break;
                                }
                                case 2: {
                                    g.drawImage(state.mapImage2, 50 + i * 36 + 1 - 32, 205, 0);
                                    break;
                                }
                                case 3: {
                                    g.drawImage(state.mapImage3, 50 + i * 36 + 1 - 32, 205, 0);
                                    break;
                                }
                            }
                            g.setClip(0, 0, app.screenWidth, app.screenHeight);
                            break;
                        }
                    }
                }
                switch (GameplayPanel.cursorItem) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        hint = state.texts[100];
                        this.drawTextAbove(g, hint, (sw >> 1) - (state.bigFont.measureText(hint) >> 1), sh);
                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        hint = state.texts[101];
                        this.drawTextAbove(g, hint, (sw >> 1) - (state.bigFont.measureText(hint) >> 1), sh);
                        break;
                    }
                    case 12:
                    case 13:
                    case 14:
                    case 15: {
                        hint = state.texts[102];
                        this.drawTextAbove(g, hint, (sw >> 1) - (state.bigFont.measureText(hint) >> 1), sh);
                        break;
                    }
                    case 17: {
                        if (state.extraWeapons) {
                            hint = state.texts[103];
                        } else {
                            hint = state.texts[104];
                        }
                        this.drawTextAbove(g, hint, (sw >> 1) - (state.bigFont.measureText(hint) >> 1), sh);
                        break;
                    }
                    case 18:
                    case 19:
                    case 20:
                    case 21: {
                        hint = state.texts[25 + (GameplayPanel.cursorItem - 18)];
                        this.drawTextAbove(g, hint, (sw >> 1) - (state.bigFont.measureText(hint) >> 1), sh);
                        break;
                    }
                }
                if (this.isValidSetup()) {
                    state.drawConfirmHint(g);
                }
                state.drawBackHint(g);
                break;
            }
            case 5: {
                this.drawFloatingIcons(g);
                state.bigFont.drawText(g, state.texts[11], (sw >> 1) - (state.bigFont.measureText(state.texts[11]) >> 1),
                        4);
                state.settingsSprites.paintFrame(g, 0, (sw >> 1) - (state.settingsSprites.frameWidth >> 1), GameplayPanel.startY);
                state.settingsSprites.paintFrame(g, 1, (sw >> 1) - (state.settingsSprites.frameWidth >> 1),
                        GameplayPanel.startY + 40);
                if (GameScreen.appMode.equals("demo")) {
                    state.dimSprites.paintFrame(g, 0, (sw >> 1) - (state.settingsSprites.frameWidth >> 1),
                            GameplayPanel.startY);
                    state.dimSprites.paintFrame(g, 0, (sw >> 1) - (state.settingsSprites.frameWidth >> 1),
                            GameplayPanel.startY + 40);
                }
                if (state.soundEnabled) {
                    state.settingsSprites.paintFrame(g, 2, (sw >> 1) - (state.settingsSprites.frameWidth >> 1),
                            GameplayPanel.startY + 80);
                } else {
                    state.settingsSprites.paintFrame(g, 3, (sw >> 1) - (state.settingsSprites.frameWidth >> 1),
                            GameplayPanel.startY + 80);
                }
                g.setColor(16777215);
                if (GameplayPanel.blinkOn) {
                    g.drawRect((sw >> 1) - (state.settingsSprites.frameWidth >> 1),
                            GameplayPanel.startY + GameplayPanel.selectedRow * 40,
                            state.settingsSprites.frameWidth - 1, state.settingsSprites.frameHeight - 1);
                }
                final String longText = state.texts[20 + GameplayPanel.selectedRow];
                final String[] lines;
                int i = (lines = state.wrapText(state.bigFont, longText, 172, 100, 2)).length - 2;
                while (i >= 0) {
                    if (state.langIndex == 1) {
                        state.bigFont.drawText(g, lines[i], (sw >> 1) - (state.bigFont.measureText(lines[i]) >> 1),
                                this.bottomY - i * 15 - 16);
                    } else {
                        state.bigFont.drawText(g, lines[i], (sw >> 1) - (state.bigFont.measureText(lines[i]) >> 1),
                                this.bottomY - i * 15);
                    }
                    --i;
                }
                state.drawBackHint(g);
                state.drawConfirmHint(g);
                break;
            }
            case 7: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[17], (sw >> 1) - (state.bigFont.measureText(state.texts[17]) >> 1),
                        4);
                label = "< " + state.texts[32] + " " + state.trainingLevel + " >";
                state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), 24);
                text = state.texts[23];
                state.bigFont.drawText(g, text, GameplayPanel.textX[0], GameplayPanel.textY[0]);
                this.drawPanel(g, GameplayPanel.textX[1], GameplayPanel.textY[1], 80, 21);
                text = state.names[0];
                state.smallFont.drawText(g, text, GameplayPanel.textX[1] + 8, GameplayPanel.textY[1] + 4);
                this.drawPanel(g, GameplayPanel.textX[2], GameplayPanel.textY[2], 159, 94);
                g.setColor(16777215);
                if ((state.trainingUnlocks & 1 << state.trainingLevel - 1) == 1 << state.trainingLevel - 1) {
                    text = state.texts[33 + (state.trainingLevel - 1)].toUpperCase();
                } else {
                    text = state.texts[99];
                }
                final String[] descriptionLines = state.wrapText(state.smallFont, text, 150, 70, 2);
                for (int j = 0; j < descriptionLines.length - 1; ++j) {
                    state.smallFont.drawText(g, descriptionLines[j], GameplayPanel.textX[2] + 4, GameplayPanel.textY[2] + 4 + j * 9);
                }
                if ((state.trainingUnlocks & 1 << state.trainingLevel - 1) == 1 << state.trainingLevel - 1) {
                    state.drawConfirmHint(g);
                }
                state.drawBackHint(g);
                break;
            }
            case 6: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[15], (sw >> 1) - (state.bigFont.measureText(state.texts[15]) >> 1),
                        4);
                label = "< " + state.texts[32] + " " + state.missionLevel + " >";
                state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), 24);
                text = state.texts[23];
                state.bigFont.drawText(g, text, GameplayPanel.textX[0], GameplayPanel.textY[0]);
                this.drawPanel(g, GameplayPanel.textX[1], GameplayPanel.textY[1], 80, 21);
                text = state.names[0];
                state.smallFont.drawText(g, text, GameplayPanel.textX[1] + 8, GameplayPanel.textY[1] + 4);
                this.drawPanel(g, GameplayPanel.textX[2], GameplayPanel.textY[2], 159, 94);
                g.setColor(16777215);
                if ((state.missionUnlocks & 1 << state.missionLevel - 1) == 1 << state.missionLevel - 1) {
                    text = state.texts[45 + (state.missionLevel - 1)].toUpperCase();
                } else {
                    text = state.texts[99];
                }
                final String[] descriptionLines = state.wrapText(state.smallFont, text, 150, 70, 2);
                for (int j = 0; j < descriptionLines.length - 1; ++j) {
                    state.smallFont.drawText(g, descriptionLines[j], GameplayPanel.textX[2] + 4, GameplayPanel.textY[2] + 4 + j * 9);
                }
                if ((state.missionUnlocks & 1 << state.missionLevel - 1) == 1 << state.missionLevel - 1) {
                    state.drawConfirmHint(g);
                }
                state.drawBackHint(g);
                break;
            }
            case 8: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[16], (sw >> 1) - (state.bigFont.measureText(state.texts[16]) >> 1),
                        4);
                label = "< " + state.texts[32] + " " + state.bonusLevel + " >";
                state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), 24);
                if ((state.bonusUnlocks & 1 << state.bonusLevel - 1) == 1 << state.bonusLevel - 1) {
                    for (int k = 0; k < 4; ++k) {
                        this.drawPanel(g, (sw >> 1) - 60, (sh >> 1) - 30 + 13 * k, 80, 11);
                        this.drawPanel(g, (sw >> 1) + 28, (sh >> 1) - 30 + 13 * k, 32, 11);
                    }
                    for (int k = 0; k < 4; ++k) {
                        if (state.rowCounts[k] > 0) {
                            label = state.names[state.rowTypes[k] * 5];
                            state.smallFont.drawText(g, label, (sw >> 1) - 56, (sh >> 1) - 29 + 13 * k);
                            for (int j = 0; j < state.rowCounts[k]; ++j) {
                                g.drawImage(state.pieceImage, (sw >> 1) + 30 + 6 * j, (sh >> 1) - 32 + 13 * k, 0);
                            }
                        }
                    }
                } else {
                    label = state.texts[99];
                    state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), 52);
                }
                if ((state.bonusUnlocks & 1 << state.bonusLevel - 1) == 1 << state.bonusLevel - 1) {
                    state.drawConfirmHint(g);
                }
                state.drawBackHint(g);
                break;
            }
            case 9: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[19], (sw >> 1) - (state.bigFont.measureText(state.texts[19]) >> 1),
                        4);
                label = state.texts[61] + " " + state.challengeStage;
                state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), 24);
                text = state.texts[23];
                state.bigFont.drawText(g, text, GameplayPanel.textX[0], GameplayPanel.textY[0]);
                this.drawPanel(g, GameplayPanel.textX[1], GameplayPanel.textY[1], 80, 21);
                text = state.names[state.challengePlayer * 5];
                state.smallFont.drawText(g, text, GameplayPanel.textX[1] + 8, GameplayPanel.textY[1] + 4);
                this.drawPanel(g, GameplayPanel.textX[2], GameplayPanel.textY[2], 159, 94);
                g.setColor(16777215);
                text = state.texts[62 + (state.challengeStage - 1)].toUpperCase();
                final String[] descriptionLines = state.wrapText(state.smallFont, text, 150, 70, 2);
                for (int j = 0; j < descriptionLines.length - 1; ++j) {
                    state.smallFont.drawText(g, descriptionLines[j], GameplayPanel.textX[2] + 4, GameplayPanel.textY[2] + 4 + j * 9);
                }
                state.drawConfirmHint(g);
                state.drawBackHint(g);
                break;
            }
            case 10: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                label = state.texts[20];
                state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), 4);
                g.setColor(9211020);
                g.drawRect(79, 96, 81, 11);
                g.setColor(5910339);
                g.fillRect(80, 97, 80, 10);
                g.setColor(16776960);
                label = state.texts[23];
                state.bigFont.drawText(g, label, 1, 96);
                for (int l = 0; l < 8; ++l) {
                    label = "" + this.playerNames[0].charAt(l);
                    state.smallFont.drawText(g, label, 80 + l * 10 + 2, 97);
                }
                if (GameplayPanel.nameRow == 0 && GameplayPanel.blinkOn) {
                    g.setColor(16777215);
                    g.drawRect(79, 96, 81, 11);
                }
                for (int i = 0; i < 4; ++i) {
                    g.setColor(9211020);
                    g.drawRect(79, 124 + i * 28, 81, 11);
                    g.setColor(5910339);
                    g.fillRect(80, 125 + i * 28, 80, 10);
                    g.setColor(16776960);
                    for (int m = 0; m < 8; ++m) {
                        label = "" + this.playerNames[i + 1].charAt(m);
                        state.smallFont.drawText(g, label, 80 + m * 10 + 2, 125 + i * 28);
                    }
                    label = state.texts[24] + " " + (i + 1);
                    state.bigFont.drawText(g, label, 1, 125 + i * 28);
                    if (GameplayPanel.nameRow == i + 1 && GameplayPanel.blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(79, 124 + i * 28, 81, 11);
                    }
                }
                if (GameplayPanel.editingName) {
                    if (GameplayPanel.blinkAlt) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(16776960);
                    }
                    if (GameplayPanel.nameRow != 0) {
                        g.drawRect(79 + GameplayPanel.nameCol * 10, 124 + (GameplayPanel.nameRow - 1) * 28, 10, 11);
                        state.arrowSprites.paintFrame(g, 0, 79 + GameplayPanel.nameCol * 10,
                                116 + (GameplayPanel.nameRow - 1) * 28);
                        state.arrowSprites.paintFrame(g, 1, 79 + GameplayPanel.nameCol * 10,
                                138 + (GameplayPanel.nameRow - 1) * 28);
                    } else {
                        g.drawRect(79 + GameplayPanel.nameCol * 10, 96, 10, 11);
                        state.arrowSprites.paintFrame(g, 0, 79 + GameplayPanel.nameCol * 10, 88);
                        state.arrowSprites.paintFrame(g, 1, 79 + GameplayPanel.nameCol * 10, 110);
                    }
                }
                state.drawConfirmHint(g);
                break;
            }
            case 11: {
                this.drawEditorScreen(g, (byte)1);
                break;
            }
            case 14: {
                this.drawEditorScreen(g, (byte)0);
                break;
            }
            case 15: {
                this.drawEditorScreen(g, (byte)2);
                break;
            }
            case 16: {
                state.drawBackHint(g);
                break;
            }
            case 12: {
                state.drawBackHint(g);
                break;
            }
            case 13: {
                state.drawBackHint(g);
                break;
            }
            case 17: {
                this.drawFloatingIcons(g);
                String heading = null;
                for (int i = 0; i < 3; ++i) {
                    switch (i) {
                        case 0: {
                            heading = state.texts[13];
                            break;
                        }
                        case 1: {
                            heading = state.texts[1];
                            break;
                        }
                        case 2: {
                            heading = state.texts[2] + " " + state.texts[3];
                            break;
                        }
                    }
                    state.bigFont.drawText(g, heading, (sw >> 1) - (state.bigFont.measureText(heading) >> 1), 4 + i * 15);
                }
                this.drawPanel(g, 42, 118, 156, 118);
                if (GameplayPanel.textScroll != 0) {
                    state.arrowSprites.paintFrame(g, 0, 187, 123);
                }
                int end = GameplayPanel.textScroll + 14;
                if (end > state.creditLines.length - 1) {
                    end = state.creditLines.length - 1;
                    GameplayPanel.textScroll = end - 14;
                }
                if (end < state.creditLines.length - 1) {
                    state.arrowSprites.paintFrame(g, 1, 187, 226);
                }
                int row = 0;
                for (int i = GameplayPanel.textScroll; i < end; ++i) {
                    state.smallFont.drawText(g, state.creditLines[i], 46, 122 + row * 8);
                    ++row;
                }
                state.drawBackHint(g);
                break;
            }
            case 18: {
                this.drawFloatingIcons(g);
                if (GameplayPanel.blinkOn) {
                    label = "< " + state.texts[12] + " " + (GameplayPanel.tabIndex + 1) + " >";
                } else {
                    label = state.texts[12] + " " + (GameplayPanel.tabIndex + 1);
                }
                state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), 4);
                this.drawPanel(g, 42, 88, 156, 148);
                if (GameplayPanel.tabIndex == 0) {
                    text = state.texts[113] + state.texts[117] + state.texts[118];
                } else {
                    text = state.texts[113 + GameplayPanel.tabIndex];
                }
                text = text.toUpperCase();
                final String[] helpLines = state.wrapText(state.smallFont, text, 135, 900, 2);
                if (GameplayPanel.scrollOffset != 0) {
                    state.arrowSprites.paintFrame(g, 0, 187, 93);
                }
                int end = GameplayPanel.scrollOffset + 14;
                if (end > helpLines.length - 1) {
                    end = helpLines.length - 1;
                    GameplayPanel.scrollOffset = end - 14;
                }
                if (end < helpLines.length - 1) {
                    state.arrowSprites.paintFrame(g, 1, 187, 226);
                }
                int row = 0;
                for (int i = GameplayPanel.scrollOffset; i < end; ++i) {
                    state.smallFont.drawText(g, helpLines[i], 46, 92 + row * 10);
                    ++row;
                }
                state.drawBackHint(g);
                break;
            }
            case 19: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[19], (sw >> 1) - (state.bigFont.measureText(state.texts[19]) >> 1),
                        4);
                for (int k = 0; k < 5; ++k) {
                    g.setColor(5910339);
                    g.fillRect(app.halfWidth - 55, app.halfHeight - 38 + k * 13 + 0, 91, 9);
                    g.setColor(9211020);
                    g.drawRect(app.halfWidth - 55, app.halfHeight - 38 + k * 13 + 0, 91, 9);
                    g.setColor(5910339);
                    g.fillRect(app.halfWidth + 43, app.halfHeight - 40 + k * 13 + 0, 12, 12);
                    g.setColor(9211020);
                    g.drawRect(app.halfWidth + 43, app.halfHeight - 40 + k * 13 + 0, 12, 12);
                    if (GameplayPanel.optionIndex == k && GameplayPanel.blinkOn) {
                        g.setColor(16777215);
                        g.drawRect(app.halfWidth + 43, app.halfHeight - 40 + k * 13 + 0, 12, 12);
                    }
                    if (GameplayPanel.optionIndex == k) {
                        state.arrowSprites.paintFrame(g, 2, app.halfWidth - 60, app.halfHeight - 40 + k * 15 + 0);
                        state.arrowSprites.paintFrame(g, 3, app.halfWidth + 58, app.halfHeight - 40 + k * 15 + 0);
                    }
                    if ((state.stageMask & 1 << k) == 1 << k) {
                        g.drawImage(state.checkImage, app.halfWidth + 45, app.halfHeight - 38 + k * 13 + 0, 0);
                    }
                    label = state.texts[61] + " " + (k + 1);
                    state.smallFont.drawText(g, label, app.halfWidth - 53, app.halfHeight - 37 + k * 13 + 0);
                }
                g.setColor(5910339);
                g.fillRect(app.halfWidth - 21, app.halfHeight + 29 + 0, 39, 26);
                g.setColor(9211020);
                g.drawRect(app.halfWidth - 21, app.halfHeight + 29 + 0, 39, 26);
                if (GameplayPanel.optionIndex == 5 && GameplayPanel.blinkOn) {
                    g.setColor(16777215);
                    g.drawRect(app.halfWidth - 21, app.halfHeight + 29 + 0, 39, 26);
                }
                if (GameplayPanel.optionIndex == 5) {
                    state.arrowSprites.paintFrame(g, 2, app.halfWidth - 31, app.halfHeight + 39 + 0);
                    state.arrowSprites.paintFrame(g, 3, app.halfWidth + 26, app.halfHeight + 39 + 0);
                    label = state.texts[31];
                } else {
                    label = state.texts[29];
                }
                state.bigFont.drawText(g, label, (sw >> 1) - (state.bigFont.measureText(label) >> 1), sh - 20);
                for (int k = 0; k < 4; ++k) {
                    if ((state.playerMask & 1 << k) == 1 << k) {
                        state.pips.paintFrame(g, 1, app.halfWidth - 20 + k * 5, app.halfHeight + 28 + 0);
                    }
                }
                if (state.stageMask > 0) {
                    state.drawConfirmHint(g);
                }
                state.drawBackHint(g);
                break;
            }
            case 20: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[67], (sw >> 1) - (state.bigFont.measureText(state.texts[67]) >> 1),
                        4);
                for (int i = 0; i < state.playerTimes.length; ++i) {
                    this.drawPanel(g, (sw >> 1) - 62, (sh >> 1) - 30 + 13 * i, 48, 11);
                    this.drawPanel(g, (sw >> 1) - 12, (sh >> 1) - 30 + 13 * i, 35, 11);
                    this.drawPanel(g, (sw >> 1) + 25, (sh >> 1) - 30 + 13 * i, 35, 11);
                }
                for (int i = 0; i < state.playerTimes.length; ++i) {
                    label = state.names[i * 5];
                    state.smallFont.drawText(g, label, (sw >> 1) - 58, (sh >> 1) - 29 + 13 * i);
                    label = "" + (120 - state.playerTimes[i]) + " SEC";
                    if (state.playerTimes[i] == -1) {
                        label = "...";
                    }
                    if (state.playerTimes[i] == -2) {
                        label = "X";
                    }
                    state.smallFont.drawText(g, label, (sw >> 1) - 9, (sh >> 1) - 29 + 13 * i);
                    for (int j = 0; j < state.playerStars[i]; ++j) {
                        g.drawImage(state.starImage, (sw >> 1) + 27 + 6 * j, (sh >> 1) - 32 + 13 * i, 0);
                    }
                }
                state.drawConfirmHint(g);
                state.drawBackHint(g);
                break;
            }
            case 21: {
                g.setColor(6750208);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.setColor(16777215);
                state.bigFont.drawText(g, state.texts[68], (sw >> 1) - (state.bigFont.measureText(state.texts[68]) >> 1),
                        4);
                for (int i = 0; i < state.playerTimes.length; ++i) {
                    this.drawPanel(g, (sw >> 1) - 60, (sh >> 1) - 30 + 13 * i, 80, 11);
                    this.drawPanel(g, (sw >> 1) + 24, (sh >> 1) - 30 + 13 * i, 35, 11);
                }
                final byte[][] standings = new byte[state.playerTimes.length][2];
                for (int i = 0; i < state.playerTimes.length; ++i) {
                    standings[i][0] = (byte)i;
                    standings[i][1] = state.playerStars[i];
                }
                sortByValueDesc(standings);
                for (int i = 0; i < standings.length; ++i) {
                    label = state.names[standings[i][0] * 5];
                    state.smallFont.drawText(g, label, (sw >> 1) - 56, (sh >> 1) - 29 + 13 * i);
                    for (int j = 0; j < standings[i][1]; ++j) {
                        g.drawImage(state.starImage, (sw >> 1) + 26 + 6 * j, (sh >> 1) - 32 + 13 * i, 0);
                    }
                }
                if (standings[0][1] > standings[1][1]) {
                    text = state.texts[69];
                    state.bigFont.drawText(g, text, (sw >> 1) - (state.bigFont.measureText(text) >> 1), (sh >> 1) + 30);
                    text = state.names[standings[0][0] * 5];
                    state.smallFont.drawText(g, text, (sw >> 1) - (state.smallFont.measureText(text) >> 1),
                            (sh >> 1) + 50);
                } else {
                    text = state.texts[70];
                    state.bigFont.drawText(g, text, (sw >> 1) - (state.bigFont.measureText(text) >> 1),
                            (sh >> 1) + 30);
                }
                state.drawConfirmHint(g);
                break;
            }
            case 120: {
                this.drawNetwork(g);
                break;
            }
            case 121: {
                this.drawFloatingIcons(g);
                g.drawImage(state.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
                state.bigFont.drawText(g, state.texts[133], (sw >> 1)
                        - (state.bigFont.measureText(state.texts[133]) >> 1), this.bottomY);
                state.drawBackHint(g);
                state.drawConfirmHint(g);
                break;
            }
            case 127: {
                g.setColor(0);
                g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                g.drawImage(state.titleImage, (sw >> 1) - (state.titleImage.getWidth() >> 1),
                        (sh >> 1) - (state.titleImage.getHeight() >> 1), 0);
                switch (state.langIndex) {
                    case 0: {
                        name = GameScreen.englishLinkText;
                        break;
                    }
                    case 1: {
                        name = GameScreen.frenchLinkText;
                        break;
                    }
                    case 2: {
                        name = GameScreen.italianLinkText;
                        break;
                    }
                    case 3: {
                        name = GameScreen.germanLinkText;
                        break;
                    }
                    case 4: {
                        name = GameScreen.spanishLinkText;
                        break;
                    }
                    default: {
                        name = GameScreen.englishLinkText;
                        break;
                    }
                }
                name = name.toUpperCase();
                final String[] linkLines = state.wrapText(state.smallFont, name, 150, 70, 2);
                for (int j = 0; j < linkLines.length - 1; ++j) {
                    state.smallFont.drawText(g, linkLines[j], GameplayPanel.textX[2] + 4, GameplayPanel.textY[2] + 4 + j * 9);
                }
                state.drawConfirmHint(g);
                break;
            }
            case 126: {
                if (GameScreen.appMode.equals("gmgwo")) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, app.screenWidth, app.screenHeight);
                    g.drawImage(state.splashImage, (sw >> 1) - (state.splashImage.getWidth() >> 1),
                            (sh >> 1) - (state.splashImage.getHeight() >> 1), 0);
                }
                state.drawConfirmHint(g);
                break;
            }
            }
            if (GameScreen.paused) {
                this.drawPauseOverlay(g);
            }
        }
        catch (Exception ex) {}
    }

    // Swaps the last two rows when no neighbouring pair of rows (the first and last counting as
    // neighbours) shares a colour.
    private void compactRows() {
        if (state.rowColors[0] == state.rowColors[3]) {
            return;
        }
        if (state.rowColors[0] == state.rowColors[1]) {
            return;
        }
        if (state.rowColors[1] == state.rowColors[2]) {
            return;
        }
        if (state.rowColors[2] == state.rowColors[3]) {
            return;
        }
        this.swapLastTwoRows();
    }

    private void swapLastTwoRows() {
        final int type = state.rowTypes[3];
        final int color = state.rowColors[3];
        final int count = state.rowCounts[3];
        state.rowTypes[3] = state.rowTypes[2];
        state.rowColors[3] = state.rowColors[2];
        state.rowCounts[3] = state.rowCounts[2];
        state.rowTypes[2] = type;
        state.rowColors[2] = color;
        state.rowCounts[2] = count;
    }

    public static void setScreen(final int screen) {
        GameplayPanel.screen = screen;
    }

    public final void handleInput() {
        if (!GameScreen.paused) {
            if (GameScreen.keyPending != 1) {
                return;
            }
            switch (GameplayPanel.screen) {
            default: {
                break;
            }
            case 16: {
                if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    GameplayPanel.screen = 5;
                    this.resetState();
                }
                this.savePersistent();
                break;
            }
            case 13: {
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 5;
                    this.resetState();
                }
                break;
            }
            case 19: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.optionIndex--;
                    if (GameplayPanel.optionIndex < 0) {
                        GameplayPanel.optionIndex = 5;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    ++GameplayPanel.optionIndex;
                    if (GameplayPanel.optionIndex > 5) {
                        GameplayPanel.optionIndex = 0;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    if (GameplayPanel.optionIndex < 5) {
                        if ((state.stageMask & 1 << GameplayPanel.optionIndex) == 1 << GameplayPanel.optionIndex) {
                            state.stageMask &= ~(1 << GameplayPanel.optionIndex);
                        } else {
                            state.stageMask |= 1 << GameplayPanel.optionIndex;
                        }
                    } else if (state.playerMask == 15) {
                        state.playerMask = 7;
                    } else if (state.playerMask == 7) {
                        state.playerMask = 3;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    if (GameplayPanel.optionIndex < 5) {
                        if ((state.stageMask & 1 << GameplayPanel.optionIndex) == 1 << GameplayPanel.optionIndex) {
                            state.stageMask &= ~(1 << GameplayPanel.optionIndex);
                        } else {
                            state.stageMask |= 1 << GameplayPanel.optionIndex;
                        }
                    } else if (state.playerMask == 3) {
                        state.playerMask = 7;
                    } else if (state.playerMask == 7) {
                        state.playerMask = 15;
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 3;
                    this.resetState();
                }
                if (state.stageMask > 0 && ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY)) {
                    int players = 0;
                    for (int i = 0; i < 4; ++i) {
                        if ((state.playerMask & 1 << i) == 1 << i) {
                            ++players;
                        }
                    }
                    state.playerTimes = new int[players];
                    state.playerStars = new byte[players];
                    for (int j = 0; j < state.playerTimes.length; ++j) {
                        state.playerTimes[j] = -1;
                        state.playerStars[j] = 0;
                    }
                    state.challengeStage = 1;
                    for (int k = 0; k < 5; ++k) {
                        if ((state.stageMask & 1 << state.challengeStage - 1) == 1 << state.challengeStage - 1) {
                            break;
                        }
                        ++state.challengeStage;
                    }
                    this.showStandings();
                }
                break;
            }
            case 14: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.editorCursor--;
                    if (GameplayPanel.editorCursor < 0) {
                        GameplayPanel.editorCursor = 12;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    GameplayPanel.editorCursor++;
                    if (GameplayPanel.editorCursor > 12) {
                        GameplayPanel.editorCursor = 0;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    if (GameplayPanel.editorCursor != 0) {
                        GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2]--;
                        if (GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] < 0) {
                            GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] = 5;
                        }
                    } else {
                        GameplayPanel.screen = 11;
                        state.weaponTable[12][2] = (byte)GameplayPanel.editorRows[1][2];
                        state.weaponTable[13][2] = (byte)GameplayPanel.editorRows[0][2];
                        for (int i = 2; i < 12; ++i) {
                            state.weaponTable[i][2] = (byte)GameplayPanel.editorRows[i][2];
                        }
                        this.loadEditorRows((byte)0);
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    if (GameplayPanel.editorCursor != 0) {
                        GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2]++;
                        if (GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] > 5) {
                            GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] = 0;
                        }
                    } else {
                        GameplayPanel.screen = 15;
                        state.weaponTable[12][2] = (byte)GameplayPanel.editorRows[1][2];
                        state.weaponTable[13][2] = (byte)GameplayPanel.editorRows[0][2];
                        for (int i = 2; i < 12; ++i) {
                            state.weaponTable[i][2] = (byte)GameplayPanel.editorRows[i][2];
                        }
                        this.loadEditorRows((byte)2);
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    state.weaponTable[12][2] = (byte)GameplayPanel.editorRows[1][2];
                    state.weaponTable[13][2] = (byte)GameplayPanel.editorRows[0][2];
                    for (int i = 2; i < 12; ++i) {
                        state.weaponTable[i][2] = (byte)GameplayPanel.editorRows[i][2];
                    }
                    this.openOptions();
                    this.savePersistent();
                }
                break;
            }
            case 15: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.editorCursor--;
                    if (GameplayPanel.editorCursor < 0) {
                        GameplayPanel.editorCursor = 12;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    GameplayPanel.editorCursor++;
                    if (GameplayPanel.editorCursor > 12) {
                        GameplayPanel.editorCursor = 0;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    if (GameplayPanel.editorCursor != 0) {
                        GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2]--;
                        if (GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] < 0) {
                            GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] = 9;
                        }
                    } else {
                        GameplayPanel.screen = 14;
                        state.weaponTable[12][1] = (byte)GameplayPanel.editorRows[1][2];
                        state.weaponTable[13][1] = (byte)GameplayPanel.editorRows[0][2];
                        for (int i = 2; i < 12; ++i) {
                            state.weaponTable[i][1] = (byte)GameplayPanel.editorRows[i][2];
                        }
                        this.loadEditorRows((byte)1);
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    if (GameplayPanel.editorCursor != 0) {
                        GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2]++;
                        if (GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] > 9) {
                            GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] = 0;
                        }
                    } else {
                        GameplayPanel.screen = 11;
                        state.weaponTable[12][1] = (byte)GameplayPanel.editorRows[1][2];
                        state.weaponTable[13][1] = (byte)GameplayPanel.editorRows[0][2];
                        for (int i = 2; i < 12; ++i) {
                            state.weaponTable[i][1] = (byte)GameplayPanel.editorRows[i][2];
                        }
                        this.loadEditorRows((byte)0);
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    state.weaponTable[12][1] = (byte)GameplayPanel.editorRows[1][2];
                    state.weaponTable[13][1] = (byte)GameplayPanel.editorRows[0][2];
                    for (int i = 2; i < 12; ++i) {
                        state.weaponTable[i][1] = (byte)GameplayPanel.editorRows[i][2];
                    }
                    this.openOptions();
                    this.savePersistent();
                }
                break;
            }
            case 11: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.editorCursor--;
                    if (GameplayPanel.editorCursor < 0) {
                        GameplayPanel.editorCursor = 12;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    GameplayPanel.editorCursor++;
                    if (GameplayPanel.editorCursor > 12) {
                        GameplayPanel.editorCursor = 0;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    if (GameplayPanel.editorCursor != 0) {
                        GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2]--;
                        if (GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] < -1) {
                            GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] = 9;
                        }
                    } else {
                        GameplayPanel.screen = 15;
                        state.weaponTable[12][0] = (byte)GameplayPanel.editorRows[1][2];
                        state.weaponTable[13][0] = (byte)GameplayPanel.editorRows[0][2];
                        for (int i = 2; i < 12; ++i) {
                            state.weaponTable[i][0] = (byte)GameplayPanel.editorRows[i][2];
                        }
                        this.loadEditorRows((byte)2);
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    if (GameplayPanel.editorCursor != 0) {
                        GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2]++;
                        if (GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] > 9) {
                            GameplayPanel.editorRows[GameplayPanel.editorCursor - 1][2] = -1;
                        }
                    } else {
                        GameplayPanel.screen = 14;
                        state.weaponTable[12][0] = (byte)GameplayPanel.editorRows[1][2];
                        state.weaponTable[13][0] = (byte)GameplayPanel.editorRows[0][2];
                        for (int i = 2; i < 12; ++i) {
                            state.weaponTable[i][0] = (byte)GameplayPanel.editorRows[i][2];
                        }
                        this.loadEditorRows((byte)1);
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    state.weaponTable[12][0] = (byte)GameplayPanel.editorRows[1][2];
                    state.weaponTable[13][0] = (byte)GameplayPanel.editorRows[0][2];
                    for (int i = 2; i < 12; ++i) {
                        state.weaponTable[i][0] = (byte)GameplayPanel.editorRows[i][2];
                    }
                    this.openOptions();
                    this.savePersistent();
                }
                break;
            }
            case 12: {
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 5;
                    this.savePersistent();
                    this.resetState();
                }
                break;
            }
            case 9: {
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 19;
                    this.resetState();
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    state.trainingMode = false;
                    state.missionMode = false;
                    state.bonusMode = false;
                    state.challengeMode = true;
                    app.state = 11;
                }
                break;
            }
            case 8: {
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    --state.bonusLevel;
                    if (state.bonusLevel < 1) {
                        state.bonusLevel = 20;
                    }
                    state.resetRows();
                    this.initRowsFromLevel();
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    ++state.bonusLevel;
                    if (state.bonusLevel > 20) {
                        state.bonusLevel = 1;
                    }
                    state.resetRows();
                    this.initRowsFromLevel();
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 2;
                    this.resetState();
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    if ((state.bonusUnlocks & 1 << state.bonusLevel - 1) == 1 << state.bonusLevel - 1) {
                        state.trainingMode = false;
                        state.missionMode = false;
                        state.bonusMode = true;
                        state.challengeMode = false;
                        state.resetRows();
                        this.initRowsFromLevel();
                        app.state = 11;
                    }
                }
                break;
            }
            case 7: {
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    --state.trainingLevel;
                    if (state.trainingLevel < 1) {
                        state.trainingLevel = 12;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    ++state.trainingLevel;
                    if (state.trainingLevel > 12) {
                        state.trainingLevel = 1;
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 2;
                    this.resetState();
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    if ((state.trainingUnlocks & 1 << state.trainingLevel - 1) == 1 << state.trainingLevel - 1) {
                        state.trainingMode = true;
                        state.missionMode = false;
                        state.bonusMode = false;
                        state.challengeMode = false;
                        state.rowTypes[0] = 0;
                        state.rowCounts[0] = 1;
                        state.rowTypes[1] = 8;
                        state.rowCounts[1] = 3;
                        app.state = 11;
                    }
                }
                break;
            }
            case 6: {
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    --state.missionLevel;
                    if (state.missionLevel < 1) {
                        state.missionLevel = 12;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    ++state.missionLevel;
                    if (state.missionLevel > 12) {
                        state.missionLevel = 1;
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 2;
                    this.resetState();
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    if ((state.missionUnlocks & 1 << state.missionLevel - 1) == 1 << state.missionLevel - 1) {
                        state.trainingMode = false;
                        state.missionMode = true;
                        state.bonusMode = false;
                        state.challengeMode = false;
                        state.resetRows();
                        this.configureRows();
                        app.state = 11;
                    }
                }
                break;
            }
            case 127: {
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    if (GameScreen.portalUrl.equals("FALSE")) {
                        app.onExit();
                        break;
                    }
                    try {
                        switch (state.langIndex) {
                            case 0: {
                                app.midlet.platformRequest(GameScreen.englishLinkUrl);
                                break;
                            }
                            case 1: {
                                app.midlet.platformRequest(GameScreen.frenchLinkUrl);
                                break;
                            }
                            case 2: {
                                app.midlet.platformRequest(GameScreen.italianLinkUrl);
                                break;
                            }
                            case 3: {
                                app.midlet.platformRequest(GameScreen.germanLinkUrl);
                                break;
                            }
                            case 4: {
                                app.midlet.platformRequest(GameScreen.spanishLinkUrl);
                                break;
                            }
                            default: {
                                app.midlet.platformRequest(GameScreen.englishLinkUrl);
                                break;
                            }
                        }
                        app.onExit();
                    }
                    catch (Exception ex) {
                        app.onExit();
                    }
                }
                break;
            }
            case 126: {
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    GameplayPanel.screen = 1;
                    this.resetState();
                }
                break;
            }
            case 121: {
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    app.exitRequested = true;
                    break;
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    try {
                        app.midlet.platformRequest(GameScreen.portalUrl);
                    }
                    catch (Exception ex2) {}
                    app.onExit();
                }
                break;
            }
            case 18: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.scrollOffset--;
                    if (GameplayPanel.scrollOffset < 0) {
                        GameplayPanel.scrollOffset = 0;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    GameplayPanel.scrollOffset++;
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    GameplayPanel.scrollOffset = 0;
                    --GameplayPanel.tabIndex;
                    if (GameplayPanel.tabIndex < 0) {
                        GameplayPanel.tabIndex = 3;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    GameplayPanel.scrollOffset = 0;
                    GameplayPanel.tabIndex++;
                    if (GameplayPanel.tabIndex > 3) {
                        GameplayPanel.tabIndex = 0;
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.tabIndex = 0;
                    GameplayPanel.scrollOffset = 0;
                    GameplayPanel.screen = 1;
                    this.resetState();
                }
                break;
            }
            case 17: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.textScroll--;
                    if (GameplayPanel.textScroll < 0) {
                        GameplayPanel.textScroll = 0;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    GameplayPanel.textScroll++;
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.textScroll = 0;
                    GameplayPanel.screen = 1;
                    this.resetState();
                }
                break;
            }
            case 21: {
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    GameplayPanel.screen = 3;
                    this.resetState();
                    this.initGameFlags();
                }
                break;
            }
            case 20: {
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 3;
                    this.resetState();
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    GameplayPanel.screen = 9;
                }
                break;
            }
            case 3: {
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    --GameplayPanel.submenuIndex;
                    if (GameplayPanel.submenuIndex < 0) {
                        GameplayPanel.submenuIndex = 1;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    ++GameplayPanel.submenuIndex;
                    if (GameplayPanel.submenuIndex > 1) {
                        GameplayPanel.submenuIndex = 0;
                    }
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    if (!GameScreen.appMode.equals("demo")) {
                        switch (GameplayPanel.submenuIndex) {
                            case 0: {
                                state.trainingMode = false;
                                state.missionMode = false;
                                state.bonusMode = false;
                                state.challengeMode = false;
                                state.resetRows();
                                this.resetSelection();
                                state.mapIndex = 0;
                                GameplayPanel.cursorItem = 1;
                                GameplayPanel.screen = 4;
                                break;
                            }
                            case 1: {
                                state.trainingMode = false;
                                state.missionMode = false;
                                state.bonusMode = false;
                                state.challengeMode = true;
                                this.initGameFlags();
                                state.resetRows();
                                GameplayPanel.optionIndex = 0;
                                GameplayPanel.screen = 19;
                                break;
                            }
                        }
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 1;
                    this.resetState();
                }
                break;
            }
            case 2: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.subIndex = (byte)((GameplayPanel.subIndex < 2) ? (GameplayPanel.subIndex + 2) : (GameplayPanel.subIndex - 2));
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    GameplayPanel.subIndex = (byte)((GameplayPanel.subIndex > 1) ? (GameplayPanel.subIndex - 2) : (GameplayPanel.subIndex + 2));
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                    --GameplayPanel.subIndex;
                    if (GameplayPanel.subIndex < 0) {
                        GameplayPanel.subIndex = 3;
                    }
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                    ++GameplayPanel.subIndex;
                    if (GameplayPanel.subIndex > 3) {
                        GameplayPanel.subIndex = 0;
                    }
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    switch (GameplayPanel.subIndex) {
                        case 0: {
                            state.missionMode = false;
                            state.trainingMode = false;
                            state.bonusMode = false;
                            state.challengeMode = false;
                            state.mapIndex = -1;
                            state.extraWeapons = (state.randomInt(0, 1) == 1);
                            state.resetRows();
                            state.rowTypes[0] = 0;
                            state.rowCounts[0] = 4;
                            state.rowTypes[1] = 8;
                            state.rowCounts[1] = 4;
                            app.state = 11;
                            break;
                        }
                        case 1: {
                            if (!GameScreen.appMode.equals("demo")) {
                                state.missionMode = false;
                                state.trainingMode = true;
                                state.bonusMode = false;
                                state.challengeMode = false;
                                this.resetSelection();
                                state.resetRows();
                                GameplayPanel.screen = 7;
                            }
                            break;
                        }
                        case 2: {
                            if (!GameScreen.appMode.equals("demo")) {
                                state.missionMode = true;
                                state.trainingMode = false;
                                state.bonusMode = false;
                                state.challengeMode = false;
                                this.resetSelection();
                                state.resetRows();
                                GameplayPanel.screen = 6;
                            }
                            break;
                        }
                        case 3: {
                            if (!GameScreen.appMode.equals("demo")) {
                                state.trainingMode = false;
                                state.missionMode = false;
                                state.bonusMode = true;
                                state.challengeMode = false;
                                this.resetSelection();
                                state.resetRows();
                                this.initRowsFromLevel();
                                GameplayPanel.screen = 8;
                            }
                            break;
                        }
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 1;
                    this.resetState();
                }
                break;
            }
            case 4: {
                if (!GameplayPanel.selecting) {
                    if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                        GameplayPanel.cursorItem = GameplayPanel.transitions[GameplayPanel.cursorItem][0];
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                        GameplayPanel.cursorItem = GameplayPanel.transitions[GameplayPanel.cursorItem][1];
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                        GameplayPanel.cursorItem = GameplayPanel.transitions[GameplayPanel.cursorItem][2];
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                        GameplayPanel.cursorItem = GameplayPanel.transitions[GameplayPanel.cursorItem][3];
                    }
                }
                else {
                    if ((GameScreen.keyState == GameEngine.CONSOLE_UP || GameScreen.keyState == GameEngine.CONSOLE_UP) && GameplayPanel.cursorItem != 0) {
                        this.previousRowType();
                    }
                    if ((GameScreen.keyState == GameEngine.CONSOLE_DOWN || GameScreen.keyState == GameEngine.CONSOLE_DOWN) && GameplayPanel.cursorItem != 0) {
                        this.nextRowType();
                    }
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT) {
                    switch (GameplayPanel.cursorItem) {
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            if (++state.rowColors[GameplayPanel.cursorItem - 8] >= 4) {
                                state.rowColors[GameplayPanel.cursorItem - 8] = 0;
                            }
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            if (state.rowCounts[0] + state.rowCounts[1] + state.rowCounts[2] + state.rowCounts[3] < 9) {
                                if (++state.rowCounts[GameplayPanel.cursorItem - 12] >= 5) {
                                    state.rowCounts[GameplayPanel.cursorItem - 12] = 1;
                                }
                                break;
                            }
                            if (state.rowCounts[GameplayPanel.cursorItem - 12] >= 2) {
                                state.rowCounts[GameplayPanel.cursorItem - 12] = 1;
                            }
                            break;
                        }
                        case 17: {
                            state.extraWeapons = !state.extraWeapons;
                            break;
                        }
                        case 18: {
                            ++state.turnTimeOption;
                            if (state.turnTimeOption >= 6) {
                                state.turnTimeOption = 0;
                            }
                            break;
                        }
                        case 19: {
                            ++state.matchTimeOption;
                            if (state.matchTimeOption >= 6) {
                                state.matchTimeOption = 0;
                            }
                            break;
                        }
                        case 20: {
                            ++state.healthOption;
                            if (state.healthOption >= 3) {
                                state.healthOption = 0;
                            }
                            break;
                        }
                        case 21: {
                            ++state.mapIndex;
                            if (state.mapIndex >= 4) {
                                state.mapIndex = 0;
                            }
                            break;
                        }
                        default: {
                            GameplayPanel.selecting = !GameplayPanel.selecting;
                            break;
                        }
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY && this.isValidSetup()) {
                    this.compactRows();
                    Arena.stage = 0;
                    app.state = 11;
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.selecting = false;
                    GameplayPanel.screen = 3;
                    this.resetState();
                }
                break;
            }
            case 10: {
                if (!GameplayPanel.editingName) {
                    if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                        --GameplayPanel.nameRow;
                        if (GameplayPanel.nameRow < 0) {
                            GameplayPanel.nameRow = 4;
                        }
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                        ++GameplayPanel.nameRow;
                        if (GameplayPanel.nameRow > 4) {
                            GameplayPanel.nameRow = 0;
                        }
                    }
                }
                else {
                    if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                        char c = (char)(this.playerNames[GameplayPanel.nameRow].charAt(GameplayPanel.nameCol) + '\u0001');
                        if (c > 'Z') {
                            c = ' ';
                        }
                        if (c == '!') {
                            c = '0';
                        }
                        if (c > '9' && c < 'A') {
                            c = 'A';
                        }
                        final char[] chars = this.playerNames[GameplayPanel.nameRow].toCharArray();
                        chars[GameplayPanel.nameCol] = c;
                        this.playerNames[GameplayPanel.nameRow] = new String(chars);
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                        char c2 = (char)(this.playerNames[GameplayPanel.nameRow].charAt(GameplayPanel.nameCol) - '\u0001');
                        if (c2 < 'A' && c2 > '9') {
                            c2 = '9';
                        }
                        if (c2 < '0' && c2 > ' ') {
                            c2 = ' ';
                        }
                        if (c2 == '\u001f') {
                            c2 = 'Z';
                        }
                        final char[] chars = this.playerNames[GameplayPanel.nameRow].toCharArray();
                        chars[GameplayPanel.nameCol] = c2;
                        this.playerNames[GameplayPanel.nameRow] = new String(chars);
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                        --GameplayPanel.nameCol;
                        if (GameplayPanel.nameCol < 0) {
                            GameplayPanel.nameCol = 0;
                        }
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                        ++GameplayPanel.nameCol;
                        if (GameplayPanel.nameCol > 7) {
                            GameplayPanel.nameCol = 7;
                        }
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    int lastIndex = 0;
                    for (int row = 0; row < 5; ++row) {
                        lastIndex = 0;
                        for (int col = 7; col > 0; --col) {
                            if (this.playerNames[row].charAt(col) != ' ') {
                                lastIndex = col;
                                break;
                            }
                        }
                        state.names[row] = this.playerNames[row].substring(0, lastIndex + 1);
                    }
                    GameplayPanel.editingName = false;
                    GameplayPanel.screen = 5;
                    this.savePersistent();
                    this.resetState();
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT) {
                    if (!GameplayPanel.editingName) {
                        GameplayPanel.nameCol = 0;
                        GameplayPanel.editingName = true;
                        break;
                    }
                    GameplayPanel.editingName = false;
                }
                break;
            }
            case 5: {
                if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                    GameplayPanel.selectedRow = ((GameplayPanel.selectedRow == 0) ? 2 : (GameplayPanel.selectedRow - 1));
                }
                if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                    GameplayPanel.selectedRow = ((GameplayPanel.selectedRow == 2) ? 0 : (GameplayPanel.selectedRow + 1));
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.screen = 1;
                    this.resetState();
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) != GameEngine.CONSOLE_RIGHT_SOFT_KEY && (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) != GameEngine.GAME_KEY_SELECT && (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) != GameEngine.GAME_KEY_SELECT) {
                    break;
                }
                if (!GameScreen.appMode.equals("demo")) {
                    if (GameplayPanel.selectedRow == 0) {
                        for (int row = 0; row < 5; ++row) {
                            this.playerNames[row] = "";
                            for (int col = 0; col < 8; ++col) {
                                final String[] names = this.playerNames;
                                names[row] = new StringBuffer().append(names[row]).append(" ").toString();
                            }
                            final char[] chars = this.playerNames[row].toCharArray();
                            for (int col = 0; col < state.names[row].length(); ++col) {
                                chars[col] = state.names[row].charAt(col);
                            }
                            this.playerNames[row] = new String(chars);
                        }
                    }
                    if (GameplayPanel.selectedRow == 0) {
                        GameplayPanel.screen = 10;
                    }
                    if (GameplayPanel.selectedRow == 1) {
                        GameplayPanel.screen = 11;
                        this.loadEditorRows((byte)0);
                        GameplayPanel.editorCursor = 0;
                    }
                }
                if (GameplayPanel.selectedRow == 2 && ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY || (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT || GameScreen.keyState == 5)) {
                    if (state.soundEnabled) {
                        state.soundEnabled = false;
                        state.soundWasOn = false;
                        state.soundManager.stopAll();
                        break;
                    }
                    state.soundEnabled = true;
                    if (!GameScreen.paused) {
                        state.soundManager.playEvent(23);
                    }
                }
                break;
            }
            case 0:
            case 1: {
                if (!GameplayPanel.exitPrompt) {
                    if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                        if (state.linkImage != null) {
                            if (GameplayPanel.menuIndex < 2) {
                                GameplayPanel.menuIndex += 4;
                            }
                            else {
                                GameplayPanel.menuIndex -= 2;
                            }
                        }
                        else {
                            switch (GameplayPanel.menuIndex) {
                            case 0: {
                                GameplayPanel.menuIndex = 4;
                                break;
                            }
                            case 1: {
                                GameplayPanel.menuIndex = 4;
                                break;
                            }
                            case 2: {
                                GameplayPanel.menuIndex = 0;
                                break;
                            }
                            case 3: {
                                GameplayPanel.menuIndex = 1;
                                break;
                            }
                            case 4: {
                                GameplayPanel.menuIndex = 3;
                                break;
                            }
                            }
                        }
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                        if (state.linkImage != null) {
                            if (GameplayPanel.menuIndex > 3) {
                                GameplayPanel.menuIndex -= 4;
                            }
                            else {
                                GameplayPanel.menuIndex += 2;
                            }
                        }
                        else {
                            switch (GameplayPanel.menuIndex) {
                            case 0: {
                                GameplayPanel.menuIndex = 2;
                                break;
                            }
                            case 1: {
                                GameplayPanel.menuIndex = 3;
                                break;
                            }
                            case 2: {
                                GameplayPanel.menuIndex = 4;
                                break;
                            }
                            case 3: {
                                GameplayPanel.menuIndex = 4;
                                break;
                            }
                            case 4: {
                                GameplayPanel.menuIndex = 0;
                                break;
                            }
                            }
                        }
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                        if (state.linkImage != null) {
                            if (GameplayPanel.menuIndex > 0) {
                                --GameplayPanel.menuIndex;
                            }
                            else {
                                GameplayPanel.menuIndex = 5;
                            }
                        }
                        else if (GameplayPanel.menuIndex > 0) {
                            --GameplayPanel.menuIndex;
                        }
                        else {
                            GameplayPanel.menuIndex = 4;
                        }
                    }
                    if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                        if (state.linkImage != null) {
                            if (GameplayPanel.menuIndex < 5) {
                                ++GameplayPanel.menuIndex;
                            }
                            else {
                                GameplayPanel.menuIndex = 0;
                            }
                        }
                        else if (GameplayPanel.menuIndex < 4) {
                            ++GameplayPanel.menuIndex;
                        }
                        else {
                            GameplayPanel.menuIndex = 0;
                        }
                    }
                }
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    GameplayPanel.exitPrompt = !GameplayPanel.exitPrompt;
                }
                if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) != GameEngine.GAME_KEY_SELECT && (GameScreen.keyState & GameEngine.GAME_KEY_SELECT) != GameEngine.GAME_KEY_SELECT && (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) != GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                    break;
                }
                if (!GameplayPanel.exitPrompt) {
                    switch (GameplayPanel.menuIndex) {
                    case 0: {
                        GameplayPanel.subIndex = 0;
                        GameplayPanel.screen = 2;
                        break;
                    }
                    case 1: {
                        GameplayPanel.submenuIndex = 0;
                        GameplayPanel.screen = 3;
                        break;
                    }
                    case 2: {
                        GameplayPanel.screen = 5;
                        break;
                    }
                    case 3: {
                        GameplayPanel.screen = 18;
                        break;
                    }
                    case 4: {
                        GameplayPanel.screen = 17;
                        break;
                    }
                    case 5: {
                        if (GameScreen.portalUrl.equals("FALSE")) {
                            GameplayPanel.screen = 126;
                            break;
                        }
                        try {
                            switch (state.langIndex) {
                                case 0: {
                                    app.midlet.platformRequest(GameScreen.englishLinkUrl);
                                    break;
                                }
                                case 1: {
                                    app.midlet.platformRequest(GameScreen.frenchLinkUrl);
                                    break;
                                }
                                case 2: {
                                    app.midlet.platformRequest(GameScreen.italianLinkUrl);
                                    break;
                                }
                                case 3: {
                                    app.midlet.platformRequest(GameScreen.germanLinkUrl);
                                    break;
                                }
                                case 4: {
                                    app.midlet.platformRequest(GameScreen.spanishLinkUrl);
                                    break;
                                }
                                default: {
                                    app.midlet.platformRequest(GameScreen.englishLinkUrl);
                                    break;
                                }
                            }
                            app.onExit();
                        }
                        catch (Exception ex3) {
                            app.onExit();
                        }
                        break;
                    }
                    }
                    break;
                }
                // Confirming while the exit prompt is shown
                if (GameScreen.portalUrl != null && !GameScreen.portalUrl.equals("FALSE")) {
                    GameplayPanel.screen = 121;
                    break;
                }
                app.exitRequested = true;
                break;
            }
            }
            GameScreen.keyPending = 0;
        }
        else {
            if (GameScreen.keyPending != 1) {
                return;
            }
            if ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                app.resume();
            }
            GameScreen.keyPending = 0;
        }
    }

    private void openOptions() {
        GameplayPanel.screen = 5;
        this.resetState();
    }

    // Steps the row type at the cursor forward to the next type that is not taken by another row.
    private void nextRowType() {
        if (state.rowCounts[0] + state.rowCounts[1] + state.rowCounts[2] + state.rowCounts[3] == 9
                && state.rowTypes[GameplayPanel.cursorItem] == 9) {
            return;
        }
        int found = 0;
        final int oldType = state.rowTypes[GameplayPanel.cursorItem];
        while (found == 0) {
            if (++state.rowTypes[GameplayPanel.cursorItem] > 9) {
                state.rowTypes[GameplayPanel.cursorItem] = 0;
            }
            if ((GameplayPanel.usedTypesMask & 1 << state.rowTypes[GameplayPanel.cursorItem]) != 1 << state.rowTypes[GameplayPanel.cursorItem]) {
                GameplayPanel.usedTypesMask &= ~(1 << oldType);
                if (state.rowTypes[GameplayPanel.cursorItem] != 9) {
                    GameplayPanel.usedTypesMask |= 1 << state.rowTypes[GameplayPanel.cursorItem];
                }
                found = 1;
            }
        }
    }

    // Steps the row type at the cursor back to the previous type that is not taken by another row.
    private void previousRowType() {
        if (state.rowCounts[0] + state.rowCounts[1] + state.rowCounts[2] + state.rowCounts[3] == 9
                && state.rowTypes[GameplayPanel.cursorItem] == 9) {
            return;
        }
        int found = 0;
        final int oldType = state.rowTypes[GameplayPanel.cursorItem];
        while (found == 0) {
            if (--state.rowTypes[GameplayPanel.cursorItem] < 0) {
                state.rowTypes[GameplayPanel.cursorItem] = 9;
            }
            if ((GameplayPanel.usedTypesMask & 1 << state.rowTypes[GameplayPanel.cursorItem]) != 1 << state.rowTypes[GameplayPanel.cursorItem]) {
                GameplayPanel.usedTypesMask &= ~(1 << oldType);
                if (state.rowTypes[GameplayPanel.cursorItem] != 9) {
                    GameplayPanel.usedTypesMask |= 1 << state.rowTypes[GameplayPanel.cursorItem];
                }
                found = 1;
            }
        }
    }

    public final void resetState() {
        GameplayPanel.subIndex = 0;
        GameplayPanel.submenuIndex = 0;
        GameplayPanel.menuIndex = 0;
        GameplayPanel.selectedRow = 0;
        GameplayPanel.nameRow = 0;
        GameplayPanel.editingName = false;
        GameplayPanel.nameCol = 0;
        GameplayPanel.cursorItem = 0;
        GameplayPanel.optionIndex = 0;
        GameplayPanel.selecting = false;
        GameplayPanel.usedTypesMask = 0;
        GameplayPanel.usedTypesMask |= 1 << state.rowTypes[0];
        for (int i = 0; i < 20; ++i) {
            if (i < 12) {
                if ((state.trainingUnlocks & 1 << i) == 1 << i) {
                    state.trainingLevel = (byte)(i + 1);
                }
                if ((state.missionUnlocks & 1 << i) == 1 << i) {
                    state.missionLevel = (byte)(i + 1);
                }
            }
            if ((state.bonusUnlocks & 1 << i) == 1 << i) {
                state.bonusLevel = (byte)(i + 1);
            }
        }
        if (state.bonusMode) {
            state.resetRows();
            this.initRowsFromLevel();
        }
        this.lastBlinkTime = System.currentTimeMillis();
    }

    private boolean isValidSetup() {
        boolean valid = true;
        int teamCount = 0;
        int colorChanges = 0;
        int humanCount = 0;
        int lastColor = -1;
        for (int i = 0; i < 4; ++i) {
            if (state.rowTypes[i] < 9) {
                if (state.rowCounts[i] < 1) {
                    state.rowCounts[i] = 1;
                }
            }
            else {
                state.rowCounts[i] = 0;
            }
            if (state.rowTypes[i] < 9) {
                ++teamCount;
                if (state.rowColors[i] != lastColor) {
                    ++colorChanges;
                    lastColor = state.rowColors[i];
                }
            }
        }
        for (int j = 0; j < 4; ++j) {
            if (state.rowTypes[j] < 4) {
                ++humanCount;
            }
        }
        if (teamCount < 2) {
            valid = false;
        }
        if (colorChanges < 2) {
            valid = false;
        }
        if (humanCount == 0) {
            valid = false;
        }
        return valid;
    }

    private static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(9211020);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(5910339);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    private void drawFloatingIcons(final Graphics graphics) {
        this.animTick = (int)(this.animTick + app.lastTick);
        if (this.animTick >= 100) {
            this.animTick = 0;
        }
        for (int i = 0; i < this.floatingIcons.length; ++i) {
            if (this.animTick == 0 && !GameScreen.paused) {
                this.floatingIcons[i][0] += this.floatingIcons[i][2];
                if (this.floatingIcons[i][0] > app.screenWidth + 10) {
                    this.floatingIcons[i][0] = -50;
                    this.floatingIcons[i][1] = state.randomInt(0, app.screenHeight - 20);
                }
                if (this.floatingIcons[i][0] < -50) {
                    this.floatingIcons[i][0] = app.screenWidth + 10;
                    this.floatingIcons[i][1] = state.randomInt(0, app.screenHeight - 20);
                }
            }
            int frame = 0;
            if (i % 2 == 0) {
                frame = 1;
            }
            state.cloudSprites.paintFrame(graphics, frame, this.floatingIcons[i][0], this.floatingIcons[i][1]);
        }
    }

    private void drawSlot(final Graphics graphics, final int x, final int y, final byte value, final byte page, final boolean selected) {
        int rgb = 0;
        int width = 0;
        int count = 0;
        SpriteSheet spriteSheet = state.nineStepBar;
        switch (page) {
            case 0: {
                width = 44;
                count = 5;
                spriteSheet = state.fiveStepBar;
                rgb = 5025348;
                break;
            }
            case 1: {
                width = 40;
                count = 9;
                spriteSheet = state.nineStepBar;
                rgb = 2391732;
                break;
            }
            case 2: {
                width = 49;
                count = 9;
                spriteSheet = state.wideNineStepBar;
                rgb = 2391732;
                break;
            }
        }
        graphics.setColor(rgb);
        graphics.fillRect(x + 1, y, width - 2, 13);
        for (int i = 0; i < count; ++i) {
            if (value == -1) {
                graphics.setColor(36, 126, 180);
                graphics.fillRect(x + 1, y, width - 2, 13);
                state.markSprite.paintImage(graphics, x + 11, y + 2);
                if (selected) {
                    state.arrowSprites.paintFrame(graphics, 3, x + width + 2, y);
                    state.arrowSprites.paintFrame(graphics, 2, x - 26, y);
                }
            }
            else {
                if (i < value) {
                    spriteSheet.paintFrame(graphics, 1, x + i * spriteSheet.frameWidth + 2, y);
                }
                else {
                    spriteSheet.paintFrame(graphics, 0, x + i * spriteSheet.frameWidth + 2, y);
                }
                if (selected) {
                    state.arrowSprites.paintFrame(graphics, 3, x + width + 2, y);
                    state.arrowSprites.paintFrame(graphics, 2, x - 28, y);
                }
            }
        }
        if (selected) {
            if (GameplayPanel.blinkOn) {
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(140, 140, 140);
            }
        }
        else {
            graphics.setColor(140, 140, 140);
        }
        graphics.drawRect(x, y, width - 1, 13);
    }

    private void loadEditorRows(final byte page) {
        int column = 0;
        switch (page) {
            case 0: {
                column = 0;
                break;
            }
            case 1: {
                column = 2;
                break;
            }
            case 2: {
                column = 1;
                break;
            }
        }
        GameplayPanel.editorRows[0][0] = 2;
        GameplayPanel.editorRows[0][1] = 2;
        GameplayPanel.editorRows[0][2] = state.weaponTable[13][column];
        GameplayPanel.editorRows[1][0] = 2;
        GameplayPanel.editorRows[1][1] = 47;
        GameplayPanel.editorRows[1][2] = state.weaponTable[12][column];
        GameplayPanel.editorRows[2][0] = 32;
        GameplayPanel.editorRows[2][1] = 2;
        GameplayPanel.editorRows[2][2] = state.weaponTable[2][column];
        GameplayPanel.editorRows[3][0] = 32;
        GameplayPanel.editorRows[3][1] = 17;
        GameplayPanel.editorRows[3][2] = state.weaponTable[3][column];
        GameplayPanel.editorRows[4][0] = 77;
        GameplayPanel.editorRows[4][1] = 47;
        GameplayPanel.editorRows[4][2] = state.weaponTable[4][column];
        GameplayPanel.editorRows[5][0] = 17;
        GameplayPanel.editorRows[5][1] = 92;
        GameplayPanel.editorRows[5][2] = state.weaponTable[5][column];
        GameplayPanel.editorRows[6][0] = 17;
        GameplayPanel.editorRows[6][1] = 32;
        GameplayPanel.editorRows[6][2] = state.weaponTable[6][column];
        GameplayPanel.editorRows[7][0] = 47;
        GameplayPanel.editorRows[7][1] = 32;
        GameplayPanel.editorRows[7][2] = state.weaponTable[7][column];
        GameplayPanel.editorRows[8][0] = 62;
        GameplayPanel.editorRows[8][1] = 32;
        GameplayPanel.editorRows[8][2] = state.weaponTable[8][column];
        GameplayPanel.editorRows[9][0] = 2;
        GameplayPanel.editorRows[9][1] = 62;
        GameplayPanel.editorRows[9][2] = state.weaponTable[9][column];
        GameplayPanel.editorRows[10][0] = 62;
        GameplayPanel.editorRows[10][1] = 77;
        GameplayPanel.editorRows[10][2] = state.weaponTable[10][column];
        GameplayPanel.editorRows[11][0] = 77;
        GameplayPanel.editorRows[11][1] = 77;
        GameplayPanel.editorRows[11][2] = state.weaponTable[11][column];
        GameplayPanel.editorRows[12][2] = -2;
        GameplayPanel.editorRows[13][2] = -2;
        GameplayPanel.editorRows[14][2] = -2;
        GameplayPanel.editorRows[15][2] = -2;
        GameplayPanel.editorRows[16][2] = -2;
        GameplayPanel.editorRows[17][2] = -2;
    }

    private void resetSelection() {
        GameplayPanel.selecting = false;
        GameplayPanel.usedTypesMask = 0;
        GameplayPanel.usedTypesMask |= 1 << state.rowTypes[0];
        for (int i = 0; i < 20; ++i) {
            if (i < 12) {
                if ((state.trainingUnlocks & 1 << i) == 1 << i) {
                    state.trainingLevel = (byte)(i + 1);
                }
                if ((state.missionUnlocks & 1 << i) == 1 << i) {
                    state.missionLevel = (byte)(i + 1);
                }
            }
            if ((state.bonusUnlocks & 1 << i) == 1 << i) {
                state.bonusLevel = (byte)(i + 1);
            }
        }
    }

    private void drawEditorScreen(final Graphics graphics, final byte page) {
        final int screenWidth = app.screenWidth;
        graphics.setColor(6750208);
        graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
        final String title = state.texts[21];
        state.bigFont.drawText(graphics, title, (screenWidth >> 1) - (state.bigFont.measureText(title) >> 1), 4);
        String pageTitle;
        if (GameplayPanel.editorCursor == 0 && GameplayPanel.blinkOn) {
            pageTitle = "< " + state.texts[72 + page] + " >";
        }
        else {
            pageTitle = "<  " + state.texts[72 + page] + "  >";
        }
        state.bigFont.drawText(graphics, pageTitle, (screenWidth >> 1) - (state.bigFont.measureText(pageTitle) >> 1), 24);
        for (int i = 0; i < 8; ++i) {
            if (GameplayPanel.editorRows[i][2] != -2) {
                graphics.setClip(50, 44 + i * 17, 16, 16);
                graphics.drawImage(state.slotImage, 50 - GameplayPanel.editorRows[i][0], 44 + i * 17 - GameplayPanel.editorRows[i][1], 0);
                graphics.setClip(0, 0, app.screenWidth, app.screenHeight);
                if (GameplayPanel.editorCursor == i + 1) {
                    this.drawSlot(graphics, 70, 44 + i * 17 + 1, (byte)GameplayPanel.editorRows[i][2], page, true);
                }
                else {
                    this.drawSlot(graphics, 70, 44 + i * 17 + 1, (byte)GameplayPanel.editorRows[i][2], page, false);
                }
            }
        }
        for (int j = 8; j < 17; ++j) {
            if (GameplayPanel.editorRows[j][2] != -2) {
                graphics.setClip(130, 44 + (j - 8) * 17, 16, 16);
                graphics.drawImage(state.slotImage, 130 - GameplayPanel.editorRows[j][0], 44 + (j - 8) * 17 - GameplayPanel.editorRows[j][1], 0);
                graphics.setClip(0, 0, app.screenWidth, app.screenHeight);
                if (GameplayPanel.editorCursor == j + 1) {
                    this.drawSlot(graphics, 150, 44 + (j - 8) * 17 + 1, (byte)GameplayPanel.editorRows[j][2], page, true);
                }
                else {
                    this.drawSlot(graphics, 150, 44 + (j - 8) * 17 + 1, (byte)GameplayPanel.editorRows[j][2], page, false);
                }
            }
        }
        state.drawConfirmHint(graphics);
    }

    // Toggles the blink flags every 100 ms.
    private void updateBlink() {
        if (System.currentTimeMillis() - this.lastBlinkTime >= 100L) {
            this.lastBlinkTime = System.currentTimeMillis();
            GameplayPanel.blinkOn = !GameplayPanel.blinkOn;
            GameplayPanel.blinkAlt = !GameplayPanel.blinkAlt;
        }
    }

    private void drawPauseOverlay(final Graphics g) {
        g.setColor(92, 81, 186);
        g.fillRect(0, 0, app.screenWidth, app.screenHeight);
        state.drawText(g, app.screenWidth >> 1, app.screenHeight >> 1, state.texts[119], 16777215, true);
        final String s = state.texts[120];
        state.drawText(g, app.screenWidth - state.smallFont.measureText(s) - 5, app.screenHeight - 14, s, 16777215, false);
    }

    private void savePersistent() {
        try {
            state.saveState();
        }
        catch (Exception ex) {}
    }

    private void initRowsFromLevel() {
        final byte[] firstRowCounts = { 4, 4, 3, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2 };
        final byte[] secondRowCounts = { 1, 2, 1, 3, 2, 1, 3, 2, 1, 2, 2, 2, 2, 2, 1, 3, 2, 2, 2, 3 };
        final byte[] thirdRowCounts = { 0, 0, 1, 0, 1, 2, 0, 2, 1, 1, 2, 1, 1, 2, 3, 2, 3, 3, 3, 3 };
        final byte[] fourthRowCounts = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4 };
        state.rowTypes[0] = 0;
        state.rowCounts[0] = firstRowCounts[state.bonusLevel - 1];
        state.rowColors[0] = 0;
        if (secondRowCounts[state.bonusLevel - 1] > 0) {
            state.rowTypes[1] = 4;
            state.rowCounts[1] = secondRowCounts[state.bonusLevel - 1];
            state.rowColors[1] = 1;
        }
        if (thirdRowCounts[state.bonusLevel - 1] > 0) {
            state.rowTypes[2] = 5;
            state.rowCounts[2] = thirdRowCounts[state.bonusLevel - 1];
            state.rowColors[2] = 1;
        }
        if (fourthRowCounts[state.bonusLevel - 1] > 0) {
            state.rowTypes[3] = 6;
            state.rowCounts[3] = fourthRowCounts[state.bonusLevel - 1];
            state.rowColors[3] = 1;
        }
    }

    private void configureRows() {
        switch (state.missionLevel - 1) {
            case 0: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 3;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 3;
                break;
            }
            case 1: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 3;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 2;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 2;
                break;
            }
            case 2: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 3;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 1;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 2;
                break;
            }
            case 3: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 2;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 2;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 2;
                break;
            }
            case 4: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 2;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 4;
                break;
            }
            case 5: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 2;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 2;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 2;
                break;
            }
            case 6: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 3;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 4;
                break;
            }
            case 7: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 3;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 2;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 2;
                state.rowTypes[3] = 6;
                state.rowCounts[3] = 2;
                break;
            }
            case 8: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 3;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 1;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 2;
                state.rowTypes[3] = 6;
                state.rowCounts[3] = 3;
                break;
            }
            case 9: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 2;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 3;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 3;
                break;
            }
            case 10: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 2;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 3;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 3;
                break;
            }
            case 11: {
                state.rowTypes[0] = 0;
                state.rowCounts[0] = 2;
                state.rowTypes[1] = 4;
                state.rowCounts[1] = 1;
                state.rowTypes[2] = 5;
                state.rowCounts[2] = 2;
                state.rowTypes[3] = 6;
                state.rowCounts[3] = 2;
                break;
            }
            default: {
                return;
            }
        }
    }

    public final void showStandings() {
        state.resetRows();
        GameplayPanel.screen = ((state.advanceTournament() == 0) ? 20 : 21);
    }

    private static byte[][] sortByValueDesc(final byte[][] array) {
        int length = array.length;
        boolean swapped = true;
        for (int i = 1; i <= length; ++i) {
            if (swapped) {
                swapped = false;
                for (int j = 0; j < length - 1; ++j) {
                    if (array[j + 1][1] > array[j][1]) {
                        final byte value = array[j][1];
                        final byte item = array[j][0];
                        array[j][1] = array[j + 1][1];
                        array[j][0] = array[j + 1][0];
                        array[j + 1][1] = value;
                        array[j + 1][0] = item;
                        swapped = true;
                    }
                }
            }
        }
        return array;
    }

    private void drawTextAbove(final Graphics g, final String s, final int x, final int y) {
        state.bigFont.drawText(g, s, x, y - 20);
    }

    private void updateNetwork() {
        switch (this.netState) {
        case 0: {
            try {
                if (this.webRequest.getStatus() == 200) {
                    this.netState = 4;
                    break;
                }
                this.netState = 7;
            }
            catch (SecurityException ex) {
                this.netMessage = "DENIED";
                this.netState = 6;
            }
            break;
        }
        case 4: {
            this.netDone = true;
            GameplayPanel.screen = 1;
            this.resetState();
            break;
        }
        case 1:
        case 2:
        case 6: {
            if (GameScreen.keyState == GameEngine.CONSOLE_UP) {
                GameplayPanel.scrollOffset--;
                if (GameplayPanel.scrollOffset < 0) {
                    GameplayPanel.scrollOffset = 0;
                }
            }
            if (GameScreen.keyState == GameEngine.CONSOLE_DOWN) {
                GameplayPanel.scrollOffset++;
            }
            if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                app.onExit();
            }
            else if (this.netState == 1 && (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                int netState;
                if (this.webRequest.postRequest(this.requestUrl) == 200) {
                    netState = 4;
                }
                else {
                    this.netMessage = this.webRequest.errorMessage;
                    netState = 2;
                }
                this.netState = netState;
                GameplayPanel.scrollOffset = 0;
            }
            break;
        }
        case 7: {
            if (GameScreen.keyState == GameEngine.CONSOLE_LEFT) {
                GameplayPanel.subIndex = 0;
            }
            if (GameScreen.keyState == GameEngine.CONSOLE_RIGHT) {
                GameplayPanel.subIndex = 1;
            }
            if ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) != GameEngine.GAME_KEY_SELECT && (GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) != GameEngine.CONSOLE_RIGHT_SOFT_KEY) {
                if ((GameScreen.keyState & GameEngine.CONSOLE_LEFT_SOFT_KEY) == GameEngine.CONSOLE_LEFT_SOFT_KEY) {
                    app.onExit();
                }
                break;
            }
            if (GameplayPanel.subIndex == 0) {
                this.requestUrl = GameplayPanel.gameUrl;
            }
            else {
                this.requestUrl = GameplayPanel.buyUrl;
            }
            try {
                final int request = this.webRequest.request(this.requestUrl);
                this.netMessage = this.webRequest.errorMessage;
                if (request == 200) {
                    if (this.netMessage == null) {
                        this.netState = 4;
                    }
                    else {
                        this.netState = 1;
                    }
                    break;
                }
                if (this.netMessage == null) {
                    this.netMessage = state.texts[129];
                }
                this.netState = 2;
            }
            catch (Exception ex2) {
                this.netMessage = state.texts[129];
                this.netState = 6;
            }
            break;
        }
        }
    }

    private void drawNetwork(final Graphics graphics) {
        switch (this.netState) {
        case 1: {
            this.drawFloatingIcons(graphics);
            drawPanel(graphics, 42, 88, 156, 148);
            String text;
            if (this.requestUrl == GameplayPanel.buyUrl) {
                final int indexOf = this.netMessage.indexOf(" for 3 days");
                text = state.texts[130] + this.netMessage.substring(0, indexOf) + state.texts[132];
            }
            else {
                text = state.texts[130] + this.netMessage + state.texts[131];
            }
            final String[] wrapText;
            int n;
            if ((wrapText = state.wrapText(state.smallFont, text, 135, 900, 2)).length > 14) {
                if (GameplayPanel.scrollOffset != 0) {
                    state.arrowSprites.paintFrame(graphics, 0, 187, 93);
                }
                n = GameplayPanel.scrollOffset + 14;
                if (n > wrapText.length - 1) {
                    n = wrapText.length - 1;
                    GameplayPanel.scrollOffset = n - 14;
                }
                if (n < wrapText.length - 1) {
                    state.arrowSprites.paintFrame(graphics, 1, 187, 226);
                }
            }
            else {
                n = wrapText.length - 1;
                GameplayPanel.scrollOffset = 0;
            }
            int n2 = 0;
            for (int i = GameplayPanel.scrollOffset; i < n; ++i) {
                state.smallFont.drawText(graphics, wrapText[i], 46, 92 + n2 * 10);
                ++n2;
            }
            state.drawBackHint(graphics);
            state.drawConfirmHint(graphics);
            break;
        }
        case 2:
        case 6: {
            this.drawFloatingIcons(graphics);
            drawPanel(graphics, 42, 88, 156, 148);
            final String[] wrapText2;
            int n3;
            if ((wrapText2 = state.wrapText(state.smallFont, this.netMessage, 135, 900, 2)).length > 14) {
                if (GameplayPanel.scrollOffset != 0) {
                    state.arrowSprites.paintFrame(graphics, 0, 187, 93);
                }
                n3 = GameplayPanel.scrollOffset + 14;
                if (n3 > wrapText2.length - 1) {
                    n3 = wrapText2.length - 1;
                    GameplayPanel.scrollOffset = n3 - 14;
                }
                if (n3 < wrapText2.length - 1) {
                    state.arrowSprites.paintFrame(graphics, 1, 187, 226);
                }
            }
            else {
                n3 = wrapText2.length - 1;
                GameplayPanel.scrollOffset = 0;
            }
            int n4 = 0;
            for (int j = GameplayPanel.scrollOffset; j < n3; ++j) {
                state.smallFont.drawText(graphics, wrapText2[j], 46, 92 + n4 * 10);
                ++n4;
            }
            state.drawBackHint(graphics);
            break;
        }
        case 7: {
            this.drawFloatingIcons(graphics);
            graphics.drawImage(state.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
            state.menuIconSprites.paintFrame(graphics, 6, GameplayPanel.xPositions[0], GameplayPanel.yPositions[0] + 30);
            state.menuIconSprites.paintFrame(graphics, 5, GameplayPanel.xPositions[1], GameplayPanel.yPositions[1] + 30);
            if (GameplayPanel.blinkOn) {
                state.cursorSprite.paintFrame(graphics, 0, GameplayPanel.xPositions[GameplayPanel.subIndex] - 4, GameplayPanel.yPositions[GameplayPanel.subIndex] + 30 - 4);
            }
            String string = null;
            if (GameplayPanel.subIndex == 0) {
                string = state.texts[128];
            }
            else {
                string = state.texts[127];
            }
            state.bigFont.drawText(graphics, string, (app.screenWidth >> 1) - (state.bigFont.measureText(string) >> 1), this.bottomY);
            state.drawBackHint(graphics);
            state.drawConfirmHint(graphics);
            break;
        }
        default:
            graphics.drawImage(state.logoImage, 5, 3, Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

    public final void releaseRequest() {
        if (this.netDone) {
            this.webRequest.close();
        }
    }

    private void loadAppProperties() {
        GameplayPanel.gameUrl = app.midlet.getAppProperty("H3GGAMEURL");
        GameplayPanel.buyUrl = app.midlet.getAppProperty("H3GBUYGAME");
        if (GameplayPanel.demoMode) {
            GameScreen.appMode = "demo";
        }
        this.webRequest = new WebRequest();
    }

    public final void exitGame() {
        GameScreen.appMode = "";
        GameplayPanel.demoMode = false;
        try {
            app.mainGameContext.saveState();
        }
        catch (Exception ex) {}
        GameplayPanel.screen = 120;
    }

    static {
        GameplayPanel.startY = 80;
        GameplayPanel.usedTypesMask = 0;
        transitions = new byte[][] { { 18, 1, 12, 8 }, { 1, 2, 13, 9 }, { 1, 3, 14, 10 }, { 2, 18, 15, 11 }, { 20, 5, 1, 8 }, { 4, 6, 1, 9 }, { 5, 7, 2, 10 }, { 6, 17, 3, 11 }, { 20, 9, 1, 12 }, { 8, 10, 1, 13 }, { 9, 11, 2, 14 }, { 10, 17, 3, 15 }, { 21, 13, 8, 1 }, { 12, 14, 9, 1 }, { 13, 15, 10, 2 }, { 14, 17, 11, 3 }, { 3, 18, 17, 17 }, { 15, 21, 17, 17 }, { 3, 1, 21, 19 }, { 3, 1, 18, 20 }, { 17, 8, 19, 21 }, { 17, 12, 20, 18 } };
        GameplayPanel.gameUrl = "";
        GameplayPanel.buyUrl = "";
        GameplayPanel.demoMode = true;
    }
}
