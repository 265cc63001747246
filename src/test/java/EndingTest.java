/*
 * Saves level index 110 and continues it into play. Once play has run more than five ticks, it
 * ends the level with changeState(2). FIRE then walks through results, shop, the badge intro and
 * the ending. The badge is recognised by label id 322 + 9 and text id 332 + 9, and the test waits
 * for the ending to scroll on its own back to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The end of the last level: its badge text, the ending, the title. */
public class EndingTest extends GameHarness {
    @Test
    public void lastLevelLeadsThroughBadgeAndEndingToTitle() {
        toMainMenu();
        ChainGame.levelIndex = 110;
        GameUtils.saveGame();
        press(FIRE);
        waitForCell("continue", 1);
        press(FIRE);
        waitUntil("level 111", () -> MainCanvas.state == 3 && GameScreen.cursor == 7 && GameScreen.phase == 1);
        press(FIRE);
        waitUntil("play", () -> ChainGame.state == 3 && MainCanvas.stateTicks > 5);
        // as a cleared board does
        ChainGame.changeState(2);
        waitForCell("results", 5);
        press(FIRE);
        waitForCell("shop", 12);
        press(FIRE);
        waitUntil("badge 9", () -> GameStateManager.currentState == GameStateManager.STATE_INTRO &&
                GameStateManager.labelId == 322 + 9 && GameStateManager.textId == 332 + 9);
        press(FIRE);
        waitUntil("ending scrolls by itself", () ->
                GameStateManager.currentState == GameStateManager.STATE_ENDING && GameStateManager.rowIndex >= 1);
        // the JAD's name (8 letters) in the text's first 32 cells, its version (5) in the last 6
        int start = GameUtils.textOffsets[GameStateManager.textId];
        int end = GameUtils.textOffsets[GameStateManager.textId + 1];
        int name = 0;
        int version = 0;
        for (int i = 0; i < 32; i++) {
            // Counts cells other than the value 141 in the text's first 32 cells and, for i below
            // 6, in its last six cells. Those two counts are compared with the name's 8 letters
            // and the version's 5.
            name += GameUtils.textData[start + i] != (byte) 141 ? 1 : 0;
            version += i < 6 && GameUtils.textData[end - 6 + i] != (byte) 141 ? 1 : 0;
        }
        assertEquals("8 5", name + " " + version);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);
    }
}
