/*
 * Shows a drawing area that fills itself with the configured background colour, optionally draws a
 * background image scaled by the current zoom, and then hands the rest of the painting to a
 * BodyManagerControl. That control comes from the frame given to setBodyManagerFrame, which also
 * wires the control's mouse adapter to this panel. setBodyManagerFrame must run before the panel
 * is painted or before setBody or changeScaleFromSlider are called, since all of them use bmc.
 */
package lorvovik.bodymanager;

import core.SegmentPointTop;

import gui2d.bodymanager.BodyManagerControl;

import gui3d.SegmentPointTop3D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import lorvovik.OptionParameters;

public class BodyManagerPanel extends JPanel {
  private Image backgroundImage;
  /**
   * Scale factor for the background image, kept in step with the control's zoom by
   * changeScaleFromSlider.
   */
  private float currentZoom = 1.0f;

  public BodyManagerPanel() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 二次的なボディとボディ3Dを管理。
  BodyManagerControl bmc = null;

  /**
   * ボディマネージャーのフレームをセットします。
   * 
   * @param arg
   *          ボディマネージャーのフレーム
   */
  public void setBodyManagerFrame(BodyManagerFrame arg) {
    bmc = arg.refBodyManagerControl;
    addMouseListener(bmc.getMouseAdapter());
    addMouseMotionListener(bmc.getMouseAdapter());
  }

  public void paint(Graphics g) {
    super.paint(g);

    Graphics2D graphics = (Graphics2D) g;
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
        RenderingHints.VALUE_STROKE_PURE);

    Color prevColor = graphics.getColor();
    graphics.setColor(OptionParameters.getInstance().getBackGroundColor());
    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    graphics.setColor(prevColor);

    // The image is anchored at the top-left corner and stretched to its own size times
    // currentZoom; for example, a 400x300 image at zoom 1.5 is drawn at 600x450.
    if (backgroundImage != null) {
      Dimension zoomDimension = new Dimension();
      zoomDimension.width = (int) (backgroundImage.getWidth(this) * currentZoom);
      zoomDimension.height = (int) (backgroundImage.getHeight(this) * currentZoom);
      graphics.drawImage(backgroundImage, 0, 0, zoomDimension.width,
          zoomDimension.height, 0, 0, backgroundImage.getWidth(this), backgroundImage
              .getHeight(this), this);
    }
    // The control paints last, so bodies appear above the colour fill and the image.
    bmc.paint(graphics);
  }

  public void setBody(SegmentPointTop sp, SegmentPointTop3D sp3d) {
    bmc.setBody(sp, sp3d);
    repaint();
  }

  public Image getBackgroundImage() {
    return backgroundImage;
  }

  public void setBackgroundImage(Image backgroundImage, boolean fromMovie) {
    this.isMovieImage = fromMovie;
    this.backgroundImage = backgroundImage;
    repaint();
  }

  public void clearBackgroundImage() {
    this.backgroundImage = null;
    repaint();
  }

  public void movieClosed() {
  }

  public Dimension getPreferredSize() {
    return super.getPreferredSize();
  }

  private void jbInit() throws Exception {
    this.setPreferredSize(new Dimension(500, 500));
  }

  /**
   * The slider value is a percentage: 150 gives currentZoom 1.5. No repaint is made here, so the
   * new zoom shows on the next paint.
   */
  public void changeScaleFromSlider(double sliderScale) {
    currentZoom = (float) (sliderScale / 100.0);
    bmc.setZoom(sliderScale);
  }

  // 背景画像が動画から取られたものかどうか。
  boolean isMovieImage = false;
}
