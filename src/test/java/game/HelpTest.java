package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chess.core.res.ResourceBank;
import chess.game.StringTable;

/**
 * 游戏帮助 and 关于 from 更多选项, and 游戏帮助 from the in-game menu. On the rotated screen 8 and 2
 * change the topic, 4 and 6 scroll.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {
    private static GameScreen2 menus;

    @BeforeClass
    public static void boot() throws Exception {
        // Key -7 answers the sound question with sound off.
        Host.start(-7);
        menus = Host.menus();
    }

    private static int scrollTop() throws Exception {
        return (Integer) Host.field(menus, "scrollTop");
    }

    private static int topic() throws Exception {
        return (Integer) Host.field(menus, "selectedItem");
    }

    /** The text table shown now, checked against bank rsr entry 13 + topic. */
    private static void showsTable(int topic) throws Exception {
        assertEquals(topic, topic());
        StringTable[] items = (StringTable[]) Host.field(menus, "items");
        assertNotNull("help text not loaded", items);
        assertEquals(7, items.length);
        // The expected table is read straight from the bank, not through the screen.
        StringTable expected = new StringTable(new ResourceBank("rsr", 0, 0).read(13 + topic));
        assertEquals(expected.count, items[topic].count);
        assertEquals(expected.count, Host.field(menus, "listLength"));
        for (int i = 0; i < expected.count; i++) {
            assertEquals(expected.getString(i), items[topic].getString(i));
        }
    }

    @Test
    public void a_helpTopicsChangeScrollAndGoBack() throws Exception {
        // Four steps down from the top row reach 更多选项.
        Host.keys(52, 52, 52, 52, -6);          // 更多选项
        Host.enter("more options", 17);
        Host.keys(52, -6);                      // 游戏帮助
        Host.enter("help", 3);
        showsTable(0);
        assertEquals(0, scrollTop());

        Host.keys(52);                          // scroll down one line
        assertEquals(1, scrollTop());
        Host.keys(54, 54);                      // up, and up again stops at the top
        assertEquals(0, scrollTop());
        int lines = (Integer) Host.field(menus, "listLength");
        for (int i = 0; i < lines; i++) {
            Host.keys(52);
        }
        // Scrolling stops at listLength - 10, so a page holds ten lines. More presses than lines
        // must still end there. This needs topic 0 to be longer than a page.
        assertEquals("the last page stays full", lines - 10, scrollTop());

        Host.keys(56);                          // next topic, from its top
        showsTable(1);
        assertEquals(0, scrollTop());
        // Topics wrap: two steps back from 1 land on 5. Only tables 0 to 5 are help topics; 6
        // belongs to 关于.
        Host.keys(50, 50);                      // back past the first topic to the last help topic
        showsTable(5);
        Host.keys(56);
        showsTable(0);

        Host.keys(-7);
        Host.enter("more options", 17);
        // The text tables are dropped on leaving, not kept for the next visit.
        assertNull("help text kept after leaving", Host.field(menus, "items"));
    }

    @Test
    public void b_aboutShowsTheLastTable() throws Exception {
        // Two steps, because the submenu cursor is back on row 0.
        Host.keys(52, 52, -6);                  // 关于 (the submenu starts on row 0 again)
        Host.enter("about", 19);
        showsTable(6);
        assertEquals("【关于】", ((StringTable[]) Host.field(menus, "items"))[6].getString(0));
        Host.keys(56, 50, 52);                  // no topic change here; scrolling works
        assertEquals(6, topic());
        assertEquals(1, scrollTop());
        Host.keys(-7);
        Host.enter("more options", 17);
        Host.keys(-7);
        Host.enter("main menu", 2);
    }

    @Test
    public void c_helpFromTheGameMenuReturnsToTheGame() throws Exception {
        GameScreen game = Host.board();
        Host.keys(-5);                          // 自由模式
        Host.enter("free game setup", 9);
        Host.keys(-5);
        Host.waitFor("the player's turn", () -> GameScreen2.currentMode == 6 && game.state == 50);
        Host.keys(-6);
        Host.frames(3);
        assertEquals("the in-game menu stays open", 6, game.state);
        Host.keys(52, 52, 52, 52, -6);          // 游戏帮助
        Host.enter("help", 3);
        showsTable(0);
        Host.keys(-7);
        // Leaving help returns to the game with its menu still open (state 6), not straight to
        // play.
        Host.waitFor("the game", () -> GameScreen2.currentMode == 6);
        Host.frames(3);
        assertEquals(6, game.state);
        Host.keys(-7);                          // the menu closes; play goes on
        Host.waitFor("the player's turn", () -> game.state == 50);
    }
}
