/*
 * Checks enemy behaviour in level 5 by pausing the canvas, removing every ball flagged 0x4000 and
 * placing enemies by hand, then unpausing and firing: one that moves off the right edge wraps to
 * negative x, a shot kind 36 becomes two of kind 41, kind 46 leaves one coin of kind 34, and a
 * kind 35 bomb also clears a kind 38 twenty pixels away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryRoundTest extends GameHarness {
    /**
     * Counts balls of a kind, scanning only the first ballCount slots.
     */
    private static int count(int kind) {
        int n = 0;
        for (int i = 0; i < ChainGame.ballCount; i++) {
            n += ChainGame.balls[i].kind == kind ? 1 : 0;
        }
        return n;
    }

    private static void hold() {
        MainCanvas.paused = true;
        pause(300);
    }

    /** Fires the front wheel once it is back from the last shot. */
    private static void fire() {
        waitUntil("a loaded wheel", () -> ChainGame.player.frontWheel.kind == 17);
        press(UP);
    }

    /** An enemy standing still, the given pixels above the bike. */
    private static void enemy(int kind, int dx, int above) {
        // Positions carry eight fraction bits, so pixel offsets are shifted left by 8 before they
        // are added.
        Ball.spawnFull(kind, ChainGame.ballCount, 0x4000, ChainGame.player.posX + (dx << 8),
                ChainGame.player.posY - (above << 8), 2, 0, 0, 0, true);
    }

    @Test
    public void enemiesWrapSplitWhenShotLeaveCoinsAndBombsBlastTheirNeighbours() {
        continueLevel(5, 1);
        waitUntil("enemies", () -> ChainGame.enemiesLaunched > 0);
        hold();
        for (int i = ChainGame.ballCount - 1; i >= 0; i--) {
            if (ChainGame.balls[i].hasFlag(0x4000)) {
                ChainGame.balls[i].remove();
            }
        }
        ChainGame.enemiesLaunched = 99;
        // The start is (width + 8) << 8 minus 10, since + binds before <<; with an x speed of 256,
        // one Ball.update takes it past the edge.
        Ball.spawnFull(37, ChainGame.ballCount, 0x4000, (MainCanvas.width + 8 << 8) - 10, 2560, 2, 256, 0, 0, true);
        Ball wrapping = ChainGame.balls[ChainGame.ballCount - 1];
        Ball.update();
        assertTrue(wrapping.posX < 0);

        enemy(36, 0, 40);
        MainCanvas.paused = false;
        fire();
        waitUntil("two smaller enemies", () -> count(41) == 2 && count(36) == 0);

        hold();
        for (int i = ChainGame.ballCount - 1; i >= 0; i--) {
            if (ChainGame.balls[i].kind == 41) {
                ChainGame.balls[i].remove();
            }
        }
        enemy(46, 0, 40);
        MainCanvas.paused = false;
        fire();
        waitUntil("a falling coin", () -> count(46) == 0 && count(34) == 1);

        hold();
        enemy(35, 0, 40);
        enemy(38, 20, 40);
        MainCanvas.paused = false;
        fire();
        waitUntil("the bomb goes off", () -> ChainGame.bombCount == 1);
        waitUntil("its neighbour goes with it", () -> count(38) == 0);
        assertEquals(1, count(37));
    }
}
