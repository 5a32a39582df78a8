package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuTest.tap;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Sound on and off in the settings. The name editor and the weapon table are locked in the trial;
 * PurchaseTest edits them once the full game is bought.
 */
public class SettingsTest {

    @Test
    public void soundOnAndOffStartsAndStopsTheMusic() throws Exception {
        startToMenu(LEFT_SOFT);
        final SoundManager sound = game.mainGameContext.soundManager;
        assertFalse(GameContext.soundEnabled);
        Thread.sleep(500);
        assertEquals(-1, sound.playingIndexOf());
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertTrue(GameContext.soundEnabled);
        assertEquals(5, sound.playingIndexOf());
        tap(FIRE);
        assertFalse(GameContext.soundEnabled);
        assertEquals(-1, sound.playingIndexOf());
        // the menu does not start it again
        Thread.sleep(500);
        assertEquals(-1, sound.playingIndexOf());
    }
}
