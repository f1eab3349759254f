/*
 * Runs the game's frame loop and acts as its shared drawing, input, sound, random and save
 * service. A thread calls run, which asks for a repaint about every 70 ms until requestStop sets
 * quit. Each paint hands the frame to GameScreen2, to SoundPrompt while it is loading, or to the
 * pause screen, usually through a 240 by 320 back buffer that is then drawn a quarter turn rotated
 * onto the real screen. Key events only record codes in static fields, which paint turns into a
 * per-frame keyCode. Static helpers draw through screenGraphics, which paint sets at its start and
 * clears at its end, and save data lives in one byte array backed by a single record.
 */
package chess.game;

import com.nokia.mid.ui.FullCanvas;

import game.GameScreen2;
import game.STA;
import game.SoundPrompt;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class ChessCanvas extends FullCanvas implements Runnable
{
  /**
   * Undoes the exchange paint made at its start, so screenGraphics is again the real screen and
   * backGraphics the buffer's, then paints the finished buffer onto the screen turned 90 degrees.
   */
  private void swapBuffers()
  {
    swapGraphics = screenGraphics;
    screenGraphics = backGraphics;
    backGraphics = swapGraphics;
    
    screenGraphics.setClip(0, 0, 320, 240);
    drawRotatedSprite(backBuffer, 0, 0, 5);
  }
  
  public ChessCanvas()
  {
    // Key slots are reset to the no-key marker and the shared Random is seeded from the clock; the
    // tint pixel array and the black 30 by 30 shadow image are static and are built only on the
    // first construction.
    gs = new GameScreen2(this);
    
    // 0x0FFFFFFF marks "no key"
    ChessCanvas.keyCode = 0x0FFFFFFF;
    ChessCanvas.heldKey = 0x0FFFFFFF;
    ChessCanvas.releasedKey = 0x0FFFFFFF;
    ChessCanvas.pressedKey = 0x0FFFFFFF;
    
    ChessCanvas.idleFrames = 0;
    
    ChessCanvas.quit = false;
    
    ChessCanvas.rand = new Random(System.currentTimeMillis());
    
    if (ChessCanvas.pixels == null)
    {
      ChessCanvas.pixels = new int [30 * 30];
    }

    if (ChessCanvas.shadowImage == null)
    {
      ChessCanvas.shadowImage = Image.createImage(30, 30);
      ChessCanvas.shadowImage.getGraphics().setColor(0x00000000);
      ChessCanvas.shadowImage.getGraphics().fillRect(0, 0, 30, 30);
    }

    this.setVisible(true);
  }
  
  /**
   * Only raises the flag; run notices it after its current frame and then ends the application.
   */
  public static void requestStop()
  {
    ChessCanvas.quit = true;
  }

  public final synchronized void run()
  {
    try
    {
      while (!ChessCanvas.quit) {
        // Deadline 70 ms ahead; repaint only queues a paint, and the yielding wait below holds
        // each loop to roughly 14 frames per second.
        final long start_time = System.currentTimeMillis() + 70L;

        this.repaint();

        while (start_time > System.currentTimeMillis()) {
          Thread.yield();
        }
      }
    } catch (Exception e) {}

    // Any exception also leaves the loop, so the application is destroyed either way.
    STA.instance.notifyDestroyed();
  }
  
  public final void showNotify()
  {
  }

  private static void resume()
  {
    // Restarts the tracked music only if it was paused while looping music was playing; playSound
    // never sets playing, so a one-shot sound is not replayed.
    if (paused && volume != 0 && music != null && playing)
    {
      playMusic(music);
    }

    paused = false;

    if (gs != null)
    {
      GameScreen2.playBgm();
    }
  }

  public final static void setVisible(boolean flag)
  {
    // Marks the canvas visible and, if hideNotify had paused it, resumes sound.
    ChessCanvas.visible = true;

    if (paused)
    {
      resume();
    }
  }

  public final void hideNotify()
  {
    // Pausing only sets the flag; paint then shows the pause screen until the left soft key is
    // pressed.
    ChessCanvas.paused = true;
  }
  
  protected final void keyPressed(int key)
  {
    // Records the press for the next frame and restarts the idle count; heldKey stays set until a
    // release is handled at the end of a frame.
    ChessCanvas.pressedKey = key;
    ChessCanvas.heldKey = key;
    ChessCanvas.idleFrames = 0;
  }

  protected final void keyReleased(int key)
  {
    ChessCanvas.releasedKey = key;
  }

  
  public final void paint(Graphics g)
  {

    // Mode 36 draws straight to the screen Graphics without the back buffer.
    boolean drawDirect = GameScreen2.currentMode == 36;
    
    
    ChessCanvas.screenGraphics = g;

    if (ChessCanvas.sprite == null)
    {
      ChessCanvas.blank_sprite = Image.createImage(10, 10);
      ChessCanvas.sprite = new Sprite(ChessCanvas.blank_sprite);
    }

    ChessCanvas.screenGraphics.setFont(font);


    // The back buffer is used only once loading is finished (loadState below zero); it is
    // allocated once, 240 wide by 320 tall, and afterwards screenGraphics points at it while
    // backGraphics keeps the screen's Graphics.
    if (SoundPrompt.loadState < 0 && !drawDirect)
    {
      // draw into the back buffer
      if (this.backBuffer == null)
      {
        this.backBuffer = Image.createImage(240, 320);
        this.backGraphics = this.backBuffer.getGraphics();
      }

      this.swapGraphics = ChessCanvas.screenGraphics;
      ChessCanvas.screenGraphics = this.backGraphics;
      this.backGraphics = this.swapGraphics;
    }

    ChessCanvas.screenGraphics.setClip(0, 0, 240, 320);

    if (paused && visible) {

      SoundPrompt.drawPausedScreen();

      // -6: left soft key
      if (ChessCanvas.pressedKey == -6) ChessCanvas.resume();

      // Keys pressed on the pause screen are discarded so they do not act on the game after
      // resuming.
      ChessCanvas.pressedKey = 0x0FFFFFFF;
      ChessCanvas.releasedKey = 0x0FFFFFFF;
      ChessCanvas.heldKey = 0x0FFFFFFF;

      if (SoundPrompt.loadState < 0 && !drawDirect)
      {
        this.swapBuffers();
      }

      return;
    }

    if (SoundPrompt.loadState < 0) {
      
      ChessCanvas.gs.switchState();

      // Each press is consumed once: copied into keyCode for this frame, remapped below, then
      // cleared so the next frame sees no press unless another arrives.
      ChessCanvas.keyCode = ChessCanvas.pressedKey;

      // map QWERTY letters to keypad keys
      switch (ChessCanvas.keyCode) {

        case 98: //b
          ChessCanvas.keyCode = 56; //8
          break;

        case 102: //f
          ChessCanvas.keyCode = 52; //4
          break;

        case 103: //g
          ChessCanvas.keyCode = 53; //5
          break;

        case 104: //h
          ChessCanvas.keyCode = 54; //6
          break;

        case 106: //j
          ChessCanvas.keyCode = 35; //#
          break;

        case 109: //m
          ChessCanvas.keyCode = 48; //0
          break;

        case 110: //n
          ChessCanvas.keyCode = 57; //9
          break;

        case 114: //r
          ChessCanvas.keyCode = 49; //1
          break;

        case 116: //t
          ChessCanvas.keyCode = 50; //2
          break;

        case 117: //u
          ChessCanvas.keyCode = 42; //*
          break;

        case 118: //v
          ChessCanvas.keyCode = 55; //7
          break;

        case 121: //y
          ChessCanvas.keyCode = 51; //3
          break;
      }

      ChessCanvas.pressedKey = 0x0FFFFFFF;
      
      gs.paint(ChessCanvas.screenGraphics);

      // Counts frames since the last key press; keyPressed resets it.
      ++ChessCanvas.idleFrames;

      // A release clears the held key only after the frame that may still have read it as held.
      if (ChessCanvas.releasedKey != 0x0FFFFFFF) {
        ChessCanvas.releasedKey = 0x0FFFFFFF;
        ChessCanvas.heldKey = 0x0FFFFFFF;
      }

    } else {
      // While loading, keys reach SoundPrompt without the letter remapping, and drawing errors are
      // swallowed so one bad frame does not stop the loop.
      ChessCanvas.keyCode = ChessCanvas.pressedKey;
      ChessCanvas.pressedKey = 0x0FFFFFFF;
      
      try
      {
        SoundPrompt.drawFrame(ChessCanvas.screenGraphics);
      }
      catch(Exception e)
      {
      }

      ChessCanvas.pressedKey = 0x0FFFFFFF;
    }
    
    if (SoundPrompt.loadState < 0 && !drawDirect)
    {
      this.swapBuffers();
    }
    
    // Cleared to null, so calls to the static draw helpers outside paint find no Graphics to draw
    // on.
    ChessCanvas.screenGraphics = null;
  }

  public static void fillScreen(int color)
  {
    screenGraphics.setColor(color);
    screenGraphics.fillRect(0, 0, 240 , 320);
  }
  
  /**
   * @param img gfx
   * @param x int
   * @param y int
   * @param transform int
   */
  public static void drawRotatedSprite(final Image img, final int x, final int y, final int transform)
  {
    final int w = img.getWidth();
    final int h = img.getHeight();
    int x2 = x;
    int y2 = y;

    // Uses the shared Sprite with (x, y) as the top-left corner and no anchor adjustment.
    sprite.setImage(img, w, h);
    sprite.setTransform(Sprite.TRANS_ROT90);
    sprite.setPosition(x2, y2);
    sprite.paint(screenGraphics);

    // Reset the shared Sprite to the blank image and no transform, as each draw helper does, so
    // one call's image and transform never carry into the next.
    sprite.setImage(blank_sprite, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }

  /**
   * @param img gfx
   * @param x int
   * @param y int
   * @param transform int
   */
  public static void drawMirroredSprite(final Image img, final int x, final int y, final int transform)
  {
    final int w = img.getWidth();
    final int h = img.getHeight();
    int x2 = x;
    int y2 = y;

    sprite.setImage(img, w, h);

    // Here transform is an anchor: HCENTER shifts left by half the width, RIGHT by the whole
    // width; e.g. width 20 at x 100 with HCENTER draws from x 90. No horizontal bit, or two of
    // them, matches no case and leaves x unchanged.
    switch (transform & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT))
    {
      case Graphics.LEFT:
        break;

      case Graphics.HCENTER:
        x2 -= w >> 1;
        break;

      case Graphics.RIGHT:
        x2 -= w;
        break;
    }

    // Same for the vertical bits: height 10 at y 50 with VCENTER draws from y 45.
    switch (transform & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM))
    {
      case Graphics.TOP:
        break;

      case Graphics.VCENTER:
        y2 -= h >> 1;
        break;

      case Graphics.BOTTOM:
        y2 -= h;
        break;
    }

    sprite.setTransform(Sprite.TRANS_MIRROR);
    sprite.setPosition(x2, y2);
    sprite.paint(screenGraphics);

    sprite.setImage(blank_sprite, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }
  
  /**
   * @param img gfx
   * @param x int
   * @param y int
   * @param transform int
   */
  public static void drawFlippedSprite(final Image img, final int x, final int y, final int transform)
  {
    final int w = img.getWidth();
    final int h = img.getHeight();
    int x2 = x;
    int y2 = y;

    sprite.setImage(img, w, h);
    // TRANS_MIRROR_ROT180 amounts to a vertical flip; (x, y) is the top-left with no anchor
    // adjustment.
    sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
    sprite.setPosition(x2, y2);
    sprite.paint(screenGraphics);

    sprite.setImage(blank_sprite, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }
  
  /**
   * @param value int
   * @param sx int
   * @param sy int
   * @param z int
   * @param color int
   * @param alpha int
   */
  public static void drawTintOverlay(
    final int value, final int sx, final int sy, final int z, final int color, final int alpha)
  {
    int i,j;
    
    // The 30 by 30 ARGB tile is rebuilt only when color or alpha differ from the last call; e.g.
    // alpha 0x80 with color 0x000000 makes each pixel 0x80000000, half-transparent black. If
    // createRGBImage fails the previous tile stays.
    if (ChessCanvas.shadowColor != color || ChessCanvas.shadowAlpha != alpha)
    {
      ChessCanvas.shadowColor = color;
      ChessCanvas.shadowAlpha = alpha;

      for (i = 0; i < ChessCanvas.pixels.length; ++i)
      {
        ChessCanvas.pixels[i] = (ChessCanvas.shadowAlpha << 24) | ChessCanvas.shadowColor;
      }

      try
      {
        ChessCanvas.shadowImage = Image.createRGBImage(ChessCanvas.pixels, 30, 30, true);
      }
      catch (Exception e)
      {
      }
    }

    ChessCanvas.screenGraphics.setClip(0, 0, 240, 320);

    // 9 columns by 11 rows of 30-pixel tiles cover 270 by 330, enough for the whole 240 by 320
    // area; the clip trims the excess.
    for (i = 0; i < 9; ++i)
    {      
      for (j = 0; j < 11; ++j)
      {
        ChessCanvas.screenGraphics.drawImage(ChessCanvas.shadowImage, 0 + i * 30, 0 + j * 30, Graphics.TOP | Graphics.LEFT);
      }
    }

    ChessCanvas.screenGraphics.setClip(0, 0, 240, 320);
  }

  
  /**
   * @param mp MusicPlayer
   */
  public static void playMusic(final MusicPlayer mp)
  {
    // With volume 0 nothing changes, not even the music already playing.
    if (ChessCanvas.volume == 0)
    {
      return;
    }

    ChessCanvas.stopMusic();

    if (mp == null)
    {
      return;
    }

    try
    {
      // music and playing are set only after a successful prepare and start; if prepare returns
      // false the previous music is already stopped and nothing plays. A loop count of 10000 keeps
      // it repeating.
      if (mp.prepare())
      {
        mp.player.setLoopCount(10000);
        mp.player.start();
        ChessCanvas.music = mp;
        ChessCanvas.playing = true;
      }
    }
    catch (final Exception e)
    {
      return;
    }
  }
  
  /**
   * @param mp MusicPlayer
   */
  public static void playSound(final MusicPlayer mp, final boolean b)
  {
    if (ChessCanvas.volume == 0)
    {
      return;
    }

    ChessCanvas.stopMusic();

    if (mp == null)
    {
      return;
    }

    try
    {
      if (mp.prepare())
      {
        // Plays once and is tracked in music so stopMusic can halt it, but playing stays false.
        mp.player.setLoopCount(1);
        mp.player.start();
        ChessCanvas.music = mp;
      }
    }
    catch (final Exception e)
    {
      return;
    }
  }
  
  public static void stopMusic()
  {
    // Stop errors are ignored, and playing is cleared even when nothing was tracked.
    if (ChessCanvas.music != null)
    {
      try
      {
        ChessCanvas.music.stop();
      }
      catch (final Exception e) {}

      ChessCanvas.music = null;
    }

    ChessCanvas.playing = false;
  }
  
  /**
   * @param i0 int
   * @param range int
   * @return int
   */
  public static int nextRandom(int i0, int range)
  {
    // Takes the magnitude of a random int modulo range + 1, so range 7 normally gives 0 to 7.
    return (Math.abs(ChessCanvas.rand.nextInt()) % (range + 1));
  }

  /**
   * @param mask int
   * @return int
   */
  public static int getRandomI(int mask)
  {
    // Masking keeps only the given bits, e.g. mask 3 yields 0 to 3.
    return (Math.abs(ChessCanvas.rand.nextInt()) & mask);
  }

  /**
   * @param i0 int
   * @param i1 int
   * @param looping boolean
   * @return int
   */
  public static int incrementAndWrap(int i0, int i1, boolean looping)
  {
    i0++;
    // Steps forward within 0 to i1 - 1: past the end it wraps to 0 when looping, else sticks at i1
    // - 1; e.g. i0 4 with i1 5 gives 0 or 4.
    i0 = i0 >= i1 ? (looping ? 0 : i1 - 1) : i0;
    return i0;
  }

  /**
   * @param i0 int
   * @param i1 int
   * @param looping boolean
   * @return int
   */
  public static int decrementAndWrap(int i0, int i1, boolean looping)
  {
    i0--;
    // Below 0 it wraps to i1 - 1 when looping, else stays at 0; e.g. i0 0 with i1 5 gives 4 or 0.
    i0 = (i0 < 0) ? (looping ? i1 - 1 : 0) : i0;
    return i0;
  }

  public static void saveGame()
  {
    RecordStore rs = null;

    try
    {
      rs = RecordStore.openRecordStore("ChessII_v2", true);

      if (rs == null) return;

      // Overwrites record 1 with the whole saves array; loadGame must have run first so the array
      // exists and the record has been created, otherwise the exception is swallowed and nothing
      // is saved.
      rs.setRecord(1, saves, 0, saves.length);

      if (rs != null) rs.closeRecordStore();
    }
    catch (Exception e) {}
  }

  public static void loadGame()
  {
    RecordStore rs = null;
    
    try
    {
      rs = RecordStore.openRecordStore("ChessII_v2", true);

      if (rs == null) return;

      // A new store gets one zeroed 2204-byte record, which becomes record 1, so later loads and
      // saveGame have a record to use.
      if (rs.getNumRecords() == 0)
      {
        saves = null;
        saves = new byte [2204];
        rs.addRecord(saves, 0, 2204);
      }
      else
      {
        saves = null;
        saves = rs.getRecord(1);
      }

      if (rs != null) rs.closeRecordStore();
    }
    catch (Exception e) {}
  }

  /**
   * @param i int
   * @param rec int
   * @return int
   */
  public static int readPacked(int i, int rec)
  {
    int value = 0;
    // i packs a base offset in its upper bits and a byte count in its low 4 bits; rec picks the
    // rec-th field of that size after the base. E.g. i = (100 << 4) | 2 with rec 3 reads bytes 106
    // and 107 little-endian, so 0x34 then 0x12 give 0x1234. A start past the 2204-byte end returns
    // 0 and reads stop at that end.
    final int read = i & 0xf;
    i >>= 4;
    i += rec * read;

    if (i >= 2204) return 0;

    int idx = i;

    for (int n = 0; idx < 2204 && n < read; ++n, ++idx)
    {
      value |= (0xFF & saves[idx]) << (n << 3);
    }

    return value;
  }

  /**
   * @param value int
   * @param i int
   * @param rec int
   */
  public static void writePacked(int value, int i, int rec)
  {
    // Same offset encoding as readPacked; stores the lowest byte first and writes nothing past
    // byte 2203, so a field running over the end is cut short.
    final int write = i & 0xf;
    i >>= 4;
    i += rec * write;

    if (i >= 2204) return;

    int idx = i;

    for (int n = 0; idx < 2204 && n < write; ++n, ++idx)
    {
      saves[idx] = (byte)(0xFF & value);
      value >>= 8;
    }
  }

  /**
   * Per-instance 240 by 320 frame buffer; swapGraphics is only scratch for exchanging the two
   * Graphics.
   */
  private Image backBuffer = null;
  private Graphics backGraphics = null;
  private Graphics swapGraphics = null;

  private static GameScreen2 gs;

  /**
   * Target of every static draw helper; paint sets it for the duration of a frame.
   */
  public static Graphics screenGraphics;

  private static boolean quit = false;

  private static boolean paused = false;
  private static boolean visible = false;

  /**
   * Each key slot holds 0x0FFFFFFF when empty: pressedKey is the unread press, keyCode the press
   * for the current frame after letter remapping, heldKey the key down until a release is
   * processed, releasedKey the pending release.
   */
  private static int pressedKey;
  public static int keyCode;
  public static int heldKey;
  private static int releasedKey;
  

  private static int idleFrames = 0;

  private static Sprite sprite;
  private static Image blank_sprite;

  private static Image shadowImage = null;
  private static int [] pixels = null;
  private static int shadowColor = 0; 
  private static int shadowAlpha = 0xFF;

  private static MusicPlayer music = null;
  private static boolean playing = false;

  public static int volume = 100;
  
  private static Random rand;

  public static Font font;

  /**
   * Whole save image, 2204 bytes once loaded, addressed through readPacked and writePacked.
   */
  private static byte [] saves;
  
  static
  {
    final int font_tbl [] = {
      Font.SIZE_SMALL,
      Font.SIZE_MEDIUM,
      Font.SIZE_LARGE,
    };
    
    int small_h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, font_tbl[0]).getHeight();
    int med_h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, font_tbl[1]).getHeight();
    int large_h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, font_tbl[2]).getHeight();
    
    final int [] hs = {
      small_h,
      med_h,
      large_h,
    };
    
    int target = 18;
    int min = 100;
    
    int sel = -1;
    
    // pick the font size whose height is closest to the target
    for (int i = 0; i < 3; ++i)
    {
      // Strict comparison keeps the earlier size on ties; e.g. heights 13, 18 and 22 select
      // medium, an exact match.
      if (Math.abs(hs[i] - target) < min)
      {
        min = Math.abs(hs[i] - target);
        sel = i;
      }
    }
    
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, font_tbl[sel]);
    final int font_h = font.getHeight();
  }
}
