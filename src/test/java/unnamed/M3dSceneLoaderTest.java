/*
 * Drives M3dSceneLoader on its own, outside the game's loop. configured() builds a loader,
 * registers it as GameEngine.scene and requires init to return 0. Each test then starts a list of
 * ids and steps update(). The loader stays in state 6 while loading and reaches state 2 when done,
 * a read-chunk command in the list sets fullyLoaded, and an id absent from the file makes update
 * return -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class M3dSceneLoaderTest {

    /** IDS: the ids the sound prompt loads. */
    private static final long[] IDS = { 19688124885L, 18029743922670L, 31656335596974L, 43496349344522L };
    /** The handler command that reads the package into memory, a chunk a step. */
    private static final long READ_CHUNK = (-1L << 32) | 1;

    private M3dSceneLoader configured() {
        M3dSceneLoader loader = new M3dSceneLoader();
        // The loader is registered as the engine's scene and visibilityChanged is cleared before
        // init runs.
        GameEngine.scene = loader;
        GameEngine.visibilityChanged = false;
        assertEquals(0, loader.init(14555, 7, 16384, "Worms2007"));
        return loader;
    }

    @Test
    public void loadsTheFourIdsOfTheSoundPromptAndIsReadyAgain() {
        M3dSceneLoader loader = configured();
        assertEquals(0, loader.start(IDS));
        assertEquals(6, loader.state);
        // Each update takes one id of the list: four ids, four calls returning 0, and then state
        // 2.
        for (int i = 0; i < 4; i++) {
            assertEquals(0, loader.update());
        }
        assertEquals(2, loader.state);
        // ready again: a second list is accepted
        assertEquals(0, loader.start(new long[] { IDS[2] }));
    }

    @Test
    public void thePackageIsReadIntoMemoryAfterAnEntryWasReadFromTheFile() throws Exception {
        M3dSceneLoader loader = configured();
        loader.start(new long[] { IDS[0], READ_CHUNK, IDS[1] });
        // The loop runs until the state leaves 6 rather than for a fixed count, because the
        // chunked read can take more than one step.
        while (loader.state == 6) {
            assertEquals(0, loader.update());
        }
        assertTrue((Boolean) Phone.field(loader, "fullyLoaded"));
    }

    @Test
    public void anIdMissingFromTheFileMakesUpdateReportFailure() {
        M3dSceneLoader loader = configured();
        long wrongId = (4L << 32) | 0x12345678L;
        loader.start(new long[] { wrongId });
        assertEquals(-1, loader.update());
        // After the failure the loader stays in its loading state and does not go back to 2.
        assertEquals(6, loader.state);
    }
}
