package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.Board;

/**
 * A free game against the computer: its setup, moving pieces, the computer's replies, the tools
 * on keys 1, 3, 7 and 9, the in-game menu and the ends of a game. On the rotated board 8 and 2 step
 * the cursor's column up and down, 4 and 6 its row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";

    static GameScreen game;  // ArenaTest plays through the same helpers

    @BeforeClass
    public static void boot() throws Exception {
        // Key -6 answers the sound question with sound on, as StartupTest checks; every test here
        // then starts from the main menu.
        Host.start(-6);
        game = Host.board();
    }

    static Board engine() throws Exception {
        return (Board) Host.field(game, "board");
    }

    static int field(String name) throws Exception {
        return (Integer) Host.field(game, name);
    }

    /**
     * Expected arrays come from a fresh Board, so they use the engine's own square layout instead
     * of hand-written 256 bytes.
     */
    static byte[] position(String fen) {
        Board board = new Board();
        board.loadFen(fen);
        return board.squares;
    }

    /** Waits for the player's turn and dismisses a tip that waits for a key. */
    static void playerTurn() throws Exception {
        Host.waitFor("the player's turn", () -> game.state == 50);
        Host.frames(2);
        // A persistent tip holds input until a key comes, so key 0 (48) clears it before the next
        // move.
        if ((Boolean) Host.field(Host.menus(), "messagePersistent")) {
            Host.key(48);
        }
    }

    static void cursorTo(int col, int row) throws Exception {
        // Steps one square at a time, columns first, and reads the cursor again only once
        // cursorDir drops below 0.
        while (field("cursorCol") != col || field("cursorRow") != row) {
            int c = field("cursorCol");
            Host.key(c < col ? 56 : c > col ? 50 : field("cursorRow") < row ? 52 : 54);
            Host.waitFor("the cursor", () -> field("cursorDir") < 0);
        }
    }

    /** Moves with the cursor and OK, from (col, row) to (col, row) of the player's view. */
    static void move(int c1, int r1, int c2, int r2) throws Exception {
        cursorTo(c1, r1);
        // The first OK picks the piece up, the second sets it down.
        Host.key(53);
        cursorTo(c2, r2);
        Host.key(53);
    }

    static String message() throws Exception {
        return (String) Host.field(Host.menus(), "messageText");
    }

    /** Puts a position on the board for the player to move, as the undo rebuild does. */
    static void setUp(String fen) throws Exception {
        playerTurn();
        // The screen keeps its own squares array. Copying all 256 bytes keeps it in step with the
        // engine.
        engine().loadFen(fen);
        System.arraycopy(engine().squares, 0, (byte[]) Host.field(game, "squares"), 0, 256);
    }

    static void inGameMenu(int row) throws Exception {
        Host.key(-6);
        Host.waitFor("the in-game menu", () -> game.state == 6);
        // Lets the menu finish opening before menuCursor is read.
        Host.frames(8);
        while (field("menuCursor") != row) {
            Host.key(52);
        }
        Host.key(53);
    }

    static void answerYes() throws Exception {
        Host.waitFor("the question", () -> Host.menus().dialogOpen);
        // Key 8 then OK. In this dialog that picks yes; in the 再来一局 dialog the same keys pick 否.
        Host.keys(56, 53);
    }

    @Test
    public void a_handicapSetupStartsFromTheChosenPosition() throws Exception {
        Host.key(-6);                           // 自由模式
        Host.enter("the setup", 9);
        Host.keys(52, 52, 50);                  // opening: 让子, which opens the handicap rows
        Host.key(56);                           // 车: the right one removed
        Host.keys(52, 56, 56);                  // 马: both removed
        Host.keys(52, 56);                      // 炮: the right one removed
        Host.key(53);
        playerTurn();
        // The red rank loses its right rook, both horses and its right cannon.
        assertArrayEquals(position("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C7/9/R1BAKAB2 w"), engine().squares);
        inGameMenu(5);                          // 返回上级: 不保存，继续？
        answerYes();
        Host.enter("the main menu", 2);
    }

    @Test
    public void b_movesAreCheckedAndTheComputerReplies() throws Exception {
        Host.key(-6);
        Host.enter("the setup", 9);
        Host.keys(52, 52, 56, 53);              // opening: the standard start
        playerTurn();
        assertArrayEquals(position(START), engine().squares);
        move(1, 9, 1, 8);                       // a horse cannot go straight
        assertEquals("不能这么走棋！", message());
        // Kings on columns 3 and 4, so stepping to column 4 leaves the kings facing each other.
        setUp("4k4/9/9/9/9/9/9/9/9/3K5 w");
        move(3, 9, 4, 9);                       // the king would face the other king
        assertEquals("对方将军！", message());
        setUp(START);
        move(1, 7, 4, 7);                       // 炮二平五
        // Waits for state 71 first, or playerTurn could match the state from before the computer
        // started.
        Host.waitFor("the computer", () -> game.state == 71);
        playerTurn();
        // Engine coordinates are the view's plus 3, so (7, 10) is view (4, 7). 13 is side 0 (8)
        // plus type 5: the piece moved there is still there.
        assertEquals(13, engine().squares[Board.squareOf(7, 10)]);
        assertEquals(0, engine().side);
        assertEquals(1, field("aiMoves"));
    }

    @Test
    public void c_undoHintBombAndSwap() throws Exception {
        // Taken on the player's turn after the previous test's reply; it depends on the fixed
        // method order.
        byte[] before = engine().squares.clone();
        move(7, 9, 6, 7);                       // a horse
        playerTurn();
        // One undo takes back both the player's move and the computer's reply.
        Host.key(49);                           // 1: undo the exchange
        playerTurn();
        assertArrayEquals(before, engine().squares);
        Host.key(49);                           // only one undo
        assertEquals("现在不能悔棋！", message());

        Host.key(51);                           // 3: the computer plays the player's move
        Host.waitFor("the computer's reply", () -> game.state == 71);
        playerTurn();
        assertEquals(2, field("playerMoves"));

        Host.key(55);                           // 7: bomb the player's own rook
        Host.waitFor("the bomb", () -> game.state == 10);
        cursorTo(0, 9);
        Host.keys(53, 53);
        playerTurn();
        // squareOf(3, 12) is view (0, 9), the square the cursor was sent to.
        assertEquals(0, engine().squares[Board.squareOf(3, 12)]);
        Host.key(55);                           // not twice in a row
        assertEquals("不能连续炸子", message());

        // Clears the refusal tip before the swap key.
        playerTurn();
        boolean flipped = (Boolean) Host.field(game, "flipped");
        Host.key(57);                           // 9: swap, then the computer moves for the other side
        // The swap comes first (state 9), then the computer's move for the player's old side.
        Host.waitFor("the swap", () -> game.state == 9);
        Host.waitFor("the computer", () -> game.state == 71);
        playerTurn();
        assertNotEquals(flipped, Host.field(game, "flipped"));
        // The player now moves side 1.
        assertEquals(1, engine().side);
    }

    @Test
    public void d_mateEndsTheGameAndAnotherStarts() throws Exception {
        // Relies on the previous test leaving the board swapped.
        inGameMenu(1);                          // 重新开局 undoes the swap
        answerYes();
        playerTurn();
        assertFalse((Boolean) Host.field(game, "flipped"));
        setUp("3k5/9/3P5/9/9/9/9/9/9/3RK4 w");
        move(3, 2, 3, 1);                       // the pawn and the rook mate
        Host.waitFor("the result", () -> game.state == 2);
        assertEquals(0, (byte) Host.field(game, "result"));
        Host.key(53);
        Host.waitFor("再来一局？", () -> game.state == 90 && Host.menus().dialogOpen);
        Host.key(53);
        playerTurn();
        assertArrayEquals(position(START), engine().squares);
    }

    @Test
    public void e_theMoveLimitDraws() throws Exception {
        setUp("3k5/9/9/9/9/9/9/9/9/R3K4 w");
        // Presets the quiet-move count so one more move without a capture reaches the limit.
        engine().quietMoves = 100;
        move(0, 9, 0, 8);
        Host.waitFor("the result", () -> game.state == 2);
        assertEquals(5, (byte) Host.field(game, "result"));
        Host.frames(2);
        assertEquals("超过限着,辛苦了!", message());
        Host.key(53);
        Host.waitFor("再来一局？", () -> game.state == 90);
        Host.frames(2);
        // The draw text must not stay on over the new dialog.
        assertEquals("the draw's text is gone", 0, Host.field(Host.menus(), "messageTimer"));
        Host.keys(56, 53);                      // 否
        Host.enter("the main menu", 2);
    }
}
