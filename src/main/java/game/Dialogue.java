/*
 * Shows a story string table as paged, two-line dialogue over the game screen. The constructor
 * splits the table into segments at entries equal to the separator. start picks one segment, and
 * loadPage wraps one entry of it into lines. paint steps a small state machine once per frame (a
 * fade-in, then one-line scrolls) and redraws the base screen under the text. onKey moves on only
 * while that machine is idle.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import chess.game.ChessCanvas;
import chess.game.StringTable;

/**
 * Dialogue overlay renderer for VN-style text.
 */
public final class Dialogue {
    private StringTable text;
    private static String separator = "split";
    private int pageCount = 0;
    /**
     * Segment boundaries: 0, then the table index of each separator in order, then text.count as
     * the end mark. The entries a, b, split, c give {0, 2, 4}.
     */
    private int[] pageStarts;
    /**
     * Layout from splitLines that paint and onKey rely on: element 0 is the number of wrapped
     * lines, and element m (from 1 up) is the character length of line m-1.
     */
    private byte[] lineLengths;
    private int lineIndex = 0;
    public int pageIndex = 0;
    private int entryIndex = 0;
    private int startPos = 0;
    private int endPos = 0;
    private Image arrow;
    private GameScreen2 listener;
    private int pendingCount = 0;
    private int textY = 268;
    /**
     * 0 is idle, 1 to 11 is a scroll step, and 100 to 108 is the entry fade-in; onKey acts only at
     * 0.
     */
    private int state = 0;
    private int[] colors =
            {
                0x3D2B10, 0x715A3B, 0xAF8140, 0xCAA064, 0xDAAD6D, 0xDCB876
            };
    private int currentColor = 0;
    private int stateLimit = 11;

    /**
     * Releases dialogue resources.
     */
    public final void release() {
        pageStarts = null;
        lineLengths = null;
        text.release();
        text = null;
    }

    /**
     * @param is    当前剧情对话的数据
     * @param screen 所属的游戏屏幕
     */
    public Dialogue(DataInputStream is, GameScreen2 screen) {
        listener = screen;
        try {
            int i;
            text = new StringTable(is); //加载文本表
            is.close();
            for (i = 0, pageCount = 0; i < text.count; i++) //加载完成遍历text count
            {
                if (text.getString(i).equals(separator)) //如果剧情分段标志 字符串表对比是separator，页数++
                {
                    pageCount++;
                }
            }
            // There is one more segment than separators, so a table with no separator forms a
            // single segment.
            pageCount++;
            pageStarts = new int[pageCount + 1]; //所有页 + 结束标志位
            pageStarts[0] = 0;                   //0起始位
            pageStarts[pageCount] = text.count;   //最后一个页标是text count（长度）
            int num = 0;
            for (i = 0; i < text.count; i++)     //再次遍历text count
            {
                if (text.getString(i).equals(separator))
                {
                    pageStarts[num + 1] = i; //记录分段位置
                    num++;
                }
            }
        } catch (Exception e) {
            e.getClass().getName();
        }
    }

    /**
     * Renders the dialogue text overlay with its scroll and color effects.
     */
    public final void paint() {
        Graphics g = ChessCanvas.screenGraphics;
        int i;
        try {
            arrow = Image.createImage("/jiantou.png");
        } catch (Exception e) {
        }
        if (isDone()) //判断当前是否结束了该剧情文本（已经浏览完该段文本）
        {
            return;
        }
        // Each scroll frame moves the text up 2 pixels. The frame at state 11 resets it to 0, so
        // one step takes 11 frames and 22 pixels, which is exactly the line spacing.
        if (state > 0 && state < 100) {
            textY -= 2;
            state++;
            if (state > stateLimit) {
                state = 0;
            }
        }
        // Counting from 100, the frames at 101 and 102 only repaint clipped parts of the base and
        // draw no text. States 103 to 108 then pick colors[5] down to colors[0], so the text
        // darkens, and 108 returns to 0.
        if (state >= 100) {
            state++;
            if (state >= 103) {
                currentColor = colors[108 - state];
                if (state > 107) {
                    state = 0;
                }
            }
        }
        if (state == 101) {
            g.setClip(105, 305, 60, 15);
        }
        if (state == 102) {
            g.setClip(60, 290, 120, 30);
        }
        listener.paintBase();
        g.setClip(0, 0, 240, 320);
        // Line n starts at the sum of lineLengths[1..n] and ends where line n+1 starts; the last
        // line ends at the string end. With lengths {3, 5, 4, …} the lines are [0,5), [5,9) and
        // [9,end). The 44-pixel clip from y 268 shows two lines.
        if (state != 101 && state != 102) {
            int j = 0;
            i = 0;
            int k = text.getString(pageIndex).length();
            for (int n = 0; n < lineLengths[0]; n++) {
                if (n == 0) {
                    j = 0;
                } else {
                    j += lineLengths[n];
                }
                i = n + 1 >= lineLengths[0] ? k : j + lineLengths[(n + 1)];
                g.setColor(currentColor);
                g.setClip(0, 268, 240, 44);
                g.drawString(text.getString(pageIndex).substring(j, i), 22, textY + n * 22, 20);
                g.drawImage(arrow, 230, 305, 6);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Handles key events for dialogue advancement.
     */
    public final void onKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case 53:
            case -4:
            case -3:
            case -2:
            case -1: {  //若已经浏览完毕这一段，则不再响应
                if (isDone()) {
                    return;
                }
                if (state != 0) {
                    return;
                }
                lineIndex++;
                if (lineIndex + 1 >= lineLengths[0]) //本条文本已显示到最后一行，切换到下一条
                {
                    pageIndex++;
                    if (isDone()) {
                        return;
                    }
                    loadPage(pageIndex); //翻页
                    return;
                }
                state = 1;
                return;
            }
        }
    }

    /**
     * @return 如果当前paragraph结束了, 返回true;
     */
    public final boolean isDone() {
        if (pageIndex >= endPos) {
            return true;
        }
        return false;
    }

    /**
     * 用于切换剧情片段
     */
    public final void start(int index) {
        // Plays the page range of segment index, pageStarts[index] to pageStarts[index + 1].
        entryIndex = index;
        startPos = pageStarts[entryIndex];
        endPos = pageStarts[entryIndex + 1];
        // Every segment after the first begins at its separator entry, which is skipped. With
        // boundaries {0, 2, 4}, start(1) plays entry 3 only and start(0) plays entries 0 and 1.
        if (startPos != 0) {
            startPos++;
        }
        loadPage(startPos);
    }

    private void loadPage(int index) {
        pageIndex = index;
        lineIndex = 0;
        lineLengths = StringTable.splitLines(text.getString(pageIndex), 195, 8);
        pendingCount = 0;
        textY = 268;
        state = 100;
    }
}
