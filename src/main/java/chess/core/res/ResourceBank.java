package chess.core.res;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A named bank of resources: image i is "/NAME/i.png", data entry i is "/NAME/i.dat". Images are
 * decoded on first use and kept until release(); a missing entry gives null.
 */
public final class ResourceBank
{
  /**
   * @param name String
   * @param slots int number of image slots
   * @param preload int number of leading images that load() decodes at once
   */
  public ResourceBank(String name, int slots, int preload)
  {
    this.name = name;
    this.preload = preload;
    images = new Image [slots];
    translucent = new Image [slots];
    translucentKey = new int [slots];
  }

  public void load()
  {
    // Stops at the slot count even if preload is larger.
    for (int i = 0; i < preload && i < images.length; ++i)
    {
      get(i);
    }
  }

  /**
   * Drops every decoded image; the bank stays usable and decodes again on demand.
   */
  public void release()
  {
    for (int i = 0; i < images.length; ++i)
    {
      images[i] = null;
      translucent[i] = null;
    }

    current = null;
  }

  /**
   * @param i int
   * @return Image image i, which also becomes current
   */
  public Image get(int i)
  {
    if (images[i] == null)
    {
      try
      {
        // A missing or undecodable image leaves the slot null, so each later get() tries again and
        // returns null.
        images[i] = Image.createImage("/" + name + "/" + i + ".png");
      }
      catch (Exception e) {}
    }

    current = images[i];
    return current;
  }

  /**
   * @param i int
   * @param transform byte a Sprite TRANS_ code, -1 for none
   * @param alpha int 0..255
   * @return Image image i transformed and with its alpha scaled, which also becomes current
   */
  public Image getTranslucent(int i, byte transform, int alpha)
  {
    // The transform sits above bit 16 and alpha below it, so each pair gets its own key. Transform
    // -1 gives a negative key, apart from transform 0. Only one variant per slot is cached, so
    // switching pairs rebuilds it.
    final int key = (transform << 16) | alpha;

    if (translucent[i] == null || translucentKey[i] != key)
    {
      Image img = get(i);

      if (transform >= 0)
      {
        img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
      }

      final int [] rgb = new int [img.getWidth() * img.getHeight()];
      img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

      for (int n = 0; n < rgb.length; ++n)
      {
        // Pixel alpha is scaled by alpha/255 and the colour bits are kept. Pixel alpha 200 at
        // alpha 128 becomes 200*128/255 = 100.
        rgb[n] = ((rgb[n] >>> 24) * alpha / 255 << 24) | (rgb[n] & 0xFFFFFF);
      }

      translucent[i] = Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
      translucentKey[i] = key;
    }

    current = translucent[i];
    return current;
  }

  /**
   * @param i int
   * @return int width of image i, 0 if it is missing
   */
  public int getWidth(int i)
  {
    // get() would make image i current, so the previous current image is put back.
    final Image last = current;
    final Image img = get(i);
    current = last;
    return img == null ? 0 : img.getWidth();
  }

  /**
   * @param entry int the data entry that read() returns next
   */
  public void seek(int entry)
  {
    cursor = entry;
  }

  /**
   * @return DataInputStream the next data entry, read whole, or null if it is missing
   */
  public DataInputStream read()
  {
    return read(cursor++);
  }

  /**
   * @param entry int
   * @return DataInputStream data entry, read whole, or null if it is missing
   */
  public DataInputStream read(int entry)
  {
    // The cursor moves past the entry even when reading fails, so read() goes on with the next
    // entry.
    cursor = entry + 1;

    try
    {
      // A missing entry gives a null stream; the exception from reading it is caught below and
      // null is returned.
      final InputStream in = ResourceBank.class.getResourceAsStream("/" + name + "/" + entry + ".dat");
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte [] buf = new byte [1024];
      int n;

      while ((n = in.read(buf)) > 0)
      {
        out.write(buf, 0, n);
      }

      in.close();
      return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public Image current;

  private final String name;
  private final int preload;
  private final Image [] images;
  private final Image [] translucent;
  private final int [] translucentKey;
  private int cursor;
}
