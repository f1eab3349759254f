package engine;

import java.io.DataInputStream;

/**
 * The xiangqi position and its rules. Squares are a 16x16 mailbox, `file + (rank << 4)`, with the
 * visible board on files 3..11 and ranks 3..12. Rank 3 is the top (side 1's back rank); side 0
 * sits on ranks 8..12 and moves toward rank 3. A piece code is `8 + 8 * side + type`, with type 0
 * king, 1 advisor, 2 elephant, 3 horse, 4 rook, 5 cannon, 6 pawn. A move is `src + (dst << 8)`,
 * and 0 means no move.
 */
public final class Board {
    /** 1 on the 90 playing squares, 0 elsewhere. */
    public static final byte[] IN_BOARD = new byte[256];
    /** Start positions: standard, without the left horse, without both horses, without horses and rooks. */
    public static final String[] STARTING_FENS = {
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w",
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKABNR w",
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKAB1R w",
        "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/2BAKAB2 w"
    };

    /** Score of a mate at ply 0. */
    static final int MATE = 10000;
    /** Score of a perpetual check at ply 0: the checking side loses. */
    static final int BAN = 9900;
    /** Scores beyond this decide the game. */
    public static final int WIN = 9800;

    /**
     * Both palaces are marked here; inPalace() adds the side test.
     */
    static final byte[] IN_PALACE = new byte[256];
    /**
     * These are also the four straight directions used by the rook, cannon and check scans.
     */
    static final int[] KING_DELTA = {-16, -1, 1, 16};
    static final int[] ADVISOR_DELTA = {-17, -15, 15, 17};
    /**
     * Two diagonal steps; half the delta is the blocking eye square, e.g. 34 / 2 = 17.
     */
    static final int[] ELEPHANT_DELTA = {-34, -30, 30, 34};
    /** Horse moves and the leg square (relative to the horse) that must be empty for each. */
    static final int[] HORSE_DELTA = {-33, -31, -18, 14, -14, 18, 31, 33};
    /**
     * Delta -33 is two ranks up and one file left, so its leg -16 is the square straight above the
     * horse.
     */
    static final int[] HORSE_LEG = {-16, -16, -1, -1, 1, 1, 16, 16};
    /** Piece-square values for side 0, by type; side 1 reads them at `flip(sq)`. */
    static final short[][] PST = new short[7][256];
    /** Zobrist keys and locks by piece index (0..13) and square, and for side 1 to move. */
    static final int[] ZKEY = new int[14 * 256];
    /**
     * A second independent 32-bit value: key picks a table slot and lock confirms it. The book is
     * keyed by lock.
     */
    static final int[] ZLOCK = new int[14 * 256];
    static final int ZKEY_SIDE;
    static final int ZLOCK_SIDE;

    /** Opening book: locks (sorted), moves and weights, filled by `load`. */
    static int[] bookLock = new int[0];
    static int[] bookMove = new int[0];
    static int[] bookWeight = new int[0];

    /**
     * makeMove trims the history once ply reaches HISTORY - 128, so ply stays below HISTORY.
     */
    private static final int HISTORY = 512;

    /** The piece on each square; 0 for empty squares and the border. */
    public final byte[] squares = new byte[256];
    /** The side to move, 0 or 1. */
    public int side;
    /** Plies since the last capture, or since `clear`/`loadFen`. */
    public int quietMoves;

    /** Hash of the current position. */
    int key;
    int lock;
    /** Material and position sums for side 0 and side 1. */
    int value0;
    int value1;
    /** Index of the current position in the history arrays; 0 is the root. */
    int ply;
    /**
     * Indexed by ply: entry p holds the position after move p and how it was reached.
     */
    private final int[] histKey = new int[HISTORY];
    private final int[] histLock = new int[HISTORY];
    private final int[] histMove = new int[HISTORY];
    private final byte[] histCaptured = new byte[HISTORY];
    private final int[] histQuiet = new int[HISTORY];
    /** The side to move at this position is in check, i.e. the move that led here gave check. */
    private final boolean[] histCheck = new boolean[HISTORY];
    /** No repetition reaches back past this position (root, capture, side change, outside edit). */
    private final boolean[] histIrrev = new boolean[HISTORY];

    static {
        for (int sq = 0; sq < 256; sq++) {
            int f = sq & 15;
            int r = sq >> 4;
            if (f >= 3 && f <= 11 && r >= 3 && r <= 12) {
                IN_BOARD[sq] = 1;
                // The palaces are files 6..8, on ranks 3..5 and 10..12.
                if (f >= 6 && f <= 8 && (r <= 5 || r >= 10)) {
                    IN_PALACE[sq] = 1;
                }
                for (int t = 0; t < 7; t++) {
                    // Rows count from the top. Files 3 and 11 are both 4 from the centre file 7,
                    // so the table is mirror-symmetric.
                    PST[t][sq] = (short) pieceValue(t, r - 3, f - 3 < 4 ? 7 - f : f - 7);
                }
            }
        }
        // xorshift generator with a fixed seed, so the book matches the hash on every run
        int x = 0x2545F491;
        for (int i = 0; i < ZKEY.length; i++) {
            // Key and lock alternate from one stream, three shifts per value. Changing the seed,
            // this order or the table length changes every lock, and existing book data stops
            // matching.
            x ^= x << 13; x ^= x >>> 17; x ^= x << 5;
            ZKEY[i] = x;
            x ^= x << 13; x ^= x >>> 17; x ^= x << 5;
            ZLOCK[i] = x;
        }
        x ^= x << 13; x ^= x >>> 17; x ^= x << 5;
        ZKEY_SIDE = x;
        x ^= x << 13; x ^= x >>> 17; x ^= x << 5;
        ZLOCK_SIDE = x;
    }

    /**
     * Value of a side-0 piece of type `t` at row `r` (0 top .. 9 own back rank) and `c` files
     * from the centre.
     */
    private static int pieceValue(int t, int r, int c) {
        switch (t) {
            case 0:
                // King: 0 on its back rank, -3 one rank ahead, -8 further up.
                return r == 9 ? 0 : r == 8 ? -3 : -8;
            case 1:
                return r == 8 ? 38 : 35;
            case 2:
                return 35 + (r == 7 && c == 0 ? 4 : 0) - (c == 4 ? 2 : 0);
            case 3:
                return 85 + 2 * (4 - c) + (r <= 4 ? 8 : r <= 6 ? 4 : 0) - (c == 4 ? 8 : 0)
                        - (r == 9 ? 4 : 0) + (r >= 1 && r <= 3 && c <= 2 ? 6 : 0);
            case 4:
                return 190 + (r <= 5 ? 6 : 0) + (r == 1 || r == 2 ? 4 : 0) + (c <= 1 ? 2 : 0);
            case 5:
                return 90 + (c == 0 ? 6 : 0) + (r == 7 ? 2 : 0) + (r <= 2 ? 3 : 0);
            default:
                // Pawn: 12 or 13 before crossing (rows 5..9) and 20 on the far rank. Otherwise it
                // is 22, plus 3 per file nearer the centre, plus 2 per row beyond row 4; the
                // centre file at row 3 gives 36.
                return r >= 5 ? (r == 5 ? 13 : 12) : r == 0 ? 20 : 22 + 3 * (4 - c) + 2 * (4 - r);
        }
    }

    /** An empty board, side 0 to move. */
    public Board() {
        clear();
    }

    public static boolean inBoard(int sq) {
        // The range test comes first, so any int may be passed.
        return sq >= 0 && sq < 256 && IN_BOARD[sq] != 0;
    }

    public static int squareOf(int file, int rank) {
        return file + (rank << 4);
    }

    public static int fileOf(int sq) {
        return sq & 15;
    }

    public static int rankOf(int sq) {
        return sq >> 4;
    }

    /** The square seen from the other side (180 degree turn). */
    public static int flip(int sq) {
        // 254 - (f + 16r) = (14 - f) + 16(15 - r), which maps files 3..11 and ranks 3..12 onto
        // each other; 0x33 becomes 0xcb.
        return 254 - sq;
    }

    public static int moveOf(int src, int dst) {
        return src + (dst << 8);
    }

    public static int moveSource(int mv) {
        return mv & 255;
    }

    public static int moveTarget(int mv) {
        return (mv >> 8) & 255;
    }

    /** 8 for side 0, 16 for side 1: `(piece & sideMask(side)) != 0` tests ownership. */
    public static int sideMask(int side) {
        // Side-0 codes 8..14 carry bit 8 and side-1 codes 16..22 carry bit 16, never the other
        // one.
        return 8 + (side << 3);
    }

    /** Index 0..13 of a valid piece code, or -1. */
    static int pieceIndex(int pc) {
        // Codes 16..22 map to 7..13; 15 and every other value are rejected.
        return pc >= 8 && pc <= 14 ? pc - 8 : pc >= 16 && pc <= 22 ? pc - 9 : -1;
    }

    /** True when `sq` is on the half of the board where `sd` starts. */
    static boolean homeHalf(int sq, int sd) {
        // Bit 0x80 is set on ranks 8..12, which is side 0's half.
        return ((sq & 0x80) != 0) == (sd == 0);
    }

    static boolean inPalace(int sq, int sd) {
        return IN_PALACE[sq] != 0 && homeHalf(sq, sd);
    }

    /**
     * Reads the opening book: int count, then count records of (int lock, unsigned short move,
     * short weight), sorted by lock. Null, short or malformed input leaves the book empty.
     */
    public static void load(DataInputStream in) {
        bookLock = new int[0];
        bookMove = new int[0];
        bookWeight = new int[0];
        if (in == null) {
            return;
        }
        try {
            int n = in.readInt();
            // A count outside 1..16384 leaves the book empty.
            if (n <= 0 || n > 16384) {
                return;
            }
            int[] locks = new int[n];
            int[] moves = new int[n];
            int[] weights = new int[n];
            for (int i = 0; i < n; i++) {
                locks[i] = in.readInt();
                moves[i] = in.readUnsignedShort();
                weights[i] = in.readShort();
                // Any unsorted lock, non-positive weight or off-board square rejects the whole
                // book. The arrays are stored only after every record passes.
                if (i > 0 && locks[i] < locks[i - 1] || weights[i] <= 0
                        || IN_BOARD[moves[i] & 255] == 0 || IN_BOARD[moves[i] >> 8] == 0) {
                    return;
                }
            }
            bookMove = moves;
            bookWeight = weights;
            bookLock = locks;
        } catch (Exception e) {
            // the book stays empty
        }
    }

    /** Copies the book moves and weights for `lck` into the arrays; returns how many. */
    static int bookMoves(int lck, int[] mvs, int[] weights) {
        int[] locks = bookLock;
        int lo = 0;
        int hi = locks.length;
        while (lo < hi) {
            // Lower bound: lo ends at the first lock not below lck.
            int mid = (lo + hi) >>> 1;
            if (locks[mid] < lck) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int n = 0;
        // At most mvs.length moves are copied; further matches are dropped.
        while (lo < locks.length && locks[lo] == lck && n < mvs.length) {
            mvs[n] = bookMove[lo];
            weights[n++] = bookWeight[lo++];
        }
        return n;
    }

    /** Empty board, side 0 to move, empty history. */
    public void clear() {
        for (int i = 0; i < 256; i++) {
            squares[i] = 0;
        }
        side = 0;
        quietMoves = 0;
        key = lock = value0 = value1 = 0;
        ply = 0;
        histKey[0] = histLock[0] = histMove[0] = histQuiet[0] = 0;
        histCaptured[0] = 0;
        histCheck[0] = false;
        // The root is irreversible, so repStatus never looks before it.
        histIrrev[0] = true;
    }

    /** Puts piece `pc` on `sq`; off-board squares and invalid codes are ignored. */
    public void addPiece(int sq, int pc) {
        if (inBoard(sq) && pieceIndex(pc) >= 0) {
            // The old piece leaves the hash and values first, so they keep matching squares.
            if (squares[sq] != 0) {
                toggle(sq, squares[sq], false);
            }
            toggle(sq, pc, true);
            squares[sq] = (byte) pc;
            // The stored hash moves with the position, so recalculate() sees no outside change.
            histKey[ply] = key;
            histLock[ply] = lock;
        }
    }

    /** Adds or removes the hash and value of `pc` on `sq`; `squares` is left to the caller. */
    private void toggle(int sq, int pc, boolean adding) {
        int i = pieceIndex(pc);
        if (i < 0) {
            return;
        }
        key ^= ZKEY[(i << 8) + sq];
        lock ^= ZLOCK[(i << 8) + sq];
        // Side 1 reads the side-0 table at the flipped square.
        int v = pc < 16 ? PST[pc - 8][sq] : PST[pc - 16][254 - sq];
        if (pc < 16) {
            value0 += adding ? v : -v;
        } else {
            value1 += adding ? v : -v;
        }
    }

    /**
     * Loads a FEN: ranks from the top (lower case, side 1) to the bottom (upper case, side 0),
     * then an optional side field (`b` gives side 1). Extra files and unknown characters are
     * skipped. History and counters are reset.
     */
    public void loadFen(String fen) {
        clear();
        if (fen == null) {
            return;
        }
        int len = fen.length();
        int i = 0;
        int file = 3;
        int rank = 3;
        for (; i < len; i++) {
            char c = fen.charAt(i);
            if (c == ' ') {
                break;
            } else if (c == '/') {
                rank++;
                file = 3;
            } else if (c >= '1' && c <= '9') {
                file += c - '0';
            } else {
                // Index 0..6 is a side-0 type; 7..13 is the same type for side 1.
                int t = "KABNRCPkabnrcp".indexOf(c);
                if (t < 0) {
                    t = "EHeh".indexOf(c);
                    // E, H, e and h give 2, 3, 9 and 10: elephant and horse for side 0, then for
                    // side 1.
                    t = t < 0 ? -1 : (t & 1) + 2 + (t & 2) * 7 / 2;
                }
                if (t >= 0) {
                    // Pieces past the edge are dropped but still advance the file.
                    if (file <= 11 && rank <= 12) {
                        // t < 7 gives code 8 + t, otherwise 16 + (t - 7).
                        addPiece(file + (rank << 4), t < 7 ? 8 + t : 9 + t);
                    }
                    file++;
                }
            }
        }
        while (i < len && fen.charAt(i) == ' ') {
            i++;
        }
        if (i < len && (fen.charAt(i) == 'b' || fen.charAt(i) == 'B')) {
            changeSide();
        }
        histIrrev[0] = true;
        // Stored so the search and repStatus know whether the root is in check.
        histCheck[0] = attacked(side);
    }

    /**
     * Recomputes hash, values and the check flag from `squares` into the current position,
     * keeping the history. If `squares` was edited from outside, repetitions stop here.
     */
    public void recalculate() {
        int k = key;
        int l = lock;
        key = lock = value0 = value1 = 0;
        for (int sq = 0; sq < 256; sq++) {
            int pc = squares[sq];
            if (pc != 0) {
                toggle(sq, pc, true);
            }
        }
        if (side == 1) {
            key ^= ZKEY_SIDE;
            lock ^= ZLOCK_SIDE;
        }
        // A hash that differs from the live or the stored one means squares was edited directly.
        if (k != key || l != lock || histKey[ply] != key || histLock[ply] != lock) {
            // changed from outside: earlier positions cannot repeat through this one
            histIrrev[ply] = true;
        }
        histKey[ply] = key;
        histLock[ply] = lock;
        histCheck[ply] = attacked(side);
    }

    /** Passes the move to the other side without moving; repetitions stop here. */
    public void changeSide() {
        side ^= 1;
        key ^= ZKEY_SIDE;
        lock ^= ZLOCK_SIDE;
        histKey[ply] = key;
        histLock[ply] = lock;
        histCheck[ply] = attacked(side);
        // A pass breaks any repetition through this position.
        histIrrev[ply] = true;
    }

    /**
     * True if `mv` moves a piece of the side to move by the xiangqi rules onto a square without
     * an own piece. Self-check is not tested.
     */
    public boolean isLegal(int mv) {
        int src = mv & 255;
        int dst = mv >> 8;
        // mv <= 0 rejects 0 and negatives; dst > 255 rejects bits above 16.
        if (mv <= 0 || dst > 255 || src == dst || IN_BOARD[src] == 0 || IN_BOARD[dst] == 0) {
            return false;
        }
        int self = sideMask(side);
        int pc = squares[src];
        if ((pc & self) == 0 || (squares[dst] & self) != 0) {
            return false;
        }
        int d = dst - src;
        switch (pc & 7) {
            case 0:
                return inPalace(dst, side) && (d == 1 || d == -1 || d == 16 || d == -16);
            case 1:
                return inPalace(dst, side) && (d == 15 || d == -15 || d == 17 || d == -17);
            case 2:
                // The elephant must land in its own half, and its eye, src + d / 2, must be empty.
                return homeHalf(dst, side) && (d == 30 || d == -30 || d == 34 || d == -34)
                        && squares[src + d / 2] == 0;
            case 3:
                for (int i = 0; i < 8; i++) {
                    if (HORSE_DELTA[i] == d) {
                        // The horse's leg square must be empty.
                        return squares[src + HORSE_LEG[i]] == 0;
                    }
                }
                return false;
            case 4:
            case 5: {
                int step;
                if ((src >> 4) == (dst >> 4)) {
                    step = d < 0 ? -1 : 1;
                } else if ((src & 15) == (dst & 15)) {
                    step = d < 0 ? -16 : 16;
                } else {
                    return false;
                }
                int between = 0;
                for (int s = src + step; s != dst; s += step) {
                    if (squares[s] != 0) {
                        between++;
                    }
                }
                // A rook move or a quiet cannon move needs a clear line; a cannon capture needs
                // exactly one piece in between.
                return between == ((pc & 7) == 5 && squares[dst] != 0 ? 1 : 0);
            }
            case 6:
                // A pawn moves one rank forward, or sideways once it stands outside its home half.
                return d == (side == 0 ? -16 : 16) || (d == 1 || d == -1) && !homeHalf(src, side);
            default:
                return false;
        }
    }

    /**
     * Writes the pseudo-legal moves of the side to move into `mvs` from index `n` (captures only
     * when `captures`); returns the new end index.
     */
    int generate(int[] mvs, int n, boolean captures) {
        int self = sideMask(side);
        // 24 - 8 = 16 and 24 - 16 = 8 give the opponent's mask.
        int opp = 24 - self;
        int fwd = side == 0 ? -16 : 16;
        // 0x33..0xcb covers every board square; border squares hold 0 and are skipped.
        for (int src = 0x33; src <= 0xcb; src++) {
            int pc = squares[src];
            if ((pc & self) == 0) {
                continue;
            }
            int dst;
            switch (pc & 7) {
                case 0:
                case 1:
                    for (int i = 0; i < 4; i++) {
                        dst = src + ((pc & 7) == 0 ? KING_DELTA[i] : ADVISOR_DELTA[i]);
                        // IN_PALACE is set only on board squares, so this also keeps dst on the
                        // board.
                        if (inPalace(dst, side) && target(dst, self, opp, captures)) {
                            mvs[n++] = src + (dst << 8);
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < 4; i++) {
                        dst = src + ELEPHANT_DELTA[i];
                        // From this source range, elephant targets stay within 0..255, so IN_BOARD
                        // can be indexed.
                        if (IN_BOARD[dst] != 0 && homeHalf(dst, side) && squares[src + ELEPHANT_DELTA[i] / 2] == 0
                                && target(dst, self, opp, captures)) {
                            mvs[n++] = src + (dst << 8);
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < 8; i++) {
                        dst = src + HORSE_DELTA[i];
                        // Off-board horse targets fail in target(): by IN_BOARD for quiet moves,
                        // and by the empty border for captures.
                        if (squares[src + HORSE_LEG[i]] == 0 && target(dst, self, opp, captures)) {
                            mvs[n++] = src + (dst << 8);
                        }
                    }
                    break;
                case 4:
                case 5:
                    for (int i = 0; i < 4; i++) {
                        int d = KING_DELTA[i];
                        for (dst = src + d; IN_BOARD[dst] != 0; dst += d) {
                            int t = squares[dst];
                            if (t == 0) {
                                if (!captures) {
                                    mvs[n++] = src + (dst << 8);
                                }
                                continue;
                            }
                            if ((pc & 7) == 5) {
                                // the cannon jumps the first piece and takes the next one
                                for (dst += d; IN_BOARD[dst] != 0 && squares[dst] == 0; dst += d) {
                                }
                                // If the scan ran off the board, that square holds 0, which
                                // matches no mask.
                                t = squares[dst];
                            }
                            if ((t & opp) != 0) {
                                mvs[n++] = src + (dst << 8);
                            }
                            // After the first piece, or the cannon's target square, this direction
                            // is finished.
                            break;
                        }
                    }
                    break;
                case 6:
                    // A quiet forward step off the board fails the IN_BOARD test in target().
                    if (target(src + fwd, self, opp, captures)) {
                        mvs[n++] = src + ((src + fwd) << 8);
                    }
                    if (!homeHalf(src, side)) {
                        for (dst = src - 1; dst <= src + 1; dst += 2) {
                            if (target(dst, self, opp, captures)) {
                                mvs[n++] = src + (dst << 8);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return n;
    }

    private boolean target(int dst, int self, int opp, boolean captures) {
        int t = squares[dst];
        return captures ? (t & opp) != 0 : IN_BOARD[dst] != 0 && (t & self) == 0;
    }

    /** The square of the king of `sd`, or 0 when it is missing. */
    int kingSquare(int sd) {
        int king = 8 + (sd << 3);
        // 0xa6 is file 6 rank 10 and 0x36 is file 6 rank 3, so this scans the 3x3 palace first.
        int base = sd == 0 ? 0xa6 : 0x36;
        for (int r = 0; r < 48; r += 16) {
            for (int f = 0; f < 3; f++) {
                if (squares[base + r + f] == king) {
                    return base + r + f;
                }
            }
        }
        // Fallback for a king that addPiece or a FEN placed outside its palace.
        for (int sq = 0x33; sq <= 0xcb; sq++) {
            if (squares[sq] == king) {
                return sq;
            }
        }
        return 0;
    }

    /** True if the king of `sd` is attacked, the facing king included; false without a king. */
    boolean attacked(int sd) {
        int k = kingSquare(sd);
        if (k == 0) {
            return false;
        }
        int os = 1 - sd;
        int opp = 8 + (os << 3);
        for (int i = 0; i < 8; i++) {
            // h is where a horse would stand to reach k, and its leg is measured from h.
            int h = k - HORSE_DELTA[i];
            if (squares[h] == opp + 3 && squares[h + HORSE_LEG[i]] == 0) {
                return true;
            }
        }
        // An opposing pawn one step behind k, in that pawn's forward direction, attacks k.
        if (squares[k - (os == 0 ? -16 : 16)] == opp + 6) {
            return true;
        }
        // Sideways pawn attacks count only once that pawn has left its home half.
        for (int s = k - 1; s <= k + 1; s += 2) {
            if (squares[s] == opp + 6 && !homeHalf(s, os)) {
                return true;
            }
        }
        for (int i = 0; i < 4; i++) {
            int d = KING_DELTA[i];
            int s = k + d;
            while (IN_BOARD[s] != 0 && squares[s] == 0) {
                s += d;
            }
            if (IN_BOARD[s] == 0) {
                continue;
            }
            int t = squares[s];
            // The first piece on a line checks if it is a rook, or the other king on the same file
            // (kings facing).
            if (t == opp + 4 || t == opp && (d == 16 || d == -16)) {
                return true;
            }
            // For a cannon, the piece just found is the screen, and the next piece beyond it
            // counts.
            for (s += d; IN_BOARD[s] != 0 && squares[s] == 0; s += d) {
            }
            if (squares[s] == opp + 5) {
                return true;
            }
        }
        if (!homeHalf(k, sd)) {
            // only a king outside its own half can meet advisors, elephants or the other king
            boolean palace = IN_PALACE[k] != 0;
            for (int i = 0; i < 4; i++) {
                if (palace && (squares[k + ADVISOR_DELTA[i]] == opp + 1 || squares[k + KING_DELTA[i]] == opp)
                        || squares[k + ELEPHANT_DELTA[i]] == opp + 2 && squares[k + ELEPHANT_DELTA[i] / 2] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plays `mv` if it is legal and leaves the mover's king safe; returns false and changes
     * nothing otherwise.
     */
    public boolean makeMove(int mv) {
        if (!isLegal(mv)) {
            return false;
        }
        if (ply >= HISTORY - 128) {
            // keep the newest positions; repetitions cannot reach past the cut
            int drop = ply - 256;
            System.arraycopy(histKey, drop, histKey, 0, 257);
            System.arraycopy(histLock, drop, histLock, 0, 257);
            System.arraycopy(histMove, drop, histMove, 0, 257);
            System.arraycopy(histCaptured, drop, histCaptured, 0, 257);
            System.arraycopy(histQuiet, drop, histQuiet, 0, 257);
            System.arraycopy(histCheck, drop, histCheck, 0, 257);
            System.arraycopy(histIrrev, drop, histIrrev, 0, 257);
            histIrrev[0] = true;
            ply = 256;
        }
        return doMove(mv);
    }

    /** Plays a pseudo-legal move; undoes it and returns false if it leaves the mover in check. */
    boolean doMove(int mv) {
        int src = mv & 255;
        int dst = mv >> 8;
        int pc = squares[src];
        int cap = squares[dst];
        if (cap != 0) {
            toggle(dst, cap, false);
        }
        toggle(src, pc, false);
        toggle(dst, pc, true);
        squares[src] = 0;
        squares[dst] = (byte) pc;
        // A move that leaves the mover in check is undone exactly, hash and values included.
        if (attacked(side)) {
            toggle(dst, pc, false);
            if (cap != 0) {
                toggle(dst, cap, true);
            }
            toggle(src, pc, true);
            squares[dst] = (byte) cap;
            squares[src] = (byte) pc;
            return false;
        }
        side ^= 1;
        key ^= ZKEY_SIDE;
        lock ^= ZLOCK_SIDE;
        int p = ++ply;
        histKey[p] = key;
        histLock[p] = lock;
        histMove[p] = mv;
        histCaptured[p] = (byte) cap;
        // The counter from before the move, which undoMove restores.
        histQuiet[p] = quietMoves;
        // Whether this move gave check; repStatus and the search's check extension read it.
        histCheck[p] = attacked(side);
        // A capture stops the repetition lookup.
        histIrrev[p] = cap != 0;
        quietMoves = cap != 0 ? 0 : quietMoves + 1;
        return true;
    }

    /** Takes back the last move made by `doMove`/`makeMove`. */
    void undoMove() {
        int p = ply;
        int mv = histMove[p];
        int src = mv & 255;
        int dst = mv >> 8;
        int pc = squares[dst];
        int cap = histCaptured[p];
        toggle(dst, pc, false);
        if (cap != 0) {
            toggle(dst, cap, true);
        }
        toggle(src, pc, true);
        squares[dst] = (byte) cap;
        squares[src] = (byte) pc;
        quietMoves = histQuiet[p];
        ply = p - 1;
        side ^= 1;
        // The hash comes back from history rather than by toggling the side key again.
        key = histKey[ply];
        lock = histLock[ply];
    }

    /** True if the side to move is in check (kings facing each other included). */
    public boolean inCheck() {
        return attacked(side);
    }

    /** The check flag stored for the current position. */
    boolean checked() {
        return histCheck[ply];
    }

    public boolean lastMoveCaptured() {
        return ply > 0 && histCaptured[ply] != 0;
    }

    /** True if the side to move has no legal move (mate or stalemate, both lost). */
    public boolean isMated() {
        int[] mvs = new int[128];
        int n = generate(mvs, 0, false);
        for (int i = 0; i < n; i++) {
            if (doMove(mvs[i])) {
                undoMove();
                return false;
            }
        }
        return true;
    }

    /** Checkmate: the side to move is in check and has no legal move. */
    public boolean isDeadlyCheck() {
        return inCheck() && isMated();
    }

    /**
     * Looks back through the reversible history for the current position with the same side to
     * move. Returns 0 when it has not occurred `recur` times in all (this one included);
     * otherwise 1, plus 2 if every move of the side to move in between gave check, plus 4 if
     * every move of the opponent did.
     */
    public int repStatus(int recur) {
        boolean own = true;
        boolean other = true;
        int count = 1;
        for (int j = ply; j > 0 && !histIrrev[j]; j--) {
            // Move j was made by the opponent when (ply - j) is even, and by the side to move when
            // it is odd.
            if (((ply - j) & 1) == 0) {
                other &= histCheck[j];
            } else {
                own &= histCheck[j];
                // Position j - 1 comes before a move by the side to move, so it has this side to
                // move. With recur 2, one earlier match is enough.
                if (histKey[j - 1] == key && histLock[j - 1] == lock && ++count >= recur) {
                    return 1 | (own ? 2 : 0) | (other ? 4 : 0);
                }
            }
        }
        return 0;
    }

    /**
     * Score of a repetition for the side to move: +BAN when only the opponent checked all the
     * time, -BAN when only the side to move did, 0 otherwise.
     */
    public int repValue(int status) {
        // When both bits are set they cancel to 0, so mutual perpetual check scores level.
        int v = ((status & 2) != 0 ? -BAN : 0) + ((status & 4) != 0 ? BAN : 0);
        return v;
    }

    /** Static score for the side to move. */
    int evaluate() {
        // The side to move gets 3 extra.
        return (side == 0 ? value0 - value1 : value1 - value0) + 3;
    }
}
