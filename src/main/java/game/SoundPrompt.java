/*
 * Draws the screens for several GameScreen2 modes: a diagonal tile wipe in mode 1 and a sound
 * question in mode 4 whose keys set the volume to 100 or 0. Mode 5 shows a frame-stepped image
 * animation while phase is 0 and otherwise a progress bar. The bar gains 5 on each even frame,
 * starts a Loader thread on even progress values and holds on odd ones until loadDone is true
 * again. Static fields carry the load state between the bar, the static load methods and the
 * thread, and release frees what the mode in previousMode loaded.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import chess.core.res.ResourceBank;
import app.splash.SplashCanvas;
import chess.game.ChessCanvas;
import chess.game.Loader;

/**
 * Sound prompt and transition effect renderer.
 */
public final class SoundPrompt {
    /**
     * The latest constructor sets this, and the static loadByThread uses it.
     */
    private static GameScreen2 controller;
    private static ResourceBank loadingImages = null;
    private Image soundIcon;
    private int animFrame = 0;
    private int phase = 0;
    public static int loadState = 0;
    /**
     * Like positionsB and offsets, each word packs a position relative to the origin (58, 82),
     * with x in the low 16 bits and y in the high 16 bits; positionsA[0] gives (58 + 0x31, 82 +
     * 0x5A) = (107, 172).
     */
    private int[] positionsA =
            {
                0x5A0031, 0x230065, 0x1C0020, 0x410050
            };
    private int[] positionsB =
            {
                0x520034, 0x25005F, 0x230024, 0x410049
            };
    private int[] patterns =
            {
                0x58001, 0x58003, 0x5B013, 0x53033, 0x53037, 0x5303F, 0x930FF, 0xFFFFF
            };
    private int[] offsets =
            {
                0x3A0039, 0x3C003C, 0x4E003D, 0x2A0049, 0x260048
            };
    /**
     * Nibble k holds the value k, so the 2-bit field that selects a nibble is also the value
     * passed on.
     */
    private int mask = 0x3210;
    private static int progress = 0, pendingLoad = 0;
    /**
     * This stays false from startLoad until resetLoad, and while it is false updateProgress holds
     * the bar on odd progress values.
     */
    private static boolean loadDone = true;
    private static Loader loader;

    public SoundPrompt(GameScreen2 parent) {
        controller = parent;
        if (STA.settings == null) {
            STA.settings = new SplashCanvas();
            STA.settings.loadImages();
        }
    }

    /**
     * Initializes the sound prompt screen.
     */
    public final void init() {
        switch (GameScreen2.currentMode) {
            case 5:
                animFrame = 0;
                // Setting phase to 1 sends mode 5 straight to the bar. frameCounter -2 is even, so
                // the first frame counts, and progress -1 is odd, so that frame starts no load and
                // moves progress to 4.
                phase = 1;
                try {
                    loadingImages = new ResourceBank("la", 8, 5);
                    loadingImages.load();
                } catch (Exception e) {
                }
                GameScreen2.frameCounter = -2;
                progress = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Renders sound prompt and transition animation.
     */
    public final void render() {
        Graphics g = ChessCanvas.screenGraphics;
        int offsetX;
        int offsetY;
        switch (GameScreen2.currentMode) {
            case 1: {
                ChessCanvas.fillScreen(0xffffff);
                g.setColor(0);
                boolean allHidden = true;
                // Each black box is centred in its 30 by 24 cell and shrinks once phase - i - j
                // passes 3, so the wipe runs diagonally from the top left. The height gives out
                // first: cell (8,13) drops out once phase passes 48, and then allHidden holds and
                // the state changes to 0.
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 14; j++) {
                        int wi = 30 - (phase - i - j) + 3;
                        int hi = 24 - (phase - i - j) + 3;
                        if (wi < 0 || hi < 0) {
                            continue;
                        }
                        allHidden = false;
                        if (wi > 30) {
                            wi = 30;
                        }
                        if (hi > 24) {
                            hi = 24;
                        }
                        g.fillRect(i * 30 + (30 - wi >> 1), j * 24 + (24 - hi >> 1), wi, hi);
                    }
                }
                phase++;
                if (allHidden) {
                    GameScreen2.changeState(0);
                }
                return;
            }
            case 4: {
                ChessCanvas.fillScreen(0x000000);
                // Keys -6, -5 and 53 (KEY_NUM5) set volume 100 and -7 sets 0, and both go to state
                // 11. The prompt is still drawn on the frame the choice is made.
                switch (ChessCanvas.keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        ChessCanvas.volume = 100;
                        GameScreen2.changeState(11);
                        break;
                    }
                    case -7: {
                        ChessCanvas.volume = 0;
                        GameScreen2.changeState(11);
                        break;
                    }
                }
                if (soundIcon == null) {
                    try {
                        ResourceBank subbar = new ResourceBank("la", 8, 0);
                        subbar.load();
                        soundIcon = subbar.get(7);
                        subbar.release();
                        System.gc();
                    } catch (Exception e) {
                    }
                }
                // Anchor 33 is HCENTER|BOTTOM, so the icon sits just above the hint text, whose
                // top is at 165.
                g.drawImage(soundIcon, 120, 160, 33);
                g.setColor(0xffffff);
                String hint = "\u5f00\u542f\u58f0\u97f3\uff1f";
                g.drawString(hint, 120, 165, Graphics.HCENTER | Graphics.TOP);
                GameScreen2.drawFooterText("\u662f", 0xffffff);
                GameScreen2.drawHeaderText("\u5426", 0xffffff);
                controller.flashFrame = 1;
                break;
            }
            case 5: {
                if (animFrame < 0) {
                    ChessCanvas.fillScreen(0);
                    animFrame++;
                    return;
                }
                if (phase == 0) {
                    ChessCanvas.fillScreen(0);
                    if (animFrame < 22) {
                        for (int slot = 0; slot < 4; slot++) {
                            // Each pattern word drives one 3-frame step. Bits 0-3 select which
                            // slots draw. Bits 4-7 give the play argument. Bits 8-11 choose
                            // positionsA or positionsB. Bits 12 onward, two per slot, pick a nibble of
                            // mask. Frames 0 to 21 use patterns[0] through patterns[7].
                            if ((patterns[animFrame / 3] >> slot & 1) == 0) {
                                continue;
                            }
                            // At frames 6 to 8 (0x5B013), slot 1 draws because bit 1 is set. Its
                            // bit 5 is 0, and its bit 9 is 0, so positionsA[1] is used. Bits 14-15
                            // hold 2, which picks nibble 2 of mask.
                            loadingImages.getTranslucent(patterns[animFrame / 3] >> slot + 4 & 1, (byte) (mask >> ((patterns[animFrame / 3] >> 12 + (slot << 1) & 3) << 2) & 0xF), 100);
                            int offset = (patterns[animFrame / 3] >> slot + 8 & 1) == 0 ? positionsA[slot] : positionsB[slot];
                            // Anchor 3 centres the image, and positionsA[1] places it at (58 +
                            // 0x65, 82 + 0x23) = (159, 117).
                            g.drawImage(loadingImages.current, 58 + (offset & 0xFFFF), 82 + (offset >> 16) & 0xFFFF, 3);
                        }
                    } else {
                        // From frame 22 the animation uses fixed images at offsets. At exactly
                        // frame 22 the screen is then filled white over them.
                        loadingImages.get(2);
                        g.drawImage(loadingImages.current, 58 + (offsets[0] & 0xFFFF), 82 + (offsets[0] >> 16 & 0xFFFF), 3);
                        if (animFrame <= 22) {
                            ChessCanvas.fillScreen(0xffffff);
                        }
                        if (animFrame > 22) {
                            // Images 5 and 6 swap every three frames: frames 24 to 26 show image 5
                            // at offsets[3], and frames 27 to 29 show image 6 at offsets[4].
                            int i1 = animFrame / 3 % 2 == 0 ? 5 : 6;
                            loadingImages.get(i1);
                            g.drawImage(loadingImages.current, 58 + (offsets[i1 - 2] & 0xFFFF), 82 + (offsets[i1 - 2] >> 16 & 0xFFFF), 3);
                            loadingImages.get(3);
                            g.drawImage(loadingImages.current, 58 + (offsets[1] & 0xFFFF), 82 + (offsets[1] >> 16 & 0xFFFF), 3);
                            loadingImages.get(4);
                            g.drawImage(loadingImages.current, 58 + (offsets[2] & 0xFFFF), 82 + (offsets[2] >> 16 & 0xFFFF), 3);
                        }
                    }
                    animFrame++;
                    if (animFrame > 36) {
                        animFrame = 0;
                        phase = 1;
                    }
                } else {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 240, 320);
                    offsetX = 70;
                    offsetY = 216;
                    int barWidth = 100;
                    int barHeight = 4;
                    ChessCanvas.screenGraphics.setColor(0x092329);
                    ChessCanvas.screenGraphics.fillRect(offsetX, offsetY, barWidth, barHeight);
                    ChessCanvas.screenGraphics.setColor(0x044B74);
                    ChessCanvas.screenGraphics.drawRect(offsetX - 1, offsetY - 1, barWidth + 2, barHeight + 2);
                    ChessCanvas.screenGraphics.setColor(0x2EC9C2);
                    // Percent is clamped to 1..100, and the 100-pixel bar gives one pixel per
                    // percent, so progress -1 shows 1 pixel.
                    int percent = progress > 0 ? progress : 1;
                    percent = percent > 100 ? 100 : percent;
                    int barFill = percent * barWidth / 100;
                    ChessCanvas.screenGraphics.fillRect(offsetX, offsetY, barFill, barHeight + 1);
                    ChessCanvas.screenGraphics.setColor(0x13808D);
                    ChessCanvas.screenGraphics.fillRect(offsetX, offsetY + (barHeight + 1) - 2, barFill, 2);
                    updateProgress();
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Releases sound prompt resources.
     */
    public final void release() {
        // This keys on previousMode, so it frees what the mode being left loaded: the icon for
        // mode 4 and the bank for mode 5.
        switch (GameScreen2.previousMode) {
            case 4:
                soundIcon = null;
                break;
            case 5:
                loadingImages.release();
                loadingImages = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the paused game overlay text.
     */
    public static void drawPausedScreen() {
        // The message is centred at y 150. The four characters are bottom-anchored 20 pixels apart
        // at x 220, from y 260 down to 320.
        ChessCanvas.screenGraphics.setColor(0);
        ChessCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        ChessCanvas.screenGraphics.setColor(0xffffff);
        String pauseText = "\u6e38\u620f\u6682\u505c\u4e2d...";
        ChessCanvas.screenGraphics.drawString(pauseText, 120, 150, Graphics.HCENTER | Graphics.TOP);
        ChessCanvas.screenGraphics.drawString("\u620f", 220, 320, Graphics.BOTTOM | Graphics.LEFT);
        ChessCanvas.screenGraphics.drawString("\u6e38", 220, 300, Graphics.BOTTOM | Graphics.LEFT);
        ChessCanvas.screenGraphics.drawString("\u7eed", 220, 280, Graphics.BOTTOM | Graphics.LEFT);
        ChessCanvas.screenGraphics.drawString("\u7ee7", 220, 260, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Starts asynchronous loading thread.
     */
    public static void startLoad(int param) {
        pendingLoad = param;
        loadDone = false;
        loader = new Loader();
        Thread thread = new Thread(loader);
        thread.start();
    }

    /**
     * Resets loading flags and loader instance.
     */
    public static void resetLoad() {
        loadDone = true;
        pendingLoad = -1;
        loader = null;
    }

    /**
     * @return the loadDone
     */
    public static boolean isLoadDone() {
        return loadDone;
    }

    /**
     * 加载线程
     */
    public static final synchronized void loadByThread() {
        // loadState -1 or above loads stage assets, and load errors are ignored. Lower values,
        // such as the -100 set when the bar ends, pass the pending value to handleOption instead.
        if (loadState >= -1) {
            try {
                controller.loadStageAssets(pendingLoad);
            } catch (Exception e) {
            }
        } else {
            GameScreen2.handleOption(pendingLoad);
        }
    }

    /**
     * Updates the progress bar state.
     */
    private static void updateProgress() {
        // Starting at -1 and stepping by 5, loads start on the even values 4, 14, 24 and so on.
        // The return on odd values also skips the increment below, which holds the bar until the
        // previous load is done.
        if (GameScreen2.frameCounter % 2 == 0) {    //只有偶数帧才进入
            try {
                if (progress % 2 == 0) {
                    startLoad(progress);
                } else {
                    if (!loadDone) {
                        return;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        // Progress passes 100 while the bar is already full, so 120 is reached only after the load
        // for 114 is done.
        if (progress >= 120) {
            GameScreen2.changeState(11);
            loadState = -100;
        }
        if (GameScreen2.frameCounter % 2 == 0) {
            progress += 5;
        }
    }

    /**
     * 加载过渡动画
     */
    public static void drawFrame(Graphics g) {
        try {
            STA.settings.paintLogoSequence(g);
        } catch (Exception e) {
        }
    }
}
