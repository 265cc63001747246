/*
 * For each of the 111 level indexes, load calls setLevel and then updateStage until stage reaches
 * 6. The classic load must give a Chunk track from shooter to target whose starts and lengths join
 * end to end, a bike track of nonzero length, a bike segment and at least one colour piece. Levels
 * whose fourth levelData entry is not -1 are also loaded as story rounds, which must hold more
 * than three balls. Types 2 and 3 are loaded last and must reach the given item counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every level file loads in every mode it is played in, with the pieces the game needs.
 */
public class LevelDataTest extends GameHarness {
    private static void load(int type, int level) {
        ChainGame.setLevel(type, level);
        // Ten updateStage calls at most, so a load that never reaches stage 6 fails the assert
        // below instead of looping.
        for (int i = 0; i < 10 && ChainGame.stage < 6; i++) {
            ChainGame.updateStage();
        }
        assertEquals("level " + level + " type " + type, 6, ChainGame.stage);
    }

    @Test
    public void everyLevelLoadsWithItsTracks() {
        waitUntil("boot", () -> GameStateManager.currentState >= GameStateManager.STATE_SOUND_QUESTION);
        for (int level = 0; level < 111; level++) {
            ChainGame.mode = 0;
            load(0, level);
            String name = "level " + level;
            assertNotNull(name, ChainGame.shooter);
            assertSame(name, ChainGame.target, Chunk.findTarget());
            Chunk c = ChainGame.shooter;
            while (c.next != null) {
                assertEquals(name + " track is continuous", c.start + c.length, c.next.start);
                c = c.next;
            }
            assertSame(name, ChainGame.target, c);
            assertTrue(name + " has a bike track", Chunk.totalLength() > 0);
            assertNotNull(name, ChainGame.player.segment);
            int colours = 0;
            for (int i = 0; i < ChainGame.itemCount; i++) {
                colours += ChainGame.items[i].kind >= 200 ? 1 : 0;
            }
            assertTrue(name + " has colour pieces", colours > 0);
            if (ChainGame.levelData[level][3] != -1) {
                ChainGame.levelIndex = level;
                ChainGame.mode = 1;
                load(1, level);
                assertTrue("story round " + level + " has enemies", ChainGame.ballCount > 3);
                assertNotNull(ChainGame.player.segment);
            }
        }
        load(2, 0);
        load(3, 1);
        assertTrue(ChainGame.itemCount >= 19);
        load(3, 2);
        assertTrue(ChainGame.itemCount >= 93);
    }
}
