package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The modes (custom match, training, missions, bonus levels, tournament). The trial locks their
 * menu entries, so each test does what the locked menu handler does, below the lock, and then
 * lets the program run: GameScreen state 11 builds the match, the menus take it back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

    @BeforeClass
    public static void toCredits() throws Exception {
        startToCredits();
    }

    private static void modes(boolean training, boolean mission, boolean bonus, boolean challenge) {
        GameContext.modeSingle = training;
        GameContext.modeDouble = mission;
        GameContext.modeTriple = bonus;
        GameContext.modeQuad = challenge;
    }

    /** One of GameplayPanel's private steps of a menu handler. */
    private static void menuStep(String name) throws Exception {
        Method step = GameplayPanel.class.getDeclaredMethod(name);
        step.setAccessible(true);
        step.invoke(game.mainGameplayScreen);
    }

    private static void startMatch() throws Exception {
        game.state = 11;
        waitForState(13);
    }

    /**
     * The result screen of a won match (phase 11; the trial's own phase 10 would end in the
     * purchase screen instead), then the key that goes back to the menus.
     */
    private static void winAndLeave() throws Exception {
        waitFor("the result screen", 5000, new Condition() {
            public boolean holds() throws Exception {
                // set again if the first turn's start, on the game's thread, wrote over it
                game.mainBattleScreen.phase = 11;
                Thread.sleep(200);
                return game.mainBattleScreen.phase == 11;
            }
        });
        press(RIGHT_SOFT);
        waitForState(10);
    }

    /** Per team: type (0-3 human, 4-8 computer), side, units. */
    private static void assertTeams(int[][] teams) throws Exception {
        assertEquals(teams.length, GameContext.playerCount);
        for (int i = 0; i < teams.length; i++) {
            LevelLayout team = GameContext.players[i];
            assertEquals(teams[i][0], ((Integer) field(team, "stageIndex")).intValue());
            assertEquals(teams[i][1], team.owner);
            assertEquals(teams[i][2], team.pieces.size());
            assertEquals(teams[i][0] >= 4, team.isExtended);
        }
    }

    @Test
    public void a_levelsStartWithTheirTeamsAndAWinUnlocksTheNextLevel() throws Exception {
        int[] saved = {GameContext.maskA, GameContext.maskB, GameContext.maskC};
        // training 3 (screen 2 item 1, then screen 7's confirm)
        GameContext.maskA = 7;
        modes(true, false, false, false);
        GameContext.refreshState();
        GameContext.selectedA = 3;
        GameContext.rowTypes[0] = 0;
        GameContext.rowCounts[0] = 1;
        GameContext.rowTypes[1] = 8;
        GameContext.rowCounts[1] = 3;
        startMatch();
        assertTeams(new int[][] {{0, 0, 1}, {8, 1, 3}});
        winAndLeave();
        assertEquals(15, GameContext.maskA);
        assertEquals(4, GameContext.selectedA);

        // mission 3 (screen 6's confirm): its teams and, over the trial's kit, its weapons
        GameContext.maskB = 7;
        GameContext.selectedB = 3;
        modes(false, true, false, false);
        GameContext.refreshState();
        menuStep("configureRows");
        startMatch();
        assertTeams(new int[][] {{0, 0, 3}, {4, 1, 1}, {5, 1, 2}});
        byte[] kit = GameContext.players[0].cellStates;
        assertEquals(3, kit[14]);
        assertEquals(2, kit[15]);
        assertEquals(1, kit[17]);
        assertEquals(0, kit[2]);
        winAndLeave();
        assertEquals(15, GameContext.maskB);
        assertEquals(4, GameContext.selectedB);

        // bonus level 5 (screen 8's confirm)
        GameContext.maskC = 0x1F;
        GameContext.selectedC = 5;
        modes(false, false, true, false);
        GameContext.refreshState();
        menuStep("initRowsFromLevel");
        startMatch();
        assertTeams(new int[][] {{0, 0, 2}, {4, 1, 2}, {5, 1, 1}});
        winAndLeave();
        assertEquals(0x3F, GameContext.maskC);
        assertEquals(6, GameContext.selectedC);

        // the unlocks were saved
        GameContext.maskA = GameContext.maskB = GameContext.maskC = 1;
        game.mainGameContext.load();
        assertEquals(15, GameContext.maskA & GameContext.maskB);
        assertEquals(0x3F, GameContext.maskC);
        GameContext.maskA = saved[0];
        GameContext.maskB = saved[1];
        GameContext.maskC = saved[2];
        game.mainGameContext.saveState();
    }

    @Test
    public void b_aTournamentGoesThroughItsPlayersAndStagesAndStartsEachChallenge() throws Exception {
        // screen 3 item 1 opens the setup; stages 1 and 3 of 5, three players
        modes(false, false, false, true);
        menuStep("initGameFlags");
        GameContext.refreshState();
        GameplayPanel.setScreen(19);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        assertEquals(20, menuScreen());
        assertEquals(5, GameContext.itemMask);
        assertEquals(3, GameContext.timers.length);
        assertEquals(1, GameContext.selectedD);
        assertEquals(0, GameContext.selectedE);
        press(FIRE);
        assertEquals(9, menuScreen());
        press(FIRE);
        waitForState(13);
        // the first player alone, with the stage's tools only and two minutes
        assertTeams(new int[][] {{0, 0, 1}});
        byte[] kit = GameContext.players[0].cellStates;
        assertEquals(-1, kit[4]);
        assertEquals(2, kit[0]);
        assertEquals(0, kit[14]);
        assertEquals(120, ((Integer) field(BattlePanel.class, "shotTimeLeft")).intValue());
        // a run that ends with 80 seconds left; the standings then call the next player
        GameContext.timers[0] = 80;
        winAndLeave();
        assertEquals(20, menuScreen());
        assertEquals(1, GameContext.selectedE);
        assertEquals(1, GameContext.rowTypes[0]);
        assertEquals(9, GameContext.rowTypes[1]);

        // after every player: a star for the fastest (all of them on a tie), then the next stage
        GameContext.timers[1] = -2;
        assertEquals(0, GameContext.countActive());
        assertEquals(2, GameContext.selectedE);
        GameContext.timers[2] = 95;
        assertEquals(0, GameContext.countActive());
        assertEquals(3, GameContext.selectedD);
        assertEquals(0, GameContext.selectedE);
        assertEquals(-1, GameContext.timers[2]);
        GameContext.timers = new int[] {50, 50, -2};
        assertEquals(1, GameContext.countActive());
        assertEquals("[1, 1, 1]", java.util.Arrays.toString(GameContext.counts));
    }

    /** Last: a versus match is left only by a rematch or, in the trial, the purchase screen. */
    @Test
    public void c_aCustomMatchStartsWithTheChosenTeamsAndOptions() throws Exception {
        // screen 3 item 0, then screen 4: slots human / computer level 2 / second human / none,
        // sides, units, 20 s turns, 15 min, 200 health, map 3, extra weapons
        modes(false, false, false, false);
        GameContext.refreshState();
        int[] types = {0, 5, 1, 9};
        int[] sides = {2, 0, 0, 1};
        int[] units = {3, 2, 1, 0};
        for (int i = 0; i < 4; i++) {
            GameContext.rowTypes[i] = types[i];
            GameContext.rowColors[i] = sides[i];
            GameContext.rowCounts[i] = units[i];
        }
        GameContext.shapeA = 1;
        GameContext.shapeB = 2;
        GameContext.shapeC = 2;
        GameContext.pageIndex = 3;
        GameContext.soundOn = true;
        Arena.stage = 0;
        startMatch();
        assertTeams(new int[][] {{0, 2, 3}, {5, 0, 2}, {1, 0, 1}});
        assertEquals(200, ((Sprite2) GameContext.players[1].pieces.elementAt(0)).value);
        assertEquals(20, ((Integer) field(BattlePanel.class, "shotTimeLeft")).intValue());
        assertEquals(900, BattlePanel.timeLimit);
        assertEquals(3, game.mainGameContext.arena.theme);
        assertEquals(GameContext.backdrop3, GameContext.backdrop);
    }
}
