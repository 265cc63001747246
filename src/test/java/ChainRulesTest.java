/*
 * Each test changes the chain of the running level directly in the ball and item arrays while the
 * game thread is held. It then fires shots through the harness and asserts on the track count,
 * score, combo count, piece states or life bar. Before each test, freshRow empties the track and
 * waits for a new row, and letGo releases the thread after each one. That way every test starts
 * from a fresh row, whichever test ran before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a classic level rests on, played on a loaded level with the game thread held while
 * a test lays out the board, then let go to play it.
 */
public class ChainRulesTest extends GameHarness {
    @BeforeClass
    public static void play() {
        // level 2 keeps its colour pieces away from the top row the tests shoot at
        continueLevel(2, 0);
    }

    /** Takes the chains off the track, lets the next row come and holds the game. */
    @Before
    public void freshRow() {
        // The thread is held before any ball is removed, so the game loop does not move balls
        // while the loop below edits the shared array.
        hold();
        for (int i = ChainGame.ballCount - 1; i >= 0; i--) {
            if (ChainGame.balls[i].hasFlag(1)) {
                ChainGame.balls[i].remove();
            }
        }
        // With the track empty, draining the life bar is what brings the next row, as the last
        // test shows.
        ChainGame.lifeBar = 0;
        letGo();
        // The row counts as placed once ball 0 is on the track and its sortKey has moved past 0.
        waitUntil("a row on the track", () -> ChainGame.balls[0].hasFlag(1) && ChainGame.balls[0].sortKey > 0);
        hold();
    }

    /**
     * Sets the canvas's paused flag, then sleeps 300 ms so the game thread can come to rest before
     * a test touches the shared arrays.
     */
    private static void hold() {
        MainCanvas.paused = true;
        pause(300);
    }

    @After
    public void letGo() {
        MainCanvas.paused = false;
    }

    /** Gives the chain at the bottom of the pool these kinds from its tail, and a 12 at its head. */
    private static int chain(int... kinds) {
        int i = 1;
        for (int k : kinds) {
            ChainGame.balls[i++].kind = k;
        }
        while (ChainGame.balls[i].kind != 12) {
            ChainGame.balls[i++].kind = 5;
        }
        return i;
    }

    private static int onTrack() {
        int n = 0;
        for (int i = 0; i < ChainGame.ballCount; i++) {
            n += ChainGame.balls[i].hasFlag(1) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void threeOfAColourVanishScoreAndTheGapClosesIntoACombo() {
        // Balls 1 to 5 become 1, 2, 2, 1, 1. A shot of 2 at ball 2 makes three 2s with ball 3, and
        // all three vanish: the track loses two balls net (three out, one in) and the score rises
        // by 300. Ball 1 and balls 4 and 5 are then three 1s, so their joining gives the second
        // combo and removes at least three more.
        chain(1, 2, 2, 1, 1);
        int balls = onTrack();
        int score = ChainGame.totalScore;
        ChainGame.comboCount = 0;
        shoot(2, ChainGame.balls[2].posX, ChainGame.balls[2].posY);
        assertEquals(balls - 2, onTrack());
        assertEquals(score + 300, ChainGame.totalScore);
        assertEquals(1, ChainGame.comboCount);
        letGo();
        waitUntil("the two halves join and their three vanish", () -> ChainGame.comboCount == 2);
        assertTrue(onTrack() <= balls - 5);
        assertTrue(ChainGame.totalScore > score + 300);
    }

    @Test
    public void aShotThatMatchesTwoOrFewerJoinsTheChain() {
        // Balls 1 to 5 become 1, 2, 3, 1, 2, so a 4 shot at ball 3 matches no neighbour. It lands
        // on one side of ball 3 or the other, leaving the score and combo count unchanged.
        chain(1, 2, 3, 1, 2);
        int balls = onTrack();
        int score = ChainGame.totalScore;
        shoot(4, ChainGame.balls[3].posX, ChainGame.balls[3].posY);
        assertEquals(balls + 1, onTrack());
        assertTrue(ChainGame.balls[3].kind == 4 || ChainGame.balls[4].kind == 4);
        assertEquals(score, ChainGame.totalScore);
        assertEquals(0, ChainGame.comboCount);
    }

    @Test
    public void aShotBehindTheRearBallJoinsTheChainBehindIt() {
        // Balls 0 to 3 become 1, 2, 1, 2 once the rear is set to kind 1, so no three match and the
        // shot can only be inserted.
        chain(2, 1, 2);
        Ball rear = ChainGame.balls[0];
        rear.kind = 1;
        // The point is taken from the rear ball's segment origin plus Chunk's sample at its track
        // position less 682. The shot is aimed halfway between that point and the rear ball, so it
        // should land as the new ball 0.
        int behindX = (rear.segment.posX << 8) + Chunk.sample(rear.segment.kind, rear.trackPos - 682, 0) * 3;
        int behindY = (rear.segment.posY << 8) + Chunk.sample(rear.segment.kind, rear.trackPos - 682, 1) * 3;
        int balls = onTrack();
        shoot(3, (rear.posX + behindX) / 2, (rear.posY + behindY) / 2);
        assertEquals(balls + 1, onTrack());
        assertEquals(3, ChainGame.balls[0].kind);
        assertEquals(rear, ChainGame.balls[1]);
    }

    @Test(timeout = 20000)
    public void aShotOfAPiecesColourClearsItAndAnyOtherColourMisses() {
        // Takes the last colour piece (kind 200 or more) lower than row 100 that is not yet in
        // state 4, the state a matching shot leaves it in.
        Chunk piece = null;
        for (int i = 0; i < ChainGame.itemCount; i++) {
            if (ChainGame.items[i].kind >= 200 && ChainGame.items[i].posY > 100 && ChainGame.items[i].state != 4) {
                piece = ChainGame.items[i];
            }
        }
        int colour = piece.kind - 200;
        int x = (piece.posX << 8) + 1152;
        int y = (piece.posY << 8) + 1152;
        // a bomb's blast misses it as any other colour does
        Ball.spawnWithSpeed(35, ChainGame.ballCount, 0x2000, x, y, 2, 0);
        Ball.update();
        // colour + 1 wrapped modulo 6 is never the piece's own colour, so this shot only moves the
        // piece to state 3.
        shoot((colour + 1) % 6, x, y);
        assertEquals(3, piece.state);
        int sparks = ChainGame.sparkCounts[colour];
        int score = ChainGame.totalScore;
        ChainGame.comboCount = 0;
        // A shot of the piece's own colour clears it: state 4, one spark fewer for that colour,
        // and 500 points.
        shoot(colour, x, y);
        assertEquals(4, piece.state);
        assertEquals(sparks - 1, ChainGame.sparkCounts[colour]);
        assertEquals(score + 500, ChainGame.totalScore);
    }

    @Test
    public void aBigScoreDropsAnItemThatTakesEffectWhenTheBikeCatchesIt() {
        // Balls 1 to 4 are kind 1, so the 1 shot at ball 2 makes five of a colour on top of a
        // combo count of 5. That is enough to raise bestBonusTier from 0 to 1 and drop a ball
        // flagged 0x1000 with a kind from 21 to 33.
        chain(1, 1, 1, 1, 5);
        ChainGame.comboCount = 5;
        ChainGame.bestBonusTier = 0;
        shoot(1, ChainGame.balls[2].posX, ChainGame.balls[2].posY);
        Ball item = null;
        for (int i = 0; i < ChainGame.ballCount; i++) {
            if (ChainGame.balls[i].hasFlag(0x1000) && ChainGame.balls[i].kind >= 21 && ChainGame.balls[i].kind <= 33) {
                item = ChainGame.balls[i];
            }
        }
        assertEquals(1, ChainGame.bestBonusTier);
        // a points bonus, as a row sweep would go on clearing the next tests' rows
        item.kind = 33;
        // The item is set at rest 30 pixels above the bike, so the catch comes from the game loop
        // once the thread is let go.
        item.posX = ChainGame.player.posX;
        item.posY = ChainGame.player.posY - (30 << 8);
        item.velocity = 0;
        int caught = ChainGame.itemsCaught;
        letGo();
        waitUntil("the bike catches it", () -> ChainGame.itemsCaught == caught + 1);
    }

    @Test
    public void anEmptyLifeBarBringsTheNextRowAndRefillsWithTheLives() {
        // With two lives left and a life bar of 2, the bar runs out. At least seven more balls
        // come onto the track, and the bar refills to a value above maxLife + 30 and at most
        // maxLife + 40.
        ChainGame.player.lives = 2;
        int balls = onTrack();
        ChainGame.lifeBar = 2;
        letGo();
        waitUntil("the next row", () -> onTrack() >= balls + 7);
        assertTrue(ChainGame.lifeBar > ChainGame.maxLife + 40 - 10);
        assertTrue(ChainGame.lifeBar <= ChainGame.maxLife + 40);
    }
}
