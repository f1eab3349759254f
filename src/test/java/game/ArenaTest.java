/*
 * Tests of the rated arena that share one booted game screen and run in name order, each picking
 * up the menus and game state the previous test left. The first seeds a rating in the packed
 * record store, wins a set-up game, and checks the new rating and rank in memory and in the store.
 * Later tests leave an arena game through the menu and resume it, reload it from the store, check
 * that a free-mode restart keeps it, and reset the rating from the settings.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chess.game.ChessCanvas;

/**
 * The rated arena: a won game raises the rating and the rank, a game left through the menu is
 * saved and resumed, both live in the record store, and the settings reset them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {
    static GameScreen game;

    @BeforeClass
    public static void boot() throws Exception {
        Host.start(-6);
        // The booted screen is also stored in GameTest.game, so the GameTest helpers used below
        // work on this same screen.
        game = GameTest.game = Host.board();
    }

    /**
     * Reads a non-public field by reflection and unboxes it; a field that is not an Integer fails
     * with a ClassCastException.
     */
    static int number(String name) throws Exception {
        return (Integer) Host.field(game, name);
    }

    /**
     * Goes from the main menu to the arena list, waits for screen 10, confirms the first arena,
     * and returns once the player may move.
     */
    static void enterArena() throws Exception {
        Host.keys(52, -6);                      // 挑战模式
        Host.enter("the arenas", 10);
        Host.key(53);
        GameTest.playerTurn();
    }

    @Test
    public void a_aWinRaisesRatingAndRank() throws Exception {
        ChessCanvas.writePacked(1490, 16404, 0);    // a rating ten points below 三级棋士
        enterArena();
        assertEquals(1490, number("rating"));
        // Replaces the arena opening with a position that the single move below finishes, so the
        // result screen (state 2) follows at once.
        GameTest.setUp("3k5/9/3P5/9/9/9/9/9/9/3RK4 w");
        GameTest.move(3, 2, 3, 1);
        Host.waitFor("the result", () -> game.state == 2);
        Host.key(53);
        // Waits until the count-up has drained scoreDelta to zero, so the rating read next is
        // final: 1490 + 32 = 1522, which also passes the rank threshold ten points above.
        Host.waitFor("the count-up", () -> game.state == 3 && number("scoreDelta") == 0 && number("tickCounter") != 12);
        assertEquals(1522, number("rating"));
        assertEquals(5, number("rank"));
        Host.key(53);
        Host.enter("the arenas", 10);
        // Re-entering the arena list saves the records, so both rating and rank must now be in the
        // packed store.
        assertEquals(1522, ChessCanvas.readPacked(16404, 0));
        assertEquals(5, ChessCanvas.readPacked(16465, 0));
    }

    @Test
    public void b_aGameLeftIsSavedAndResumed() throws Exception {
        Host.key(53);                           // the same arena: now the computer opens
        GameTest.playerTurn();
        assertTrue((Boolean) Host.field(game, "flipped"));
        assertEquals(1, GameTest.engine().side);
        // Copies the board before leaving, so the resumed game can be compared square by square.
        byte[] board = GameTest.engine().squares.clone();
        GameTest.inGameMenu(5);                 // 返回上级: 已保存，继续？
        GameTest.answerYes();
        Host.enter("the arenas", 10);
        Host.key(53);
        GameTest.playerTurn();
        assertArrayEquals(board, GameTest.engine().squares);

        // The record store holds it all: what start-up reads back after the MIDlet restarts.
        Host.set(game, "rating", 0);
        Host.set(game, "savedBoards", new byte[1024]);
        ChessCanvas.loadGame();
        game.loadArenaData();
        assertEquals(1522, number("rating"));
        assertTrue(((boolean[]) Host.field(game, "arenaSaved"))[0]);
        byte[] slot = new byte[256];
        // Slot 0 is the first 256 bytes of savedBoards, matching arenaSaved[0].
        System.arraycopy((byte[]) Host.field(game, "savedBoards"), 0, slot, 0, 256);
        assertArrayEquals(board, slot);
    }

    @Test
    public void c_aFreeGameRestartKeepsTheArenaGame() throws Exception {
        GameTest.inGameMenu(5);                 // 已保存，继续？
        GameTest.answerYes();
        Host.enter("the arenas", 10);
        Host.key(-7);
        Host.enter("the main menu", 2);
        Host.key(-6);                           // 自由模式
        Host.enter("the setup", 9);
        Host.key(53);
        GameTest.playerTurn();
        GameTest.inGameMenu(1);                 // 重新开局，继续？
        GameTest.answerYes();
        GameTest.playerTurn();
        assertTrue(((boolean[]) Host.field(game, "arenaSaved"))[0]);
        // Restarting a free game must leave the arena save flag set in the store as well as in
        // memory.
        assertEquals(1, ChessCanvas.readPacked(17089, 0));
        GameTest.inGameMenu(5);                 // 不保存，继续？
        GameTest.answerYes();
        Host.enter("the main menu", 2);
        // Leaves the UI inside an arena game, which the next test expects.
        enterArena();
    }

    @Test
    public void d_ratingResetAsksAndClears() throws Exception {
        GameTest.inGameMenu(3);                 // 系统设置, from inside a game
        Host.enter("the settings", 8);
        Host.keys(54, -6);                      // 段位积分复位
        // A reset is refused while a game is open, so the test exits to the main menu and reaches
        // the settings from there.
        assertEquals("请先退出棋局！", GameTest.message());
        Host.key(-7);
        GameTest.playerTurn();
        GameTest.inGameMenu(5);
        GameTest.answerYes();
        Host.enter("the arenas", 10);
        Host.key(-7);
        Host.enter("the main menu", 2);
        Host.keys(52, 52, 52, 52, -6);          // 更多选项 -> 系统设置
        Host.enter("more options", 17);
        Host.key(-6);
        Host.enter("the settings", 8);
        Host.keys(54, -6);
        GameTest.answerYes();                   // 确定复位段位积分？
        // Lets the reset run for two frames before the store is read; after it the rating is back
        // to 1400, the rank to 4, and the arena save is cleared.
        Host.frames(2);
        assertEquals(1400, ChessCanvas.readPacked(16404, 0));
        assertEquals(4, number("rank"));
        assertFalse(((boolean[]) Host.field(game, "arenaSaved"))[0]);
    }
}
