import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level select, and practice of the chosen level and the reached ones after it. */
public class LevelSelectTest extends GameHarness {
    @Test
    public void chosenLevelPlaysAsPracticeThenTheNextReachedOne() throws Exception {
        toMainMenu();
        ChainGame.levelIndex = 12;
        GameUtils.saveGame();
        String save = GameUtils.saveText;
        press(DOWN);
        press(FIRE);
        waitForCell("level select", 20);
        assertEquals("0 8", page());
        press(RIGHT);
        assertEquals("8 5", page());
        press(RIGHT);
        press(LEFT);
        assertEquals("0 8", page());
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitUntil("level 12", () -> MainCanvas.state == 3 && GameScreen.cursor == 7 && GameScreen.phase == 1);
        assertEquals(11, ChainGame.levelNumber);
        endLevel();
        waitUntil("map", () -> GameStateManager.currentState == GameStateManager.STATE_BOARD);
        press(FIRE);
        waitUntil("level 13", () -> MainCanvas.state == 3 && ChainGame.levelNumber == 12 && GameScreen.cursor == 7);
        endLevel();
        waitForCell("next level locked", 21);
        press(FIRE);
        waitUntil("title", () -> MainCanvas.state == 2 && GameScreen.cursor == 0 && !ChainGame.levelSelectPlay);
        assertEquals(save, new String(RecordStore.openRecordStore("ASPstore", false).getRecord(1)));
    }

    /** First level of the page and its number of entries. */
    private static String page() {
        return GameScreen.pageOffset + " " + (GameScreen.rowStart[21] - GameScreen.rowStart[20]);
    }

    /** From the level's name into play, then ends it as a cleared board does and closes the results. */
    private static void endLevel() {
        waitUntil("name", () -> GameScreen.phase == 1);
        press(FIRE);
        waitUntil("play", () -> ChainGame.state == 3 && MainCanvas.stateTicks > 5);
        ChainGame.changeState(2);
        waitForCell("results", 5);
        press(FIRE);
    }
}
