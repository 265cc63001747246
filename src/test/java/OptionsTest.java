import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest extends GameHarness {
    static int vibrations;

    /** The sound setting as the game holds it, and whether a MIDI player is running. */
    static void assertSound(boolean music, boolean effects, boolean playing) {
        assertEquals(music, GameUtils.musicEnabled);
        assertEquals(effects, GameUtils.sfxEnabled);
        assertEquals(playing, GameUtils.currentPlayer != null && GameUtils.currentPlayer.getState() == Player.STARTED);
    }

    @Test
    public void soundCyclesAndVibrationTogglesFromOptionsTitleAndPlay() {
        // counts the device's vibrations; everything else goes to the emulator's own device
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations++;
                    }
                    return method.invoke(device, args);
                }));
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForCell("options", 2);
        // off, then effects only (the title tune still plays), music, and off again
        press(FIRE);
        assertSound(false, true, true);
        press(FIRE);
        assertSound(true, false, true);
        press(FIRE);
        assertSound(false, false, false);
        press(DOWN);
        press(FIRE);
        assertFalse(GameUtils.vibrationEnabled);
        press(FIRE);
        assertTrue(GameUtils.vibrationEnabled);
        assertEquals(1, vibrations);

        press(SOFT_RIGHT);
        waitForCell("main menu", 0);
        press(SOFT_RIGHT);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);
        press(Canvas.KEY_STAR);
        waitForCell("sound shortcut", 13);
        assertSound(false, true, true);
        press(Canvas.KEY_POUND);
        waitForCell("vibration shortcut", 14);
        assertFalse(GameUtils.vibrationEnabled);
        press(SOFT_LEFT);
        waitUntil("title", () -> GameStateManager.currentState == GameStateManager.STATE_TITLE);

        // new game, its story and map, then the tutorial's two opening hints over play
        press(FIRE);
        waitForCell("main menu", 0);
        press(FIRE);
        waitUntil("story", () -> GameStateManager.currentState == GameStateManager.STATE_INTRO);
        press(FIRE);
        waitUntil("map", () -> GameStateManager.currentState == GameStateManager.STATE_BOARD);
        press(FIRE);
        for (int hint = 0; hint < 2; hint++) {
            waitForCell("hint over play", 9);
            press(FIRE);
        }
        waitUntil("play", () -> ChainGame.state == 3 && GameScreen.cursor == -1);
        press(Canvas.KEY_STAR);
        waitForCell("sound shortcut in play", 13);
        assertSound(true, false, true);
        press(SOFT_LEFT);
        waitUntil("play", () -> ChainGame.state == 3 && GameScreen.cursor == -1);
        press(Canvas.KEY_POUND);
        waitForCell("vibration shortcut in play", 14);
        assertTrue(GameUtils.vibrationEnabled);
        assertEquals(2, vibrations);
        press(SOFT_LEFT);
        waitUntil("play", () -> ChainGame.state == 3 && GameScreen.cursor == -1);

        // the in-game menu holds the music while it is open and starts it again as play goes on;
        // effects only never plays the game's looping tune
        press(SOFT_RIGHT);
        waitForCell("in-game menu", 3);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertSound(false, false, false);
        press(FIRE);
        assertSound(false, true, false);
        press(FIRE);
        assertSound(true, false, false);
        press(UP);
        press(UP);
        press(FIRE);
        waitUntil("play", () -> ChainGame.state == 3 && GameScreen.cursor == -1);
        assertSound(true, false, true);
    }
}
