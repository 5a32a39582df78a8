package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The data every screen shares: pictures, sprite sheets and fonts, the texts of the chosen
 * language, the menu choices, the team tables, the physics constants and the saved progress. The
 * record store it extends keeps the unlock masks, the player's names, the weapon table and the
 * sound flag.
 */
public final class GameContext extends RecordStoreFile {

    private GameScreen screen;

    // Pictures
    public static Image logo;
    public static Image splashImage;
    public static Image loadingImage;
    public static Image titleImage;
    public static Image logoImage;
    /**
     * The main menu's sixth entry, the link of the chosen language (GameScreen's link texts).
     */
    public static Image linkImage;
    public static Image checkImage;
    public static Image starImage;
    public static Image pieceImage;
    public static Image slotImage;
    public static Image[] checkboxImages;
    public static Image[] optionImages;
    public static Image mapImage0;
    public static Image mapImage1;
    public static Image mapImage2;
    public static Image mapImage3;
    public static Image[] languageIcons;
    public static Image backdrop0;
    public static Image backdrop1;
    public static Image backdrop2;
    public static Image backdrop3;
    public static Image backdrop;
    public static Image cameraIcon;
    public static Image crosshair;
    public static Image thinkingImage;
    public static Image weaponIcons;
    /**
     * Drawn by render on the language panel only; the panel drops it when it is disposed.
     */
    public static Image soundIcon;

    // Sprite sheets and fonts
    public static SpriteSheet soundToggleSprite;
    public static SpriteSheet soundNoteSprite;
    /**
     * Glyph font of the language panel; the panel drops it when it is disposed.
     */
    public static SpriteSheet font;
    public static SpriteSheet arrowSprites;
    public static SpriteSheet menuIconSprites;
    public static SpriteSheet iconsDisabled;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet settingsSprites;
    public static SpriteSheet dimSprites;
    public static SpriteSheet pips;
    public static SpriteSheet cloudSprites;
    public static SpriteSheet nineStepBar;
    public static SpriteSheet wideNineStepBar;
    public static SpriteSheet fiveStepBar;
    public static SpriteSheet markSprite;
    public static SpriteSheet tileSprite;
    public static SpriteSheet targetSprite;
    public static SpriteSheet unitSheet;
    public static SpriteSheet puffSheet;
    public static SpriteSheet pickupSheet;
    public static SpriteSheet rollerSheet;
    public static SpriteSheet missileSheet;
    public static SpriteSheet grenadeSheet;
    public static SpriteSheet fuseBombSheet;
    public static SpriteSheet clusterBombSheet;
    public static SpriteSheet bombletSheet;
    public static SpriteSheet splitBombSheet;
    public static SpriteSheet mineSheet;
    public static SpriteSheet homingSheet;
    public static SpriteSheet barrelSheet;
    public static SpriteSheet planeSheet;
    public static SpriteSheet airBombSheet;
    public static SpriteSheet timedClusterSheet;
    public static SpriteSheet targetSheet;
    public static SpriteSheet ropeSheet;
    public static SpriteSheet jetpackSheet;
    public static SpriteSheet launcherHeldSheet;
    public static SpriteSheet rifleHeldSheet;
    public static SpriteSheet gunHeldSheet;
    public static SpriteSheet shotgunHeldSheet;
    public static SpriteSheet toolHeldSheet;
    public static SpriteSheet standAnim;
    public static SpriteSheet deathAnim;
    public static SpriteSheet healthPackAnim;
    public static SpriteSheet ammoAnim;
    public static SpriteSheet crateAnim;
    public static SpriteSheet sparkSheet;
    public static SpriteSheet flameSheet;
    public static SpriteSheet bubbleSheet;
    public static SpriteSheet coinSheet;
    public static SpriteSheet smokeSheet;
    public static SpriteSheet bigFont;
    public static SpriteSheet smallFont;
    /**
     * The battle measures with it and with smallFont alike, so it is the same font.
     */
    public static SpriteSheet textFont;

    // Texts
    public static String[] texts;
    /**
     * Five entries per team type: the team name, then its four units. The first five are the
     * player's own and are saved.
     */
    public String[] names;
    /**
     * The credits, wrapped to the credits panel; the last entry is the empty tail wrapText adds.
     */
    public static String[] creditLines;
    /**
     * Name of each of the 49 weapon menu cells.
     */
    public static String[] itemNames = {
        "JETPACK", "LOW GRAVITY", "TELEPORT", "MISSILE", "ROPE", "SHIELD", "PUNCH",
        "BAZOOKA", "MINI ROCKET", "HOMING MISSILE", "HEAVY ROCKET", "FAST ROCKET", "TWIN ROCKET", "RADAR",
        "GRENADE", "CLUSTER BOMB", "MORTAR", "SPLIT BOMB", "FIRE BOMB", "MEGA SPLIT", "HEALTH SHARE",
        "UPPERCUT", "SHELL", "HEAVY SHELL", "SNIPER SHOT", "FLARE", "MACHINE GUN", "CANNON",
        "AIR STRIKE", "MEGA ROCKET", "SUPER ROCKET", "ULTRA ROCKET", "GOLD ROCKET", "NOVA ROCKET", "STORM ROCKET",
        "BLASTER", "ZAPPER", "PLASMA SHOT", "DYNAMITE", "MINE", "ROLLER", "BOUNCER",
        "DRILL", "GIRDER", "DECOY", "BRIDGE", "SURRENDER", "SKIP TURN", "GOAL FLAG"
    };
    public static String centerText;

    // Modes and choices
    public static boolean trainingMode;
    public static boolean missionMode;
    public static boolean bonusMode;
    public static boolean challengeMode;
    public static byte trainingLevel = 1;
    public static byte missionLevel = 1;
    public static byte bonusLevel = 1;
    public static byte challengeStage = 1;
    /**
     * The tournament player whose turn it is.
     */
    public static int challengePlayer;
    public static int lastChoice;
    public static int trainingUnlocks = 1;
    public static int missionUnlocks = 1;
    public static int bonusUnlocks = 1;
    public static int stageMask = 1;
    public static int playerMask = 3;
    public static int[] playerTimes = new int[2];
    public static byte[] playerStars = new byte[2];
    /**
     * The language picked on the first panel, 0 to 4 in the loader's order en, fr, it, de, es.
     */
    public static int langIndex;
    public static boolean soundEnabled = true;
    public static boolean soundWasOn;
    /**
     * The extra-weapons option of a match.
     */
    public static boolean extraWeapons;
    public static boolean hintsEnabled;
    public static int turnTimeOption = 3;
    public static int matchTimeOption = 5;
    public static int healthOption;
    public static int mapIndex;
    public static int labelMode;
    public static boolean showNames;
    public static int distributionMode;

    // Team setup and teams
    public static int[] rowTypes = {0, 4, 9, 9};
    public static int[] rowColors = {0, 1, 2, 3};
    public static int[] rowCounts = {4, 4, 0, 0};
    public static LevelLayout[] teams;
    public static int teamCount;
    public static int[] sideCounts = new int[4];
    public static int[] colors = {0xE03030, 0x3060E0, 0x30B030, 0xE0C020};
    public static int[] teamColors = colors;

    /**
     * The weapon menu cell of each row of the weapon table. The first 26 rows are the ones a team's
     * default ammunition is copied from; the rest cover the remaining cells.
     */
    private static final byte[] CELLS = {
        14, 7, 2, 9, 26, 43, 15, 17, 18, 28, 39, 40, 21, 0, 1, 4, 6, 8, 19, 20, 38, 44, 45, 46, 47, 48,
        3, 5, 10, 11, 12, 13, 16, 22, 23, 24, 25, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 41, 42
    };
    /**
     * Per row: ammunition (-1 unlimited), rounds before the weapon unlocks, crate weight 0 to 5.
     */
    private static final byte[][] WEAPON_DEFAULTS = {
        {-1, 0, 3}, {-1, 0, 3}, {2, 0, 2}, {1, 2, 3}, {2, 0, 2}, {1, 0, 0}, {3, 1, 3}, {1, 3, 2},
        {2, 2, 2}, {1, 4, 1}, {2, 1, 3}, {1, 3, 2}, {2, 0, 2}, {0, 0, 2}, {1, 0, 2}, {3, 0, 3},
        {-1, 0, 0}, {0, 0, 3}, {0, 5, 1}, {0, 0, 1}, {1, 2, 2}, {0, 0, 1}, {0, 0, 0}, {0, 0, 0},
        {-1, 0, 0}, {0, 0, 0},
        {0, 0, 1}, {0, 0, 0}, {0, 2, 2}, {0, 2, 2}, {0, 2, 2}, {0, 0, 0}, {0, 2, 2}, {0, 2, 2},
        {0, 2, 2}, {0, 2, 2}, {0, 2, 2}, {0, 2, 2}, {0, 3, 1}, {0, 3, 1}, {0, 3, 1}, {0, 3, 1},
        {0, 3, 1}, {0, 3, 1}, {0, 3, 1}, {0, 3, 1}, {0, 3, 1}, {0, 2, 2}, {0, 0, 0}
    };
    /**
     * The weapon table: the settings edit it, teams take their ammunition from column 0, and the
     * battle reads the unlock rounds and crate weights from columns 1 and 2. The three names are
     * one array.
     */
    public static byte[][] weaponTable = newWeaponTable();
    public static byte[][] defaultCellStates = weaponTable;
    public static byte[][] weaponInfo = weaponTable;
    /**
     * Per mission: pairs of cell and count. A count in cell 43 ends up in cell 0, as LevelLayout
     * moves it there.
     */
    private static final byte[][] MISSION_KITS = {
        {7, -1, 14, -1},
        {7, -1, 14, -1, 2, 1},
        {7, -1, 14, 3, 15, 2},
        {7, -1, 4, -1, 43, 1},
        {7, -1, 14, -1, 39, 2},
        {7, -1, 9, 2, 2, 2},
        {7, -1, 14, -1, 28, 1},
        {7, -1, 40, 2, 4, -1},
        {7, -1, 38, 2, 43, 2},
        {7, -1, 26, -1, 2, 2},
        {7, -1, 15, 3, 17, 1, 4, -1},
        {7, -1, 14, -1, 28, 2, 38, 2, 43, 2}
    };
    /**
     * Per challenge stage: pairs of cell and count; the first cell is the one selected at the
     * start.
     */
    private static final byte[][] CHALLENGE_KITS = {
        {4, -1, 0, 2},
        {4, -1},
        {7, -1, 4, -1},
        {7, -1, 0, 3},
        {4, -1, 2, 2}
    };

    // Per-match state
    public static byte startCell = 7;
    public static int goalReached;
    public static int targetsHit;
    public static long timeOffset;
    public static int turnCount;
    public static boolean jetpackUsed;
    public static boolean lowGravityUsed;
    public static boolean specialActive;
    public static byte lastWeapon = 7;

    // Sound, random, world objects
    public SoundManager soundManager;
    public Random random;
    public ParticleSystem particles;
    public Arena arena;
    /**
     * Sprites that createSprite hands out again; a free one has free set to 1.
     */
    public Sprite2[] spritePool;

    // Physics, all 20.12 fixed point: positions in pixels, velocities in pixels per second
    /**
     * Restitution of units, rollers and cluster bombs. Bounce factors stay below 0.15 so that a
     * bouncing body, which hits the ground at about 32 pixels per second once it rests, comes back
     * slower than 5 pixels per second and stops.
     */
    public static int defaultBounce = 492;
    public static int grenadeBounce = 573;
    public static int fuseBounce = 410;
    public static int splitBombBounce = 573;
    /**
     * 200 pixels per second squared: a jump at 90 pixels per second rises about 18 pixels, and a
     * fall from about 80 pixels reaches the 180 pixels per second that hurts.
     */
    public static int gravityY = 819200;
    /**
     * 0.25 seconds, the longest step a frame is given: a frame runs as one step, so a body resting
     * on the ground, which only touches it every few steps, is seen with no speed on some frame.
     */
    public static int physicsStep = 1024;
    /**
     * A sliding body keeps 0.9 of its speed for each pixel it slides.
     */
    public static int dragFactor = 3686;
    public static int PI = 12868;
    /**
     * 1.0: explosion damage falls to nothing at half the explosion's width.
     */
    public static int falloffScale = 4096;
    public static int[] burstOffsetX = {0, 6, 8, 6, 0, -6, -8, -6, 3, -3};
    public static int[] burstOffsetY = {-8, -6, 0, 6, 8, 6, 0, -6, -3, 3};

    // Frames of puffSheet, deathAnim and unitSheet
    public static byte[] puffFrames = {0, 1, 2, 3, 4, 5, 6};
    public static byte[] explodeFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    public static byte[] idleFrames = {0};
    public static byte[] runFrames = {1, 2, 3, 4, 5, 6};
    public static byte[] hopFrames = {7, 8, 9};
    public static byte[] walkFrames = {10, 11, 12, 13, 14, 15, 16, 17};
    public static byte[] attackFrames = {26, 27, 28, 29};
    public static byte[] deathFrames = {30, 31, 32, 33, 34, 35, 36, 37};
    public static byte[] fallFrames = {38, 39, 40, 41, 42, 43, 44, 45};
    public static byte[] hurtFrames = {46, 47, 48};

    // Loading
    public int loadCounter;
    /**
     * 0: the language panel, 1: the texts and splash images, 2: everything else. GameScreen
     * advances it.
     */
    public int introStage;
    private static final int[] PHASE_STEPS = {7, 4, 18};
    private static final String[] LANGUAGE_NAMES = {"ENGLISH", "FRANCAIS", "ITALIANO", "DEUTSCH", "ESPANOL"};

    public GameContext(GameScreen screen, String storeName) {
        super(storeName);
        this.screen = screen;
        logo = loadImage("logo.png");
        random = new Random();
        soundManager = new SoundManager();
        soundManager.init();
        particles = new ParticleSystem(screen, this, 64);
        teams = new LevelLayout[4];
        spritePool = new Sprite2[16];
        for (int i = 0; i < spritePool.length; i++) {
            spritePool[i] = new Sprite2(screen, this);
        }
        names = loadNames();
        try {
            open(true);
        } catch (Exception e) {
            setDefaults();
        }
    }

    private static byte[][] newWeaponTable() {
        byte[][] table = new byte[WEAPON_DEFAULTS.length][3];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < 3; j++) {
                table[i][j] = WEAPON_DEFAULTS[i][j];
            }
        }
        return table;
    }

    private void setDefaults() {
        trainingUnlocks = 1;
        missionUnlocks = 1;
        bonusUnlocks = 1;
        names = loadNames();
        for (int i = 0; i < weaponTable.length; i++) {
            for (int j = 0; j < 3; j++) {
                weaponTable[i][j] = WEAPON_DEFAULTS[i][j];
            }
        }
        soundEnabled = true;
    }

    /**
     * A new store gets the defaults, written as its first record.
     */
    public final void initialize() throws Exception {
        setDefaults();
        saveState();
    }

    public final void load() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        trainingUnlocks = in.readInt();
        missionUnlocks = in.readInt();
        bonusUnlocks = in.readInt();
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
        }
        for (int i = 0; i < weaponTable.length; i++) {
            for (int j = 0; j < 3; j++) {
                weaponTable[i][j] = in.readByte();
            }
        }
        soundEnabled = in.readBoolean();
        in.close();
    }

    public final void saveState() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(trainingUnlocks);
        out.writeInt(missionUnlocks);
        out.writeInt(bonusUnlocks);
        for (int i = 0; i < 5; i++) {
            out.writeUTF(names[i]);
        }
        for (int i = 0; i < weaponTable.length; i++) {
            for (int j = 0; j < 3; j++) {
                out.writeByte(weaponTable[i][j]);
            }
        }
        out.writeBoolean(soundEnabled);
        out.close();
        byte[] data = bytes.toByteArray();
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    private SpriteSheet sheet(String name, int columns, int rows) {
        return new SpriteSheet(screen, this, name, columns, rows);
    }

    /**
     * Glyphs for the characters 32 to 255, all glyphWidth wide, with one pixel between
     * characters.
     */
    private SpriteSheet loadFont(String name, int glyphWidth, int rowHeight) {
        SpriteSheet glyphs = new SpriteSheet(screen, this, name);
        byte[] widths = new byte[224];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = (byte) glyphWidth;
        }
        glyphs.setClipRects(widths, rowHeight);
        glyphs.charSpacing = 1;
        return glyphs;
    }

    private String[] loadNames() {
        String[] table = new String[45];
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/names.bin"));
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
        }
        return table;
    }

    /**
     * Reads the texts of the language chosen on the first panel; record 3 holds the '#' the
     * loader replaces with the version.
     */
    private static void loadTexts() {
        M3dSceneLoader.textCount = 134;
        M3dSceneLoader.versionTextIndex = 3;
        GameEngine.scene.loadTexts();
        texts = new String[M3dSceneLoader.textCount];
        for (int i = 0; i < texts.length; i++) {
            byte[] text = M3dSceneLoader.texts[i].buffer;
            // The loader adds a zero byte after every record.
            texts[i] = new String(text, 0, text.length - 1);
        }
    }

    /**
     * Called once a frame in state 1. Each call loads one step of the phase introStage names and
     * counts it in loadCounter; the call after the last step sets the screen's state to 2.
     */
    public final void loadResources() {
        boolean done = true;
        switch (introStage) {
        case 0:
            done = loadLanguagePanel(loadCounter);
            break;
        case 1:
            done = loadIntro(loadCounter);
            break;
        case 2:
            done = loadGame(loadCounter);
            break;
        default:
            break;
        }
        loadCounter++;
        if (done) {
            screen.mainLoadingScreen.finish();
            screen.state = 2;
        } else {
            screen.mainLoadingScreen.advance(100 / PHASE_STEPS[introStage]);
        }
    }

    private boolean loadLanguagePanel(int step) {
        switch (step) {
        case 0:
            languageIcons = new Image[5];
            // fall through
        case 1:
        case 2:
        case 3:
        case 4:
            languageIcons[step] = loadImage("languageIcons" + step + ".png");
            return false;
        case 5:
            font = loadFont("font.png", 5, 8);
            return false;
        case 6:
            soundIcon = loadImage("soundIcon.png");
            return false;
        default:
            return true;
        }
    }

    private boolean loadIntro(int step) {
        switch (step) {
        case 0:
            loadTexts();
            return false;
        case 1:
            splashImage = loadImage("splashImage.png");
            return false;
        case 2:
            loadingImage = loadImage("loadingImage.png");
            return false;
        case 3:
            titleImage = loadImage("titleImage.png");
            return false;
        default:
            return true;
        }
    }

    private boolean loadGame(int step) {
        switch (step) {
        case 0:
            bigFont = loadFont("bigFont.png", 7, 13);
            return false;
        case 1:
            smallFont = loadFont("smallFont.png", 5, 8);
            textFont = smallFont;
            creditLines = wrapText(smallFont, texts[0], 138, 900, 2);
            return false;
        case 2:
            logoImage = loadImage("logoImage.png");
            linkImage = loadImage("linkImage.png");
            checkImage = loadImage("checkImage.png");
            starImage = loadImage("starImage.png");
            pieceImage = loadImage("pieceImage.png");
            return false;
        case 3:
            slotImage = loadImage("slotImage.png");
            checkboxImages = new Image[2];
            checkboxImages[0] = loadImage("checkboxImages0.png");
            checkboxImages[1] = loadImage("checkboxImages1.png");
            return false;
        case 4:
            optionImages = new Image[15];
            for (int i = 0; i < optionImages.length; i++) {
                optionImages[i] = loadImage("optionImages" + i + ".png");
            }
            return false;
        case 5:
            mapImage0 = loadImage("mapImage0.png");
            mapImage1 = loadImage("mapImage1.png");
            mapImage2 = loadImage("mapImage2.png");
            mapImage3 = loadImage("mapImage3.png");
            return false;
        case 6:
            arrowSprites = sheet("arrowSprites.png", 4, 1);
            menuIconSprites = sheet("menuIconSprites.png", 11, 1);
            iconsDisabled = sheet("iconsDisabled.png", 2, 1);
            cursorSprite = sheet("cursorSprite.png", 1, 1);
            return false;
        case 7:
            settingsSprites = sheet("settingsSprites.png", 4, 1);
            dimSprites = sheet("dimSprites.png", 1, 1);
            pips = sheet("pips.png", 2, 1);
            cloudSprites = sheet("cloudSprites.png", 2, 1);
            return false;
        case 8:
            nineStepBar = sheet("nineStepBar.png", 2, 1);
            wideNineStepBar = sheet("wideNineStepBar.png", 2, 1);
            fiveStepBar = sheet("fiveStepBar.png", 2, 1);
            markSprite = sheet("markSprite.png", 1, 1);
            return false;
        case 9:
            tileSprite = sheet("tileSprite.png", 1, 1);
            targetSprite = sheet("targetSprite.png", 1, 1);
            cameraIcon = loadImage("cameraIcon.png");
            crosshair = loadImage("crosshair.png");
            thinkingImage = loadImage("thinkingImage.png");
            weaponIcons = loadImage("weaponIcons.png");
            return false;
        case 10:
            backdrop0 = loadImage("backdrop0.png");
            backdrop1 = loadImage("backdrop1.png");
            return false;
        case 11:
            backdrop2 = loadImage("backdrop2.png");
            backdrop3 = loadImage("backdrop3.png");
            return false;
        case 12:
            unitSheet = sheet("unitSheet.png", 49, 1);
            // A unit that has teleported stands again with its own frames.
            standAnim = unitSheet;
            deathAnim = sheet("deathAnim.png", 14, 1);
            healthPackAnim = sheet("healthPackAnim.png", 1, 1);
            ammoAnim = sheet("ammoAnim.png", 1, 1);
            crateAnim = sheet("crateAnim.png", 1, 1);
            return false;
        case 13:
            puffSheet = sheet("puffSheet.png", 7, 1);
            pickupSheet = sheet("pickupSheet.png", 4, 1);
            rollerSheet = sheet("rollerSheet.png", 16, 1);
            missileSheet = sheet("missileSheet.png", 8, 1);
            grenadeSheet = sheet("grenadeSheet.png", 8, 1);
            fuseBombSheet = sheet("fuseBombSheet.png", 8, 1);
            clusterBombSheet = sheet("clusterBombSheet.png", 8, 1);
            return false;
        case 14:
            bombletSheet = sheet("bombletSheet.png", 4, 1);
            splitBombSheet = sheet("splitBombSheet.png", 8, 1);
            mineSheet = sheet("mineSheet.png", 8, 1);
            homingSheet = sheet("homingSheet.png", 8, 1);
            barrelSheet = sheet("barrelSheet.png", 4, 1);
            planeSheet = sheet("planeSheet.png", 2, 1);
            airBombSheet = sheet("airBombSheet.png", 4, 1);
            return false;
        case 15:
            timedClusterSheet = sheet("timedClusterSheet.png", 8, 1);
            targetSheet = sheet("targetSheet.png", 4, 1);
            ropeSheet = sheet("ropeSheet.png", 2, 1);
            jetpackSheet = sheet("jetpackSheet.png", 4, 1);
            return false;
        case 16:
            launcherHeldSheet = sheet("launcherHeldSheet.png", 5, 1);
            rifleHeldSheet = sheet("rifleHeldSheet.png", 5, 1);
            gunHeldSheet = sheet("gunHeldSheet.png", 5, 1);
            shotgunHeldSheet = sheet("shotgunHeldSheet.png", 5, 1);
            toolHeldSheet = sheet("toolHeldSheet.png", 5, 1);
            return false;
        case 17:
            sparkSheet = sheet("sparkSheet.png", 5, 1);
            flameSheet = sheet("flameSheet.png", 5, 1);
            bubbleSheet = sheet("bubbleSheet.png", 5, 1);
            coinSheet = sheet("coinSheet.png", 8, 1);
            smokeSheet = sheet("smokeSheet.png", 3, 1);
            return false;
        default:
            return true;
        }
    }

    /**
     * Overlay of the language panel: the name of each language beside its icon, and the sound
     * icon while sound is on.
     */
    public final void render(Graphics g) {
        int width = screen.screenWidth;
        int height = screen.screenHeight;
        if (font != null) {
            for (int i = 0; i < LANGUAGE_NAMES.length; i++) {
                font.drawText(g, LANGUAGE_NAMES[i], (width >> 1) + 16, (height >> 1) - 52 + i * 25);
            }
        }
        if (soundIcon != null && soundEnabled) {
            g.drawImage(soundIcon, width - soundIcon.getWidth() - 4, 4, 0);
        }
    }

    /**
     * A random value from lo to hi, both included.
     */
    public final int randomInt(int lo, int hi) {
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    /**
     * The colour pos/total of the way from one RGB triple to the other; pos 0 gives from.
     */
    public static int[] blendColor(int[] from, int[] to, int total, int pos) {
        if (pos > total) {
            pos = total;
        }
        if (pos < 0) {
            pos = 0;
        }
        int[] color = new int[3];
        for (int i = 0; i < 3; i++) {
            color[i] = from[i] + (to[i] - from[i]) * pos / total;
        }
        return color;
    }

    /**
     * Draws s in the small font with its top at y, starting at x or, when centred, in the middle of
     * the screen, inside a frame of colour rgb.
     */
    public final void drawText(Graphics g, int x, int y, String s, int rgb, boolean centred) {
        int width = smallFont.measureText(s);
        if (centred) {
            x = (screen.screenWidth - width) >> 1;
        }
        g.setColor(rgb);
        g.drawRect(x - 2, y - 2, width + 2, smallFont.frameHeight + 3);
        smallFont.drawText(g, s, x, y);
    }

    /**
     * The hint of the left soft key, which goes back.
     */
    public final void drawBackHint(Graphics g) {
        smallFont.drawText(g, texts[6], 2, screen.screenHeight - 14);
    }

    /**
     * The hint of the right soft key, which confirms.
     */
    public final void drawConfirmHint(Graphics g) {
        smallFont.drawText(g, texts[5], screen.screenWidth - smallFont.measureText(texts[5]) - 5,
                screen.screenHeight - 14);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at every '|'. Only as many lines
     * as fit in height, at the font's height plus gap each, are kept. The array ends with one
     * empty entry after the lines.
     */
    public static String[] wrapText(SpriteSheet font, String text, int width, int height, int gap) {
        int maxLines = height / (font.frameHeight + gap);
        Vector found = new Vector();
        int start = 0;
        while (start <= text.length() && found.size() < maxLines) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(pos, space);
                pos = space + 1;
                if (word.length() == 0) {
                    continue;
                }
                if (line.length() == 0) {
                    line = word;
                } else if (font.measureText(line + " " + word) <= width) {
                    line = line + " " + word;
                } else {
                    found.addElement(line);
                    line = word;
                }
            }
            found.addElement(line);
            start = end + 1;
        }
        while (found.size() > maxLines) {
            found.removeElementAt(found.size() - 1);
        }
        String[] result = new String[found.size() + 1];
        found.copyInto(result);
        result[result.length - 1] = "";
        return result;
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /**
     * Goes from from to to in duration milliseconds after start, and stays at to after that.
     */
    public static int interpolate(long now, long start, int duration, int from, int to) {
        long elapsed = now - start;
        if (elapsed >= duration) {
            return to;
        }
        if (elapsed < 0) {
            return from;
        }
        return from + (int) ((to - from) * elapsed / duration);
    }

    /**
     * The team slots every mode starts from: the player's team in slot 0 on side 0 and the other
     * slots empty on side 1. The menus then fill the slots their mode needs.
     */
    public static void resetRows() {
        for (int i = 0; i < 4; i++) {
            rowTypes[i] = 9;
            rowCounts[i] = 0;
            rowColors[i] = 1;
        }
        rowTypes[0] = 0;
        rowCounts[0] = 4;
        rowColors[0] = 0;
    }

    /**
     * Moves the tournament on after a match (and once before the first): picks the next player of
     * the current stage who has not played; when all have, gives a star to the fastest and goes to
     * the next chosen stage. Returns 0 while there is a match to play, 1 when the tournament is
     * over. The slots are set for the player who plays next.
     */
    public static int advanceTournament() {
        for (int i = 0; i < playerTimes.length; i++) {
            if (playerTimes[i] == -1) {
                challengePlayer = i;
                setTournamentRows();
                return 0;
            }
        }
        int best = -1;
        for (int i = 0; i < playerTimes.length; i++) {
            if (playerTimes[i] > best) {
                best = playerTimes[i];
            }
        }
        if (best >= 0) {
            for (int i = 0; i < playerTimes.length; i++) {
                if (playerTimes[i] == best) {
                    playerStars[i]++;
                }
            }
        }
        for (int stage = challengeStage + 1; stage <= 5; stage++) {
            if ((stageMask & 1 << stage - 1) == 1 << stage - 1) {
                challengeStage = (byte) stage;
                for (int i = 0; i < playerTimes.length; i++) {
                    playerTimes[i] = -1;
                }
                challengePlayer = 0;
                setTournamentRows();
                return 0;
            }
        }
        return 1;
    }

    private static void setTournamentRows() {
        resetRows();
        rowTypes[0] = challengePlayer;
        rowCounts[0] = 1;
    }

    /**
     * Gives the player's team the ammunition of the 0-based mission again and selects the start
     * cell; the battle calls it when the teams are built and when the mission crate is collected.
     */
    public static void setupMission(byte mission) {
        byte[] cells = loadCellStates(mission);
        LevelLayout team = teams[0];
        for (int i = 0; i < 49; i++) {
            team.ammo[i] = cells[i];
        }
        team.ammo[0] = team.ammo[43];
        team.ammo[43] = 0;
        team.ammo[45] = 0;
        team.resetWeapon();
    }

    /**
     * Gives the challenger's team only the tools of the 0-based challenge stage.
     */
    public static void setupChallenge(byte stage) {
        byte[] kit = CHALLENGE_KITS[stage];
        LevelLayout team = teams[0];
        for (int i = 0; i < 49; i++) {
            team.ammo[i] = 0;
        }
        for (int i = 0; i < kit.length; i += 2) {
            team.ammo[kit[i]] = kit[i + 1];
        }
        startCell = kit[0];
        team.resetWeapon();
    }

    /**
     * The 49 ammunition counts of the 0-based mission, in a new array.
     */
    public static byte[] loadCellStates(byte mission) {
        byte[] cells = new byte[49];
        byte[] kit = MISSION_KITS[mission];
        for (int i = 0; i < kit.length; i += 2) {
            cells[kit[i]] = kit[i + 1];
        }
        cells[47] = -1;
        return cells;
    }

    /**
     * The row of the weapon table that belongs to a weapon menu cell.
     */
    public static int weaponSlot(int cell) {
        for (int i = 0; i < CELLS.length; i++) {
            if (CELLS[i] == cell) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A sprite set up as new Sprite2(s, this, type, x, y, value, spawnCount) would be, taken from
     * the pool when one is free.
     */
    public final Sprite2 createSprite(GameScreen s, int type, int x, int y, int value, byte spawnCount) {
        for (int i = 0; i < spritePool.length; i++) {
            if (spritePool[i].free == 1) {
                spritePool[i].free = 0;
                spritePool[i].poolIndex = (byte) i;
                spritePool[i].setup(s, this, type, x, y, value, spawnCount);
                return spritePool[i];
            }
        }
        return new Sprite2(s, this, type, x, y, value, spawnCount);
    }
}
