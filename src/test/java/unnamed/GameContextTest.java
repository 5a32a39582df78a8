/*
 * Checks GameContext's own rules against a record store of its own. The first test opens an empty
 * store, which gets one record and the default values. It then saves changed values, closes,
 * resets the statics and reopens to see them reloaded. Last, it overwrites the record with one of
 * another length and sees the defaults come back. The second test runs a watcher thread that
 * records each change of game state and introStage while the phone goes to the menu, so each
 * loading phase can be checked to pass states 1 and 2 with its resources in place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The data class's own rules: its record store and its loading phases. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameContextTest {
    /** A store of its own, so the game's saved progress is left as it was. */
    private static final String STORE = "GameContextTest";

    @Test
    public void a_aNewStoreGetsTheDefaultsAndAReopenedOneLoadsWhatWasSaved() throws Exception {
        // GameContext's constructor takes the running game, so the emulator must be up first;
        // start() launches it only once per JVM.
        start();
        try {
            // Deleting first means the constructor meets an empty store, whatever an earlier run
            // left in it.
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // not there yet
        }
        // Values unlike the defaults are set before construction, so the asserts below show the
        // constructor reset them.
        GameContext.trainingUnlocks = 5;
        GameContext.weaponTable[0][0] = 7;
        GameContext.soundEnabled = false;
        GameContext fresh = new GameContext(game, STORE);
        assertEquals(1, fresh.store.getNumRecords());
        assertEquals("1 1 1", GameContext.trainingUnlocks + " " + GameContext.missionUnlocks + " " + GameContext.bonusUnlocks);
        assertEquals(-1, GameContext.weaponTable[0][0]);
        assertTrue(GameContext.soundEnabled);
        assertEquals("ANNA", fresh.names[1]);

        // Each value differs from its default, and 0xFFFFF (1048575) needs more than 16 bits, so a
        // value that lost its high bits would show up in the assert after reopening.
        GameContext.trainingUnlocks = 7;
        GameContext.missionUnlocks = 3;
        GameContext.bonusUnlocks = 0xFFFFF;
        fresh.names[0] = "ZED";
        fresh.names[4] = "DEE";
        GameContext.weaponTable[13][2] = 5;
        GameContext.soundEnabled = false;
        fresh.saveState();
        fresh.close();
        // The statics are reset so that only the reload can bring the saved values back.
        GameContext.trainingUnlocks = GameContext.missionUnlocks = GameContext.bonusUnlocks = 1;
        GameContext.weaponTable[13][2] = 0;
        GameContext.soundEnabled = true;
        GameContext reopened = new GameContext(game, STORE);
        assertEquals("7 3 1048575", GameContext.trainingUnlocks + " " + GameContext.missionUnlocks + " " + GameContext.bonusUnlocks);
        assertEquals("ZED", reopened.names[0]);
        assertEquals("DEE", reopened.names[4]);
        assertEquals(5, GameContext.weaponTable[13][2]);
        assertFalse(GameContext.soundEnabled);

        // a record of another layout is not read: the defaults again
        reopened.store.setRecord(1, new byte[3], 0, 3);
        // The store is closed so the next constructor opens it afresh and reads the 3-byte record.
        reopened.close();
        new GameContext(game, STORE).close();
        // trainingUnlocks held 7 in the saved record, so 1 here shows the defaults were applied.
        assertEquals(1, GameContext.trainingUnlocks);
        RecordStore.deleteRecordStore(STORE);
    }

    /**
     * This is volatile so the watcher thread sees the main thread set it to false and leaves its
     * loop.
     */
    private static volatile boolean watching;

    /** At state 2, whether the phase's last resources are loaded. */
    private static String loaded(int phase) {
        boolean all = phase == 0 ? GameContext.languageIcons[4] != null && GameContext.font != null
                : phase == 1 ? GameContext.texts != null && GameContext.titleImage != null
                : GameContext.bigFont != null && GameContext.backdrop3 != null && GameContext.smokeSheet != null;
        return all ? "+" : "-";
    }

    @Test
    public void b_loadResourcesEndsEachPhaseInState2AndLeavesIntroStageAlone() throws Exception {
        // The watcher alone appends to this buffer, and it is read only after join().
        final StringBuffer seen = new StringBuffer();
        final GameContext context = game.mainGameContext;
        watching = true;
        Thread watcher = new Thread() {
            public void run() {
                String last = "";
                while (watching) {
                    int phase = context.introStage;
                    int state = game.state;
                    // introStage is read first: at state 2 it is still the phase just loaded
                    String now = " " + state + (state == 1 || state == 2 ? ":" + phase : "")
                            + (state == 2 ? loaded(phase) : "");
                    // Only changes are appended, so the buffer holds a run such as " 1:0 2:0+ 6":
                    // phase 0 loading, then loaded with all its resources, then state 6.
                    if (!now.equals(last)) {
                        seen.append(now);
                        last = now;
                    }
                    Thread.yield();
                }
            }
        };
        // As a daemon, the watcher cannot keep the JVM alive if the test fails before the join.
        watcher.setDaemon(true);
        watcher.start();
        startToMenu(LEFT_SOFT);
        watching = false;
        // After the join, the buffer holds every change the watcher saw.
        watcher.join();
        String states = seen.toString();
        assertTrue(states, states.indexOf(" 1:0 2:0+ 6 ") >= 0);
        assertTrue(states, states.indexOf(" 1:1 2:1+ 3 ") >= 0);
        assertTrue(states, states.indexOf(" 1:2 2:2+ 9") >= 0);
    }
}
