/*
 * Continues level 2 from a save and plays it to level 3, checking the saved text along the way.
 * The board is cleared while the game thread is held, and the story round is ended by popping
 * every ball flagged 0x4000. The shop is then tried with a bonus of 250 before the map leads on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest extends GameHarness {
    /**
     * Reads record 1 of the store as text. The asserts read it as comma-separated values starting
     * with score, level index and mode, for example score then ",3,0,150,1," for level 3, mode 0,
     * bonus 150 and trail level 1.
     */
    private static String saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ASPstore", false);
        String text = new String(store.getRecord(1));
        store.closeRecordStore();
        return text;
    }

    /** Clears the chain down to its head and every colour piece with shots of its colour. */
    private static void clearTheBoard() {
        MainCanvas.paused = true;
        pause(300);
        // Removes every on-track ball except those of kind 12, so the chain keeps its head.
        for (int i = ChainGame.ballCount - 1; i >= 0; i--) {
            if (ChainGame.balls[i].hasFlag(1) && ChainGame.balls[i].kind != 12) {
                ChainGame.balls[i].remove();
            }
        }
        for (int i = 0; i < ChainGame.itemCount; i++) {
            Chunk piece = ChainGame.items[i];
            // Fires up to two shots of the piece's own colour at it; the loop stops early once the
            // piece's kind is below 200.
            for (int shot = 0; shot < 2 && piece.kind >= 200; shot++) {
                shoot(piece.kind - 200, (piece.posX << 8) + 1152, (piece.posY << 8) + 1152);
            }
        }
        MainCanvas.paused = false;
    }

    @Test
    public void aClearedLevelGoesThroughResultsStoryRoundShopAndMapToTheNext() throws Exception {
        continueLevel(2, 0);
        waitUntil("a row", () -> ChainGame.balls[0].hasFlag(1));
        clearTheBoard();
        waitUntil("results", () -> ChainGame.state == 127 && GameScreen.cursor == 5 && GameScreen.phase == 1);
        press(FIRE);
        waitUntil("story round", () -> ChainGame.mode == 1 && ChainGame.state == 127 && GameScreen.cursor == 7 && GameScreen.phase == 1);
        assertTrue(saved().startsWith(ChainGame.totalScore + ",2,1,"));
        press(FIRE);
        // the first story round explains itself
        waitForCell("story hint", 9);
        press(FIRE);
        waitUntil("enemies", () -> ChainGame.state == 3 && ChainGame.enemiesLaunched > 0);
        MainCanvas.paused = true;
        pause(300);
        // Balls are popped from the end of the array, after enemiesLaunched is set to 99.
        ChainGame.enemiesLaunched = 99;
        for (int i = ChainGame.ballCount - 1; i >= 0; i--) {
            if (ChainGame.balls[i].hasFlag(0x4000)) {
                ChainGame.popBallEffect(i, true);
            }
        }
        ChainGame.player.bonus = 250;
        MainCanvas.paused = false;
        waitUntil("story results", () -> ChainGame.state == 127 && GameScreen.cursor == 5 && GameScreen.phase == 1);
        press(FIRE);
        waitUntil("shop", () -> ChainGame.mode == 2 && GameScreen.cursor == 12 && GameScreen.phase == 1);
        // One step right takes the first step for 100 of the 250 bonus, leaving 150. The second
        // step costs 300, so it is refused, and LEFT gives the 100 back. The final RIGHT and FIRE
        // keep the first step: trail level 1 and a bonus of 150.
        press(RIGHT);
        assertEquals(150, GameScreen.itemCount[14]);
        // the second step costs 300: refused
        press(RIGHT);
        assertEquals(150, GameScreen.itemCount[14]);
        assertEquals(1, GameScreen.itemCount[35]);
        press(LEFT);
        assertEquals(250, GameScreen.itemCount[14]);
        press(RIGHT);
        press(FIRE);
        waitUntil("map", () -> GameStateManager.currentState == GameStateManager.STATE_BOARD);
        assertEquals(1, ChainGame.player.trailLevel);
        assertEquals(150, ChainGame.player.bonus);
        press(FIRE);
        waitUntil("next level", () -> ChainGame.state == 127 && GameScreen.cursor == 7 && ChainGame.mode == 0);
        assertEquals(3, ChainGame.levelIndex);
        assertTrue(saved().startsWith(ChainGame.totalScore + ",3,0,150,1,"));
    }
}
