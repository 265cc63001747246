import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test class in MicroEmulator's headless host, in this JVM, with the
 * record store in memory, and plays keys to its canvas through the emulator's display, as a
 * player's keys arrive.
 */
public abstract class GameHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    @BeforeClass
    public static void startMidlet() {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "atlantis.jad", "Atlantis"});
    }

    /** Boots, answers the sound question with its first entry, off, and waits for the title. */
    static void toTitle() {
        waitForCell("sound question", 18);
        press(FIRE);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);
    }

    static void toMainMenu() {
        toTitle();
        press(FIRE);
        waitForCell("main menu", 0);
    }

    /**
     * Boots with the sound off, keeps progress at a classic level in the record store as the game
     * saves it, and continues from the main menu past the level's title card into play.
     */
    static void continueLevel(int level, int mode) {
        toTitle();
        ChainGame.levelIndex = level;
        ChainGame.mode = (byte) mode;
        GameUtils.saveGame();
        press(FIRE);
        waitForCell("main menu", 0);
        press(FIRE);
        waitForCell("continue or new game", 1);
        press(FIRE);
        waitUntil("title card", () -> ChainGame.state == 127 && GameScreen.cursor == 7 && GameScreen.phase == 1);
        press(FIRE);
        waitUntil("play", () -> ChainGame.state == 3);
    }

    /**
     * A shot of this kind fired straight up from 8 pixels under the point, as Bike fires one,
     * and three frames of the balls' update, while the game thread is held.
     */
    static void shoot(int kind, int x, int y) {
        Ball.spawnFull(kind, ChainGame.ballCount, 0x400, x, y + (8 << 8), 2, 1920, 0, 90, true);
        for (int i = 0; i < 3; i++) {
            Ball.update();
        }
    }

    /**
     * Holds a key for two frames, as a finger does, then lets it go, on the same display: a key
     * that ends the MIDlet leaves the emulator with no display to ask for.
     */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        waitFrames(3);
        display.keyReleased(key);
        waitFrames(1);
    }

    /**
     * Waits for the game loop to start this many frames, or for the MIDlet to end. A key event
     * reaches the canvas before the paint of the first frame started after it, so the second
     * frame reads it, and once the third starts the second has handled it.
     */
    static void waitFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            long frame = MainCanvas.frameStartTime;
            waitUntil("the next frame", () -> MainCanvas.frameStartTime != frame
                    || !(MIDletBridge.getCurrentMIDlet() instanceof Atlantis));
        }
    }

    /** Waits until the menu shows this cell and takes keys. */
    static void waitForCell(String what, int cell) {
        waitUntil(what, () -> GameScreen.cursor == cell && GameScreen.phase == 1);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
