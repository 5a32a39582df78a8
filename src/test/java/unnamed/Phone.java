package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless 240 x 320 device, with a record
 * store in memory and the app properties of app.jad, whose service URLs point at a port of the
 * tests' own, and presses its keys as a person would. The MIDlet's classes are loaded by the
 * system class loader, so tests read the same statics the game uses.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, POUND = 35;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen game;
    static Object midlet;
    /** The port of the purchase service the tests serve (app.jad's is left to the stand-in). */
    static int port;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    static synchronized GameScreen start() throws Exception {
        if (game == null) {
            ServerSocket free = new ServerSocket(0);
            port = free.getLocalPort();
            free.close();
            String jad = new String(Files.readAllBytes(Paths.get("app.jad")), "UTF-8");
            jad = jad.replace("127.0.0.1:8642", "127.0.0.1:" + port);
            Files.write(Paths.get("target/test.jad"), jad.getBytes("UTF-8"));
            final String[] args = { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory",
                    "--propertiesjad", "target/test.jad", "Worms2007.Worms2007_2" };
            new Thread() {
                public void run() {
                    Headless.main(args);
                }
            }.start();
            waitFor("the MIDlet to start", 20000, new Condition() {
                public boolean holds() throws Exception {
                    midlet = MIDletBridge.getCurrentMIDlet();
                    return midlet != null && field(midlet, "game") != null;
                }
            });
            game = (GameScreen) field(midlet, "game");
            waitForState(16);
            // showNotify clears the keys as it ends; a press must come after it
            waitFor("the canvas to be shown", 10000, new Condition() {
                public boolean holds() {
                    return GameEngine.isVisible;
                }
            });
            Thread.sleep(200);
        }
        return game;
    }

    /** From the sound prompt (sound on or off) through the first language to the main menu. */
    static GameScreen startToMenu(int soundKey) throws Exception {
        start();
        press(soundKey);
        waitForState(7);
        press(FIRE);
        waitForState(4);
        while (game.state == 3 || game.state == 4) {
            press(FIRE);
        }
        waitFor("the main menu", 10000, new Condition() {
            public boolean holds() throws Exception {
                return game.state == 10 && menuScreen() == 0;
            }
        });
        return game;
    }

    /** The credits page: the menu pages 0 to 3 clear the mode flags each time they paint. */
    static void startToCredits() throws Exception {
        startToMenu(LEFT_SOFT);
        press(UP);
        press(FIRE);
        assertEquals(17, menuScreen());
    }

    /** Holds the key for a few frames, as a person's press does, and lets the game react. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
        Thread.sleep(150);
    }

    static void hold(int keyCode, long millis) throws Exception {
        game.keyPressed(keyCode);
        Thread.sleep(millis);
        game.keyReleased(keyCode);
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, 30000, new Condition() {
            public boolean holds() {
                return game.state == state;
            }
        });
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Paints the menu screen off the display (an exception means it cannot be painted), then
     * selects its link: the phone is asked to open the app property's link, and the MIDlet quits.
     */
    static void openLinkAndQuit(String property) throws Exception {
        game.mainGameplayScreen.paint(Image.createImage(240, 320).getGraphics());
        final String link = ((MIDlet) midlet).getAppProperty(property);
        final Vector asked = new Vector();
        Message.addListener((level, title, text, e) -> asked.addElement(text));
        press(FIRE);
        waitFor("the MIDlet to quit", 10000, () -> field(midlet, "game") == null);
        waitFor("the request of " + link, 5000,
                () -> asked.contains("MIDlet requests that the device handle the following URL: " + link));
    }

    /** GameplayPanel's current menu screen. */
    static int menuScreen() throws Exception {
        return ((Number) field(GameplayPanel.class, "screen")).intValue();
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
