/*
 * Stand-in for Java Advanced Imaging (JAI), which no package registry serves: only the "Rotate"
 * operation that veltevan.view.LcdViewPane calls.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

public class JAI {
  /**
   * The block holds the source image, x and y of the origin, the angle in radians and the
   * interpolation.
   */
  public static RenderedOp create(String opName, ParameterBlock pb, Object hints){
    return new RenderedOp(pb);
  }
}
