/*
 * Drives the endgame mode through the real key handling, in name order, on one booted board screen
 * and its menu screen. Each test starts where the previous one stopped: the story is followed by
 * chapter 1, then a locked puzzle, puzzle 1, a win, a reload from the record store, the tenth
 * puzzle with its book reward, the book's challenges, and the pages list. Puzzles are won by
 * loading MATE_IN_ONE on the display thread and playing it with the cursor. The checks read
 * private flag arrays by reflection and the packed record store.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chess.core.res.ResourceBank;
import chess.game.ChessCanvas;
import chess.game.StringTable;
import engine.Board;

/**
 * 残局模式 as a player meets it: the story on the first visit, chapter 1, its puzzles, the book won
 * by the tenth, the book's challenges, the 神局残页 list, and progress kept in the record store.
 * In mode 12 the rotated arrows 4/6 change the region and 8/2 the puzzle or book.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndgameTest {
    /** Side 0 mates at once with its rook on column 7, row 7 (the cursor's start) going to row 0. */
    private static final String MATE_IN_ONE = "4k4/8R/9/9/9/9/9/7R1/9/3K5 w";

    private static GameScreen game;
    private static GameScreen2 menus;

    @BeforeClass
    public static void boot() throws Exception {
        Host.start(-7);
        game = Host.board();
        menus = Host.menus();
    }

    private static Object get(String name) throws Exception {
        return Host.field(game, name);
    }

    private static boolean[] flags(String name) throws Exception {
        return (boolean[]) get(name);
    }

    private static Board engine() throws Exception {
        return (Board) get("board");
    }

    /**
     * Reads one position string: table picks a table in the "cj" resource bank, entry a string in
     * it.
     */
    private static String fen(int table, int entry) throws Exception {
        return new StringTable(new ResourceBank("cj", 0, 0).read(table)).getString(entry);
    }

    /**
     * Waits for mode 6 with game state 50, then checks that the game starts unflipped with side 0
     * to move. It compares both the engine's squares and the screen's drawn copy with a freshly
     * loaded board, because the two arrays are kept separately.
     */
    private static void startsFrom(String fen) throws Exception {
        Host.waitFor("the player's turn", () -> GameScreen2.currentMode == 6 && game.state == 50);
        Board expected = new Board();
        expected.loadFen(fen);
        assertEquals(2, GameScreen2.gameMode);
        assertFalse((Boolean) get("flipped"));
        assertEquals(0, engine().side);
        assertArrayEquals(expected.squares, engine().squares);
        assertArrayEquals("the drawn board", expected.squares, (byte[]) get("squares"));
    }

    /**
     * Moves the column first, then the row, one key at a time. After each key it waits for
     * cursorDir to go negative so the next read sees the settled cursor. Each loop is capped at 20
     * steps, so a cursor that never arrives leads to a failed check later instead of an endless
     * loop.
     */
    private static void cursorTo(int col, int row) throws Exception {
        for (int i = 0; i < 20 && (Integer) get("cursorCol") != col; i++) {
            Host.keys((Integer) get("cursorCol") < col ? 56 : 50);
            Host.waitFor("the cursor", () -> (Integer) get("cursorDir") < 0);
        }
        for (int i = 0; i < 20 && (Integer) get("cursorRow") != row; i++) {
            Host.keys((Integer) get("cursorRow") < row ? 52 : 54);
            Host.waitFor("the cursor", () -> (Integer) get("cursorDir") < 0);
        }
    }

    /** Puts a mate in one on the board, plays it with the cursor, and leaves the result screen. */
    private static void winWithMateInOne() throws Exception {
        // copyBoard is private, so reflection is used to refresh the drawn squares after the
        // engine board is replaced.
        Method copy = GameScreen.class.getDeclaredMethod("copyBoard");
        copy.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        // The load runs on the display thread through callSerially, so it does not race the game
        // loop. The latch blocks the test until the load has run, and the finally releases it even
        // if the load throws.
        Display.getDisplay(STA.instance).callSerially(() -> {
            try {
                engine().loadFen(MATE_IN_ONE);
                copy.invoke(game);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                done.countDown();
            }
        });
        done.await();
        // Selects the rook at (7, 7), then its target (7, 0); the result byte 0 is checked as a
        // win.
        cursorTo(7, 7);
        Host.keys(-5);
        cursorTo(7, 0);
        Host.keys(-5);
        Host.waitFor("the result screen", () -> game.state == 2);
        assertEquals("a win", (byte) 0, get("result"));
        // Dismisses the result screen so the caller's wait can see the mode it returns to.
        Host.keys(-5);
    }

    @Test
    public void a_firstVisitPlaysTheStoryThenOpensChapterOne() throws Exception {
        Host.keys(52, 52, -5);                      // 残局模式
        Host.waitFor("the story", () -> GameScreen2.currentMode == 13);
        Dialogue story = (Dialogue) get("introPlayer");
        assertNotNull(story);
        StringTable text = (StringTable) Host.field(story, "text");
        StringTable expected = new StringTable(new ResourceBank("rsr", 0, 0).read(12));
        assertEquals(expected.count, text.count);
        for (int i = 0; i < expected.count; i++) {
            assertEquals(expected.getString(i), text.getString(i));
        }
        // endPos must equal the page count, so the dialogue ends exactly on the last page of the
        // table.
        assertEquals("pages", expected.count, Host.field(story, "endPos"));
        int seen = 0;
        // Presses once per settled page, at most 60 times. A page index more than one past the
        // highest index seen so far means a page was skipped. When the story ends, the highest
        // index is count - 1.
        for (int i = 0; i < 60 && GameScreen2.currentMode == 13; i++) {
            assertTrue("page " + story.pageIndex + " skipped", story.pageIndex <= seen + 1);
            seen = Math.max(seen, story.pageIndex);
            Host.waitFor("the page", () -> GameScreen2.currentMode != 13 || (Integer) Host.field(story, "state") == 0);
            Host.keys(53);
        }
        Host.waitFor("chapter 1", () -> GameScreen2.currentMode == 12);
        assertEquals(expected.count - 1, seen);
        assertEquals(1, get("chapter"));
        assertTrue(flags("chapterOpen")[0]);
        assertTrue(flags("puzzleOpen")[0]);
        assertFalse(flags("puzzleOpen")[1]);
        // Opening chapter 1 is saved at once, before any puzzle is played.
        assertEquals("chapter 1 saved", 1, ChessCanvas.readPacked(17153, 0));
    }

    @Test
    public void b_unopenedPuzzleRefuses() throws Exception {
        // Key 56 moves to puzzle 2, which is locked, so the mode stays 12 and key 50 goes back to
        // index 0.
        Host.keys(56, -5);                          // puzzle 2
        Host.frames(3);
        assertEquals("该残局尚未开启!", Host.field(menus, "messageText"));
        assertEquals(12, GameScreen2.currentMode);
        Host.keys(50);
        assertEquals(0, get("puzzleIndex"));
    }

    @Test
    public void c_puzzleOneStartsFromItsPosition() throws Exception {
        Host.keys(-5);
        startsFrom(fen(11, 0));
    }

    @Test
    public void d_winningMarksItSolvedAndOpensTheNext() throws Exception {
        winWithMateInOne();
        Host.waitFor("chapter 1", () -> GameScreen2.currentMode == 12);
        assertTrue(flags("puzzleSolved")[0]);
        assertTrue(flags("puzzleOpen")[1]);
        assertFalse(flags("puzzleSolved")[1]);
        // The record packs two bits per puzzle: 3 = 1 | 2 for solved and open, 1 for open only.
        assertEquals("solved and open, saved", 3, ChessCanvas.readPacked(17537, 0));
        assertEquals("open, saved", 1, ChessCanvas.readPacked(17537, 1));
    }

    @Test
    public void e_progressSurvivesARestart() throws Exception {
        Host.keys(-7);
        Host.enter("main menu", 2);
        // Clears the flag arrays and the save buffer, so everything checked after re-entry must
        // come from loadGame and the record store.
        for (String name : new String[] {"booksOwned", "puzzleSolved", "puzzleOpen", "chapterOpen"}) {
            Host.set(game, name, null);
        }
        Host.set(ChessCanvas.class, "saves", new byte[2204]);
        ChessCanvas.loadGame();                 // as start-up does; entering mode 12 runs loadProgress
        Host.keys(52, 52, -5);
        Host.waitFor("the map", () -> GameScreen2.currentMode == 12);
        Host.frames(3);
        assertEquals("no story the second time", 12, GameScreen2.currentMode);
        assertEquals(1, get("chapter"));
        assertTrue(flags("chapterOpen")[0]);
        assertFalse(flags("chapterOpen")[1]);
        assertTrue(flags("puzzleSolved")[0]);
        assertTrue(flags("puzzleOpen")[1]);
        assertFalse(flags("puzzleOpen")[2]);
    }

    @Test
    public void f_tenthPuzzleAwardsTheBookAndOpensTheNextChapter() throws Exception {
        // Marks puzzles 2 to 9 solved and opens 3 to 10 directly, so only the tenth has to be
        // played.
        for (int i = 1; i < 9; i++) {
            flags("puzzleSolved")[i] = true;
            flags("puzzleOpen")[i + 1] = true;
        }
        // From index 0, key 50 wraps round to index 9.
        Host.keys(50);                              // back from puzzle 1 to puzzle 10
        assertEquals(9, get("puzzleIndex"));
        Host.keys(-5);
        startsFrom(fen(11, 9));
        winWithMateInOne();
        Host.waitFor("the banners", () -> (Boolean) Host.field(menus, "bannerActive"));
        assertArrayEquals(new String[] {"新场景开启!", "获得棋书：心武残编", "获得神局残页 1"},
                (String[]) Host.field(menus, "bannerTexts"));
        // Each 53 dismisses one banner; the cap of 5 keeps a banner that never closes from hanging
        // the test.
        for (int i = 0; i < 5 && (Boolean) Host.field(menus, "bannerActive"); i++) {
            Host.keys(53);
        }
        assertFalse((Boolean) Host.field(menus, "bannerActive"));
        assertEquals(12, GameScreen2.currentMode);
        assertEquals(2, get("chapter"));
        assertTrue(flags("puzzleSolved")[9]);
        assertTrue("book 1", flags("booksOwned")[0]);
        assertTrue("page 1", flags("booksOwned")[10]);
        assertTrue(flags("chapterOpen")[1]);
        assertTrue(flags("puzzleOpen")[110]);
        assertEquals("book saved", 1, ChessCanvas.readPacked(17313, 0));
        assertEquals("chapter 2 saved", 1, ChessCanvas.readPacked(17153, 1));
    }

    @Test
    public void g_ownedBookOpensItsChallenges() throws Exception {
        // Two presses of 54 go from chapter 2 up to the overview, where the book cursor starts at
        // index 2, a book not yet owned.
        Host.keys(54, 54);                          // up to the overview
        assertEquals(0, get("chapter"));
        assertEquals(2, get("bookIndex"));
        Host.keys(-5);                              // book 2 is not owned
        Host.frames(3);
        assertEquals("尚未获得这本棋书！", Host.field(menus, "messageText"));
        assertEquals(12, GameScreen2.currentMode);
        Host.keys(50, -5);                          // book 1
        Host.waitFor("the challenges", () -> GameScreen2.currentMode == 15);
        Host.keys(56, 52);                          // one right, one row down
        // One step right from challenge 0 and one row down lands on challenge 6, whose position is
        // entry 6 of table 0.
        assertEquals(6, get("challengeIndex"));
        Host.keys(-5);
        startsFrom(fen(0, 6));
        winWithMateInOne();
        Host.waitFor("the challenges", () -> GameScreen2.currentMode == 15);
        assertTrue(flags("puzzleSolved")[16]);
        assertTrue(flags("puzzleOpen")[17]);
    }

    @Test
    public void h_pagesListShowsTheWonPage() throws Exception {
        Host.keys(-7);
        Host.waitFor("the map", () -> GameScreen2.currentMode == 12);
        Host.keys(50, -5);                          // slot 0: 神局残页
        Host.waitFor("the pages", () -> GameScreen2.currentMode == 14);
        // Only the first page, won with the tenth puzzle, is owned; the next is not.
        assertTrue(flags("booksOwned")[10]);
        assertFalse(flags("booksOwned")[11]);
        Host.keys(-7);
        Host.waitFor("the map", () -> GameScreen2.currentMode == 12);
    }
}
