/*
 * Opens the exit question from the title with the right soft key and backs out with the same key.
 * From the main menu's fifth entry, it declines once and checks that no save exists. It then
 * accepts with the left soft key: a save appears, the goodbye cell shows, and the MIDlet ends with
 * the canvas in EXIT_STATE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitAsksThenNoReturnsAndYesSavesAndEndsTheMidlet() {
        toTitle();
        press(SOFT_RIGHT);
        waitForCell("exit question from the title", 15);
        press(SOFT_RIGHT);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);
        press(FIRE);
        waitForCell("main menu", 0);
        // exit is the fifth entry: without the JAD's link address there is no link entry
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForCell("exit question", 15);
        press(SOFT_RIGHT);
        waitForCell("main menu", 0);
        assertFalse(GameUtils.hasSave());
        press(FIRE);
        waitForCell("exit question", 15);
        press(SOFT_LEFT);
        waitUntil("goodbye", () -> GameScreen.cursor == 23);
        assertTrue(GameUtils.hasSave());
        waitUntil("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Atlantis));
        assertEquals(MainCanvas.EXIT_STATE, MainCanvas.state);
    }
}
