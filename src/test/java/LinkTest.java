/*
 * Starts the MIDlet with a JAD that sets a link address and records the text of every emulator
 * message. It then checks that the main menu's fifth entry, once confirmed, asks the device to
 * open that address, and that the MIDlet ends.
 */
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

public class LinkTest extends GameHarness {
    static final List<String> messages = new Vector<>();

    /** Shadows GameHarness.startMidlet: this JAD sets the link address to this machine. */
    @BeforeClass
    public static void startMidlet() {
        // The listener is added before the emulator starts, so no message is missed. A Vector is
        // synchronized, so its adds and the test's contains calls can safely come from different
        // threads.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/test/resources/link.jad", "Atlantis"});
    }

    @Test
    public void linkEntryHandsItsAddressToTheDeviceAndEndsTheMidlet() {
        toMainMenu();
        // the link entry sits just before exit
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForCell("link question", 8);
        press(FIRE);
        waitUntil("address handed to the device", () -> messages.contains(
                "MIDlet requests that the device handle the following URL: http://127.0.0.1:8080/"));
        waitUntil("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Atlantis));
    }
}
