import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu's first entry, with a save and without one. */
public class ContinueTest extends GameHarness {
    @Test
    public void continuesTheSaveOrStartsANewGameWithoutOne() throws Exception {
        toMainMenu();
        // saved before the story round of level 14; the game keeps level and mode as it boots
        ChainGame.levelIndex = 13;
        ChainGame.mode = 1;
        ChainGame.totalScore = 4321;
        ChainGame.player.bonus = 77;
        ChainGame.player.lives = 3;
        GameUtils.saveGame();
        ChainGame.totalScore = ChainGame.player.bonus = ChainGame.player.lives = 0;
        press(FIRE);
        waitForCell("continue or new game", 1);
        press(FIRE);
        waitUntil("saved round", () -> MainCanvas.state == 3 && GameScreen.cursor == 7 && GameScreen.phase == 1);
        assertEquals("story 13 4321 77 3", (ChainGame.levelType == 1 ? "story " : "") + ChainGame.levelNumber + " " +
                ChainGame.totalScore + " " + ChainGame.player.bonus + " " + ChainGame.player.lives);
        press(FIRE);
        waitUntil("play", () -> ChainGame.state == 3);
        // quit through the in-game menu's last entry, then lose the save
        press(SOFT_RIGHT);
        waitForCell("in-game menu", 3);
        press(UP);
        press(FIRE);
        waitForCell("quit?", 8);
        press(FIRE);
        waitUntil("main menu", () -> MainCanvas.state == 2 && GameScreen.cursor == 0 && GameScreen.phase == 1);
        RecordStore.deleteRecordStore("ASPstore");
        press(FIRE);
        waitUntil("new game or the offer",
                () -> GameScreen.cursor == 1 || GameStateManager.currentState == GameStateManager.STATE_INTRO);
        assertEquals(-1, GameScreen.cursor);
        assertEquals(-1, ChainGame.levelIndex);
    }
}
