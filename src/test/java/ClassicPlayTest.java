/*
 * Plays classic level 1 and waits for a row to appear and roll forward. It then rides the bike
 * right, checks that DOWN swaps the front and rear wheel kinds, and checks that UP fires one shot.
 * After the shot, the rear wheel's kind moves to the front and the life bar drops below its
 * maximum.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ClassicPlayTest extends GameHarness {
    @Test
    public void rowsRollWhileTheBikeRidesShootsAndSwapsWheels() {
        continueLevel(1, 0);
        waitUntil("a row on the track", () -> ChainGame.ballCount > 3 && ChainGame.balls[0].hasFlag(1));
        int tail = ChainGame.balls[0].sortKey;
        waitUntil("the row rolls", () -> ChainGame.balls[0].sortKey > tail + 682);

        int x = ChainGame.player.posX;
        // The key is held through the display rather than pressed, so the bike keeps riding over
        // as many frames as the wait takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        waitUntil("the bike rides right", () -> ChainGame.player.posX > x + 2048);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);

        int front = ChainGame.player.frontWheel.kind;
        int rear = ChainGame.player.rearWheel.kind;
        press(DOWN);
        assertEquals(rear, ChainGame.player.frontWheel.kind);
        assertEquals(front, ChainGame.player.rearWheel.kind);

        int shots = ChainGame.shotsFired;
        press(UP);
        assertEquals(shots + 1, ChainGame.shotsFired);
        waitUntil("the rear wheel moves up", () -> ChainGame.player.frontWheel.kind == front);
        assertTrue(ChainGame.lifeBar < ChainGame.maxLife);
    }
}
