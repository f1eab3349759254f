package chess.game;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable
{
  public void release()
  {
    for(int n = 0; n < count; ++n)
    {
      strings[n] = null;
    }

    strings = null;
  }

  /**
   * @param i int
   * @return String
   */
  public String getString(final int i)
  {
    // An out-of-range index returns an empty string rather than throwing.
    return ((i >= 0) && (i < count)) ? strings[i] : "";
  }

  /**
   * Splits a string into lines no wider than max_width.
   *
   * @param s String
   * @param max_width int
   * @param l int
   * @return byte [] line count at index 0, then the length of each line
   */
  public static byte [] splitLines(final String s, final int max_width, final int l)
  {
    int a = 0;
    int i = 0;
    int j = l;
    final int str_len = s.length();
    boolean cont = true;
    
    // Sized assuming each line holds at least l characters; index 0 holds the count, and the count
    // and line lengths are stored as bytes.
    byte [] linefeeds = new byte [((str_len / l) + 2)];

    do
    {
      if (str_len > (i + j))
      {
        // The candidate line grows one character at a time from l until the next character would
        // exceed max_width, then breaks before that character.
        if (ChessCanvas.font.substringWidth(s, i, j + 1) > max_width)
        {
          linefeeds[++a] = (byte)j;
          i += j;
          j = l;
        }
        else
        {
          ++j;
        }
      }
      else
      {
        linefeeds[a + 1] = (byte)(str_len - i);
        linefeeds[0] = (byte)++a;
        cont = false;
      }
    }
    while (cont);

    return linefeeds;
  }

  public StringTable(DataInputStream dis) throws IOException
  {
    int n = 0;

    this.count = dis.readUnsignedShort();
    // Offsets are held in shorts, so the total text length must stay below 32768 characters.
    final short [] lengths_ptr = new short [this.count + 1];
    
    int i = 1;
    
    // running offsets of each string within the text block
    while (i <= this.count)
    {
      // Each string's length is one unsigned byte, so a single string holds at most 255
      // characters.
      lengths_ptr[i] = (short)(lengths_ptr[i - 1] + dis.readUnsignedByte());
      ++i;
    }
    
    final int str_len = dis.readInt();
    final byte [] bytes = new byte [str_len];
    
    dis.readFully(bytes, 0, str_len);
    
    final String allstr = new String(bytes, 0, str_len, "UTF-8");

    this.strings = new String [this.count];

    while (n < this.count)
    {
      // Offsets count characters of the decoded text, not raw bytes, so multibyte UTF-8 is sliced
      // correctly.
      this.strings[n] = allstr.substring(lengths_ptr[n ], lengths_ptr[n + 1]);
      ++n;
    }

    System.gc();
  }
  
  public int count;
  private String [] strings;
}
