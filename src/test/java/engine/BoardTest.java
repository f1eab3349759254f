package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Rules, repetition, FEN loading, the opening book and the search. Squares are written as
 * file a..i (left to right) and rank 0..9 from side 0's back rank, so "h2e2" is a move.
 */
public class BoardTest {
    private static final String START = Board.STARTING_FENS[0];

    /**
     * Maps "e0"-style text to the 16-wide square index: file a is column 3 and rank r is row 12 -
     * r, so "a0" is 3 + (12 << 4) = 195 and "e9" is 7 + (3 << 4) = 55.
     */
    private static int sq(String s, int i) {
        return 3 + s.charAt(i) - 'a' + ((12 - (s.charAt(i + 1) - '0')) << 4);
    }

    /**
     * The from-square goes in the low byte and the to-square in the next, so "a0a1" is 195 + (179
     * << 8).
     */
    private static int mv(String s) {
        return sq(s, 0) + (sq(s, 2) << 8);
    }

    private static Board fen(String f) {
        Board b = new Board();
        b.loadFen(f);
        return b;
    }

    /** Plays the moves as GameScreen does: a move that gives check is followed by recalculate. */
    private static void play(Board b, String moves) {
        // A move the board refuses fails the test, with that move's text as the message.
        String[] list = moves.split(" ");
        for (int i = 0; i < list.length; i++) {
            assertTrue(list[i], b.makeMove(mv(list[i])));
            if (b.inCheck()) {
                b.recalculate();
            }
        }
    }

    /** Legal moves of the side to move, counted through isLegal and makeMove. */
    private static int legalMoves(Board b) {
        int n = 0;
        // Every from/to pair of the 256-square array is tried. isLegal runs first so makeMove only
        // sees moves that pass it, and each accepted move is undone so the board ends as it began.
        for (int s = 0; s < 256; s++) {
            for (int d = 0; d < 256; d++) {
                if (b.isLegal(Board.moveOf(s, d)) && b.makeMove(Board.moveOf(s, d))) {
                    b.undoMove();
                    n++;
                }
            }
        }
        return n;
    }

    private static int pieces(Board b) {
        int n = 0;
        for (int i = 0; i < 256; i++) {
            n += b.squares[i] != 0 ? 1 : 0;
        }
        return n;
    }

    /** The result GameScreen.checkGameEnd gives: 3 player loses, 2 computer loses, 4 draw. */
    private static int result(Board b, boolean playerJustMoved) {
        int status = b.repStatus(3);
        // This puts the score in the computer's view. After the player's move the computer is the
        // side to move, otherwise the value is negated.
        int v = playerJustMoved ? b.repValue(status) : -b.repValue(status);
        // Beyond ±9800 the game is decided; anything in between is a draw.
        return v > 9800 ? 3 : v < -9800 ? 2 : 4;
    }

    private static void assertLegal(Board b, String yes, String no) {
        String[] y = yes.split(" ");
        for (int i = 0; i < y.length; i++) {
            assertTrue(y[i], b.isLegal(mv(y[i])));
        }
        String[] n = no.split(" ");
        for (int i = 0; i < n.length; i++) {
            assertFalse(n[i], b.isLegal(mv(n[i])));
        }
    }

    @Test
    public void pieceMoves() {
        // king and advisors stay in the palace; no moving onto own pieces or the opponent's men
        assertLegal(fen("4k4/9/9/9/9/9/9/3A5/4A4/3K5 w"), "d0e0 d0d1 e1f0 e1f2", "d0c0 d0e1 e1e2 d2c3 d2e1 e9e8");
        // elephant: blocked eye (advisor on d1), never across the river
        assertLegal(fen("4k4/9/9/9/9/2B6/9/9/3A5/2B1K4 w"), "c0a2 c4e2 c4a2", "c0e2 c4e6 c4a6");
        assertLegal(fen("4k4/9/9/9/2b6/9/9/9/9/3K5 b"), "c5e7 c5a7", "c5e3 c5a3");
        // horse: the pawn on e5 blocks both moves over it
        assertLegal(fen("4k4/9/9/9/4p4/4N4/9/9/9/3K5 w"), "e4c5 e4g3 e4d2 e4f2", "e4d6 e4f6 e4e5 e4e6");
        // rook stops at the first piece; cannon slides, or takes over exactly one screen
        assertLegal(fen("4k4/9/9/9/9/9/Rpp1p1C1P/9/9/3K5 w"), "a3b3 a3a9 a3a0 g3f3 g3h3 g3g9 g3c3",
                "a3c3 a3b4 a3a3 g3e3 g3d3 g3b3 g3i3");
        // pawns: forward only before the river, also sideways after it, never back
        assertLegal(fen("4k4/9/9/9/4P4/9/2P6/9/9/3K5 w"), "c3c4 e5e6 e5d5 e5f5", "c3b3 c3d3 c3c2 e5e4");
        assertLegal(fen("4k4/9/9/2p6/9/6p2/9/9/9/3K5 b"), "c6c5 g4g3 g4f4 g4h4", "c6b6 c6c7 g4g5");
        // Move 0 goes from square 0 to itself, outside the columns and rows sq can produce.
        assertFalse(fen(START).isLegal(0));
    }

    @Test
    public void selfCheckIsRefused() {
        // the rook on e3 shields its king from the rook on e7
        Board b = fen("3k5/9/4r4/9/9/9/4R4/9/9/4K4 w");
        byte[] before = b.squares.clone();
        // isLegal accepts the move on piece rules alone. makeMove refuses it because it would
        // expose the own king.
        assertTrue(b.isLegal(mv("e3d3")));
        assertFalse(b.makeMove(mv("e3d3")));
        // A refused move leaves the squares, the side to move and the quiet-move counter as they
        // were.
        assertArrayEquals(before, b.squares);
        assertEquals(0, b.side);
        assertEquals(0, b.quietMoves);
        assertTrue(b.makeMove(mv("e3e7")));
        assertTrue(b.lastMoveCaptured());
        // kings may not face each other on an open file
        b = fen("4k4/9/9/9/9/9/9/9/9/3K5 w");
        assertFalse(b.makeMove(mv("d0e0")));
        assertTrue(b.makeMove(mv("d0d1")));
        b = fen("4k4/9/9/9/4N4/9/9/9/9/4K4 w");
        assertFalse(b.makeMove(mv("e5d7")));
        assertFalse(b.inCheck());
        b.squares[sq("e5", 0)] = 0; // the bomb tool writes squares directly
        // With the horse removed by a direct write, the open e-file counts as check at once, and
        // recalculate keeps it so.
        assertTrue(b.inCheck());
        b.recalculate();
        assertTrue(b.inCheck());
        // a missing king: no exception, and the exposed king can be taken
        b = fen("4k4/9/9/9/9/9/9/9/4R4/9 w");
        // Side 0 has no king, so it is not in check.
        assertFalse(b.inCheck());
        // A move that takes the king is accepted.
        assertTrue(b.makeMove(mv("e1e9")));
        assertFalse(b.inCheck());
        // Side 1 has no king left, so it has no legal move and counts as mated; the search then
        // returns move 0.
        assertTrue(b.isMated());
        assertEquals(0, new SearchEngine(b, 12).search(64, 100));
    }

    @Test
    public void mateAndStalemate() {
        Board b = fen("3k3R1/7R1/9/9/9/9/9/9/9/4K4 b");
        // isMated and isDeadlyCheck must leave the position and the side to move unchanged.
        byte[] before = b.squares.clone();
        assertTrue(b.inCheck());
        assertTrue(b.isMated());
        assertTrue(b.isDeadlyCheck());
        assertArrayEquals(before, b.squares);
        assertEquals(1, b.side);
        // the e-file is closed by the facing king, d8 by the rook: no move, no check
        b = fen("3k5/R8/9/9/9/9/9/9/9/4K4 b");
        assertFalse(b.inCheck());
        // isMated is true with no legal move even without check; isDeadlyCheck needs the check as
        // well. The search again returns 0.
        assertTrue(b.isMated());
        assertFalse(b.isDeadlyCheck());
        assertEquals(0, new SearchEngine(b, 12).search(64, 100));
        b = fen("3k5/9/9/9/9/9/9/9/9/3R1K3 b");
        assertTrue(b.inCheck());
        // The king escapes to e9, which is off the file of side 0's king.
        assertFalse(b.isMated());
        assertFalse(b.isDeadlyCheck());
        // pawns give check forward, and sideways once across the river
        assertTrue(fen("4k4/4P4/9/9/9/9/9/9/9/3K5 b").inCheck());
        assertTrue(fen("3Pk4/9/9/9/9/9/9/9/9/3K5 b").inCheck());
        // Side 1's pawn on e1 moves toward rank 0, so it guards e0.
        assertFalse(fen("4k4/9/9/9/9/9/9/9/4p4/3K5 w").makeMove(mv("d0e0")));
    }

    @Test
    public void repetition() {
        // side 0 checks with the rook, the king steps up and back
        Board b = fen("4k4/R8/9/9/9/9/9/9/9/3K5 w");
        String cycle = "a8a9 e9e8 a9a8 e8e9";
        play(b, cycle);
        // After one cycle the position has occurred twice: repStatus(3) reports nothing,
        // repStatus(2) reports it. Bit 2 is set because side 0, now to move, gave every check.
        assertEquals(0, b.repStatus(3));
        assertEquals(1 | 2, b.repStatus(2));
        play(b, cycle);
        // third time, side 0 (the checker) to move: it loses
        assertEquals(1 | 2, b.repStatus(3));
        assertTrue(b.repValue(b.repStatus(3)) < -9800);
        assertEquals(3, result(b, false)); // computer (side 1) moved last, player checked
        play(b, "a8a9");
        // Now side 1 is to move and the checks were its opponent's, so bit 4 is set instead of bit
        // 2.
        assertEquals(1 | 4, b.repStatus(3));
        assertTrue(b.repValue(b.repStatus(3)) > 9800);
        assertEquals(2, result(b, false)); // computer (side 0) checked
        // Checks by both sides give a score inside the draw range.
        assertTrue(Math.abs(b.repValue(1 | 2 | 4)) <= 9800);
        // no checks: a draw
        b = fen(START);
        play(b, "h0g2 h9g7 g2h0 g7h9");
        assertEquals(0, b.repStatus(3));
        play(b, "h0g2 h9g7 g2h0 g7h9");
        // A repetition without checks gives status 1 alone, a draw whoever moved last.
        assertEquals(1, b.repStatus(3));
        assertEquals(4, result(b, true));
        assertEquals(4, result(b, false));
    }

    @Test
    public void quietMoveCounter() {
        Board b = fen(START);
        // 105 cycles of four quiet moves bring the counter to 105 * 4 = 420.
        for (int i = 0; i < 105; i++) {
            play(b, "h0g2 h9g7 g2h0 g7h9");
        }
        assertEquals(420, b.quietMoves);
        // The horse on h0 cannot reach h1, and the refused move leaves the counter alone.
        assertFalse(b.makeMove(mv("h0h1")));
        assertEquals(420, b.quietMoves);
        // At 420 quiet moves repStatus still reports a plain repetition.
        assertEquals(1, b.repStatus(3));
        play(b, "h2h9");
        // A capture resets the counter to zero.
        assertEquals(0, b.quietMoves);
        assertTrue(b.lastMoveCaptured());
        // loadFen clears both the counter and the capture flag.
        b.loadFen(START);
        assertEquals(0, b.quietMoves);
        assertFalse(b.lastMoveCaptured());
    }

    @Test
    public void fenLoading() {
        assertEquals(4, Board.STARTING_FENS.length);
        Board b = fen(START);
        assertEquals(32, pieces(b));
        // Both sides have 44 legal moves in the opening position.
        assertEquals(44, legalMoves(b));
        b.changeSide();
        assertEquals(44, legalMoves(b));
        b = fen(Board.STARTING_FENS[1]);
        // The handicap setups remove back-rank pieces of side 0: [1] only b0, [2] h0 as well, [3]
        // a0, b0, h0 and i0.
        assertEquals(31, pieces(b));
        assertEquals(0, b.squares[sq("b0", 0)]);
        assertEquals(11, b.squares[sq("h0", 0)]);
        b = fen(Board.STARTING_FENS[2]);
        assertEquals(30, pieces(b));
        assertEquals(0, b.squares[sq("h0", 0)]);
        b = fen(Board.STARTING_FENS[3]);
        assertEquals(28, pieces(b));
        assertEquals(0, b.squares[sq("a0", 0)] + b.squares[sq("b0", 0)] + b.squares[sq("h0", 0)] + b.squares[sq("i0", 0)]);
        // over-long rank and trailing fields as the handicap builder writes them
        b = fen("rnbakabnr/9/1c5c1/p1p1p1p1p1/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1");
        // A tenth file on a rank is ignored, and so are the fields after the side letter. The
        // result matches the plain start.
        assertArrayEquals(fen(START).squares, b.squares);
        assertEquals(0, fen("4k4/9/9/9/9/9/9/9/9/3K5").side);
        assertEquals(1, fen("4k4/9/9/9/9/9/9/9/9/3K5 b").side);
        // Only 'b' selects side 1; a missing or other letter means side 0.
        assertEquals(0, fen("4k4/9/9/9/9/9/9/9/9/3K5 r").side);
        // Unknown characters are skipped. A run past the end of a rank drops what follows on that
        // rank.
        assertEquals(2, pieces(fen("4k4/9/9/9/x9/9/9/9/9/3K5?")));
        assertEquals(2, pieces(fen("4k49p/9/9/9/9/9/9/9/9/3K5")));
        b = fen("");
        assertEquals(0, pieces(b));
        // Neither call places a piece: square 0 lies outside the board and the second uses code
        // 15.
        b.addPiece(0, 8);
        b.addPiece(sq("e0", 0), 15);
        assertEquals(0, pieces(b));
    }

    @Test
    public void bookAndSearch() throws IOException {
        Board b = fen(START);
        SearchEngine search = new SearchEngine(b, 12);
        Board.load(new DataInputStream(BoardTest.class.getResourceAsStream("/dt/0.dat")));
        int[] moves = new int[32];
        // The book is looked up by the position's lock; the start has more than two entries.
        int n = Board.bookMoves(b.lock, moves, new int[32]);
        assertTrue(n > 2);
        // The search plays a book move when the position has one.
        int m = search.search(64, 100);
        boolean inBook = false;
        for (int i = 0; i < n; i++) {
            inBook |= moves[i] == m;
        }
        assertTrue(inBook);
        assertTrue(b.makeMove(m));
        // garbage or no book: the search still plays
        Board.load(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 5, 1, 2, 3})));
        assertEquals(0, Board.bookMoves(b.lock, moves, new int[32]));
        // load(null) empties the book, so the following checks exercise the search alone.
        Board.load(null);
        // a book of one illegal and one legal (but poor) move at the start: the legal one is played
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Book layout: an int count, then each entry as an int lock, a short move and a short
        // value. The e0e2 entry has the larger value but is illegal, so it must be skipped.
        out.writeInt(2);
        out.writeInt(fen(START).lock);
        out.writeShort(mv("e0e2"));
        out.writeShort(50);
        out.writeInt(fen(START).lock);
        out.writeShort(mv("e0e1"));
        out.writeShort(1);
        Board.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(mv("e0e1"), new SearchEngine(fen(START), 12).search(64, 100));
        Board.load(null);
        play(b, "h9g7 i3i4");
        // The search must leave the board as it found it: squares, side, hash key, ply and
        // quiet-move count.
        byte[] before = b.squares.clone();
        int key = b.key;
        int ply = b.ply;
        m = search.search(64, 100);
        assertArrayEquals(before, b.squares);
        assertEquals(1, b.side);
        assertEquals(key, b.key);
        assertEquals(ply, b.ply);
        assertEquals(3, b.quietMoves);
        assertTrue(b.makeMove(m));
        // after a bomb the search resyncs the hash from the squares
        b.squares[sq("a0", 0)] = 0;
        // The search rebuilds the key from the squares, so it must equal the key of a board built
        // piece by piece from them.
        search.search(64, 100);
        Board fresh = new Board();
        for (int i = 0; i < 256; i++) {
            fresh.addPiece(i, b.squares[i]);
        }
        if (b.side == 1) {
            fresh.changeSide();
        }
        assertEquals(fresh.key, b.key);
        // mate in one, and a free rook
        b = fen("3k5/7R1/R8/9/9/9/9/9/9/4K4 w");
        assertTrue(b.makeMove(new SearchEngine(b, 12).search(64, 100)));
        assertTrue(b.isDeadlyCheck());
        b = fen("3k5/9/9/9/9/r3R4/9/9/9/4K4 w");
        // The search must take the undefended rook on a4.
        assertEquals(mv("e4a4"), new SearchEngine(b, 12).search(64, 100));
        // The book is static, so it is loaded again for the tests that run after this one.
        Board.load(new DataInputStream(BoardTest.class.getResourceAsStream("/dt/0.dat")));
    }
}
