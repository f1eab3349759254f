/*
 * Draws the start-up screens: a game logo, a sound on/off prompt and a frame-by-frame logo
 * animation, plus a rotate-the-phone prompt and an exit dialog. The caller repaints
 * paintLogoSequence once per frame, and a stage counter moves it from one screen to the next. Key
 * input comes from ChessCanvas.keyCode, and screen changes go through GameScreen2.changeState.
 * loadImages must run before any painting. The last animation stage frees those images, and the
 * static block picks a font and clears exitPending.
 */
package app.splash;

import chess.game.ChessCanvas;
import chess.game.MusicPlayer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen2;
import game.STA;
import game.SoundPrompt;

public final class SplashCanvas
{
  // 游戏logo相关资源
  private Image background = null;
  /**
   * Holds the six images logo0.png to logo5.png, reached by index 0 to 5 in the animation stages.
   */
  private Image[] logoImages;
  private Image gameLogo;
  private Image soundAskImage;

  // 公司logo相关资源
  private Image logo51 = null,logo52=null;
  private Image lastImage = null, levelStar = null;
  // 资源部分结束

  private MusicPlayer logoSound = null;

  /**
   * Counts repeat paints of a stage that stays on screen for more than one frame: 20 paints for
   * stage -1 and 10 each for stages 1 and 25. It is reset to 0 whenever that stage moves on.
   */
  private int frameCounter = 0;
  private int stage = -1; // logo展示阶段，-1为游戏logo，0为声音选择，1-25为公司logo
  /**
   * 0 shows the exit confirmation and 1 shows the message screen; the -6 key raises it by one.
   */
  private int exitStage;
  private String[] exitMessages;

  private static Font font;
  /**
   * Static, so code outside this class can read it; the -7 key on the confirmation screen clears
   * it.
   */
  public static boolean exitPending;

  /**
   * Read as rotateFrame / 4. Starting at 1, paints 1 to 11 draw the phone upright, 12 to 19 draw
   * it rotated, and at 20 the screen changes.
   */
  private int rotateFrame = 1;
  private Image phoneImage;

  public SplashCanvas()
  {
    exitMessages = new String[3];
    exitMessages[0] = "fale购买分享";
    exitMessages[1] = "尽在游戏频道";
    exitMessages[2] = "wap.mobilegames.example";
  }
  /**
   * The mode argument is not read; the method only paints a black rectangle.
   */
  private static void fillBlack(int mode, Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Every load shares one try block. If one image fails, the images after it stay null, and the
   * error is printed but not rethrown.
   */
  public final void loadImages()
  {
    try
    {
      gameLogo = Image.createImage("/gameLogo.png");
      soundAskImage = Image.createImage("/soundAsk.png");
      background = Image.createImage("/bg.png");
      logoImages = new Image[6];
      for(int i=0;i<6;i++){
        logoImages[i] = Image.createImage("/logo"+i+".png");
      }

      logo51 = Image.createImage("/logo51.png");
      logo52 = Image.createImage("/logo52.png");
      lastImage = Image.createImage("/last.png");
      levelStar = Image.createImage("/levelstar.png");
      logoSound = new MusicPlayer("gj");
      return;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      System.out.println(exception.toString());
      System.out.println("there is a error when init");
    }
  }

  /**
   * Each call paints one frame and moves rotateFrame forward by one.
   */
  public final void paintRotatePrompt(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, 240);
    if (phoneImage == null)
    {
      try
      {
        // Loaded on first use only. If loading fails, phoneImage stays null and the next paint
        // tries again.
        phoneImage = Image.createImage("/shouji.png");
      }
      catch (Exception exception)
      {
        System.out.println("手机图片未创建，清检查！");
      }
    }

    graphics.setColor(255, 255, 255);
    graphics.drawString("请旋转手机屏幕", 160, 180, 17);
    switch (rotateFrame / 4)
    {
      case 0:
        graphics.drawImage(phoneImage, 160, 120, 3);
        rotateFrame++;
        return;
      case 1:
        graphics.drawImage(phoneImage, 160, 120, 3);
        rotateFrame++;
        return;
      case 2:
        graphics.drawImage(phoneImage, 160, 120, 3);
        rotateFrame++;
        return;
      case 3:
        // For rotateFrame 12 to 19 the upright image is replaced by ChessCanvas.drawRotatedSprite
        // at a shifted position.
        ChessCanvas.drawRotatedSprite(phoneImage, 134, 106, 5);
        rotateFrame++;
        return;
      case 4:
        ChessCanvas.drawRotatedSprite(phoneImage, 134, 106, 5);
        rotateFrame++;
        return;
      case 5:
        // rotateFrame is not raised here, so it stays at 20 and every later paint calls
        // changeState(5) again.
        GameScreen2.changeState(5);
        break;
    }
  }
  /**
   * Each call paints one frame of the current stage. Cases that break reach the stage++ at the
   * end, and cases that return keep the same stage for the next paint.
   */
  public final void paintLogoSequence(Graphics graphics)
  {
    graphics.setColor(0);// 黑色
    graphics.setClip(0, 0, 320, 240);
    graphics.fillRect(0, 0, 320, 240);
    // Stages 2 to 25 pause 80 ms per paint, which sets the animation speed; an interrupted sleep
    // is ignored.
    if (stage >= 2 && stage <= 25)
      try
      {
        Thread.sleep(80L);
      }
      catch (Exception exception)
      {
      }
    long lastTimeStamp = System.currentTimeMillis();
    switch (stage)
    {
      case -1:
        fillBlack(0, graphics);
        graphics.drawImage(gameLogo, 0, 0, 20);
        graphics.drawImage(levelStar, 75, 120, 20);
        // On the 20th paint frameCounter reaches 20, is reset, and the break moves the stage on to
        // 0.
        frameCounter++;
        if (frameCounter < 20)
          return;
        frameCounter = 0;
        break;

      case 0:
        fillBlack(0, graphics);
        graphics.drawImage(gameLogo, 0, 0, 20);
        graphics.drawImage(soundAskImage, 0, 181, 20);
        graphics.drawImage(levelStar, 75, 120, 20);

        // 等待选择是否开启声音，选择后直接进入阶段1
        switch (ChessCanvas.keyCode)
        {
          case -7:
            ChessCanvas.volume = 0;
            GameScreen2.changeState(11);
            stage = 1;

            break;

          case -6:
          case -5:
          case 53:
            ChessCanvas.volume = 100;
            GameScreen2.changeState(11);
            stage = 1;
            try{
              ChessCanvas.playSound(logoSound,false);
            }
            catch(Exception e){
            }
            break;
        }
        return;

      case 1:
        graphics.drawImage(background, 0, 0, 20);
        // Stage 1 stays for 10 paints. After it, stages 2 to 24 each last a single paint, with
        // nudged y offsets that make the logos move.
        graphics.drawImage(logoImages[2], 86, 91, 20);
        graphics.drawImage(logoImages[0], 137, 99, 20);
        graphics.drawImage(logoImages[1], 189, 99, 20);
        frameCounter++;
        if (frameCounter >= 10)
          frameCounter = 0;
        else
          return;
        break;

      case 2:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[2], 86, 94, 20);
        graphics.drawImage(logoImages[0], 137, 102, 20);
        graphics.drawImage(logoImages[1], 189, 102, 20);
        break;

      case 3:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[2], 86, 103, 20);
        graphics.drawImage(logoImages[0], 137, 111, 20);
        graphics.drawImage(logoImages[1], 189, 111, 20);
        break;

      case 4:
        graphics.drawImage(background, 0, 0, 20);
        break;

      case 5:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo51, 135, 84, 20);
        break;

      case 6:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo52, 135, 83, 20);
        break;

      case 7:
        graphics.drawImage(background, 0, 0, 20);
        break;

      case 8:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo51, 135, 84, 20);
        break;

      case 9:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo52, 135, 83, 20);
        graphics.drawImage(logoImages[5], 192, 78, 20);
        break;

      case 10:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo51, 83, 84, 20);
        graphics.drawImage(logo52, 187, 83, 20);
        break;

      case 11:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo52, 83, 83, 20);
        graphics.drawImage(logoImages[5], 137, 78, 20);
        graphics.drawImage(logo51, 187, 84, 20);
        break;

      case 12:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo52, 135, 83, 20);
        graphics.drawImage(logoImages[5], 192, 78, 20);
        break;

      case 13:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo51, 83, 84, 20);
        graphics.drawImage(logo52, 187, 83, 20);
        break;

      case 14:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo52, 83, 83, 20);
        graphics.drawImage(logoImages[2], 137, 105, 20);
        graphics.drawImage(logo51, 187, 84, 20);
        break;

      case 15:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[2], 137, 103, 20);
        graphics.drawImage(logoImages[5], 192, 81, 20);
        break;

      case 16:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[5], 87, 81, 20);
        graphics.drawImage(logoImages[2], 137, 90, 20);
        break;

      case 17:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logo52, 83, 83, 20);
        graphics.drawImage(logoImages[2], 137, 86, 20);
        graphics.drawImage(logo51, 187, 84, 20);
        break;

      case 18:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[2], 137, 87, 20);
        graphics.drawImage(logoImages[5], 192, 82, 20);
        break;

      case 19:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[3], 85, 127, 20);
        graphics.drawImage(logoImages[2], 137, 91, 20);
        break;

      case 20:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[3], 85, 92, 20);
        graphics.drawImage(logoImages[2], 137, 91, 20);
        graphics.drawImage(logoImages[5], 192, 84, 20);
        break;

      case 21:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[3], 85, 87, 20);
        graphics.drawImage(logoImages[2], 137, 91, 20);
        graphics.drawImage(logo52, 187, 83, 20);
        break;

      case 22:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[3], 85, 84, 20);
        graphics.drawImage(logoImages[2], 137, 91, 20);
        break;

      case 23:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[3], 85, 87, 20);
        graphics.drawImage(logoImages[2], 137, 91, 20);
        graphics.drawImage(logoImages[4], 190, 110, 20);
        break;

      case 24:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[3], 85, 87, 20);
        graphics.drawImage(logoImages[2], 137, 91, 20);
        graphics.drawImage(logoImages[4], 190, 101, 20);
        break;

      case 25:
        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(logoImages[3], 85, 87, 20);
        graphics.drawImage(logoImages[2], 137, 91, 20);
        graphics.drawImage(logoImages[4], 190, 93, 20);
        // frameCounter is 0 on entry, since stage 1 reset it and stages 2 to 24 leave it alone. So
        // on the ninth paint of stage 25 the state changes to 36 and the logo resources are
        // dropped. lastImage is kept because paintExitDialog still uses it.
        if(frameCounter==8){
          GameScreen2.changeState(36);
          SoundPrompt.loadState=-1;

          // 释放logo资源
          this.gameLogo=null;
          this.soundAskImage=null;
          this.background=null;
          for(int i=0;i<6;i++){
            this.logoImages[i]=null;
          }
          this.logoImages=null;
          this.logo51=null;
          this.logo52=null;
          this.levelStar=null;
          try{
            // Any error from stopping the sound is ignored so that the release below still runs.
            this.logoSound.stop();
          }
          catch(Exception e){
          }
          this.logoSound=null;
          System.gc();
        }
        // On the tenth paint the counter reaches 10 and resets, and the stage moves past 25, where
        // no case matches.
        frameCounter++;
        if (frameCounter < 10)
          return;
        frameCounter = 0;

        break;
    }
    stage++;
  }

  /**
   * Handles the key first and then draws the dialog. On the confirmation screen -7 clears
   * exitPending; on the message screen -7 calls notifyDestroyed. -6 moves exitStage on, and when
   * it reaches 2 STA.browse is called.
   */
  public final void paintExitDialog(Graphics graphics)
  {
    switch (ChessCanvas.keyCode)
    {
      case -7:
        switch (exitStage)
        {
          case 0:
            exitPending = false;
            break;

          case 1:
            STA.instance.notifyDestroyed();
            break;
        }
        break;

      case -6:
        exitStage++;
        switch (exitStage)
        {

          case 2:
            STA.browse("http://mobilegames.example");
            break;
        }

        break;

      case -5:
        break;

      case -8:
      default:
        break;
    }
    // Stage 0 gets a black background and stage 1 the full-screen lastImage.
    switch (exitStage)
    {
      case 0:
        fillBlack(0,graphics);
        break;

      case 1:
        graphics.drawImage(lastImage, 0, 0, 20);

        break;
    }
    graphics.setColor(0xffffff);
    // The three message lines are drawn centred at x 120, at y 80, 105 and 130.
    int y=80;
    switch (exitStage)
    {
      case 0:
        graphics.drawString("确认退出？", 120, 160, Graphics.TOP | Graphics.HCENTER);
        break;

      case 1:
        for(int i=0;i<exitMessages.length;i++){
          graphics.drawString(exitMessages[i],120,y,Graphics.TOP | Graphics.HCENTER);
          y+=25;
        }
        break;
    }
    // Soft-key labels: the left one is anchored TOP|LEFT (20) at x 6, and the right one TOP|RIGHT
    // (24) at x 234. Both change text between the two dialog stages.
    String s = exitStage == 0 ? "是" : "确认";
    graphics.setColor(0xffffff);
    drawOutlinedString(graphics, s, 6, 213, 20, 0xffffff, 147813);
    String s2= exitStage==0?"否":"退出";
    graphics.setColor(0xffffff);
    drawOutlinedString(graphics,s2,234,213,24,0xffffff,147813);
  }
  /**
   * Draws the text four times, offset one pixel left, right, up and down, in the outline colour.
   * Then it draws the fill copy last so it sits on top. The Graphics colour is left set to
   * fillColor.
   */
  private static void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int fillColor, int outlineColor) {
    g.setColor(outlineColor);
    g.drawString(str, x - 1, y, anchor); // Left
    g.drawString(str, x + 1, y, anchor); // Right
    g.drawString(str, x, y - 1, anchor); // Up
    g.drawString(str, x, y + 1, anchor); // Down

    g.setColor(fillColor);
    g.drawString(str, x, y, anchor); // Center
  }

  static {
      // 选择高度最接近18像素的系统字体
      int preferredHeight = 18;
      // The pixel heights of the SMALL, MEDIUM and LARGE system fonts, in that order.
      int[] allHeights = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(),
              Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(),
              Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()};
      // Keeps the size whose height is nearest 18, and on a tie the strict < keeps the smaller
      // size. For example, heights 14, 18 and 22 give differences 4, 0 and 4, so MEDIUM is chosen.
      // If every difference is 100 or more, selectedIndex stays -1 and the ternary falls back to
      // SIZE_LARGE.
      int minDiff = 100;
      int selectedIndex = -1;
      for (int i = 0; i < 3; i++) {
        if (Math.abs(allHeights[i] - preferredHeight) < minDiff) {
          minDiff = Math.abs(allHeights[i] - preferredHeight);
          selectedIndex = i;
        }
      }
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, selectedIndex == 0 ? Font.SIZE_SMALL : (selectedIndex == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
      int fontHeight = font.getHeight();
    // The exit dialog starts out not pending when the class loads.
    exitPending=false;
  }
}
