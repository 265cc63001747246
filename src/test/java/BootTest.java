/*
 * Boots through both logo states to the sound question, picks its third entry, and checks that
 * music is on and effects are off at the title before LEFT opens the main menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest extends GameHarness {
    @Test
    public void bootsThroughLogosAndSoundQuestionToTitleThenMenu() {
        waitUntil("first logo", () -> GameStateManager.currentState == GameStateManager.STATE_FIRST_LOGO);
        waitUntil("second logo", () -> GameStateManager.currentState == GameStateManager.STATE_SECOND_LOGO);
        waitForCell("sound question", 18);
        // off, effects only, music: the third entry turns music on
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);
        assertTrue(GameUtils.musicEnabled);
        assertFalse(GameUtils.sfxEnabled);
        press(LEFT);
        waitForCell("main menu", 0);
    }
}
