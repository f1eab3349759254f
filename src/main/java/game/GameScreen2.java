/*
 * Runs the non-board screens of a 240×320 chess game as a state machine. paint is called once per
 * frame: it remaps direction keys, dispatches on currentMode to a menu, list, settings, setup,
 * intro or title renderer, and then draws shared overlays (transition, banner, yes/no dialog,
 * timed message, flash). Screens ask for a new mode with changeState or switchState(int, boolean),
 * which only queue pendingMode; the no-argument switchState applies it later, tearing down the old
 * mode and preparing the new one. Image banks, sounds and the GameScreen board object live in
 * static fields filled by loadStageAssets, and its stage 0 must run before stage 8 and before any
 * fillAlpha call.
 */
package game;

import java.util.Calendar;

import chess.game.ChessCanvas;
import chess.game.MusicPlayer;
import chess.game.StringTable;
import chess.core.gfx.ImageScaler;
import chess.core.res.ColorTheme;
import chess.core.res.ResourceBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.Board;
import app.splash.SplashCanvas;

// 游戏主逻辑类 菜单之类的 
public final class GameScreen2 {

    /**
     * Overlay built in the constructor; switchState calls release on it before setting up a new
     * mode and init after, and paint calls render every frame after the mode's own drawing.
     */
    public SoundPrompt transition;
    /**
     * Mode that paint draws each frame; it starts at -1 from the constructor, so the first
     * switchState matches no teardown case.
     */
    public static int currentMode;
    /**
     * Mode queued by changeState or switchState(int, boolean); -1 means nothing is queued, and
     * switchState() returns at once in that case.
     */
    private static int pendingMode = -1;
    /**
     * Mode that was current before the last applied change; settings, lists and the slider screen
     * return to it with changeState(previousMode).
     */
    public static int previousMode = -1;
    /**
     * Static frame counter shared by the splash blink and the title phases; switchState zeroes it
     * on a full change, so each mode counts from 0.
     */
    public static int frameCounter;
    /**
     * Highlighted row on the main menu and the more-options screen; keys wrap it within the row
     * count, and touch codes set it directly to keyCode - 4096.
     */
    private int selectedIndex;
    private Image frameImage;
    /**
     * Board screen created in loadStageAssets stage 0; many modes delegate drawing or data to it,
     * so none of them work before that stage has run.
     */
    private static GameScreen board;
    /**
     * Image banks filled by loadStageAssets; paint and the helpers fetch frames from them by
     * index, and releaseImageBanks releases them on mode changes.
     */
    public static ResourceBank boardImages;
    public static ResourceBank uiImages;
    public static ResourceBank mapImages;
    public static ResourceBank effectImages;
    private static ResourceBank coverBank;
    public static ResourceBank avatarImages;
    /**
     * Free-memory readings, each followed by a comma, appended after each loading stage.
     */
    private String log;
    /**
     * Values above 1 make paint draw frame 111 of uiImages and count up until 3, then fall back to
     * 1; setting it to 2 shows the frame for exactly one frame.
     */
    public int flashFrame;
    /**
     * True until mode 0 is first entered; the last title phase uses it to go to mode 0 the first
     * time and straight to mode 2 afterwards.
     */
    private boolean introPending;
    /**
     * When false, the next switchState() only swaps modes and releases image banks, skipping
     * per-mode teardown, setup and the transition reset; it is set back to true at that point.
     */
    private static boolean resetOnChange = true;
    /**
     * Number of string tables loaded into items, and the wrap limit handed to the helpers for the
     * list screen's page keys.
     */
    private int itemCount;
    /**
     * Title sequence phase 0 to 3, restarted when mode 11 is entered.
     */
    private int titlePhase;
    /**
     * Step 0 to 9 of the intro animation; together with introDone it is never reset by this class,
     * so the intro plays at most once.
     */
    private int introStage;
    private boolean introDone;
    private int stageTimer;
    private int slideOffset;
    private int slideY;
    private int logoScale;
    /**
     * One StringTable per list page, read by loadItemList and nulled when mode 3 is left; the list
     * screens show the lines of items[selectedItem].
     */
    private StringTable[] items;
    /**
     * Line count of the shown page, which bounds scrolling.
     */
    private int listLength;
    /**
     * Index of the first of the at most 10 lines shown.
     */
    private int scrollTop;
    private int selectedItem;
    /**
     * Frame index of the updateCountdown entry animation; it rises to 12 and stays there until
     * switchState zeroes it on a full change.
     */
    private int countdownStep;
    /**
     * Pixel nudge of the scroll arrows, 10 on the frame a scroll key is pressed and 0 otherwise.
     */
    private int upArrowOffset;
    private int downArrowOffset;
    /**
     * Row under the cursor on the settings, game-setup and room-setup screens; the load methods
     * copy that row's stored value into menuValue, and the apply methods copy menuValue back.
     */
    private int menuRow;
    private int menuValue;
    /**
     * Zeroed by the load methods and counted up to 3 by the setup screens.
     */
    private int idleTimer;
    /**
     * Horizontal position of the mode 18 slider knob, clamped to the bar every frame.
     */
    private int sliderX;
    private int cursorPhase;
    /**
     * Bounce offset and step for drawBouncingArrow; each call advances them once, so every arrow
     * drawn in a frame shares one oscillation.
     */
    private int bounceOffset;
    private int bounceStep;
    /**
     * Extra pixels between main menu rows, added to each row's strip height.
     */
    private int rowGap;
    /**
     * drawMainMenu indexes these with the same nibble it uses to pick each row's image strip.
     */
    private String menuLabels[] = {
        "自由模式", "挑战模式", "残局模式", "更多游戏", "蓝牙对战", "更多选项", "邀请好友"
    };
    /**
     * Distance of the two converging copies of a newly selected row; a selection change sets 120
     * and each frame lowers it by 40 (120, 80, 40, 0), after which the highlighted strip is drawn
     * instead.
     */
    private int slideShift;
    /**
     * Yes/no dialog drawn by paint's overlay; dialogChoice 0 is the left option, and every screen
     * that handles the dialog treats 0 as confirming.
     */
    public boolean dialogOpen;
    public int dialogChoice;
    private String dialogText;
    /**
     * 0 means no timed message; startMessage sets 1 and drawMessageText counts it up each frame.
     */
    private int messageTimer;
    private String messageText;
    /**
     * Result of StringTable.splitLines; element 0 is read as the line count and elements from 1 on
     * as each line's character count.
     */
    private byte messageLines[];
    /**
     * -1 keeps the message until clearMessage; any other value clears it once messageTimer reaches
     * that value.
     */
    private int messageDuration;
    public boolean messagePersistent;
    /**
     * Vertical shift added to the message bar and text.
     */
    private int messageOffset;
    /**
     * Banner sequence: the texts, the index shown, the horizontal slide-in offset, and whether a
     * banner is on screen.
     */
    private int bannerIndex;
    private String bannerTexts[];
    private int bannerX;
    private boolean bannerActive;
    /**
     * Room-setup row 0 value, 0 to 9, shown through board.drawSoftKey.
     */
    private int savedRow;
    /**
     * Volume step 0 to 3; applySettingValue maps it to ChessCanvas.volume as 100 * level / 3, that
     * is 0, 33, 66 or 100.
     */
    private int volumeLevel;
    /**
     * 30×30 tile drawn by fillAlpha, the 900-entry (30 × 30) ARGB buffer it is built from, and the
     * colour and alpha it was last built with; 0 and 255 match the opaque black tile made in
     * loadStageAssets stage 0.
     */
    private static Image patternTile = null;
    private static int pixelBuffer[] = null;
    private static int patternColor = 0;
    private static int patternAlpha = 255;
    public static ColorTheme themes[] = {
        new ColorTheme(new int[] {
            10812, 4892
        }, new int[] {
            4194424, 1900854
        }), new ColorTheme(new int[] {
            10812, 4892
        }, new int[] {
            7209472, 2098176
        }), new ColorTheme(new int[] {
            10812, 4892
        }, new int[] {
            5719296, 2233344
        }), new ColorTheme(new int[] {
            10812, 4892
        }, new int[] {
            10812, 4892
        }), new ColorTheme(new int[] {
            3699636, 4226239, 4752840, 13556460, 14214649
        }, new int[] {
            14378272, 14378272, 15890737, 16773854, 16777194
        })
    };
    /**
     * Players created in loading stage 10; if any constructor throws, that field and every field
     * assigned after it in the try block stay null.
     */
    private static MusicPlayer bgmIntro;
    public static MusicPlayer sndMove;
    public static MusicPlayer sndBack;
    public static MusicPlayer sndRankUp;
    public static MusicPlayer sndRankDown;
    public static MusicPlayer sndPlace;
    public static MusicPlayer sndCheck;
    public static MusicPlayer sndStart;
    public static MusicPlayer sndVictory;
    public static MusicPlayer sndLose;
    public static MusicPlayer sndSwap;
    public static MusicPlayer sndBoom;
    public static MusicPlayer sndUndo;
    public static MusicPlayer sndRecommend;
    public static MusicPlayer sndChange;
    public static MusicPlayer sndSlider;
    public static MusicPlayer sndMate;
    public static MusicPlayer sndHint;
    public static MusicPlayer sndNotice;
    /**
     * Step inside mode 16: 0 picks one of two options, 1 is the room setup, 4 picks a level; any
     * other value gets only the backdrop.
     */
    private static byte menuSubState;
    /**
     * Level picked in substate 4, kept within 1 to 13 by wrapping.
     */
    private int levelCursor;
    /**
     * Which of the two mode 16 options is highlighted, 0 or 1.
     */
    private int optionCursor;
    public int skinChoice;
    /**
     * Game-setup values: side, AI level (also copied to board.level), opening, and three
     * removed-piece counts that rows 3 to 5 edit only while openingChoice is 0.
     */
    public int playerSide;
    public int aiLevel;
    public int openingChoice;
    public int removedPieces[];
    /**
     * Set by startGameMode before the board starts a game.
     */
    public static int gameMode = 0;

    /**
     * Sets the starting values of the menus; these fields keep their values across mode changes
     * unless switchState or a screen overwrites them.
     */
    public GameScreen2(ChessCanvas canvas) {
        log = "";
        introPending = true;
        itemCount = 7;
        titlePhase = 0;
        introStage = 0;
        logoScale = 80;
        countdownStep = 0;
        bounceOffset = 0;
        bounceStep = 1;
        rowGap = 5;
        slideShift = 120;
        dialogOpen = false;
        dialogChoice = 0;
        dialogText = "";
        messageTimer = 0;
        messageText = "";
        messageDuration = 10;
        messagePersistent = false;
        messageOffset = 0;
        bannerIndex = 0;
        bannerTexts = null;
        bannerX = 0;
        bannerActive = false;
        savedRow = 0;
        volumeLevel = 3;
        skinChoice = 0;
        playerSide = 0;
        aiLevel = 0;
        openingChoice = 1;
        removedPieces = new int[3];
        Calendar.getInstance();
        currentMode = -1;
        idleTimer = 0;
        // The transition overlay receives this object.
        transition = new SoundPrompt(this);
    }

    /**
     * Loads one group of resources per call, chosen by i / 10 so a caller can spread loading
     * across frames: 0–9 the board object, board images and fillAlpha's buffer and tile; 10–19
     * board data; 20–29 UI and map images; 40–49 effect and avatar images; 60–69 cover images;
     * 80–89 saved game and arena data; 100–109 sounds. Other quotients do nothing.
     */
    public final void loadStageAssets(int i) {
        switch(i / 10) {
        case 0: // '\0'
            System.gc();
            // Each stage runs the collector and appends the free memory and a comma to log; stage
            // 0 appends three readings.
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            // Stage 8 and every board-backed mode use this object, so this stage must come first.
            board = new GameScreen(this);
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            boardImages = new ResourceBank("rsr", 13, 10);
            boardImages.load();
            // Guarded so a repeated stage 0 keeps the existing buffer and tile.
            if(pixelBuffer == null)
                pixelBuffer = new int[900];
            if(patternTile == null) {
                // Until fillAlpha rebuilds it, this opaque black mutable tile is what fillAlpha
                // draws for colour 0 at alpha 255.
                patternTile = Image.createImage(30, 30);
                patternTile.getGraphics().setColor(0);
                patternTile.getGraphics().fillRect(0, 0, 30, 30);
            }
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            return;

        case 1: // '\001'
            ResourceBank resourcebank = new ResourceBank("dt", 0, 0);
            // Board receives the data read from this bank before the bank's load call.
            Board.load(resourcebank.read());
            resourcebank.load();
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            return;

        case 2: // '\002'
            uiImages = new ResourceBank("sml", 113, 113);
            uiImages.load();
            mapImages = new ResourceBank("mp", 44, 44);
            mapImages.load();
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            return;

        case 4: // '\004'
            effectImages = new ResourceBank("ee", 47, 47);
            effectImages.load();
            avatarImages = new ResourceBank("rl", 15, 15);
            avatarImages.load();
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            return;

        case 6: // '\006'
            coverBank = new ResourceBank("cv", 29, 29);
            coverBank.load();
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            return;

        case 8: // '\b'
            ChessCanvas.loadGame();
            // Needs board from stage 0; it runs after ChessCanvas.loadGame.
            board.loadArenaData();
            // Filled only once: four slots, of which the loop reads the first three from packed
            // storage and the fourth stays 0.
            if(GameScreen.tipShown == null) {
                GameScreen.tipShown = new int[4];
                for(int j = 0; j < 3; j++)
                    GameScreen.tipShown[j] = ChessCanvas.readPacked(35201, j);
            }
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            return;

        case 10: // '\n'
            try {
                bgmIntro = new MusicPlayer("s_a");
                sndBack = new MusicPlayer("s_c");
                sndRankUp = new MusicPlayer("s_d");
                sndRankDown = new MusicPlayer("s_e");
                sndPlace = new MusicPlayer("s_f");
                sndHint = new MusicPlayer("s_j");
                sndSlider = new MusicPlayer("s_k");
                sndMate = new MusicPlayer("s_l");
                sndNotice = new MusicPlayer("s_m");
                sndChange = new MusicPlayer("s_n");
                sndLose = new MusicPlayer("s_o");
                sndMove = new MusicPlayer("s_b");
                sndBoom = new MusicPlayer("boom");
                sndUndo = new MusicPlayer("huiQi");
                sndRecommend = new MusicPlayer("tuijian");
                sndSwap = new MusicPlayer("change");
                sndStart = new MusicPlayer("s_g");
                sndVictory = new MusicPlayer("s_h");
                sndCheck = new MusicPlayer("s_i");
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
            System.gc();
            log = (new StringBuffer()).append(log).append(Runtime.getRuntime().freeMemory()).append(",").toString();
            return;
        }
    }

    /**
     * Plays a newly created player for the track that bgmIntro uses, only while the mode is 0 or
     * 11; any exception while creating or playing it is swallowed.
     */
    public static void playBgm() {
        switch(currentMode) {
        case 0: // '\0'
        case 11: // '\013'
            try {
                ChessCanvas.playMusic(new MusicPlayer("s_a"));
            }
            catch(Exception exception) {
                return;
            }
            return;
        }
    }

    /**
     * Every bank except mapImages must already exist, because only mapImages is null-checked.
     */
    public static void releaseImageBanks() {
        // avatarImages is left loaded; the others are released and the collector is run.
        boardImages.release();
        coverBank.release();
        effectImages.release();
        if(mapImages != null)
            mapImages.release();
        uiImages.release();
        System.gc();
    }

    /**
     * Applies a state change queued by changeState or switchState. It runs only when
     * pendingMode >= 0, so repeated calls are harmless. The first switch tears down the state
     * being left, and the second sets up the state being entered.
     */
    public final void switchState() {
        if(pendingMode < 0)
            return;
        // previousMode must be taken before currentMode is overwritten, because screens later
        // return with changeState(previousMode).
        previousMode = currentMode;
        currentMode = pendingMode;
        pendingMode = -1;
        // A change queued with flag false swaps modes and releases banks only; countdownStep,
        // frameCounter, the transition and all per-mode fields stay as they were.
        if(!resetOnChange) {
            resetOnChange = true;
            releaseImageBanks();
            return;
        }
        // Zeroed so the new mode's entry countdown and frame-driven animations start from their
        // first frame.
        countdownStep = 0;
        frameCounter = 0;
        switch(previousMode) {
        // Leaving mode 0 stops its music, then falls through to the bank release shared with the
        // listed modes.
        case 0: // '\0'
            ChessCanvas.stopMusic();
            // fall through

        case 2: // '\002'
        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 12: // '\f'
        case 17: // '\021'
            releaseImageBanks();
            break;

        // Leaving mode 3 drops every page so the tables can be collected; leaving mode 19 keeps
        // them.
        case 3: // '\003'
            for(int i = 0; i < itemCount; i++)
                items[i] = null;

            items = null;
            break;

        case 13: // '\r'
            board.stopIntro();
            break;
        }
        // release before the setup of the new mode and init after it, so the transition starts
        // fresh for each full change.
        transition.release();
        switch(currentMode) {
        // Entering mode 0 plays bgmIntro and clears introPending, so later title sequences go to
        // mode 2 instead.
        case 0: // '\0'
            releaseImageBanks();
            ChessCanvas.playMusic(bgmIntro);
            introPending = false;
            break;

        // The main menu always reopens on its first row with board.state 0.
        case 2: // '\002'
            ChessCanvas.setVisible(true);
            releaseImageBanks();
            board.resultShown = false;
            selectedIndex = 0;
            board.state = 0;
            break;

        // Loads all pages and shows the first; listLength must be read after selectedItem is set.
        case 3: // '\003'
            releaseImageBanks();
            selectedItem = this.scrollTop = 0;
            loadItemList();
            listLength = items[this.selectedItem].count;
            break;

        case 6: // '\006'
            releaseImageBanks();
            break;

        // A muted canvas forces the volume row to 0 before loadSettingValue copies row 0's value
        // into menuValue.
        case 8: // '\b'
            releaseImageBanks();
            menuRow = 0;
            if(ChessCanvas.volume == 0)
                volumeLevel = 0;
            loadSettingValue();
            break;

        case 9: // '\t'
            board.enableTools();
            releaseImageBanks();
            menuRow = 0;
            loadSetupValue();
            break;

        case 10: // '\n'
            board.enableTools();
            releaseImageBanks();
            board.resetMap();
            break;

        // Restarts the title phases; introDone is not touched, so the intro plays only on the
        // first entry.
        case 11: // '\013'
            releaseImageBanks();
            ChessCanvas.playMusic(bgmIntro);
            titlePhase = 0;
            break;

        case 12: // '\f'
            board.enableTools();
            releaseImageBanks();
            board.loadProgress();
            break;

        case 13: // '\r'
            board.startIntro();
            break;

        case 15: // '\017'
            board.resetChallengeList();
            break;

        // Mode 16 opens on its first substate, with the side set to 0 when board.serverMode is
        // true and 1 otherwise.
        case 16: // '\020'
            board.resultShown = true;
            menuSubState = 0;
            releaseImageBanks();
            if(board.serverMode)
                playerSide = 0;
            else
                playerSide = 1;
            menuRow = 0;
            break;

        case 17: // '\021'
            releaseImageBanks();
            selectedIndex = 0;
            break;

        // Shows the last page, index 6 with seven tables; the compact list has no page keys, so it
        // stays there.
        case 19: // '\023'
            selectedItem = this.scrollTop = 0;
            loadItemList();
            selectedItem = items.length - 1;
            listLength = items[this.selectedItem].count;
            break;
        }
        // Runs for every full change, including modes with no setup case.
        transition.init();
    }

    /**
     * Reads itemCount string tables one after another starting at entry 13 of boardImages, then
     * calls load on the bank. If a read throws, the error text is built and dropped, and items
     * keeps the tables read so far with null after them.
     */
    private void loadItemList() {
        try {
            items = new StringTable[itemCount];
            boardImages.seek(13);
            for(int i = 0; i < itemCount; i++)
                items[i] = new StringTable(boardImages.read());

            boardImages.load();
        }
        catch(Exception exception) {
            (new StringBuffer()).append("load txt err @:").append(exception.getMessage()).toString();
        }
    }

    /**
     * Queues mode i with a full reset; for mode 5 it also paints the whole screen white at once,
     * before the change is applied.
     */
    public static void changeState(int i) {
        if(i == 5) {
            ChessCanvas.screenGraphics.setColor(0xffffff);
            ChessCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        }
        switchState(i, true);
    }

    /**
     * Only records the request; nothing changes until switchState() runs, and a second call before
     * then replaces the queued mode and flag.
     */
    public static void switchState(int i, boolean flag) {
        resetOnChange = flag;
        pendingMode = i;
    }

    /**
     * Draws s in colour i with its top-left corner at (220, 270); drawHeaderText does the same at
     * (220, 50).
     */
    public static void drawFooterText(String s, int i) {
        ChessCanvas.screenGraphics.setColor(i);
        ChessCanvas.screenGraphics.drawString(s, 220, 270, 20);
    }

    public static void drawHeaderText(String s, int i) {
        ChessCanvas.screenGraphics.setColor(i);
        ChessCanvas.screenGraphics.drawString(s, 220, 50, 20);
    }

    /**
     * Cuts s into chunks of charsPerLine(140) characters and draws them top-left at x 50, one
     * every 30 pixels from y 160. Example: with 10 characters per line a 16-character string draws
     * characters 0–9 and 10–15; a 20-character string takes three passes, the last one drawing an
     * empty substring.
     */
    private void drawWrappedText(Graphics graphics, String s, int i, int j, int k, int l) {
        if(s.length() <= charsPerLine(140)) {
            graphics.drawString(s, 50, 160, 20);
            return;
        }
        for(int i1 = 0; i1 < s.length() / charsPerLine(140) + 1; i1++)
            if(i1 == s.length() / charsPerLine(140))
                graphics.drawSubstring(s, i1 * charsPerLine(140), s.length() - i1 * charsPerLine(140), 50, 160 + i1 * 30, 20);
            else
                graphics.drawSubstring(s, i1 * charsPerLine(140), charsPerLine(140), 50, 160 + i1 * 30, 20);

    }

    /**
     * How many copies of one fixed character of the canvas font fit in i pixels, rounded down.
     */
    private static int charsPerLine(int i) {
        return i / ChessCanvas.font.charWidth('\u54C8');
    }

/**
 * Runs one frame. The exit dialog takes over whenever SplashCanvas.exitPending is set; otherwise
 * it handles a banner key, remaps keys, draws the current mode, then draws the overlays. A handler
 * that queues a mode change still finishes this frame in the old mode, because the change waits
 * for switchState().
 */
public final void paint(Graphics g) {

    if (SplashCanvas.exitPending) {
        STA.settings.paintExitDialog(g);
        return;
    }

    /* 横幅显示时按任意键切换到下一条 */
    if (bannerActive && ChessCanvas.keyCode != 268435455) {
        // Any key while a banner shows advances to the next text, and past the last one the banner
        // ends; keyCode is then set to 268435455, the value the code treats as no key, so the mode
        // below does not also act on it.
        bannerActive = false;
        this.bannerX = 120;
        this.bannerIndex++;
        if (this.bannerIndex < this.bannerTexts.length)
            startBannerText(this.bannerTexts[this.bannerIndex]);
        ChessCanvas.keyCode = 268435455;
    }

    // keyCode 方向键映射
    switch (ChessCanvas.keyCode) {
    // Direction keys are rotated before any handler sees them: -4 or 54 becomes -1, -3 or 52
    // becomes -2, -2 or 56 becomes -4, and -1 or 50 becomes -3. A later case -2, for example,
    // fires for an original -3 or 52.
    case -4:
    case 54:
        ChessCanvas.keyCode = -1;
        break;
    case -3:
    case 52:
        ChessCanvas.keyCode = -2;
        break;
    case -2:
    case 56:
        ChessCanvas.keyCode = -4;
        break;
    case -1:
    case 50:
        ChessCanvas.keyCode = -3;
        break;
    }

    // heldKey(长按) 同步映射
    switch (ChessCanvas.heldKey) {
    // heldKey gets the same rotation, so held and pressed keys use one code set.
    case -4:
    case 54:
        ChessCanvas.heldKey = -1;
        break;
    case -3:
    case 52:
        ChessCanvas.heldKey = -2;
        break;
    case -2:
    case 56:
        ChessCanvas.heldKey = -4;
        break;
    case -1:
    case 50:
        ChessCanvas.heldKey = -3;
        break;
    }

    System.out.println("mode================================================" + currentMode);

    /* =======================================================
       主界面状态切换
    ======================================================= */

    switch (currentMode) {
    /* --------------------- 闪屏 / Splash ------------------- */
    case 0: {
        // Any key queues the main menu; this frame is still drawn.
        if (ChessCanvas.keyCode != 268435455) {
            changeState(2);
        }

        drawBackground(ChessCanvas.screenGraphics);

        /* 顶部标题块 */
        frameImage = ImageScaler.scale(coverBank.get(20), 80);
        g.drawImage(frameImage, 120, 80, 3);
        g.drawImage(coverBank.get(19), 120, 80, 3);
        g.drawImage(coverBank.get(1), 120, 120, 3);

        /* 帧计数，用于控制提示闪烁 */
        if (frameCounter < 4) {
            coverBank.get(6);
            ChessCanvas.screenGraphics.drawImage(coverBank.current, 120, 220, 17);
        }
        // The & 07 mask cycles frameCounter through 0..7, so the prompt shows on frames 0–3 and
        // hides on 4–7.
        frameCounter = (frameCounter + 1) & 07;
        break;
    }

    /* --------------------- 游戏主菜单 --------------------- */
    case 2:
        drawMainMenu(g);
        break;

    /* --------------------- 列表型菜单 --------------------- */
    case 3:
        drawItemList(g);
        break;

    /* --------------------- 对局模式 ----------------------- */
    case 6:
        // Each frame the board updates its state, reads keys, advances and paints, in that order.
        board.updateState();
        board.keyPressed();
        board.update();
        board.paint(g);
        break;

    /* --------------------- 选项面板 ----------------------- */
    case 8:
        drawSettings(g);
        break;
    case 9:
        drawGameSetup(g);
        break;

    case 10:
        board.paintArenas(g);
        board.paintArenaSelect(g);
        break;

    /* --------------------- 开场动画 ----------------------- */
    case 11: {
        // While introDone is false the intro draws one step per frame and ends with break, so the
        // title phases begin on the frame after it finishes.
        if (!introDone) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);

            /* 阶段 0：图片放大 */
            if (introStage == 0) {
                // Stage 0 grows image 11 with scale stageTimer * 10 (0, 10, … 90) over 10 frames,
                // with a mirrored copy beside it.
                frameImage = ImageScaler.scale(coverBank.get(11), stageTimer * 10);
                g.drawImage(frameImage, 120 - (frameImage.getWidth() / 2) + 5, 160, 3);
                ChessCanvas.drawMirroredSprite(frameImage, 120 + (frameImage.getWidth() / 2) - 5, 160, 3);
                stageTimer++;
                if (stageTimer >= 10) {
                    introStage = 1;
                    slideOffset = 0;
                    stageTimer = 0;
                }
            }
            /* 阶段 1：裁剪区域展开 */
            else if (introStage == 1) {
                frameImage = coverBank.get(24);
                // Stage 1 reveals image 24 through a clip 2 * slideOffset wide centred on x 120,
                // widening by 10 pixels a frame while the two halves of image 11 move apart; after
                // 12 frames slideOffset is 120.
                g.setClip(120 - slideOffset, (320 - frameImage.getHeight()) / 2,
                     slideOffset * 2, frameImage.getHeight());
                g.drawImage(frameImage, 120, 160, 3);
                g.setClip(0, 0, 240, 320);
                slideOffset += 10;

                frameImage = coverBank.get(11);
                g.drawImage(frameImage, 120 - frameImage.getWidth() / 2 - slideOffset + 30, 160, 3);
                ChessCanvas.drawMirroredSprite(frameImage,
                     120 + frameImage.getWidth() / 2 + slideOffset - 30, 160, 3);
                if (slideOffset >= 120) {
                    introStage = 2;
                    slideOffset = 0;
                }
            }
            /* 阶段 2：图片向上滑入 */
            else if (introStage == 2) {
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(17);
                // Stage 2 raises image 17 by 30 pixels a frame from below the screen until it has
                // moved its own height.
                g.drawImage(frameImage, 120, 320 + frameImage.getHeight() + slideY, 33);
                slideY -= 30;
                if (-slideY >= frameImage.getHeight()) {
                    introStage = 3;
                    slideY = 0;
                }
            }
            /* 阶段 3：两侧图片向上滑入 */
            else if (introStage == 3) {
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(10);
                // Stage 3 raises the two side images 30 pixels a frame until they have moved 20
                // pixels less than image 17's height.
                g.drawImage(frameImage, 0, 320 + slideY, 36);
                frameImage = coverBank.get(18);
                g.drawImage(frameImage, 180, 320 + slideY, 33);

                frameImage = coverBank.get(17);
                g.drawImage(frameImage, 120, 320, 33);

                slideY -= 30;
                if (-slideY >= frameImage.getHeight() - 20) {
                    introStage = 4;
                    slideY = 0;
                }
            }
            /* 阶段 4 */
            else if (introStage == 4) {
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(10);
                // For 8 frames the side images hop up 13 or 10 pixels on frames where
                // getRandomI(6) or getRandomI(8) returns 0.
                g.drawImage(frameImage, 0,
                     220 - ((ChessCanvas.getRandomI(6) == 0) ? 13 : 0), 36);
                frameImage = coverBank.get(18);
                g.drawImage(frameImage, 180,
                     220 - ((ChessCanvas.getRandomI(8) == 0) ? 10 : 0), 33);
                frameImage = coverBank.get(17);
                g.drawImage(frameImage, 120, 320, 33);

                slideY += 1;
                if (slideY >= 8) {
                    introStage = 5;
                    slideY = 0;
                }
            }
            /* 阶段 5：图片向下滑出 */
            else if (introStage == 5) {
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(10);
                // Stage 5 moves all three down 30 pixels a frame until slideY reaches image 17's
                // height plus 70.
                g.drawImage(frameImage, 0, 220 + slideY, 36);
                frameImage = coverBank.get(18);
                g.drawImage(frameImage, 180, 220 + slideY, 33);
                frameImage = coverBank.get(17);
                g.drawImage(frameImage, 120, 320 + slideY, 33);

                slideY += 30;
                if (slideY >= frameImage.getHeight() + 70) {
                    introStage = 6;
                    slideY = 0;
                }
            }
            /* 阶段 6：左右两侧图片滑入 */
            else if (introStage == 6) {
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(22);
                // Image 22 slides in from x -250 and its mirror from 490, 20 pixels a frame; after
                // 13 frames slideY is 260, and -250 + 260 ≥ 0 ends the stage.
                g.drawImage(frameImage, -250 + slideY, 160, 20);
                frameImage = coverBank.get(22);
                ChessCanvas.drawMirroredSprite(frameImage, 490 - slideY, 160, 40);

                slideY += 20;
                if (-250 + slideY >= 0) {
                    introStage = 7;
                    slideY = 0;
                }
            }
            /* 阶段 7：图片缩放 */
            else if (introStage == 7) {
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(22);
                g.drawImage(frameImage, 0, 160, 20);
                frameImage = coverBank.get(22);
                ChessCanvas.drawMirroredSprite(frameImage, 240, 160, 40);

                frameImage = coverBank.get(15);
                ImageScaler.scale(frameImage, 50);
                // Image 15 is drawn at scale 50, 70 and 90; then slideY reaches 60 and stage 8
                // begins.
                g.drawImage(ImageScaler.scale(frameImage, 50 + slideY), 30, 80, 3);

                slideY += 20;
                if (slideY >= 50) {
                    introStage = 8;
                    slideY = 0;
                }
            }
            /* 阶段 8：图片沿路径跳动 */
            else if (introStage == 8) {
                int ox = 0, oy = 0;
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(22);
                g.drawImage(frameImage, 0, 160, 20);
                frameImage = coverBank.get(22);
                ChessCanvas.drawMirroredSprite(frameImage, 240, 160, 40);

                // For 20 frames image 15 or 16 hops along a path: every two frames the image,
                // anchor and a 10-pixel shift alternate, and the position steps through (30, 80),
                // (60, 120), (90, 160), (120, 200) and (120, 160) for slideY 17–19.
                if (slideY <= 3) {
                    ox = 30 + ((slideY % 4 < 2) ? 0 : -10);
                    oy = 80;
                } else if (slideY <= 6) {
                    ox = 30 + ((slideY % 4 < 2) ? 0 : -10) + 30;
                    oy = 120;
                } else if (slideY <= 12) {
                    ox = 30 + ((slideY % 4 < 2) ? 0 : -10) + 60;
                    oy = 160;
                } else if (slideY <= 16) {
                    ox = 30 + ((slideY % 4 < 2) ? 0 : -10) + 90;
                    oy = 200;
                } else if (slideY <= 20) {
                    ox = 120 + ((slideY % 4 < 2) ? 0 : -10);
                    oy = 160;
                }

                frameImage = coverBank.get(15 + ((slideY % 4 < 2) ? 0 : 1));
                g.drawImage(frameImage, ox, oy,
                     ((slideY % 4 < 2) ? 33 : 17));

                slideY++;
                if (slideY >= 20) {
                    introStage = 9;
                    slideY = 0;
                }
            }
            /* 阶段 9：遮罩逐渐加深 */
            else if (introStage == 9) {
                frameImage = coverBank.get(25);
                g.drawImage(frameImage, 120, 160, 3);

                frameImage = coverBank.get(22);
                g.drawImage(frameImage, 0, 160, 20);
                ChessCanvas.drawMirroredSprite(frameImage, 240, 160, 40);

                frameImage = coverBank.get(15);
                g.drawImage(frameImage, 120, 160, 3);

                // The black overlay is drawn with values 0, 20, 40, 60 and 80; at 100 the intro is
                // marked done.
                ChessCanvas.drawTintOverlay(0, 0, 240, 320, 0, slideY);
                slideY += 20;
                if (slideY >= 100) {
                    slideY = 100;
                    introDone = true;
                }
            }

            /* 任意键跳过 */
            if (ChessCanvas.keyCode != 268435455) {
                // Any key ends the intro at once, with the overlay value at 100.
                slideY = 100;
                introDone = true;
            }
            break;
        }

        /* ================= 标题出场 ================= */
        if (titlePhase == 0) {
            /* 遮罩逐渐变淡 */
            drawBackground(g);
            // The cover fades with alpha 250 - (frameCounter / 2) * 40: 250, 250, 210, 210, … 50,
            // 50; when frameCounter is raised to 12, 12 / 2 = 6 > 5 moves to phase 1 and
            // frameCounter is reset below.
            fillAlpha(0, 0, 240, 320, 0, 250 - (frameCounter / 2) * 40);
            if (++frameCounter / 2 <= 5)
                break;
            titlePhase = 1;

        } else if (titlePhase == 1) {
            /* 标题图左右滑入 */
            drawBackground(g);
            // Two copies of image 20 enter from both edges 20 pixels a frame; image 19 is drawn
            // once frameCounter reaches 120 plus half the width, and the phase ends at 420 plus
            // half the width. With a 100-pixel image that is 170 and 470, so 24 frames.
            frameImage = coverBank.get(20);
            g.drawImage(frameImage, -frameImage.getWidth() / 2 + frameCounter, 80, 3);
            g.drawImage(frameImage, 240 + frameImage.getWidth() / 2 - frameCounter, 80, 3);
            frameCounter += 20;

            if (frameCounter >= 120 + frameImage.getWidth() / 2)
                g.drawImage(coverBank.get(19), 120, 80, 3);
            if (frameCounter < 420 + frameImage.getWidth() / 2)
                break;
            titlePhase = 2;

        } else if (titlePhase == 2) {
            /* Logo 展开 */
            drawBackground(g);
            // Image 20 is drawn at scale 0, 5, … 85; the frame at 85 exceeds logoScale (80) and
            // starts phase 3.
            frameImage = ImageScaler.scale(coverBank.get(20), frameCounter);
            g.drawImage(frameImage, 120, 80, 3);
            g.drawImage(coverBank.get(19), 120, 80, 3);

            if (frameCounter <= logoScale) {
                frameCounter += 5;
                break;
            }
            titlePhase = 3;

        } else {
            drawBackground(g);

            frameImage = ImageScaler.scale(coverBank.get(20), 80);
            g.drawImage(frameImage, 120, 80, 3);
            g.drawImage(coverBank.get(19), 120, 80, 3);
            // Image 1 grows through scale 60, 62, 64, 66 over four frames; on the fourth the title
            // hands over to mode 0 while introPending is true, and to mode 2 after that.
            g.drawImage(ImageScaler.scale(coverBank.get(1), 60 + (frameCounter << 1)), 120, 120, 3);

            if (++frameCounter <= 3)
                break;
            if (introPending)
                changeState(0);
            else
                changeState(2);
        }
        // Reached only when a phase ends, so each phase counts frameCounter from 0.
        frameCounter = 0;
        break;
    }

    case 12: board.paintChapters(g);          break;
    case 13: board.paintIntro(g);         break;
    case 14: board.paintPages(g);           break;
    case 15: board.paintChallenges(g);           break;
    case 16: { /* 模式选择 */
        drawBackdrop(g);
        g.setColor(0);
        switch (menuSubState) {
        case 0: {
            // Touch codes 4096 and 4097 select the two options, and touching the option already
            // selected confirms it like the select keys: option 0 sets board.serverMode and opens
            // the room setup, option 1 clears it and moves to substate 5.
            if (ChessCanvas.keyCode == 4096 ||
                ChessCanvas.keyCode == 4097) {
                if (optionCursor == ChessCanvas.keyCode - 4096) {
                    if (optionCursor == 0) {
                        menuSubState = 1;
                        board.serverMode = true;
                    } else {
                        menuSubState = 5;
                        board.serverMode = false;
                    }
                } else
                    optionCursor = ChessCanvas.keyCode - 4096;
            }
            switch (ChessCanvas.keyCode) {
            case -7:
                changeState(2);
                break;
            case -6:
            case -5:
                if (optionCursor == 0) {
                    menuSubState = 1;
                    board.serverMode = true;
                } else {
                    menuSubState = 5;
                    board.serverMode = false;
                }
                break;
            case -2:
            case 56:
                optionCursor = 1;
                break;
            case -1:
            case 50:
                optionCursor = 0;
                break;
            }
            g.drawImage(uiImages.get(68), 120, 106, 3);
            g.drawImage(uiImages.get(32), 120, 213, 3);
            frameImage = uiImages.get(7);
            // The cursor sprite is right-anchored at x 60 on the selected option's row, y 106 or
            // 213.
            ChessCanvas.drawMirroredSprite(uiImages.current, 60, (optionCursor == 0) ? 106 : 213, 10);
            break;
        }
        case 1: {
            drawRoomSetup(g);
            break;
        }
        case 4: {
            // Substate 4 edits levelCursor: stepping past 13 gives 1 and stepping below 1 gives
            // 13.
            switch (ChessCanvas.keyCode) {
            case -7:
                changeState(16);
                break;
            case -6:
            case -5:
            case 53:
                menuSubState = 5;
                break;
            case -4:
            case 54:
                levelCursor++;
                if (levelCursor == 14)
                    levelCursor = 1;
                break;
            case -3:
            case 52:
                levelCursor--;
                if (levelCursor == 0)
                    levelCursor = 13;
                break;
            }
            board.drawSoftKey(120, 160, levelCursor, true);
            break;
        }
        }
        break;
    }
    case 17:
        drawMoreOptions(g);
        board.drawBackButton(240 - uiImages.get(9).getWidth(), uiImages.get(9).getHeight());
        break;
    case 18: {                     /* 滑块 */
        drawBackdrop(g);
        // The slider reacts to keys only after the entry countdown has finished.
        if (updateCountdown(g)) {
            frameImage = uiImages.get(40);
            g.drawImage(frameImage, 120, 22, 3);
            frameImage = uiImages.get(88);
            g.drawImage(frameImage, 120, 160, 3);

            int barW = frameImage.getWidth();
            switch (ChessCanvas.keyCode) {
            case -4:
            case 54:
                sliderX += 5;
                break;
            case -3:
            case 52:
                sliderX -= 5;
                break;
            }
            switch (ChessCanvas.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                // Any select or back key returns to the mode the slider was opened from.
                changeState(previousMode);
                break;
            }
            // The knob stays 10 pixels inside each end of bar image 88; with a 100-pixel bar
            // sliderX is held within 80..160.
            if (sliderX < 120 - (frameImage.getWidth() / 2) + 10)
                sliderX = 120 - (frameImage.getWidth() / 2) + 10;
            if (sliderX > 120 + (frameImage.getWidth() / 2) - 10)
                sliderX = 120 + (frameImage.getWidth() / 2) - 10;

            g.drawImage(uiImages.get(87), 120 - (frameImage.getWidth() / 2) + 10, 160, 10);
            g.drawImage(uiImages.get(87), 120 + (frameImage.getWidth() / 2) - 13, 160, 6);
            // The picture above the bar follows board.level, which the game-setup AI row sets.
            g.drawImage(uiImages.get(83 + board.level), 120, 130, 33);
            g.drawImage(uiImages.get(89), sliderX, 160, 3);

            drawBouncingArrow(g, 120 - barW / 2 - 20, 120 + barW / 2 + 10, 150, 20, 20);
        }
        break;
    }
    case 19: drawItemListCompact(g); break;
    case 20: {
        drawBackdrop(g);
        if (updateCountdown(g)) {
            // Strip 4 of six equal strips of cover image 4, shown once the countdown has finished.
            coverBank.get(4);
            drawRegion(g, coverBank.current, 120, 15, 0,
                 (coverBank.current.getHeight() / 6) << 2,
                 coverBank.current.getWidth(),
                 coverBank.current.getHeight() / 6, 17);
        }
        break;
    }
    case 36: STA.settings.paintRotatePrompt(ChessCanvas.screenGraphics); break;
    // Mode 88, reached from the main menu's exit confirmation, paints the same exit dialog as
    // exitPending.
    case 88: STA.settings.paintExitDialog(g); break;
    case 99: {                      /* Bluetooth 提示 */
        drawBackdrop(g);
        // The select and back keys reset mode 16 to its first substate and queue it again.
        drawWrappedText(g, "请确认已开启蓝牙功能后重新连接！", 50, 160, 140, 30);
        switch (ChessCanvas.keyCode) {
        case -7:
        case -6:
        case -5:
        case 53:
            menuSubState = 0;
            changeState(16);
            break;
        }
        break;
    }
    } // End switch(currentMode)

    /* =======================================================
       叠加层：转场 & 消息
    ======================================================= */
    transition.render();

    // While a banner is active it replaces both the dialog and the timed message.
    if (bannerActive) {
        drawMessageBanner(g);
    } else {
        if (dialogOpen) {
            // Left and right keys toggle the choice; the owning screen reads dialogChoice when its
            // select key comes.
            switch (ChessCanvas.keyCode) {
            case -4:
            case -3:
            case 52:
            case 54:
                dialogChoice = (dialogChoice == 0) ? 1 : 0;
                break;
            }
            drawDividerBar(129, 60);
            g.setColor(0xf6e9b4);
            GameScreen.drawOutlinedCenter(g, dialogText, 120, 137, 17, 0xffffff, 0x1f1f1f);
            // The chosen option is drawn white and the other grey.
            if (dialogChoice == 1) {
                g.setColor(0xb0b0b0);
                g.drawString("是", 85, 178, 17);
                g.setColor(0xffffff);
                g.drawString("否", 155, 178, 17);
            } else {
                g.setColor(0xffffff);
                g.drawString("是", 85, 178, 17);
                g.setColor(0xb0b0b0);
                g.drawString("否", 155, 178, 17);
            }
        }
        // Drawn with or without an open dialog; it returns at once when no message is active.
        drawMessageText(g);
    }

    if (flashFrame > 1) {
        flashFrame++;
        frameImage = uiImages.get(111);
        ChessCanvas.screenGraphics.drawImage(frameImage, 0, 0, 3);
        if (flashFrame == 3)
            flashFrame = 1;
    }
}

    /**
     * Fills the screen with a flat colour, draws cover image 0 top-centred and image 28
     * bottom-centred, and leaves white as the drawing colour for whatever follows.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(0xe7bc73);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(coverBank.get(0), 120, 0, 17);
        frameImage = coverBank.get(28);
        graphics.drawImage(frameImage, 120, 319, 33);
        graphics.setColor(0xffffff);
    }

    /**
     * Plays a 12-frame entry animation and returns true from the 13th call on: steps 0–3 show
     * images 46 to 49 at y 160, steps 4–8 lift image 49 to 128, 96, 96, 64 and 32, and steps 9–11
     * slide image 50 in, first showing its bottom quarter, then half, then three quarters. Only
     * the false branch advances countdownStep, so it stays at 12 until switchState zeroes it.
     */
    private boolean updateCountdown(Graphics graphics) {
        if(countdownStep < 1)
            graphics.drawImage(uiImages.get(46), 120, 160, 17);
        else
        if(countdownStep < 2)
            graphics.drawImage(uiImages.get(47), 120, 160, 17);
        else
        if(countdownStep < 3)
            graphics.drawImage(uiImages.get(48), 120, 160, 17);
        else
        if(countdownStep < 4)
            graphics.drawImage(uiImages.get(49), 120, 160, 17);
        else
        if(countdownStep < 5)
            graphics.drawImage(uiImages.get(49), 120, 128, 17);
        else
        if(countdownStep < 6)
            graphics.drawImage(uiImages.get(49), 120, 96, 17);
        else
        if(countdownStep < 7)
            graphics.drawImage(uiImages.get(49), 120, 96, 17);
        else
        if(countdownStep < 8)
            graphics.drawImage(uiImages.get(49), 120, 64, 17);
        else
        if(countdownStep < 9)
            graphics.drawImage(uiImages.get(49), 120, 32, 17);
        else
        if(countdownStep < 10) {
            uiImages.get(50);
            drawRegion(graphics, uiImages.get(50), 120, 30, 0, uiImages.current.getHeight() * 3 / 4, uiImages.current.getWidth(), uiImages.current.getHeight(), 17);
            graphics.drawImage(uiImages.get(49), 120, 0, 17);
        } else
        if(countdownStep < 11) {
            uiImages.get(50);
            drawRegion(graphics, uiImages.get(50), 120, 30, 0, (uiImages.current.getHeight() << 1) / 4, uiImages.current.getWidth(), uiImages.current.getHeight(), 17);
            graphics.drawImage(uiImages.get(49), 120, 0, 17);
        } else
        if(countdownStep < 12) {
            uiImages.get(50);
            drawRegion(graphics, uiImages.get(50), 120, 30, 0, uiImages.current.getHeight() / 4, uiImages.current.getWidth(), uiImages.current.getHeight(), 17);
            graphics.drawImage(uiImages.get(49), 120, 0, 17);
        } else {
            uiImages.get(50);
            drawRegion(graphics, uiImages.get(50), 120, 30, 0, 0, uiImages.current.getWidth(), uiImages.current.getHeight(), 17);
            graphics.drawImage(uiImages.get(49), 120, 0, 17);
            return true;
        }
        countdownStep++;
        return false;
    }

    /**
     * Full list screen. Select and back return to previousMode, left and right change page with
     * wrapping and reset the scroll, and up and down scroll. Keys are handled before the countdown
     * check, so they work during the entry animation, but the page is drawn only after it ends.
     */
    private void drawItemList(Graphics graphics) {
        // The arrows move out by 10 pixels only on the frame a scroll key is pressed.
        upArrowOffset = 0;
        downArrowOffset = 0;
        switch(ChessCanvas.keyCode) {
        case -7:
        case -6:
            ChessCanvas.playSound(sndBack, false);
            changeState(previousMode);
            break;

        case -4:
        case 54: // '6'
            ChessCanvas.playSound(sndMove, false);
            selectedItem = ChessCanvas.incrementAndWrap(selectedItem, itemCount - 1, true);
            this.scrollTop = 0;
            listLength = items[selectedItem].count;
            break;

        case -3:
        case 52: // '4'
            ChessCanvas.playSound(sndMove, false);
            selectedItem = ChessCanvas.decrementAndWrap(selectedItem, itemCount - 1, true);
            this.scrollTop = 0;
            listLength = items[selectedItem].count;
            break;
        }
        switch(ChessCanvas.keyCode) {
        case -2:
        case 56: // '8'
            if(this.scrollTop + 10 < listLength)
                this.scrollTop = ChessCanvas.incrementAndWrap(this.scrollTop, listLength, false);
            downArrowOffset = 10;
            break;

        case -1:
        case 50: // '2'
            if(this.scrollTop > 0)
                this.scrollTop = ChessCanvas.decrementAndWrap(this.scrollTop, listLength, false);
            upArrowOffset = 10;
            break;
        }
        drawBackdrop(graphics);
        if(!updateCountdown(graphics))
            return;
        uiImages.get(38);
        // Title strip selectedItem of image 38, which is split into seven equal strips.
        drawRegion(graphics, uiImages.current, 120, 15, 0, selectedItem * (uiImages.current.getHeight() / 7), uiImages.current.getWidth(), uiImages.current.getHeight() / 7, 17);
        int i = 65;
        graphics.setColor(0xaf7e15);
        graphics.setColor(0xaf7e15);
        frameImage = uiImages.get(3);
        graphics.drawImage(frameImage, 240 - (frameImage.getWidth() << 1), 63 - upArrowOffset, 20);
        ChessCanvas.drawFlippedSprite(frameImage, 240 - (frameImage.getWidth() << 1), 250 + downArrowOffset, 20);
        graphics.setColor(0x7d502d);
        // At most 10 lines, 22 pixels apart, starting at y 65.
        for(int j = this.scrollTop; j < this.scrollTop + 10 && j < listLength; j++) {
            graphics.drawString(items[selectedItem].getString(j), 22, i, 20);
            i += 22;
        }

        drawBouncingArrow(graphics, 75, 165, 20, 10, 6);
    }

    /**
     * The same list without page keys or arrow nudges, drawn from x 50; it stays on the page that
     * switchState chose on entry.
     */
    private void drawItemListCompact(Graphics graphics) {
        switch(ChessCanvas.keyCode) {
        case -7:
        case -6:
            ChessCanvas.playSound(sndBack, false);
            changeState(previousMode);
            break;
        }
        switch(ChessCanvas.keyCode) {
        case -2:
        case 56: // '8'
            if(this.scrollTop + 10 < listLength)
                this.scrollTop = ChessCanvas.incrementAndWrap(this.scrollTop, listLength, false);
            break;

        case -1:
        case 50: // '2'
            if(this.scrollTop > 0)
                this.scrollTop = ChessCanvas.decrementAndWrap(this.scrollTop, listLength, false);
            break;
        }
        drawBackdrop(graphics);
        if(!updateCountdown(graphics))
            return;
        uiImages.get(38);
        drawRegion(graphics, uiImages.current, 120, 15, 0, selectedItem * (uiImages.current.getHeight() / 7), uiImages.current.getWidth(), uiImages.current.getHeight() / 7, 17);
        int i = 65;
        frameImage = uiImages.get(3);
        graphics.drawImage(frameImage, 240 - (frameImage.getWidth() << 1), 53, 20);
        ChessCanvas.drawFlippedSprite(frameImage, 240 - (frameImage.getWidth() << 1), 266, 20);
        graphics.setColor(0xaf7e15);
        graphics.setColor(0x7d502d);
        for(int j = this.scrollTop; j < this.scrollTop + 10 && j < listLength; j++) {
            graphics.drawString(items[selectedItem].getString(j), 50, i, 20);
            i += 22;
        }
    }

    /**
     * Stores menuValue in the setting for menuRow; on rows 0 and 1, value 0 means on. Row 3 with
     * value 4 picks the board skin from ChessCanvas.nextRandom(0, 3) each time it is applied,
     * while skinChoice stays 4. Row 4 stores nothing.
     */
    private void applySettingValue() {
        switch(menuRow) {
        case 0: // '\0'
            board.showHints = menuValue == 0;
            break;

        case 1: // '\001'
            board.showEffects = menuValue == 0;
            break;

        case 2: // '\002'
            volumeLevel = menuValue;
            // Example: level 2 gives 100 * 2 / 3 = 66.
            ChessCanvas.volume = 100 * volumeLevel / 3;
            ChessCanvas.playSound(sndSlider, false);
            break;

        case 3: // '\003'
            skinChoice = menuValue;
            switch(skinChoice) {
            case 4: // '\004'
                board.boardSkin = ChessCanvas.nextRandom(0, 3);
                break;

            default:
                board.boardSkin = skinChoice;
                break;
            }
            ChessCanvas.playSound(sndMove, false);
            break;
        }
    }

    /**
     * Reverse of applySettingValue: copies the setting for menuRow into menuValue and zeroes
     * idleTimer; on row 4 menuValue keeps its old value.
     */
    private void loadSettingValue() {
        switch(menuRow) {
        case 0: // '\0'
            menuValue = board.showHints ? 0 : 1;
            break;

        case 1: // '\001'
            menuValue = board.showEffects ? 0 : 1;
            break;

        case 2: // '\002'
            menuValue = volumeLevel;
            break;

        case 3: // '\003'
            menuValue = skinChoice;
            break;
        }
        idleTimer = 0;
    }

    /**
     * Draws s in black one pixel left, right, above and below (210, 236), then once in colour l at
     * that point, which gives an outline.
     */
    public static void drawOutlinedLabel(Graphics graphics, String s, int i, int j, int k, int l, int i1) {
        graphics.setColor(0);
        graphics.drawString(s, 209, 236, 20);
        graphics.drawString(s, 211, 236, 20);
        graphics.drawString(s, 210, 235, 20);
        graphics.drawString(s, 210, 237, 20);
        graphics.setColor(l);
        graphics.drawString(s, 210, 236, 20);
    }

    /**
     * Draws the left half of image 112 when flag is true and the right half when false, centred at
     * x 156 and y j.
     */
    private void drawToggleIcon(int i, int j, boolean flag) {
        frameImage = uiImages.get(112);
        drawRegion(ChessCanvas.screenGraphics, frameImage, 156, j, frameImage.getWidth() / 2 * (flag ? 0 : 1), 0, frameImage.getWidth() / 2, frameImage.getHeight(), 3);
    }

    /**
     * Settings screen with five rows, each with its label strip from image 67 and its current
     * value. Nothing is drawn or handled until the entry countdown ends, and while the reset
     * dialog is open it takes every key, so the rows cannot change.
     */
    private void drawSettings(Graphics graphics) {
        drawBackdrop(graphics);
        if(!updateCountdown(graphics))
            return;
        frameImage = coverBank.get(27);
        drawRegion(graphics, frameImage, 120, 15, 0, 0, frameImage.getWidth(), frameImage.getHeight() / 4, 17);
        int i = 0;
        for(int j = 0; j < 5; j++) {
            // Rows are 41 pixels apart; the arrow sits at y 83 + 41 * row.
            int k = 88 + i * 41 - 5;
            if(menuRow == j)
                drawBouncingArrow(graphics, 40, 200 - uiImages.get(7).getWidth(), k, 20, 20);
            frameImage = uiImages.get(67);
            drawRegion(graphics, frameImage, 55, 81 + i * 41, 0, frameImage.getHeight() / 5 * j, frameImage.getWidth(), frameImage.getHeight() / 5, 20);
            switch(j) {
            case 0: // '\0'
                drawToggleIcon(156, 88 + i * 41, board.showHints);
                break;

            case 1: // '\001'
                drawToggleIcon(156, 88 + i * 41, board.showEffects);
                break;

            case 2: // '\002'
                frameImage = uiImages.get(97);
                drawRegion(graphics, frameImage, 136, 81 + i * 41, 0, frameImage.getHeight() / 2, frameImage.getWidth(), frameImage.getHeight() / 2, 20);
                // The empty bar comes from the lower half of image 97, then the filled upper half
                // is clipped to volumeLevel thirds of its width.
                drawRegion(graphics, frameImage, 136, 81 + i * 41, 0, 0, frameImage.getWidth() / 3 * volumeLevel, frameImage.getHeight() / 2, 20);
                break;

            case 3: // '\003'
                frameImage = uiImages.get(69);
                // Strip skinChoice of image 69's five strips, so the random choice 4 has its own
                // picture.
                drawRegion(graphics, frameImage, 156, 88 + i * 41, 0, frameImage.getHeight() / 5 * skinChoice, frameImage.getWidth(), frameImage.getHeight() / 5, 3);
                break;
            }
            i++;
        }
        if(dialogOpen) {
            switch(ChessCanvas.keyCode) {
            case -7:
                hideDialog();
                break;

            case -6:
            case -5:
            case 53:
                hideDialog();
                if(dialogChoice == 0) {
                    board.clearSavedBoards();
                    board.saveArenaData();
                }
                hideDialog();
                return;

            // Touch code 36864 confirms the reset directly and 36865 only closes the dialog.
            case 36864:
            case 36865:
                hideDialog();
                if(ChessCanvas.keyCode - 36864 == 0) {
                    board.clearSavedBoards();
                    board.saveArenaData();
                    return;
                }
                break;
            }
            return;
        }
        // Limit handed to the wrap helpers for the current row; row 4 holds an action rather than
        // a value.
        int l = 0;
        switch(menuRow) {
        case 0: // '\0'
        case 4: // '\004'
            l = 2;
            break;

        case 1: // '\001'
            l = 2;
            break;

        case 2: // '\002'
            l = 4;
            break;

        case 3: // '\003'
            l = 5;
            break;
        }
        switch(ChessCanvas.keyCode) {
        case -7:
            ChessCanvas.playSound(sndBack, false);
            changeState(previousMode);
            break;

        case -6:
        case -5:
        case 53:
            // Row 4 refuses while a game is in progress (previousMode 6). Otherwise it asks first
            // with the right-hand option preselected, unless the packed value at 0x4014 already
            // equals 1400, in which case it resets and reports at once.
            if(menuRow == 4) {
                if(previousMode == 6) {
                    startMessage("请先退出棋局！");
                    ChessCanvas.playSound(sndHint, false);
                    return;
                }
                if(ChessCanvas.readPacked(0x4014, 0) != 1400) {
                    showConfirm("确定复位段位积分？", false);
                    return;
                }
                showMessage("积分已初始化！", 10);
                board.clearSavedBoards();
                board.saveArenaData();
                ChessCanvas.playSound(sndHint, false);
                return;
            }
            ChessCanvas.playSound(sndBack, false);
            changeState(previousMode);
            return;

        case -4:
        case 54:
            menuValue = ChessCanvas.incrementAndWrap(menuValue, l, true);
            applySettingValue();
            return;

        case -3:
        case 52:
            menuValue = ChessCanvas.decrementAndWrap(menuValue, l, true);
            applySettingValue();
            return;

        case -2:
        case 56:
            menuRow = ChessCanvas.incrementAndWrap(menuRow, 5, true);
            loadSettingValue();
            ChessCanvas.playSound(sndMove, false);
            return;

        case -1:
        case 50:
            menuRow = ChessCanvas.decrementAndWrap(menuRow, 5, true);
            loadSettingValue();
            ChessCanvas.playSound(sndMove, false);
            return;
        }
    }

    /**
     * Room-setup version of applySetupValue: row 0 stores savedRow and row 1 the side, while rows
     * 2 to 5 handle the opening and the removed-piece counts.
     */
    private void applyRoomValue() {
        switch(menuRow) {
        case 0: // '\0'
            savedRow = menuValue;
            break;

        case 1: // '\001'
            playerSide = menuValue;
            break;

        case 2: // '\002'
            openingChoice = menuValue;
            // Opening 0 (the handicap) opens the three extra rows; any other value clears them.
            if(openingChoice == 0) {
                // This jumps to row 3 and re-applies menuValue there, so the openingChoice value
                // is also written into removedPieces[0].
                menuRow = 3;
                applySetupValue();
            } else {
                for(int i = 0; i < removedPieces.length; i++)
                    removedPieces[i] = 0;

            }
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            removedPieces[menuRow - 3] = menuValue;
            break;
        }
    }

    /**
     * Stores menuValue in the game-setup field for menuRow; the AI row also copies it to
     * board.level. Choosing opening 0 moves the cursor to row 3 and recurses once, so the first
     * removed-piece count also becomes 0; any other opening zeroes all three counts.
     */
    private void applySetupValue() {
        switch(menuRow) {
        case 0: // '\0'
            playerSide = menuValue;
            break;

        case 1: // '\001'
            aiLevel = menuValue;
            board.level = aiLevel;
            break;

        case 2: // '\002'
            openingChoice = menuValue;
            if(openingChoice == 0) {
                menuRow = 3;
                applySetupValue();
            } else {
                for(int i = 0; i < removedPieces.length; i++)
                    removedPieces[i] = 0;

            }
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            removedPieces[menuRow - 3] = menuValue;
            break;
        }
    }

    /**
     * Copies the room-setup field for menuRow into menuValue and zeroes idleTimer.
     */
    private void loadRoomValue() {
        switch(menuRow) {
        case 0: // '\0'
            menuValue = savedRow;
            break;

        case 1: // '\001'
            menuValue = playerSide;
            break;

        case 2: // '\002'
            menuValue = openingChoice;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            // The extra rows are reachable only when openingChoice is 0. Otherwise the cursor
            // snaps back to row 0.
            if(openingChoice != 0) {
                menuRow = 0;
                loadRoomValue();
            } else {
                menuValue = removedPieces[menuRow - 3];
            }
            break;
        }
        idleTimer = 0;
    }

    /**
     * Setup version of loadRoomValue: rows 0–2 load side, AI level and opening, and rows 3–5 load
     * a count or send the cursor back to row 0 when the opening is not 0. Example: moving down
     * from row 2 with opening 1 wraps menuRow to 3, which this turns into 0.
     */
    private void loadSetupValue() {
        switch(menuRow) {
        case 0: // '\0'
            menuValue = playerSide;
            break;

        case 1: // '\001'
            menuValue = aiLevel;
            break;

        case 2: // '\002'
            menuValue = openingChoice;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            if(openingChoice != 0) {
                menuRow = 0;
                loadSetupValue();
            } else {
                menuValue = removedPieces[menuRow - 3];
            }
            break;
        }
        idleTimer = 0;
    }

    /**
     * Game-setup screen: keys are handled first, then the screen is drawn, with no entry
     * countdown. Value limits for the wrap helpers are 2 for the side, 4 for the AI level and 3
     * for the opening and each count.
     */
    private void drawGameSetup(Graphics graphics) {
        int i = 0;
        switch(menuRow) {
        case 0: // '\0'
            i = 2;
            break;

        case 1: // '\001'
            i = 4;
            break;

        case 2: // '\002'
            i = 3;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            i = 3;
            break;
        }
        switch(ChessCanvas.keyCode) {
        case -7:
            ChessCanvas.playSound(sndBack, false);
            changeState(2);
            break;

        // The left soft key starts a game, except on the AI row, where it opens the slider screen,
        // mode 18.
        case -6:
            ChessCanvas.playSound(sndBack, false);
            if(menuRow != 1) {
                startGameMode(0);
                break;
            }
            changeState(18);
            break;

        case -5:
        case 53:
            ChessCanvas.playSound(sndBack, false);
            startGameMode(0);
            break;

        case -4:
        case 54:
            menuValue = ChessCanvas.incrementAndWrap(menuValue, i, true);
            applySetupValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case -3:
        case 52:
            menuValue = ChessCanvas.decrementAndWrap(menuValue, i, true);
            applySetupValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case -2:
        case 56:
            // Rows wrap over 0..5, but rows 3..5 bounce back to 0 unless openingChoice is 0.
            menuRow = ChessCanvas.incrementAndWrap(menuRow, 6, true);
            loadSetupValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case -1:
        case 50:
            menuRow = ChessCanvas.decrementAndWrap(menuRow, 6, true);
            loadSetupValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case 4096:
        case 4097:
        case 4098:
        case 4099:
        case 4100:
        case 4101:
            // Touch codes 4096 to 4101 jump straight to rows 0 to 5, still subject to
            // loadSetupValue's check.
            menuRow = ChessCanvas.keyCode - 4096;
            loadSetupValue();
            ChessCanvas.playSound(sndMove, false);
            break;
        }
        drawBackdrop(graphics);
        graphics.setColor(0);
        frameImage = uiImages.get(76);
        drawRegion(graphics, frameImage, 120, 25, 0, 0, frameImage.getWidth(), frameImage.getHeight() / 2, 17);
        idleTimer++;
        if(idleTimer > 3)
            idleTimer = 3;
        // Row icons use frames 2, 3 and 4 of image 60 through drawRowIcon's +2 offset.
        for(int j = 0; j < 3; j++)
            drawRowIcon(graphics, j, 55, 60 + j * 35, 20);

        for(int k = 0; k < 3; k++) {
            switch(k) {
            case 0: // '\0'
                drawSlider(graphics, playerSide, 158, 60 + k * 35 - 2, 17);
                break;

            case 1: // '\001'
                // Slider sheet frames: playerSide uses 0..2, aiLevel uses frames from 3,
                // openingChoice uses frames from 7, out of 10 in total.
                drawSlider(graphics, 3 + aiLevel, 158, 60 + k * 35 - 2, 17);
                break;

            case 2: // '\002'
                drawSlider(graphics, 7 + openingChoice, 158, 60 + k * 35 - 2, 17);
                // The three count rows sit 35 pixels apart below the opening row, each with a
                // label strip from image 95 and its count drawn right to left from x 149.
                for(int l = 0; l < removedPieces.length; l++) {
                    int i1 = 60 + k * 35 + l * 35 + 35;
                    frameImage = uiImages.get(95);
                    drawRegion(graphics, frameImage, 79, i1, 0, frameImage.getHeight() / 3 * l, frameImage.getWidth(), frameImage.getHeight() / 3, 20);
                    if(menuRow >= 2 && menuRow != l + 3)
                        frameImage.getHeight();
                    if(menuRow == l + 3)
                        drawBouncingArrow(graphics, 35, 205, i1, 20, 20);
                    drawNumber(removedPieces[l], 149, i1 + 3);
                }

                break;
            }
        }

        // Rows 0–2 get their arrow here; rows 3–5 got theirs inside the loop.
        if(menuRow <= 2) {
            drawBouncingArrow(graphics, 48, 192, 60 + 35 * menuRow, 24, 20);
            frameImage.getHeight();
            frameImage.getHeight();
        }
        frameImage = uiImages.get(90);
        // Image 90 is shown at the bottom-left only while the AI row is selected.
        if(menuRow == 1)
            graphics.drawImage(frameImage, 0, 320, 36);
        // cursorPhase cycles through 0..100.
        cursorPhase++;
        if(cursorPhase > 100)
            cursorPhase = 0;
    }

    /**
     * Draws frame i of image 65, cut into 10 equal horizontal strips, top-centred at x 158 and y
     * k.
     */
    private void drawSlider(Graphics graphics, int i, int j, int k, int l) {
        frameImage = uiImages.get(65);
        int i1 = frameImage.getWidth();
        int j1 = frameImage.getHeight() / 10;
        drawRegion(graphics, frameImage, 158, k, 0, i * j1, i1, j1, 17);
    }

    /**
     * Draws arrow image 7 at x i moved left by bounceOffset and its mirror at x j moved right,
     * both 5 pixels below k, with anchors l and i1. The offset steps by 1 and reverses once it
     * leaves 0..5, so successive draws use 0, 1, … 6, 5, … -1, 0.
     */
    private void drawBouncingArrow(Graphics graphics, int i, int j, int k, int l, int i1) {
        k += 5;
        frameImage = uiImages.get(7);
        graphics.drawImage(frameImage, i - bounceOffset, k, l);
        ChessCanvas.drawMirroredSprite(uiImages.current, j + bounceOffset, k, i1);
        bounceOffset += bounceStep;
        if(bounceOffset > 5 || bounceOffset < 0)
            bounceStep = -bounceStep;
    }

    /**
     * Draws i from digit image 61 (ten equal columns) right to left: the last digit at x j and
     * each earlier one a digit width further left, so 25 draws 5 at j and 2 one width left. Zero
     * draws a single 0 at x 149; negative values draw nothing.
     */
    private void drawNumber(int i, int j, int k) {
        uiImages.get(61);
        if(i == 0) {
            drawRegion(ChessCanvas.screenGraphics, uiImages.current, 149, k, 0, 0, uiImages.current.getWidth() / 10, uiImages.current.getHeight(), 20);
            return;
        }
        for(; i > 0; i /= 10) {
            drawRegion(ChessCanvas.screenGraphics, uiImages.current, j, k, i % 10 * uiImages.current.getWidth() / 10, 0, uiImages.current.getWidth() / 10, uiImages.current.getHeight(), 20);
            j -= uiImages.current.getWidth() / 10;
        }

    }

    /**
     * Records the mode, asks the board to start a game, then queues mode 6, where the board paints
     * from the next switchState() on.
     */
    public final void startGameMode(int i) {
        gameMode = i;
        board.startGame(true);
        changeState(6);
    }

    /**
     * Four-row menu animated like the main menu: unselected rows come from cover image 26, the
     * newly selected row appears as two converging copies while slideShift falls, and then its
     * highlighted strip comes from image 27. Confirming row 0 opens settings, row 1 the list, row
     * 2 the compact list, and row 3 sets SplashCanvas.exitPending so paint shows the exit dialog.
     */
    private void drawMoreOptions(Graphics graphics) {
        drawBackground(ChessCanvas.screenGraphics);
        coverBank.get(5);
        // Header is strip 5 of seven from cover image 5.
        drawRegion(graphics, coverBank.current, 120, 80, 0, coverBank.current.getHeight() / 7 * 5, coverBank.current.getWidth(), coverBank.current.getHeight() / 7, 17);
        for(int i = 0; i < 4; i++) {
            coverBank.get(26);
            if(selectedIndex != i)
                drawRegion(graphics, coverBank.current, 120, 110 + i * 29 + 5, 0, coverBank.current.getHeight() / 4 * i, coverBank.current.getWidth(), coverBank.current.getHeight() / 4, 17);
            if(selectedIndex == i && slideShift != 0) {
                drawRegion(graphics, coverBank.current, 120 + slideShift, 110 + i * 29 - 1, 0, coverBank.current.getHeight() / 4 * i, coverBank.current.getWidth(), coverBank.current.getHeight() / 4, 17);
                drawRegion(graphics, coverBank.current, 120 - slideShift, 110 + i * 29 - 1, 0, coverBank.current.getHeight() / 4 * i, coverBank.current.getWidth(), coverBank.current.getHeight() / 4, 17);
                slideShift -= 40;
                if(slideShift < 0)
                    slideShift = 0;
            }
            if(slideShift == 0 && selectedIndex == i) {
                coverBank.get(27);
                drawRegion(graphics, coverBank.current, 120, 110 + i * 29 + 2, 0, coverBank.current.getHeight() / 4 * i, coverBank.current.getWidth(), coverBank.current.getHeight() / 4, 17);
            }
        }

        // While a dialog is open it takes the keys and every path closes it.
        if(dialogOpen) {
            switch(ChessCanvas.keyCode) {
            case -7:
                ChessCanvas.playSound(sndBack, false);
                hideDialog();
                break;

            case -6:
            case -5:
            case 53:
                ChessCanvas.playSound(sndBack, false);
                hideDialog();
                if(dialogChoice != 0) {
                    hideDialog();
                    return;
                }
                break;

            case 36864:
            case 36865:
                hideDialog();
                if(ChessCanvas.keyCode - 36864 == 0)
                    return;
                break;
            }
            return;
        }
        int j = -1;
        switch(ChessCanvas.keyCode) {
        case -7:
            changeState(2);
            break;

        case -6:
        case -5:
        case 53:
            ChessCanvas.playSound(sndBack, false);
            j = selectedIndex;
            break;

        case -2:
        case 56:
            ChessCanvas.playSound(sndMove, false);
            selectedIndex = ChessCanvas.incrementAndWrap(selectedIndex, 4, true);
            slideShift = 120;
            break;

        case -1:
        case 50:
            ChessCanvas.playSound(sndMove, false);
            selectedIndex = ChessCanvas.decrementAndWrap(selectedIndex, 4, true);
            slideShift = 120;
            break;
        }
        // 触屏点选：再次点中同一项即确认
        if(ChessCanvas.keyCode >= 4096 && ChessCanvas.keyCode <= 4112) {
            int k = selectedIndex;
            selectedIndex = ChessCanvas.keyCode - 4096;
            if(selectedIndex == k)
                j = selectedIndex;
            else
                ChessCanvas.playSound(sndMove, false);
        }
        switch(j) {
        case 0: // '\0'
            changeState(8);
            return;

        case 1: // '\001'
            changeState(3);
            return;

        case 2: // '\002'
            changeState(19);
            return;

        case 3: // '\003'
            SplashCanvas.exitPending = true;
            break;
        }
    }

    /**
     * Main menu: five rows from cover image 4, animated like the more-options screen, with the
     * settled highlight from image 5. Confirming opens game setup (9), arena select (10), mode 12
     * via switchState(12, true), an external browse, or more options (17).
     */
    private void drawMainMenu(Graphics graphics) {
        drawBackground(ChessCanvas.screenGraphics);
        // 340496 (0x53210) 每 4 位给出第 i 行对应的菜单项下标
        for(int i = 0; i < 5; i++) {
            frameImage = coverBank.get(4);
            // Reading 4 bits per row gives strip indices 0, 1, 2, 3 and 5 for rows 0–4, so row 4
            // shows the strip at index 5.
            if(selectedIndex != i)
                drawRegion(graphics, frameImage, 120, 90 + i * (rowGap + frameImage.getHeight() / 7) + 5, 0, frameImage.getHeight() / 7 * (340496 >> (i << 2) & 0xf), frameImage.getWidth(), frameImage.getHeight() / 7, 17);
            if(menuLabels[340496 >> (i << 2) & 0xf] == "更多游戏") {
                frameImage.getWidth();
                frameImage.getHeight();
            }
            if(selectedIndex == i && slideShift != 0) {
                drawRegion(graphics, frameImage, 120 + slideShift, 90 + i * (frameImage.getHeight() / 7 + rowGap) - 1, 0, frameImage.getHeight() / 7 * (340496 >> (i << 2) & 0xf), frameImage.getWidth(), frameImage.getHeight() / 7, 17);
                drawRegion(graphics, frameImage, 120 - slideShift, 90 + i * (frameImage.getHeight() / 7 + rowGap) - 1, 0, frameImage.getHeight() / 7 * (340496 >> (i << 2) & 0xf), frameImage.getWidth(), frameImage.getHeight() / 7, 17);
                slideShift -= 40;
                if(slideShift < 0)
                    slideShift = 0;
            }
            if(slideShift == 0 && selectedIndex == i) {
                frameImage = coverBank.get(5);
                drawRegion(graphics, frameImage, 120, 90 + i * (rowGap + frameImage.getHeight() / 7) + 2, 0, frameImage.getHeight() / 7 * (340496 >> (i << 2) & 0xf), frameImage.getWidth(), frameImage.getHeight() / 7, 17);
            }
        }

        // Confirming choice 0, by key or by touch code 36864, opens the exit dialog screen, mode
        // 88.
        if(dialogOpen) {
            switch(ChessCanvas.keyCode) {
            case -7:
                ChessCanvas.playSound(sndBack, false);
                hideDialog();
                break;

            case -6:
            case -5:
            case 53:
                ChessCanvas.playSound(sndBack, false);
                hideDialog();
                if(dialogChoice == 0) {
                    changeState(88);
                    return;
                }
                hideDialog();
                return;

            case 36864:
            case 36865:
                hideDialog();
                if(ChessCanvas.keyCode - 36864 == 0) {
                    changeState(88);
                    return;
                }
                break;
            }
            return;
        }
        int j = -1;
        switch(ChessCanvas.keyCode) {
        case -6:
        case -5:
        case 53:
            ChessCanvas.playSound(sndBack, false);
            j = selectedIndex;
            break;

        case -2:
        case 56:
            ChessCanvas.playSound(sndMove, false);
            selectedIndex = ChessCanvas.incrementAndWrap(selectedIndex, 5, true);
            slideShift = 120;
            break;

        case -1:
        case 50:
            ChessCanvas.playSound(sndMove, false);
            selectedIndex = ChessCanvas.decrementAndWrap(selectedIndex, 5, true);
            slideShift = 120;
            break;
        }
        // A touch selects its row and restarts the slide-in; touching the row already selected
        // confirms it.
        if(ChessCanvas.keyCode >= 4096 && ChessCanvas.keyCode <= 4112) {
            int k = selectedIndex;
            selectedIndex = ChessCanvas.keyCode - 4096;
            slideShift = 120;
            if(selectedIndex == k)
                j = selectedIndex;
            else
                ChessCanvas.playSound(sndMove, false);
        }
        switch(j) {
        case 0: // '\0'
            changeState(9);
            return;

        case 1: // '\001'
            changeState(10);
            return;

        case 2: // '\002'
            switchState(12, true);
            return;

        case 3: // '\003'
            STA.browse("http://games.example");
            return;

        case 4: // '\004'
            changeState(17);
            break;

        case 5: // '\005'
            changeState(8);
            return;
        }
    }

    /**
     * Draws the source rectangle (k, l, i1, j1) of image at (i, j), using the MIDP anchor bits in
     * k1: RIGHT (8) and BOTTOM (32) shift by the full width or height, HCENTER (1) and VCENTER (2)
     * by half. It clips to the target, draws the whole image offset so the source corner lands
     * there, then resets the clip to the full 240×320 screen. Example: anchor 17, x 120, width 100
     * gives a left edge of 70.
     */
    public static void drawRegion(Graphics graphics, Image image, int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1 = i;
        int i2 = j;
        if((k1 & 8) == 8)
            l1 -= i1;
        if((k1 & 0x20) == 32)
            i2 -= j1;
        if((k1 & 1) == 1)
            l1 -= i1 >> 1;
        if((k1 & 2) == 2)
            i2 -= j1 >> 1;
        graphics.setClip(l1, i2, i1, j1);
        graphics.drawImage(image, l1 - k, i2 - l, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Opens the yes/no overlay with text s; flag true preselects choice 0, false choice 1.
     */
    public final void showConfirm(String s, boolean flag) {
        dialogOpen = true;
        dialogChoice = flag ? 0 : 1;
        dialogText = s;
    }

    public final void hideDialog() {
        dialogOpen = false;
        dialogText = "";
    }

    public static void drawBackdrop(Graphics graphics) {
        graphics.drawImage(coverBank.get(2), 0, 0, 20);
    }

    /**
     * Moves the message back to its default vertical position.
     */
    public final void resetMessageTimer(int i) {
        messageOffset = 0;
    }

    /**
     * Shows the drawn result's text for one frame; the result screen calls it every frame, so the
     * text lasts as long as that screen.
     */
    public final void showResultMessage(int i) {
        if(messageTimer == 0)
            showMessage(GameScreen.RESULT_MESSAGES[i], 1);
    }

    /**
     * Sets the duration, then starts the message. With duration n ≥ 2 the text is drawn n - 1
     * times (timer 1 to n - 1) before it clears, with 1 it is drawn once, and -1 keeps it until
     * clearMessage.
     */
    public final void showMessage(String s, int i) {
        messageDuration = i;
        startMessage(s);
        messageOffset = 0;
    }

    /**
     * Uses whatever messageDuration is already set, so a caller that skips showMessage, like the
     * settings screen, gets the last duration given, or 10 after clearMessage.
     */
    private void startMessage(String s) {
        messageOffset = 0;
        messageTimer = 1;
        messageText = s;
        messageLines = StringTable.splitLines(messageText, 200, 6);
        if(messageDuration == -1)
            messagePersistent = true;
    }

    /**
     * Hides the message and restores the 10-frame duration and non-persistent flag.
     */
    public final void clearMessage() {
        messageTimer = 0;
        messageLines = null;
        messageDuration = 10;
        messagePersistent = false;
    }

    /**
     * Shows the texts one at a time, each advanced by a key press in paint; the array needs at
     * least one element, since element 0 is started directly.
     */
    public final void showMessages(String as[]) {
        bannerTexts = as;
        bannerIndex = 0;
        startBannerText(as[bannerIndex]);
    }

    /**
     * Shares messageText and messageLines with the timed message, so a banner replaces any message
     * text; it starts 120 pixels right of centre.
     */
    private void startBannerText(String s) {
        messageText = s;
        messageLines = StringTable.splitLines(messageText, 200, 6);
        bannerX = 120;
        bannerActive = true;
    }

    /**
     * Draws the banner over a translucent band (alpha 100, y 120 to 200) with its text centred at
     * bannerX + 120; bannerX falls by 10 a frame to 0, so the text slides in over 12 frames.
     */
    private void drawMessageBanner(Graphics graphics) {
        if(!bannerActive)
            return;
        int i = bannerX;
        int j = 22 * messageLines[0] + 2;
        fillAlpha(0, 120, 240, 80, 0, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(0, 119, 240, 81);
        int k = 160 - j / 2;
        if(messageLines[0] == 1) {
            graphics.setColor(0xffffff);
            graphics.drawString(messageText, i + 120, k + 2, 17);
        } else {
            int l = 0;
            int i1 = 0;
            for(int j1 = 0; j1 < 2 && j1 < messageLines[0]; j1++) {
                if(j1 == 0)
                    l = 0;
                else
                    l += messageLines[j1];
                if(j1 + 1 >= messageLines[0])
                    i1 = messageText.length();
                else
                    i1 = l + messageLines[j1 + 1];
                if(i1 >= messageText.length())
                    i1 = messageText.length();
                graphics.setColor(0xffffff);
                graphics.drawString(messageText.substring(l, i1), i + 120, (k + 2) + j1 * 22, 17);
            }

        }
        bannerX -= 10;
        if(bannerX < 0)
            bannerX = 0;
    }

    /**
     * Black band of height j from y i, with image 106 bottom-anchored at i above it and image 107
     * below it.
     */
    private static void drawDividerBar(int i, int j) {
        ChessCanvas.screenGraphics.setColor(0);
        ChessCanvas.screenGraphics.drawImage(uiImages.get(106), 0, i, 36);
        ChessCanvas.screenGraphics.setColor(0);
        ChessCanvas.screenGraphics.fillRect(0, i, 240, j);
        ChessCanvas.screenGraphics.drawImage(uiImages.get(107), 0, i + j, 20);
    }

    /**
     * Draws the timed message as outlined white text over a 50-pixel bar centred around y 160 plus
     * messageOffset, then counts messageTimer up and clears the message when its duration is
     * reached.
     */
    private void drawMessageText(Graphics graphics) {
        if(messageTimer <= 0)
            return;
        int i = 22 * messageLines[0] + 2;
        drawDividerBar(136 + messageOffset, 50);
        int j = 160 - i / 2 + messageOffset;
        if(messageLines[0] == 1) {
            GameScreen.drawOutlined(graphics, messageText, 120, j + 2, 17, 0xffffff, 0);
        } else {
            int k = 0;
            int l = 0;
            for(int i1 = 0; i1 < 2 && i1 < messageLines[0]; i1++) {
                if(i1 == 0)
                    k = 0;
                else
                    k += messageLines[i1];
                if(i1 + 1 >= messageLines[0])
                    l = messageText.length();
                else
                    l = k + messageLines[i1 + 1];
                if(l >= messageText.length())
                    l = messageText.length();
                GameScreen.drawOutlined(graphics, messageText.substring(k, l), 120, (j + 2) + i1 * 22, 17, 0xffffff, 0);
            }

        }
        messageTimer++;
        if(messageDuration == -1)
            return;
        if(messageTimer >= messageDuration)
            clearMessage();
    }

    /**
     * Only option 1 acts: it asks the board to search for a move.
     */
    public static void handleOption(int i) {
        switch(i) {
        case 1: // '\001'
            board.searchMove();
            break;
        }
    }

    /**
     * Draws map image 40 bottom-centred at the bottom edge; mapImages must be loaded (stage 2).
     */
    final void paintBase() {
        frameImage = mapImages.get(40);
        ChessCanvas.screenGraphics.drawImage(frameImage, 120, 320, 33);
    }

    /**
     * Covers rows j to j + l across the full 240-pixel width with colour i1 at alpha j1 by tiling
     * the 30×30 tile. The tile is rebuilt from pixelBuffer, which stage 0 of loadStageAssets
     * allocates, only when colour or alpha differ from the last call; if image creation throws,
     * the error text is dropped and the previous tile stays.
     */
    public static void fillAlpha(int i, int j, int k, int l, int i1, int j1) {
        if(patternColor != i1 || patternAlpha != j1) {
            patternColor = i1;
            patternAlpha = j1;
            // Each pixel is ARGB: the alpha moved into the top 8 bits over the colour in the low
            // 24.
            for(int k1 = 0; k1 < pixelBuffer.length; k1++)
                pixelBuffer[k1] = patternColor | j1 << 24;

            try {
                patternTile = Image.createRGBImage(pixelBuffer, 30, 30, true);
            }
            catch(Exception exception) {
                (new StringBuffer()).append("create rgb img error : ").append(exception.getMessage()).toString();
            }
        }
        ChessCanvas.screenGraphics.setClip(0, j, 240, l);
        int l1;
        // Tile rows are l / 30, plus one when that quotient is not a multiple of 30, and at least
        // one: l 80 gives 2 + 1 = 3 rows (90 pixels), l 320 gives 11, and l 20 gives 0, raised to
        // 1; the clip trims the excess.
        if((l1 = l / 30) % 30 != 0)
            l1++;
        if(l1 <= 0)
            l1 = 1;
        // Nine 30-pixel columns span 270 pixels, enough for the 240-pixel width.
        for(int j2 = 0; j2 < 9; j2++)
            for(int i2 = 0; i2 < l1; i2++)
                ChessCanvas.screenGraphics.drawImage(patternTile, j2 * 30, j + i2 * 30, 20);

        ChessCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Room-setup screen of mode 16, substate 1. It works like the game setup, but row 0 is a slot
     * with 10 values shown through board.drawSoftKey, row 1 the side with 2 values, and rows 2–5
     * the opening and counts with 3 values each. Confirm moves to substate 2 and back returns to
     * the main menu.
     */
    private void drawRoomSetup(Graphics graphics) {
        int i = 0;
        switch(menuRow) {
        case 0: // '\0'
            i = 10;
            break;

        case 1: // '\001'
            i = 2;
            break;

        case 2: // '\002'
            i = 3;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            i = 3;
            break;
        }
        switch(ChessCanvas.keyCode) {
        case -7:
            ChessCanvas.playSound(sndBack, false);
            changeState(2);
            break;

        case -6:
        case -5:
        case 53:
            ChessCanvas.playSound(sndBack, false);
            menuSubState = 2;
            break;

        case -4:
        case 54:
            menuValue = ChessCanvas.incrementAndWrap(menuValue, i, true);
            applyRoomValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case -3:
        case 52:
            menuValue = ChessCanvas.decrementAndWrap(menuValue, i, true);
            applyRoomValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case -2:
        case 56:
            menuRow = ChessCanvas.incrementAndWrap(menuRow, 6, true);
            loadRoomValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case -1:
        case 50:
            menuRow = ChessCanvas.decrementAndWrap(menuRow, 6, true);
            loadRoomValue();
            ChessCanvas.playSound(sndMove, false);
            break;

        case 4096:
        case 4097:
        case 4098:
        case 4099:
        case 4100:
        case 4101:
            menuRow = ChessCanvas.keyCode - 4096;
            loadRoomValue();
            ChessCanvas.playSound(sndMove, false);
            break;
        }
        drawBackdrop(graphics);
        frameImage = uiImages.get(76);
        drawRegion(graphics, frameImage, 120, 25, 0, 0, frameImage.getWidth(), frameImage.getHeight() / 2, 17);
        idleTimer++;
        if(idleTimer > 3)
            idleTimer = 3;
        for(int j = 0; j < 3; j++) {
            switch(j) {
            case 0: // '\0'
                // Icons for rows 0–2 are frames 0, 2 and 4 of image 60 once drawRowIcon adds 2.
                drawRowIcon(graphics, -2, 35, 60 + j * 35, 20);
                break;

            case 1: // '\001'
                drawRowIcon(graphics, 0, 35, 60 + j * 35, 20);
                break;

            case 2: // '\002'
                drawRowIcon(graphics, 2, 35, 60 + j * 35, 20);
                break;
            }
            if(menuRow != j)
                frameImage.getHeight();
        }

        for(int k = 0; k < 3; k++) {
            switch(k) {
            case 0: // '\0'
                board.drawSoftKey(108, 60 + k * 35 - 2 + 40, savedRow, true);
                break;

            case 1: // '\001'
                drawSlider(graphics, playerSide, 158, 60 + k * 35 - 2, 17);
                break;

            case 2: // '\002'
                // The opening row draws strip 7 + openingChoice of image 65 directly, the same
                // frame that drawSlider would pick.
                drawRegion(graphics, uiImages.get(65), 158, 60 + k * 35 - 2, 0, uiImages.current.getHeight() / 10 * (7 + openingChoice), uiImages.current.getWidth(), uiImages.current.getHeight() / 10, 17);
                for(int l = 0; l < removedPieces.length; l++) {
                    int i1 = 60 + k * 35 + l * 35 + 35;
                    frameImage = uiImages.get(95);
                    drawRegion(graphics, frameImage, 79, i1, 0, frameImage.getHeight() / 3 * l, frameImage.getWidth(), frameImage.getHeight() / 3, 20);
                    if(menuRow >= 2)
                        if(menuRow != l + 3)
                            frameImage.getHeight();
                    // The count rows' arrow here sits 10 pixels higher and further left than in
                    // the game setup.
                    if(menuRow == l + 3)
                        drawBouncingArrow(graphics, 9, 164, i1 - 10, 20, 20);
                    drawNumber(removedPieces[l], 149, i1 + 3);
                }

                break;
            }
        }

        if(menuRow <= 2) {
            drawBouncingArrow(graphics, 48, 192, 60 + 35 * menuRow, 24, 20);
            frameImage.getHeight();
            frameImage.getHeight();
        }
    }

    /**
     * Draws strip i + 2 of image 60, cut into five strips, with its top-left at (j, k); the
     * callers pass i from -2 to 2.
     */
    private void drawRowIcon(Graphics graphics, int i, int j, int k, int l) {
        frameImage = uiImages.get(60);
        drawRegion(graphics, frameImage, j, k, 0, frameImage.getHeight() / 5 * (i + 2), frameImage.getWidth(), frameImage.getHeight() / 5, 20);
    }

    /**
     * Draws column i - 1 of avatar image 14, cut into 13 equal columns, top-centred at (j, k) with
     * the source shifted one pixel left; i from 1 to 13 picks a column.
     */
    final void drawLevelNumber(Graphics graphics, int i, int j, int k, int l) {
        frameImage = avatarImages.get(14);
        drawRegion(graphics, frameImage, j, k, (i - 1) * frameImage.getWidth() / 13 - 1, 0, frameImage.getWidth() / 13, frameImage.getHeight(), 17);
    }

}
