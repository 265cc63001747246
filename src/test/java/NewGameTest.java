/*
 * Plays a fresh game from the main menu by key presses, checking each state in turn: the intro's
 * row cursor, the board, the tutorial's two hints (cell 9, item sprite 184 then 185), skipping the
 * tutorial through its offer and shop, and reaching level 1 in mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHarness {
    @Test
    public void aNewGameTellsItsIntroShowsTheMapAndTeachesTheTutorialWhichCanBeSkipped() {
        toMainMenu();
        press(FIRE);
        waitUntil("intro", () -> GameStateManager.currentState == GameStateManager.STATE_INTRO);
        assertTrue(GameStateManager.rowCount > 2);
        press(DOWN);
        assertTrue(GameStateManager.rowIndex > 0);
        press(UP);
        // After one DOWN, two UPs must still leave the cursor on the first row.
        press(UP);
        assertEquals(0, GameStateManager.rowIndex);
        press(FIRE);
        waitUntil("map", () -> GameStateManager.currentState == GameStateManager.STATE_BOARD);
        press(FIRE);
        waitUntil("first hint", () -> ChainGame.isTutorial && GameScreen.cursor == 9 && GameScreen.phase == 1);
        assertEquals(184, GameScreen.itemSprite[21]);
        press(FIRE);
        waitUntil("play", () -> ChainGame.state == 3);
        waitForCell("second hint", 9);
        assertEquals(185, GameScreen.itemSprite[21]);
        // SOFT_RIGHT during the second hint brings up the skip offer.
        press(SOFT_RIGHT);
        waitForCell("skip offer", 25);
        press(FIRE);
        waitForCell("shop", 12);
        press(FIRE);
        waitUntil("map", () -> GameStateManager.currentState == GameStateManager.STATE_BOARD);
        press(FIRE);
        waitUntil("level 1", () -> ChainGame.state == 127 && GameScreen.cursor == 7 && ChainGame.levelIndex == 1);
        assertEquals(0, ChainGame.mode);
    }
}
