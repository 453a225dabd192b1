package ir.co.quaberex.dastine;

/**
 * This holds the font resource id as a mutable static int.
 */
public abstract class FontRes {
  /** Font resource id. */
  public static int desired_font = 0x7f090003;
}
