/*
 * Stand-in for Java Advanced Imaging (JAI), which no package registry serves: only the "Rotate"
 * operation that veltevan.view.LcdViewPane calls.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

public class JAI {
  public static RenderedOp create(String opName, ParameterBlock pb, Object hints){
    return new RenderedOp(pb);
  }
}
