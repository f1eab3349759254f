package chess.core.gfx;

import javax.microedition.lcdui.Image;

public final class ImageScaler
{
  /**
   * Scales an image to percent of its size, nearest neighbour, keeping alpha. The result is at
   * least 1x1, so 0 gives a single pixel.
   *
   * @param src Image
   * @param percent int
   * @return Image
   */
  public static Image scale(Image src, int percent)
  {
    final int w = src.getWidth();
    final int h = src.getHeight();
    final int sw = Math.max(1, w * percent / 100);
    final int sh = Math.max(1, h * percent / 100);
    final int [] in = new int [w * h];
    final int [] out = new int [sw * sh];

    src.getRGB(in, 0, w, 0, 0, w, h);

    for (int y = 0; y < sh; ++y)
    {
      // Output row y samples source row y*h/sh, which always stays below h. With h 40 and sh 20,
      // row 5 reads row 10.
      final int row = (y * h / sh) * w;

      for (int x = 0; x < sw; ++x)
      {
        // x*w/sw likewise stays below w, so no read leaves the source row.
        out[y * sw + x] = in[row + x * w / sw];
      }
    }

    return Image.createRGBImage(out, sw, sh, true);
  }
}
