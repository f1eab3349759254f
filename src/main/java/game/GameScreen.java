/*
 * Runs the in-game screen of a board game played on a 9-column, 10-row grid as a numbered state
 * machine, along with the map, chapter, arena and challenge screens around it. Input and drawing
 * code queue a state with setState, and updateState later applies it, running the exit work of the
 * old state and the entry work of the new one. Each frame, update plays a move once
 * SoundPrompt.isLoadDone() reports true, and paint draws from the display copy `squares`; in many
 * states paint also reacts to ChessCanvas.keyCode. A normal turn runs through states 50, 51, 52,
 * 70, 71, 74, 72, 73 and 49 and back to 50, and wins, losses and draws go through state 2 and
 * finishGame. Ratings, saved arena boards, side choices and puzzle progress are kept in packed
 * storage through ChessCanvas.readPacked and writePacked.
 */
package game;

import engine.Board;
import engine.SearchEngine;
import chess.game.ChessCanvas;
import chess.game.StringTable;
import chess.core.gfx.ImageScaler;
import chess.core.res.ResourceBank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * Screen positions are passed around packed into one int, x in the low 16 bits and y from bit 16
 * up, as squareToScreen builds them. Board squares are indices into 256-byte arrays with 16 cells
 * per rank, and the playable area is offset by 3 in both directions. The engine `board` holds the
 * position the engine works on, while `squares` is refreshed from it only at chosen moments, so
 * animations can still show the old layout.
 */
public final class GameScreen {
    /**
     * Current state number, read by update, keyPressed and paint. States 2 to 10 cover the result,
     * score, banners, menu, tools, start animation, swap and piece removal. States 49 to 52 and 60
     * to 62 cover player moves and hints, and 70 to 75 the computer's turn. State 90 is the
     * rematch prompt, 100 the mode toggle and 101 the help viewer.
     */
    public int state;
    /**
     * The state in force before the latest applied change; updateState uses it for exit work and
     * to detect the 49-to-50 entry that drives the tips.
     */
    private int previousState = -1;
    /**
     * Queued state, or -1 when nothing is queued. setState writes it and updateState consumes it,
     * so when several setState calls happen before the next updateState, only the last one takes
     * effect.
     */
    private int nextState = -1;
    private GameScreen2 canvas;
    public boolean showHints = true;
    public boolean showEffects = true;
    public boolean resultShown;
    public boolean serverMode;
    /**
     * When false, the next updateState only swaps the state numbers, skips all exit and entry
     * work, and then sets this back to true. setState and startGame both set it to true.
     */
    private boolean transitionEnabled = true;
    private boolean locked = false;
    private int helpCursor;
    /**
     * Frame counter for the help viewer's auto-play; the position steps forward whenever the count
     * ends in 9, that is once every ten frames.
     */
    private int playCounter;
    private boolean autoPlay;
    /**
     * Index into fenList of the position shown in the help viewer; loadFen keeps it between 1 and
     * fenList.length - 1.
     */
    private int fenIndex;
    /**
     * Help-viewer positions, split in the constructor from one string in which every entry ends
     * with a comma.
     */
    private String[] fenList;
    /**
     * Scale step of the loss badge in the result state. Its size is 50 + 10 × step percent, so it
     * grows from 50% to 100% over six frames and then stops.
     */
    private int loseAnimStep;
    /**
     * Width of the clip that reveals the loss banner, in units of 10 pixels. It grows by one per
     * frame once the badge has reached full size.
     */
    private int loseWipe;
    /**
     * winAnimStep scales the win badge the same way loseAnimStep scales the loss badge; winFrame
     * then walks the fixed sequence of flash images drawn in paint.
     */
    private int winAnimStep;
    private int winFrame;
    private int menuFrame;
    private int menuX;
    private int menuY;
    private int menuRowHeight;
    private int menuIndent;
    private int menuAlpha;
    /**
     * Five tool slots, where 1 means enabled: 0 help viewer, 1 undo, 2 recommended move, 3 remove
     * a piece, 4 swap sides. These match the cases in useTool and the number-key shortcuts in
     * keyPressed. enableTools fills the array from GameScreen2.currentMode.
     */
    private int[] toolEnabled;
    private int toolFrame;
    private int toolCursor;
    /**
     * True while the explosion sprite plays; drawBoard runs seven frames of it at the cursor and
     * then clears the flag.
     */
    private boolean bombing;
    private int shakeX;
    private int shakeY;
    /**
     * Frame of the board shake, with 0 meaning idle. Setting it to 1 starts an eight-frame cycle
     * in drawBoard that nudges shakeX and shakeY by one pixel.
     */
    private int shakeFrame;
    private int clashStep;
    private int explosionFrame;
    private int effectFrame;
    private int effectStep;
    private int cursorFrameIndex;
    private int markerFrame;
    private int markerTick;
    private int cursorBlink;
    private boolean scoreGained;
    private boolean scoreLost;
    /**
     * Four row labels of the score screen, drawn in order beside the match score, the rating, the
     * rank name and the points still needed.
     */
    private String[] scoreLabels;
    /**
     * Rank names in the reverse order of RANK_TITLES: the score screen reads rankNames[12 - rank],
     * while paintArenas reads RANK_TITLES[rank].
     */
    private String[] rankNames;
    private int[] particleX;
    private int[] particleY;
    private int[] particleType;
    private int[] particleDir;
    private int[] particleBaseX;
    private int particleRows;
    /**
     * Frame counter shared by the start animation (state 8) and the swap animation (state 9).
     * initParticles sets it to 0, which is why updateState calls initParticles on entry to both
     * states.
     */
    private int introFrame;
    private int introStep;
    private int introScale;
    private int introAlpha;
    private int introOffset;
    private Image image;
    private Dialogue introPlayer;
    private int arrowFrame;
    private int scrollOffset;
    private int extraBooks;
    private int puzzleType;
    private int marqueeOffset;
    private int blinkFrame;
    private int blinkStep;
    private int bannerPhase;
    private int bannerTimer;
    /**
     * Set when the move just made gives check. checkAfterMove and paint for states 52 and 73 use
     * it to play the check effect before play continues. Entering states 50, 61 and 71 clears it.
     */
    private boolean checked;
    /**
     * True while a recommended move is searched for and shown. Because state 60 toggles `flipped`,
     * squareToScreen and squareToGrid invert their flip test while this is set, so the board keeps
     * its on-screen orientation during the hint.
     */
    private boolean hintView;
    /**
     * When false, drawPieces skips the piece on moveFrom, so only the moving copy drawn by
     * drawMoveAnim is visible. Leaving state 51, 62 or 72 sets it back to true.
     */
    private boolean showMoveSource;
    private boolean gameOver;
    private boolean moveMade;
    private boolean canUndo;
    private boolean canBomb;
    private boolean playerMoved;
    private boolean mapScrolling;
    private boolean flipped;
    private boolean newGame;
    private int hintX;
    private int hintY;
    /**
     * Direction of the cursor slide in progress: 0 right, 1 down, 2 left, 3 up, or -1 for none.
     * moveCursor starts a slide only when this is -1, and drawSelection moves the cursor 8 pixels
     * per frame for four frames before snapping it and resetting this to -1.
     */
    private int cursorDir;
    /**
     * Selects what a yes in the menu's confirmation dialog does, as handled by the switch in paint
     * for state 6. 0 resigns, 1 saves the arena and goes to screen 10, 2 saves and calls
     * ChessCanvas.requestStop, 3 goes to screen 2, 4 clears the arena slot and restarts, 31
     * restarts, and 32 returns to the puzzle list.
     */
    private int confirmAction;
    private int thinkFrame;
    /**
     * Vertical offset for the board, avatars and pieces. It is set to ±4 pixels during the larger
     * check effect to make the board jump.
     */
    private int boardOffsetY;
    private int cursorTick;
    private int cursorX;
    private int cursorY;
    private int cursorMoveFrame;
    private int moveFromX;
    private int moveFromY;
    private int moveToX;
    private int moveToY;
    /**
     * Number of frames the move or pointer animation takes: the larger of the horizontal and
     * vertical distance in whole cells. It is never below 1, so the interpolation in drawMoveAnim
     * and drawPointerAnim never divides by zero.
     */
    private int moveSteps;
    private int moveFrame;
    private int cursorCol;
    private int cursorRow;
    /**
     * Board index of the picked-up piece. Only values above 0 count as a selection; piece-removal
     * mode sets it to -1.
     */
    private int selectedSquare;
    /**
     * Engine move to animate or apply, either built by Board.moveOf in selectSquare or set by
     * searchMove. startMoveAnim ignores a value of 0.
     */
    private int currentMove;
    /**
     * Outcome code: -1 none, 0 and 2 a win, 1 and 3 a loss, 4 and 5 neither. checkGameEnd and
     * state 70 set it; paint in state 2 and finishGame read it.
     */
    private byte result;
    private int moveFrom;
    private int moveTo;
    /**
     * Pixel size of one board cell, chosen in startGame. The move animations divide by it, so
     * startGame has to run before any move is animated.
     */
    private int cellSize;
    private int screenWidth;
    private int screenHeight;
    private int boardLeft;
    private int winBannerX;
    private int loseBannerY;
    /**
     * Shared tick. The score screen uses it as a phase counter (values up to 10, then 12, 13 and
     * 14), and drawPieces uses it to blink the last-move mark. drawPieces only advances it in
     * states 2 and 49 to 75, so the two uses never overlap.
     */
    private int tickCounter;
    private int rankAnimFrame;
    private int rankAnimSpeed;
    private int mapX;
    private int mapY;
    private int mapTargetX;
    private int mapTargetY;
    /**
     * Map region being scrolled to, or -1. When the scroll arrives, drawMap stores 1 in mapMarks
     * at this index.
     */
    private int mapTarget;
    /**
     * Index into Board.STARTING_FENS for normal games, or 4 for a handicap game built from
     * canvas.removedPieces.
     */
    private int openingType;
    /**
     * Rating change of the finished arena game. The score screen moves it into `rating` one point
     * per frame until it reaches 0, and keyPressed waits for that 0 before leaving.
     */
    private int scoreDelta;
    private int listTop;
    private int listRows;
    private int listVisibleRows;
    private int listColumns;
    private int menuCursor;
    private int arenaIndex;
    private int chapter;
    private int chapterPage;
    private int puzzleIndex;
    private int challengeIndex;
    private int bookIndex;
    private int slideFrame;
    /**
     * Progress flags loaded by loadProgress. There are 14 book and page slots: 0 to 9 are the
     * books of groups 0 to 9, and 10 to 13 are the pages earned by groups 0, 3, 6 and 9.
     */
    private boolean[] booksOwned;
    /**
     * Solved and open flags for 1104 puzzles. Group g uses indices g × 110 to g × 110 + 109: slots
     * 0 to 9 hold its chapter puzzles and slots 10 to 108 its 99 challenges. Index 1100 holds the
     * single puzzle of type 2.
     */
    private boolean[] puzzleSolved;
    private boolean[] puzzleOpen;
    /**
     * chapterOpen[i] unlocks chapter i + 1, which is puzzle group i. Chapter 0 is the book list
     * and never needs a flag.
     */
    private boolean[] chapterOpen;
    /**
     * Display copy of the board, drawn by drawPieces. It is refreshed from board.squares only by
     * copyBoard and copyRow, so during a move animation it still shows the piece on its source
     * square.
     */
    private byte[] squares;
    /**
     * One mark per map region: 99 closed, 100 open, and 1 once the map has scrolled to that
     * region.
     */
    private int[] mapMarks;
    /**
     * Position one snapshot back, restored by undoMove. Each new snapshot first shifts the
     * previous lastBoard into here before lastBoard takes the new position.
     */
    private byte[] undoBoard;
    /**
     * Latest snapshot of board.squares. It is taken at game start, after each computer move in
     * checkGameEnd, and after a piece is removed in bombPiece.
     */
    private byte[] lastBoard;
    /**
     * Grid position of the computer's last move (row in the low 16 bits, column above), or -1.
     * drawPieces draws the highlight line from here to lastMoveTo.
     */
    private int lastMoveFrom;
    private int lastMoveTo;
    /**
     * Engine board. selectSquare, update and bombPiece change it, and `search` searches this same
     * instance.
     */
    private Board board;
    private SearchEngine search;
    /**
     * Time budget passed to search.search, set per level from SEARCH_TIMES when a game starts.
     */
    private static int searchTime = 500;
    /**
     * Saved positions of the four arenas, 256 bytes each at offset arenaIndex × 256, persisted by
     * saveArenaData under key 17.
     */
    private byte[] savedBoards;
    /**
     * Arena rating. `rank` is an index from 0 to 12 into RANK_SCORES and RANK_TITLES. New profiles
     * start at rating 1400 and rank 4, which is RANK_SCORES[4].
     */
    private int rating;
    private int rank;
    public int boardSkin;
    public int level;
    /**
     * Per-arena side choice, read into `flipped` when that arena's game loads.
     */
    private boolean[] arenaFlipped;
    /**
     * Per-arena move counters. They are shown instead of playerMoves and aiMoves in arena mode and
     * saved with the arena data.
     */
    private int[] arenaPlayerMoves;
    private int[] arenaAiMoves;
    private int aiMoves;
    private int playerMoves;
    private boolean[] arenaSaved;
    /**
     * Rank titles indexed directly by `rank`, from 0 to 12.
     */
    private static final String[] RANK_TITLES = {"\u4e5d\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
            "\u4e03\u7ea7\u68cb\u58eb", "\u516d\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
            "\u56db\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
            "\u4e00\u7ea7\u68cb\u58eb", "\u4e09\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
            "\u4e00\u7ea7\u5927\u5e08", "\u7279\u7ea7\u5927\u5e08"};
    /**
     * Rating at which each rank starts. The score screen plays a rank-up when the rating reaches
     * RANK_SCORES[rank + 1], and a rank-down when it falls to one below RANK_SCORES[rank]. For
     * rank 4 that means reaching 1500 or dropping to 1399.
     */
    private static final int[] RANK_SCORES = {0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400, 2600};
    private static final String[] BOOK_NAMES;
    private static final String[] BOOK_REWARDS;
    private static final String[] PAGE_NAMES;
    /**
     * One map point per region, packed with x in the low 16 bits and y above. focusMap and drawMap
     * read these through mapPoints.
     */
    private static final int[] MAP_POINTS;
    private static int[] mapPoints;
    /**
     * Start frames of the three groups of rank-down fragments; each group is drawn for six frames
     * from its start.
     */
    private static final int[] SHATTER_START;
    /**
     * Four packed points per fragment group (group i uses entries 4i to 4i + 3), with x in the low
     * 16 bits and y above, offset by (30, 50) when drawn.
     */
    private static final int[] SHATTER_POINTS;
    /**
     * Five frames of the rank-up star burst. Each value packs y from bit 16, x in bits 3 to 15 and
     * a sprite column in bits 0 to 2, each column 17 pixels wide. A value built as (100 << 16) |
     * (40 << 3) | 2 puts a star at (65, 150), drawn from sprite x 34.
     */
    private static final int[][] STAR_POINTS;
    /**
     * Maps a chapter index (also used for arena and book indices) to a map region. The region is
     * both an index into mapPoints and a row of the region sprite, and the table holds each of 0
     * to 9 once.
     */
    private static final int[] CHAPTER_MAP;
    private static final String[] REGION_NAMES;
    /**
     * Opponent avatar for each chapter or book in puzzle mode, with entry 10 used for the type-2
     * puzzle; drawBoard passes it to drawAvatar plus 1.
     */
    private static final int[] CHAPTER_AVATARS;
    /**
     * Search time per level, 0 to 3; puzzle games always use the last entry.
     */
    private static final int[] SEARCH_TIMES;
    static final String[] RESULT_MESSAGES;
    /**
     * Counts entries into state 50 that come from state 49 since startGame. Tips fire when the
     * count is 1, 3, 5 or 7, before it is incremented.
     */
    private static int turnsPlayed;
    /**
     * Four one-time tip flags, each set to 1 once shown and also stored under key 35201. This
     * class only reads and writes the array, so it must be assigned before the tip code in
     * updateState runs.
     */
    public static int[] tipShown;

    static {
        RESULT_MESSAGES = new String[]{"\u606d\u559c\u4f60,\u80dc\u5229!", "\u5f88\u9057\u61be,\u4f60\u8f93\u4e86!",
                "\u606d\u559c\u4f60,\u7535\u8111\u957f\u6253\u4f5c\u8d1f!",
                "\u5f88\u9057\u61be,\u957f\u6253\u4f5c\u8d1f!",
                "\u53cc\u65b9\u90fd\u4e0d\u53d8\u5316,\u8f9b\u82e6\u4e86!",
                "\u8d85\u8fc7\u9650\u7740,\u8f9b\u82e6\u4e86!"};
        BOOK_NAMES = new String[]{"\u5fc3\u6b66\u6b8b\u7f16", "\u9884\u8a00\u4e66", "\u7af9\u9999\u658b",
                "\u517b\u751f\u79d8\u7c4d", "\u767e\u5c40", "\u767e\u53d8", "\u5bcc\u5bb6\u8d26\u672c",
                "\u7126\u7af9\u658b", "\u82cd\u9f99\u4e4b\u68cb", ""};
        BOOK_REWARDS = new String[]{"\u795e\u5c40\u6b8b\u9875 1", "", "", "\u795e\u5c40\u6b8b\u9875 2", "", "",
                "\u795e\u5c40\u6b8b\u9875 3", "", "", "\u795e\u5c40\u6b8b\u9875 4"};
        PAGE_NAMES = new String[]{"\u795e\u5c40\u6b8b\u9875 1", "\u795e\u5c40\u6b8b\u9875 2", "\u795e\u5c40\u6b8b\u9875 3",
                "\u795e\u5c40\u6b8b\u9875 4"};
        MAP_POINTS = new int[]{11141234, 13631703, 9175200, 8257579, 14418055, 10486000, 14090590, 11796785, 8520025, 15073325};
        int[] smallMapPoints = {6225995, 8519820, 4915305, 3932190, 8847450, 6226080, 8519910, 7209160, 4587750, 8519710};
        int[] largeMapPoints = {19529953, 26673579, 19333483, 17039443, 25362686, 20709889, 23921368, 27591287, 16646897, 31064171};
        // mapPoints shares the MAP_POINTS array, so reads through either name see the same ten
        // points.
        mapPoints = MAP_POINTS;
        int[] extraPoints = {131285, 524358, 9699379, 7143699, 14483675};
        SHATTER_START = new int[]{0, 2, 4};
        SHATTER_POINTS = new int[]{7143517, 7012461, 7602275, 7340143, 7274591, 7471215, 7733341, 7929961, 7798877, 7602286,
                7995503, 8257635};
        STAR_POINTS = new int[][]{{7996256, 7865144, 7537513, 7537465, 7668458, 8389394, 7078747, 7275243, 7340955},
                {8192736, 8323976, 8717232, 6947593, 7537433, 7406457, 7472114, 7865154, 8127298, 8717058, 7078843,
                7865195},
                {6750936, 6882208, 8848176, 8323705, 7799593, 8717249, 6882090, 8061874, 8192738, 7340923, 7603171,
                7602859},
                {6161017, 6423553, 9175801, 6030146, 7078730, 7668602, 7930650, 7341051, 8127443, 8520483, 8061603},
                {6292082, 6161378, 7471658, 8782674, 7472139, 9241563, 9110179, 6947571}};
        CHAPTER_MAP = new int[]{9, 0, 4, 3, 2, 1, 5, 7, 6, 8};
        REGION_NAMES = new String[]{"\u85cf\u7ecf\u9601", "\u5e7d\u5dde", "\u8346\u5dde", "\u8c6b\u5dde", "\u9752\u5dde",
                "\u5156\u5dde", "\u96cd\u5dde", "\u626c\u5dde", "\u5180\u5dde ", "\u5e76\u5dde"};
        CHAPTER_AVATARS = new int[]{10, 0, 8, 7, 1, 9, 5, 2, 4, 6, 3, 11};
        SEARCH_TIMES = new int[]{100, 200, 300, 300};
        turnsPlayed = 0;
    }

    /**
     * Builds the screen with default counters and flags, the help positions, and a fresh engine
     * board with its search engine. Screen metrics such as cellSize and boardLeft stay 0 until
     * startGame, and the progress arrays stay null until loadProgress.
     */
    public GameScreen(GameScreen2 canvas) {
        new StringItem("\u7ed3\u679c:", "");
        // The trailing comma matters: splitFens ends an entry at each comma, so this string yields
        // exactly four positions.
        fenList = splitFens("9/5R3/4k4/3PN4/2Cc5/9/9/9/4p1pr1/5K3 r - - 0 1,9/5R3/3Pk4/4N4/2Cc5/9/9/9/4p1pr1/5K3,9/5R3/3k5/4N4/2Cc5/9/9/9/4p1pr1/5K3,9/9/3k1R3/4N4/2Cc5/9/9/9/4p1pr1/5K3,");
        String[] menuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u5c40", "\u96be\u5ea6\u5fae\u8c03",
                "\u7cfb\u7edf\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e0a\u7ea7",
                "\u9000\u51fa\u6e38\u620f"};
        menuX = 120;
        menuY = 80;
        menuRowHeight = 25;
        menuIndent = 15;
        menuAlpha = 100;
        toolEnabled = new int[5];
        String[] toolLabels = {"\u67e5\u770b\u89e3\u6cd5", "\u6094\u4e00\u624b\u68cb", "\u7535\u8111\u8350\u5b50",
                "\u70b8\u6389\u68cb\u5b50", "\u4e92\u6362\u68cb\u5b50"};
        clashStep = 1;
        effectFrame = 0;
        effectStep = 3;
        scoreGained = false;
        scoreLost = false;
        scoreLabels = new String[]{"\u672c\u5c40\u79ef\u5206", "\u5f53\u524d\u79ef\u5206", "\u5f53\u524d\u6bb5\u4f4d",
                "\u5347\u7ea7\u8fd8\u9700"};
        rankNames = new String[]{"\u7279\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u5927\u5e08", "\u4e8c\u7ea7\u5927\u5e08",
                "\u4e09\u7ea7\u5927\u5e08", "\u4e00\u7ea7\u68cb\u58eb", "\u4e8c\u7ea7\u68cb\u58eb",
                "\u4e09\u7ea7\u68cb\u58eb", "\u56db\u7ea7\u68cb\u58eb", "\u4e94\u7ea7\u68cb\u58eb",
                "\u516d\u7ea7\u68cb\u58eb", "\u4e03\u7ea7\u68cb\u58eb", "\u516b\u7ea7\u68cb\u58eb",
                "\u4e5d\u7ea7\u68cb\u58eb"};
        particleRows = 4;
        int[] menuRects = {983055, 1048593, 1048593, 327685};
        introFrame = 0;
        introStep = 4;
        introScale = 50;
        introAlpha = 50;
        introOffset = 0;
        introPlayer = null;
        arrowFrame = 0;
        scrollOffset = 0;
        extraBooks = 1;
        puzzleType = 0;
        marqueeOffset = 0;
        blinkStep = 1;
        checked = false;
        hintView = false;
        showMoveSource = true;
        gameOver = false;
        moveMade = false;
        canUndo = false;
        canBomb = true;
        playerMoved = false;
        mapScrolling = false;
        flipped = false;
        newGame = true;
        hintX = 0;
        hintY = 0;
        cursorDir = -1;
        confirmAction = 0;
        thinkFrame = 0;
        boardOffsetY = 0;
        cursorTick = 0;
        cursorMoveFrame = 0;
        moveFrame = 0;
        result = -1;
        moveFrom = 0;
        moveTo = 0;
        winBannerX = 0;
        loseBannerY = -20;
        tickCounter = 0;
        rankAnimFrame = 0;
        rankAnimSpeed = 2;
        mapX = 0;
        mapY = 0;
        mapTargetX = 0;
        mapTargetY = 0;
        mapTarget = -1;
        openingType = 0;
        scoreDelta = 0;
        listTop = 0;
        listRows = 0;
        listVisibleRows = 7;
        listColumns = 5;
        menuCursor = 0;
        arenaIndex = 0;
        chapter = 0;
        chapterPage = 0;
        puzzleIndex = 0;
        challengeIndex = 0;
        bookIndex = 0;
        slideFrame = 0;
        squares = new byte[256];
        mapMarks = new int[10];
        undoBoard = new byte[256];
        lastBoard = new byte[256];
        board = new Board();
        // The search engine is given the same Board object, so a search sees every change made
        // through `board`.
        search = new SearchEngine(board, 12);
        savedBoards = new byte[1024];
        rating = 1400;
        rank = 4;
        boardSkin = 0;
        level = 0;
        arenaFlipped = new boolean[4];
        arenaPlayerMoves = new int[4];
        arenaAiMoves = new int[4];
        arenaSaved = new boolean[4];
        String[] pieceLetters = {"k", "a", "b", "n", "r", "c", "p"};
        this.canvas = canvas;
    }

    /**
     * Replaces the whole display copy with the engine board, so the pieces appear where the engine
     * has them.
     */
    private void copyBoard() {
        for (int i = 0; i < 256; i++) {
            squares[i] = board.squares[i];
        }
    }

    /**
     * Copies one displayed row, 0 to 9, from the engine board. Row r lives at internal rank r + 3
     * with 16 cells per rank, so row 4 covers indices 112 to 127.
     */
    private void copyRow(int row) {
        for (int i = 0; i < 16; i++) {
            squares[(row + 3 << 4) + i] = board.squares[(row + 3 << 4) + i];
        }
    }

    /**
     * Applies the state queued by setState. It records the old state, takes the new one and clears
     * the queue. Unless transitions are suppressed, it then runs exit work for the old state and
     * entry work for the new one. Entry work may queue another state, which takes effect on the
     * next call, so each call advances exactly one step.
     */
    public final void updateState() {
        if (nextState < 0) {
            return;
        }
        previousState = state;
        state = nextState;
        nextState = -1;
        if (!transitionEnabled) {
            transitionEnabled = true;
            return;
        }
        // Banner timing restarts with every applied transition, so the win and loss banners in
        // states 4 and 5 always begin from phase 0.
        bannerPhase = 0;
        bannerTimer = 0;
        // Leaving the score, menu, tool or start state stops music; leaving a move animation makes
        // the source square's piece visible again.
        switch (previousState) {
            case 3:
                ChessCanvas.stopMusic();
                break;
            case 6:
                ChessCanvas.stopMusic();
                break;
            case 7:
                ChessCanvas.stopMusic();
                break;
            case 8:
                ChessCanvas.stopMusic();
                break;
            case 51:
                showMoveSource = true;
                break;
            case 62:
                showMoveSource = true;
                break;
            case 72:
                showMoveSource = true;
                break;
            default:
                break;
        }
        // Cleared on every transition; states 60 and 61 set it again just below, so only the hint
        // search and its start see it set.
        hintView = false;
        switch (state) {
            case 2:
                // Forces the display to match the final engine position before the result
                // animation starts.
                copyBoard();
                // Wins (0, 2) and losses (1, 3) get a sound here; outcomes 4 and 5 get none.
                switch (result) {
                    case 0:
                    case 2:
                        ChessCanvas.playSound(GameScreen2.sndVictory, false);
                        break;
                    case 1:
                    case 3:
                        ChessCanvas.playSound(GameScreen2.sndLose, false);
                        loseBannerY = -20;
                        break;
                    default:
                        break;
                }
                // Resets the counters paint uses for the badge growth and the banner frames in
                // this state.
                winAnimStep = 0;
                winFrame = 0;
                loseAnimStep = 0;
                loseWipe = 0;
                return;
            case 3:
                // Restarts the score count-up. The sign of scoreDelta is sampled now because the
                // count-up drives scoreDelta to 0, while the rank checks still need to know which
                // way the rating moved.
                tickCounter = 0;
                ChessCanvas.stopMusic();
                scoreGained = scoreDelta > 0;
                scoreLost = scoreDelta < 0;
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                menuFrame = 0;
                ChessCanvas.stopMusic();
                return;
            case 7:
                toolFrame = 0;
                // Slot 0 is never drawn in the tool list (paint loops from 4 down to 1), so the
                // cursor starts on slot 1.
                toolCursor = 1;
                break;
            case 8:
                ChessCanvas.stopMusic();
                ChessCanvas.playSound(GameScreen2.sndStart, false);
                // initParticles also resets introFrame, which the start animation in paint counts
                // from.
                initParticles(20, 0);
                return;
            case 9: {
                // swap sides: the player takes over the other colour
                flipped = !flipped;
                // The arena side table is indexed by `level` here, while other arena arrays use
                // `arenaIndex`. Arena play sets `level = arenaIndex`, so both point at the same
                // slot there; in other modes `level` is no arena, so the table is left alone.
                if (GameScreen2.gameMode == 1) {
                    arenaFlipped[level] = !arenaFlipped[level];
                }
                // The two move counters follow the sides: the player's count becomes the
                // computer's, and the other way round.
                int moves = aiMoves;
                aiMoves = playerMoves;
                playerMoves = moves;
                playerMoved = false;
                canUndo = false;
                initParticles(20, 0);
                // Empties the display, which the swap animation in paint refills row by row. That
                // animation then hands over to state 70, so the computer plays the side the player
                // left.
                clearSquares();
                lastMoveFrom = -1;
                lastMoveTo = -1;
                return;
            }
            case 10:
                // Only one removal is allowed until state 70 is entered again (which sets canBomb
                // back to true) or a move is undone. Otherwise the request is refused and play
                // returns to state 50.
                if (!canBomb) {
                    canvas.showMessage("\u4e0d\u80fd\u8fde\u7eed\u70b8\u5b50", 15);
                    setState(50);
                }
                // -1 keeps the old selection from being drawn while the player chooses a piece to
                // remove.
                selectedSquare = -1;
                return;
            case 49:
                // State 49 is a pass-through to 50. A previousState of 49 in state 50 therefore
                // marks a fresh player turn after a computer move or the start animation.
                setState(50);
                return;
            case 50:
                checked = false;
                selectedSquare = 0;
                // Tips appear only when play resumes from the start sequence (state 49).
                // `turnsPlayed` counts those entries and is reset to 0 by `startGame`.
                if (previousState == 49) {
                    // one-time tips shown on the first few turns
                    switch (turnsPlayed) {
                        case 1:
                            if (tipShown[0] == 0) {
                                canvas.showMessage("\u63093\u53ef\u4f7f\u7535\u8111\u8350\u5b50", -1);
                                tipShown[0] = 1;
                                // Stores the flag under key 35201, index 0, and writes it out at
                                // once with ChessCanvas.saveGame.
                                ChessCanvas.writePacked(1, 35201, 0);
                                ChessCanvas.saveGame();
                            }
                            break;
                        case 3:
                            if (tipShown[1] == 0) {
                                canvas.showMessage("\u63091\u952e\u53ef\u76f4\u63a5\u6094\u68cb\u54e6", -1);
                                tipShown[1] = 1;
                                ChessCanvas.writePacked(1, 35201, 1);
                                ChessCanvas.saveGame();
                            }
                            break;
                        case 5:
                            if (tipShown[2] == 0) {
                                canvas.showMessage("\u6e38\u620f\u8bbe\u7f6e\u4e2d\u56db\u79cd\u4e3b\u9898\u968f\u4f60\u6362", -1);
                                tipShown[2] = 1;
                                ChessCanvas.writePacked(1, 35201, 2);
                                ChessCanvas.saveGame();
                            }
                            break;
                        case 7:
                            if (tipShown[3] == 0) {
                                canvas.showMessage("\u66f4\u591a\u529f\u80fd\u8bf7\u6309\u53f3\u8f6f\u952e", -1);
                                tipShown[3] = 1;
                                ChessCanvas.writePacked(1, 35201, 3);
                                ChessCanvas.saveGame();
                            }
                            break;
                        default:
                            break;
                    }
                    turnsPlayed++;
                    return;
                }
                break;
            case 51:
                // Starts the player's move animation from currentMove, which selectSquare set.
                startMoveAnim(0);
                return;
            case 52:
                checkAfterMove(0);
                return;
            case 60:
                // The hint searches for the player's side, so `flipped` is toggled for the search
                // and toggled back in state 75.
                hintView = true;
                flipped = !flipped;
                setState(61);
                return;
            case 61:
                checked = false;
                hintView = true;
                thinkFrame = 0;
                // Starts the step that update waits on through SoundPrompt.isLoadDone before it
                // plays currentMove.
                SoundPrompt.startLoad(1);
                return;
            case 62:
                // Marks that the player has moved, so checkGameEnd can enable undo after the
                // computer replies.
                playerMoved = true;
                startMoveAnim(0);
                return;
            case 70: {
                // A new player turn allows another piece removal.
                canBomb = true;
                // a missing king ends the game at once
                int blackKing = 0;
                int redKing = 0;
                int kings = 0;
                for (int i = 0; i < squares.length; i++) {
                    if (squares[i] == 8) {
                        kings++;
                        redKing = 1;
                    }
                    if (squares[i] == 16) {
                        kings++;
                        blackKing = 1;
                    }
                }
                // With one king gone, the outcome follows the player's side. When not flipped, a
                // board where only code 16 remains is a loss (1), and otherwise a win (0); when
                // flipped, the roles of codes 8 and 16 swap.
                if (kings < 2) {
                    if (!flipped) {
                        if (blackKing == 1) {
                            result = 1;
                            setState(2);
                        } else {
                            result = 0;
                            setState(2);
                        }
                    } else if (redKing == 1) {
                        result = 1;
                        setState(2);
                    } else {
                        result = 0;
                        setState(2);
                    }
                    return;
                }
                // -1 tells checkGameEnd that the player has just moved, so a mate counts as a win
                // and no undo snapshot is taken.
                if (checkGameEnd(-1)) {
                    setState(2);
                    return;
                }
                // No end found: the computer starts thinking.
                setState(71);
                return;
            }
            case 71:
                checked = false;
                thinkFrame = 0;
                // Same waiting step as state 61, this time for the computer's own move.
                SoundPrompt.startLoad(1);
                return;
            case 72:
                startMoveAnim(1);
                return;
            case 73:
                checkAfterMove(1);
                return;
            case 74:
                // The pointer drops in from above the board (mode 1) to the computer's source
                // square.
                startPointerAnim(1);
                return;
            case 75:
                // Reverses the toggle made in state 60 before the hint move is shown, with the
                // pointer rising from below the board (mode 0).
                flipped = !flipped;
                startPointerAnim(0);
                return;
            case 90:
                // Asks for a rematch; paint in state 90 handles the answer.
                canvas.showConfirm("\u518d\u6765\u4e00\u5c40\uff1f", true);
                return;
            case 101:
                // The help viewer starts on position 1 with auto-play off.
                autoPlay = false;
                fenIndex = 0;
                fenIndex = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Prepares the pointer's flight for states 74 and 75. The target is the source square of
     * currentMove, and the start point is below the screen for mode 0 or above it for mode 1,
     * matching drawPointerAnim. With cellSize 26, a target at (100, 200) reached from (120, 330)
     * gives max(20 / 26, 130 / 26) = 5 steps.
     */
    private void startPointerAnim(int mode) {
        int startX = 0;
        int startY = 0;
        switch (mode) {
            case 0:
                startX = 120;
                startY = 330;
                break;
            case 1:
                startX = 120;
                startY = -10;
                break;
            default:
                break;
        }
        moveFrom = Board.moveSource(currentMove);
        int pos = squareToScreen(moveFrom);
        // hintX and hintY hold the target in pixels, unpacked from the x-low, y-high form.
        hintX = pos & 0xffff;
        hintY = pos >> 16;
        moveSteps = Math.max(Math.abs(hintX - startX) / cellSize, Math.abs(hintY - startY) / cellSize);
        if (moveSteps < 1) {
            moveSteps = 1;
        }
        moveFrame = 0;
    }

    /**
     * Runs after a move animation and decides whether to play a check effect or move on. side 1
     * (computer) continues to state 49 and side 0 (player) to state 70. When there is check, the
     * sound and shake start, and paint for state 52 or 73 queues the next state once the effect
     * ends. effectFrame restarts in every case.
     */
    private void checkAfterMove(int side) {
        int following = side == 1 ? 49 : 70;
        if (board.isDeadlyCheck()) {
            playCheckSound(side, 0);
            shakeFrame = 1;
        } else if (checked) {
            playCheckSound(side, 1);
            shakeFrame = 1;
        } else {
            setState(following);
        }
        effectFrame = 0;
    }

    /**
     * kind 0 plays sndMate, and any other kind plays sndCheck.
     */
    private void playCheckSound(int side, int kind) {
        ChessCanvas.playSound(kind == 0 ? GameScreen2.sndMate : GameScreen2.sndCheck, false);
    }

    /**
     * Counts the move for its side and sets up the piece's flight from the source to the target of
     * currentMove. Arena games count per arena slot, and only computer moves (side 1) become the
     * highlighted last move. With currentMove 0, nothing changes except showMoveSource.
     */
    private void startMoveAnim(int side) {
        showMoveSource = false;
        if (currentMove > 0) {
            if (side == 0) {
                if (GameScreen2.gameMode == 1) {
                    arenaPlayerMoves[arenaIndex]++;
                } else {
                    playerMoves++;
                }
            } else if (side == 1) {
                if (GameScreen2.gameMode == 1) {
                    arenaAiMoves[arenaIndex]++;
                } else {
                    aiMoves++;
                }
            }
            moveFrom = Board.moveSource(currentMove);
            moveTo = Board.moveTarget(currentMove);
            // Stores grid forms because drawPieces redraws the highlight from them with
            // gridToScreen.
            int fromGrid = squareToGrid(moveFrom);
            int toGrid = squareToGrid(moveTo);
            if (side == 1) {
                lastMoveFrom = fromGrid;
                lastMoveTo = toGrid;
            }
            int from = squareToScreen(moveFrom);
            moveFromX = from & 0xffff;
            moveFromY = from >> 16;
            int to = squareToScreen(moveTo);
            moveToX = to & 0xffff;
            moveToY = to >> 16;
            // Frames scale with distance: a move 3 cells across and 1 down takes 3 steps, and
            // drawMoveAnim then adds 8 landing frames.
            moveSteps = Math.max(Math.abs(moveToX - moveFromX) / cellSize, Math.abs(moveToY - moveFromY) / cellSize);
            if (moveSteps < 1) {
                moveSteps = 1;
            }
            moveFrame = 0;
        }
    }

    /**
     * Queues newState for the next updateState and ensures that transition runs its exit and entry
     * work.
     */
    private void setState(int newState) {
        transitionEnabled = true;
        nextState = newState;
    }

    /**
     * Routes a finished game by mode. Mode 0 asks for a rematch, and mode 1 computes the rating
     * change and shows the score screen. Mode 2 returns to the puzzle list the game came from and
     * records a win there.
     */
    private void finishGame() {
        switch (GameScreen2.gameMode) {
            case 0:
                setState(90);
                return;
            case 1: {
                // Harder levels scale the change up: levels 0 to 3 give factors 10, 11, 14 and 16.
                int levelFactor = 10;
                switch (level) {
                    case 0:
                        levelFactor = 10;
                        break;
                    case 1:
                        levelFactor = 11;
                        break;
                    case 2:
                        levelFactor = 14;
                        break;
                    case 3:
                        levelFactor = 16;
                        break;
                    default:
                        break;
                }
                // A win counts +10, a loss -10, and outcomes 4 and 5 count +5; any other result
                // gives 0.
                int resultFactor = 0;
                switch (result) {
                    case 0:
                    case 2:
                        resultFactor = 10;
                        break;
                    case 1:
                    case 3:
                        resultFactor = -10;
                        break;
                    case 4:
                    case 5:
                        resultFactor = 5;
                        break;
                    default:
                        break;
                }
                // The step shrinks as the rating grows: 32 below 2000, 24 below 2400, 16 below
                // 2800, otherwise 8.
                int kFactor;
                if (rating < 2000) {
                    kFactor = 32;
                } else if (rating < 2400) {
                    kFactor = 24;
                } else if (rating < 2800) {
                    kFactor = 16;
                } else {
                    kFactor = 8;
                }
                // Integer division truncates toward zero. A win at level 2 with rating 1400 gives
                // 32 × 14 × 10 / 100 = 44, and a loss at level 0 gives -32. Outcome 4 at level 3
                // with rating 2100 gives 24 × 16 × 5 / 100 = 19.
                scoreDelta = kFactor * levelFactor * resultFactor / 100;
                setState(3);
                return;
            }
            case 2: {
                // Switches to the list screen first; solvePuzzle may then show messages and open a
                // new chapter on top of it.
                switch (puzzleType) {
                    case 0:
                        GameScreen2.switchState(12, false);
                        break;
                    case 1:
                        GameScreen2.switchState(15, false);
                        break;
                    case 2:
                        GameScreen2.switchState(14, false);
                        break;
                    default:
                        break;
                }
                switch (result) {
                    case 0:
                    case 2:
                        switch (puzzleType) {
                            case 0:
                                // Chapter puzzles live in group chapter - 1 at slots 0 to 9, and
                                // challenges in group bookIndex - 1 at slots 10 to 108. The type-2
                                // puzzle is recorded with kind 1.
                                solvePuzzle(0, chapter - 1, puzzleIndex);
                                return;
                            case 1:
                                solvePuzzle(0, bookIndex - 1, challengeIndex + 10);
                                return;
                            case 2:
                                solvePuzzle(1, -1, 0);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    public final void keyPressed() {
        switch (state) {
            case 2:
                // Only confirm keys leave the result screen: -5, 53 (the '5' key) or touch code
                // 36866.
                switch (ChessCanvas.keyCode) {
                    case -5:
                    case 53:
                    case 36866:
                        canvas.clearMessage();
                        finishGame();
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (ChessCanvas.keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Keys are ignored until the count-up has emptied scoreDelta. Leaving then
                        // clears this arena's saved board, counters and flags.
                        if (scoreDelta == 0) {
                            int arena = arenaIndex;
                            for (int i = arena << 8; i < (arena << 8) + 256; i++) {
                                savedBoards[i] = 0;
                            }
                            arenaAiMoves[arenaIndex] = 0;
                            arenaPlayerMoves[arenaIndex] = 0;
                            arenaSaved[arenaIndex] = false;
                            arenaFlipped[arenaIndex] = false;
                            saveArenaData();
                            // The second save stores the toggled side, so the next load of this
                            // arena through loadArenaData starts with sides swapped. In memory,
                            // `flipped` and the arena flag end on the original `flipped` value.
                            flipped = !flipped;
                            arenaFlipped[arenaIndex] = flipped;
                            saveArenaData();
                            flipped = !flipped;
                            arenaFlipped[arenaIndex] = flipped;
                            GameScreen2.changeState(10);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                // A persistent message swallows the first real key (any code except 268435455) and
                // is cleared instead of the key being acted on.
                if (ChessCanvas.keyCode != 268435455 && canvas.messagePersistent) {
                    canvas.clearMessage();
                    return;
                }
                switch (ChessCanvas.keyCode) {
                    case -7:
                        setState(7);
                        break;
                    case -6:
                        setState(6);
                        break;
                    case -5:
                    case 53:
                        selectSquare();
                        break;
                    // Number keys act as tool shortcuts, each gated by its toolEnabled slot: 1
                    // undo, 3 recommended move, 7 remove a piece, 9 swap sides. The mode test
                    // admits modes 0, 1 and 2.
                    case 49:
                        if (toolEnabled[1] != 0 && (GameScreen2.gameMode == 0 || GameScreen2.gameMode == 2 || GameScreen2.gameMode == 1)) {
                            if (canUndo) {
                                undoMove();
                                setState(50);
                                ChessCanvas.playSound(GameScreen2.sndUndo, false);
                                break;
                            }
                            canvas.showMessage("\u73b0\u5728\u4e0d\u80fd\u6094\u68cb\uff01", 10);
                            ChessCanvas.playSound(GameScreen2.sndHint, false);
                        }
                        break;
                    case 51:
                        if (toolEnabled[2] != 0 && (GameScreen2.gameMode == 0 || GameScreen2.gameMode == 2 || GameScreen2.gameMode == 1)) {
                            setState(60);
                        }
                        break;
                    case 55:
                        if (toolEnabled[3] != 0) {
                            setState(10);
                        }
                        break;
                    case 57:
                        if (toolEnabled[4] != 0) {
                            setState(9);
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every key, so direction keys and board touches still work after the
                // shortcut switch.
                moveCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Turns direction keys into a one-cell cursor step with wrap-around, and touch codes into a
     * direct jump. A step only starts while no slide is running. The extra + 9 and + 10 keep the
     * remainder non-negative: moving right from column 8 gives (8 + 1 + 9) % 9 = 0, and moving up
     * from row 0 gives (0 - 1 + 10) % 10 = 9.
     */
    private void moveCursor() {
        switch (ChessCanvas.keyCode) {
            case -4:
            case 54:
                if (cursorDir < 0) {
                    cursorDir = 0;
                    cursorCol = (cursorCol + 1 + 9) % 9;
                    cursorRow = (cursorRow + 10) % 10;
                }
                cursorBlink = 0;
                break;
            case -3:
            case 52:
                if (cursorDir < 0) {
                    cursorDir = 2;
                    cursorCol = (cursorCol - 1 + 9) % 9;
                    cursorRow = (cursorRow + 10) % 10;
                }
                cursorBlink = 0;
                break;
            case -2:
            case 56:
                if (cursorDir < 0) {
                    cursorDir = 1;
                    cursorCol = (cursorCol + 9) % 9;
                    cursorRow = (cursorRow + 1 + 10) % 10;
                }
                cursorBlink = 0;
                break;
            case -1:
            case 50:
                if (cursorDir < 0) {
                    cursorDir = 3;
                    cursorCol = (cursorCol + 9) % 9;
                    cursorRow = (cursorRow - 1 + 10) % 10;
                }
                cursorBlink = 0;
                break;
            default:
                break;
        }
        // touch on a board cell
        if (ChessCanvas.keyCode >= 4096 && ChessCanvas.keyCode <= 4352) {
            // The touch code carries the cell as row × 9 + column, so code 4096 + 20 means row 2,
            // column 2.
            int cell = ChessCanvas.keyCode - 4096;
            cursorRow = cell / 9;
            cursorCol = cell % 9;
            // In piece-removal mode a touch only moves the cursor; otherwise it selects or moves
            // like the confirm key.
            if (state != 10) {
                selectSquare();
            }
        }
    }

    /**
     * Runs the highlighted menu row in a normal game. Row 0 resumes play, row 1 asks before
     * restarting (action 31), and rows 2 and 4 open other screens through changeState. Row 3
     * resumes and opens screen 8, and row 5 asks before leaving (action 3).
     */
    private void menuSelectNormal() {
        switch (menuCursor) {
            case 0:
                setState(50);
                return;
            case 1:
                confirmAction = 31;
                canvas.showConfirm("\u91cd\u65b0\u5f00\u5c40\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 2:
                GameScreen2.changeState(18);
                return;
            case 3:
                setState(50);
                GameScreen2.changeState(8);
                return;
            case 4:
                GameScreen2.changeState(3);
                return;
            case 5:
                confirmAction = 3;
                canvas.showConfirm("\u4e0d\u4fdd\u5b58\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Arena variant of the menu. Restart uses action 4, which also drops the saved arena board,
     * and row 5 uses action 1, which saves before going to screen 10.
     */
    private void menuSelectArena() {
        switch (menuCursor) {
            case 0:
                setState(50);
                return;
            case 1:
                confirmAction = 4;
                canvas.showConfirm("\u91cd\u65b0\u5f00\u5c40\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 2:
                GameScreen2.changeState(18);
                return;
            case 3:
                setState(50);
                GameScreen2.changeState(8);
                return;
            case 4:
                GameScreen2.changeState(3);
                return;
            case 5:
                confirmAction = 1;
                canvas.showConfirm("\u5df2\u4fdd\u5b58\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Puzzle variant of the menu: row 5 uses action 32, which returns to the list screen matching
     * puzzleType. paint skips row 2 when moving the cursor in this mode.
     */
    private void menuSelectPuzzle() {
        switch (menuCursor) {
            case 0:
                setState(50);
                return;
            case 1:
                confirmAction = 31;
                canvas.showConfirm("\u91cd\u65b0\u5f00\u59cb\uff0c\u7ee7\u7eed\uff1f", false);
                return;
            case 2:
                GameScreen2.changeState(18);
                return;
            case 3:
                setState(50);
                GameScreen2.changeState(8);
                return;
            case 4:
                GameScreen2.changeState(3);
                return;
            case 5:
                confirmAction = 32;
                canvas.showConfirm("\u4e0d\u4fdd\u5b58\uff0c\u7ee7\u7eed\uff1f", false);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame logic for the two waiting states. Once SoundPrompt.isLoadDone() is true,
     * currentMove (set by searchMove) is played on the engine board, and the screen moves on to
     * the pointer animation.
     */
    public final void update() {
        switch (state) {
            case 61:
                if (SoundPrompt.isLoadDone()) {
                    // The recommended move is played on the board at once; states 75, 62 and 52
                    // only animate it, and the display catches up in drawMoveAnim.
                    board.makeMove(currentMove);
                    if (board.inCheck()) {
                        checked = true;
                        board.recalculate();
                    }
                    moveFrom = Board.moveSource(currentMove);
                    selectedSquare = moveFrom;
                    moveMade = false;
                    // Only a move whose source square is above 0 advances to state 75.
                    if (selectedSquare > 0) {
                        moveMade = true;
                        setState(75);
                    }
                }
                break;
            case 71:
                if (SoundPrompt.isLoadDone()) {
                    board.makeMove(currentMove);
                    // checkGameEnd only tests the sign of this value, so 7 (capture), 5 (check) or
                    // 3 all mark the call as following the computer's move.
                    int weight = board.lastMoveCaptured() ? 7 : board.inCheck() ? 5 : 3;
                    if (board.inCheck()) {
                        checked = true;
                        board.recalculate();
                    }
                    gameOver = checkGameEnd(weight);
                    // When the computer's move ends the game, startMoveAnim only records the count
                    // and the highlight, since state 2 draws no moving piece.
                    if (gameOver && moveMade) {
                        startMoveAnim(1);
                        setState(2);
                        break;
                    }
                    setState(74);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state and, for most interactive states, also reads `ChessCanvas.keyCode`.
     * Changing the order of drawing and state changes alters which frame shows a transition.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            // Result screen: the board stays drawn under a badge that grows from 50% to 100% in
            // steps of 10. After that, a win plays a frame sequence and a loss wipes in a banner
            // from the left.
            case 2: {
                drawBoard(graphics);
                switch (result) {
                    case 0:
                    case 2:
                        image = ImageScaler.scale(GameScreen2.effectImages.get(9), 50 + winAnimStep * 10);
                        graphics.drawImage(image, 120, 160, 3);
                        // The badge grows until the scale is exactly 100, which takes six frames
                        // (steps 0 to 5).
                        if (50 + winAnimStep * 10 != 100) {
                            winAnimStep++;
                            return;
                        }
                        // Once the badge is full size, winFrame picks the images. Frame 0 shows
                        // image 14, frame 1 image 15, frames 2 to 5 image 16, frame 6 image 15,
                        // frame 7 image 14, frame 8 image 11, frame 9 image 12, and image 13 from
                        // then on.
                        if (winFrame < 1) {
                            graphics.drawImage(GameScreen2.effectImages.get(14), 120, 160, 3);
                        } else if (winFrame < 2) {
                            graphics.drawImage(GameScreen2.effectImages.get(15), 120, 160, 3);
                        } else if (winFrame < 4) {
                            graphics.drawImage(GameScreen2.effectImages.get(16), 120, 160, 3);
                        } else if (winFrame < 6) {
                            graphics.drawImage(GameScreen2.effectImages.get(16), 120, 160, 3);
                        } else if (winFrame < 7) {
                            graphics.drawImage(GameScreen2.effectImages.get(15), 120, 160, 3);
                        } else if (winFrame < 8) {
                            graphics.drawImage(GameScreen2.effectImages.get(14), 120, 160, 3);
                        } else if (winFrame < 9) {
                            graphics.drawImage(GameScreen2.effectImages.get(11), 120, 160, 3);
                        } else if (winFrame < 10) {
                            graphics.drawImage(GameScreen2.effectImages.get(12), 120, 160, 3);
                        } else {
                            graphics.drawImage(GameScreen2.effectImages.get(13), 120, 160, 3);
                        }
                        winFrame++;
                        return;
                    case 1:
                    case 3:
                        image = ImageScaler.scale(GameScreen2.effectImages.get(10), 50 + loseAnimStep * 10);
                        graphics.drawImage(image, 120, 160, 3);
                        if (50 + loseAnimStep * 10 != 100) {
                            loseAnimStep++;
                            return;
                        }
                        // The clip widens by 10 pixels a frame, revealing image 17 from the left
                        // edge, and is then reset to the full 240 × 320 screen.
                        graphics.setClip(0, 0, loseWipe++ * 10, 320);
                        graphics.drawImage(GameScreen2.effectImages.get(17), 120, 160, 3);
                        graphics.setClip(0, 0, 240, 320);
                        if (loseWipe > 240) {
                            loseWipe = 240;
                        }
                        return;
                    case 4:
                    case 5:
                        // Outcomes 4 and 5 show a text message instead of an animation.
                        canvas.showResultMessage(result);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 3: {
                // score count-up, then rank up or down animation
                if (tickCounter < 10) {
                    // Waits ten frames before counting; at frame 9 one point moves over early.
                    tickCounter++;
                    if (tickCounter == 9) {
                        if (scoreDelta > 0) {
                            scoreDelta--;
                            rating++;
                        } else if (scoreDelta < 0) {
                            scoreDelta++;
                            rating--;
                        }
                    }
                }
                // Count phase: each frame moves one point between scoreDelta and rating, after
                // checking whether the rating sits on a rank boundary. A rank change switches
                // tickCounter to 12 or 13, which pauses counting until its animation ends.
                if (tickCounter >= 10 && tickCounter < 11) {
                    // A rank-up fires when the rating equals the next rank's start while points
                    // are being gained; at rank 4, the count reaching 1500 starts it.
                    if (rank < 12 && RANK_SCORES[rank + 1] - rating == 0 && scoreGained) {
                        tickCounter = 12;
                        ChessCanvas.playSound(GameScreen2.sndRankUp, false);
                        rankAnimFrame = 0;
                    }
                    if (rank > 0 && RANK_SCORES[rank] == rating + 1 && scoreLost) {
                        tickCounter = 13;
                        rankAnimFrame = 0;
                        ChessCanvas.playSound(GameScreen2.sndRankDown, false);
                    }
                    if (scoreDelta > 0) {
                        scoreDelta--;
                        rating++;
                    } else if (scoreDelta < 0) {
                        scoreDelta++;
                        rating--;
                    }
                }
                // The rating never drops below 0.
                if (rating < 0) {
                    rating = 0;
                }
                drawBoard(graphics);
                GameScreen2.fillAlpha(0, 107, 240, 106, 0, 220);
                graphics.setColor(16777215);
                // Four rows, 24 pixels apart from y 117: score change, rating, rank name and
                // points still needed.
                for (int i = 0; i < 4; i++) {
                    graphics.drawString(scoreLabels[i], 78, 117 + i * 24, 17);
                    switch (i) {
                        case 0:
                            drawNumber(126, 117 + i * 24, scoreDelta);
                            break;
                        case 1:
                            drawNumber(126, 117 + i * 24, rating);
                            break;
                        case 2:
                            graphics.drawString(rankNames[12 - rank], 126, 117 + i * 24, 20);
                            break;
                        case 3: {
                            // At the top rank (12) nothing more is needed, and a rating already
                            // past the next start shows 0.
                            int remaining = rank < 12 ? RANK_SCORES[rank + 1] - rating : 0;
                            if (remaining < 0) {
                                remaining = 0;
                            }
                            drawNumber(126, 117 + i * 24, remaining);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Rank-up animation: five star frames, each held for rankAnimSpeed frames (10
                // frames in all at speed 2). Then rank goes up and counting resumes, or
                // tickCounter becomes 14 to finish when no points are left.
                if (tickCounter == 12) {
                    if (rankAnimFrame >= rankAnimSpeed * 5) {
                        rank++;
                        tickCounter = scoreDelta == 0 ? 14 : 10;
                    }
                    if (rankAnimFrame / rankAnimSpeed < 5) {
                        GameScreen2.effectImages.get(35);
                        // Each point is unpacked as described at STAR_POINTS.
                        for (int i = 0; i < STAR_POINTS[rankAnimFrame / rankAnimSpeed].length; i++) {
                            GameScreen2.drawRegion(graphics, GameScreen2.effectImages.current,
                                    (STAR_POINTS[rankAnimFrame / rankAnimSpeed][i] >> 3 & 0x1fff) + 25,
                                    (STAR_POINTS[rankAnimFrame / rankAnimSpeed][i] >> 16) + 50,
                                    (STAR_POINTS[rankAnimFrame / rankAnimSpeed][i] & 7) * 17, 0, 17, 16, 3);
                        }
                        GameScreen2.effectImages.get(6);
                        // The side markers blink on even frames; a rise uses sprite column 0, a
                        // fall column 10.
                        if (rankAnimFrame % 2 == 0) {
                            GameScreen2.drawRegion(graphics, GameScreen2.effectImages.current, 35, 165, 0, 0, 10, 11, 20);
                            GameScreen2.drawRegion(graphics, GameScreen2.effectImages.current, 205, 165, 0, 0, 10, 11, 24);
                        }
                        rankAnimFrame++;
                    }
                }
                // Rank-down animation: 12 frames of three fragment groups starting at frames 0, 2
                // and 4. Each group steps through six 5-pixel sprite columns, and then rank goes
                // down.
                if (tickCounter == 13) {
                    if (rankAnimFrame >= 12) {
                        rank--;
                        tickCounter = scoreDelta == 0 ? 14 : 10;
                    }
                    GameScreen2.effectImages.get(36);
                    for (int i = 0; i < 3; i++) {
                        if (rankAnimFrame >= SHATTER_START[i] && rankAnimFrame <= SHATTER_START[i] + 5) {
                            for (int j = 0; j < 4; j++) {
                                GameScreen2.drawRegion(graphics, GameScreen2.effectImages.current,
                                        (SHATTER_POINTS[(i << 2) + j] & 0xffff) + 30,
                                        (SHATTER_POINTS[(i << 2) + j] >> 16) + 50,
                                        (rankAnimFrame - SHATTER_START[i]) * 5, 0, 5, 5, 3);
                            }
                        }
                    }
                    GameScreen2.effectImages.get(6);
                    if (rankAnimFrame % 2 == 0) {
                        GameScreen2.drawRegion(graphics, GameScreen2.effectImages.current, 35, 165, 10, 0, 10, 11, 20);
                        GameScreen2.drawRegion(graphics, GameScreen2.effectImages.current, 205, 165, 10, 0, 10, 11, 24);
                    }
                    rankAnimFrame++;
                }
                return;
            }
            // Win banner: in phases 0 and 2 winBannerX moves 30 pixels left per frame. Once it is
            // at or left of 120 in phase 0 or 1, it is held at 120, and phase 1 counts 21 frames
            // before phase 2 begins.
            case 4: {
                drawBoard(graphics);
                if (bannerPhase == 0 || bannerPhase == 2) {
                    winBannerX -= 30;
                }
                graphics.drawImage(GameScreen2.uiImages.current, winBannerX, 162, 17);
                if ((bannerPhase == 0 || bannerPhase == 1) && winBannerX <= 120) {
                    GameScreen2.drawRegion(graphics, GameScreen2.uiImages.get(-1), winBannerX, 162, 0, 88, 121, 22, 17);
                    winBannerX = 120;
                    bannerTimer++;
                    bannerPhase = 1;
                    if (bannerTimer > 20) {
                        bannerTimer = 0;
                        bannerPhase = 2;
                    }
                }
                finishGame();
                return;
            }
            // Loss banner: it drops 21 pixels a frame from -20, so after nine frames it passes 160
            // and is held there. After 21 held frames it falls again, and once it is below 340 the
            // game is finished.
            case 5: {
                drawBoard(graphics);
                if (bannerPhase == 0 || bannerPhase == 2) {
                    loseBannerY += 21;
                }
                GameScreen2.drawRegion(graphics, GameScreen2.uiImages.get(-1), 120, loseBannerY, 0, 110, 121, 22, 17);
                if ((bannerPhase == 0 || bannerPhase == 1) && loseBannerY >= 160) {
                    loseBannerY = 160;
                    bannerTimer++;
                    bannerPhase = 1;
                    if (bannerTimer > 20) {
                        bannerTimer = 0;
                        bannerPhase = 2;
                    }
                }
                if (loseBannerY > 340) {
                    finishGame();
                }
                return;
            }
            // Pause menu and its confirmation dialog. While the dialog is open, keys answer it;
            // otherwise keys move and run the menu rows. The menu is drawn only when no other
            // state is queued.
            case 6: {
                drawBoard(graphics);
                if (canvas.dialogOpen) {
                    switch (ChessCanvas.keyCode) {
                        case -7:
                            canvas.hideDialog();
                            setState(50);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            canvas.hideDialog();
                            // dialogChoice 0 means yes; any other answer resumes play in state 50.
                            if (canvas.dialogChoice == 0) {
                                switch (confirmAction) {
                                    case 0:
                                        result = 1;
                                        finishGame();
                                        break;
                                    case 1:
                                        saveArenaData();
                                        GameScreen2.changeState(10);
                                        break;
                                    case 2:
                                        saveArenaData();
                                        ChessCanvas.requestStop();
                                        break;
                                    case 3:
                                        GameScreen2.changeState(2);
                                        break;
                                    case 4:
                                        arenaSaved[arenaIndex] = false;
                                        saveArenaData();
                                        startGame(false);
                                        break;
                                    case 31:
                                        startGame(false);
                                        break;
                                    case 32:
                                        switch (puzzleType) {
                                            case 0:
                                                GameScreen2.switchState(12, false);
                                                break;
                                            case 1:
                                                GameScreen2.switchState(15, false);
                                                break;
                                            case 2:
                                                GameScreen2.switchState(14, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            setState(50);
                            break;
                        case 36864:
                        case 36865:
                            canvas.hideDialog();
                            // Touch codes 36864 and 36865 answer the dialog directly, with 36864
                            // meaning yes.
                            if (ChessCanvas.keyCode - 36864 == 0) {
                                switch (confirmAction) {
                                    case 0:
                                        result = 1;
                                        finishGame();
                                        break;
                                    case 1:
                                        saveArenaData();
                                        GameScreen2.changeState(10);
                                        break;
                                    case 2:
                                        saveArenaData();
                                        ChessCanvas.requestStop();
                                        break;
                                    case 3:
                                        GameScreen2.changeState(2);
                                        break;
                                    case 4:
                                        arenaSaved[arenaIndex] = false;
                                        saveArenaData();
                                        startGame(false);
                                        break;
                                    case 31:
                                        startGame(false);
                                        break;
                                    case 32:
                                        switch (puzzleType) {
                                            case 0:
                                                GameScreen2.switchState(12, false);
                                                break;
                                            case 1:
                                                GameScreen2.switchState(15, false);
                                                break;
                                            case 2:
                                                GameScreen2.switchState(14, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            setState(50);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (ChessCanvas.keyCode) {
                        case -7:
                            ChessCanvas.playSound(GameScreen2.sndBack, false);
                            setState(50);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (GameScreen2.gameMode) {
                                case 0:
                                    menuSelectNormal();
                                    break;
                                case 1:
                                    menuSelectArena();
                                    break;
                                case 2:
                                    menuSelectPuzzle();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            menuCursor = ChessCanvas.incrementAndWrap(menuCursor, 6, true);
                            // Row 2 is skipped in puzzle games, in both directions.
                            if (GameScreen2.gameMode == 2 && menuCursor == 2) {
                                menuCursor = ChessCanvas.incrementAndWrap(menuCursor, 6, true);
                            }
                            ChessCanvas.playSound(GameScreen2.sndMove, false);
                            break;
                        case -1:
                        case 50:
                            ChessCanvas.playSound(GameScreen2.sndMove, false);
                            menuCursor = ChessCanvas.decrementAndWrap(menuCursor, 6, true);
                            if (GameScreen2.gameMode == 2 && menuCursor == 2) {
                                menuCursor = ChessCanvas.decrementAndWrap(menuCursor, 6, true);
                            }
                            break;
                        default:
                            break;
                    }
                    // Tapping a row first moves the highlight to it; tapping the highlighted row
                    // again runs it.
                    if (ChessCanvas.keyCode >= 4096 && ChessCanvas.keyCode <= 4352) {
                        int oldCursor = menuCursor;
                        menuCursor = ChessCanvas.keyCode - 4096;
                        if (oldCursor == menuCursor) {
                            ChessCanvas.playSound(GameScreen2.sndBack, false);
                            switch (GameScreen2.gameMode) {
                                case 0:
                                    menuSelectNormal();
                                    break;
                                case 1:
                                    menuSelectArena();
                                    break;
                                case 2:
                                    menuSelectPuzzle();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ChessCanvas.playSound(GameScreen2.sndMove, false);
                        }
                    }
                }
                // The menu builds up over several frames: the dim overlay appears at once, the six
                // frames from menuFrame 2 to 7, and the six labels from 8 to 13, one per frame.
                // menuFrame is capped at 1000 so it cannot overflow.
                if (!canvas.dialogOpen && (nextState < 0 || nextState == 6)) {
                    menuFrame++;
                    GameScreen2.fillAlpha(0, 0, 240, 320, 3289650, 120);
                    if (menuFrame > 1) {
                        drawMenuFrame(0, menuAlpha);
                    }
                    if (menuFrame > 2) {
                        drawMenuFrame(1, menuAlpha);
                    }
                    if (menuFrame > 3) {
                        drawMenuFrame(2, menuAlpha);
                    }
                    if (menuFrame > 4) {
                        drawMenuFrame(3, menuAlpha);
                    }
                    if (menuFrame > 5) {
                        drawMenuFrame(4, menuAlpha);
                    }
                    if (menuFrame > 6) {
                        drawMenuFrame(5, menuAlpha);
                    }
                    Image itemImage = GameScreen2.uiImages.get(58);
                    if (menuFrame > 7) {
                        drawMenuItem(0, itemImage);
                    }
                    if (menuFrame > 8) {
                        drawMenuItem(1, itemImage);
                    }
                    if (menuFrame > 9) {
                        drawMenuItem(2, itemImage);
                    }
                    if (menuFrame > 10) {
                        drawMenuItem(3, itemImage);
                    }
                    if (menuFrame > 11) {
                        drawMenuItem(4, itemImage);
                    }
                    if (menuFrame > 12) {
                        drawMenuItem(5, itemImage);
                    }
                    if (menuFrame > 1000) {
                        menuFrame = 1000;
                    }
                }
                return;
            }
            // Tool list: slots are drawn bottom-up starting from slot 4, one more each frame. The
            // highlighted slot uses a different back image, and disabled slots take their label
            // from a second sheet.
            case 7: {
                drawBoard(graphics);
                drawSelection(graphics);
                switch (ChessCanvas.keyCode) {
                    case -7:
                        ChessCanvas.playSound(GameScreen2.sndBack, false);
                        setState(50);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        useTool();
                        break;
                    case -2:
                    case 56:
                        ChessCanvas.playSound(GameScreen2.sndMove, false);
                        toolCursor = ChessCanvas.incrementAndWrap(toolCursor, 5, true);
                        // The cursor skips disabled slots, so at least one slot has to be enabled
                        // for this loop to stop.
                        while (toolEnabled[toolCursor] == 0) {
                            toolCursor = ChessCanvas.incrementAndWrap(toolCursor, 5, true);
                        }
                        break;
                    case -1:
                    case 50:
                        ChessCanvas.playSound(GameScreen2.sndMove, false);
                        toolCursor = ChessCanvas.decrementAndWrap(toolCursor, 5, true);
                        while (toolEnabled[toolCursor] == 0) {
                            toolCursor = ChessCanvas.decrementAndWrap(toolCursor, 5, true);
                        }
                        break;
                    default:
                        break;
                }
                // Touch codes 20480..20484 name a tool row. The first tap selects the row and a
                // second tap uses it.
                if ((ChessCanvas.keyCode >= 20480 & ChessCanvas.keyCode <= 20484)
                        && toolEnabled[ChessCanvas.keyCode - 20480] == 1) {
                    if (ChessCanvas.keyCode - 20480 != toolCursor) {
                        toolCursor = ChessCanvas.keyCode - 20480;
                    } else {
                        useTool();
                    }
                }
                toolFrame++;
                ChessCanvas.drawTintOverlay(0, 0, 240, 320, 0, 150);
                // Row i sits (4 - i) row heights above the bottom edge, so slot 4 is lowest; its
                // label is row i of a five-row sheet.
                for (int i = 4; i > 0 && 5 - i < toolFrame; i--) {
                    boolean selected = toolCursor == i;
                    boolean enabled = toolEnabled[i] == 1;
                    Image back = GameScreen2.uiImages.get(selected ? 35 : 34);
                    ChessCanvas.screenGraphics.drawImage(back, 240 - back.getWidth() / 2,
                            320 - (4 - i) * back.getHeight() - back.getHeight() / 2, 3);
                    Image label = GameScreen2.uiImages.get(enabled ? 36 : 37);
                    GameScreen2.drawRegion(ChessCanvas.screenGraphics, label, 240 - back.getWidth() / 2,
                            320 - (4 - i) * back.getHeight() - back.getHeight() / 2, 0,
                            i * label.getHeight() / 5, label.getWidth(), label.getHeight() / 5, 3);
                }
                if (toolFrame > 100) {
                    toolFrame = 100;
                }
                return;
            }
            // Start animation: nine phases of introStep (4) frames each, 36 frames in all, while
            // rows of pieces appear from the middle outward. introOffset is clamped to 0..2
            // because it picks among three images per side.
            case 8: {
                drawBoard(graphics);
                if (introOffset > 2) {
                    introOffset = 2;
                }
                if (introOffset < 0) {
                    introOffset = 0;
                }
                if (introFrame < introStep) {
                    image = ImageScaler.scale(GameScreen2.effectImages.get(18), introScale);
                    graphics.drawImage(image, 240, 0, 24);
                    image = ImageScaler.scale(GameScreen2.effectImages.get(23), introScale);
                    graphics.drawImage(image, 0, 320, 36);
                    introScale += 10;
                } else if (introFrame < 2 * introStep) {
                    GameScreen2.fillAlpha(0, 0, 240, 320, 0, introAlpha);
                    graphics.drawImage(GameScreen2.effectImages.get(18), 240, 0, 24);
                    graphics.drawImage(GameScreen2.effectImages.get(23), 0, 320, 36);
                    introAlpha += 10;
                } else if (introFrame < 3 * introStep) {
                    graphics.drawImage(GameScreen2.effectImages.get(18), 240, 0, 24);
                    graphics.drawImage(GameScreen2.effectImages.get(23), 0, 320, 36);
                    graphics.drawImage(GameScreen2.effectImages.get(26 + introOffset), introOffset * 40, 80, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(20 + introOffset), 240 - introOffset * 40, 240, 3);
                    introOffset++;
                } else if (introFrame < 4 * introStep) {
                    graphics.drawImage(GameScreen2.effectImages.get(18), 240, 0, 24);
                    graphics.drawImage(GameScreen2.effectImages.get(23), 0, 320, 36);
                    graphics.drawImage(GameScreen2.effectImages.get(28), introOffset * 40, 80, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(22), 240 - introOffset * 40, 240, 3);
                } else if (introFrame < 5 * introStep) {
                    introOffset--;
                    graphics.drawImage(GameScreen2.effectImages.get(18), 240, 0, 24);
                    graphics.drawImage(GameScreen2.effectImages.get(23), 0, 320, 36);
                    graphics.drawImage(GameScreen2.effectImages.get(26 + introOffset), introOffset * 40, 80, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(20 + introOffset), 240 - introOffset * 40, 240, 3);
                } else if (introFrame < 6 * introStep) {
                    introScale -= 10;
                    introAlpha -= 10;
                    GameScreen2.fillAlpha(0, 0, 240, 320, 0, introAlpha);
                    image = ImageScaler.scale(GameScreen2.effectImages.get(18), introScale);
                    graphics.drawImage(image, 240, 0, 24);
                    image = ImageScaler.scale(GameScreen2.effectImages.get(23), introScale);
                    graphics.drawImage(image, 0, 320, 36);
                } else if (introFrame < 7 * introStep) {
                    graphics.drawImage(GameScreen2.effectImages.get(19), introOffset * 40, 160, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(25), 240 - introOffset * 40, 160, 3);
                    introOffset++;
                } else if (introFrame < 8 * introStep) {
                    if (introFrame % 3 == 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    graphics.drawImage(GameScreen2.effectImages.get(19), 70, 160, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(25), 170, 160, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(24), 120, 160, 3);
                } else if (introFrame < 9 * introStep) {
                    introOffset--;
                    graphics.drawImage(GameScreen2.effectImages.get(19), introOffset * 40, 160, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(25), 240 - introOffset * 40, 160, 3);
                    graphics.drawImage(GameScreen2.effectImages.get(24), 120, 160, 3);
                }
                introFrame++;
                // reveal the pieces row by row from the middle outwards
                switch (introFrame) {
                    case 4:
                        copyRow(4);
                        copyRow(5);
                        break;
                    case 6:
                        copyRow(3);
                        copyRow(6);
                        break;
                    case 8:
                        copyRow(2);
                        copyRow(7);
                        break;
                    case 10:
                        copyRow(1);
                        copyRow(8);
                        break;
                    case 12:
                        copyRow(0);
                        copyRow(9);
                        break;
                    default:
                        break;
                }
                // At the end the full board is shown and the first turn is chosen. The computer
                // starts (state 70) when the side to move is not the player's, unless an arena
                // game is being resumed; otherwise play goes through state 49 to the player.
                if (introFrame >= 9 * introStep) {
                    copyBoard();
                    if ((GameScreen2.gameMode != 1 || !arenaSaved[arenaIndex]) && (board.side == 0 ? flipped : !flipped)) {
                        setState(70);
                        break;
                    }
                    setState(49);
                }
                return;
            }
            case 9: {
                drawBoard(graphics);
                // Swap animation: two images cross the board in five one-frame positions
                // (clashStep 1). Rows are revealed on the same schedule as the start animation,
                // and state 70 follows at frame 15.
                if (introFrame < clashStep) {
                    GameScreen2.effectImages.get(38);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 53, 3);
                    GameScreen2.effectImages.get(39);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 266, 3);
                } else if (introFrame < 2 * clashStep) {
                    GameScreen2.effectImages.get(38);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 106, 3);
                    GameScreen2.effectImages.get(39);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 213, 3);
                } else if (introFrame < 3 * clashStep) {
                    GameScreen2.effectImages.get(38);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 160, 3);
                    GameScreen2.effectImages.get(39);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 160, 3);
                } else if (introFrame < 4 * clashStep) {
                    GameScreen2.effectImages.get(38);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 213, 3);
                    GameScreen2.effectImages.get(39);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 106, 3);
                } else if (introFrame < 5 * clashStep) {
                    GameScreen2.effectImages.get(38);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 266, 3);
                    GameScreen2.effectImages.get(39);
                    graphics.drawImage(GameScreen2.effectImages.current, 120, 53, 3);
                }
                if (introFrame >= 15) {
                    setState(70);
                }
                introFrame++;
                switch (introFrame) {
                    case 4:
                        copyRow(4);
                        copyRow(5);
                        break;
                    case 6:
                        copyRow(3);
                        copyRow(6);
                        break;
                    case 8:
                        copyRow(2);
                        copyRow(7);
                        break;
                    case 10:
                        copyRow(1);
                        copyRow(8);
                        break;
                    case 12:
                        copyRow(0);
                        copyRow(9);
                        break;
                    default:
                        break;
                }
                if (introFrame >= 15) {
                    setState(70);
                }
                return;
            }
            // Piece-removal mode: the cursor moves as in play, confirm removes the piece under it,
            // and -7 cancels.
            case 10: {
                drawBoard(graphics);
                moveCursor();
                drawSelection(graphics);
                switch (ChessCanvas.keyCode) {
                    case -7:
                        setState(50);
                        break;
                    case -5:
                    case 53:
                        bombPiece();
                        ChessCanvas.playSound(GameScreen2.sndBoom, false);
                        return;
                    default:
                        break;
                }
                return;
            }
            // These states queue their successor on entry, so paint only draws the board for the
            // frame in between.
            case 49:
            case 60:
            case 70:
                drawBoard(graphics);
                break;
            case 50:
                drawBoard(graphics);
                drawSelection(graphics);
                return;
            case 51:
                drawBoard(graphics);
                drawMoveAnim(graphics, false, 0);
                return;
            // Check effects after a move: state 52 follows the player's move and state 73 the
            // computer's. The larger effect runs when board.isDeadlyCheck() is true, and the
            // smaller one when only `checked` is set.
            case 52:
            case 73: {
                drawBoard(graphics);
                if (board.isDeadlyCheck()) {
                    // Four phases of effectStep (3) frames: grow from 50%, flash and shake, flash
                    // and shake with a second image, then shrink. The shrink uses effectFrame - 9,
                    // which equals the start of the fourth phase only while effectStep is 3.
                    if (effectFrame < effectStep) {
                        graphics.drawImage(ImageScaler.scale(GameScreen2.effectImages.get(32), 50 + effectFrame * 10), 120, 160, 3);
                    } else if (effectFrame < 2 * effectStep) {
                        if (effectFrame % 3 == 0) {
                            graphics.setColor(16187136);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        graphics.drawImage(GameScreen2.effectImages.get(32), 120, 160, 3);
                        image = GameScreen2.effectImages.get(34);
                        graphics.drawImage(image, 120 - image.getWidth() / 2, 160, 3);
                        boardOffsetY = 0;
                        // The board jumps 4 pixels down on frames ≡ 0 mod 4 and 4 pixels up on
                        // frames ≡ 1 mod 4, and sits still otherwise.
                        switch (effectFrame % 4) {
                            case 0:
                                boardOffsetY = 4;
                                break;
                            case 1:
                                boardOffsetY = -4;
                                break;
                            default:
                                break;
                        }
                    } else if (effectFrame < 3 * effectStep) {
                        if (effectFrame % 3 == 0) {
                            graphics.setColor(16187136);
                            graphics.fillRect(0, 0, 240, 320);
                        }
                        graphics.drawImage(GameScreen2.effectImages.get(32), 120, 160, 3);
                        image = GameScreen2.effectImages.get(34);
                        graphics.drawImage(image, 120 - image.getWidth() / 2, 160, 3);
                        image = GameScreen2.effectImages.get(31);
                        graphics.drawImage(image, 120 + image.getWidth() / 2, 160, 3);
                        boardOffsetY = 0;
                        switch (effectFrame % 4) {
                            case 0:
                                boardOffsetY = 4;
                                break;
                            case 1:
                                boardOffsetY = -4;
                                break;
                            default:
                                break;
                        }
                    } else if (effectFrame < 4 * effectStep) {
                        // Frames 9, 10 and 11 draw the image at 100%, 90% and 80%.
                        graphics.drawImage(ImageScaler.scale(GameScreen2.effectImages.get(32), 100 - (effectFrame - 9) * 10), 120, 160, 3);
                        if (effectFrame == 9) {
                            graphics.drawImage(GameScreen2.effectImages.get(33), 120, 160, 3);
                        } else if (effectFrame == 10) {
                            graphics.drawImage(GameScreen2.effectImages.get(29), 120, 160, 3);
                        } else if (effectFrame == 11) {
                            graphics.drawImage(GameScreen2.effectImages.get(30), 120, 160, 3);
                        }
                        switch (effectFrame % 4) {
                            case 0:
                                boardOffsetY = 0;
                                break;
                            case 1:
                                boardOffsetY = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    effectFrame++;
                    // After 12 frames, play continues to state 49 after a computer move or state
                    // 70 after a player move.
                    if (effectFrame >= 4 * effectStep) {
                        setState(state == 73 ? 49 : 70);
                    }
                    break;
                }
                if (checked) {
                    // With effects turned off, the check effect is skipped entirely.
                    if (!showEffects) {
                        setState(state == 73 ? 49 : 70);
                        break;
                    }
                    int frame;
                    // Sprites 3, 4 and 5 appear above the target square for two frames each, the
                    // first with a white tint; the state moves on after frame 10.
                    if ((frame = effectFrame) < 0) {
                        graphics.drawImage(GameScreen2.effectImages.get(3), moveToX + 2, moveToY - 75, 17);
                    } else if (frame < 2) {
                        graphics.setColor(16777215);
                        graphics.drawImage(GameScreen2.effectImages.get(3), moveToX + 2, moveToY - 75, 17);
                        ChessCanvas.drawTintOverlay(0, 0, 240, 320, 16777215, 50);
                    } else if (frame < 4) {
                        graphics.drawImage(GameScreen2.effectImages.get(4), moveToX + 2, moveToY - 75, 17);
                    } else if (frame < 6) {
                        graphics.drawImage(GameScreen2.effectImages.get(5), moveToX + 2, moveToY - 75, 3);
                    }
                    effectFrame++;
                    if (effectFrame > 10) {
                        setState(state == 73 ? 49 : 70);
                    }
                }
                return;
            }
            // Thinking indicator: one of four images, cycling every frame until update plays the
            // move.
            case 61:
            case 71: {
                drawBoard(graphics);
                thinkFrame++;
                thinkFrame %= 4;
                graphics.drawImage(GameScreen2.uiImages.get(102 + thinkFrame), 120, 160, 3);
                return;
            }
            case 62:
                drawBoard(graphics);
                drawMoveAnim(graphics, true, 0);
                return;
            case 72:
                drawBoard(graphics);
                drawMoveAnim(graphics, true, 1);
                return;
            case 74:
                drawBoard(graphics);
                drawPointerAnim(graphics, 1);
                return;
            case 75:
                drawBoard(graphics);
                drawPointerAnim(graphics, 0);
                return;
            case 90:
                drawBoard(graphics);
                if (canvas.dialogOpen) {
                    switch (ChessCanvas.keyCode) {
                        case -7:
                            canvas.hideDialog();
                            GameScreen2.changeState(2);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            canvas.hideDialog();
                            // Yes starts a new game through startGame(true); no, or -7, leaves
                            // through changeState(2).
                            if (canvas.dialogChoice == 0) {
                                startGame(true);
                                return;
                            }
                            GameScreen2.changeState(2);
                            return;
                        case 36864:
                        case 36865:
                            canvas.hideDialog();
                            if (ChessCanvas.keyCode - 36864 == 0) {
                                startGame(true);
                                return;
                            }
                            GameScreen2.changeState(2);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            // Mode toggle: key 49 sets server mode and key 50 client mode, each showing a line of
            // text for that frame; key 51 blanks the screen.
            case 100:
                switch (ChessCanvas.keyCode) {
                    case 49:
                        serverMode = true;
                        graphics.setColor(16777215);
                        graphics.drawString("\u8bbe\u7f6e\u4e3a\u670d\u52a1\u5668", 120, 160, 20);
                        return;
                    case 50:
                        serverMode = false;
                        graphics.setColor(16777215);
                        graphics.drawString("\u8bbe\u7f6e\u4e3a\u5ba2\u6237\u7aef", 120, 160, 20);
                        break;
                    case 51:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        return;
                    default:
                        break;
                }
                return;
            // Help viewer: shows a position from fenList above a bar of five buttons. Buttons 0 to
            // 3 call loadFen with actions 1 to 4 (first, back, forward, last), and button 4
            // toggles auto-play.
            case 101: {
                if (autoPlay) {
                    // Auto-play steps forward once every ten frames and stays on the last position
                    // because loadFen clamps the index.
                    if (playCounter % 10 == 9) {
                        loadFen(3);
                    }
                    playCounter++;
                }
                image = GameScreen2.mapImages.get(39);
                graphics.drawImage(image, 0, 0, 20);
                drawPieces(graphics);
                image = GameScreen2.mapImages.get(42);
                // Button i is centred at (2i + 1) × 240 / 10, the middle of the i-th fifth of the
                // screen: 24, 72, 120, 168 and 216.
                graphics.drawImage(image, ((helpCursor + 1 << 1) - 1) * 240 / 10, 320 - image.getHeight(), 17);
                image = GameScreen2.mapImages.get(43);
                for (int i = 0; i < 5; i++) {
                    GameScreen2.drawRegion(graphics, image, ((i + 1 << 1) - 1) * 240 / 10, 320 - image.getHeight() / 5, 0,
                            image.getHeight() * i / 5, image.getWidth(), image.getHeight() / 5, 17);
                }
                switch (ChessCanvas.keyCode) {
                    case -7:
                        GameScreen2.changeState(12);
                        return;
                    case -6:
                    case -5:
                    case 53: {
                        int cursor = helpCursor;
                        if (cursor != 4) {
                            loadFen(cursor + 1);
                            autoPlay = false;
                            break;
                        }
                        autoPlay = !autoPlay;
                        playCounter = 0;
                        return;
                    }
                    case -4:
                    case 54:
                        helpCursor++;
                        wrapHelpCursor();
                        break;
                    case -3:
                    case 52:
                        helpCursor--;
                        wrapHelpCursor();
                        return;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Wraps helpCursor around the five buttons, 0 to 4.
     */
    private void wrapHelpCursor() {
        if (helpCursor < 0) {
            helpCursor = 4;
        }
        if (helpCursor > 4) {
            helpCursor = 0;
        }
    }

    /**
     * Moves fenIndex by an action (1 first, 2 back, 3 forward, 4 last) and clamps it to
     * 1..fenList.length - 1. It then loads that position into the engine and shows it. With four
     * entries, forward from 3 stays on 3 and back from 1 stays on 1.
     */
    private void loadFen(int action) {
        switch (action) {
            case 1:
                fenIndex = 1;
                break;
            case 2:
                fenIndex--;
                break;
            case 3:
                fenIndex++;
                break;
            case 4:
                fenIndex = fenList.length - 1;
                break;
            default:
                break;
        }
        if (fenIndex <= 0) {
            fenIndex = 1;
        }
        if (fenIndex >= fenList.length) {
            fenIndex = fenList.length - 1;
        }
        board.loadFen(fenList[fenIndex]);
        copyBoard();
    }

    /**
     * Splits text at commas. Every entry must end with a comma, and any text after the last comma
     * is dropped, so "a,b," gives {"a", "b"}.
     */
    private String[] splitFens(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                count++;
            }
        }
        String[] fens = new String[count];
        for (int i = 0; i < count; i++) {
            fens[i] = text.substring(0, text.indexOf(","));
            text = text.substring(text.indexOf(',') + 1);
        }
        return fens;
    }

    /**
     * Draws one of six translucent menu frames, images 51 to 56, at staggered offsets from (menuX,
     * menuY) using menuRowHeight and menuIndent. With the defaults, frame 1 sits at (135, 105).
     */
    private void drawMenuFrame(int index, int alpha) {
        switch (index) {
            case 0:
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.getTranslucent(51, (byte) -1, alpha), menuX, menuY, 3);
                return;
            case 1:
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.getTranslucent(52, (byte) -1, alpha), menuX + menuIndent, menuY + menuRowHeight, 3);
                return;
            case 2:
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.getTranslucent(53, (byte) -1, alpha), menuX + 2 * menuIndent, menuY + menuRowHeight * 3 - 20, 3);
                return;
            case 3:
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.getTranslucent(54, (byte) -1, alpha), menuX + menuIndent, menuY + (menuRowHeight << 2), 3);
                return;
            case 4:
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.getTranslucent(55, (byte) -1, alpha), menuX + menuIndent, menuY + menuRowHeight * 6 - 20, 3);
                return;
            case 5:
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.getTranslucent(56, (byte) -1, alpha), menuX, menuY + menuRowHeight * 7, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Draws label `index` as the index-th of seven equal rows of the label sheet, from sheet 57
     * when highlighted and sheet 58 otherwise. It then lets touch codes 20480 to 20485 set
     * menuCursor; this check runs once per drawn label, with the same effect each time.
     */
    private void drawMenuItem(int index, Image itemImage) {
        if (menuCursor == index) {
            itemImage = GameScreen2.uiImages.get(57);
        }
        switch (index) {
            case 0:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, itemImage, menuX, menuY + 0, 0, 0 * itemImage.getHeight() / 7,
                        itemImage.getWidth(), itemImage.getHeight() / 7, 3);
                break;
            case 1:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, itemImage, menuX - menuIndent, menuY + menuRowHeight, 0,
                        1 * itemImage.getHeight() / 7, itemImage.getWidth(), itemImage.getHeight() / 7, 3);
                break;
            case 2:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, itemImage, menuX + menuIndent, menuY + (menuRowHeight << 1), 0,
                        2 * itemImage.getHeight() / 7, itemImage.getWidth(), itemImage.getHeight() / 7, 3);
                break;
            case 3:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, itemImage, menuX + menuIndent, menuY + menuRowHeight * 3, 0,
                        3 * itemImage.getHeight() / 7, itemImage.getWidth(), itemImage.getHeight() / 7, 3);
                break;
            case 4:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, itemImage, menuX + 2 * menuIndent, menuY + (menuRowHeight << 2), 0,
                        4 * itemImage.getHeight() / 7, itemImage.getWidth(), itemImage.getHeight() / 7, 3);
                break;
            case 5:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, itemImage, menuX + menuIndent, menuY + menuRowHeight * 5, 0,
                        5 * itemImage.getHeight() / 7, itemImage.getWidth(), itemImage.getHeight() / 7, 3);
                break;
            default:
                break;
        }
        switch (ChessCanvas.keyCode) {
            case 20480:
                menuCursor = 0;
                return;
            case 20481:
                menuCursor = 1;
                return;
            case 20482:
                menuCursor = 2;
                return;
            case 20483:
                menuCursor = 3;
                return;
            case 20484:
                menuCursor = 4;
                return;
            case 20485:
                menuCursor = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the tool slots for GameScreen2.currentMode. Modes 9 and 10 enable slots 1 to 4, and
     * mode 12 enables slots 1 to 3. Slot 0 is disabled in both cases, and any other mode leaves
     * the array unchanged.
     */
    public final void enableTools() {
        switch (GameScreen2.currentMode) {
            case 9:
            case 10:
                for (int i = 0; i < 5; i++) {
                    toolEnabled[i] = 0;
                    if (i != 0) {
                        toolEnabled[i] = 1;
                    }
                }
                return;
            case 12:
                for (int i = 0; i < 5; i++) {
                    toolEnabled[i] = 0;
                    if (i != 0 && i != 4) {
                        toolEnabled[i] = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the piece under the cursor from both the display and the engine board, takes an undo
     * snapshot and returns to play.
     */
    private void bombPiece() {
        // Converts the cursor's column and row into a board index using the +3 offset, mirrored
        // when the player's side is flipped.
        int square = Board.squareOf(cursorCol + 3, cursorRow + 3);
        if (flipped) {
            square = Board.flip(square);
        }
        // kings (8 and 16) cannot be removed
        if (squares[square] != 8 && squares[square] != 16) {
            // An empty square, or a second removal before canBomb is restored, returns silently.
            if (canBomb && squares[square] != 0) {
                if (squares[square] != 8 && squares[square] != 16) {
                    bombing = true;
                    selectedSquare = 0;
                    squares[square] = 0;
                    board.squares[square] = 0;
                    canBomb = false;
                    canUndo = true;
                    checked = true;
                    // Same snapshot shift as after a computer move, so undoMove can bring the
                    // piece back.
                    System.arraycopy(lastBoard, 0, undoBoard, 0, 256);
                    System.arraycopy(board.squares, 0, lastBoard, 0, 256);
                    setState(50);
                    return;
                }
                return;
            }
            return;
        }
        canvas.showMessage("\u4e0d\u80fd\u70b8\u6389\u6b64\u68cb\u5b50!", 20);
    }

    /**
     * Runs the highlighted tool. Slots 1 to 3 repeat the checks of the number-key shortcuts. Slot
     * 4 has no check of its own and relies on the cursor having skipped disabled slots.
     */
    private void useTool() {
        switch (toolCursor) {
            case 0:
                if (toolEnabled[0] == 1) {
                    setState(101);
                    return;
                }
                break;
            case 1:
                if (toolEnabled[1] != 0 && (GameScreen2.gameMode == 0 || GameScreen2.gameMode == 2 || GameScreen2.gameMode == 1)) {
                    if (canUndo) {
                        undoMove();
                        setState(50);
                        ChessCanvas.playSound(GameScreen2.sndUndo, false);
                        return;
                    }
                    canvas.showMessage("\u73b0\u5728\u4e0d\u80fd\u6094\u68cb\uff01", 10);
                    return;
                }
                break;
            case 2:
                if (toolEnabled[2] != 0 && (GameScreen2.gameMode == 0 || GameScreen2.gameMode == 2 || GameScreen2.gameMode == 1)) {
                    setState(60);
                    ChessCanvas.playSound(GameScreen2.sndRecommend, false);
                    return;
                }
                break;
            case 3:
                if (toolEnabled[3] != 0) {
                    setState(10);
                    return;
                }
                break;
            case 4:
                setState(9);
                ChessCanvas.playSound(GameScreen2.sndSwap, false);
                break;
            default:
                break;
        }
    }

    /**
     * Draws, in order, the board background, both avatars, the move counter for the side whose
     * turn is shown, the pieces, the explosion and the shake.
     */
    private void drawBoard(Graphics graphics) {
        // The background is centred horizontally (anchor 17 is top plus horizontal centre) and
        // moves with the shake and the check jump.
        graphics.drawImage(GameScreen2.boardImages.get(0 + boardSkin), screenWidth / 2 + shakeX, 0 + boardOffsetY + shakeY, 17);
        drawAvatar(6, true);
        if (GameScreen2.gameMode == 2) {
            // In puzzle games the right-hand avatar is the puzzle's opponent; otherwise it depends
            // on `level`.
            int avatar = 0;
            switch (puzzleType) {
                case 0:
                    avatar = CHAPTER_AVATARS[chapter];
                    break;
                case 1:
                    avatar = CHAPTER_AVATARS[bookIndex];
                    break;
                case 2:
                    avatar = CHAPTER_AVATARS[10];
                    break;
                default:
                    break;
            }
            drawAvatar(avatar + 1, false);
        } else {
            drawAvatar(level % 13 + 1, false);
        }
        // During a hint (states 60 and 61) `flipped` is temporarily toggled, so toggling it again
        // here keeps the counter's digit row as it was.
        boolean viewFlipped = flipped;
        if (state == 60 || state == 61) {
            viewFlipped = !viewFlipped;
        }
        // States 70 to 74 are the computer's turn and show its count; all other states show the
        // player's count.
        switch (state) {
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                if (GameScreen2.gameMode == 1) {
                    drawMoveCount(arenaAiMoves[level], viewFlipped);
                    break;
                }
                drawMoveCount(aiMoves, viewFlipped);
                break;
            default:
                if (GameScreen2.gameMode == 1) {
                    drawMoveCount(arenaPlayerMoves[level], !viewFlipped);
                    break;
                }
                drawMoveCount(playerMoves, !viewFlipped);
                break;
        }
        drawPieces(graphics);
        // Explosion: a white flash on even frames and sprites 40 to 46, one per frame, centred 15
        // pixels above the cursor.
        if (showEffects && bombing) {
            if (explosionFrame % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
            }
            GameScreen2.effectImages.get(40 + explosionFrame);
            graphics.drawImage(GameScreen2.effectImages.current, cursorX, cursorY - 15, 3);
            explosionFrame++;
            if (explosionFrame == 7) {
                bombing = false;
                explosionFrame = 0;
            }
        }
        // Shake cycle over eight frames: x right, x left, y up, y down, repeated twice, then
        // everything returns to 0.
        if (shakeFrame != 0) {
            if (shakeFrame % 4 == 0) {
                shakeX = 1;
            }
            if (shakeFrame % 4 == 1) {
                shakeX = -1;
            }
            if (shakeFrame % 4 == 2) {
                shakeY = -1;
            }
            if (shakeFrame % 4 == 3) {
                shakeY = 1;
            }
            shakeFrame++;
            if (shakeFrame >= 8) {
                shakeX = 0;
                shakeY = 0;
                shakeFrame = 0;
            }
        }
    }

    /**
     * Draws the moving piece, and optionally the pointer above it, along a straight line from the
     * source to the target of the current move. After moveSteps + 8 frames it hands over to state
     * 52 (player) or 73 (computer). At frame f the position is from + (to - from) × f / moveSteps;
     * moving from x 20 to x 124 in 4 steps puts frame 2 at x 72.
     */
    private void drawMoveAnim(Graphics graphics, boolean showPointer, int side) {
        // After arrival the piece stays on the target, and landing sprites 0 to 2 play on the
        // first three frames past arrival.
        if (moveFrame > moveSteps) {
            int landFrame;
            if ((landFrame = moveFrame - moveSteps) > 0 && landFrame < 4 && showEffects) {
                GameScreen2.effectImages.get(landFrame + 0 - 1);
                graphics.drawImage(GameScreen2.effectImages.current, moveToX, moveToY, 24);
            }
            // The piece is drawn from squares[moveFrom] because the display copy still holds it at
            // the source until copyBoard runs below.
            drawPieceAt(moveFrom, true, squares[moveFrom] < 16, moveFromX + (moveToX - moveFromX), moveFromY + (moveToY - moveFromY));
            if (showPointer) {
                GameScreen2.uiImages.get(81);
                graphics.drawImage(GameScreen2.uiImages.current, moveFromX + (moveToX - moveFromX), moveFromY + (moveToY - moveFromY) - 20, 3);
            }
        } else {
            drawPieceAt(moveFrom, true, squares[moveFrom] < 16, moveFromX + (moveToX - moveFromX) * moveFrame / moveSteps,
                    moveFromY + (moveToY - moveFromY) * moveFrame / moveSteps);
            if (showPointer) {
                GameScreen2.uiImages.get(81);
                graphics.drawImage(GameScreen2.uiImages.current, moveFromX + (moveToX - moveFromX) * moveFrame / moveSteps,
                        moveFromY + (moveToY - moveFromY) * moveFrame / moveSteps - 20, 3);
            }
        }
        moveFrame++;
        // Only now is the display copied from the engine, so a captured piece disappears as the
        // animation ends.
        if (moveFrame > moveSteps + 8) {
            copyBoard();
            switch (side) {
                case 0:
                    setState(52);
                    ChessCanvas.playSound(GameScreen2.sndPlace, false);
                    System.out.println("aa");
                    if (GameScreen2.sndPlace == null) {
                        System.out.println("dd");
                        return;
                    }
                    break;
                case 1:
                    setState(73);
                    ChessCanvas.playSound(GameScreen2.sndPlace, false);
                    if (GameScreen2.sndPlace == null) {
                        System.out.println("cc");
                    }
                    System.out.println("bb");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the pointer sprite from its off-screen start to the recommended or computer source
     * square, then queues state 62 (mode 0) or 72 (mode 1) after moveSteps + 8 frames. The start
     * points must match those in startPointerAnim, which used them to count the steps.
     */
    private void drawPointerAnim(Graphics graphics, int mode) {
        int startX = 0;
        int startY = 0;
        int doneState = 0;
        switch (mode) {
            case 0:
                startX = 120;
                startY = 330;
                doneState = 62;
                break;
            case 1:
                startX = 120;
                startY = -10;
                doneState = 72;
                break;
            default:
                break;
        }
        GameScreen2.uiImages.get(81);
        if (moveFrame > moveSteps) {
            graphics.drawImage(GameScreen2.uiImages.current, startX + (hintX - startX), startY + (hintY - startY) - 20, 3);
        } else {
            graphics.drawImage(GameScreen2.uiImages.current, startX + (hintX - startX) * moveFrame / moveSteps,
                    startY + (hintY - startY) * moveFrame / moveSteps - 20, 3);
        }
        moveFrame++;
        if (moveFrame > moveSteps + 8) {
            setState(doneState);
        }
    }

    /**
     * Draws the selection and cursor during the player's turn: the raised selected piece, marks on
     * its legal targets when showHints is on, the cursor slide, and the cursor itself in a style
     * that depends on what it points at.
     */
    private void drawSelection(Graphics graphics) {
        if (selectedSquare > 0) {
            drawPiece(selectedSquare, true, squares[selectedSquare] < 16);
            int cursorSquare = updateCursor();
            if (selectedSquare != cursorSquare) {
                drawCursor(squareToScreen(selectedSquare) & 0xffff, squareToScreen(selectedSquare) >> 16, 2, 0);
            }
            if (showHints) {
                // mark every legal target of the selected piece
                for (int i = 0; i < 256; i++) {
                    // Every on-board index is tried as a target and board.isLegal decides, so the
                    // marks follow the engine's rules. Occupied targets get a frame and empty ones
                    // an animated marker.
                    if (Board.IN_BOARD[i] == 1 && board.isLegal(Board.moveOf(selectedSquare, i))) {
                        if (board.squares[i] > 0) {
                            drawCursor(squareToScreen(i) & 0xffff, squareToScreen(i) >> 16, 2, 0);
                        } else {
                            graphics.drawImage(GameScreen2.uiImages.get(0 + markerFrame), squareToScreen(i) & 0xffff,
                                    squareToScreen(i) >> 16, 3);
                        }
                    }
                }
                // The marker image advances every third tick and cycles through frames 0 to 2.
                markerTick++;
                if (markerTick % 3 == 1) {
                    markerFrame++;
                }
                if (markerTick == 100) {
                    markerTick = 0;
                }
                if (markerFrame > 2) {
                    markerFrame = 0;
                }
            }
        }
        // The cursor slides 8 pixels per frame; after four frames updateCursor snaps it to the new
        // cell's exact position.
        if (cursorDir >= 0) {
            switch (cursorDir) {
                case 0:
                    cursorX += 8;
                    break;
                case 1:
                    cursorY += 8;
                    break;
                case 2:
                    cursorX -= 8;
                    break;
                case 3:
                    cursorY -= 8;
                    break;
                default:
                    break;
            }
            cursorMoveFrame++;
            if (cursorMoveFrame > 3) {
                updateCursor();
                cursorDir = -1;
                cursorMoveFrame = 0;
            }
        } else {
            int cursorSquare = updateCursor();
            byte piece;
            if ((piece = squares[cursorSquare]) > 0) {
                drawPiece(cursorSquare, true, piece < 16);
            }
        }
        int cursorSquare = updateCursor();
        byte piece = squares[cursorSquare];
        if (selectedSquare == cursorSquare) {
            drawCursor(cursorX, cursorY, 0, 0);
        } else {
            // Empty squares use cursor style 1. Pieces of the side to move make the cursor blink,
            // and other pieces hold frame 1.
            drawCursor(cursorX, cursorY, piece > 0 ? 0 : 1, (piece & Board.sideMask(board.side)) != 0 ? 2 : 1);
        }
    }

    /**
     * Draws a cursor frame from a two-frame sheet: image 18 for style 0, image 19 otherwise. For
     * style 0, `blink` picks the frame: 0 and 1 are fixed, and 2 alternates every six calls.
     * Styles 1 and 2 always use frames 0 and 1 respectively.
     */
    private void drawCursor(int x, int y, int style, int blink) {
        image = GameScreen2.uiImages.get(18 + (style == 0 ? 0 : 1));
        int frameWidth = image.getWidth() / 2;
        switch (blink) {
            case 0:
                cursorFrameIndex = 0;
                break;
            case 1:
                cursorFrameIndex = 1;
                break;
            case 2: {
                updateCursor();
                cursorBlink++;
                int frame;
                if (cursorBlink % 12 < 6) {
                    frame = 1;
                } else {
                    frame = 0;
                }
                cursorFrameIndex = frame;
                break;
            }
            default:
                break;
        }
        switch (style) {
            case 0:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, x, y, cursorFrameIndex * frameWidth, 0,
                        frameWidth, image.getHeight(), 3);
                return;
            case 1:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, x, y, 0, 0, frameWidth, image.getHeight(), 3);
                return;
            case 2:
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, x, y, frameWidth, 0, frameWidth,
                        image.getHeight(), 3);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the cursor's column and row into a board index, respecting `flipped`, and moves
     * cursorX and cursorY to that square's screen position. Many draw paths call it to keep the
     * cursor snapped.
     */
    private int updateCursor() {
        int square = Board.squareOf(cursorCol + 3, cursorRow + 3);
        if (flipped) {
            square = Board.flip(square);
        }
        int pos = squareToScreen(square);
        cursorX = pos & 0xffff;
        cursorY = pos >> 16;
        cursorTick++;
        cursorTick %= 4;
        return square;
    }

    /**
     * Draws the value as decimal text, anchored top-left (anchor 20).
     */
    private static void drawNumber(int x, int y, int value) {
        ChessCanvas.screenGraphics.drawString(new StringBuffer().append("").append(value).toString(), 126, y, 20);
    }

    /**
     * Draws a count as three digits from sheet 64, which has ten digit columns and two rows;
     * firstRow picks the row. Values are clamped to 0..999, so 47 shows as 0, 4, 7.
     */
    private void drawMoveCount(int count, boolean firstRow) {
        if (count > 999) {
            count = 999;
        }
        if (count < 0) {
            count = 0;
        }
        GameScreen2.uiImages.get(64);
        int digitWidth = GameScreen2.uiImages.current.getWidth() / 10;
        int digitHeight = GameScreen2.uiImages.current.getHeight() / 2;
        GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, 120 - digitWidth, 20, count / 100 * digitWidth,
                firstRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
        GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, 120, 20, count / 10 % 10 * digitWidth,
                firstRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
        GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, digitWidth + 120, 20, count % 10 * digitWidth,
                firstRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
    }

    private void drawPieces(Graphics graphics) {
        // highlight the computer's last move
        if (lastMoveFrom != -1 && lastMoveTo != -1 && (state >= 49 && state <= 75 || state == 2) && state != 72 && state != 74) {
            int from = gridToScreen(lastMoveFrom & 0xffff, lastMoveFrom >> 16);
            int to = gridToScreen(lastMoveTo & 0xffff, lastMoveTo >> 16);
            graphics.setColor(16711680);
            int toY = to >> 16;
            int toX = to & 0xffff;
            int fromY = from >> 16;
            int fromX = from & 0xffff;
            // The mark blinks off for one frame in ten, and tickCounter wraps after 100. The score
            // screen (state 3) is outside the state test, so its use of tickCounter is not
            // disturbed.
            tickCounter++;
            if (tickCounter > 100) {
                tickCounter = 0;
            }
            if (tickCounter % 10 != 0) {
                image = GameScreen2.effectImages.get(37);
                ChessCanvas.screenGraphics.drawImage(image, fromX, fromY, 3);
                ChessCanvas.screenGraphics.setColor(0);
                // Three parallel lines make the line three pixels thick.
                ChessCanvas.screenGraphics.drawLine(fromX - 1, fromY - 1, toX - 1, toY - 1);
                ChessCanvas.screenGraphics.drawLine(fromX, fromY, toX, toY);
                ChessCanvas.screenGraphics.drawLine(fromX + 1, fromY + 1, toX + 1, toY + 1);
            }
        }
        // Pieces are drawn from the display copy; during a move animation the source square is
        // left out.
        for (int i = 0; i < 256; i++) {
            byte piece;
            if (Board.inBoard(i) && (piece = squares[i]) > 0 && (showMoveSource || i != moveFrom)) {
                drawPiece(i, false, piece < 16);
            }
        }
    }

    /**
     * Draws the piece on `square` at (x, y) from the skin's sprite sheet: image 4 + boardSkin, or
     * 8 + boardSkin when raised. The sheet has seven type columns and two rows.
     */
    private void drawPieceAt(int square, boolean raised, boolean red, int x, int y) {
        image = GameScreen2.boardImages.get(4 + boardSkin + (raised ? 4 : 0));
        // The piece type is the code mod 8, and codes below 16 use the upper half of the sprite
        // sheet (`red`).
        int type = squares[square] % 8;
        int width = image.getWidth() / 7;
        int height = image.getHeight() / 2;
        GameScreen2.drawRegion(ChessCanvas.screenGraphics, image, x, y + boardOffsetY, type * width, !red ? height : 0, width, height, 3);
    }

    /**
     * Draws the piece at its own square's screen position.
     */
    private void drawPiece(int square, boolean raised, boolean red) {
        int pos = squareToScreen(square);
        drawPieceAt(square, raised, red, pos & 0xffff, (pos >> 16) + boardOffsetY);
    }

    /**
     * Returns the view position of a board square as row + (column << 16), flipped to the player's
     * view. During a hint the flip test is inverted, matching squareToScreen.
     */
    private int squareToGrid(int square) {
        int viewSquare = flipped ? Board.flip(square) : square;
        if (hintView) {
            viewSquare = !flipped ? Board.flip(square) : square;
        }
        int col = Board.fileOf(viewSquare) - 3;
        int row = Board.rankOf(viewSquare) - 3;
        return row + (col << 16);
    }

    /**
     * Returns the pixel centre of a board square, packed as x + (y << 16), after the same flip
     * handling as squareToGrid and including the shake. With cellSize 26 and boardLeft 0, view
     * column 2, row 3 gives x = 2 × 26 + 15 = 67 and y = 3 × 26 + 56 = 134.
     */
    private int squareToScreen(int square) {
        int viewSquare = flipped ? Board.flip(square) : square;
        if (hintView) {
            viewSquare = !flipped ? Board.flip(square) : square;
        }
        int col = Board.fileOf(viewSquare) - 3;
        int row = Board.rankOf(viewSquare) - 3;
        int x = boardLeft + col * cellSize + 11 + 4;
        int y = 2 + row * cellSize + 2 + 10 + 42;
        // The help viewer's board sits 20 pixels higher.
        if (state == 101) {
            y -= 20;
        }
        return x + shakeX + (y + shakeY << 16);
    }

    /**
     * Pixel centre of a view row and column, packed like squareToScreen but with a left edge of 0
     * and no shake.
     */
    private int gridToScreen(int row, int col) {
        return 0 + col * cellSize + 11 + 4 + (2 + row * cellSize + 2 + 10 + 42 << 16);
    }

    /**
     * Lays out 20 columns × particleRows (6) particles evenly across the width at y 160, with
     * random types and alternating directions, and resets introFrame. Column i sits at x 10 + i ×
     * 11.
     */
    private void initParticles(int count, int mode) {
        particleRows = 6;
        particleX = new int[20 * particleRows];
        particleY = new int[20 * particleRows];
        particleType = new int[20 * particleRows];
        particleDir = new int[20 * particleRows];
        particleBaseX = new int[20 * particleRows];
        introFrame = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < particleRows; j++) {
                particleType[i + j * 20] = ChessCanvas.nextRandom(0, particleRows - 1);
                particleX[i + j * 20] = 10 + i * 220 / 20;
                particleBaseX[i + j * 20] = 10 + i * 220 / 20;
                particleDir[i + j * 20] = (i + j * 20) % 2 == 0 ? 1 : -1;
                particleY[i + j * 20] = 160;
            }
        }
    }

    /**
     * Empties the display copy; the engine board is left unchanged.
     */
    private void clearSquares() {
        for (int i = 0; i < 256; i++) {
            squares[i] = 0;
        }
    }

    /**
     * Starts or restarts a game. It resets all per-game state, computes the board layout, sets up
     * the position for the current mode and queues the start animation (state 8).
     */
    protected final void startGame(boolean newGame) {
        this.newGame = newGame;
        bannerPhase = 0;
        bannerTimer = 0;
        hintView = false;
        transitionEnabled = true;
        effectFrame = 0;
        hintX = 0;
        hintY = 0;
        checked = false;
        cursorDir = -1;
        confirmAction = 0;
        thinkFrame = 0;
        menuCursor = 0;
        boardOffsetY = 0;
        cursorMoveFrame = 0;
        cursorX = 0;
        cursorY = 0;
        cursorMoveFrame = 0;
        moveFromX = 0;
        moveFromY = 0;
        moveToX = 0;
        moveToY = 0;
        moveSteps = 0;
        moveFrame = 0;
        showMoveSource = true;
        result = -1;
        moveFrom = 0;
        moveTo = 0;
        gameOver = false;
        moveMade = false;
        winBannerX = 0;
        loseBannerY = -20;
        tickCounter = 0;
        rankAnimFrame = 0;
        rankAnimSpeed = 2;
        canUndo = false;
        playerMoved = false;
        scoreDelta = 0;
        lastMoveFrom = -1;
        lastMoveTo = -1;
        // The cursor starts at column 7, row 7.
        cursorCol = 7;
        cursorRow = 7;
        selectedSquare = 0;
        currentMove = 0;
        canBomb = true;
        int pos = gridToScreen(cursorCol, cursorRow);
        cursorX = pos & 0xffff;
        cursorY = pos >> 16;
        arenaAiMoves[arenaIndex] = 0;
        arenaPlayerMoves[arenaIndex] = 0;
        aiMoves = 0;
        playerMoves = 0;
        screenWidth = 240;
        screenHeight = 320;
        int boardWidth = GameScreen2.boardImages.getWidth(0);
        boardLeft = (screenWidth - boardWidth) / 2;
        // Cell size is the largest of 40, 36, 26, 19 or 14 that fits. On the 240 × 320 screen,
        // min(240 / 9, 320 / 10) = 26 gives 26.
        cellSize = Math.min(screenWidth / 9, screenHeight / 10);
        if (cellSize >= 40) {
            cellSize = 40;
        } else if (cellSize >= 36) {
            cellSize = 36;
        } else if (cellSize >= 26) {
            cellSize = 26;
        } else if (cellSize >= 19) {
            cellSize = 19;
        } else {
            cellSize = 14;
        }
        switch (GameScreen2.gameMode) {
            case 0: {
                if (GameScreen2.gameMode == 0) {
                    level = canvas.aiLevel;
                    searchTime = SEARCH_TIMES[level];
                    // openingChoice 0 builds a handicap game (type 4), while choices 1 and 2 load
                    // STARTING_FENS entries 0 and 3.
                    switch (canvas.openingChoice) {
                        case 0:
                            openingType = 4;
                            break;
                        case 1:
                            openingType = 0;
                            break;
                        case 2:
                            openingType = 3;
                            break;
                        default:
                            break;
                    }
                }
                // playerSide 1 puts the player on the other side, which is shown by flipping the
                // board.
                flipped = canvas.playerSide == 1;
                clearSquares();
                if (openingType < 4) {
                    board.loadFen(Board.STARTING_FENS[openingType]);
                } else {
                    // handicap game: build the red back rank from the removed pieces
                    String left = "";
                    String right = "";
                    // A choice of 0 keeps a piece pair and 2 removes both. For rooks a choice of 1
                    // removes the last one in the FEN rank, for knights the first one, and for
                    // cannons "1C7" keeps only the first. Removed pieces become FEN digit 1. For
                    // example, choices {1, 0, 2} give the back rank "RNBAKABN1" and the cannon row
                    // "9".
                    switch (canvas.removedPieces[0]) {
                        case 0:
                            left = "R";
                            right = "R";
                            break;
                        case 1:
                            left = "R";
                            right = "1";
                            break;
                        case 2:
                            left = "1";
                            right = "1";
                            break;
                        default:
                            break;
                    }
                    switch (canvas.removedPieces[1]) {
                        case 0:
                            left = new StringBuffer().append(left).append("N").toString();
                            right = new StringBuffer().append("N").append(right).toString();
                            break;
                        case 1:
                            left = new StringBuffer().append(left).append("1").toString();
                            right = new StringBuffer().append("N").append(right).toString();
                            break;
                        case 2:
                            left = new StringBuffer().append(left).append("1").toString();
                            right = new StringBuffer().append("1").append(right).toString();
                            break;
                        default:
                            break;
                    }
                    String cannons = "";
                    switch (canvas.removedPieces[2]) {
                        case 0:
                            cannons = "1C5C1";
                            break;
                        case 1:
                            cannons = "1C7";
                            break;
                        case 2:
                            cannons = "9";
                            break;
                        default:
                            break;
                    }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/");
                    buffer.append(cannons);
                    buffer.append("/9/");
                    // Two adjacent empty squares must be written as 2, since FEN digits count
                    // runs; removing both the rook and the knight on one side gives "11", which is
                    // rewritten as "2".
                    if (left.equals("11")) {
                        left = "2";
                    }
                    buffer.append(left);
                    buffer.append("BAKAB");
                    if (right.equals("11")) {
                        right = "2";
                    }
                    buffer.append(right);
                    buffer.append(" w - - 0 1");
                    board.loadFen(buffer.toString());
                }
                // Both snapshots start at the opening position, so an undo before any move
                // restores it.
                for (int i = 0; i < 256; i++) {
                    lastBoard[i] = board.squares[i];
                    undoBoard[i] = board.squares[i];
                }
                aiMoves = 0;
                playerMoves = 0;
                break;
            }
            case 1:
                loadArenaGame();
                break;
            case 2:
                loadPuzzleGame();
                break;
            default:
                break;
        }
        // The start animation in state 8 copies the board to the display and decides who moves
        // first.
        result = -1;
        setState(8);
        // skinChoice 4 picks one of the four skins at random for each game.
        if (canvas.skinChoice == 4) {
            boardSkin = ChessCanvas.nextRandom(0, 3);
        }
        // The tips count again from the start of each game.
        turnsPlayed = 0;
    }

    /**
     * Loads the arena game for arenaIndex. Stored data is read first, then either the saved board
     * with its move counts or the standard opening, and finally the undo snapshots are set.
     * `level` is tied to the arena, which drawBoard and the swap state rely on when they index
     * arena arrays by level.
     */
    private void loadArenaGame() {
        loadArenaData();
        level = arenaIndex;
        searchTime = SEARCH_TIMES[level];
        flipped = arenaFlipped[arenaIndex];
        if (arenaSaved[arenaIndex]) {
            clearSquares();
            board.clear();
            for (int i = 0; i < 256; i++) {
                byte piece;
                // Rebuilds the engine from the 256 saved bytes of this arena; zero bytes are empty
                // squares.
                if ((piece = savedBoards[256 * arenaIndex + i]) > 0) {
                    board.addPiece(i, piece);
                }
            }
            board.recalculate();
            arenaAiMoves[arenaIndex] = ChessCanvas.readPacked(16836, arenaIndex);
            arenaPlayerMoves[arenaIndex] = ChessCanvas.readPacked(16580, arenaIndex);
            // Sets the side to move to the player's, so a resumed game continues with the player.
            syncSide();
        } else {
            syncSide();
            clearSquares();
            board.loadFen(Board.STARTING_FENS[0]);
        }
        for (int i = 0; i < 256; i++) {
            lastBoard[i] = board.squares[i];
            undoBoard[i] = board.squares[i];
        }
    }

    /**
     * Loads the current puzzle's FEN and always lets the player move first from the unflipped
     * view, using the longest search time.
     */
    private void loadPuzzleGame() {
        clearSquares();
        String fen = readPuzzleFen();
        new StringBuffer().append("fen:").append(fen).toString();
        board.loadFen(fen);
        flipped = false;
        syncSide();
        for (int i = 0; i < 256; i++) {
            lastBoard[i] = board.squares[i];
            undoBoard[i] = board.squares[i];
        }
        arenaPlayerMoves[level] = 0;
        arenaAiMoves[level] = 0;
        searchTime = SEARCH_TIMES[3];
        aiMoves = 0;
        playerMoves = 0;
    }

    /**
     * Reads the puzzle FEN from resource bank "cj". Type 0 reads table 11 at entry (chapter - 1) ×
     * 10 + puzzleIndex, so chapter 3, puzzle 4 gives entry 24. Type 1 reads table bookIndex - 1 at
     * challengeIndex, and type 2 reads entry 0 of table 10. Any exception yields an empty string.
     */
    private String readPuzzleFen() {
        try {
            ResourceBank bank = new ResourceBank("cj", 0, 0);
            String fen = "";
            switch (puzzleType) {
                case 0: {
                    StringTable table = new StringTable(bank.read(11));
                    bank.release();
                    fen = table.getString((chapter - 1) * 10 + puzzleIndex);
                    break;
                }
                case 1: {
                    StringTable table = new StringTable(bank.read(0 + (bookIndex - 1)));
                    bank.release();
                    fen = table.getString(challengeIndex);
                    break;
                }
                case 2: {
                    StringTable table = new StringTable(bank.read(10));
                    bank.release();
                    fen = table.getString(0);
                    break;
                }
                default:
                    break;
            }
            return fen;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Handles a confirm on the cursor square. A piece of the side to move becomes the selection,
     * and with a selection held, any other square is tried as that piece's move. A legal move the
     * engine accepts is played on the engine board and queued for animation in state 51. Otherwise
     * a message and the hint sound follow, and the selection stays.
     */
    private void selectSquare() {
        int square = Board.squareOf(cursorCol + 3, cursorRow + 3);
        if (flipped) {
            square = Board.flip(square);
        }
        byte piece = squares[square];
        moveMade = false;
        if (state == 10) {
            if ((piece & Board.sideMask(board.side)) != 0) {
                if (selectedSquare == square) {
                    bombPiece();
                    ChessCanvas.playSound(GameScreen2.sndBoom, false);
                    shakeFrame = 1;
                    return;
                }
                currentMove = 0;
                selectedSquare = square;
                ChessCanvas.playSound(null, false);
                return;
            }
        } else {
            // Tapping another piece of the side to move changes the selection instead of moving.
            if ((piece & Board.sideMask(board.side)) != 0) {
                currentMove = 0;
                selectedSquare = square;
                ChessCanvas.playSound(null, false);
                return;
            }
            if (selectedSquare > 0) {
                int move = Board.moveOf(selectedSquare, square);
                int moved;
                // A move can pass isLegal and still be refused by makeMove; the two cases show
                // different messages.
                if (board.isLegal(move)) {
                    if (board.makeMove(move)) {
                        if (board.inCheck()) {
                            checked = true;
                            board.recalculate();
                        }
                        selectedSquare = 0;
                        currentMove = move;
                        playerMoved = true;
                        moved = 1;
                    } else {
                        canvas.showMessage("\u5bf9\u65b9\u5c06\u519b\uff01", 10);
                        ChessCanvas.playSound(GameScreen2.sndHint, false);
                        moved = 0;
                    }
                } else {
                    canvas.showMessage("\u4e0d\u80fd\u8fd9\u4e48\u8d70\u68cb\uff01", 10);
                    ChessCanvas.playSound(GameScreen2.sndHint, false);
                    moved = 0;
                }
                if (moved != 0) {
                    moveMade = true;
                    setState(51);
                }
            }
        }
    }

    /**
     * Tests the engine position for an end and sets `result`. side < 0 means the player has just
     * moved, so a mate is a win (0); otherwise the computer has moved and a mate is a loss (1).
     * More than 100 quiet moves gives 5. When play continues after a computer move, the undo
     * snapshots are shifted, and in arena mode the board is also saved to its slot.
     */
    private boolean checkGameEnd(int side) {
        if (board.isMated()) {
            result = side < 0 ? (byte) 0 : (byte) 1;
            return true;
        }
        int repetition;
        // The repetition score, negated for computer calls, gives 3 above Board.WIN, 2 below
        // -Board.WIN, and 4 otherwise.
        if ((repetition = board.repStatus(3)) > 0) {
            int value = side < 0 ? board.repValue(repetition) : -board.repValue(repetition);
            result = value > Board.WIN ? (byte) 3 : value < -Board.WIN ? (byte) 2 : (byte) 4;
            return true;
        }
        if (board.quietMoves > 100) {
            result = 5;
            return true;
        }
        if (side >= 0) {
            switch (GameScreen2.gameMode) {
                case 0:
                    System.arraycopy(lastBoard, 0, undoBoard, 0, 256);
                    System.arraycopy(board.squares, 0, lastBoard, 0, 256);
                    // Undo becomes available only once the player has made a move of their own.
                    if (playerMoved) {
                        canUndo = true;
                    }
                    break;
                case 1:
                    System.arraycopy(board.squares, 0, savedBoards, arenaIndex << 8, 256);
                    System.arraycopy(lastBoard, 0, undoBoard, 0, 256);
                    System.arraycopy(board.squares, 0, lastBoard, 0, 256);
                    arenaSaved[arenaIndex] = true;
                    if (playerMoved) {
                        canUndo = true;
                    }
                    break;
                case 2:
                    System.arraycopy(lastBoard, 0, undoBoard, 0, 256);
                    System.arraycopy(board.squares, 0, lastBoard, 0, 256);
                    if (playerMoved) {
                        canUndo = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Runs the engine search with limit 64 and the current time budget, leaving its move in
     * currentMove for update to play.
     */
    public final void searchMove() {
        currentMove = search.search(64, searchTime);
    }

    /**
     * Sets the engine's side to move to the player's: side 0 when not flipped, the other side when
     * flipped.
     */
    private void syncSide() {
        if (!flipped && board.side != 0) {
            board.changeSide();
        }
        if (flipped && board.side == 0) {
            board.changeSide();
        }
    }

    /**
     * Restores the position from before the last player move and computer reply. It rebuilds the
     * engine board from undoBoard with the player to move and refreshes the display. Both
     * snapshots end up equal, so there is nothing older to return to, and canUndo blocks a second
     * undo until checkGameEnd enables it again.
     */
    private void undoMove() {
        canBomb = true;
        System.arraycopy(undoBoard, 0, lastBoard, 0, 256);
        board.clear();
        for (int i = 0; i < 256; i++) {
            byte piece;
            if ((piece = lastBoard[i]) > 0) {
                board.addPiece(i, piece);
            }
        }
        syncSide();
        board.recalculate();
        System.arraycopy(lastBoard, 0, undoBoard, 0, 256);
        copyBoard();
        canUndo = false;
        playerMoved = false;
        aiMoves--;
        playerMoves--;
        lastMoveFrom = -1;
        lastMoveTo = -1;
    }

    /**
     * Resets the map to closed marks with no scrolling, and restores the last chosen arena from
     * key 16497.
     */
    public final void resetMap() {
        for (int i = 0; i < mapMarks.length; i++) {
            mapMarks[i] = 99;
        }
        mapTarget = -1;
        mapScrolling = false;
        mapX = 0;
        mapY = 0;
        mapTargetX = 0;
        mapTargetY = 0;
        // slideFrame -1 restarts the arena slide-in in paintArenaSelect.
        slideFrame = -1;
        arenaIndex = ChessCanvas.readPacked(16497, 0);
        marqueeOffset = 0;
    }

    /**
     * Allocates the progress arrays once and fills them from storage, then marks opened regions on
     * the map. If chapter 1 is not open yet it starts the first-run intro (screen 13); otherwise
     * it focuses the map on chapter 1.
     */
    public final void loadProgress() {
        if (booksOwned == null) {
            booksOwned = new boolean[14];
        }
        if (puzzleSolved == null) {
            puzzleSolved = new boolean[1104];
        }
        if (puzzleOpen == null) {
            puzzleOpen = new boolean[1104];
        }
        if (chapterOpen == null) {
            chapterOpen = new boolean[10];
        }
        // Books are stored under key 17313, puzzles under key 17537 packed as solved << 1 | open,
        // and chapters under key 17153.
        for (int i = 0; i < booksOwned.length; i++) {
            booksOwned[i] = ChessCanvas.readPacked(17313, i) == 1;
        }
        // bit 1: solved, bit 0: open
        for (int i = 0; i < puzzleSolved.length; i++) {
            puzzleSolved[i] = (ChessCanvas.readPacked(17537, i) >> 1 & 1) == 1;
        }
        for (int i = 0; i < puzzleOpen.length; i++) {
            puzzleOpen[i] = (ChessCanvas.readPacked(17537, i) & 1) == 1;
        }
        for (int i = 0; i < 10; i++) {
            chapterOpen[i] = ChessCanvas.readPacked(17153, i) == 1;
        }
        // The region of chapter 0 is marked open first; the loop then marks chapter i from
        // chapterOpen[i - 1].
        mapMarks[CHAPTER_MAP[0]] = 100;
        int firstOpen = 0;
        for (int i = 1; i < mapMarks.length; i++) {
            if (chapterOpen[i - 1]) {
                if (firstOpen == 0) {
                    firstOpen = i;
                }
                mapMarks[CHAPTER_MAP[i]] = chapterOpen[i - 1] ? 100 : 99;
            } else {
                mapMarks[CHAPTER_MAP[i]] = 99;
            }
        }
        mapTarget = -1;
        mapScrolling = false;
        mapX = 0;
        mapY = 0;
        mapTargetX = 0;
        mapTargetY = 0;
        marqueeOffset = 0;
        if (!chapterOpen[0]) {
            mapMarks[CHAPTER_MAP[0]] = 99;
            setChapter(0);
            GameScreen2.changeState(13);
            canvas.switchState();
            return;
        }
        // Reaching this line requires chapterOpen[0], so firstOpen is 1 here.
        setChapter(firstOpen);
    }

    /**
     * Draws the scrolling map with a blinking marker and a label or arena badge on the focused
     * region, and handles region taps. It also moves the map 15 pixels per frame toward its target
     * and draws the back button.
     */
    private void drawMap(Graphics graphics) {
        image = GameScreen2.mapImages.get(41);
        graphics.drawImage(image, mapX, mapY, 20);
        // The marker blinks through images 38, 37 and 36 with blinkStep 1 and then holds image 36;
        // blinkFrame wraps from 101 to 50, so it stays past the blink.
        if (GameScreen2.currentMode == 12 || GameScreen2.currentMode == 10) {
            if (blinkFrame < blinkStep) {
                image = GameScreen2.mapImages.get(38);
            } else if (blinkFrame < 2 * blinkStep) {
                image = GameScreen2.mapImages.get(37);
            } else {
                image = GameScreen2.mapImages.get(36);
            }
            graphics.drawImage(image, mapX + (mapPoints[CHAPTER_MAP[chapter]] & 0xffff),
                    mapY + (mapPoints[CHAPTER_MAP[chapter]] >> 16), 3);
        }
        if (GameScreen2.currentMode == 12) {
            image = GameScreen2.uiImages.get(44);
            GameScreen2.drawRegion(graphics, image, mapX + (mapPoints[CHAPTER_MAP[chapter]] & 0xffff),
                    mapY + (mapPoints[CHAPTER_MAP[chapter]] >> 16), 0, CHAPTER_MAP[chapter] * image.getHeight() / 10,
                    image.getWidth(), image.getHeight() / 10, 3);
        } else if (GameScreen2.currentMode == 10) {
            image = GameScreen2.uiImages.get(83 + arenaIndex);
            graphics.drawImage(image, mapX + (mapPoints[CHAPTER_MAP[chapter]] & 0xffff),
                    mapY + (mapPoints[CHAPTER_MAP[chapter]] >> 16), 3);
        }
        // Touch codes 20480 to 20489 select a chapter directly.
        if (ChessCanvas.keyCode >= 20480 && ChessCanvas.keyCode <= 20480 + REGION_NAMES.length - 1) {
            chapter = ChessCanvas.keyCode - 20480;
            selectChapter(chapter);
            ChessCanvas.playSound(GameScreen2.sndMove, false);
        }
        blinkFrame++;
        if (blinkFrame > 100) {
            blinkFrame = 50;
        }
        image = GameScreen2.mapImages.get(41);
        if (image != null) {
            // scroll the map towards the focused region
            if (mapX == mapTargetX && mapY == mapTargetY) {
                if (mapScrolling) {
                    mapScrolling = false;
                    mapMarks[mapTarget] = 1;
                }
            } else {
                if (mapX != mapTargetX) {
                    mapScrolling = true;
                    // The map moves in steps of 15 pixels, then covers the exact remainder: going
                    // from 0 to -100 takes six steps to -90 and one step of 10.
                    if (Math.abs(mapTargetX - mapX) > 15) {
                        mapX += mapTargetX > mapX ? 15 : -15;
                    } else {
                        mapX += mapTargetX - mapX;
                    }
                    // Keeps x between -(width - 240) and 0, so the map's edge never moves inside
                    // the 240-pixel screen.
                    if (Math.abs(mapX) > image.getWidth() - 240) {
                        mapX = -(image.getWidth() - 240);
                    }
                    if (mapX > 0) {
                        mapX = 0;
                    }
                }
                if (mapY != mapTargetY) {
                    mapScrolling = true;
                    if (Math.abs(mapTargetY - mapY) > 15) {
                        mapY += mapTargetY > mapY ? 15 : -15;
                    } else {
                        mapY += mapTargetY - mapY;
                    }
                    if (Math.abs(mapY) > image.getHeight() - 320) {
                        mapY = -(image.getHeight() - 320);
                    }
                    if (mapY > 0) {
                        mapY = 0;
                    }
                }
            }
        }
        image = GameScreen2.uiImages.get(9);
        if (image == null) {
            GameScreen2.drawOutlinedLabel(graphics, "\u8fd4\u56de", 210, 236, 20, 16777215, 0);
            return;
        }
        drawBackButton(240 - image.getWidth(), 0);
    }

    /**
     * Loads the intro dialogue from resource 12 of boardImages and starts it at page 0; any
     * exception is swallowed.
     */
    public final void startIntro() {
        try {
            introPlayer = new Dialogue(GameScreen2.boardImages.read(12), canvas);
            GameScreen2.boardImages.release();
            introPlayer.start(0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Releases the dialogue and requests garbage collection to free its resources.
     */
    public final void stopIntro() {
        if (introPlayer != null) {
            introPlayer.release();
            introPlayer = null;
            System.gc();
        }
    }

    /**
     * Records a solved puzzle and unlocks what follows. For kind 0, solving slot 9 of group g for
     * the first time grants book g, shows reward messages and, for g < 8, opens the next chapter.
     * The next slot in the group is then opened (slot 9 opens challenge slot 10) and progress is
     * saved. Kind 1 marks index 1100 + puzzle.
     */
    private void solvePuzzle(int kind, int group, int puzzle) {
        if (kind == 0) {
            // the tenth puzzle of a group earns that group's book
            if (puzzle == 9 && !puzzleSolved[group * 110 + puzzle]) {
                puzzleSolved[group * 110 + puzzle] = true;
                int book = group;
                booksOwned[book] = true;
                // Groups 0, 3, 6 and 9 also grant pages 10 to 13, which paintPages shows.
                if (book % 3 == 0) {
                    booksOwned[10 + book / 3] = true;
                }
                if (BOOK_REWARDS[book] != "") {
                    String bookText = new StringBuffer().append("\u83b7\u5f97\u68cb\u4e66\uff1a").append(BOOK_NAMES[book]).toString();
                    String rewardText = new StringBuffer().append("\u83b7\u5f97").append(BOOK_REWARDS[book]).toString();
                    String sceneText = "\u65b0\u573a\u666f\u5f00\u542f!";
                    if (book < 8) {
                        canvas.showMessages(new String[]{sceneText, bookText, rewardText});
                        ChessCanvas.playSound(GameScreen2.sndNotice, false);
                    } else {
                        canvas.showMessages(new String[]{bookText, rewardText, "\u606d\u559c\u4f60,\u96c6\u9f50\u4e86\u56db\u5927\u540d\u5c40!"});
                        ChessCanvas.playSound(GameScreen2.sndNotice, false);
                    }
                } else {
                    String bookText = new StringBuffer().append("\u83b7\u5f97\u68cb\u4e66\uff1a").append(BOOK_NAMES[book]).toString();
                    String sceneText = "\u65b0\u573a\u666f\u5f00\u542f!";
                    if (book < 8) {
                        canvas.showMessages(new String[]{sceneText, bookText});
                        ChessCanvas.playSound(GameScreen2.sndNotice, false);
                    } else {
                        canvas.showMessages(new String[]{bookText, "\u606d\u559c\u4f60,\u96c6\u9f50\u4e86\u56db\u5927\u540d\u5c40!"});
                        ChessCanvas.playSound(GameScreen2.sndNotice, false);
                    }
                }
                if (book < 8) {
                    book++;
                    openChapter(book);
                }
            } else {
                puzzleSolved[group * 110 + puzzle] = true;
            }
            // Opens the next slot in the same group, up to slot 108, and saves.
            if (puzzle < 108) {
                puzzleOpen[group * 110 + puzzle + 1] = true;
            }
            saveProgress();
            ChessCanvas.saveGame();
        } else {
            puzzleSolved[puzzle + 1100] = true;
            saveProgress();
            ChessCanvas.saveGame();
        }
    }

    /**
     * Unlocks chapter index + 1: it sets the chapter flag and opens its first puzzle, selects the
     * chapter on the map with the book and puzzle cursors reset, and saves.
     */
    private void openChapter(int index) {
        chapterOpen[index] = true;
        puzzleOpen[index * 110] = true;
        chapter = index + 1;
        bookIndex = index + 1;
        puzzleIndex = 0;
        setChapter(index + 1);
        saveProgress();
        ChessCanvas.saveGame();
    }

    /**
     * Intro over the map: draws the soft keys and the dialogue and passes it the key. When the
     * dialogue is done, it opens the first chapter and switches to screen 12.
     */
    public final void paintIntro(Graphics graphics) {
        drawMap(graphics);
        drawSoftKey(0, 254, 11, true);
        if (introPlayer.pageIndex >= 1) {
            drawSoftKey(240, 254, 4, false);
        }
        introPlayer.paint();
        introPlayer.onKey(ChessCanvas.keyCode);
        if (introPlayer.isDone()) {
            openChapter(0);
            GameScreen2.switchState(12, false);
        }
    }

    /**
     * Draws the selection arrow at y 287 in three frames: images 21 and 22 for two frames each,
     * then image 23 held. Callers set arrowFrame to 0 to restart it.
     */
    private void drawArrow(int x, int y) {
        switch (arrowFrame / 2) {
            case 0: {
                GameScreen2.uiImages.get(21);
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.current, x, 287, 3);
                break;
            }
            case 1: {
                GameScreen2.uiImages.get(22);
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.current, x, 287, 3);
                break;
            }
            default: {
                GameScreen2.uiImages.get(23);
                ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.current, x, 287, 3);
                break;
            }
        }
        arrowFrame++;
    }

    /**
     * Chapter screen over the map. Chapter 0 shows the ten book slots: slot 0 is special, and
     * slots 1 to 9 are books shown as owned or not. Other chapters show their ten puzzles with
     * open and solved marks. Confirm opens a list or a puzzle, left and right move within the row,
     * and up and down change chapter.
     */
    public final void paintChapters(Graphics graphics) {
        drawMap(graphics);
        if (chapter == 0) {
            canvas.paintBase();
            scrollOffset = 0;
            while (0 + scrollOffset + bookIndex * 21 < 0) {
                scrollOffset += 21;
            }
            while (0 + scrollOffset + bookIndex * 21 > 219) {
                scrollOffset -= 21;
            }
            for (int i = 0; i < 10; i++) {
                image = GameScreen2.effectImages.get(7);
                graphics.drawImage(image, i * 240 / 10 + 12, 320, 33);
                if (i == 0) {
                    image = GameScreen2.uiImages.get(16);
                    GameScreen2.drawRegion(graphics, image, i * 240 / 10 + 12, 287, 9 * image.getWidth() / 10, 0,
                            image.getWidth() / 10, image.getHeight(), 3);
                } else if (!booksOwned[i - 1]) {
                    image = GameScreen2.uiImages.get(31);
                    GameScreen2.drawRegion(graphics, image, i * 240 / 10 + 12, 287, (i - 1) * image.getWidth() / 10, 0,
                            image.getWidth() / 10, image.getHeight(), 3);
                } else {
                    image = GameScreen2.uiImages.get(16);
                    GameScreen2.drawRegion(graphics, image, i * 240 / 10 + 12, 287, (i - 1) * image.getWidth() / 10, 0,
                            image.getWidth() / 10, image.getHeight(), 3);
                }
            }
            image = GameScreen2.uiImages.get(30);
            if (bookIndex == 0) {
                GameScreen2.drawRegion(graphics, image, bookIndex * 240 / 10 + 12, 287, 9 * image.getWidth() / 10, 0,
                        image.getWidth() / 10, image.getHeight(), 3);
            } else {
                GameScreen2.drawRegion(graphics, image, bookIndex * 240 / 10 + 12, 287, (bookIndex - 1) * image.getWidth() / 10, 0,
                        image.getWidth() / 10, image.getHeight(), 3);
            }
        } else if (chapter > 0) {
            canvas.paintBase();
            scrollOffset = 0;
            while (5 + scrollOffset + puzzleIndex * 23 < 5) {
                scrollOffset += 23;
            }
            while (5 + scrollOffset + puzzleIndex * 23 > 212) {
                scrollOffset -= 23;
            }
            drawArrow(((puzzleIndex + 1 << 1) - 1) * 240 / 20, 287);
            image = GameScreen2.uiImages.get(62);
            for (int i = 0; i < 10; i++) {
                // A closed puzzle shows the last column (10) of the 11-column sheet; an open one
                // shows column i.
                if (!puzzleOpen[(chapter - 1) * 110 + i]) {
                    GameScreen2.drawRegion(graphics, image, ((i + 1 << 1) - 1) * 240 / 20, 287, image.getWidth() / 11 * 10, 0,
                            image.getWidth() / 11, image.getHeight(), 3);
                } else {
                    GameScreen2.drawRegion(graphics, image, ((i + 1 << 1) - 1) * 240 / 20, 287, i * image.getWidth() / 11, 0,
                            image.getWidth() / 11, image.getHeight(), 3);
                }
                if (puzzleSolved[(chapter - 1) * 110 + i]) {
                    graphics.drawImage(GameScreen2.uiImages.get(66), ((i + 1 << 1) - 1) * 240 / 20, 287, 17);
                }
            }
        }
        drawTitleBar(graphics,
                "\u6b8b\u5c40\u603b\u6570\uff1a1000\u5c40\uff0c\u8fbe\u5230\u6761\u4ef6\uff0c\u81ea\u52a8\u5f00\u542f\u3002\u6311\u6218\u4f60\u7684\u6781\u9650\uff01",
                0, 0, 240, 25, 1);
        switch (ChessCanvas.keyCode) {
            case -7:
                ChessCanvas.playSound(GameScreen2.sndBack, false);
                GameScreen2.changeState(2);
                return;
            case -6:
            case -5:
            case 53:
                // Book slot 0 opens screen 14 directly; other slots require the book and open
                // screen 15.
                if (chapter == 0) {
                    if (bookIndex == 0) {
                        GameScreen2.changeState(14);
                        return;
                    }
                    if (!booksOwned[bookIndex - 1]) {
                        canvas.showMessage("\u5c1a\u672a\u83b7\u5f97\u8fd9\u672c\u68cb\u4e66\uff01", 20);
                        ChessCanvas.playSound(GameScreen2.sndHint, false);
                        return;
                    }
                    GameScreen2.changeState(15);
                    return;
                }
                enterPuzzle(0);
                break;
            case -4:
            case 54:
                if (chapter == 0) {
                    bookIndex = ChessCanvas.incrementAndWrap(bookIndex, 10, true);
                    return;
                }
                puzzleIndex = ChessCanvas.incrementAndWrap(puzzleIndex, 10, true);
                arrowFrame = 0;
                return;
            case -3:
            case 52:
                if (chapter == 0) {
                    bookIndex = ChessCanvas.decrementAndWrap(bookIndex, 10, true);
                    return;
                }
                puzzleIndex = ChessCanvas.decrementAndWrap(puzzleIndex, 10, true);
                arrowFrame = 0;
                return;
            case -2:
            case 56:
                // Skips closed chapters. Chapter 0 is never skipped, so the loop always ends; with
                // extraBooks at 1, chapters range from 0 to 9.
                do {
                    chapter = ChessCanvas.incrementAndWrap(chapter, 9 + extraBooks, true);
                } while (chapter > 0 && !chapterOpen[chapter - 1]);
                selectChapter(chapter);
                ChessCanvas.playSound(GameScreen2.sndMove, false);
                return;
            case -1:
            case 50:
                do {
                    chapter = ChessCanvas.decrementAndWrap(chapter, 9 + extraBooks, true);
                } while (chapter > 0 && !chapterOpen[chapter - 1]);
                selectChapter(chapter);
                ChessCanvas.playSound(GameScreen2.sndMove, false);
                return;
            default:
                break;
        }
    }

    /**
     * Checks that the chosen puzzle may be played and starts puzzle mode. Type 0 needs its slot
     * open and type 2 needs page 10. Type 1 has no check here, because paintChapters only opens
     * the challenge list for an owned book.
     */
    private void enterPuzzle(int type) {
        this.puzzleType = type;
        switch (this.puzzleType) {
            case 0:
                if (!puzzleOpen[(chapter - 1) * 110 + puzzleIndex]) {
                    canvas.showMessage("\u8be5\u6b8b\u5c40\u5c1a\u672a\u5f00\u542f!", 20);
                    ChessCanvas.playSound(GameScreen2.sndHint, false);
                    return;
                }
                break;
            case 2:
                if (!booksOwned[10]) {
                    canvas.showMessage("\u5c1a\u672a\u83b7\u5f97\u8be5\u6b8b\u5c40\uff01", 20);
                    ChessCanvas.playSound(GameScreen2.sndHint, false);
                    return;
                }
                break;
            default:
                break;
        }
        canvas.startGameMode(2);
    }

    /**
     * Arena picker over the map. The title line shows rank, rating and points to the next rank;
     * rank 4 at 1437 needs 1500 - 1437 = 63. Starting an arena stores arenaIndex under key 16497
     * and enters mode 1.
     */
    public final void paintArenas(Graphics graphics) {
        drawMap(graphics);
        graphics.setColor(16777215);
        String text = new StringBuffer().append(RANK_TITLES[rank]).append(" \u5f53\u524d\u79ef\u5206\uff1a").append(rating)
                .append(" \u5347\u7ea7\u8fd8\u5dee\uff1a").toString();
        String line;
        if (rank == 12) {
            line = new StringBuffer().append(text).append("0\u5206").toString();
        } else {
            line = new StringBuffer().append(text).append(RANK_SCORES[rank + 1] - rating).toString();
        }
        drawTitleBar(graphics, line, 0, 0, 240, 25, 1);
        switch (ChessCanvas.keyCode) {
            case -7:
                ChessCanvas.playSound(GameScreen2.sndBack, false);
                GameScreen2.changeState(2);
                return;
            case -6:
            case -5:
            case 53:
                level = arenaIndex;
                ChessCanvas.playSound(GameScreen2.sndBack, false);
                ChessCanvas.writePacked(arenaIndex, 16497, 0);
                ChessCanvas.saveGame();
                canvas.startGameMode(1);
                return;
            case -4:
            case 54:
                ChessCanvas.playSound(GameScreen2.sndMove, false);
                arenaIndex = ChessCanvas.incrementAndWrap(arenaIndex, 4, true);
                selectArena(arenaIndex);
                return;
            case -3:
            case 52:
                // Left, and a touch on a different arena, fall through to the shared selectArena
                // call and sound after the switch.
                arenaIndex = ChessCanvas.decrementAndWrap(arenaIndex, 4, true);
                break;
            case 4096:
            case 4097:
            case 4098:
            case 4099: {
                int oldArena = arenaIndex;
                arenaIndex = ChessCanvas.keyCode - 4096;
                if (oldArena == arenaIndex) {
                    level = arenaIndex;
                    ChessCanvas.playSound(GameScreen2.sndBack, false);
                    ChessCanvas.writePacked(arenaIndex, 16497, 0);
                    ChessCanvas.saveGame();
                    canvas.startGameMode(1);
                    return;
                }
                break;
            }
            // Keys not listed leave the map focus unchanged.
            default:
                return;
        }
        selectArena(arenaIndex);
        ChessCanvas.playSound(GameScreen2.sndMove, false);
    }

    /**
     * Shows the four pages, 40 pixels apart starting at y 60. Owned pages (booksOwned 10 to 13)
     * show their name and others a fixed text. -6 and -7 go back to screen 12.
     */
    protected final void paintPages(Graphics graphics) {
        GameScreen2.drawBackdrop(graphics);
        switch (ChessCanvas.keyCode) {
            case -7:
            case -6:
                GameScreen2.switchState(12, false);
                break;
            default:
                break;
        }
        int y = 60;
        for (int i = 0; i < 4; i++) {
            image = GameScreen2.uiImages.get(booksOwned[i + 10] ? 26 : 25);
            graphics.drawImage(image, 55, y, 20);
            graphics.setColor(0);
            graphics.drawString(booksOwned[i + 10] ? PAGE_NAMES[i] : "\u5c1a\u672a\u83b7\u5f97", 105, y + 1, 20);
            y += 40;
        }
    }

    protected final void resetChallengeList() {
        listTop = 0;
        listRows = 0;
        challengeIndex = 0;
    }

    /**
     * Keeps the selected challenge's row within the seven visible rows. Moving above the window
     * jumps listTop to that row, and moving below it scrolls one row, which is enough because each
     * key moves by at most one row. With five columns, challenge 35 is in row 7, which moves
     * listTop from 0 to 1.
     */
    private void scrollChallengeList() {
        int row;
        if ((row = challengeIndex / listColumns) < listTop) {
            listTop = row;
        }
        if (row >= listTop + listVisibleRows) {
            listTop++;
        }
        arrowFrame = 0;
    }

    /**
     * Challenge list for the current book: 99 challenges in rows of five, each showing its number
     * and solved mark. Keys move the selection, and confirm starts puzzle type 1.
     */
    protected final void paintChallenges(Graphics graphics) {
        GameScreen2.drawBackdrop(graphics);
        // 99 items in rows of 5 need 19 full rows plus one partial row, 20 in all.
        listRows = 99 / listColumns;
        if (99 % listColumns != 0) {
            listRows++;
        }
        switch (ChessCanvas.keyCode) {
            case -7:
                GameScreen2.switchState(12, false);
                break;
            case -6:
            case -5:
            case 53:
                enterPuzzle(1);
                break;
            default:
                break;
        }
        switch (ChessCanvas.keyCode) {
            case -4:
            case 54:
                if (challengeIndex < 98) {
                    challengeIndex++;
                    scrollChallengeList();
                }
                break;
            case -3:
            case 52:
                if (challengeIndex > 0) {
                    challengeIndex--;
                    scrollChallengeList();
                }
                break;
            case -2:
            case 56:
                arrowFrame = 0;
                if (challengeIndex + listColumns <= 98) {
                    challengeIndex += listColumns;
                    scrollChallengeList();
                }
                break;
            case -1:
            case 50:
                if (challengeIndex - listColumns >= 0) {
                    challengeIndex -= listColumns;
                    scrollChallengeList();
                }
                break;
            default:
                break;
        }
        GameScreen2.uiImages.get(29);
        GameScreen2.drawRegion(graphics, GameScreen2.uiImages.current, 120, 20, 0, 20 * CHAPTER_MAP[bookIndex], 79, 20, 17);
        int y = 60;
        graphics.setColor(11501077);
        graphics.setColor(11501077);
        graphics.setColor(8212525);
        for (int row = this.listTop; row < this.listTop + listVisibleRows && row < listRows; row++) {
            for (int column = 0; column < listColumns && row * listColumns + column < 99; column++) {
                // Challenge n of book b is puzzle (b - 1) × 110 + 10 + n, so its shown number is n
                // + 1.
                int puzzle = (bookIndex - 1) * 110 + 10 + row * listColumns + column;
                // Column c is centred at (2c + 1) × 220 / (2 × columns), giving 22, 66, 110, 154
                // and 198 for five columns.
                int x = ((column + 1 << 1) - 1) * 220 / (listColumns << 1);
                if (puzzleSolved[puzzle]) {
                    GameScreen2.uiImages.get(10);
                    ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.current, x, y, 3);
                }
                int number = puzzle % 110 - 10 + 1;
                int top = y - 10;
                int left = x - 10;
                image = GameScreen2.uiImages.get(61);
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, left + 12, top + 12,
                        number / 10 > 0 ? number / 10 * image.getWidth() / 10 : 0, 0, image.getWidth() / 10,
                        image.getHeight(), 10);
                GameScreen2.drawRegion(ChessCanvas.screenGraphics, GameScreen2.uiImages.current, left + 11, top + 12,
                        number % 10 * image.getWidth() / 10, 0, image.getWidth() / 10, image.getHeight(), 6);
            }
            y += 30;
        }
        // The selection mark uses the same column centres; its row is counted from listTop, 30
        // pixels per row.
        int markX = ((challengeIndex % listColumns + 1 << 1) - 1) * 220 / (listColumns << 1);
        int markY = 60 + (challengeIndex / listColumns - this.listTop) * 30 + 12;
        GameScreen2.uiImages.get(20);
        ChessCanvas.screenGraphics.drawImage(GameScreen2.uiImages.current, markX, markY, 3);
    }

    /**
     * Draws text centred at x 120, y 137, with four diagonal copies in outlineColor behind it.
     */
    public static void drawOutlinedCenter(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, 121, 138, 17);
        graphics.setColor(outlineColor);
        graphics.drawString(text, 119, 138, 17);
        graphics.setColor(outlineColor);
        graphics.drawString(text, 121, 136, 17);
        graphics.setColor(outlineColor);
        graphics.drawString(text, 119, 136, 17);
        graphics.setColor(color);
        graphics.drawString(text, 120, 137, 17);
    }

    /**
     * Draws text with four black copies offset one pixel up, down, left and right, then the text
     * in `color` on top.
     */
    public static void drawOutlined(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the title bar image and its text: static when the text fits within 240 pixels,
     * otherwise as a marquee clipped to the top 28 pixels.
     */
    private void drawTitleBar(Graphics graphics, String text, int x, int y, int width, int height, int mode) {
        image = GameScreen2.uiImages.get(109);
        graphics.drawImage(image, 0, 0, 20);
        if (ChessCanvas.font.stringWidth(text) <= 240) {
            drawOutlined(graphics, text, 5, 5, 20, 16777215, 0);
            return;
        }
        // text too wide: scroll it as a marquee
        graphics.setClip(0, 0, 240, 28);
        graphics.setColor(16777215);
        // The marquee text starts at the right edge and moves 4 pixels left per frame, restarting
        // once it has travelled its full width plus the screen width.
        graphics.drawString(text, 240 - (marqueeOffset << 2), 2, 20);
        marqueeOffset++;
        if (marqueeOffset << 2 > ChessCanvas.font.stringWidth(text) + 240) {
            marqueeOffset = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Sets the scroll target so map point `target` lands at screen position (120, 80); a point at
     * (300, 200) gives the target (-180, -120).
     */
    private void focusMap(int target) {
        this.mapTarget = target;
        mapTargetX = 120 - (mapPoints[target] & 0xffff);
        mapTargetY = 80 - (mapPoints[target] >> 16);
    }

    /**
     * Arena select: slideFrame counts up until 10 + slideFrame × 30 passes 240 (at slideFrame 8),
     * then jumps to 100 and focuses the arena from `level`. From then on it draws the four arena
     * icons at x 30, 90, 150 and 210, with the arrow over the selected one.
     */
    public final void paintArenaSelect(Graphics graphics) {
        canvas.paintBase();
        if (slideFrame < 100) {
            slideFrame++;
            if (10 + slideFrame * 30 > 240) {
                slideFrame = 100;
                selectArena(level);
                return;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                int x = ((i + 1 << 1) - 1) * 240 / 8;
                if (arenaIndex == i) {
                    drawArrow(x, 287);
                }
                image = GameScreen2.uiImages.get(41);
                GameScreen2.drawRegion(graphics, GameScreen2.uiImages.current, x, 287, i * image.getWidth() / 4, 0,
                        image.getWidth() / 4, image.getHeight(), 3);
            }
        }
    }

    /**
     * Selects a chapter, focuses the map on its region and restarts the marker blink.
     */
    private void selectChapter(int chapter) {
        this.chapter = chapter;
        focusMap(CHAPTER_MAP[this.chapter]);
        blinkFrame = 0;
    }

    /**
     * Selects an arena; the map focus treats the arena index as a chapter index.
     */
    private void selectArena(int arena) {
        this.arenaIndex = arena;
        chapter = arena;
        focusMap(CHAPTER_MAP[chapter]);
    }

    /**
     * Like selectChapter, but leaves the marker blink running.
     */
    private void setChapter(int chapter) {
        this.chapter = chapter;
        focusMap(CHAPTER_MAP[chapter]);
    }

    /**
     * Draws the back button with (x, y) as its top-left corner.
     */
    public final void drawBackButton(int x, int y) {
        image = GameScreen2.uiImages.get(9);
        ChessCanvas.screenGraphics.drawImage(image, x, y, 20);
    }

    /**
     * Loads the arena profile. A first run, seen as 0 under key 1, writes the marker and the
     * starting rating 1400 and rank 4, then saves. Otherwise the saved boards, sides, rating,
     * rank, level and saved flags are read back. Move counts are read later, per arena, in
     * loadArenaGame.
     */
    public final void loadArenaData() {
        boolean firstRun = false;
        if (ChessCanvas.readPacked(1, 0) == 0) {
            firstRun = true;
            ChessCanvas.writePacked(1, 1, 0);
            rating = 1400;
            rank = 4;
            ChessCanvas.writePacked(rating, 16404, 0);
            ChessCanvas.writePacked(rank, 16465, 0);
            ChessCanvas.saveGame();
        }
        if (!firstRun) {
            for (int i = 0; i < 1024; i++) {
                savedBoards[i] = (byte) ChessCanvas.readPacked(17, i);
            }
            for (int i = 0; i < 4; i++) {
                arenaFlipped[i] = ChessCanvas.readPacked(16513, i) == 1;
            }
            rating = ChessCanvas.readPacked(16404, 0);
            rank = ChessCanvas.readPacked(16465, 0);
            level = ChessCanvas.readPacked(16497, 0);
            arenaSaved = new boolean[4];
            for (int i = 0; i < 4; i++) {
                arenaSaved[i] = ChessCanvas.readPacked(17089, i) == 1;
            }
        }
    }

    /**
     * Writes every arena field to its key (boards 17, rating 16404, rank 16465, level 16497,
     * computer counts 16836, player counts 16580, sides 16513, saved flags 17089) and saves.
     */
    public final void saveArenaData() {
        for (int i = 0; i < 1024; i++) {
            ChessCanvas.writePacked(savedBoards[i], 17, i);
        }
        ChessCanvas.writePacked(rating, 16404, 0);
        ChessCanvas.writePacked(rank, 16465, 0);
        ChessCanvas.writePacked(level, 16497, 0);
        for (int i = 0; i < 4; i++) {
            ChessCanvas.writePacked(arenaAiMoves[i], 16836, i);
            ChessCanvas.writePacked(arenaPlayerMoves[i], 16580, i);
        }
        for (int i = 0; i < 4; i++) {
            ChessCanvas.writePacked(arenaFlipped[i] ? 1 : 0, 16513, i);
        }
        for (int i = 0; i < 4; i++) {
            ChessCanvas.writePacked(arenaSaved[i] ? 1 : 0, 17089, i);
        }
        ChessCanvas.saveGame();
    }

    /**
     * Writes books, puzzle flags and chapters, but only once loadProgress has allocated the
     * arrays. A solved and open puzzle is stored as 3, an open-only one as 1.
     */
    private void saveProgress() {
        if (booksOwned != null && puzzleSolved != null) {
            for (int i = 0; i < booksOwned.length; i++) {
                ChessCanvas.writePacked(booksOwned[i] ? 1 : 0, 17313, i);
            }
            for (int i = 0; i < puzzleSolved.length; i++) {
                ChessCanvas.writePacked((puzzleSolved[i] ? 1 : 0) << 1 | (puzzleOpen[i] ? 1 : 0), 17537, i);
            }
            for (int i = 0; i < 10; i++) {
                ChessCanvas.writePacked(chapterOpen[i] ? 1 : 0, 17153, i);
            }
            ChessCanvas.saveGame();
            return;
        }
    }

    /**
     * Resets the arena profile in memory to its starting values: no saved boards or counts, rating
     * 1400, rank 4, level 0 and no side swaps. Nothing is written to storage here; saveArenaData
     * does that.
     */
    public final void clearSavedBoards() {
        for (int i = 0; i < 1024; i++) {
            savedBoards[i] = 0;
        }
        arenaAiMoves[arenaIndex] = 0;
        arenaPlayerMoves[arenaIndex] = 0;
        for (int i = 0; i < 4; i++) {
            arenaSaved[i] = false;
        }
        rating = 1400;
        rank = 4;
        level = 0;
        flipped = false;
        for (int i = 0; i < 4; i++) {
            arenaFlipped[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            arenaSaved[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            arenaAiMoves[i] = 0;
            arenaPlayerMoves[i] = 0;
        }
    }

    /**
     * Draws avatar number `avatar` (1-based, using image avatar - 1) at the top left, or mirrored
     * at the top right, with its number beside it; both move with the check jump.
     */
    private void drawAvatar(int avatar, boolean left) {
        image = GameScreen2.avatarImages.get(0 + (avatar - 1));
        if (left) {
            ChessCanvas.screenGraphics.drawImage(image, 0, 2 + boardOffsetY, 20);
            canvas.drawLevelNumber(ChessCanvas.screenGraphics, avatar, image.getWidth() / 2 + 30, -1 + boardOffsetY, 17);
            return;
        }
        ChessCanvas.drawMirroredSprite(image, 240, 2 + boardOffsetY, 24);
        canvas.drawLevelNumber(ChessCanvas.screenGraphics, avatar, 240 - (image.getWidth() / 2 + 30), -1 + boardOffsetY, 17);
    }

    /**
     * Draws a soft-key background and label image at a bottom corner: left-aligned for the left
     * key, mirrored and right-aligned for the right key.
     */
    public final void drawSoftKey(int x, int y, int label, boolean left) {
        image = GameScreen2.avatarImages.get(13);
        if (left) {
            ChessCanvas.screenGraphics.drawImage(image, x, y, 36);
        } else {
            ChessCanvas.drawMirroredSprite(image, x, y, 40);
        }
        image = GameScreen2.avatarImages.get(label + 0);
        if (left) {
            ChessCanvas.screenGraphics.drawImage(image, x, y - 5, 36);
            return;
        }
        ChessCanvas.drawMirroredSprite(image, x, y - 5, 40);
    }
}
