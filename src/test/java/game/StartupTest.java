/*
 * Boots one MIDlet for all five tests, which run in name order, so each test starts from the
 * screen and menu cursor the one before left. Tests a to d return to the main menu (mode 2), and e
 * ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.splash.SplashCanvas;
import chess.game.ChessCanvas;

/**
 * Start-up with sound on, the main menu, settings, more games, pause and exit, as a player reaches
 * them. The arrows are as the rotated screen shows them: 4 and 6 step rows, 8 and 2 change values.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @BeforeClass
    public static void boot() throws Exception {
        // The left soft key -6 answers the sound question with sound on, where SoundOffTest uses
        // -7 for off.
        Host.start(-6);
    }

    @Test
    public void a_soundOnReachesMainMenu() {
        assertEquals(100, ChessCanvas.volume);
        assertEquals(2, GameScreen2.currentMode);
    }

    @Test
    public void b_settingsChangeAndAreUsed() throws Exception {
        // Fetched once and read after each key, so every assertion shows the setting reaching the
        // live session at once.
        GameScreen board = Host.board();
        Host.keys(52, 52, 52, 52, -6);          // 更多选项
        Host.enter("more options", 17);
        Host.key(-6);                           // 系统设置
        Host.enter("settings", 8);
        Host.key(56);                           // hints off
        assertFalse(board.showHints);
        Host.keys(52, 56);                      // effects off
        assertFalse(board.showEffects);
        Host.keys(52, 50);                      // volume one step down
        // From the volume of 100 set at start-up, one step down lands on 66.
        assertEquals(66, ChessCanvas.volume);
        Host.keys(52, 56, 56);                  // board theme 2
        assertEquals(2, board.boardSkin);
        Host.key(-7);
        Host.enter("more options again", 17);
        Host.key(-7);
        Host.enter("main menu", 2);
    }

    @Test
    public void c_moreGamesOpensItsUrl() throws Exception {
        Host.keys(52, 52, 52, -6);              // 更多游戏
        // Host's proxy records the URL and answers false, so the MIDlet asks for the page but does
        // not have to exit.
        Host.waitFor("the browser", () -> Host.requests.contains("http://games.example"));
        // Leaves time for any screen change or exit to happen before the checks below.
        Thread.sleep(300);
        assertEquals(2, GameScreen2.currentMode);
        assertFalse(Host.destroyed);
        // The pause test expects row 0 after these two steps and its own dropped key.
        Host.keys(52, 52);
    }

    @Test
    public void d_pauseShowsScreenAndLeftKeyResumes() throws Exception {
        // Pauses by calling pauseApp directly, as the platform would.
        STA.instance.pauseApp();
        Thread.sleep(300);
        assertTrue((Boolean) Host.field(ChessCanvas.class, "paused"));
        // Uses tap because a paused loop does not count the idle frames key waits on; the row-0
        // check below shows this 52 had no effect.
        Host.tap(52);                           // dropped while paused
        Host.tap(-6);
        Host.frames(2);
        assertEquals(0, Host.field(Host.menus(), "selectedIndex"));
        assertFalse((Boolean) Host.field(ChessCanvas.class, "paused"));
        assertEquals(2, GameScreen2.currentMode);
    }

    @Test
    public void e_exitAsksThenOpensPromoAndEnds() throws Exception {
        Host.keys(52, 52, 52, 52, -6);          // 更多选项
        Host.enter("more options", 17);
        Host.keys(52, 52, 52, -6);              // 退出游戏
        // While exitPending is set, the exit question is showing.
        assertTrue(SplashCanvas.exitPending);
        Host.key(-7);                           // 否: back to the game
        assertFalse(SplashCanvas.exitPending);
        assertEquals(17, GameScreen2.currentMode);
        Host.key(-6);
        assertTrue(SplashCanvas.exitPending);
        Host.key(-6);                           // the promo page
        Host.tap(-6);                           // 确认
        // Both the promo URL and notifyDestroyed pass through Host's proxy, which records the one
        // and sets destroyed for the other.
        Host.waitFor("the browser", () -> Host.requests.contains("http://mobilegames.example"));
        Host.waitFor("the MIDlet to end", () -> Host.destroyed);
    }
}
