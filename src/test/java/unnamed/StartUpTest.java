package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, language panel and splash images, in the order a person meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {

    @Test
    public void a_soundPromptLoadsThePackageAndGoesOnToTheLanguagePanel() throws Exception {
        start();
        assertEquals(16, game.state);
        assertNotNull(GameContext.logo);
        press(RIGHT_SOFT);
        waitForState(7);
        assertTrue(GameContext.soundEnabled);
        // the four ids of the resource package loaded, and the loader is ready again
        assertEquals(2, GameEngine.scene.state);
    }

    @Test
    public void b_theChosenLanguagesTextsAreTheOnesLoaded() throws Exception {
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameContext.langIndex);
        press(FIRE);
        waitForState(4);
        // src/test/resources holds an Italian table that differs from the others at entry 9
        assertEquals(134, GameContext.texts.length);
        assertEquals("GIOCATORE SINGOLO", GameContext.texts[9]);
        // '#' in the selected entry is the MIDlet's version from app.jad
        assertEquals("2.0", GameContext.texts[3]);
    }

    @Test
    public void c_splashImagesAdvanceByKeyAndEveryThreeSeconds() throws Exception {
        assertEquals(0, ((Number) field(FrameTimer.class, "stage")).intValue());
        press(FIRE);
        assertEquals(1, ((Number) field(FrameTimer.class, "stage")).intValue());
        waitFor("the next image without a key", 5000, new Condition() {
            public boolean holds() throws Exception {
                return ((Number) field(FrameTimer.class, "stage")).intValue() == 2;
            }
        });
        waitForState(10);
        waitFor("the main menu", 10000, new Condition() {
            public boolean holds() throws Exception {
                return menuScreen() == 0;
            }
        });
    }

    @Test
    public void d_theMainMenusSixthEntryOpensTheChosenLanguagesLink() throws Exception {
        press(LEFT);
        assertEquals(5, ((Number) field(GameplayPanel.class, "menuIndex")).intValue());
        openLinkAndQuit("LINKURL_IT");
    }
}
