package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The trial edition as a person meets it: the menus, what the trial locks, pause, the trial's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_theMainMenuOpensEachScreenAndGoesBack() throws Exception {
        startToMenu(RIGHT_SOFT);
        // single player, multiplayer, settings, help, credits; going back sets the cursor to 0
        int[] screens = { 2, 3, 5, 18, 17 };
        for (int i = 0; i < screens.length; i++) {
            for (int j = 0; j < i; j++) {
                tap(RIGHT);
            }
            tap(FIRE);
            assertEquals(screens[i], menuScreen());
            tap(LEFT_SOFT);
            assertEquals(1, menuScreen());
        }
        // the left soft key raises the exit question and takes it down again
        tap(LEFT_SOFT);
        assertEquals(Boolean.TRUE, field(GameplayPanel.class, "exitPrompt"));
        tap(LEFT_SOFT);
        assertEquals(Boolean.FALSE, field(GameplayPanel.class, "exitPrompt"));
    }

    @Test
    public void b_theTrialKeepsItsLockedScreensShut() throws Exception {
        assertEquals("demo", GameScreen.appMode);
        // single player: the entries after the quick match (screens 7, 6 and 8)
        tap(FIRE);
        for (int i = 1; i < 4; i++) {
            tap(RIGHT);
            tap(FIRE);
            assertEquals(2, menuScreen());
        }
        tap(LEFT_SOFT);
        // multiplayer: custom and tournament setup (screens 4 and 19)
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertEquals(3, menuScreen());
        tap(RIGHT);
        tap(FIRE);
        assertEquals(3, menuScreen());
        tap(LEFT_SOFT);
        // settings: the name editor and the weapon table (screens 10 and 11)
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertEquals(5, menuScreen());
        tap(DOWN);
        tap(FIRE);
        assertEquals(5, menuScreen());
        tap(LEFT_SOFT);
        assertEquals(1, menuScreen());
    }

    @Test
    public void c_hidingPausesAndTheRightSoftKeyResumes() throws Exception {
        final SoundManager sound = game.mainGameContext.soundManager;
        waitFor("the menu music", 5000, () -> sound.playingIndexOf() == 5);
        // the phone pauses the MIDlet and starts it again: the pause screen stays, the music stops
        MIDletAccess ams = MIDletBridge.getMIDletAccess((MIDlet) midlet);
        ams.pauseApp();
        ams.startApp();
        assertTrue(GameScreen.paused);
        assertEquals(-1, sound.playingIndexOf());
        tap(FIRE);
        assertEquals(1, menuScreen());
        tap(RIGHT_SOFT);
        assertFalse(GameScreen.paused);
        assertEquals(5, sound.playingIndexOf());

        // in a match another screen hides the canvas; the match clock stands still meanwhile
        startAQuickMatch();
        Display display = Display.getDisplay((MIDlet) midlet);
        display.setCurrent(new Form("call"));
        waitFor("the hidden canvas", 5000, () -> GameScreen.paused);
        final int clock = BattlePanel.matchTimeLeft;
        Object turnClock = field(game.mainBattleScreen, "turnTimeLeft");
        Thread.sleep(2500);
        display.setCurrent(game);
        waitFor("the canvas shown", 5000, () -> GameEngine.isVisible);
        assertTrue(GameScreen.paused);
        assertEquals(clock, BattlePanel.matchTimeLeft);
        assertEquals(turnClock, field(game.mainBattleScreen, "turnTimeLeft"));
        tap(RIGHT_SOFT);
        assertFalse(GameScreen.paused);
        assertTrue(GameContext.timeOffset >= 2500);
        waitFor("the clock to run again", 10000, () -> BattlePanel.matchTimeLeft < clock);
    }

    @Test
    public void d_theTrialMatchEndsInThePurchaseScreenAndStaysATrial() throws Exception {
        Class.forName("PurchaseStandIn").getMethod("start", int.class).invoke(null, port);
        endTheTrialMatch();
        final GameplayPanel menu = game.mainGameplayScreen;
        // the stand-in answers the licence check "not bought": the game and buy choice, whose
        // keys are read as held every frame
        waitFor("the purchase choice", 10000, () -> menuScreen() == 120 && menu.netState == 7);
        holdUntil(RIGHT, () -> ((Number) field(GameplayPanel.class, "subIndex")).intValue() == 1);
        holdUntil(FIRE, () -> menu.netState != 7);
        assertEquals(1, menu.netState);
        assertTrue(((String) field(menu, "netMessage")).indexOf(" for 3 days") > 0);
        // confirming the offer is refused: an error text, and no way back to the menus
        holdUntil(RIGHT_SOFT, () -> menu.netState != 1);
        assertEquals(2, menu.netState);
        assertNotNull(field(menu, "netMessage"));
        assertEquals(120, menuScreen());
        assertFalse(menu.netDone);
    }

    /**
     * Presses a key and holds it until a frame has taken the press (or the state has moved on):
     * on a busy machine a fixed 200 ms press can fall between two frames, or still be held when
     * the next screen comes up.
     */
    static void tap(int key) throws Exception {
        final int from = game.state;
        holdUntil(key, () -> GameEngine.keyPending == 0 || game.state != from);
    }

    static void holdUntil(int key, Condition done) throws Exception {
        game.keyPressed(key);
        waitFor("key " + key + " to act", 20000, done);
        game.keyReleased(key);
    }

    /** From the main menu: a quick match, up to the aim of the first turn. */
    static void startAQuickMatch() throws Exception {
        tap(FIRE);
        tap(FIRE);
        waitFor("the first turn", 30000, () -> game.state == 13 && game.mainBattleScreen.phase == 16);
        tap(FIRE);
    }

    /**
     * The first shot, and the end of the trial. The trial match ends after a turn once its clock
     * is down to 1680 s (BattlePanel phase 15), which takes minutes of play; the test sets the
     * clock there instead of waiting.
     */
    static void endTheTrialMatch() throws Exception {
        BattlePanel.matchTimeLeft = 1680;
        // the unit takes the fire key once it stands ready; a short press is a weak shot
        waitFor("the shot", 10000, () -> {
            tap(FIRE);
            return game.mainBattleScreen.phase != 2;
        });
        waitFor("the end of the trial", 30000, () -> game.state == 10);
    }
}
