/*
 * Turns music on at the sound question, saves level index 12 and continues into play. It then
 * drives the in-game menu by key: it turns music and vibration off, visits help and restarts the
 * level. Next it opens the menu by hiding the canvas behind a Form and by pausing the MIDlet, and
 * finally quits to the title. music(track) is the check throughout: the given track is current and
 * its player is in the STARTED state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu, opened by the right soft key and by hiding the game. */
public class InGameMenuTest extends GameHarness {
    private static boolean music(int track) {
        return GameUtils.currentTrack == track && GameUtils.currentPlayer != null &&
                GameUtils.currentPlayer.getState() == Player.STARTED;
    }

    private static void menu() {
        waitUntil("in-game menu", () -> ChainGame.state == 127 && GameScreen.cursor == 3 && GameScreen.phase == 1);
    }

    /** Leaves the menu or the level's name for play and its music. */
    private static void play() {
        press(FIRE);
        waitUntil("play with music", () -> ChainGame.state == 3 && music(1));
    }

    private static void confirm(String what) {
        press(FIRE);
        waitUntil(what, () -> GameScreen.cursor == 8 && GameScreen.phase == 1);
        press(FIRE);
    }

    private static void hideAndShow(int track) {
        // Showing another displayable takes the canvas off screen. The wait needs the game paused
        // and the track stopped before the canvas is shown again.
        Display.getDisplay(Atlantis.sInstance).setCurrent(new Form("call"));
        waitUntil("hidden, music stops", () -> MainCanvas.paused && !music(track));
        Display.getDisplay(Atlantis.sInstance).setCurrent(MainCanvas.instance);
    }

    @Test
    public void opensOnTheSoftKeyAndOnHiding() throws Exception {
        waitForCell("sound question", 18);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);
        press(FIRE);
        waitForCell("main menu", 0);
        ChainGame.levelIndex = 12;
        GameUtils.saveGame();
        press(FIRE);
        waitForCell("continue", 1);
        press(FIRE);
        waitForCell("level name", 7);
        play();
        press(SOFT_RIGHT);
        menu();
        assertFalse(music(1));
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        // Both flags must end false after the moves above.
        assertEquals("false false", GameUtils.musicEnabled + " " + GameUtils.vibrationEnabled);
        press(UP);
        press(LEFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForCell("help", 17);
        press(SOFT_RIGHT);
        menu();
        press(UP);
        press(UP);
        press(UP);
        confirm("restart?");
        waitUntil("restarted", () -> MainCanvas.state == 3 && GameScreen.cursor == 7 && GameScreen.phase == 1);
        play();

        hideAndShow(1);
        menu();
        play();
        // pauseApp stops the music at once, and startApp brings back the in-game menu rather than
        // play.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(music(1));
        MIDletBridge.getMIDletAccess().startApp();
        menu();
        play();

        press(SOFT_RIGHT);
        menu();
        press(UP);
        confirm("quit?");
        // Quitting lands on the main menu's cell 0 with track 0 playing.
        waitUntil("title music", () -> GameScreen.cursor == 0 && GameScreen.phase == 1 && music(0));
        // where hiding opens no menu, showing again plays the music on
        hideAndShow(0);
        waitUntil("title music again", () -> music(0));
    }
}
