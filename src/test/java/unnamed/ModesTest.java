package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTest.number;
import static unnamed.BattleTest.panel;
import static unnamed.MenuTest.holdUntil;
import static unnamed.MenuTest.tap;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The modes the trial locks (training, missions, bonus levels, custom match, tournament), in the
 * full game bought through a paid answer: each opened from the main menu by the menus' own keys
 * and started by its page's start key. Training and the tournament are won by the battle's own
 * rule, taking the goal crate; the other matches are left through the quit prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

    @BeforeClass
    public static void buy() throws Exception {
        PurchaseTest.buyTheFullGame();
    }

    /** The page's start key, then the match up to its first turn. */
    private static void start(int startKey) throws Exception {
        tap(startKey);
        waitFor("the first turn", 30000, () -> game.state == 13 && (panel().phase == 16 || panel().phase == 17));
    }

    /** Per team: type (0-3 human, 4-8 computer), side, units. */
    private static void assertTeams(int[][] teams) throws Exception {
        assertEquals(teams.length, GameContext.teamCount);
        for (int i = 0; i < teams.length; i++) {
            LevelLayout team = GameContext.teams[i];
            assertEquals(teams[i][0], ((Integer) field(team, "teamType")).intValue());
            assertEquals(teams[i][1], team.side);
            assertEquals(teams[i][2], team.units.size());
            assertEquals(teams[i][0] >= 4, team.isCpu);
        }
    }

    /**
     * The human turn: the teleport from the weapon menu, its cursor held across the map to the
     * goal crate at (x, y), and the jump there; the crate's pick-up ends the match with a win.
     */
    private static void teleportOntoTheCrate(final int x, final int y) throws Exception {
        tap(UP);
        // the menu opens once the unit stands
        waitFor("the weapon menu", 10000, () -> {
            tap(LEFT_SOFT);
            return panel().phase == 3;
        });
        tap(UP);
        while (number("cursorIndex") != 2) {
            tap(RIGHT);
        }
        tap(FIRE);
        assertEquals(14, panel().phase);
        final Vec2 cursor = BattlePanel.focusUnit.body.position;
        holdUntil(RIGHT, () -> cursor.x >> 12 >= x - 4);
        holdUntil(cursor.y >> 12 < y ? DOWN : UP, () -> Math.abs((cursor.y >> 12) - (y - 4)) <= 4);
        tap(FIRE);
        waitFor("the result screen", 20000, () -> panel().phase == 11);
    }

    /**
     * Pause (refused while the computer plays), the quit prompt, quit: the full game goes back to
     * the main menu.
     */
    private static void quit() throws Exception {
        waitFor("the pause", 30000, () -> {
            tap(RIGHT_SOFT);
            return GameScreen.paused;
        });
        tap(LEFT_SOFT);
        tap(RIGHT_SOFT);
        waitForState(10);
        assertEquals(1, menuScreen());
    }

    @Test
    public void a_trainingLevelOneIsWonByTakingItsCrateAndUnlocksTheNext() throws Exception {
        // single player, training: page 7 on level 1, the only one open
        tap(FIRE);
        tap(RIGHT);
        tap(FIRE);
        assertEquals(7, menuScreen());
        assertEquals(1, GameContext.trainingLevel);
        start(FIRE);
        assertTeams(new int[][] {{0, 0, 1}, {8, 1, 3}});
        assertEquals(-1, GameContext.teams[0].ammo[2]);
        teleportOntoTheCrate(704, 150);
        assertEquals(1, GameContext.teams[0].ammo[48]);
        // the result opens level 2; the right soft key goes back to page 7 on it
        waitFor("level 2 to open", 5000, () -> GameContext.trainingUnlocks == 3);
        tap(RIGHT_SOFT);
        waitForState(10);
        assertEquals(7, menuScreen());
        assertEquals(2, GameContext.trainingLevel);
        tap(LEFT_SOFT);
        tap(LEFT_SOFT);
    }

    @Test
    public void b_theFirstMissionStartsWithItsTeamsAndKit() throws Exception {
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertEquals(6, menuScreen());
        start(FIRE);
        assertTeams(new int[][] {{0, 0, 3}, {4, 1, 3}});
        // the mission's kit in place of the team's own, and one each of slots 17 and 18
        byte[] kit = GameContext.teams[0].ammo;
        assertEquals("-1 -1 1 1 0", kit[7] + " " + kit[14] + " " + kit[17] + " " + kit[18] + " " + kit[2]);
        quit();
    }

    @Test
    public void c_theFirstBonusLevelStartsWithItsTeams() throws Exception {
        tap(FIRE);
        tap(LEFT);
        tap(FIRE);
        assertEquals(8, menuScreen());
        start(RIGHT_SOFT);
        assertTeams(new int[][] {{0, 0, 4}, {4, 1, 1}});
        quit();
    }

    @Test
    public void d_aCustomMatchStartsWithTheChosenTeamsAndOptions() throws Exception {
        // multiplayer, custom setup: row 0 a human team on side 0 (as the page opens)
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertEquals(4, menuScreen());
        // row 1 stays empty, its side cycled from 1 round to 0, the same as row 0's
        tap(RIGHT);
        for (int i = 0; i < 3; i++) {
            tap(FIRE);
        }
        // row 2 becomes a computer team (level 5) on side 1
        tap(LEFT);
        tap(DOWN);
        tap(FIRE);
        tap(UP);
        tap(FIRE);
        // 60 s turns, 5 min match, 150 health, map 1
        tap(DOWN);
        tap(DOWN);
        for (int i = 0; i < 4; i++) {
            tap(FIRE);
            tap(RIGHT);
        }
        assertEquals("[0, 9, 8, 9] [0, 0, 1, 1]", java.util.Arrays.toString(GameContext.rowTypes) + " "
                + java.util.Arrays.toString(GameContext.rowColors));
        tap(RIGHT_SOFT);
        waitForState(13);
        assertEquals(60, number("turnTimeLeft"));
        assertEquals(300, BattlePanel.matchTimeLeft);
        waitFor("the first turn", 30000, () -> panel().phase == 16 || panel().phase == 17);
        assertTeams(new int[][] {{0, 0, 4}, {8, 1, 1}});
        assertEquals(150, ((Sprite2) GameContext.teams[1].units.elementAt(0)).health);
        assertEquals(1, game.mainGameContext.arena.theme);
        assertEquals(GameContext.backdrop1, GameContext.backdrop);
        quit();
    }

    @Test
    public void e_aTournamentStageIsWonByTakingItsCrateAndCallsTheNextPlayer() throws Exception {
        // multiplayer, tournament: stage 1 off, stage 5 on, two players
        tap(RIGHT);
        tap(FIRE);
        tap(RIGHT);
        tap(FIRE);
        assertEquals(19, menuScreen());
        tap(RIGHT);
        tap(UP);
        tap(UP);
        tap(RIGHT);
        assertEquals(16, GameContext.stageMask);
        tap(FIRE);
        assertEquals(20, menuScreen());
        assertEquals(5, GameContext.challengeStage);
        tap(FIRE);
        assertEquals(9, menuScreen());
        start(FIRE);
        // the first player alone, with the stage's tools and two minutes
        assertTeams(new int[][] {{0, 0, 1}});
        assertEquals(2, GameContext.teams[0].ammo[2]);
        assertEquals(120, number("turnTimeLeft"));
        teleportOntoTheCrate(614, 320);
        assertTrue(GameContext.playerTimes[0] > 0);
        // the standings call the second player
        tap(RIGHT_SOFT);
        waitForState(10);
        assertEquals(20, menuScreen());
        assertEquals(1, GameContext.challengePlayer);
        assertEquals(1, GameContext.rowTypes[0]);
    }
}
