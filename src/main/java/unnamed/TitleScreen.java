/*
 * Runs every screen shown before, between and after matches, such as the main menu, the game setup
 * screens, settings, help, credits and tournament results. One static screenState picks what paint
 * draws and how handleKeys reacts to a press. Key handlers move between screens by assigning
 * screenState, or they set screen.state to 11 to start play. Nearly all choices live in static
 * GameData fields, such as slot types, colours and counts, the mode flags, the unlock bitmasks and
 * the layout values; these screens write them and the match reads them, so the order of
 * prepareGame and the slot-setting helpers matters. paint runs once per frame and drives the blink
 * timing; handleKeys acts only when KeyState.pressed is 1 and clears it after use, so each press
 * is handled once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TitleScreen {

    /**
     * Supplies the screen size, the frame delta, the MIDlet used for link requests, the pause and
     * resume calls, and the state field that starts play when set to 11.
     */
    private GameScreen screen;
    private GameData gameData;

    /**
     * Toggled by the 0x100 key on the main menu. While it is set, the direction keys do not move
     * the cursor, the label shows texts[125], and a confirm press sets screen.exitRequested
     * instead of opening a screen.
     */
    private static boolean inSubMenu;

    /**
     * Ranges over 0-4 without the extra item and 0-5 with it; index 5 is the link entry drawn from
     * extraItemImage.
     */
    private static byte menuIndex; // selected main menu item
    /**
     * Ranges over 0-3 and indexes rowX and rowY, with 10 added to Y, so the four choices form a
     * two-by-two grid.
     */
    private static byte levelIndex; // selected game type
    /**
     * Only 0 and 1 are used, and they index the first two positions of rowX and rowY with 30 added
     * to Y.
     */
    private static byte modeIndex; // selected mode
    /**
     * Used when there is no extra item: two rows of two, and a fifth entry centred alone at x 50
     * on the third row. The game type and mode screens reuse these positions with a vertical
     * shift.
     */
    private static final int[] rowX = { 25, 78, 25, 78, 50 }; // menu item X without the extra item
    private static final int[] rowY = { 44, 44, 70, 70, 96 }; // menu item Y without the extra item
    /**
     * Used when extraItemImage is present: three rows of two. Index 5 holds the extra image
     * itself, so the cursor can land on it.
     */
    private static final int[] itemX = { 25, 78, 25, 78, 25, 78 }; // menu item X with the extra item
    private static final int[] itemY = { 44, 44, 70, 70, 96, 96 }; // menu item Y with the extra item

    /**
     * The up and down keys flip this between 0 and 2 only, so the cursor Y, 30 + subIndex * 30,
     * lands on 30 or 90, matching the two settings icons. The label text is texts[20 + subIndex].
     */
    private static int subIndex; // selected settings item

    /**
     * Only index 2 is read in this class: (0, 28) anchors the description box on the variant, code
     * and stage screens, and the text on the about screen.
     */
    private static final int[] labelX = { 4, 42, 0, 11, 88 }; // box X positions
    private static final int[] labelY = { 18, 28, 28, 167, 161 }; // box Y positions

    private static int selectedLine; // selected name line
    private static boolean editing; // true while a name line is edited
    /**
     * Clamped to 0-7, one position per character of the 8-character line; each character cell is
     * 10 px wide.
     */
    private static int charIndex; // cursor position in the edited line

    /**
     * Cells 0-3 are the slot types, 8-11 the slot colours, 12-15 the slot counts, 17 the toggle
     * box and 18-21 the four option icons. navTable rows give the target cell for the keys 1, 2, 4
     * and 8, in that order.
     */
    private static byte focusIndex; // focused cell of the setup table
    /**
     * Rows 0-4 are the five stage check boxes; row 5 is the player count box.
     */
    private static byte focusRow; // focused row of the stage selection (0-5)
    /**
     * While set, the keys 1 and 2 change the type of the focused slot instead of moving the focus,
     * and paint keeps blink on so the cell stays lit.
     */
    private static boolean focusActive; // slot type is being changed
    /**
     * Bit t is set while some slot holds type t, so the cycle helpers can skip types already in
     * use. Type 9 is never recorded, so any number of slots can be empty.
     */
    private static int selectedBits; // bitmask of slot types in use (1 << type)
    // target cell per key for each cell of the setup table
    private static final byte[][] navTable = { { 18, 1, 12, 8 }, // 0
            { 1, 2, 13, 9 }, // 1
            { 1, 3, 14, 10 }, // 2
            { 2, 17, 15, 11 }, // 3
            { 20, 5, 1, 8 }, // 4
            { 4, 6, 1, 9 }, // 5
            { 5, 7, 2, 10 }, // 6
            { 6, 17, 3, 11 }, // 7
            { 20, 9, 1, 12 }, // 8
            { 8, 10, 1, 13 }, // 9
            { 9, 11, 2, 14 }, // 10
            { 10, 17, 3, 15 }, // 11
            { 21, 13, 8, 1 }, // 12
            { 12, 14, 9, 1 }, // 13
            { 13, 15, 10, 2 }, // 14
            { 14, 17, 11, 3 }, // 15
            { 3, 18, 17, 17 }, // 16
            { 3, 18, 17, 17 }, // 17
            { 17, 1, 21, 19 }, // 18
            { 17, 1, 18, 20 }, // 19
            { 17, 8, 19, 21 }, // 20
            { 17, 12, 20, 18 } // 21
    };

    /**
     * 0 and 1 are the main menu, 2 game type, 3 mode, 4 setup table, 5 settings, 6 variants, 7
     * codes, 8 levels, 9 stage information, 10 name editing, 11, 14 and 15 layout pages, 17
     * credits, 18 help, 19 stage and player selection, 20 and 21 tournament tables, 126 notice and
     * 127 about. The states 12, 13 and 16 draw only the back key hint.
     */
    private static int screenState;
    /**
     * Flipped every 100 ms by updateBlink and used to flash cursors and highlights. It is forced
     * off while the game is paused.
     */
    private static boolean blink;
    /**
     * Flipped in step with blink; the name editor uses it to switch the colour of the character
     * cursor between white and yellow.
     */
    private static boolean blinkAlt;

    /**
     * Filled from playerNames when name editing is entered, padded with spaces to exactly 8
     * characters. Entry 0 is the header line and entries 1-4 are the player lines. The names are
     * trimmed and copied back on the 0x200 key.
     */
    public String[] rowNames; // name lines being edited, 8 chars each

    /**
     * x and y are the screen position. The third value is the signed number of pixels added to x
     * on each movement step; its sign is chosen at random, so bubbles drift left or right.
     */
    private int[][] bubbles; // x, y, speed
    /**
     * Sums frame deltas; bubbles move only on frames where this is 0, so they advance once each
     * time it passes 100 and wraps.
     */
    private int animTimer;

    /**
     * Rows 0-11 are filled by loadLayout, and rows 12-17 are set to -2, which drawLayout skips.
     * Columns 0 and 1 are the source offset of the row's icon inside layoutImage.
     */
    private static int[][] layoutGrid; // image x, image y, value
    /**
     * Row n edits layoutGrid[n - 1]. Row 0 makes the left and right keys switch between the three
     * layout pages instead of changing a value.
     */
    private static int editRow; // 0 = header, 1-12 = rows
    /**
     * Wraps through 0-3; each section shows texts[113 + sectionIndex].
     */
    private static int sectionIndex; // 0-3
    /**
     * Only decremented down to 0 by the handler; the help paint pulls it back so the 7-line window
     * never runs past the wrapped text.
     */
    private static int scrollIndex; // scroll offset of the help text
    /**
     * Kept within range by the credits paint, in the same way as scrollIndex.
     */
    private static int scrollOffset; // scroll offset of the credits

    /**
     * The time of the last blink flip; reset restarts it so the blink phase begins fresh on each
     * new screen.
     */
    public long lastFrameTime;

    /**
     * Keeps the shared screen and data objects, then sets up the menu state, the starting
     * selections and the buffers used by later screens.
     */
    public TitleScreen(GameScreen screen, GameData gameData) {
        this.screen = screen;
        this.gameData = gameData;

        // reset reads GameData.slotTypes[0] and the unlock masks, so GameData must already be
        // initialised when this runs.
        reset();
        screenState = 0;

        // Runs after reset, so the selections reset just picked (the highest unlocked code,
        // variant and level) are set back to 1 at start-up.
        resetGameState();

        // Starts true so the menu cursor is visible on the very first frame.
        blink = true;

        // Entries stay null until the settings handler fills them when name editing is entered.
        rowNames = new String[5];

        bubbles = new int[5][3];
        // Bubbles start at a random x from 0 to width + 10 and a random y from 0 to height - 20,
        // the same band used when they wrap around.
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i][0] = gameData.random(0, screen.width + 10);
            bubbles[i][1] = gameData.random(0, screen.height - 20);
            // A coin flip picks the direction; the magnitude comes from random(1, 2).
            if (gameData.random(0, 1) == 1) {
                bubbles[i][2] = gameData.random(1, 2);
            } else {
                bubbles[i][2] = -gameData.random(1, 2);
            }
        }
        animTimer = 0;

        // 18 rows, so drawLayout's second loop, which reads rows 8-16, stays in bounds; rows 12-17
        // are later marked hidden.
        layoutGrid = new int[18][3];
        editRow = 0;
        sectionIndex = 0;
        scrollIndex = 0;
        scrollOffset = 0;

    }

    /**
     * Restores the tournament defaults: code, variant and level 1 are selected and their first
     * unlock bit is set, stage 1 is current, only stage 1 is selected, two players are active, and
     * the time and score arrays are sized for those two players, with the round set back to 0.
     */
    private void resetGameState() {
        GameData.selectedCode = 1;
        GameData.unlockedCodes |= 1; // first code unlocked
        GameData.selectedVariant = 1;
        GameData.unlockedVariants |= 1; // first variant unlocked
        GameData.selectedLevel = 1;
        GameData.unlockedLevels |= 1; // first level unlocked
        GameData.currentStage = 1;
        // Starts from 0 and then sets bit 0, so stage 1 is the only stage chosen.
        GameData.selectedStages = 0;
        GameData.selectedStages |= 1;
        // playerBits becomes 3, with bits 0 and 1 set. 3 is the lowest value the player count
        // control steps through (3, 7, 15).
        GameData.playerBits = 0;
        GameData.playerBits |= 1;
        GameData.playerBits |= 2;
        // Two-entry arrays match the two player bits; the stage selection screen reallocates them
        // by the real player count before a tournament starts.
        GameData.playerTimes = new int[2];
        GameData.playerScores = new byte[2];
        GameData.roundIndex = 0;
    }

    /**
     * Asks the VM for a garbage collection.
     */
    public static void runGc() {
        System.gc();

    }

    // PAINT
    public final void paint(Graphics g) {
        // Each frame fills the base colour, then draws the screen picked by screenState; many
        // screens repaint their own full background over it. The pause overlay is drawn last when
        // the game is paused.
        int sw = screen.width;
        int sh = screen.height;
        // Reused as the scratch string for every label drawn below.
        String str = new String();
        // cx and cy are half the screen width and height; most labels are centred as cx -
        // stringWidth / 2.
        int cx = sw >> 1;
        int cy = sh >> 1;
        // Updated before anything is drawn, so every cursor this frame uses the same blink phase.
        updateBlink();
        try {

            g.setColor(92, 81, 186);
            g.fillRect(0, 0, sw, sh);

            // Forcing both flags off each paused frame hides flashing cursors under the pause
            // overlay, even though updateBlink keeps flipping them.
            if (GameScreen.paused) {
                blink = false;
                blinkAlt = false;
            }

            switch (screenState) {

                // State 0 is the start-up value and 1 is the value used on returning from
                // sub-screens; both draw and handle the same main menu.
                case 0:
                case 1:
                    // Clearing the mode flags every frame on the menu means no mode from a
                    // previous game carries into the next choice.
                    GameData.codeMode = false;
                    GameData.variantMode = false;
                    GameData.levelMode = false;
                    GameData.tournamentMode = false;
                    drawBubbles(g);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the logo's top-left corner
                    // sits at (5, 3).
                    g.drawImage(GameData.logoImage, 5, 3, 20);

                    // The demo edition shows texts[4] just under the logo, 2 px above the logo's
                    // bottom edge.
                    if (GameScreen.edition.equals("demo")) {
                        String txt = GameData.texts[4];
                        txt = txt.toUpperCase();
                        GameData.bigFont.drawString(g, txt, cx
                                - (GameData.bigFont.stringWidth(txt) >> 1), GameData.logoImage
                                .getHeight()
                                - 2);
                    }

                    // Icon frames 0-4 are drawn. With the extra item they use the six-slot layout;
                    // without it they use the five-slot layout, and in the demo edition item 1
                    // gets lockOverlay frame 1.
                    for (int i = 0; i < 5; i++) {
                        if (GameData.extraItemImage != null) {
                            GameData.menuIcons.drawFrame(g, i, itemX[i], itemY[i]);
                        } else {
                            GameData.menuIcons.drawFrame(g, i, rowX[i], rowY[i]);
                            if (GameScreen.edition.equals("demo")
                                    && i == 1) {
                                GameData.lockOverlay.drawFrame(g, i, rowX[i], rowY[i]);
                            }
                        }
                    }
                    // The sixth slot has no icon frame; the extra image itself is drawn there.
                    if (GameData.extraItemImage != null) {
                        g.drawImage(GameData.extraItemImage, itemX[5], itemY[5], 0);
                    }

                    // The cursor uses the same position table as the icons, so its frame lines up
                    // with the selected item.
                    if (blink) {
                        if (GameData.extraItemImage != null) {
                            GameData.cursor.drawFrame(g, 0, itemX[menuIndex],
                                    itemY[menuIndex]);
                        } else {
                            GameData.cursor.drawFrame(g, 0, rowX[menuIndex],
                                    rowY[menuIndex]);
                        }
                    }
                    // Menu items 0-4 use texts[9 + menuIndex]; for example, item 2 gives
                    // texts[11], the same string that titles the settings screen. Item 5 uses the
                    // link label chosen by GameData.linkIndex, and any value outside 0-4 falls
                    // back to label 0.
                    String txt2 = "";
                    if (inSubMenu) {
                        txt2 = GameData.texts[125];
                    } else {
                        if (menuIndex < 5) {
                            txt2 = GameData.texts[9 + menuIndex];
                        } else {
                            switch (GameData.linkIndex) {
                                case 0:
                                    txt2 = GameScreen.linkLabel0;
                                    break;
                                case 1:
                                    txt2 = GameScreen.linkLabel1;
                                    break;

                                case 2:
                                    txt2 = GameScreen.linkLabel2;
                                    break;

                                case 3:
                                    txt2 = GameScreen.linkLabel3;
                                    break;

                                case 4:
                                    txt2 = GameScreen.linkLabel4;
                                    break;

                                default:
                                    txt2 = GameScreen.linkLabel0;
                            }

                        }
                    }
                    // Every label is shown in upper case and centred horizontally at y 132.
                    txt2 = txt2.toUpperCase();
                    GameData.bigFont.drawString(g, txt2, cx
                            - (GameData.bigFont.stringWidth(txt2) >> 1), 132);

                    gameData.drawBackKey(g);

                    gameData.drawConfirmKey(g);

                    break;

                // Game type grid: icon frames 6, 5, 8 and 7 fill the four positions, shifted down
                // 10 px from the main menu grid. In the demo edition positions 1-3 are locked.
                case 2:
                    GameData.codeMode = false;
                    GameData.variantMode = false;
                    GameData.levelMode = false;
                    GameData.tournamentMode = false;
                    drawBubbles(g);
                    g.drawImage(GameData.logoImage, 5, 3, 20);

                    GameData.menuIcons.drawFrame(g, 6, rowX[0], rowY[0] + 10);
                    GameData.menuIcons.drawFrame(g, 5, rowX[1], rowY[1] + 10);
                    GameData.menuIcons.drawFrame(g, 8, rowX[2], rowY[2] + 10);
                    GameData.menuIcons.drawFrame(g, 7, rowX[3], rowY[3] + 10);

                    if (GameScreen.edition.equals("demo")) {
                        GameData.lockOverlay.drawFrame(g, 0, rowX[1], rowY[1] + 10);
                        GameData.lockOverlay.drawFrame(g, 0, rowX[2], rowY[2] + 10);
                        GameData.lockOverlay.drawFrame(g, 0, rowX[3], rowY[3] + 10);
                    }

                    if (blink) {
                        GameData.cursor.drawFrame(g, 0, rowX[levelIndex],
                                rowY[levelIndex] + 10);
                    }

                    // Maps the cursor to its label: 0 gives texts[14], 1 texts[17], 2 texts[15]
                    // and 3 texts[16]. Each of the last three matches the title of the screen that
                    // choice opens: code (7), variant (6) and level (8).
                    switch (levelIndex) {
                        case 0:
                            str = GameData.texts[14];
                            break;

                        case 1:
                            str = GameData.texts[17];
                            break;

                        case 2:
                            str = GameData.texts[15];
                            break;

                        case 3:
                            str = GameData.texts[16];
                            break;

                    }
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 132);

                    gameData.drawBackKey(g);

                    gameData.drawConfirmKey(g);

                    break;

                // Mode screen: icon frames 9 and 10 on the first row, shifted down 30 px. Both are
                // locked in the demo edition, where the handler also ignores confirm.
                case 3:
                    GameData.codeMode = false;
                    GameData.variantMode = false;
                    GameData.levelMode = false;
                    GameData.tournamentMode = false;
                    drawBubbles(g);
                    g.drawImage(GameData.logoImage, 5, 3, 20);

                    GameData.menuIcons.drawFrame(g, 9, rowX[0], rowY[0] + 30);
                    GameData.menuIcons.drawFrame(g, 10, rowX[1], rowY[1] + 30);
                    if (GameScreen.edition.equals("demo")) {
                        GameData.lockOverlay.drawFrame(g, 0, rowX[0], rowY[0] + 30);
                        GameData.lockOverlay.drawFrame(g, 0, rowX[1], rowY[1] + 30);
                    }

                    if (blink) {
                        GameData.cursor.drawFrame(g, 0, rowX[modeIndex],
                                rowY[modeIndex] + 30);
                    }

                    // modeIndex 1 shows texts[19], which is also the title of the stage selection
                    // screen it leads to.
                    switch (modeIndex) {
                        case 0:
                            str = GameData.texts[18];
                            break;

                        case 1:
                            str = GameData.texts[19];
                            break;

                    }
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 132);

                    gameData.drawBackKey(g);

                    gameData.drawConfirmKey(g);

                    break;

                case 4: // setup table
                    // Keeps the highlight lit steadily while a slot type is being changed, instead
                    // of flashing.
                    if (focusActive) {
                        blink = true;
                    }
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    str = GameData.texts[10];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);

                    // One row per slot at y 24 + i * 10. The name comes from playerNames[type * 5]
                    // and is drawn only for types below 9; type 9 leaves the box empty.
                    for (int i = 0; i < 4; ++i) {
                        g.setColor(0x8C8C8C);
                        g.drawRect(10, 24 + i * 10, 75, 8);
                        g.setColor(0x5A2F43);
                        g.fillRect(11, 1 + 24 + i * 10, 74, 7);

                        if (focusIndex == i && blink) {
                            g.setColor(0xffffff);
                            g.drawRect(10, 24 + i * 10, 75, 8);
                        }

                        g.setColor(0xffffff);
                        if (GameData.slotTypes[i] < 9) {
                            String small = gameData.playerNames[GameData.slotTypes[i] * 5];
                            GameData.smallFont.drawString(g, small, 12,
                                    24 + i * 10);
                        }
                    }

                    // The up and down arrows are drawn at fixed heights (16 and 65) around the
                    // whole type column, once, for the focused slot while focusActive is set.
                    for (int i = 0; i < 4; ++i) {
                        if (focusIndex == i && blink && focusActive) {
                            GameData.arrows.drawFrame(g, 0, 10, 24 - 8);
                            GameData.arrows.drawFrame(g, 1, 10, 24 - 8 + 49);
                        }
                    }

                    // The marker at x 88 is "H" for types 0-3 and type - 3 for types 4-8; for
                    // example, type 6 shows "3". Type 9 shows nothing.
                    for (int i = 0; i < 4; ++i) {
                        switch (GameData.slotTypes[i]) {

                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                GameData.smallFont.drawString(g, "H", 88,
                                        24 + i * 10);
                                break;

                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                GameData.smallFont.drawString(g, ""
                                                + (GameData.slotTypes[i] - 3), 88,
                                        24 + i * 10);
                                break;
                        }
                    }

                    // Colour swatches are cells 8-11; each fills with
                    // GameData.colors[slotColors[i]].
                    for (int i = 0; i < 4; ++i) {
                        g.setColor(0x8C8C8C);
                        g.drawRect(97, 24 + i * 10, 8, 8);
                        g.setColor(GameData.colors[GameData.slotColors[i]]);
                        g.fillRect(98, 1 + 24 + i * 10, 7, 7);

                        if (focusIndex == 8 + i && blink) {
                            g.setColor(0xffffff);
                            g.drawRect(97, 24 + i * 10, 8, 8);
                        }
                    }

                    // Count cells 12-15 sit 11 px right of the swatches; the number is drawn only
                    // for used slots.
                    for (int i = 0; i < 4; ++i) {
                        g.setColor(0x8C8C8C);
                        g.drawRect(97 + 11, 24 + i * 10, 8, 8);
                        g.setColor(0x5A2F43);
                        g.fillRect(98 + 11, 1 + 24 + i * 10, 7,
                                7);
                        if (focusIndex == 8 + 4 + i && blink) {
                            g.setColor(0xffffff);
                            g.drawRect(97 + 11, 24 + i * 10, 8,
                                    8);
                        }

                        if (GameData.slotTypes[i] < 9) {
                            GameData.smallFont.drawString(g, GameData.slotCounts[i]
                                    + "", 97 + 11 + 2, 24 + i * 10);
                        }
                    }

                    // The toggle box is cell 17. Its left edge is centred using the width of
                    // toggleImages[0], and it shows image 1 or 0 depending on toggleOption.
                    g.setColor(0x8C8C8C);
                    g.drawRect(cx - (GameData.toggleImages[0].getWidth() >> 1), 68, 51,
                            31);
                    g.setColor(0x4A88F3);
                    g.fillRect(cx - (GameData.toggleImages[0].getWidth() >> 1) + 1, 68 + 1, 50,
                            30);
                    if (focusIndex == 17 && blink) {
                        g.setColor(0xffffff);
                        g.drawRect(cx - (GameData.toggleImages[0].getWidth() >> 1), 68, 51,
                                31);
                    }
                    if (GameData.toggleOption) {
                        g.drawImage(GameData.toggleImages[1], cx - (GameData.toggleImages[0].getWidth() >> 1) + 1,
                                68 + 1, 0);
                    } else {
                        g.drawImage(GameData.toggleImages[0], cx - (GameData.toggleImages[0].getWidth() >> 1) + 1,
                                68 + 1, 0);
                    }

                    // The four option cells 18-21 sit 30 px apart. Each of the first three draws
                    // optionImages[choice + 6 * i]; for example, secondIconChoice 2 draws
                    // optionImages[8].
                    for (int i = 0; i < 4; ++i) {
                        g.setColor(0x8C8C8C);
                        g.drawRect(10 + i * 30, 104, 16, 16);
                        if (focusIndex == 18 + i && blink) {
                            g.setColor(0xffffff);
                            g.drawRect(10 + i * 30, 104, 16, 16);
                        }

                        switch (i) {
                            case 0:
                                g.drawImage(
                                        GameData.optionImages[GameData.firstIconChoice
                                                + 6 * i],
                                        10 + i * 30 + 1, 104 + 1,
                                        0);
                                break;

                            case 1:
                                g.drawImage(
                                        GameData.optionImages[GameData.secondIconChoice
                                                + 6 * i],
                                        10 + i * 30 + 1, 104 + 1,
                                        0);
                                break;

                            case 2:
                                g.drawImage(
                                        GameData.optionImages[GameData.thirdIconChoice
                                                + 6 * i],
                                        10 + i * 30 + 1, 104 + 1,
                                        0);
                                break;

                            // The fourth cell clips to a 15x15 window and draws the chosen strip
                            // image 32 px to the left, so only one part of it shows. The clip is
                            // then restored to the full screen, or every later draw this frame
                            // would be cut to that window.
                            case 3:
                                g.setClip(10 + i * 30 + 1, 104 + 1,
                                        15, 15);
                                switch (GameData.stripChoice) {

                                    case 0:
                                        g.drawImage(GameData.firstStripImage,
                                                10 + i * 30 + 1 - 32, 104 + 1, 0);
                                        break;

                                    case 1:
                                        g.drawImage(GameData.secondStripImage,
                                                10 + i * 30 + 1 - 32, 104 + 1, 0);
                                        break;

                                    case 2:
                                        g.drawImage(GameData.thirdStripImage,
                                                10 + i * 30 + 1 - 32, 104 + 1, 0);
                                        break;

                                    case 3:
                                        g.drawImage(GameData.fourthStripImage,
                                                10 + i * 30 + 1 - 32, 104 + 1, 0);
                                        break;

                                }
                                g.setClip(0, 0, screen.width,
                                        screen.height);
                                break;

                        }
                    }
                    // The hint at the bottom depends on the focused cell group. drawCentered
                    // places it 12 px above the screen height.
                    switch (focusIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            str = GameData.texts[100];
                            str = str.toUpperCase();
                            drawCentered(g, str, cx
                                            - (GameData.bigFont.stringWidth(str) >> 1),
                                    sh);

                            break;

                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            str = GameData.texts[101];
                            str = str.toUpperCase();
                            drawCentered(g, str, cx
                                            - (GameData.bigFont.stringWidth(str) >> 1),
                                    sh);

                            break;

                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            str = GameData.texts[102];
                            str = str.toUpperCase();
                            drawCentered(g, str, cx
                                            - (GameData.bigFont.stringWidth(str) >> 1),
                                    sh);

                            break;

                        case 17:
                            str = GameData.toggleOption ? GameData.texts[103]
                                    : GameData.texts[104];
                            str = str.toUpperCase();
                            drawCentered(g, str, cx
                                            - (GameData.bigFont.stringWidth(str) >> 1),
                                    sh);

                            break;

                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            // Cells 18-21 map to texts[25]-texts[28]; for example, cell 20 gives
                            // texts[27].
                            str = GameData.texts[25 + (focusIndex - 18)];
                            str = str.toUpperCase();
                            drawCentered(g, str, cx
                                            - (GameData.bigFont.stringWidth(str) >> 1),
                                    sh);

                            break;

                    }

                    // The confirm hint appears only when the setup would be accepted. checkSolved
                    // also normalises the slot counts each time it runs, so this happens on every
                    // frame of this screen.
                    if (checkSolved()) {
                        gameData.drawConfirmKey(g);
                    }

                    gameData.drawBackKey(g);

                    break;

                case 5: // settings
                    drawBubbles(g);
                    str = GameData.texts[11];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);

                    // The first settings icon sits at y 30 and the sound icon at y 90. The sound
                    // icon uses frame 2 when sound is on and frame 3 when it is off.
                    GameData.settingsIcons.drawFrame(g, 0, cx - (GameData.settingsIcons.frameWidth >> 1), 30);
                    if (GameScreen.edition.equals("demo")) {
                        GameData.settingsLockOverlay.drawFrame(g, 0, cx - (GameData.settingsIcons.frameWidth >> 1), 30);

                    }

                    if (GameData.soundOn) {
                        GameData.settingsIcons.drawFrame(g, 2, cx - (GameData.settingsIcons.frameWidth >> 1), 90);
                    } else {
                        GameData.settingsIcons.drawFrame(g, 3, cx - (GameData.settingsIcons.frameWidth >> 1), 90);
                    }

                    g.setColor(0xffffff);

                    if (blink) {
                        GameData.cursor.drawFrame(g, 0, cx - (GameData.settingsIcons.frameWidth >> 1),
                                30 + subIndex * 30);
                    }
                    // The label is wrapped to 172 px and drawn bottom-up from y 132 in 15 px
                    // steps. The final entry of the wrapText result is not drawn, as in the other
                    // wrapped-text loops here.
                    str = GameData.texts[20 + subIndex];
                    str = str.toUpperCase();
                    String[] lines = GameData.wrapText(GameData.bigFont, str, 172, 100,
                            2);
                    for (int i = lines.length - 2; i >= 0; --i) {
                        GameData.bigFont.drawString(g, lines[i], cx
                                        - (GameData.bigFont.stringWidth(lines[i]) >> 1),
                                132 - (i * 15));
                    }
                    gameData.drawBackKey(g);

                    gameData.drawConfirmKey(g);

                    break;

                case 6: // variant selection
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    str = GameData.texts[15];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);
                    // The second line reads "< texts[32] N >", showing the number being browsed.
                    str = "< " + GameData.texts[32] + " " + GameData.selectedVariant
                            + " >";
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 9);

                    drawBox(g, labelX[2], labelY[2], 127, 91);
                    g.setColor(0xffffff);
                    // description if unlocked, otherwise the locked text
                    if ((GameData.unlockedVariants & (1 << GameData.selectedVariant - 1)) == (1 << GameData.selectedVariant - 1)) {
                        // Variants 1-12 map to texts[45]-texts[56]; locked ones show texts[99]
                        // instead.
                        str = GameData.texts[45 + (GameData.selectedVariant - 1)].toUpperCase();
                    } else {
                        str = GameData.texts[99];
                    }
                    str = str.toUpperCase();

                    // Wrapped to 118 px and drawn 9 px per line, inset 3 px inside the description
                    // box.
                    String[] strTips = GameData.wrapText(GameData.smallFont,
                            str, 130 - 12, 90 - 20, 2);
                    for (int i = 0; i < strTips.length - 1; i++) {
                        GameData.smallFont.drawString(g, strTips[i], labelX[2] + 3, labelY[2] + 2 + (i * 9));
                    }

                    // The confirm hint follows the same unlock test the handler uses before it
                    // starts play.
                    if ((GameData.unlockedVariants & (1 << GameData.selectedVariant - 1)) == (1 << GameData.selectedVariant - 1)) {
                        gameData.drawConfirmKey(g);
                    }

                    gameData.drawBackKey(g);
                    break;

                case 7: // code selection
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    str = GameData.texts[17];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);
                    str = "< " + GameData.texts[32] + " " + GameData.selectedCode
                            + " >";
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 9);

                    drawBox(g, labelX[2], labelY[2], 127, 91);
                    g.setColor(0xffffff);
                    // description if unlocked, otherwise the locked text
                    if ((GameData.unlockedCodes & (1 << GameData.selectedCode - 1)) == (1 << GameData.selectedCode - 1)) {
                        str = GameData.texts[33 + (GameData.selectedCode - 1)].toUpperCase();
                    } else {
                        str = GameData.texts[99];
                    }
                    str = str.toUpperCase();
                    String[] strHiScore = GameData.wrapText(GameData.smallFont,
                            str, 130 - 12, 90 - 20, 2);
                    for (int i = 0; i < strHiScore.length - 1; i++) {
                        GameData.smallFont.drawString(g, strHiScore[i], labelX[2] + 3, labelY[2] + 2 + (i * 9));
                    }

                    if ((GameData.unlockedCodes & (1 << GameData.selectedCode - 1)) == (1 << GameData.selectedCode - 1)) {
                        gameData.drawConfirmKey(g);
                    }

                    gameData.drawBackKey(g);
                    break;

                case 8: // level selection
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    str = GameData.texts[16];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);
                    str = "< " + GameData.texts[32] + " " + GameData.selectedLevel
                            + " >";
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 11);
                    // For an unlocked level, a preview of the four slots is drawn: a name box and
                    // a box with one star per count. The rows sit 13 px apart starting at cy - 30.
                    if ((GameData.unlockedLevels & (1 << GameData.selectedLevel - 1)) == (1 << GameData.selectedLevel - 1)) {
                        for (int i = 0; i < 4; i++) {
                            drawBox(g, cx - 60, cy - 30 + (i * (11 + 2)), 80, 11);
                            drawBox(g, cx + 28, cy - 30 + (i * (11 + 2)), 32, 11);
                        }

                        for (int i = 0; i < 4; i++) {
                            // Only slots with a positive count are listed. setLevelLayout has
                            // filled these counts for the level currently browsed.
                            if (GameData.slotCounts[i] > 0) {
                                String small = gameData.playerNames[GameData.slotTypes[i] * 5];
                                GameData.smallFont.drawString(g, small, cx - 56,
                                        cy - 30 + 1 + (i * (11 + 2)));
                                for (int j = 0; j < GameData.slotCounts[i]; j++) {
                                    g.drawImage(GameData.starImage, cx + 30 + j * 6, cy - 30 - 2 + (i * (11 + 2)), 0);
                                }
                            }
                        }

                    } else {
                        // Locked levels show only texts[99] at y 49.
                        str = GameData.texts[99];
                        str = str.toUpperCase();
                        GameData.bigFont.drawString(g, str, cx
                                - (GameData.bigFont.stringWidth(str) >> 1), 20 + 29);
                    }
                    if ((GameData.unlockedLevels & (1 << GameData.selectedLevel - 1)) == (1 << GameData.selectedLevel - 1)) {
                        gameData.drawConfirmKey(g);
                    }

                    gameData.drawBackKey(g);
                    break;

                case 9: // stage information
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    // The heading uses the current player's name, looked up at
                    // playerNames[currentPlayer * 5].
                    str = gameData.playerNames[GameData.currentPlayer * 5];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);
                    str = GameData.texts[61] + " " + GameData.currentStage;
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 9);

                    drawBox(g, labelX[2], labelY[2], 127, 91);
                    g.setColor(0xffffff);
                    // Stages 1-5 map to texts[62]-texts[66].
                    str = GameData.texts[62 + (GameData.currentStage - 1)];
                    str = str.toUpperCase();
                    str = str.toUpperCase();
                    String[] strLastSave = GameData.wrapText(GameData.smallFont,
                            str, 130 - 12, 90 - 20, 2);
                    for (int i = 0; i < strLastSave.length - 1; i++) {
                        GameData.smallFont.drawString(g, strLastSave[i], labelX[2] + 3, labelY[2] + 2 + (i * 9));
                    }

                    gameData.drawConfirmKey(g);
                    gameData.drawBackKey(g);
                    break;

                case 10: // name editing
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    // Name editor: the header line at y 16 is labelled texts[23], and four player
                    // lines labelled texts[24] 1-4 follow at 18 px steps.
                    str = GameData.texts[20];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);

                    g.setColor(0x8C8C8C);
                    g.drawRect(45, 16, 81, 11);
                    g.setColor(0x5A2F43);
                    g.fillRect(46, 16 + 1, 80, 10);

                    g.setColor(0xffff00);
                    str = GameData.texts[23];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, 1, 16);

                    // Each character is drawn into its own 10 px cell, so the cursor rectangle at
                    // 45 + charIndex * 10 frames exactly one character.
                    for (int j = 0; j < 8; ++j) {
                        str = "" + rowNames[0].charAt(j);
                        GameData.smallFont.drawString(g, str, 46 + j * 10 + 2, 16 + 1);
                    }

                    if (selectedLine == 0 && blink) {
                        g.setColor(0xffffff);
                        g.drawRect(45, 16, 81, 11);
                    }

                    for (int i = 0; i < 4; ++i) {
                        g.setColor(0x8C8C8C);
                        g.drawRect(45, 34 + i * 18, 81, 11);
                        g.setColor(0x5A2F43);
                        g.fillRect(46, 34 + i * 18 + 1, 80, 10);

                        g.setColor(0xffff00);
                        for (int j = 0; j < 8; ++j) {
                            str = "" + rowNames[i + 1].charAt(j);
                            GameData.smallFont.drawString(g, str, 46 + j * 10 + 2, 34 + i * 18 + 1);
                        }
                        str = GameData.texts[24] + " " + (i + 1);
                        str = str.toUpperCase();
                        GameData.bigFont.drawString(g, str, 1, 34 + i * 18 + 1);

                        if (selectedLine == i + 1 && blink) {
                            g.setColor(0xffffff);
                            g.drawRect(45, 34 + i * 18, 81, 11);
                        }
                    }

                    // While editing, the character cursor changes colour with blinkAlt and has
                    // arrows 8 px above and below it. The header line keeps fixed arrow heights of
                    // 8 and 30.
                    if (editing) {
                        g.setColor(blinkAlt ? 0xffffff : 0xffff00);
                        if (selectedLine != 0) {
                            g.drawRect(45 + charIndex * 10, 34 + (selectedLine - 1) * 18, 10, 11);
                            GameData.arrows.drawFrame(g, 0, 45 + charIndex * 10, (34 + (selectedLine - 1) * 18) - 8);
                            GameData.arrows.drawFrame(g, 1, 45 + charIndex * 10, 34 + (selectedLine - 1) * 18 + 6 + 8);

                        } else {
                            g.drawRect(45 + charIndex * 10, 16, 10, 11);
                            GameData.arrows.drawFrame(g, 0, 45 + charIndex * 10, 8);
                            GameData.arrows.drawFrame(g, 1, 45 + charIndex * 10, 16 + 6 + 8);

                        }
                    }

                    // Only the confirm hint is shown, because this screen is left with the 0x200
                    // key, which also saves.
                    gameData.drawConfirmKey(g);
                    break;

                // Layout pages: state 11 draws page mode 1, 14 draws mode 0 and 15 draws mode 2.
                // The handler reads and writes columns 0, 2 and 1 of layoutValues for them
                // respectively.
                case 11:
                    drawLayout(g, (byte) 1);
                    break;

                // The states 12, 13 and 16 only show the back key hint; their handlers just return
                // to settings.
                case 12:
                    gameData.drawBackKey(g);

                    break;

                case 13:
                    gameData.drawBackKey(g);

                    break;

                case 14:
                    drawLayout(g, (byte) 0);

                    break;

                case 15:
                    drawLayout(g, (byte) 2);

                    break;

                case 16:
                    gameData.drawBackKey(g);

                    break;

                // Credits: texts[1]-texts[3] are drawn as centred headers on yellow bars 10 px
                // apart, each with a black outline.
                case 17: // credits
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screen.width, screen.height);
                    for (int i = 0; i < 3; i++) {
                        g.setColor(0xffff00);
                        g.fillRect(sw / 2 - (GameData.outlinedFont.stringWidth(GameData.texts[1 + i]) / 2), 5 + (i * 10), GameData.outlinedFont.stringWidth(GameData.texts[1 + i]), 9);
                        g.setColor(0x000000);
                        g.drawRect(sw / 2 - (GameData.outlinedFont.stringWidth(GameData.texts[1 + i]) / 2) - 1, 5 + (i * 10) - 1, GameData.outlinedFont.stringWidth(GameData.texts[1 + i]) + 1, 0 + 10);
                        GameData.outlinedFont.drawString(g, GameData.texts[1 + i], sw / 2 - (GameData.outlinedFont.stringWidth(GameData.texts[1 + i]) / 2), 5 + (i * 10));

                    }

                    // Shows a window of creditLines from scrollOffset up to, but not including,
                    // max_offset. If the window would pass length - 1, both values are pulled
                    // back; for example, with 20 lines and scrollOffset 15, max_offset becomes 19
                    // and scrollOffset 12. This undoes the handler's unbounded increment.
                    int max_offset = scrollOffset + 7;
                    if (max_offset > GameData.creditLines.length - 1) {
                        max_offset = GameData.creditLines.length - 1;
                        scrollOffset = max_offset - 7;
                    }

                    // The down arrow appears only when more lines follow, and the up arrow only
                    // when the window is scrolled.
                    if (max_offset < GameData.creditLines.length - 1) {
                        gameData.drawArrow(g, 2, 56, sh - 20);
                    }
                    if (scrollOffset > 0) {
                        gameData.drawArrow(g, 0, 56, 20 + 12);
                    }
                    int y = 0;
                    for (int i = scrollOffset; i < max_offset; i++) {
                        // Lines that measure zero width get no white bar or outline, but the
                        // drawString call and the row step still happen, so the spacing stays.
                        if (GameData.outlinedFont.stringWidth(GameData.creditLines[i]) != 0) {
                            g.setColor(0xffffff);
                            g.fillRect(13 + 1, 47 + 1 + (y * 8), GameData.outlinedFont.stringWidth(GameData.creditLines[i]), 9);
                            g.setColor(0x000000);
                            g.drawRect(13, 47 + 1 + (y * 8) - 1, GameData.outlinedFont.stringWidth(GameData.creditLines[i]) + 1, 10);
                        }
                        GameData.outlinedFont.drawString(g, GameData.creditLines[i], 13 + 1, 47 + 1 + (y * 8));
                        y++;
                    }
                    gameData.drawBackKey(g);

                    break;

                case 18: // help sections
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screen.width, screen.height);
                    // The section title carries "< >" arrows only on blink frames, so the arrows
                    // flash while the text stays put.
                    str = blink ? "< " + GameData.texts[12] + " " + (sectionIndex + 1) + " >" : GameData.texts[12] + " " + (sectionIndex + 1);
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 2);

                    gameData.drawArrow(g, 3, 0, 0);
                    gameData.drawArrow(g, 1, 96 + 12, 0);

                    String strAreaOrTextMenu = "";
                    // Section 0 appends texts[118] to texts[113]; the other sections use texts[113
                    // + sectionIndex] alone.
                    if (sectionIndex == 0) {
                        strAreaOrTextMenu = "" + GameData.texts[113 + sectionIndex] + GameData.texts[118];
                    } else {
                        strAreaOrTextMenu = "" + GameData.texts[113 + sectionIndex];
                    }

                    strAreaOrTextMenu = strAreaOrTextMenu.toUpperCase();
                    // The width is 124 px, and the height limit of 900 effectively lets the whole
                    // section wrap; scrolling then shows 7 lines at a time.
                    String[] strAreaOrText = GameData.wrapText(GameData.smallFont,
                            strAreaOrTextMenu, 112 + 12, 900, 2);
                    if (scrollIndex != 0) {
                        gameData.drawArrow(g, 0, 56, 20);
                    }

                    // Same window clamp as the credits: scrollIndex is pulled back so the 7-line
                    // window never passes length - 1.
                    int max_offset2 = scrollIndex + 7;
                    if (max_offset2 > strAreaOrText.length - 1) {
                        max_offset2 = strAreaOrText.length - 1;
                        scrollIndex = max_offset2 - 7;
                    }

                    if (max_offset2 < strAreaOrText.length - 1) {
                        gameData.drawArrow(g, 2, 56, sh - 20);
                    }

                    int j2 = 0;
                    for (int i = scrollIndex; i < max_offset2; i++) {
                        g.setColor(0xffffff);
                        g.fillRect(4, 34 + j2 * 10, GameData.outlinedFont.stringWidth(strAreaOrText[i]), 9);
                        GameData.outlinedFont.drawString(g, strAreaOrText[i], 4, 34 + j2 * 10);
                        j2++;
                    }

                    gameData.drawBackKey(g);
                    break;

                case 19: // stage and player selection
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    str = GameData.texts[19];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);

                    // Five stage rows 13 px apart. Each has a label box with texts[61] and the
                    // stage number, and a check box that shows checkImage when its bit in
                    // selectedStages is set.
                    for (int i = 0; i < 5; i++) {
                        g.setColor(0x5A2F43);
                        g.fillRect(screen.centerX - 55, screen.centerY - 38 + (i * 13), 91, 9);
                        g.setColor(0x8C8C8C);
                        g.drawRect(screen.centerX - 55, screen.centerY - 38 + (i * 13), 91, 9);

                        g.setColor(0x5A2F43);
                        g.fillRect(screen.centerX + 43, screen.centerY - 40 + (i * 13), 12, 12);
                        g.setColor(0x8C8C8C);
                        g.drawRect(screen.centerX + 43, screen.centerY - 40 + (i * 13), 12, 12);

                        if (focusRow == i && blink) {
                            g.setColor(0xffffff);
                            g.drawRect(screen.centerX + 43, screen.centerY - 40 + (i * 13), 12, 12);
                        }

                        if (focusRow == i) {
                            GameData.arrows.drawFrame(g, 2, screen.centerX - 60, screen.centerY - 40 + (i * 13));
                            GameData.arrows.drawFrame(g, 3, screen.centerX + 58, screen.centerY - 40 + (i * 13));

                        }
                        if ((GameData.selectedStages & (1 << i)) == (1 << i)) {
                            g.drawImage(GameData.checkImage, screen.centerX + 45, screen.centerY - 38 + (i * 13), 0);

                        }
                        str = GameData.texts[61] + " " + (i + 1);
                        GameData.smallFont.drawString(g, str, screen.centerX - 53, screen.centerY - 37 + (i * 13));
                    }

                    g.setColor(0x5A2F43);
                    g.fillRect(screen.centerX - 21, screen.centerY + 29, 39, 26);
                    g.setColor(0x8C8C8C);
                    g.drawRect(screen.centerX - 21, screen.centerY + 29, 39, 26);

                    if (focusRow == 5 && blink) {
                        g.setColor(0xffffff);
                        g.drawRect(screen.centerX - 21, screen.centerY + 29, 39, 26);
                    }

                    // When the player box is focused it gets side arrows and the bottom text
                    // becomes texts[31]; otherwise the bottom text is texts[29].
                    if (focusRow == 5) {
                        GameData.arrows.drawFrame(g, 2, screen.centerX - 31, screen.centerY + 39);
                        GameData.arrows.drawFrame(g, 3, screen.centerX + 26, screen.centerY + 39);
                        str = GameData.texts[31];
                    } else {
                        str = GameData.texts[29];
                    }

                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), sh - 12);

                    // One player icon for each set bit of playerBits, 5 px apart; 3, 7 and 15 give
                    // two, three and four icons.
                    for (int i = 0; i < 4; i++) {
                        if ((GameData.playerBits & (1 << i)) == (1 << i)) {
                            GameData.playerIcons.drawFrame(g, 1, screen.centerX - 20 + (i * 5), screen.centerY + 28);
                        }
                    }

                    // The confirm hint matches the handler's rule that at least one stage must be
                    // selected.
                    if (GameData.selectedStages > 0) {
                        gameData.drawConfirmKey(g);
                    }

                    gameData.drawBackKey(g);
                    break;

                case 20:
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    str = GameData.texts[67];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);

                    // One row per active player, with a name box, a time box and a score box.
                    for (int i = 0; i < GameData.playerTimes.length; ++i) {
                        drawBox(g, cx - 62, cy - 30 + (i * (11 + 2)), 48, 11);
                        drawBox(g, cx - 12, cy - 30 + (i * (11 + 2)), 35, 11);
                        drawBox(g, cx + 25, cy - 30 + (i * (11 + 2)), 35, 11);
                    }

                    for (int i = 0; i < GameData.playerTimes.length; ++i) {
                        String small = gameData.playerNames[i * 5];
                        GameData.smallFont.drawString(g, small, cx - 58, cy - 29 + (i * (11 + 2)));
                        // The time is shown as 120 minus the stored value; for example, 45 shows
                        // "75 SEC". The special values -1 and -2 show "..." and "X" instead.
                        String str2 = (120 - GameData.playerTimes[i]) + " SEC";

                        if (GameData.playerTimes[i] == -1) {
                            str2 = "...";
                        }
                        if (GameData.playerTimes[i] == -2) {
                            str2 = "X";
                        }
                        GameData.smallFont.drawString(g, str2, cx - 11 + 2, cy - 29 + (i * (11 + 2)));

                        // One scoreImage per point, 6 px apart.
                        for (int j = 0; j < GameData.playerScores[i]; ++j) {
                            g.drawImage(GameData.scoreImage, cx + 25 + 2 + j * 6, cy - 30 - 2 + (i * (11 + 2)), 0);
                        }
                    }

                    gameData.drawConfirmKey(g);

                    gameData.drawBackKey(g);
                    break;

                case 21:
                    g.setColor(0x670000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    g.setColor(0xffffff);
                    str = GameData.texts[68];
                    str = str.toUpperCase();
                    GameData.bigFont.drawString(g, str, cx
                            - (GameData.bigFont.stringWidth(str) >> 1), 1);

                    for (int i = 0; i < GameData.playerTimes.length; ++i) {
                        drawBox(g, cx - 60, cy - 30 + (i * (11 + 2)), 80, 11);
                        drawBox(g, cx + 24, cy - 30 + (i * (11 + 2)), 35, 11);
                    }
                    // Pairs of (player index, score), so each name stays with its score through
                    // the sort.
                    byte[][] timeRank = new byte[GameData.playerTimes.length][2];
                    for (int i = 0; i < GameData.playerTimes.length; ++i) {
                        timeRank[i][0] = (byte) i;
                        timeRank[i][1] = GameData.playerScores[i];
                    }

                    // ranking by score, highest first
                    byte[][] rankSorted = sortRows(timeRank);
                    for (int i = 0; i < rankSorted.length; ++i) {
                        String small = gameData.playerNames[(rankSorted[i][0]) * 5];
                        GameData.smallFont.drawString(g, small, cx - 56, cy - 29 + (i * (11 + 2)));
                        for (int j = 0; j < rankSorted[i][1]; ++j) {
                            g.drawImage(GameData.scoreImage, cx + 24 + 2 + j * 6, cy - 30 - 2 + (i * (11 + 2)), 0);

                        }
                    }

                    // The winner text and name appear only when the top score is strictly higher
                    // than the second; a tie shows texts[70]. At least two rows always exist,
                    // because playerBits never has fewer than two bits set when the arrays are
                    // sized.
                    if (rankSorted[0][1] > rankSorted[1][1]) {
                        str = GameData.texts[69];
                        str = str.toUpperCase();
                        GameData.bigFont.drawString(g, str, cx
                                        - (GameData.bigFont.stringWidth(str) >> 1),
                                cy + 30);

                        str = gameData.playerNames[(rankSorted[0][0]) * 5];
                        str = str.toUpperCase();
                        GameData.smallFont.drawString(g, str, cx
                                        - (GameData.smallFont.stringWidth(str) >> 1),
                                cy + 30 + 20);

                    } else {
                        str = GameData.texts[70];
                        str = str.toUpperCase();
                        GameData.bigFont.drawString(g, str, cx
                                - (GameData.bigFont.stringWidth(str) >> 1), cy + 30);
                    }

                    gameData.drawConfirmKey(g);
                    break;

                case 127: // about
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screen.width, screen.height);

                    // The about image is centred on the screen; the link label is wrapped to 150
                    // px and drawn 4 px inside the box anchor.
                    g.drawImage(GameData.aboutImage, cx - (GameData.aboutImage.getWidth() >> 1),
                            cy - (GameData.aboutImage.getHeight() >> 1), 0);

                    String strAbout = "";
                    switch (GameData.linkIndex) {
                        case 0:
                            strAbout = GameScreen.linkLabel0;
                            break;

                        case 1:
                            strAbout = GameScreen.linkLabel1;
                            break;

                        case 2:
                            strAbout = GameScreen.linkLabel2;
                            break;

                        case 3:
                            strAbout = GameScreen.linkLabel3;
                            break;

                        case 4:
                            strAbout = GameScreen.linkLabel4;
                            break;
                        default:
                            strAbout = GameScreen.linkLabel0;
                    }
                    strAbout = strAbout.toUpperCase();
                    String[] strNotice = GameData.wrapText(GameData.smallFont,
                            strAbout, 130 + 20, 90 - 20, 2);
                    for (int i = 0; i < strNotice.length - 1; i++) {
                        GameData.smallFont.drawString(g, strNotice[i], labelX[2] + 4, labelY[2] + 4
                                + (i * 9));
                    }

                    gameData.drawConfirmKey(g);
                    break;

                case 126: // notice
                    // The notice image is drawn only for the "gmgwo" edition; the other editions
                    // see just the base fill and the confirm hint.
                    if (GameScreen.edition.equals("gmgwo")) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screen.width, screen.height);

                        g.drawImage(GameData.noticeImage, cx - (GameData.noticeImage.getWidth() >> 1),
                                cy - (GameData.noticeImage.getHeight() >> 1), 0);
                    }

                    gameData.drawConfirmKey(g);
                    break;

                default:
                    break;

            }

            // The pause overlay is drawn after the screen so it covers it completely.
            if (GameScreen.paused) {
                drawTitle(g);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Returns early as soon as any neighbouring pair (0-1, 1-2, 2-3, or 3 back to 0) shares a
     * colour. Only when all four pairs differ are slots 2 and 3 swapped; for example, colours
     * 0,1,0,1 become 0,1,1,0.
     */
    private void swapIfNeeded() {
        if (GameData.slotColors[0] == GameData.slotColors[3]) {
            return;
        }
        if (GameData.slotColors[0] == GameData.slotColors[1]) {
            return;
        }
        if (GameData.slotColors[1] == GameData.slotColors[2]) {
            return;
        }
        if (GameData.slotColors[2] == GameData.slotColors[3]) {
            return;
        }
        swapTiles();
    }

    /**
     * Swaps type, colour and count together, so each slot keeps a matching set of values.
     */
    private void swapTiles() {
        int tile = GameData.slotTypes[3];
        int col = GameData.slotColors[3];
        int count = GameData.slotCounts[3];

        GameData.slotTypes[3] = GameData.slotTypes[2];
        GameData.slotColors[3] = GameData.slotColors[2];
        GameData.slotCounts[3] = GameData.slotCounts[2];

        GameData.slotTypes[2] = tile;
        GameData.slotColors[2] = col;
        GameData.slotCounts[2] = count;
    }

    // HANDLE KEYS
    public static void setScreen(int idx) {
        // Lets other classes choose the screen directly. Nothing is reset, so cursors keep their
        // previous values.
        screenState = idx;

    }

    /**
     * Handles at most one press per call: it returns unless KeyState.pressed is 1, and clears it
     * at the end. Direction presses compare KeyState.keys for equality with 1, 2, 4 or 8, while
     * action presses test the bits 0x10, 0x200 and 0x100, the last of which every screen uses to
     * go back.
     */
    public final void handleKeys() {

        if (GameScreen.paused) {
            if (KeyState.pressed != 1) {
                return;
            }
            // While paused only the 0x200 key acts, resuming the game; any other press is simply
            // consumed.
            if ((KeyState.keys & 0x200) == 512) {
                screen.resume();
            }
            KeyState.pressed = 0;
        } else {
            if (KeyState.pressed != 1) {
                return;
            }
            switch (screenState) {
                case 0:
                case 1:
                    if (!inSubMenu) {
                        // With the extra item, the six entries form three rows of two, and key 1
                        // moves one row up and wraps; for example, 0 becomes 4 and 3 becomes 1.
                        // Without it, an explicit table is used, because item 4 sits alone in the
                        // centre: 0 and 1 go to 4, 2 to 0, 3 to 1, and 4 to 3.
                        if (KeyState.keys == 1) {
                            if (GameData.extraItemImage != null) {
                                menuIndex = menuIndex < 2 ? (byte) (menuIndex + 4) : (byte) (menuIndex - 2);
                            } else {
                                switch (menuIndex) {
                                    case 0:
                                        menuIndex = 4;
                                        break;

                                    case 1:
                                        menuIndex = 4;
                                        break;

                                    case 2:
                                        menuIndex = 0;
                                        break;

                                    case 3:
                                        menuIndex = 1;
                                        break;

                                    case 4:
                                        menuIndex = 3;
                                        break;

                                }
                            }
                        }
                        // Key 2 is the reverse row move: with the extra item, 4 wraps to 0 and 1
                        // goes to 3. Without it, 0 goes to 2, 1 to 3, both 2 and 3 to 4, and 4 to
                        // 0.
                        if (KeyState.keys == 2) {
                            if (GameData.extraItemImage != null) {
                                menuIndex = menuIndex > 3 ? (byte) (menuIndex - 4) : (byte) (menuIndex + 2);
                            } else {
                                switch (menuIndex) {
                                    case 0:
                                        menuIndex = 2;
                                        break;

                                    case 1:
                                        menuIndex = 3;
                                        break;

                                    case 2:
                                        menuIndex = 4;
                                        break;

                                    case 3:
                                        menuIndex = 4;
                                        break;

                                    case 4:
                                        menuIndex = 0;
                                        break;

                                }
                            }
                        }
                        // Keys 4 and 8 step through the items in order and wrap at the last index,
                        // which is 5 with the extra item and 4 without it.
                        if (KeyState.keys == 4) {
                            if (GameData.extraItemImage != null) {
                                menuIndex = menuIndex > 0 ? (byte) (menuIndex - 1) : (byte) 5;
                            } else {
                                menuIndex = menuIndex > 0 ? (byte) (menuIndex - 1) : (byte) 4;
                            }
                        }
                        if (KeyState.keys == 8) {
                            if (GameData.extraItemImage != null) {
                                menuIndex = menuIndex < 5 ? (byte) (menuIndex + 1) : (byte) 0;
                            } else {
                                menuIndex = menuIndex < 4 ? (byte) (menuIndex + 1) : (byte) 0;
                            }
                        }
                    }

                    if ((KeyState.keys & 0x100) == 256) {
                        inSubMenu = inSubMenu ? false : true;
                    }

                    // Leaves unless a 0x10 or 0x200 bit is set, so only confirm presses reach the
                    // dispatch below.
                    if ((KeyState.keys & 0x10) != 16 && (KeyState.keys & 0x10) != 16 && (KeyState.keys & 0x200) != 512) {
                        break;
                    }

                    // Opens the chosen screen: game type (2) and mode (3) start with their cursor
                    // at 0, then settings (5), help (18) and credits (17). Item 5 shows the notice
                    // screen when links are disabled, or otherwise requests the link picked by
                    // linkIndex.
                    if (!inSubMenu) {
                        switch (menuIndex) {
                            case 0:
                                levelIndex = 0;
                                screenState = 2;
                                break;

                            case 1:
                                modeIndex = 0;
                                screenState = 3;
                                break;

                            case 2:
                                screenState = 5;
                                break;

                            case 3:
                                screenState = 18;
                                break;

                            case 4:
                                screenState = 17;
                                break;

                            case 5:
                                if (GameScreen.linksEnabled.equals("FALSE")) {
                                    screenState = 126;
                                } else {
                                    try {
                                        switch (GameData.linkIndex) {

                                            case 0:
                                                ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl0);
                                                break;

                                            case 1:
                                                ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl1);
                                                break;

                                            case 2:
                                                ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl2);
                                                break;

                                            case 3:
                                                ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl3);
                                                break;

                                            case 4:
                                                ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl4);
                                                break;

                                            default:
                                                ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl0);
                                                break;

                                        }
                                        // The MIDlet quits after the platform request, and also
                                        // quits if the request throws.
                                        screen.quit();
                                    } catch (Exception e) {
                                        screen.quit();
                                    }
                                }
                                break;
                        }
                        break;
                    }

                    // Reached only while inSubMenu is set, because the other branch always breaks
                    // first.
                    screen.exitRequested = true;
                    break;

                case 2:
                    if (KeyState.keys == 1) {
                        // The two-by-two grid wraps vertically by ±2 and horizontally by ±1; for
                        // example, from 3, key 1 gives 1 and key 8 gives 0.
                        levelIndex = levelIndex < 2 ? (byte) (levelIndex + 2) : (byte) (levelIndex - 2);
                    }
                    if (KeyState.keys == 2) {
                        levelIndex = levelIndex > 1 ? (byte) (levelIndex - 2) : (byte) (levelIndex + 2);
                    }
                    if (KeyState.keys == 4) {
                        levelIndex = levelIndex > 0 ? (byte) (levelIndex - 1) : (byte) 3;
                    }
                    if (KeyState.keys == 8) {
                        levelIndex = levelIndex < 3 ? (byte) (levelIndex + 1) : (byte) 0;
                    }

                    if (((KeyState.keys & 0x10) == 16) || ((KeyState.keys & 0x10) == 16) || ((KeyState.keys & 0x200) == 512)) {
                        switch (levelIndex) {
                            // Quick start: all mode flags are cleared, stripChoice is -1 and the
                            // toggle is random. The slots are written after prepareGame has run,
                            // so these values (type 0 with 4, type 8 with 4) take precedence over
                            // anything it set.
                            case 0:
                                GameData.variantMode = false;
                                GameData.codeMode = false;
                                GameData.levelMode = false;
                                GameData.tournamentMode = false;
                                GameData.stripChoice = -1;
                                GameData.toggleOption = gameData.random(0, 1) == 1;

                                GameData.prepareGame();
                                GameData.slotTypes[0] = 0;
                                GameData.slotCounts[0] = 4;
                                GameData.slotTypes[1] = 8;
                                GameData.slotCounts[1] = 4;
                                screen.state = 11;
                                break;

                            case 1:
                                // In the demo edition confirm does nothing for game types 1-3,
                                // matching the lock overlays drawn on them.
                                if (GameScreen.edition.equals("demo")) {
                                    break;
                                }

                                GameData.variantMode = false;
                                GameData.codeMode = true;
                                GameData.levelMode = false;
                                GameData.tournamentMode = false;
                                // Picks the highest unlocked code before the code screen opens, so
                                // browsing starts at the newest entry.
                                resetSelection();
                                GameData.prepareGame();

                                screenState = 7;
                                break;

                            case 2:
                                if (GameScreen.edition.equals("demo")) {
                                    break;
                                }
                                GameData.variantMode = true;
                                GameData.codeMode = false;
                                GameData.levelMode = false;
                                GameData.tournamentMode = false;
                                resetSelection();
                                GameData.prepareGame();

                                screenState = 6;
                                break;

                            case 3:
                                if (GameScreen.edition.equals("demo")) {
                                    break;
                                }
                                GameData.codeMode = false;
                                GameData.variantMode = false;
                                GameData.levelMode = true;
                                GameData.tournamentMode = false;
                                resetSelection();
                                GameData.prepareGame();

                                // Fills the slots for the selected level so the level screen can
                                // preview them straight away.
                                setLevelLayout();
                                screenState = 8;
                                break;

                        }

                    }

                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 1;
                        reset();
                    }
                    break;

                case 3:
                    if (KeyState.keys == 4) {
                        if (--modeIndex < 0) {
                            modeIndex = 1;
                        }
                    }
                    if (KeyState.keys == 8) {
                        if (++modeIndex > 1) {
                            modeIndex = 0;
                        }
                    }

                    // Confirm on the mode screen is ignored in the demo edition.
                    if ((((KeyState.keys & 0x10) == 16) || ((KeyState.keys & 0x10) == 16) || ((KeyState.keys & 0x200) == 512))
                            && !GameScreen.edition.equals("demo")) {
                        switch (modeIndex) {
                            case 0:
                                GameData.variantMode = false;
                                GameData.codeMode = false;
                                GameData.levelMode = false;
                                GameData.tournamentMode = false;
                                GameData.prepareGame();

                                // The custom game starts with stripChoice 0 and focus on cell 1,
                                // the type of slot 1; the type of slot 0 cannot be changed.
                                resetSelection();
                                GameData.stripChoice = 0;
                                focusIndex = 1;
                                screenState = 4;
                                break;

                            case 1:
                                GameData.variantMode = false;
                                GameData.codeMode = false;
                                GameData.levelMode = false;
                                GameData.tournamentMode = true;
                                // Tournament start clears the earlier tournament selections and
                                // results before the stage and player screen.
                                resetGameState();
                                GameData.prepareGame();

                                focusRow = 0;
                                screenState = 19;
                                break;

                        }

                    }

                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 1;
                        reset();
                    }
                    break;

                case 4:
                    // Without an active edit, each direction key jumps to navTable[focusIndex][k],
                    // where k is 0-3 for the keys 1, 2, 4 and 8. For example, from cell 1, key 4
                    // goes to count cell 13 and key 8 goes to colour cell 9.
                    if (!focusActive) {
                        if (KeyState.keys == 1) {
                            focusIndex = navTable[focusIndex][0];
                        }
                        if (KeyState.keys == 2) {
                            focusIndex = navTable[focusIndex][1];
                        }
                        if (KeyState.keys == 4) {
                            focusIndex = navTable[focusIndex][2];
                        }
                        if (KeyState.keys == 8) {
                            focusIndex = navTable[focusIndex][3];
                        }
                    } else {
                        // While a type is being edited, key 1 steps the type down and key 2 steps
                        // it up; slot 0 is excluded.
                        if (KeyState.keys == 1 || KeyState.keys == 1) {
                            if (focusIndex != 0) {
                                cycleTileDown();
                            }
                        }
                        if (KeyState.keys == 2 || KeyState.keys == 2) {
                            if (focusIndex != 0) {
                                cycleTileUp();
                            }
                        }
                    }
                    if (((KeyState.keys & 0x10) == 16) || ((KeyState.keys & 0x10) == 16)) {
                        switch (focusIndex) {
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                // Colours cycle 0-3 and wrap.
                                if (++GameData.slotColors[focusIndex - 8] >= 4) {
                                    GameData.slotColors[focusIndex - 8] = 0;
                                }
                                break;

                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                // While the counts total less than 9, a count cycles 1-4. At a
                                // total of 9 or more, any count of 2 or more drops to 1, so the
                                // total can only shrink; for example, counts 4,3,1,1 total 9, and
                                // pressing on the 3 gives 1.
                                if ((GameData.slotCounts[0] + GameData.slotCounts[1] + GameData.slotCounts[2] + GameData.slotCounts[3]) < 9) {
                                    if (++GameData.slotCounts[focusIndex - 12] >= 5) {
                                        GameData.slotCounts[focusIndex - 12] = 1;
                                    }
                                } else {
                                    if (GameData.slotCounts[focusIndex - 12] >= 2) {
                                        GameData.slotCounts[focusIndex - 12] = 1;
                                    }
                                }
                                break;

                            case 17:
                                GameData.toggleOption = !GameData.toggleOption;
                                break;

                            case 18:
                                // The first two icon choices wrap at 6, the third at 3 and the
                                // strip choice at 4, matching the images each indexes in paint.
                                if (++GameData.firstIconChoice >= 6) {
                                    GameData.firstIconChoice = 0;
                                }
                                break;

                            case 19:
                                if (++GameData.secondIconChoice >= 6) {
                                    GameData.secondIconChoice = 0;
                                }
                                break;

                            case 20:
                                if (++GameData.thirdIconChoice >= 3) {
                                    GameData.thirdIconChoice = 0;
                                }
                                break;

                            case 21:
                                if (++GameData.stripChoice >= 4) {
                                    GameData.stripChoice = 0;
                                }
                                break;

                            default:
                                // Type cells 0-3, and any other cell without its own case, turn
                                // type editing on or off.
                                focusActive = !focusActive;
                                break;
                        }

                    }
                    if (((KeyState.keys & 0x200) == 512)) {
                        // Play starts only if checkSolved accepts the setup. The neighbour colour
                        // check runs first, and Match.ticks is zeroed before screen.state moves to
                        // play.
                        if (checkSolved()) {
                            swapIfNeeded();
                            Match.ticks = 0;
                            screen.state = 11;
                        }
                    }
                    // Back also ends any active type edit, so the next entry to the table does not
                    // start in edit mode.
                    if ((KeyState.keys & 0x100) == 256) {
                        focusActive = false;
                        screenState = 3;
                        reset();
                    }
                    break;

                case 5:
                    if (KeyState.keys == 1) {
                        // Both keys flip between 0 and 2, so there are only two stops on this
                        // screen.
                        subIndex = subIndex == 0 ? 2 : 0;
                    }
                    if (KeyState.keys == 2) {
                        subIndex = subIndex == 0 ? 2 : 0;
                    }

                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 1;
                        reset();
                    }

                    if (((KeyState.keys & 0x200) == 512)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)) {
                        if (!GameScreen.edition.equals("demo")) {
                            if (subIndex == 0) {
                                // Each name is copied over 8 spaces, so each playerNames[i] must
                                // be at most 8 characters to fit the array. Shorter names stay
                                // space-padded for the editor.
                                for (int i = 0; i < 5; i++) {
                                    rowNames[i] = "";
                                    for (int j = 0; j < 8; j++) {
                                        rowNames[i] = rowNames[i] + " ";
                                    }
                                    char[] rr = rowNames[i].toCharArray();
                                    for (int k = 0; k < gameData.playerNames[i].length(); k++) {
                                        rr[k] = gameData.playerNames[i].charAt(k);
                                    }
                                    rowNames[i] = new String(rr);
                                }
                            }

                            if (subIndex == 0) {
                                screenState = 10;
                            }
                            if (subIndex == 1) {
                                screenState = 11;
                                loadLayout((byte) 0);
                                editRow = 0;
                            }
                        }

                        // The sound entry works in every edition, unlike the name editor, which is
                        // locked in the demo edition. Turning sound on plays sound 23 unless the
                        // game is paused.
                        if (subIndex == 2) {
                            if (((KeyState.keys & 0x200) == 512)
                                    || ((KeyState.keys & 0x10) == 16)
                                    || KeyState.keys == 5) {
                                if (GameData.soundOn) {
                                    GameData.soundOn = false;
                                    gameData.sound.stop();

                                } else {
                                    GameData.soundOn = true;
                                    if (!GameScreen.paused) {
                                        gameData.sound.play(23);

                                    }

                                }
                            }
                        }
                    }
                    break;

                case 6:
                    if (KeyState.keys == 4) {
                        // Variants wrap through 1-12 in both directions.
                        if (--GameData.selectedVariant < 1) {
                            GameData.selectedVariant = 12;
                        }
                    }
                    if (KeyState.keys == 8) {
                        if (++GameData.selectedVariant > 12) {
                            GameData.selectedVariant = 1;
                        }
                    }
                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 2;
                        reset();
                    }
                    // Starts play only when the browsed variant is unlocked; setVariant runs after
                    // prepareGame so its slot values take precedence.
                    if ((((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512))
                            && ((GameData.unlockedVariants & (1 << GameData.selectedVariant - 1)) == (1 << GameData.selectedVariant - 1))) {
                        GameData.codeMode = false;
                        GameData.variantMode = true;
                        GameData.levelMode = false;
                        GameData.tournamentMode = false;
                        GameData.prepareGame();

                        setVariant();
                        screen.state = 11;
                    }
                    break;

                case 7:
                    if (KeyState.keys == 4) {
                        if (--GameData.selectedCode < 1) {
                            GameData.selectedCode = 12;
                        }
                    }
                    if (KeyState.keys == 8) {
                        if (++GameData.selectedCode > 12) {
                            GameData.selectedCode = 1;
                        }
                    }
                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 2;
                        reset();
                    }
                    if ((((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512))
                            && ((GameData.unlockedCodes & (1 << GameData.selectedCode - 1)) == (1 << GameData.selectedCode - 1))) {
                        // Code play uses fixed slots: type 0 with count 1 and type 8 with count 3.
                        // prepareGame was already run when this screen was entered from the game
                        // type screen.
                        GameData.codeMode = true;
                        GameData.variantMode = false;
                        GameData.levelMode = false;
                        GameData.tournamentMode = false;
                        GameData.slotTypes[0] = 0;
                        GameData.slotCounts[0] = 1;
                        GameData.slotTypes[1] = 8;
                        GameData.slotCounts[1] = 3;
                        screen.state = 11;
                    }
                    break;

                case 8:
                    if (KeyState.keys == 4) {
                        // Levels wrap through 1-20. Each change reruns prepareGame and
                        // setLevelLayout so the preview shows the new level's slots.
                        if (--GameData.selectedLevel < 1) {
                            GameData.selectedLevel = 20;
                        }

                        GameData.prepareGame();
                        setLevelLayout();
                    }
                    if (KeyState.keys == 8) {
                        if (++GameData.selectedLevel > 20) {
                            GameData.selectedLevel = 1;
                        }

                        GameData.prepareGame();
                        setLevelLayout();
                    }
                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 2;
                        reset();
                    }
                    // Same unlock gate as the paint; play starts with the slots rebuilt for the
                    // chosen level.
                    if ((((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512))
                            && ((GameData.unlockedLevels & (1 << GameData.selectedLevel - 1)) == (1 << GameData.selectedLevel - 1))) {
                        GameData.codeMode = false;
                        GameData.variantMode = false;
                        GameData.levelMode = true;
                        GameData.tournamentMode = false;
                        GameData.prepareGame();

                        setLevelLayout();
                        screen.state = 11;
                    }
                    break;

                case 9:
                    // Back returns to stage selection; confirm starts the tournament stage.
                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 19;
                        reset();
                    }
                    if (((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512)) {
                        GameData.codeMode = false;
                        GameData.variantMode = false;
                        GameData.levelMode = false;
                        GameData.tournamentMode = true;
                        screen.state = 11;
                    }
                    break;

                case 10:
                    if (!editing) {
                        // Outside editing, the keys 1 and 2 move between the five lines and wrap.
                        if (KeyState.keys == 1) {
                            if (--selectedLine < 0) {
                                selectedLine = 4;
                            }
                        }
                        if (KeyState.keys == 2) {
                            if (++selectedLine > 4) {
                                selectedLine = 0;
                            }
                        }

                    } else {
                        // characters cycle through space, 0-9 and A-Z
                        if (KeyState.keys == 1) {
                            // Key 1 steps forward through space, 0-9, A-Z and back to space. ' ' +
                            // 1 is 33, which becomes '0'; '9' + 1 is ':', which becomes 'A';
                            // anything above 'Z' becomes ' '.
                            String str = rowNames[selectedLine];
                            char c = str.charAt(charIndex);
                            c++;
                            if (c > 'Z') {
                                c = ' ';
                            }
                            if (c == 33) {
                                c = '0';
                            }
                            if (c > '9' && c < 'A') {
                                c = 'A';
                            }
                            char[] cr = rowNames[selectedLine].toCharArray();
                            cr[charIndex] = c;
                            rowNames[selectedLine] = new String(cr);
                        }
                        if (KeyState.keys == 2) {
                            // Key 2 is the reverse: '@' below 'A' becomes '9', '/' below '0'
                            // becomes ' ', and 31 below ' ' becomes 'Z'.
                            String str = rowNames[selectedLine];
                            char c = str.charAt(charIndex);
                            c--;
                            if (c < 'A' && c > '9') {
                                c = '9';
                            }
                            if (c < '0' && c > ' ') {
                                c = ' ';
                            }
                            if (c == 31) {
                                c = 'Z';
                            }

                            char[] cr = rowNames[selectedLine].toCharArray();
                            cr[charIndex] = c;
                            rowNames[selectedLine] = new String(cr);
                        }
                        if (KeyState.keys == 4) {
                            if (--charIndex < 0) {
                                charIndex = 0;
                            }
                        }
                        if (KeyState.keys == 8) {
                            if (++charIndex > 7) {
                                charIndex = 7;
                            }
                        }
                    }

                    // Saves the names: each line is cut after its last non-space character, and
                    // the scan never checks index 0, so at least one character is always kept. For
                    // example, "BOB     " gives "BOB", and an all-space line gives " ". The editor
                    // then closes, the data is saved and the cursors are reset.
                    if ((KeyState.keys & 0x200) == 512) {
                        int cc = 0;
                        for (int i = 0; i < 5; ++i) {
                            cc = 0;
                            // cut off trailing spaces
                            for (int j = 7; j > 0; --j) {
                                if (rowNames[i].charAt(j) != ' ') {
                                    cc = j;
                                    break;
                                }
                            }
                            gameData.playerNames[i] = rowNames[i].substring(0, cc + 1);
                        }
                        editing = false;
                        screenState = 5;
                        refresh();
                        reset();
                    }

                    // 0x10 switches between moving the selected line and editing its characters;
                    // entering edit mode puts the cursor on the first character.
                    if (((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)) {
                        if (!editing) {
                            charIndex = 0;
                            editing = true;
                        } else {
                            editing = false;
                        }
                    }
                    break;

                case 11:
                    // The rows wrap 0-12: row 0 is the page header, and rows 1-12 edit grid rows
                    // 0-11.
                    if (KeyState.keys == 1) {
                        editRow -= 1;
                        if (editRow < 0) {
                            editRow = 12;
                        }
                    }
                    if (KeyState.keys == 2) {
                        editRow += 1;
                        if (editRow > 12) {
                            editRow = 0;
                        }
                    }
                    // On a value row the value wraps within -1..9, and -1 makes drawOptionRow show
                    // the empty marker. On the header row the page is written back to column 0 and
                    // the screen switches to state 15, column 1.
                    if (KeyState.keys == 4) {
                        if (editRow != 0) {
                            layoutGrid[editRow - 1][2] -= 1;
                            if (layoutGrid[editRow - 1][2] < -1) {
                                layoutGrid[editRow - 1][2] = 9;
                            }
                        } else {
                            screenState = 15;
                            // The write-back mirrors loadLayout: grid row 1 goes back to
                            // layoutValues[12], row 0 to [13], and rows 2-11 to the same index.
                            GameData.layoutValues[12][0] = (byte) layoutGrid[1][2];
                            GameData.layoutValues[13][0] = (byte) layoutGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.layoutValues[i][0] = (byte) layoutGrid[i][2];
                            }
                            loadLayout((byte) 2);

                        }
                    }
                    // On the header, key 8 moves to state 14 (column 2), so key 8 cycles the pages
                    // 11, 14, 15 and back to 11.
                    if (KeyState.keys == 8) {
                        if (editRow != 0) {
                            layoutGrid[editRow - 1][2] += 1;
                            if (layoutGrid[editRow - 1][2] > 9) {
                                layoutGrid[editRow - 1][2] = -1;
                            }
                        } else {
                            screenState = 14;
                            GameData.layoutValues[12][0] = (byte) layoutGrid[1][2];
                            GameData.layoutValues[13][0] = (byte) layoutGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.layoutValues[i][0] = (byte) layoutGrid[i][2];
                            }

                            loadLayout((byte) 1);

                        }
                    }


                    // Commits this page, returns to settings and saves.
                    if ((KeyState.keys & 0x200) == 512) {
                        GameData.layoutValues[12][0] = (byte) layoutGrid[1][2];
                        GameData.layoutValues[13][0] = (byte) layoutGrid[0][2];
                        for (int i = 2; i < 12; i++) {
                            GameData.layoutValues[i][0] = (byte) layoutGrid[i][2];
                        }
                        resetToMenu();
                        refresh();
                    }

                    break;

                // Back returns to settings and saves; state 13 returns without saving.
                case 12:
                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 5;
                        refresh();
                        reset();
                    }

                    break;

                case 13:
                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 5;
                        reset();
                    }

                    break;

                case 14:
                    if (KeyState.keys == 1) {
                        editRow -= 1;
                        if (editRow < 0) {
                            editRow = 12;
                        }
                    }
                    if (KeyState.keys == 2) {
                        editRow += 1;
                        if (editRow > 12) {
                            editRow = 0;
                        }
                    }
                    // This page edits column 2, with values wrapping in 0..5 to match the
                    // five-step bar of page mode 0. On the header, key 4 goes to state 11 and key
                    // 8 to state 15.
                    if (KeyState.keys == 4) {
                        if (editRow != 0) {
                            layoutGrid[editRow - 1][2] -= 1;
                            if (layoutGrid[editRow - 1][2] < 0) {
                                layoutGrid[editRow - 1][2] = 5;
                            }
                        } else {
                            screenState = 11;
                            GameData.layoutValues[12][2] = (byte) layoutGrid[1][2];
                            GameData.layoutValues[13][2] = (byte) layoutGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.layoutValues[i][2] = (byte) layoutGrid[i][2];
                            }

                            loadLayout((byte) 0);
                        }
                    }
                    if (KeyState.keys == 8) {
                        if (editRow != 0) {
                            layoutGrid[editRow - 1][2] += 1;
                            if (layoutGrid[editRow - 1][2] > 5) {
                                layoutGrid[editRow - 1][2] = 0;
                            }
                        } else {
                            screenState = 15;
                            GameData.layoutValues[12][2] = (byte) layoutGrid[1][2];
                            GameData.layoutValues[13][2] = (byte) layoutGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.layoutValues[i][2] = (byte) layoutGrid[i][2];
                            }
                            loadLayout((byte) 2);

                        }
                    }


                    if ((KeyState.keys & 0x200) == 512) {
                        GameData.layoutValues[12][2] = (byte) layoutGrid[1][2];
                        GameData.layoutValues[13][2] = (byte) layoutGrid[0][2];
                        for (int i = 2; i < 12; i++) {
                            GameData.layoutValues[i][2] = (byte) layoutGrid[i][2];
                        }
                        resetToMenu();
                        refresh();
                    }
                    break;

                case 15:
                    if (KeyState.keys == 1) {
                        editRow -= 1;
                        if (editRow < 0) {
                            editRow = 12;
                        }
                    }
                    if (KeyState.keys == 2) {
                        editRow += 1;
                        if (editRow > 12) {
                            editRow = 0;
                        }
                    }
                    // This page edits column 1, with values wrapping in 0..9. On the header, key 4
                    // goes to state 14 and key 8 to state 11.
                    if (KeyState.keys == 4) {
                        if (editRow != 0) {
                            layoutGrid[editRow - 1][2] -= 1;
                            if (layoutGrid[editRow - 1][2] < 0) {
                                layoutGrid[editRow - 1][2] = 9;
                            }
                        } else {
                            screenState = 14;
                            GameData.layoutValues[12][1] = (byte) layoutGrid[1][2];
                            GameData.layoutValues[13][1] = (byte) layoutGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.layoutValues[i][1] = (byte) layoutGrid[i][2];
                            }
                            loadLayout((byte) 1);

                        }
                    }
                    if (KeyState.keys == 8) {
                        if (editRow != 0) {
                            layoutGrid[editRow - 1][2] += 1;
                            if (layoutGrid[editRow - 1][2] > 9) {
                                layoutGrid[editRow - 1][2] = 0;
                            }
                        } else {
                            screenState = 11;
                            GameData.layoutValues[12][1] = (byte) layoutGrid[1][2];
                            GameData.layoutValues[13][1] = (byte) layoutGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.layoutValues[i][1] = (byte) layoutGrid[i][2];
                            }
                            loadLayout((byte) 0);
                        }
                    }


                    if ((KeyState.keys & 0x200) == 512) {
                        GameData.layoutValues[12][1] = (byte) layoutGrid[1][2];
                        GameData.layoutValues[13][1] = (byte) layoutGrid[0][2];
                        for (int i = 2; i < 12; i++) {
                            GameData.layoutValues[i][1] = (byte) layoutGrid[i][2];
                        }
                        resetToMenu();
                        refresh();
                    }
                    break;

                case 16:
                    // Only 0x200 leaves, but refresh saves on every press handled here.
                    if ((KeyState.keys & 0x200) == 512) {
                        screenState = 5;
                        reset();
                    }
                    refresh();
                    break;

                case 17:
                    if (KeyState.keys == 1) {
                        // The lower bound is kept here; the upper bound is applied by the credits
                        // paint on the next frame.
                        scrollOffset -= 1;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                    if (KeyState.keys == 2) {
                        scrollOffset += 1;
                    }

                    if ((KeyState.keys & 0x100) == 256) {
                        scrollOffset = 0;
                        screenState = 1;
                        reset();
                    }

                    break;

                case 18:
                    if (KeyState.keys == 1) {
                        scrollIndex -= 1;
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                        }
                    }
                    if (KeyState.keys == 2) {
                        scrollIndex += 1;
                    }
                    // Changing section also jumps back to the top of its text.
                    if (KeyState.keys == 4) {
                        scrollIndex = 0;
                        sectionIndex--;
                        if (sectionIndex < 0) {
                            sectionIndex = 3;
                        }
                    }
                    if (KeyState.keys == 8) {
                        scrollIndex = 0;
                        sectionIndex++;
                        if (sectionIndex > 3) {
                            sectionIndex = 0;
                        }
                    }

                    if ((KeyState.keys & 0x100) == 256) {
                        sectionIndex = 0;
                        scrollIndex = 0;
                        screenState = 1;
                        reset();
                    }

                    break;

                case 19:
                    // Focus wraps over the five stage rows and the player box (0-5).
                    if (KeyState.keys == 1) {
                        focusRow -= 1;
                        if (focusRow < 0) {
                            focusRow = 5;
                        }
                    }
                    if (KeyState.keys == 2) {
                        focusRow += 1;
                        if (focusRow > 5) {
                            focusRow = 0;
                        }
                    }
                    // On a stage row, either side key flips that stage's bit.
                    if (KeyState.keys == 4) {
                        if (focusRow < 5) {
                            if ((GameData.selectedStages & (1 << focusRow)) == (1 << focusRow)) {
                                GameData.selectedStages &= ~(1 << focusRow);
                            } else {
                                GameData.selectedStages |= (1 << focusRow);
                            }
                        } else {
                            // The player box steps only between 3, 7 and 15, two to four players:
                            // key 4 lowers and key 8 raises, and any other value is left
                            // unchanged.
                            if (GameData.playerBits == 15) {
                                GameData.playerBits = 7;
                            } else if (GameData.playerBits == 7) {
                                GameData.playerBits = 3;
                            }

                        }
                    }
                    if (KeyState.keys == 8) {
                        if (focusRow < 5) {
                            if ((GameData.selectedStages & (1 << focusRow)) == (1 << focusRow)) {
                                GameData.selectedStages &= ~(1 << focusRow);
                            } else {
                                GameData.selectedStages |= (1 << focusRow);
                            }
                        } else {
                            if (GameData.playerBits == 3) {
                                GameData.playerBits = 7;
                            } else if (GameData.playerBits == 7) {
                                GameData.playerBits = 15;
                            }
                        }
                    }

                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 3;
                        reset();
                    }
                    // Confirm needs at least one stage. The set bits of playerBits are counted to
                    // size the arrays; for example, 7 gives 3 players, each with time -1, shown as
                    // "...", and score 0.
                    if (GameData.selectedStages > 0) {
                        if (((KeyState.keys & 0x10) == 16)
                                || ((KeyState.keys & 0x10) == 16)
                                || ((KeyState.keys & 0x200) == 512)) {
                            int sum = 0;
                            for (int i = 0; i < 4; i++) {
                                if ((GameData.playerBits & (1 << i)) == (1 << i)) {
                                    sum++;
                                }
                            }
                            GameData.playerTimes = new int[sum];
                            GameData.playerScores = new byte[sum];
                            for (int i = 0; i < GameData.playerTimes.length; i++) {
                                GameData.playerTimes[i] = -1;
                                GameData.playerScores[i] = 0;
                            }
                            // first selected stage
                            GameData.currentStage = 1;
                            for (int i = 0; i < 5; i++) {
                                if ((GameData.selectedStages & (1 << GameData.currentStage - 1)) == (1 << GameData.currentStage - 1)) {
                                    break;
                                }
                                GameData.currentStage++;
                            }
                            startGame();

                        }
                    }
                    break;

                case 20:
                    if ((KeyState.keys & 0x100) == 256) {
                        screenState = 3;
                        reset();
                    }

                    // Confirm on the standings table opens the stage information screen for the
                    // current stage.
                    if ((((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512))) {
                        screenState = 9;
                    }

                    break;

                case 21:
                    // Confirm on the final results goes back to the mode screen and clears the
                    // tournament data.
                    if ((((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512))) {
                        screenState = 3;

                        reset();

                        resetGameState();

                    }
                    break;

                case 126: // notice
                    if (((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512)) {
                        screenState = 1;
                        reset();
                    }
                    break;

                case 127: // about
                    if (((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x10) == 16)
                            || ((KeyState.keys & 0x200) == 512)) {
                        // With links disabled, confirm on the about screen quits; otherwise the
                        // link is requested first, and the MIDlet quits either way.
                        if (GameScreen.linksEnabled.equals("FALSE")) {
                            screen.quit();
                        } else {
                            try {
                                switch (GameData.linkIndex) {

                                    case 0:
                                        ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl0);
                                        break;

                                    case 1:
                                        ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl1);
                                        break;

                                    case 2:
                                        ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl2);
                                        break;

                                    case 3:
                                        ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl3);
                                        break;

                                    case 4:
                                        ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl4);
                                        break;

                                    default:
                                        ((MIDlet) screen.midlet).platformRequest(GameScreen.linkUrl0);
                                        break;

                                }
                                screen.quit();
                            } catch (Exception e) {
                                screen.quit();
                            }
                        }
                    }
                    break;

            }
            // Clearing the flag ensures the press is not handled again on the next call.
            KeyState.pressed = 0;
        }
    }

    /**
     * Returns to settings with the cursors reset; used after a layout page is committed.
     */
    private void resetToMenu() {
        screenState = 5;
        reset();
    }

    private void cycleTileUp() {
        // When the counts already total 9, an empty slot (type 9) stays empty, so no new slot,
        // which would get a count of at least 1 from checkSolved, can push the total above 9.
        if ((GameData.slotCounts[0] + GameData.slotCounts[1] + GameData.slotCounts[2] + GameData.slotCounts[3]) == 9) {
            if (GameData.slotTypes[focusIndex] == 9) {
                return;
            }
        }
        boolean flag = false;
        int initValue = GameData.slotTypes[focusIndex];
        // skip types already used by another slot
        while (!flag) {
            GameData.slotTypes[focusIndex] += 1;
            if (GameData.slotTypes[focusIndex] > 9) {
                GameData.slotTypes[focusIndex] = 0;
            }
            if ((selectedBits & (1 << GameData.slotTypes[focusIndex])) != (1 << GameData.slotTypes[focusIndex])) {
                selectedBits &= ~(1 << initValue);
                if (GameData.slotTypes[focusIndex] != 9) {
                    selectedBits |= (1 << GameData.slotTypes[focusIndex]);
                }
                flag = true;
            }
        }
    }

    /**
     * Mirror of cycleTileUp: the type steps down, wrapping 0 to 9, with the same guard and the
     * same skipping of types in use.
     */
    private void cycleTileDown() {
        if ((GameData.slotCounts[0] + GameData.slotCounts[1] + GameData.slotCounts[2] + GameData.slotCounts[3]) == 9) {
            if (GameData.slotTypes[focusIndex] == 9) {
                return;
            }
        }
        boolean flag = false;
        int initValue = GameData.slotTypes[focusIndex];
        // skip types already used by another slot
        while (!flag) {
            GameData.slotTypes[focusIndex] -= 1;
            if (GameData.slotTypes[focusIndex] < 0) {
                GameData.slotTypes[focusIndex] = 9;
            }
            if ((selectedBits & (1 << GameData.slotTypes[focusIndex])) != (1 << GameData.slotTypes[focusIndex])) {
                selectedBits &= ~(1 << initValue);
                if (GameData.slotTypes[focusIndex] != 9) {
                    selectedBits |= (1 << GameData.slotTypes[focusIndex]);
                }
                flag = true;
            }
        }
    }

    // RESET
    public final void reset() {
        // Clears every screen cursor and edit flag, so each screen opens at its first item.
        levelIndex = 0;
        modeIndex = 0;
        menuIndex = 0;
        subIndex = 0;
        selectedLine = 0;
        editing = false;
        charIndex = 0;

        focusIndex = 0;
        focusRow = 0;
        focusActive = false;
        // Rebuilt from slot 0 alone; the types of the other slots are not recorded here.
        selectedBits = 0;
        selectedBits |= (1 << GameData.slotTypes[0]);

        // select the highest unlocked code, variant and level
        for (int i = 0; i < 20; i++) {
            if (i < 12) {
                if ((GameData.unlockedCodes & (1 << i)) == (1 << i)) {
                    GameData.selectedCode = (byte) (i + 1);
                }
                if ((GameData.unlockedVariants & (1 << i)) == (1 << i)) {
                    GameData.selectedVariant = (byte) (i + 1);
                }
            }
            if ((GameData.unlockedLevels & (1 << i)) == (1 << i)) {
                GameData.selectedLevel = (byte) (i + 1);
            }
        }

        // In level mode the preview slots are rebuilt for the level just selected.
        if (GameData.levelMode) {
            GameData.prepareGame();
            setLevelLayout();
        }

        // Restarts the blink timer so the new screen's first flip comes a full 100 ms later.
        lastFrameTime = System.currentTimeMillis();
    }

    // needs two used slots, two colour groups and one slot of a type below 4
    private boolean checkSolved() {
        // Accepts a setup with at least two used slots, at least one colour change between
        // consecutive used slots, and at least one slot of type 0-3.
        boolean flag = true;

        int
                _pivot,
                tileCount = 0,
                rowCount = 0,
                colCount = 0,
                _col = -1;

        // Normalises the counts as a side effect: used slots get at least 1 and empty slots get 0.
        // This keeps the totals used by the count and type rules consistent.
        for (int i = 0; i < 4; ++i) {
            if (GameData.slotTypes[i] < 9) {
                _pivot = GameData.slotCounts[i];
                if (_pivot < 1) {
                    GameData.slotCounts[i] = 1;
                }
            } else {
                GameData.slotCounts[i] = 0;
            }
            // rowCount starts from _col = -1, so the first used slot always counts. Colours 0,0,1
            // give 2 and colours 1,0,1 give 3.
            if (GameData.slotTypes[i] < 9) {
                colCount++;
                if (GameData.slotColors[i] != _col) {
                    rowCount++;
                    _col = GameData.slotColors[i];
                }
            }
        }

        for (int i = 0; i < 4; ++i) {
            // Types 0-3 are the ones marked "H" in the setup table.
            if (GameData.slotTypes[i] < 4) {
                tileCount++;
            }
        }

        if (colCount < 2) {
            flag = false;
        }
        if (rowCount < 2) {
            flag = false;
        }
        if (tileCount == 0) {
            flag = false;
        }
        return flag;
    }

    /**
     * Grey outer frame, black inner outline 1 px in, and a fill from 2 px in up to the inner edge.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x8C8C8C);
        g.drawRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x5A2F43);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);

    }

    /**
     * The timer wraps at 100, and all bubbles move only on frames where it is 0. A bubble leaving
     * past width + 10 re-enters at x -50, and one below -50 re-enters at width + 10, each with a
     * new random y. While paused they are drawn but not moved.
     */
    private void drawBubbles(Graphics g) {
        animTimer += screen.frameDelta;
        if (animTimer >= 100) {
            animTimer = 0;
        }
        for (int i = 0; i < bubbles.length; i++) {
            if (animTimer == 0) {
                if (!GameScreen.paused) {
                    bubbles[i][0] += bubbles[i][2];

                    if (bubbles[i][0] > screen.width + 10) {
                        bubbles[i][0] = -50;
                        bubbles[i][1] = gameData.random(0, screen.height - 20);
                    }
                    if (bubbles[i][0] < -50) {
                        bubbles[i][0] = screen.width + 10;
                        bubbles[i][1] = gameData.random(0, screen.height - 20);
                    }
                }
            }
            int idx = 0;
            // Even-numbered bubbles use frame 1 and odd ones frame 0.
            if (i % 2 == 0) {
                idx = 1;
            }
            GameData.bubbleSprites.drawFrame(g, idx, bubbles[i][0], bubbles[i][1]);

        }
    }

    /**
     * Draws one layout value as a bar. kind 0 gives a 44 px, five-step bar in green, kind 1 a 40
     * px, nine-step bar, and kind 2 a 49 px, nine-step bar with a wider sprite. type is the value:
     * -1 draws the empty marker, otherwise the first type steps use frame 1; for example, value 3
     * of 5 gives frames 1,1,1,0,0.
     */
    private void drawOptionRow(Graphics g, int x, int y, byte type, byte kind, boolean focused) {
        int color = 0;
        int boxW = 0;
        int count = 0;

        TextRenderer font = GameData.nineStepBar;
        switch (kind) {
            case 0:
                boxW = 44;
                count = 5;
                font = GameData.fiveStepBar;
                color = 0x4CAE44;
                break;

            case 1:
                boxW = 40;
                count = 9;
                font = GameData.nineStepBar;
                color = 0x247EB4;
                break;

            case 2:
                boxW = 49;
                count = 9;
                font = GameData.wideNineStepBar;
                color = 0x247EB4;
                break;

        }

        g.setColor(color);
        g.fillRect(x + 1, y, boxW - 2, 11 + 2);

        for (int k = 0; k < count; ++k) {
            if (type == -1) {
                g.setColor(36, 126, 180);
                g.fillRect(x + 1, y, boxW - 2, 11 + 2);
                GameData.emptyMarker.draw(g, x + 11, y + 2);

                if (focused) {
                    GameData.arrows.drawFrame(g, 3, x + boxW + 2, y);
                    GameData.arrows.drawFrame(g, 2, x - 26, y);

                }

            } else {
                if (k < type) {
                    font.drawFrame(g, 1, x + k * font.frameWidth + 2, y);
                } else {
                    font.drawFrame(g, 0, x + k * font.frameWidth + 2, y);
                }

                if (focused) {
                    GameData.arrows.drawFrame(g, 3, x + boxW + 2, y);
                    GameData.arrows.drawFrame(g, 2, x - 28, y);

                }
            }
        }

        // A focused row's border flashes yellow on blink frames and is grey otherwise.
        if (focused) {
            if (blink) {
                g.setColor(0xffff00);
            } else {
                g.setColor(140, 140, 140);
            }
        } else {
            g.setColor(140, 140, 140);
        }
        g.drawRect(x, y, boxW - 1, 11 + 2);
    }

    /**
     * Maps the page mode to its layoutValues column (0 to 0, 1 to 2, 2 to 1), then fills each grid
     * row with a fixed icon offset into layoutImage and its current value. Grid row 0 reads entry
     * 13, row 1 entry 12, and rows 2-11 their own index.
     */
    private void loadLayout(byte mode) {
        int col = 0;
        switch (mode) {
            case 0:
                col = 0;
                break;
            case 1:
                col = 2;
                break;
            case 2:
                col = 1;
                break;

        }
        layoutGrid[0][0] = 2; // x
        layoutGrid[0][1] = 2; // y
        layoutGrid[0][2] = GameData.layoutValues[13][col]; // value
        layoutGrid[1][0] = 2;
        layoutGrid[1][1] = 2 + 45;
        layoutGrid[1][2] = GameData.layoutValues[12][col];
        layoutGrid[2][0] = 32;
        layoutGrid[2][1] = 2;
        layoutGrid[2][2] = GameData.layoutValues[2][col];
        layoutGrid[3][0] = 32;
        layoutGrid[3][1] = 17;
        layoutGrid[3][2] = GameData.layoutValues[3][col];
        layoutGrid[4][0] = 77;
        layoutGrid[4][1] = 17 + 30;
        layoutGrid[4][2] = GameData.layoutValues[4][col];
        layoutGrid[5][0] = 17;
        layoutGrid[5][1] = 17 + 75;
        layoutGrid[5][2] = GameData.layoutValues[5][col];
        layoutGrid[6][0] = 17;
        layoutGrid[6][1] = 17 + 30 - 15;
        layoutGrid[6][2] = GameData.layoutValues[6][col];
        layoutGrid[7][0] = 17 + 30;
        layoutGrid[7][1] = 17 + 30 - 15;
        layoutGrid[7][2] = GameData.layoutValues[7][col];
        layoutGrid[8][0] = 17 + 30 + 15;
        layoutGrid[8][1] = 17 + 30 - 15;
        layoutGrid[8][2] = GameData.layoutValues[8][col];
        layoutGrid[9][0] = 2;
        layoutGrid[9][1] = 17 + 45;
        layoutGrid[9][2] = GameData.layoutValues[9][col];
        layoutGrid[10][0] = 62;
        layoutGrid[10][1] = 17 + 45 + 15;
        layoutGrid[10][2] = GameData.layoutValues[10][col];
        layoutGrid[11][0] = 77;
        layoutGrid[11][1] = 47 + 30;
        layoutGrid[11][2] = GameData.layoutValues[11][col];
        // unused rows are hidden
        layoutGrid[12][2] = -2;
        layoutGrid[13][2] = -2;
        layoutGrid[14][2] = -2;
        layoutGrid[15][2] = -2;
        layoutGrid[16][2] = -2;
        layoutGrid[17][2] = -2;
    }

    /**
     * Does the selection part of reset (type bits from slot 0, and the highest unlocked code,
     * variant and level) without touching the screen cursors.
     */
    private void resetSelection() {
        focusActive = false;
        selectedBits = 0;
        selectedBits |= (1 << GameData.slotTypes[0]);

        for (int i = 0; i < 20; i++) {
            if (i < 12) {
                if ((GameData.unlockedCodes & (1 << i)) == (1 << i)) {
                    GameData.selectedCode = (byte) (i + 1);
                }
                if ((GameData.unlockedVariants & (1 << i)) == (1 << i)) {
                    GameData.selectedVariant = (byte) (i + 1);
                }
            }
            if ((GameData.unlockedLevels & (1 << i)) == (1 << i)) {
                GameData.selectedLevel = (byte) (i + 1);
            }
        }
    }

    /**
     * Draws the page title texts[21] and the page name texts[72 + mode]. On the header row the
     * arrows tighten around the name on blink frames.
     */
    private void drawLayout(Graphics g, byte mode) {
        int sw = screen.width;
        String str = new String();

        g.setColor(0x670000);
        g.fillRect(0, 0, screen.width, screen.height);

        str = GameData.texts[21];
        str = str.toUpperCase();
        GameData.bigFont.drawString(g, str, sw / 2 - (GameData.bigFont.stringWidth(str) / 2), 1);
        str = editRow == 0 ? (blink ? ("< " + GameData.texts[72 + mode] + " >") : ("<  " + GameData.texts[72 + mode] + "  >")) : "<  " + GameData.texts[72 + mode] + "  >";
        str = str.toUpperCase();
        GameData.bigFont.drawString(g, str, sw / 2 - (GameData.bigFont.stringWidth(str) / 2), 11);

        // Left column: grid rows 0-7 at 17 px steps. Each icon is cut from layoutImage by clipping
        // a 16x16 cell and shifting the image by the row's offset; for example, row 3 with offset
        // (32, 17) is drawn at (-31, 75), so image pixel (32, 17) lands at (1, 92).
        for (int i = 0; i < 8; i++) {
            if (layoutGrid[i][2] == -2) {
                continue;
            }

            g.setClip(1, 41 + (i * 17), 16, 16);

            g.drawImage(GameData.layoutImage, 1 - layoutGrid[i][0], 41 + (i * 17) - layoutGrid[i][1], 0);
            g.setClip(0, 0, screen.width, screen.height);

            // A row is highlighted when editRow is its index plus 1, because editRow 0 is the
            // header.
            drawOptionRow(g, 21, 41 + i * 17 + 1, (byte) layoutGrid[i][2], mode, editRow == i + 1);

        }

        // Right column: grid rows 8-16 at x 81, using the same clipping.
        for (int i = 8; i < 17; i++) {
            if (layoutGrid[i][2] == -2) {
                continue;
            }

            g.setClip(81, 41 + ((i - 8) * 17), 16, 16);

            g.drawImage(GameData.layoutImage, 81 - layoutGrid[i][0], 41 + ((i - 8) * 17) - layoutGrid[i][1], 0);
            g.setClip(0, 0, screen.width, screen.height);

            drawOptionRow(g, 101, 41 + (i - 8) * 17 + 1, (byte) layoutGrid[i][2], mode, editRow == i + 1);

        }

        gameData.drawConfirmKey(g);
    }

    /**
     * Flips both flags once at least 100 ms have passed since the last flip, so a cursor is lit
     * for about 100 ms and dark for about 100 ms. Faster frames leave the flags unchanged.
     */
    private void updateBlink() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;

        if (delta >= 100) {
            lastFrameTime = System.currentTimeMillis();

            blink = !blink;
            blinkAlt = !blinkAlt;

        }
    }

    private void drawTitle(Graphics g) {
        // Covers the screen with patternTile in a 14 px grid, then draws texts[119] centred and
        // texts[120] at the bottom right, 5 px from the edge and 14 px up.
        for (int i = 0; i < screen.width; i += 14) {
            for (int j = 0; j < screen.height; j += 14) {
                GameData.patternTile.drawFrame(g, 0, i, j);

            }
        }
        gameData.drawTextBox(g,
                screen.width >> 1,
                screen.height >> 1,
                GameData.texts[119], 0xffffff, true);

        String str = GameData.texts[120];
        gameData.drawTextBox(g,
                screen.width - GameData.smallFont.stringWidth(str) - 5,
                screen.height - 14,
                str, 0xffffff, false);

    }

    /**
     * Saves GameData; a failed save is ignored, and the values stay in memory for this session.
     */
    private void refresh() {
        try {
            gameData.save();
        } catch (Exception e) {
        }
    }

    /**
     * Each array holds one slot's count per level, at index level - 1. Slot 0 is always type 0,
     * colour 0. Slots 1-3 get types 4, 5 and 6 in colour 1 only when their count is positive;
     * otherwise they keep their previous values. For example, level 17 gives counts 3,2,3,1, and
     * level 1 sets only slots 0 and 1. selectedLevel must be 1-20.
     */
    private void setLevelLayout() { // levels 1-20
        byte[] row1 = {4, 4, 3, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2};
        byte[] row2 = {1, 2, 1, 3, 2, 1, 3, 2, 1, 2, 2, 2, 2, 2, 1, 3, 2, 2, 2, 3};
        byte[] row3 = {0, 0, 1, 0, 1, 2, 0, 2, 1, 1, 2, 1, 1, 2, 3, 2, 3, 3, 3, 3};
        byte[] row4 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4};

        GameData.slotTypes[0] = 0;
        GameData.slotCounts[0] = row1[GameData.selectedLevel - 1];
        GameData.slotColors[0] = 0;

        if (row2[GameData.selectedLevel - 1] > 0) {
            GameData.slotTypes[1] = 4;
            GameData.slotCounts[1] = row2[GameData.selectedLevel - 1];
            GameData.slotColors[1] = 1;
        }

        if (row3[GameData.selectedLevel - 1] > 0) {
            GameData.slotTypes[2] = 5;
            GameData.slotCounts[2] = row3[GameData.selectedLevel - 1];
            GameData.slotColors[2] = 1;
        }

        if (row4[GameData.selectedLevel - 1] > 0) {
            GameData.slotTypes[3] = 6;
            GameData.slotCounts[3] = row4[GameData.selectedLevel - 1];
            GameData.slotColors[3] = 1;
        }

    }

    private void setVariant() { // variants 1-12
        // Sets the types and counts for the selected variant, 1-12. Slot 0 is always type 0 and
        // the other slots use types 4, 5 and 6; for example, variant 9 gives counts 3,1,2,3.
        // Colours and unlisted slots are left unchanged.
        switch (GameData.selectedVariant - 1) {
            case 0:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 3;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 3;
                break;

            case 1:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 3;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 2;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 2;
                break;

            case 2:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 3;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 1;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 2;
                break;

            case 3:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 2;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 2;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 2;
                break;

            case 4:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 2;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 4;
                break;

            case 5:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 2;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 2;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 2;
                break;

            case 6:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 3;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 4;
                break;

            case 7:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 3;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 2;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 2;
                GameData.slotTypes[3] = 6;
                GameData.slotCounts[3] = 2;
                break;

            case 8:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 3;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 1;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 2;
                GameData.slotTypes[3] = 6;
                GameData.slotCounts[3] = 3;
                break;

            case 9:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 2;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 3;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 3;
                break;

            case 10:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 2;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 3;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 3;
                break;

            case 11:
                GameData.slotTypes[0] = 0;
                GameData.slotCounts[0] = 2;
                GameData.slotTypes[1] = 4;
                GameData.slotCounts[1] = 1;
                GameData.slotTypes[2] = 5;
                GameData.slotCounts[2] = 2;
                GameData.slotTypes[3] = 6;
                GameData.slotCounts[3] = 2;
                break;

        }

    }

    /**
     * Runs prepareGame, then opens the standings table (20) when tournamentResult returns 0, or
     * the final results (21) otherwise.
     */
    public final void startGame() {
        GameData.prepareGame();
        screenState = (GameData.tournamentResult() == 0) ? 20 : 21;

    }

    // bubble sort by the second column, descending
    private static byte[][] sortRows(byte[][] sortSrcRows) {
        // Sorts in place and returns the same array. A pass with no swap ends the sort early.
        // Because only a strictly higher score swaps, equal scores keep their input order. For
        // example, scores [1,3,2] for players 0,1,2 become [3,2,1] for players 1,2,0.
        boolean swapped = true;
        int k = sortSrcRows.length;
        for (int i = 1; i <= k && (swapped == true); i++) {
            swapped = false;
            for (int j = 0; j < k - 1; j++) {

                if ((sortSrcRows[j + 1][1]) > (sortSrcRows[j][1])) {
                    byte tmp = (sortSrcRows[j][1]);
                    byte tmp2 = (sortSrcRows[j][0]);
                    sortSrcRows[j][1] = (sortSrcRows[j + 1][1]);
                    sortSrcRows[j][0] = (sortSrcRows[j + 1][0]);
                    sortSrcRows[j + 1][1] = tmp;
                    sortSrcRows[j + 1][0] = tmp2;
                    swapped = true;
                }

            }
        }
        return sortSrcRows;
    }

    /**
     * The caller computes the centred x; this only places the text 12 px above h.
     */
    private void drawCentered(Graphics g, String text, int x, int h) {
        GameData.bigFont.drawString(g, text, x, h - 12);
    }

}
