/*
 * Sets the row speed to 1536 so the game-over page comes quickly. Retry with FIRE reloads level
 * index 1 with the score set back from 5000 to 0. The second game over is quit with the right soft
 * key and confirmed, which leads to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameHarness {
    private static void rollToTheEnd() {
        waitUntil("a row", () -> ChainGame.balls[0].hasFlag(1));
        ChainGame.ballSpeed = 1536;
        waitUntil("the game-over page", () -> ChainGame.state == 127 && GameScreen.cursor == 19 && GameScreen.phase == 1);
    }

    @Test
    public void aBallAtTheEndOfTheTrackEndsTheLevelWithRetryOrQuit() {
        continueLevel(1, 0);
        ChainGame.totalScore = 5000;
        rollToTheEnd();
        press(FIRE);
        waitUntil("the level again", () -> ChainGame.state == 127 && GameScreen.cursor == 7 && GameScreen.phase == 1);
        assertEquals(1, ChainGame.levelIndex);
        assertEquals(0, ChainGame.totalScore);
        press(FIRE);
        rollToTheEnd();
        press(SOFT_RIGHT);
        waitForCell("are you sure", 8);
        press(FIRE);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);
    }
}
