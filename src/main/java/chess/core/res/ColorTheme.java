package chess.core.res;

/**
 * Two colour ramps (0xRRGGBB) of one menu theme.
 */
public final class ColorTheme
{
  /**
   * Both ramps are kept by reference, as passed.
   */
  public ColorTheme(int [] a, int [] b)
  {
    this.a = a;
    this.b = b;
  }

  public final int [] a;
  public final int [] b;
}
