/*
 * Picks a move for the board's side to move by consulting the opening book and otherwise running
 * an iterative-deepening principal-variation search. `search` builds and orders the legal root
 * moves, then calls `alphaBeta` for each move at rising depths, and `alphaBeta` hands its leaves
 * to `quiesce`. The two recursive methods share a single move stack (`moves`/`scores`, with `top`
 * as its free end), the transposition arrays, the killer slots and the history table. They also
 * share the `stopped`/`mayStop` flags, which let a deadline cut off any iteration after the first.
 */
package engine;

import java.util.Random;

/**
 * Finds a move for the side to move on a `Board`: the opening book first, then iterative
 * deepening alpha-beta with check extension, quiescence on captures, a transposition table,
 * killer moves and a history table. The board is left as it was found.
 */
public final class SearchEngine {
    private static final int MATE = Board.MATE;
    private static final int WIN = Board.WIN;
    /** Deepest ply searched; quiescence stops there too. */
    private static final int MAX_PLY = 64;
    private static final int MAX_MOVES = 128;
    private static final int EXACT = 0;
    private static final int LOWER = 1;
    private static final int UPPER = 2;
    /** Ordering weights of the victim and the attacker, by type. */
    private static final int[] ORDER_VALUE = {50, 2, 2, 4, 9, 5, 1};

    private final Board board;
    /**
     * The table slot is `key & mask`; `ttLock` holds the second hash so that a slot filled by
     * another position is not trusted.
     */
    private final int mask;
    private final int[] ttLock;
    private final int[] ttMove;
    /**
     * Scores near mate are stored relative to the node, not the root; every score stays within
     * ±MATE, so it fits in a short.
     */
    private final short[] ttValue;
    private final byte[] ttDepth;
    private final byte[] ttFlag;
    private final int[] history = new int[14 * 256];
    /**
     * Two quiet cutoff moves per ply, at `ply * 2` (newest) and `ply * 2 + 1`.
     */
    private final int[] killers = new int[MAX_PLY * 2 + 2];
    /**
     * Each node writes its moves from `top` onward, raises `top` past them for its children and
     * restores `top` before it returns.
     */
    private final int[] moves = new int[(MAX_PLY + 2) * MAX_MOVES];
    private final int[] scores = new int[(MAX_PLY + 2) * MAX_MOVES];
    private final Random random = new Random();
    private int top;
    private int rootDepth;
    private int nodes;
    private long deadline;
    private boolean stopped;
    /**
     * Stays false until depth 1 is complete, so `timeUp` cannot stop the first iteration.
     */
    private boolean mayStop;

    /** Searches on `board`, with a transposition table of 2^n entries. */
    public SearchEngine(Board board, int n) {
        this.board = board;
        // Clamps the table size, e.g. n = 4 gives 2^8 = 256 entries and n = 24 gives 2^20.
        n = n < 8 ? 8 : n > 20 ? 20 : n;
        mask = (1 << n) - 1;
        ttLock = new int[mask + 1];
        ttMove = new int[mask + 1];
        ttValue = new short[mask + 1];
        ttDepth = new byte[mask + 1];
        ttFlag = new byte[mask + 1];
    }

    /**
     * Returns the best move found for `board.side` within about `millis` ms (depth 1 is always
     * completed), or 0 when the side to move has no legal move.
     */
    public int search(int maxDepth, int millis) {
        deadline = System.currentTimeMillis() + millis;
        Board b = board;
        // Refreshes the key, lock and check flag from `squares`, so the book lookup and the table
        // probes match a board that was edited directly.
        b.recalculate();
        int mv = bookMove();
        if (mv != 0) {
            return mv;
        }
        int[] root = new int[MAX_MOVES];
        int[] list = new int[MAX_MOVES];
        int n = 0;
        // `doMove` undoes by itself any move that leaves the mover attacked, so only fully legal
        // moves reach `root`.
        int count = b.generate(list, 0, false);
        for (int i = 0; i < count; i++) {
            if (b.doMove(list[i])) {
                b.undoMove();
                root[n++] = list[i];
            }
        }
        // With one or no legal move, nothing is searched.
        if (n <= 1) {
            return n == 0 ? 0 : root[0];
        }
        for (int i = 0; i < n; i++) {
            // `list` is reused here as the score array for the root ordering.
            list[i] = order(root[i], 0, 0);
        }
        sort(root, list, 0, n);
        stopped = mayStop = false;
        top = 0;
        for (int i = 0; i < history.length; i++) {
            // Divides the history by 8 at each search, so the previous search still guides
            // ordering but counts for less than new cutoffs.
            history[i] >>= 3;
        }
        for (int i = 0; i < killers.length; i++) {
            killers[i] = 0;
        }
        int best = root[0];
        for (int depth = 1; depth <= maxDepth && depth < MAX_PLY; depth++) {
            rootDepth = depth;
            int alpha = -MATE;
            int bestIndex = -1;
            for (int i = 0; i < n; i++) {
                b.doMove(root[i]);
                // A root move that gives check is searched one ply deeper.
                int d = depth - 1 + (b.checked() ? 1 : 0);
                int v;
                if (i == 0) {
                    // The first move gets the full window. Each later move is first tested with a
                    // null window just above alpha, and it is searched again with a full window
                    // only if it beats alpha.
                    v = -alphaBeta(-MATE, MATE, d, 1);
                } else {
                    v = -alphaBeta(-alpha - 1, -alpha, d, 1);
                    if (v > alpha && !stopped) {
                        v = -alphaBeta(-MATE, -alpha, d, 1);
                    }
                }
                b.undoMove();
                // The previous best sits at index 0 and is searched first. A stop later in the
                // iteration therefore keeps the best of the moves already finished, while a stop
                // during the first move keeps the earlier result.
                if (stopped) {
                    break;
                }
                // The `bestIndex < 0` test makes sure some move is chosen even when every move
                // scores -MATE.
                if (v > alpha || bestIndex < 0) {
                    alpha = v;
                    bestIndex = i;
                }
            }
            if (bestIndex >= 0) {
                best = root[bestIndex];
                // Moves the best move to the front and shifts the moves before it down by one, so
                // the next depth searches it first.
                System.arraycopy(root, 0, root, 1, bestIndex);
                root[0] = best;
            }
            // Deepening also ends once a score beyond WIN (a forced win) has been found.
            if (stopped || alpha > WIN || System.currentTimeMillis() >= deadline) {
                break;
            }
            mayStop = true;
        }
        return best;
    }

    /** A weighted random book move that is legal here, or 0. */
    private int bookMove() {
        Board b = board;
        int[] mvs = new int[32];
        int[] weights = new int[32];
        int n = Board.bookMoves(b.lock, mvs, weights);
        int total = 0;
        for (int i = 0; i < n; i++) {
            if (b.isLegal(mvs[i]) && b.doMove(mvs[i])) {
                b.undoMove();
                total += weights[i];
            } else {
                weights[i] = 0;
            }
        }
        if (total > 0) {
            // The shift makes the random number non-negative. For example, with weights 3 and 1
            // the total is 4: r = 0..2 selects the first move and r = 3 selects the second.
            int r = (random.nextInt() >>> 1) % total;
            for (int i = 0; i < n; i++) {
                r -= weights[i];
                if (r < 0) {
                    return mvs[i];
                }
            }
        }
        return 0;
    }

    /** Ordering score: captures by victim then attacker, then killers, then history. */
    private int order(int mv, int hashMove, int ply) {
        if (mv == hashMove) {
            return 1 << 30;
        }
        byte[] sq = board.squares;
        int pc = sq[mv & 255];
        int victim = sq[mv >> 8];
        if (victim != 0) {
            // Captures rank above both killers. A pawn taking a rook scores 144 - 1 = 143, which
            // beats a rook taking a rook at 144 - 9 = 135.
            return (1 << 28) + (ORDER_VALUE[victim & 7] << 4) - ORDER_VALUE[pc & 7];
        }
        if (mv == killers[ply * 2]) {
            return (1 << 27) + 1;
        }
        if (mv == killers[ply * 2 + 1]) {
            return 1 << 27;
        }
        // The history is indexed by the moving piece's index times 256 plus the target square.
        return history[(Board.pieceIndex(pc) << 8) + (mv >> 8)];
    }

    /** Sorts moves `from..to-1` by falling score. */
    private static void sort(int[] mvs, int[] sc, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            int m = mvs[i];
            int s = sc[i];
            int j = i - 1;
            // The strict `<` keeps moves with equal scores in their generated order.
            for (; j >= from && sc[j] < s; j--) {
                mvs[j + 1] = mvs[j];
                sc[j + 1] = sc[j];
            }
            mvs[j + 1] = m;
            sc[j + 1] = s;
        }
    }

    /** Counts a node and notes when time is up (never during depth 1). */
    private boolean timeUp() {
        // Reads the clock only once every 64 nodes.
        if ((++nodes & 63) == 0 && mayStop && System.currentTimeMillis() > deadline) {
            stopped = true;
        }
        return stopped;
    }

    /** Score of a lost king, a repetition or the move limit at a non-root node, or 1 for none. */
    private int terminal(int ply) {
        Board b = board;
        // A missing king means it was captured. Scoring this as `ply - MATE` makes a nearer loss
        // worse.
        if (b.kingSquare(b.side) == 0) {
            return ply - MATE;
        }
        // Passing 2 treats the first recurrence as decisive. The result is ±BAN for a perpetual
        // check and 0 otherwise, and none of these equals the sentinel 1.
        int rep = b.repStatus(2);
        if (rep > 0) {
            return b.repValue(rep);
        }
        return b.quietMoves > 100 ? 0 : 1;
    }

    private int alphaBeta(int alpha, int beta, int depth, int ply) {
        if (depth <= 0 || ply >= MAX_PLY) {
            return quiesce(alpha, beta, ply);
        }
        Board b = board;
        int v = terminal(ply);
        if (v != 1) {
            return v;
        }
        if (timeUp()) {
            return 0;
        }
        // `ply - MATE` is the lowest score reachable here; if even that is at least beta, the node
        // fails high at once.
        if (ply - MATE >= beta) {
            return ply - MATE;
        }
        int index = b.key & mask;
        int hashMove = 0;
        if (ttLock[index] == b.lock) {
            hashMove = ttMove[index];
            if (ttDepth[index] >= depth) {
                v = ttValue[index];
                // Turns a stored mate score back into a root-relative score. For example, 9993
                // read at ply 5 becomes 9988.
                v = v > WIN ? v - ply : v < -WIN ? v + ply : v;
                int flag = ttFlag[index];
                // An exact score is used as it is; a lower bound is used only if it is at least
                // beta, and an upper bound only if it is at most alpha.
                if (flag == EXACT || flag == LOWER && v >= beta || flag == UPPER && v <= alpha) {
                    return v;
                }
            }
        }
        int start = top;
        int end = b.generate(moves, start, false);
        for (int i = start; i < end; i++) {
            scores[i] = order(moves[i], hashMove, ply);
        }
        sort(moves, scores, start, end);
        top = end;
        // Starting at the mated score means that a node whose moves all fail `doMove` returns a
        // loss.
        int best = ply - MATE;
        int bestMove = 0;
        int oldAlpha = alpha;
        int legal = 0;
        for (int i = start; i < end; i++) {
            int mv = moves[i];
            if (!b.doMove(mv)) {
                continue;
            }
            // Check extensions apply only below twice the root depth, which bounds long check
            // sequences.
            int d = depth - 1 + (b.checked() && ply < rootDepth * 2 ? 1 : 0);
            if (legal++ == 0) {
                v = -alphaBeta(-beta, -alpha, d, ply + 1);
            } else {
                v = -alphaBeta(-alpha - 1, -alpha, d, ply + 1);
                if (v > alpha && v < beta && !stopped) {
                    v = -alphaBeta(-beta, -alpha, d, ply + 1);
                }
            }
            b.undoMove();
            // A stopped search returns 0 without storing anything; the root discards the value
            // because it breaks out on `stopped`.
            if (stopped) {
                top = start;
                return 0;
            }
            if (v > best) {
                best = v;
                if (v > alpha) {
                    alpha = v;
                    bestMove = mv;
                    if (v >= beta) {
                        // After `undoMove` the target square is empty only for a non-capture, so
                        // only quiet moves update the killers and the history.
                        if (b.squares[mv >> 8] == 0) {
                            if (killers[ply * 2] != mv) {
                                killers[ply * 2 + 1] = killers[ply * 2];
                                killers[ply * 2] = mv;
                            }
                            int h = (Board.pieceIndex(b.squares[mv & 255]) << 8) + (mv >> 8);
                            // Adds depth² to the history entry. Once an entry passes 2^24, the
                            // whole table is halved, which keeps history scores below the killer
                            // scores.
                            if ((history[h] += depth * depth) > 1 << 24) {
                                for (int j = 0; j < history.length; j++) {
                                    history[j] >>= 1;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        top = start;
        // With no legal move the side is mated, and the table is left unchanged.
        if (legal == 0) {
            return ply - MATE;
        }
        ttLock[index] = b.lock;
        // If no move raised alpha, the previous hash move is kept for ordering.
        ttMove[index] = bestMove != 0 ? bestMove : hashMove;
        ttValue[index] = (short) (best > WIN ? best + ply : best < -WIN ? best - ply : best);
        ttDepth[index] = (byte) depth;
        // A fail high stores a lower bound, a score that raised alpha stores an exact value, and
        // anything else stores an upper bound.
        ttFlag[index] = (byte) (best >= beta ? LOWER : best > oldAlpha ? EXACT : UPPER);
        return best;
    }

    /** Captures only (all moves when in check), with the static score as a floor. */
    private int quiesce(int alpha, int beta, int ply) {
        Board b = board;
        int v = terminal(ply);
        if (v != 1) {
            return v;
        }
        if (timeUp()) {
            return 0;
        }
        if (ply >= MAX_PLY) {
            return b.evaluate();
        }
        // When in check there is no stand-pat: every move is tried, and the search begins from the
        // mated score.
        boolean inCheck = b.checked();
        int best = ply - MATE;
        if (!inCheck) {
            best = b.evaluate();
            if (best >= beta) {
                return best;
            }
            if (best > alpha) {
                alpha = best;
            }
        }
        int start = top;
        int end = b.generate(moves, start, !inCheck);
        for (int i = start; i < end; i++) {
            scores[i] = order(moves[i], 0, ply);
        }
        sort(moves, scores, start, end);
        top = end;
        for (int i = start; i < end; i++) {
            if (!b.doMove(moves[i])) {
                continue;
            }
            v = -quiesce(-beta, -alpha, ply + 1);
            b.undoMove();
            if (stopped) {
                break;
            }
            if (v > best) {
                best = v;
                if (v > alpha) {
                    alpha = v;
                    if (v >= beta) {
                        break;
                    }
                }
            }
        }
        top = start;
        return stopped ? 0 : best;
    }
}
