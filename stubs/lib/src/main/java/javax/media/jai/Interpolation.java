/*
 * Stand-in for JAI's Interpolation (JAI is served by no package registry): the stand-in Rotate
 * always takes the nearest pixel.
 */
package javax.media.jai;

public class Interpolation {
  public static final int INTERP_NEAREST = 0;

  public static Interpolation getInstance(int type){
    return new Interpolation();
  }
}
