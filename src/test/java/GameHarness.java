import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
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

    /**
     * Holds a key for two frames, as a finger does, then lets it go. A game slowed down by a busy
     * machine still gets its two frames before the key goes up.
     */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        long start = System.currentTimeMillis();
        long frame = GameScreen2.frameStartTime;
        int frames = 0;
        while (System.currentTimeMillis() - start < 250 || frames < 2 && System.currentTimeMillis() - start < 2000) {
            pause(10);
            if (GameScreen2.frameStartTime != frame) {
                frame = GameScreen2.frameStartTime;
                frames++;
            }
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        pause(150);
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
