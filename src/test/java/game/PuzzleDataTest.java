package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import chess.core.res.ResourceBank;
import chess.game.StringTable;
import engine.Board;

/**
 * Every endgame position the game can start (cj/0..8 entries 0..98 for the book challenges, cj/10
 * entry 0 for the special puzzle, cj/11 entries 0..89 for the chapters), read as
 * GameScreen.readPuzzleFen reads it. No MIDlet runs here, so this also shows that StringTable
 * reads without ChessCanvas (its font is only used by splitLines).
 */
public class PuzzleDataTest {
    /** Squares an advisor or elephant of side 0 may stand on, as (column, row); side 1 mirrors the row. */
    private static final String ADVISOR = "37 57 48 39 59";
    /**
     * Cells are two single digits separated by spaces, so contains() matches whole cells only.
     */
    private static final String ELEPHANT = "25 65 07 47 87 29 69";

    @Test
    public void everyReadablePuzzleIsADistinctLegalStartPosition() throws Exception {
        Map<String, String> seen = new HashMap<String, String>();
        int checked = 0;
        for (int table = 0; table <= 11; table++) {
            // Table 9 is skipped. Only the first `entries` of each table are checked, though a
            // table may hold more.
            int entries = table <= 8 ? 99 : table == 10 ? 1 : table == 11 ? 90 : 0;
            if (entries == 0) {
                continue;
            }
            StringTable fens = new StringTable(new ResourceBank("cj", 0, 0).read(table));
            assertTrue("cj/" + table + " holds " + fens.count + " entries", fens.count >= entries);
            for (int n = 0; n < entries; n++) {
                String where = "cj/" + table + " entry " + n + " \"" + fens.getString(n) + "\"";
                Board board = checkPosition(where, fens.getString(n));
                // Keyed on the loaded squares, so the same position written twice in different
                // text still counts as a repeat.
                String other = seen.put(java.util.Arrays.toString(board.squares), where);
                assertNull(where + " repeats " + other, other);
                checked++;
            }
        }
        // 9 * 99 + 1 + 90 = 982 positions.
        assertEquals(9 * 99 + 1 + 90, checked);
    }

    /** Loads one FEN as the game does and checks it is a well-formed, legal position. */
    private static Board checkPosition(String where, String fen) {
        String[] fields = fen.split(" ");
        // The -1 limit keeps trailing empty ranks, so a FEN ending in "/" fails the count of 10.
        String[] ranks = fields[0].split("/", -1);
        assertEquals(where + ": ranks", 10, ranks.length);
        for (String rank : ranks) {
            int files = 0;
            for (char c : rank.toCharArray()) {
                assertTrue(where + ": bad character " + c, "KABNRCPkabnrcp123456789".indexOf(c) >= 0);
                // A digit stands for that many empty files; any piece letter fills one.
                files += c >= '1' && c <= '9' ? c - '0' : 1;
            }
            assertEquals(where + ": files in rank " + rank, 9, files);
        }
        Board board = new Board();
        board.loadFen(fen);
        assertEquals(where + ": side to move", 0, board.side);
        // Pieces are a side (8 or 16) plus a type 0 to 6, so the highest is 22.
        int[] count = new int[23];
        for (int sq = 0; sq < 256; sq++) {
            int piece = board.squares[sq];
            if (piece == 0) {
                continue;
            }
            count[piece]++;
            int type = piece & 7;
            int col = Board.fileOf(sq) - 3;
            // Side 1's row is mirrored so both palaces lie on rows 7 to 9; ranks run from 3 to 12.
            int row = piece < 16 ? Board.rankOf(sq) - 3 : 12 - Board.rankOf(sq);  // from the own side's view
            String at = where + ": piece " + piece + " at column " + col + " row " + row;
            String cell = "" + col + row;
            switch (type) {
                case 0:
                    assertTrue(at, col >= 3 && col <= 5 && row >= 7);
                    break;
                case 1:
                    assertTrue(at, ADVISOR.contains(cell));
                    break;
                case 2:
                    assertTrue(at, ELEPHANT.contains(cell));
                    break;
                case 6:
                    // Past row 4 a pawn must stand on an even column; rows 7 to 9 are never
                    // allowed. Column 1 on row 6 fails, for example.
                    assertTrue(at, row <= 6 && (row <= 4 || col % 2 == 0));
                    break;
                default:
                    break;
            }
        }
        for (int side = 8; side <= 16; side += 8) {
            assertEquals(where + ": kings of " + side, 1, count[side]);
            for (int type = 1; type < 6; type++) {
                assertTrue(where + ": too many of " + (side + type), count[side + type] <= 2);
            }
            assertTrue(where + ": too many pawns", count[side + 6] <= 5);
        }
        assertFalse(where + ": side 0 has no move", board.isMated());
        // Flips the side only to ask whether side 1 is in check, then flips it back.
        board.changeSide();
        assertFalse(where + ": side 1 is in check with side 0 to move", board.inCheck());
        board.changeSide();
        return board;
    }
}
