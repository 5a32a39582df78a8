package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuTest.tap;
import static unnamed.Phone.*;

import java.net.InetSocketAddress;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * A paid answer, served here, buys the full game; then the settings editors the trial locks open.
 * ModesTest buys the game the same way and plays the modes the trial locks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /** From the start, the trial match and its end, where a paid answer buys the full game. */
    static void buyTheFullGame() throws Exception {
        start();
        // H3GGAMEURL; a 200 with no text is the operator's "bought"
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/game", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            startToMenu(LEFT_SOFT);
            MenuTest.startAQuickMatch();
            MenuTest.endTheTrialMatch();
            waitFor("the main menu", 10000, () -> menuScreen() == 1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void a_aPaidAnswerUnlocksTheFullGame() throws Exception {
        buyTheFullGame();
        assertTrue(game.mainGameplayScreen.netDone);
        assertEquals("", GameScreen.appMode);
    }

    @Test
    public void b_nameAndWeaponTableEditsAreSavedAndReadBackAfterARestart() throws Exception {
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertEquals(10, menuScreen());
        // the team name REDS becomes SEDS; the second unit's BEN is cut down to B
        tap(FIRE);
        tap(UP);
        tap(FIRE);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        tap(RIGHT);
        for (int i = 0; i < 15; i++) {
            tap(DOWN); // E, D .. A, 9 .. 0, space
        }
        tap(RIGHT);
        for (int i = 0; i < 13; i++) {
            tap(UP); // N, O .. Z, space
        }
        tap(RIGHT_SOFT);
        assertEquals(5, menuScreen());
        assertEquals("SEDS", game.mainGameContext.names[0]);
        assertEquals("B", game.mainGameContext.names[2]);
        // the weapon table's first row (weaponTable[13], first page) one step up, -1 after 9
        byte before = GameContext.weaponTable[13][0];
        tap(DOWN);
        tap(FIRE);
        assertEquals(11, menuScreen());
        tap(DOWN);
        tap(RIGHT);
        tap(RIGHT_SOFT);
        assertEquals(5, menuScreen());
        byte edited = (byte) (before == 9 ? -1 : before + 1);
        assertEquals(edited, GameContext.weaponTable[13][0]);
        // a restart: a new data object on the same record store reads the saved settings
        GameContext.weaponTable[13][0] = before;
        GameContext restarted = new GameContext(game, "rpWoRmS2RMS_049");
        assertEquals("SEDS", restarted.names[0]);
        assertEquals("B", restarted.names[2]);
        assertEquals(edited, GameContext.weaponTable[13][0]);
    }
}
