/*
 * Stand-in for JAI's RenderedOp (JAI is served by no package registry): the result of a "Rotate",
 * drawn with java.awt.geom.AffineTransform.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

public class RenderedOp {
  private BufferedImage image;

  /**
   * pb holds the source, x and y of the origin, the angle in radians and the interpolation. The
   * source turns about the origin; the result starts at the turned bounds, so it all shows.
   */
  RenderedOp(ParameterBlock pb){
    RenderedImage src = pb.getRenderedSource(0);
    AffineTransform at = AffineTransform.getRotateInstance(pb.getFloatParameter(2),
        pb.getFloatParameter(0), pb.getFloatParameter(1));
    Rectangle2D r = at.createTransformedShape(new Rectangle2D.Float(0, 0, src.getWidth(), src.getHeight())).getBounds2D();
    long x = Math.round(r.getX()), y = Math.round(r.getY());
    image = new BufferedImage((int)(Math.round(r.getMaxX()) - x), (int)(Math.round(r.getMaxY()) - y),
        BufferedImage.TYPE_INT_RGB);
    at.preConcatenate(AffineTransform.getTranslateInstance(-x, -y));
    Graphics2D g = image.createGraphics();
    g.drawRenderedImage(src, at);
    g.dispose();
  }

  public BufferedImage getAsBufferedImage(){
    return image;
  }
}
