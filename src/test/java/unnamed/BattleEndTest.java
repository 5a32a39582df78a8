package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Test;

/** The end of a round, in a MIDlet of its own: the trial edition cannot go back to a match. */
public class BattleEndTest {

    @Test
    public void theRoundEndsWhenOneSideIsLeftAndTheTrialLeadsToThePurchaseScreen() throws Exception {
        BattleTest.startQuickMatch(BattleTest.SEED);
        // the whole computer team goes into the water, where the game drowns it
        LevelLayout cpu = GameContext.teams[1];
        for (int i = 0; i < cpu.units.size(); i++) {
            ((Sprite2) cpu.units.elementAt(i)).body.position.y = Arena.waterLevel + 20 << 12;
        }
        press(UP);
        waitFor("the round's end", 20000, new Condition() {
            public boolean holds() {
                return game.state != 13;
            }
        });
        // one side left: a decided round; the trial shows no result but the purchase screen
        assertEquals(2, game.mainBattleScreen.roundResult);
        waitForState(10);
        assertFalse(GameScreen.battleActive);
        assertEquals(120, menuScreen());
    }
}
