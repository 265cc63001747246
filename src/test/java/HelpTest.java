/*
 * Opens help from the main menu's fourth entry, opens each of the nine topics in turn, and checks
 * each page's title, text, scrolling and return, and that no two topics share a page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class HelpTest extends GameHarness {
    @Test
    public void nineTopicsEachOpenTheirScrollingPageAndBackReturns() {
        toMainMenu();
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForCell("help", 17);
        Set<Integer> pages = new HashSet<>();
        for (int topic = 0; topic < 9; topic++) {
            // The topic's item is read from the help row's slots, starting at rowStart[17].
            int item = GameScreen.slotItems[GameScreen.rowStart[17] + topic];
            press(FIRE);
            waitForCell("topic page", 10);
            // the page shows the chosen topic's title and text
            assertEquals(GameScreen.itemSprite[item], GameScreen.cellSprite[10]);
            assertEquals(GameScreen.itemValue[item], GameScreen.itemSprite[21]);
            // The low 16 bits of the text sprite are collected, so a set of size 9 at the end
            // shows that every topic opened a different text.
            pages.add(GameScreen.itemSprite[21] & 0xffff);
            press(DOWN);
            int top = GameScreen.itemValue[21];
            // DOWN scrolls the page only when its line count exceeds rowHeight / 9; otherwise the
            // top stays at 0.
            assertEquals(GameScreen.itemCount[21] > GameScreen.rowHeight / 9, top > 0);
            press(UP);
            assertTrue(top == 0 || GameScreen.itemValue[21] < top);
            press(SOFT_RIGHT);
            waitForCell("help", 17);
            // Back leaves the cursor on the topic just read, so the DOWN that follows moves to the
            // next one.
            assertEquals(topic, GameScreen.cursorOffset);
            press(DOWN);
        }
        assertEquals(9, pages.size());
        press(SOFT_RIGHT);
        waitForCell("main menu", 0);
    }
}
