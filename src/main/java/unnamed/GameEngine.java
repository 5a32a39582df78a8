/*
 * Runs a fixed-pace game loop on its own thread and routes MIDP canvas callbacks into static state
 * that subclasses read. init must run before startLoop, since it creates the 320 by 320 back
 * buffer and the scene loader that run and drawFrame use. Each pass of run advances the scene
 * loader and calls the subclass update. drawFrame then has the subclass draw into the back buffer,
 * copies that buffer to the screen and flushes it. Key callbacks fold presses into the keyState
 * bit set and counters, and showNotify and hideNotify track visibility and clear keyState, so this
 * state is shared through static fields.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Base game canvas.
 * Handles the main game loop, the double-buffered rendering and key input.
 */
public abstract class GameEngine extends GameCanvas implements Runnable {

    // bits of keyState
    static final int CONSOLE_UP = 1;
    static final int CONSOLE_DOWN = 2;
    static final int CONSOLE_LEFT = 4;
    static final int CONSOLE_RIGHT = 8;
    static final int GAME_KEY_SELECT = 16; // 5 key or fire
    static final int GAME_KEY_STAR = 32; // * key
    static final int GAME_KEY_ZERO = 64; // 0 key
    static final int GAME_KEY_POUND = 128; // # key
    static final int CONSOLE_LEFT_SOFT_KEY = 256;
    static final int CONSOLE_RIGHT_SOFT_KEY = 512;

    /**
     * Key codes of the keypad in the order 1-9, *, 0, #
     */
    public int[] keyCodes = {
        KEY_NUM1, KEY_NUM2, KEY_NUM3,
        KEY_NUM4, KEY_NUM5, KEY_NUM6,
        KEY_NUM7, KEY_NUM8, KEY_NUM9,
        KEY_STAR, KEY_NUM0, KEY_POUND
    };

    /**
     * Bit set of held inputs built from the constants above; a direction press clears its opposite
     * on the same axis, and a soft key press replaces every other bit.
     */
    public static int keyState = 0;
    /**
     * Counts presses and repeats since all keys were last up; keyReleased zeroes it once keyState
     * returns to 0.
     */
    public static int keyPressCount = 0;
    /**
     * Set to 1 on every press and cleared only together with keyPressCount, when a release leaves
     * keyState at 0.
     */
    public static int keyPending = 0;
    public static int lastKeyCode = 0;
    public Thread thread;

    public static Display display;

    private static Graphics screenBackBuffer;
    public static M3dSceneLoader scene;

    public static boolean renderEnabled, drawReady, shuttingDown, isVisible;
    public static Graphics screenGraphics;
    public static Graphics backBufferGraphics;
    public static Image backBufferImage; // a mutable image used as the back buffer
    public static boolean visibilityChanged = false;
    /**
     * run busy-waits until more than this many ms have passed and then sleeps 10 ms, so with 62 a
     * pass lasts at least about 73 ms, under 14 passes per second.
     */
    public static long loopTime; // minimum time of one loop pass in ms
    /**
     * frameDuration covers the whole pass including the wait; tickCount rises once per pass,
     * including the final pass that sees shuttingDown.
     */
    public static long frameStartTime, frameDuration, tickCount;
    public static int canvasHeight, canvasWidth;
    public static String midletVersion;
    public static boolean madeVisible = false;

    public GameEngine() {
        // GameCanvas(false) keeps key events flowing to keyPressed, keyRepeated and keyReleased,
        // which build keyState.
        super(false);
        int[] keyFlags = {
            0, 0, 0,
            0, 0, 0,
            0, 0, 0,
            0, 0, 0,
            0, 0, 0,
            0, 0, 0
        };
        String[] keyLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
        thread = null;
        shuttingDown = false;
        renderEnabled = false;
        renderEnabled = true;
        drawReady = true;
        isVisible = false;
        keyState = 0;
        keyPressCount = 0;
        keyPending = 0;
        lastKeyCode = 0;
        loopTime = 62;
        setFullScreenMode(true);
    }

    public final void init(MIDlet mainMidlet) {
        ByteUtil.collectGarbage();
        display = Display.getDisplay(mainMidlet);
        // The back buffer is always 320 by 320, independent of the canvas size read just below;
        // drawFrame copies it at 0, 0.
        backBufferImage = Image.createImage(320, 320);
        backBufferGraphics = backBufferImage.getGraphics();
        canvasWidth = getWidth();
        canvasHeight = queryHeight();
        mainMidlet.getAppProperty("MIDlet-Name");
        midletVersion = mainMidlet.getAppProperty("MIDlet-Version");
        mainMidlet.getAppProperty("MIDlet-Vendor");
        mainMidlet.getAppProperty("Rockpool-DJL");
        String cheat = mainMidlet.getAppProperty("Rockpool-CheatCode");
        // A value that is not a decimal integer makes parseInt throw NumberFormatException out of
        // init.
        if (cheat != null) {
            Integer.parseInt(cheat);
        }
        new Random();
        scene = new M3dSceneLoader();
    }

    public abstract void onExit();

    public abstract void update();

    public abstract void drawScene(Graphics g);

    public final void run() {
        // Any exception from the inner loop is dropped and the loop starts again. The thread ends
        // only when shuttingDown is true, after calling onExit once.
        while (true) {
            try {
                while (true) {
                    frameStartTime = System.currentTimeMillis();
                    tickCount++;
                    if (shuttingDown) {
                        break;
                    }
                    // A return of -1 releases the scene and reclaims memory; the scene field stays
                    // set, so it is updated again on the next pass.
                    if (scene != null && scene.update() == -1) {
                        scene.release();
                        ByteUtil.collectGarbage();
                    }
                    update();
                    // With renderEnabled false, update still runs each pass but nothing reaches
                    // the screen.
                    if (renderEnabled) {
                        drawFrame();
                    }
                    // wait until the minimum loop time has passed
                    while (true) {
                        Thread.yield();
                        // The test is strictly greater, so with loopTime 62 the wait ends at 63 ms
                        // elapsed.
                        if (System.currentTimeMillis() - frameStartTime > loopTime) {
                            break;
                        }
                    }
                    Thread.sleep(10L);
                    frameDuration = System.currentTimeMillis() - frameStartTime;
                }
                onExit();
                break;
            } catch (Exception e) {
            }
        }

    }

    // Renders the scene into the back buffer and copies it to the screen.
    public final void drawFrame() {
        // The screen Graphics is fetched once and reused for every later frame.
        if (screenGraphics == null) {
            screenGraphics = getGraphics();
        }
        // A false drawReady skips drawScene and shows the back buffer as it stands; showNotify and
        // hideNotify force it back to true.
        if (drawReady) {
            drawReady = false;
            drawScene(backBufferGraphics);
            drawReady = true;
        }
        screenGraphics.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        flushGraphics();
    }

    public final void startLoop() {
        thread = new Thread(this);
        thread.start();
    }

    public abstract void onHide();

    public final void showNotify() {
        // Only a hidden-to-shown change does work here; repeated calls just reset drawReady and
        // keyState.
        if (!isVisible) {
            visibilityChanged = true;
            isVisible = true;
            screenBackBuffer = null;
            // MicroEmulator makes the canvas current only after showNotify returns: setting it
            // current again from here makes the emulator hide and show it once more, which pauses
            // the game, and a flush before then throws on its event thread.
            if (display != null && isShown()) {
                display.setCurrent(this);
                ByteUtil.collectGarbage();
                flushGraphics();
            }
            System.gc();
        }
        drawReady = true;
        // Drops keys that were held when the canvas changed visibility.
        keyState = 0;
    }

    public final void hideNotify() {
        // During shutdown the hide is ignored, so onHide is not called and isVisible keeps its
        // value.
        if (shuttingDown) {
            return;
        }
        if (isVisible) {
            visibilityChanged = true;
            // onHide runs before isVisible is cleared, so the subclass still sees the canvas as
            // visible there.
            onHide();
            isVisible = false;
        }
        drawReady = true;
        keyState = 0;
    }

    public final int queryHeight() {
        return getHeight();
    }

    /**
     * Called when a key is pressed.
     * The press counter counts every key input received,
     * and the last key code is kept.
     */
    public void keyPressed(int key) {
        lastKeyCode = key;
        if (lastKeyCode != -6 && lastKeyCode != -7) {
            getGameAction(key);
        }
        // The keypad and the codes -1 to -5 map to the same bits; key 2 and -1 both mean up.
        if (lastKeyCode == keyCodes[4] || lastKeyCode == -5) { // select
            keyState |= GAME_KEY_SELECT;
        } else if (lastKeyCode == keyCodes[9]) { // *
            keyState |= GAME_KEY_STAR;
        } else if (lastKeyCode == keyCodes[10]) { // 0
            keyState |= GAME_KEY_ZERO;
        } else if (lastKeyCode == keyCodes[11]) { // #
            keyState |= GAME_KEY_POUND;
        } else if (lastKeyCode == keyCodes[1] || lastKeyCode == -1) { // up
            // 0xfffd removes DOWN (2) before UP is set; the mask also drops any bits above 0xffff.
            keyState &= 0xfffd;
            keyState |= CONSOLE_UP;
        } else if (lastKeyCode == keyCodes[7] || lastKeyCode == -2) { // down
            keyState &= 0xfffe;
            keyState |= CONSOLE_DOWN;
        } else if (lastKeyCode == keyCodes[3] || lastKeyCode == -3) { // left
            keyState &= 0xfff7;
            keyState |= CONSOLE_LEFT;
        } else if (lastKeyCode == keyCodes[5] || lastKeyCode == -4) { // right
            keyState &= 0xfffb;
            keyState |= CONSOLE_RIGHT;
        } else if (lastKeyCode == keyCodes[0]) { // up-left
            // Diagonals clear both opposites: 0xfff5 removes DOWN (2) and RIGHT (8), then UP and
            // LEFT set bits 1 and 4.
            keyState &= 0xfff5;
            keyState |= CONSOLE_UP + CONSOLE_LEFT;
        } else if (lastKeyCode == keyCodes[2]) { // up-right
            keyState &= 0xfff9;
            keyState |= CONSOLE_UP + CONSOLE_RIGHT;
        } else if (lastKeyCode == keyCodes[6]) { // down-left
            keyState &= 0xfff6;
            keyState |= CONSOLE_DOWN + CONSOLE_LEFT;
        } else if (lastKeyCode == keyCodes[8]) { // down-right
            keyState &= 0xfffa;
            keyState |= CONSOLE_DOWN + CONSOLE_RIGHT;
        } else if (lastKeyCode == -6) {
            // A soft key replaces the whole state, dropping any held direction or action bit.
            keyState = CONSOLE_LEFT_SOFT_KEY;
        } else if (lastKeyCode == -7) {
            keyState = CONSOLE_RIGHT_SOFT_KEY;
        }
        keyPressCount++;
        if (keyPressCount > Integer.MAX_VALUE) {
            keyPressCount = Integer.MAX_VALUE;
        }
        keyPending = 1;
    }

    /**
     * A repeat only counts; keyState and keyPending are unchanged.
     */
    public void keyRepeated(int key) {
        keyPressCount++;
        if (keyPressCount > Integer.MAX_VALUE) {
            keyPressCount = Integer.MAX_VALUE;
        }
    }

    public void keyReleased(int key) {
        lastKeyCode = key;
        // Each release clears only the bits its press set; key 1 masks with 0xfffa to drop UP (1)
        // and LEFT (4).
        if (lastKeyCode == keyCodes[4] || lastKeyCode == -5) { // select
            keyState &= 0xffef;
        } else if (lastKeyCode == keyCodes[9]) { // *
            keyState &= 0xffdf;
        } else if (lastKeyCode == keyCodes[10]) { // 0
            keyState &= 0xffbf;
        } else if (lastKeyCode == keyCodes[11]) { // #
            keyState &= 0xff7f;
        } else if (lastKeyCode == keyCodes[1] || lastKeyCode == -1) { // up
            keyState &= 0xfffe;
        } else if (lastKeyCode == keyCodes[7] || lastKeyCode == -2) { // down
            keyState &= 0xfffd;
        } else if (lastKeyCode == keyCodes[3] || lastKeyCode == -3) { // left
            keyState &= 0xfffb;
        } else if (lastKeyCode == keyCodes[5] || lastKeyCode == -4) { // right
            keyState &= 0xfff7;
        } else if (lastKeyCode == keyCodes[0]) { // up-left
            keyState &= 0xfffa;
        } else if (lastKeyCode == keyCodes[2]) { // up-right
            keyState &= 0xfff6;
        } else if (lastKeyCode == keyCodes[6]) { // down-left
            keyState &= 0xfff9;
        } else if (lastKeyCode == keyCodes[8]) { // down-right
            keyState &= 0xfff5;
        } else if (lastKeyCode == -6) {
            keyState &= 0xfeff;
        } else if (lastKeyCode == -7) {
            keyState &= 0xfdff;
        }
        lastKeyCode = 0;
        // Releasing one of two held keys leaves keyState nonzero, so keyPressCount keeps counting.
        if (keyState == 0) {
            keyPressCount = 0;
            keyPending = 0;
        }
    }
}
