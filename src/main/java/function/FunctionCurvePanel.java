/*
 * Draws spline-interpolated animation curves on a scrollable, zoomable graph and lets the user
 * select keys, drag keys and tangent handles, insert keys and delete keys with the mouse. Data
 * coordinates (knot as time on x, value on y) map to pixels through origin and the per-unit scales
 * pixelX and pixelY, which drawAxis and adjustSize derive from maxX, maxY, the grid steps and the
 * panel size. Each paint rebuilds the hit-test rectangles for keys and handles, then draws the
 * axes, the cached curve paths, the handles, the keys and any rubber-band rectangle. The mouse
 * handlers share press state (pressedPoint, isPressedOnPoint, the two handle flags, curveIndex,
 * handleIndex, selRec), so a press or click decides what a later drag edits. An edited key is
 * removed from its curve, changed, added back, and then updateCurve runs. The right button with
 * shift, or the middle button, zooms by resizing the panel; the plain right button pans.
 */
package function;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import util.Resources;
import util.Utils;

//スプラインで補完されているアニメーション曲線を描画するためのパネル
class FunctionCurvePanel extends GraphPanel {
	Color[] lineColors = { Color.RED, Color.GREEN, Color.BLUE };
	//表示可能な最大の単位
	double maxX = 5.0;
	/**
	 * Caps the magnitude of values on both sides of the x axis, because the axis sits at half the
	 * height and addCurve also grows this for large negative minima.
	 */
	double maxY = 90.0;
	//目盛り線１本あたりの単位
	double scaleX = 0.5;
	/**
	 * With the defaults, 5.0 / 0.5 gives 10 vertical grid intervals right of the origin, and
	 * ceil(90 / 20) = 5 intervals above the x axis.
	 */
	double scaleY = 20.0;
	//単位長を何ピクセルとするか
	double pixelX = 0.0;
	/**
	 * These stay zero until drawAxis or adjustSize sets them, and every paint recomputes them, so
	 * a value set elsewhere lasts only until the next repaint.
	 */
	double pixelY = 0.0;
	/**
	 * Pixel position of data (0, 0). Each size change puts it at one twelfth of the width and half
	 * the height, so negative values have the lower half.
	 */
	Point origin;
	/**
	 * Reference origin for scaling cached paths: origin divided by baseOrigin becomes each curve's
	 * pathScaleX and pathScaleY. Zoom-out steps multiply or divide it by 1.1.
	 */
	Point baseOrigin;
	/**
	 * Pixel length of a tangent handle drawn from its key; weighted tangents multiply it by the
	 * point's weight.
	 */
	private int DEFAULT_HANLEN = 50;

	//コントロールポイントおよびハンドルの矩形領域．毎回paintの時に変化する
	Rectangle[][] ctrlPoints = null;//actual control points
	/**
	 * Indexed [curve][key], parallel to curves and to each curve's getCtrlPoints(). handles1 is
	 * always placed left of its key (ctrl1 offsets) and handles2 right of it (ctrl2 offsets).
	 */
	Rectangle[][] handles1 = null;//control points generator
	Rectangle[][] handles2 = null;//control points generator

	/**
	 * Smallest panel size a zoom drag may shrink to; adjustSize sets it to the viewport extent.
	 */
	Dimension minSize = new Dimension(600, 400);
	/**
	 * Set once a zoom drag reaches minSize. After that, further zoom-out widens the data range
	 * (maxX, maxY) instead of shrinking the panel, and origX and origY hold the range to return
	 * to.
	 */
	private boolean zoomOutX = false;
	private boolean zoomOutY = false;
	private double origX = 0.0;
	private double origY = 0.0;

	/**
	 * Rubber-band rectangle in panel pixels; it is non-null only during a left drag over empty
	 * space, and a left release clears it.
	 */
	Rectangle selRec = null;

	/**
	 * Bounding box of all curves in data units (knots by values), rebuilt by updateControlPoints
	 * and used by showAll.
	 */
	Rectangle2D allRec = new Rectangle2D.Double();

	public FunctionCurvePanel() {
		setName(Resources.t.getString("name_fcurve"));
		// The superclass's panelSize decides where the origin starts; baseOrigin starts equal, so
		// path scales begin at 1.
		origin = new Point(panelSize.width / 12, panelSize.height / 2);
		baseOrigin = new Point(origin);
	}

	void init(ControlPanel cp, TreePanel tp) {
		// Registers this panel with the dope sheet as an animation listener after the superclass
		// has taken the control and tree panels.
		super.init(cp, tp);
		DopeSheetFrame.getInstance().addAnimationListner(this);
	}

	//選択中のキーを配列で返す
	public BezierPoint[] getSelectedKeys() {
		// Every element must be a BezierPoint or arraycopy throws ArrayStoreException; an empty
		// selection gives a zero-length array.
		Object[] array = selectedKeys.toArray();
		BezierPoint[] sp = new BezierPoint[array.length];
		System.arraycopy(array, 0, sp, 0, array.length);

		return sp;
	}

	/**
	 * Rebuilds every cached pixel path at the current origin and scale, then refreshes the hit
	 * rectangles to match.
	 */
	public void resetAllCurve() {
		for (int i = 0; i < curves.size(); i++) {
			TreeNodeAnimCurve c = getCurve(i);
			c.path = createPath(c.data);
		}
		updateControlPoints();
		repaint();
	}

	/**
	 * Recomputes the key and handle rectangles from the current origin, pixelX and pixelY. Paint
	 * calls it first, so the rectangles follow the scales left by the previous drawAxis or
	 * adjustSize; any change to data or scale needs it again before hit tests.
	 */
	public void updateControlPoints() {
		ctrlPoints = null;
		ctrlPoints = new Rectangle[curves.size()][];
		handles1 = new Rectangle[curves.size()][];
		handles2 = new Rectangle[curves.size()][];
		int hanlen = DEFAULT_HANLEN;

		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;
		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		int x, y;
		for (int j = 0; j < curves.size(); j++) {
			TreeNodeAnimCurve c = getCurve(j);
			BezierPoint[] sp = c.data.getCtrlPoints();
			if (c.data.getMaxKnot() > maxx)
				maxx = c.data.getMaxKnot();
			if (c.data.getMaxValue() > maxy)
				maxy = c.data.getMaxValue();
			if (c.data.getMinKnot() < minx)
				minx = c.data.getMinKnot();
			if (c.data.getMinValue() < miny)
				miny = c.data.getMinValue();
			ctrlPoints[j] = new Rectangle[sp.length];
			handles1[j] = new Rectangle[sp.length];
			handles2[j] = new Rectangle[sp.length];
			for (int i = 0; i < sp.length; i++) {
				// Screen y grows downward, so the value is subtracted from origin.y.
				x = (int) (origin.x + pixelX * sp[i].knot);
				y = (int) (origin.y - pixelY * sp[i].value);
				// A 7x7 square centred on the key's pixel, spanning x-3 to x+3.
				ctrlPoints[j][i] = new Rectangle(x - 3, y - 3, 7, 7);

				// A weighted tangent scales the handle length, so a weight of 0.5 gives a 25-pixel
				// handle.
				if (c.data.weightedTangent) {
					hanlen = (int) (DEFAULT_HANLEN * sp[i].weight);
				} else {
					hanlen = DEFAULT_HANLEN;
				}

				// Slope of the tangent in pixel space. atan returns an angle in (-π/2, π/2), so
				// the side the handle falls on comes from the signs in the formulas below, not
				// from the sign of ctrl1xoff. For example, offsets (-1, -1) with equal pixel
				// scales give tan 1 and 45°, so the handle sits about 35 pixels left of the key
				// and 35 pixels below it. A zero x offset yields an infinite tan and a vertical
				// handle.
				double tan =
						(sp[i].ctrl1yoff * pixelY) / (sp[i].ctrl1xoff * pixelX);
				double angle = Math.atan(tan);
				if (handles1[j][i] == null) {
					x = (int) (origin.x + pixelX * sp[i].knot
							- hanlen * Math.cos(angle));
					y = (int) (origin.y - pixelY * sp[i].value
							+ hanlen * Math.sin(angle));
					// A 5x5 square centred on the handle end, spanning x-2 to x+2.
					handles1[j][i] = new Rectangle(x - 2, y - 2, 5, 5);
				}
				if (handles2[j][i] == null) {
					tan = (sp[i].ctrl2yoff * pixelY) / (sp[i].ctrl2xoff * pixelX);
					angle = Math.atan(tan);

					x = (int) (origin.x + pixelX * sp[i].knot
							+ hanlen * Math.cos(angle));
					y = (int) (origin.y - pixelY * sp[i].value
							- hanlen * Math.sin(angle));
					handles2[j][i] = new Rectangle(x - 2, y - 2, 5, 5);
				}
			}
		}
		// Spans the extremes of knots and values over all curves in data units; showAll frames
		// this box.
		allRec.setRect(minx, miny, maxx - minx, maxy - miny);

		// With exactly one curve selected in the tree, curveIndex follows that curve's position in
		// curves, so key insertion and drags target it.
		if (treePanel.selCurve.size() == 1) {
			for (int i = 0; i < curves.size(); i++) {
				if (getCurve(i).equals(treePanel.selCurve.get(0))) {
					curveIndex = i;
					break;
				}
			}
		}
	}

	public void updateControlPoint(int index, BezierPoint sp) {
	}

	/**
	 * Samples the curve at ptNum+1 evenly spaced normalised times from 0 to 1 and maps each time
	 * to the knot minknot + time × duration. A 600-pixel-wide panel gives 120 segments. Pixel
	 * coordinates are truncated to int, and the path is only valid for the current origin and
	 * scales, which is why data.updated forces a rebuild.
	 */
	public GeneralPath createPath(BezierCurve csc) {
		double maxknot = csc.getMaxKnot();
		double minknot = csc.getMinKnot();
		double duration = maxknot - minknot;
		double time = 0.0;

		GeneralPath path = new GeneralPath();
		int ptNum = getWidth() / 5;

		int x, y;
		double val;
		double p1, p2;

		for (int i = 0; i <= ptNum; i++) {
			time = (double) i / (double) ptNum;
			val = csc.calcValueAlpha(time);

			if (i == 0) {
				x = (int) (origin.x + pixelX * (minknot + time * duration));
				y = (int) (origin.y - pixelY * val);
				p1 = x;
				p2 = y;
				path.moveTo((float) p1, (float) p2);
			} else {
				x = (int) (origin.x + pixelX * (minknot + time * duration));
				y = (int) (origin.y - pixelY * val);
				p1 = x;
				p2 = y;

				path.lineTo((float) p1, (float) p2);
			}
		}
		return path;
	}

	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The hit rectangles are rebuilt before anything is drawn, so the handle and key drawing
		// below and the next mouse event use positions that match this frame.
		updateControlPoints();

		// drawAxis fills the background and recomputes pixelX and pixelY, so it must come before
		// the curves.
		drawAxis(g);
		drawPlayTime(g);

		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		GeneralPath path;
		for (int i = 0; i < curves.size(); i++) {
			TreeNodeAnimCurve c = getCurve(i);
			g.setColor(c.color);
			if (c.visible) {
				path = c.path;
				// A missing path, or a curve flagged by adjustSize, zooming or data edits, gets
				// its path rebuilt and the flag cleared, so the path is resampled only when
				// needed.
				if (path == null || c.data.updated) {
					path = createPath(c.data);
					c.path = path;
					c.data.updated = false;
				}

				// Curves selected in the tree are drawn white instead of their own colour.
				if (treePanel.selCurve.contains(c)) {
					g.setColor(Color.WHITE);
				}
				drawLine(g, path, c.pathScaleX, c.pathScaleY);
			}
		}
		// Handles are drawn before keys so the key squares sit on top of the handle lines; neither
		// is drawn during a zoom drag.
		if (!zooming) {
			drawHandles(g);
			drawCtrlPoints(g);
		}

		if (selRec != null) {
			// The stroke is saved and restored so the dashed 3-on, 3-off pattern affects only the
			// rubber band.
			Stroke s = g2.getStroke();

			//破線部分の長さ、間隔の設定
			float dashPattern[] = { 3, 3 };
			g2.setColor(Color.BLACK);
			g2.setStroke(
					new BasicStroke(
							1,
							BasicStroke.CAP_BUTT,
							BasicStroke.JOIN_MITER,
							10.0f,
							dashPattern,
							0.0f));
			g2.draw(selRec);
			g2.setStroke(s);
		}
	}

	/**
	 * Grows panelSize to the viewport extent when the viewport is larger, but never shrinks it. It
	 * then derives the pixel scales and flags every curve for a path rebuild.
	 */
	public synchronized void adjustSize() {
		Dimension ext = vp.getExtentSize();
		if (ext.width > panelSize.width || ext.height > panelSize.height) {
			panelSize.setSize(vp.getExtentSize());
			origin = new Point(panelSize.width / 12, panelSize.height / 2);
			// baseOrigin only moves outward, to the largest origin seen.
			if (origin.x > baseOrigin.x || origin.y > baseOrigin.y)
				baseOrigin = new Point(origin);
		}
		minSize.setSize(vp.getExtentSize());
		//パスの拡大縮小に使うパラメータ
		double s1 = (double) origin.x / (double) baseOrigin.x;
		double s2 = (double) origin.y / (double) baseOrigin.y;

		// Integer pixels per grid interval. For example, width 600 with origin.x 50 and 10
		// intervals gives 55, so pixelX = 55 / 0.5 = 110 pixels per time unit. Height 400 with 5
		// intervals gives 40, so pixelY = 40 / 20 = 2.
		int xnum =
				((panelSize.width - origin.x) / (int) Math.ceil(maxX / scaleX));
		int ynum = panelSize.height / 2 / (int) Math.ceil(maxY / scaleY);

		pixelX = xnum / scaleX;
		pixelY = ynum / scaleY;

		// Every curve gets the new origin ratio and is flagged so the next paint resamples its
		// path at the new scale.
		for (int i = 0; i < curves.size(); i++) {
			TreeNodeAnimCurve c = getCurve(i);
			c.pathScaleX = s1;
			c.pathScaleY = s2;
			c.data.updated = true;
		}

		repaint();
	}

	/**
	 * Widens maxX and maxY so the new curve fits, and resizes only when one of them grew.
	 */
	public void addCurve(TreeNodeAnimCurve curve) {
		super.addCurve(curve);
		double mk = curve.data.getMaxKnot();
		double maxv = curve.data.getMaxValue();
		double minv = curve.data.getMinValue();

		boolean maxChanged = false;
		if (mk > maxX) {
			// The integer division drops the fraction. A max knot of 7.36 gives (int) 73.6 = 73,
			// then 73 / 10 = 7, plus 1 = 8.
			maxX = (int) (mk * 10.0) / 10 + 1;
			maxChanged = true;
		}
		if (maxv > maxY) {
			// A max value of 123.456 gives 12345 / 100 = 123, plus 10 = 133.
			maxY = (int) (maxv * 100.0) / 100 + 10;
			maxChanged = true;
		}
		// Values below the axis use the same cap, so a minimum of -150 makes maxY 160.
		if (-minv > maxY) {
			maxY = (int) (-minv * 100.0) / 100 + 10;
			maxChanged = true;
		}
		if (maxChanged) {
			adjustSize();
		}
	}

	/**
	 * Works in three passes: collect the distinct curves of the selected keys, count the selected
	 * keys per curve, then delete. If any curve would keep fewer than 2 keys, it shows an error
	 * and deletes nothing. For example, selecting 2 keys of a 3-key curve leaves 1 and is refused.
	 */
	public void deleteSelectedPoint() {
		ArrayList ar = new ArrayList();

		//削除は１曲線につき２ポイント以上残さなければならないから
		//ここでチェック
		Iterator iter = selectedKeys.iterator();
		while (iter.hasNext()) {
			BezierPoint sp = (BezierPoint) iter.next();
			BezierCurve csc = sp.getBCurve();
			if (!ar.contains(csc)) {
				ar.add(csc);
			}
		}
		//各カーブごとに削除しようとするポイントの数を数える
		int[] count = new int[ar.size()];
		iter = selectedKeys.iterator();
		while (iter.hasNext()) {
			BezierPoint sp = (BezierPoint) iter.next();
			BezierCurve csc = sp.getBCurve();
			count[ar.indexOf(csc)]++;
		}
		for (int i = 0; i < ar.size(); i++) {
			BezierCurve csc = (BezierCurve) ar.get(i);
			if (csc.getNumKeyframe() - count[i] < 2) {
				JOptionPane.showMessageDialog(
						this,
						"キーフレーム数が２2つより少なくなるので削除できません",
						"エラー",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		//データの削除
		iter = selectedKeys.iterator();
		while (iter.hasNext()) {
			BezierPoint sp = (BezierPoint) iter.next();
			BezierCurve csc = sp.getBCurve();
			// Points are removed by knot value; inserts and drags keep knots distinct within a
			// curve by adding 0.01 on a collision.
			csc.deletePoint(sp.knot);
		}
		// The selection is emptied before the curves are recomputed; each affected curve is
		// recomputed only once.
		selectedKeys.clear();

		//カーブの更新
		for (int i = 0; i < ar.size(); i++) {
			BezierCurve csc = (BezierCurve) ar.get(i);
			csc.updateCurve(false);
		}

		updateControlPoints();
		ctrlPanel.updateField(getSelectedKeys());
		repaint();
	}

	protected void drawPlayTime(Graphics g) {
		// Nothing is drawn while the play time is exactly zero.
		if (playTime == 0.0f)
			return;

		// Recomputes pixelX as adjustSize does, so the marker lines up with the grid.
		int xnum =
				((panelSize.width - origin.x) / (int) Math.ceil(maxX / scaleX));
		pixelX = xnum / scaleX;

		g.setColor(Color.DARK_GRAY);
		int x = (int) (origin.x + playTime * pixelX);
		g.drawLine(x, 0, x, panelSize.height);
		g.setColor(Color.BLACK);

		Font f = g.getFont();
		g.setFont(new Font(f.getName(), f.getStyle(), 10));
		FontMetrics fm = g.getFontMetrics();

		String str = Utils.doubleToString(playTime, 1);
		int wid = (fm.stringWidth(str) / 2) - 1;
		g.drawString(str, x - wid, panelSize.height - 19);
	}

	/**
	 * Fills the background, recomputes the pixel scales, draws the thinned grid and both axes,
	 * then labels them.
	 */
	private void drawAxis(Graphics g) {
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, panelSize.width, panelSize.height);

		g.setColor(Color.BLACK);
		//unit of the axies
		int xnum =
				(int) (((double) panelSize.width - origin.x)
						/ Math.ceil(maxX / scaleX));
		int ynum =
				(int) ((panelSize.height / 2)
						/ Math.ceil(maxY / scaleY));

		// Pixels per interval is clamped to at least 1, so the grid loops advance and 50 / xnum
		// below cannot divide by zero.
		if (xnum == 0)
			xnum = 1;
		if (ynum == 0)
			ynum = 1;

		pixelX = xnum / scaleX;
		pixelY = ynum / scaleY;

		g.setColor(Color.GRAY);
		int i = 0;
		// Only every skipNum-th grid line is drawn. For example, xnum 20 gives skipNumX 2 and a
		// line every 40 pixels; xnum of 50 or more draws every interval.
		int skipNumX = 50 / xnum;
		int skipNumY = 50 / ynum;
		if (skipNumX < 1)
			skipNumX = 1;
		if (skipNumY < 1)
			skipNumY = 1;
		for (i = 0; origin.x + i * xnum < panelSize.width; i = i + skipNumX) {
			g.drawLine(
					origin.x + i * xnum,
					0,
					origin.x + i * xnum,
					panelSize.height);
		}
		// Horizontal lines are drawn in pairs mirrored about the x axis; the loop bound checks
		// only the lower line, which works because the origin sits at half the height.
		for (i = 0; origin.y + i * ynum < panelSize.height; i = i + skipNumY) {
			g.drawLine(
					0,
					origin.y + i * ynum,
					panelSize.width,
					origin.y + i * ynum);
			g.drawLine(
					0,
					origin.y - i * ynum,
					panelSize.width,
					origin.y - i * ynum);
		}
		g.setColor(Color.BLACK);
		g.drawLine(0, origin.y, panelSize.width, origin.y);
		g.drawLine(origin.x, 0, origin.x, panelSize.height);

		//Draw digits of the axis
		i = 0;
		Font f = g.getFont();
		g.setFont(new Font(f.getName(), f.getStyle(), 10));
		FontMetrics fm = g.getFontMetrics();

		int pos;

		while ((pos = origin.x + i * xnum) < panelSize.width) {
			String str = Double.toString(i * scaleX);
			int wid = (fm.stringWidth(str) / 2) - 1;

			// X labels are placed 3 pixels above the bottom of the visible viewport, so they stay
			// in view while scrolling.
			g.drawString(
					str,
					pos - wid,
					vp.getExtentSize().height + vp.getViewPosition().y - 3);

			i = i + skipNumX;
		}

		i = 0;
		// Y labels are pinned to the left edge of the visible viewport, 3 pixels in.
		int vpx = vp.getViewPosition().x;
		while (origin.y + i * ynum < panelSize.height) {
			String str = Double.toString(i * scaleY);
			g.drawString(str, vpx + 3, origin.y - i * ynum + 3);

			// The mirrored label below the axis gets a minus sign, except at zero.
			if (!str.equals("0.0")) {
				str = "-" + str;
				g.drawString(str, vpx + 3, origin.y + i * ynum + 3);
			}
			i = i + skipNumY;
		}
	}

	//与えられたカーブを渡されたグラフィックスに描画する
	private void drawLine(Graphics g, BezierCurve csc) {
		double maxknot = csc.getMaxKnot();
		double minknot = csc.getMinKnot();
		double duration = maxknot - minknot;
		double time = 0.0;

		GeneralPath path = new GeneralPath();
		int ptNum = 150;
		for (int i = 0; i <= ptNum; i++) {
			time = (double) i / (double) ptNum;
			double val = csc.calcValueAlpha(time);
			if (i == 0) {
				path.moveTo(
						(float) (origin.x + (minknot + time * duration) * pixelX),
						(float) (origin.y - val * pixelY));
			} else {
				path.lineTo(
						(float) (origin.x + (minknot + time * duration) * pixelX),
						(float) (origin.y - val * pixelY));
			}
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setStroke(new BasicStroke(1.5f));
		g2.draw(path);
	}

	//与えられたカーブを渡されたグラフィックスに描画する
	private void drawLine(
			Graphics g,
			GeneralPath path,
			double scaleX,
			double scaleY) {
		// Draws the cached pixel path with a 1-pixel stroke in the colour already set on g.
		Graphics2D g2 = (Graphics2D) g;

		g2.setStroke(new BasicStroke(1f));
		g2.draw(path);
	}

	// Draw all control points of the curves
	//コントロールポイントの描画
	private void drawCtrlPoints(Graphics g) {
		// The rectangles are null until updateControlPoints has run.
		if (ctrlPoints == null)
			return;

		Graphics2D g2 = (Graphics2D) g;
		for (int i = 0; i < ctrlPoints.length; i++) {
			g2.setColor(Color.BLACK);
			if (getCurve(i).visible) {
				BezierCurve bc = getCurve(i).data;
				for (int j = 0; j < ctrlPoints[i].length; j++) {
					// Selected keys are yellow and others black, for visible curves only. Index j
					// matches getCtrlPoints only while the curve's key count is unchanged since
					// the last updateControlPoints.
					if (selectedKeys.contains(bc.getCtrlPoints()[j])) {
						g2.setColor(Color.YELLOW);
					} else {
						g2.setColor(Color.BLACK);
					}
					g2.fill(ctrlPoints[i][j]);
				}
			}
		}
	}

	//ハンドルの描画
	private void drawHandles(Graphics g) {
		// Handles are drawn only for selected keys on visible curves.
		if (ctrlPoints == null)
			return;

		Graphics2D g2 = (Graphics2D) g;

		BezierCurve bc;
		for (int i = 0; i < ctrlPoints.length; i++) {
			if (getCurve(i).visible) {
				bc = getCurve(i).data;
				for (int j = 0; j < ctrlPoints[i].length; j++) {
					if (selectedKeys.contains(bc.getCtrlPoints()[j])) {
						// The handle being dragged is bright green and the rest are orange.
						if (curveIndex == i
								&& handleIndex == j
								&& isPressedOnHandle1) {
							g2.setColor(Color.GREEN.brighter().brighter());
						} else {
							g2.setColor(Color.ORANGE);
						}

						// The line joins the handle centre (corner + 2) to the key centre (corner
						// + 3).
						g2.drawLine(
								(int) handles1[i][j].getX() + 2,
								(int) handles1[i][j].getY() + 2,
								(int) ctrlPoints[i][j].getX() + 3,
								(int) ctrlPoints[i][j].getY() + 3);
						// With weighted tangents, a locked weight shows a filled circle and an
						// unlocked one an outlined square; unweighted tangents show a filled
						// square.
						if (bc.weightedTangent) {
							if (bc.getCtrlPoints()[j].lockWeight) {
								Ellipse2D.Double el =
										new Ellipse2D.Double(
												handles1[i][j].getX(),
												handles1[i][j].getY(),
												handles1[i][j].getWidth(),
												handles1[i][j].getHeight());
								g2.fill(el);
							} else {
								g2.draw(handles1[i][j]);
							}
						} else {
							g2.fill(handles1[i][j]);
						}

						if (curveIndex == i
								&& handleIndex == j
								&& isPressedOnHandle2) {
							g2.setColor(Color.GREEN.brighter().brighter());
						} else {
							g2.setColor(Color.ORANGE);
						}

						g2.drawLine(
								(int) handles2[i][j].getX() + 2,
								(int) handles2[i][j].getY() + 2,
								(int) ctrlPoints[i][j].getX() + 3,
								(int) ctrlPoints[i][j].getY() + 3);
						if (bc.weightedTangent) {
							if (bc.getCtrlPoints()[j].lockWeight) {
								Ellipse2D.Double el =
										new Ellipse2D.Double(
												handles2[i][j].getX(),
												handles2[i][j].getY(),
												handles2[i][j].getWidth(),
												handles2[i][j].getHeight());
								g2.fill(el);
							} else {
								g2.draw(handles2[i][j]);
							}
						} else {
							g2.fill(handles2[i][j]);
						}
					}
				}
			}
		}
	}

	//右クリックされたときにでるポップアップメニュー
	private JPopupMenu createPopupMenu() {
		JPopupMenu pop = new JPopupMenu();

		JMenuItem deleteItem = new JMenuItem("Delete");
		pop.add(deleteItem);
		// actionPerformed matches on the name "DEL", so the name and that check must change
		// together.
		deleteItem.setName("DEL");
		deleteItem.addActionListener(this);

		return pop;
	}

	//以下マウスイベント処理
	Point pressedPoint = null;
	/**
	 * Panel size at the press or at the last zoom step; each step's ratio is measured from it.
	 */
	Dimension prevSize = null;
	Point prevOrigin = null;
	double prevratio = 1.0;
	/**
	 * True from a middle press or a shift+right press until release; handles and keys are hidden
	 * meanwhile.
	 */
	boolean zooming = false;

	boolean isPressedOnPoint = false;
	/**
	 * Viewport position at the press or last step, used to express the current mouse point in the
	 * press-time frame, since scrolling moves the panel under the mouse.
	 */
	Point prevViewPos = null;

	boolean isPressedOnHandle1 = false;
	boolean isPressedOnHandle2 = false;
	/**
	 * Key index of the grabbed handle within curve curveIndex.
	 */
	int handleIndex = -1;
	/**
	 * Index into curves of the curve being edited; -1 until a selection sets it.
	 */
	int curveIndex = -1;

	//マウスがプレスされたら
	public void mousePressed(MouseEvent me) {
		// The press point is stored for every button; later click and drag handling measures from
		// it.
		pressedPoint = me.getPoint();
		// A middle or right press starts a zoom (middle, or right with shift) or a pan (plain
		// right) and records the size and view position as the baseline.
		if ((me.getModifiers() & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK
				|| (me.getModifiers() & MouseEvent.BUTTON3_MASK)
						== MouseEvent.BUTTON3_MASK) {
			if (me.isShiftDown()
					|| (me.getModifiers() & MouseEvent.BUTTON2_MASK)
							== MouseEvent.BUTTON2_MASK) {
				zooming = true;
			}
			prevSize = new Dimension(panelSize);
			prevViewPos = vp.getViewPosition();
		}

		if ((me.getModifiers() & MouseEvent.BUTTON1_MASK)
				== MouseEvent.BUTTON1_MASK) {
			// In select mode without ctrl, a press on an already selected key arms a key drag and
			// returns early. A press on a handle of a selected key arms a handle drag, leaving
			// curveIndex as the earlier selection set it. Anything else clears the key and tree
			// selections.
			if (!addMode && !me.isControlDown()) {
				if (ctrlPoints != null) {
					boolean found = false;

					for (int i = 0; i < ctrlPoints.length; i++) {
						BezierCurve bc = getCurve(i).data;
						for (int j = 0; j < ctrlPoints[i].length; j++) {
							// The break leaves only the inner loop, so later curves are still
							// scanned.
							if (ctrlPoints[i][j].contains(pressedPoint)) {
								if (selectedKeys.contains(
										bc.getCtrlPoints()[j])) {
									isPressedOnHandle1 = false;
									isPressedOnHandle2 = false;
									found = true;
									break;
								}
							}
						}
					}
					if (!found) {
						isPressedOnPoint = false;
						boolean find = false;

						findPoint : {
							for (int i = 0; i < ctrlPoints.length; i++) {
								BezierCurve bc = getCurve(i).data;
								for (int j = 0;
										j < ctrlPoints[i].length;
										j++) {
									if (selectedKeys.contains(
											bc.getCtrlPoints()[j])) {
										if (handles1[i][j]
												.contains(pressedPoint)) {
											isPressedOnHandle1 = true;
											isPressedOnHandle2 = false;
											handleIndex = j;
											find = true;
											break findPoint;
										} else if (
												handles2[i][j]
														.contains(pressedPoint)) {
											isPressedOnHandle2 = true;
											isPressedOnHandle1 = false;
											handleIndex = j;
											find = true;
											break findPoint;
										}
									}
								}
							}
						}
						if (!find) {
							isPressedOnHandle1 = false;
							isPressedOnHandle2 = false;
							selectedKeys.clear();
							treePanel.clearSelectedCurve();
							repaint();
						}
					} else {
						//選択済みのキーが押された
						isPressedOnPoint = true;
						isPressedOnHandle1 = false;
						isPressedOnHandle2 = false;
						return;
					}
				}
			}

			// Refreshes the control panel fields for the current selection after a left press.
			ctrlPanel.updateField(getSelectedKeys());
			repaint();
		}
	}

	//マウスが放されたとき
	public void mouseReleased(MouseEvent me) {
		// Releasing the middle or right button ends zooming and repaints the viewport so handles
		// come back.
		if ((me.getModifiers() & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK
				|| (me.getModifiers() & MouseEvent.BUTTON3_MASK)
						== MouseEvent.BUTTON3_MASK) {
			zooming = false;
			repaint();
			vp.repaint();
		}

		if ((me.getModifiers() & MouseEvent.BUTTON1_MASK)
				== MouseEvent.BUTTON1_MASK) {
			if (ctrlPoints != null) {
				if (!me.isControlDown() && ctrlPoints != null) {
					boolean found = false;

					for (int i = 0; i < ctrlPoints.length; i++) {
						BezierCurve bc = getCurve(i).data;
						for (int j = 0; j < ctrlPoints[i].length; j++) {
							if (ctrlPoints[i][j].contains(me.getPoint())) {
								if (selectedKeys.contains(
										bc.getCtrlPoints()[j])) {
									found = true;
									break;
								}
							}
						}
					}
				}
				// Adds every key on a visible curve whose whole rectangle lies inside the rubber
				// band to the existing selection, and adds its curve to the tree selection.
				// curveIndex follows the first key added into an empty selection.
				if (selRec != null) {
					for (int i = 0; i < ctrlPoints.length; i++) {
						for (int j = 0; j < ctrlPoints[i].length; j++) {
							if (selRec.contains(ctrlPoints[i][j])) {
								if (getCurve(i).visible) {
									selectedKeys.add(
											getCurve(i).data.getCtrlPoints()[j]);
									treePanel.addSelectedCurve(getCurve(i));
									if (selectedKeys.size() == 1)
										curveIndex = i;
								}
							}
						}
					}
					if (selectedKeys.size() == 1) {
						ctrlPanel.updateField(getSelectedKeys());
					}
				}
			}
			selRec = null;
		}

		// Rebuilds the hit rectangles for every release, since a zoom or drag may have changed the
		// scale or the keys.
		updateControlPoints();
		repaint();
	}

	//マウスがクリックされたら
	public void mouseClicked(MouseEvent me) {
		if (ctrlPoints != null) {
			// A right click on a key adds it to the selection, first clearing the selection unless
			// ctrl is held or the key was already selected. The delete popup opens only when
			// something is selected.
			if ((me.getModifiers() & MouseEvent.BUTTON3_MASK)
					== MouseEvent.BUTTON3_MASK) {
				//右クリックされたコントロールポイントを選択に加える
				for (int i = 0; i < ctrlPoints.length; i++) {
					for (int j = 0; j < ctrlPoints[i].length; j++) {
						if (ctrlPoints[i][j].contains(me.getPoint())) {
							if (!me.isControlDown()
									&& !selectedKeys.contains(
											getCurve(i).data.getCtrlPoints()[j])) {
								selectedKeys.clear();
							}
							if (!selectedKeys.contains(
									getCurve(i).data.getCtrlPoints()[j])) {
								selectedKeys.add(
										getCurve(i).data.getCtrlPoints()[j]);
							}
							break;
						}
					}
				}
				if (selectedKeys.size() > 0) {
					JPopupMenu pop = createPopupMenu();
					pop.show(me.getComponent(), me.getX(), me.getY());
				}
			}
		}

		if ((me.getModifiers() & MouseEvent.BUTTON1_MASK)
				== MouseEvent.BUTTON1_MASK) {
			// A left click in select mode selects the key under the cursor (ctrl adds to the
			// selection). Failing that, it tests the handles of selected keys at the press point,
			// and failing that, the curves themselves.
			if (!addMode) {
				if (ctrlPoints != null) {
					isPressedOnPoint = false;

					for (int i = 0; i < ctrlPoints.length; i++) {
						for (int j = 0; j < ctrlPoints[i].length; j++) {
							if (ctrlPoints[i][j].contains(me.getPoint())) {
								if (!me.isControlDown()) {
									selectedKeys.clear();
									ctrlPanel.tp.clearSelectedCurve();
								}
								selectedKeys.add(
										getCurve(i).data.getCtrlPoints()[j]);
								treePanel.addSelectedCurve(getCurve(i));
								curveIndex = i;

								isPressedOnPoint = true;
								break;
							}
						}
					}
					if (!isPressedOnPoint) {
						//キーが選択されていない場合は
						//ハンドルが選択されるかもしれない
						for (int i = 0; i < ctrlPoints.length; i++) {
							BezierCurve bc = getCurve(i).data;
							for (int j = 0; j < ctrlPoints[i].length; j++) {
								if (selectedKeys.contains(
										bc.getCtrlPoints()[j])) {
									if (handles1[i][j]
											.contains(pressedPoint)) {
										isPressedOnHandle1 = true;
										isPressedOnHandle2 = false;
										handleIndex = j;

										selectedKeys.clear();
										selectedKeys.add(bc.getCtrlPoints()[j]);
										break;
									} else if (
											handles2[i][j]
													.contains(pressedPoint)) {
										isPressedOnHandle2 = true;
										isPressedOnHandle1 = false;
										handleIndex = j;
										selectedKeys.clear();
										selectedKeys.add(bc.getCtrlPoints()[j]);
										break;
									}
								}
							}
						}
						//キーもハンドルも選択されなかったら曲線の選択を試みる
						if (!isPressedOnHandle1 && !isPressedOnHandle2) {
							// A 5x5 box around the press point is tested against each visible
							// curve's path with the even-odd rule. A hit selects all of that
							// curve's keys and the curve in the tree.
							Rectangle r = new Rectangle();
							boolean found = false;
							r.x = pressedPoint.x - 2;
							r.y = pressedPoint.y - 2;
							r.width = 5;
							r.height = 5;

							for (int i = 0; i < curves.size(); i++) {
								TreeNodeAnimCurve c = getCurve(i);
								GeneralPath path = (GeneralPath) c.path.clone();
								path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
								if (path.intersects(r) && c.visible) {
									BezierPoint[] bp = c.data.getCtrlPoints();
									selectedKeys.clear();
									for (int j = 0; j < bp.length; j++) {
										selectedKeys.add(bp[j]);
									}
									curveIndex = i;
									treePanel.setSelectedCurve(c);

									found = true;
									break;
								}
							}

							if (!found) {
								setSelectedCurve(null);
								ctrlPanel.tp.clearSelectedCurve();
							}
						}
					}
				} else {
					// This branch runs only while no hit rectangles exist. Each cached path is
					// mapped as (p + baseOrigin) × pathScale before the hit test, and a hit
					// selects only the curve in the tree.
					Rectangle r = new Rectangle();
					boolean found = false;

					r.x = pressedPoint.x - 2;
					r.y = pressedPoint.y - 2;
					r.width = 5;
					r.height = 5;

					for (int i = 0; i < curves.size(); i++) {
						TreeNodeAnimCurve c = getCurve(i);
						GeneralPath path = (GeneralPath) c.path.clone();

						AffineTransform at = new AffineTransform();
						at.setToScale(c.pathScaleX, c.pathScaleY);
						at.translate(baseOrigin.x, baseOrigin.y);

						path.transform(at);
						path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
						if (path.intersects(r) && c.visible) {
							treePanel.setSelectedCurve(c);

							found = true;
							break;
						}
					}

					if (!found) {
						treePanel.clearSelectedCurve();
					}
				}
			} else {
				Point pt = me.getPoint();
				// Inverts the data-to-pixel mapping. With origin (50, 200), pixelX 110 and pixelY
				// 2, a click at (160, 150) gives time 1.0 and value 25.
				double time = (pt.x - origin.x) / pixelX;
				double value = -(pt.y - origin.y) / pixelY;
				// A key is inserted only when exactly one curve is selected in the tree, and it
				// goes into curve curveIndex. A knot already in use is shifted by 0.01 so knots
				// stay distinct.
				if (treePanel.selCurve.size() == 1) {

					BezierCurve csc = getCurve(curveIndex).data;

					BezierPoint sp;
					if (csc.getPoint(time) != null) {
						sp = new BezierPoint(time + 0.01f, value);
					} else {
						sp = new BezierPoint(time, value);
					}

					csc.addPoint(sp);
					csc.updateCurve(false);

					selectedKeys.clear();
					selectedKeys.add(sp);

					updateControlPoints();
					ctrlPanel.updateField(getSelectedKeys());
				}
			}
		}

		ctrlPanel.updateField(getSelectedKeys());
		repaint();
	}

	//マウスが領域をはずれたとき
	public void mouseExited(MouseEvent me) {
	}

	//マウスが領域に入ったとき
	public void mouseEntered(MouseEvent me) {
	}

	public void mouseMoved(MouseEvent me) {
	}

	//マウスがドラッグされたら
	public synchronized void mouseDragged(MouseEvent me) {
		Point currentPoint = me.getPoint();
		Point vpos = vp.getViewPosition();

		if ((me.getModifiers() & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK
				|| (me.getModifiers() & MouseEvent.BUTTON3_MASK)
						== MouseEvent.BUTTON3_MASK) {

			if (me.isShiftDown()
					|| (me.getModifiers() & MouseEvent.BUTTON2_MASK)
							== MouseEvent.BUTTON2_MASK) {
				// Distance from the press point to the current point, corrected for scrolling
				// since the previous step. Dragging left or up gives positive values and enlarges
				// the panel.
				int distX =
						pressedPoint.x
								- (currentPoint.x + prevViewPos.x - vpos.x);
				int distY =
						pressedPoint.y
								- (currentPoint.y + prevViewPos.y - vpos.y);

				if (distX == 0 && distY == 0)
					return;

				// Each step scales the baseline by 1 + distance/100, so a 20-pixel drag left makes
				// the width 1.2 times as large. The compound assignment truncates to int.
				double ratioX = distX / 100f;
				double ratioY = distY / 100f;
				Dimension newdi = new Dimension(prevSize);
				newdi.height *= (1 + ratioY);
				newdi.width *= (1 + ratioX);
				//縮小しすぎないように対処
				if (Math.abs(distY) >= 2) {
					// Shrinking below minSize clamps the panel there. The first time, it remembers
					// maxY; later steps widen maxY and baseOrigin.y by 10% to show more range in
					// the same pixels.
					if (newdi.height < minSize.height) {
						newdi.height = minSize.height;
						if (!zoomOutY) {
							zoomOutY = true;
							origY = maxY;
						} else {
							maxY *= 1.1;
							baseOrigin.y *= 1.1;
						}
					} else {
						// Growing while zoomed out keeps the minimum size and narrows maxY by 10%
						// per step, until it gets back to the remembered value and zoom-out mode
						// ends.
						if (zoomOutY) {
							newdi.height = minSize.height;
							maxY /= 1.1;
							baseOrigin.y /= 1.1;

							if (maxY < origY) {
								maxY = origY;
								zoomOutY = false;
							}
						}
					}
				} else {
					// A change under 2 pixels leaves this axis at its previous size.
					newdi.height = prevSize.height;
				}

				if (Math.abs(distX) >= 2) {
					if (newdi.width < minSize.width) {
						newdi.width = minSize.width;
						if (!zoomOutX) {
							zoomOutX = true;
							origX = maxX;
						} else {
							maxX *= 1.1;
							baseOrigin.x *= 1.1;
						}
					} else {
						if (zoomOutX) {
							newdi.width = minSize.width;
							maxX /= 1.1;
							baseOrigin.x /= 1.1;
							if (maxX < origX) {
								maxX = origX;
								zoomOutX = false;
							}
						}
					}
				} else {
					newdi.width = prevSize.width;
				}
				// Re-centres the origin for the new size and scrolls by half the growth to keep
				// the view centre roughly still.
				panelSize.setSize(newdi);
				origin.x = newdi.width / 12;
				origin.y = newdi.height / 2;

				setSize(newdi);
				scrollViewport(
						(newdi.width - prevSize.width) / 2,
						(newdi.height - prevSize.height) / 2);

				//パスの拡大縮小に使うパラメータ
				double s1 = (double) origin.x / (double) baseOrigin.x;
				// Updates every curve's path scale and flags it for a rebuild at the new size.
				double s2 = (double) origin.y / (double) baseOrigin.y;
				for (int i = 0; i < curves.size(); i++) {
					getCurve(i).pathScaleX = s1;
					getCurve(i).pathScaleY = s2;
					getCurve(i).data.updated = true;
				}

				// The baseline moves to this step, so each event zooms relative to the previous
				// one.
				prevSize.setSize(newdi);
				pressedPoint = new Point(currentPoint);
				prevViewPos.setLocation(vpos);
			} else {
				// After more than 4 pixels of movement, the view scrolls by twice the mouse motion
				// in the opposite direction. For example, dragging 10 pixels right scrolls 20
				// pixels left.
				if (currentPoint.distance(pressedPoint) > 4) {
					int x =
							-2
									* ((currentPoint.x + prevViewPos.x - vpos.x)
											- pressedPoint.x);
					int y =
							-2
									* ((currentPoint.y + prevViewPos.y - vpos.y)
											- pressedPoint.y);
					int newx = vp.getViewPosition().x + x;
					int newy = vp.getViewPosition().y + y;

					Dimension vpsize = vp.getSize();
					// Scrolling past the right edge widens the panel and extends maxX by one grid
					// step.
					if (newx + vpsize.width > panelSize.width) {
						//表示範囲の右端を越えたら目盛り１つ分広げる
						panelSize.width +=
								(int) (1.0909090909090908 * pixelX * scaleX);
						maxX += scaleX;

						origin.x = panelSize.width / 12;

						setSize(panelSize);
						adjustSize();
					}
					// Scrolling past the bottom or above the top adds two grid steps of height and
					// one step to maxY. The half-height origin therefore moves down about one
					// step, and an upward scroll is shortened by one step to compensate.
					if (newy + vpsize.height > panelSize.height || newy < 0) {
						panelSize.height += (int) (pixelY * scaleY * (1 / 0.5f));
						maxY += scaleY;

						origin.y = panelSize.height / 2;

						setSize(panelSize);
						adjustSize();

						if (y < 0) {
							y += (int) (pixelY * scaleY);
						}
					}

					scrollViewport(x, y);
					pressedPoint = new Point(currentPoint);
					prevViewPos.setLocation(vpos);
				}
			}
		}

		if ((me.getModifiers() & MouseEvent.BUTTON1_MASK)
				== MouseEvent.BUTTON1_MASK) {
			// A handle drag needs exactly one selected key and either the first handle armed, or
			// the second armed and moved more than 2 pixels.
			if (selectedKeys.size() == 1
					&& (isPressedOnHandle1
							|| (isPressedOnHandle2
									&& me.getPoint().distance(pressedPoint)
											> 2))) {
				Point pt = me.getPoint();

				//ctrlPointが変わるのでひとつ前の値を記録
				double oldtime = ((BezierPoint) selectedKeys.get(0)).knot;
				double x, y;
				x = y = 0;
				selectedCurve = getCurve(curveIndex);
				if (selectedCurve == null)
					return;
				BezierCurve csc = selectedCurve.data;

				// The key is removed before editing and added back at the end so the curve can
				// re-sort and recompute.
				BezierPoint sp1 = csc.deletePoint(oldtime);

				x = (pt.x - origin.x) / pixelX;
				y = -(pt.y - origin.y) / pixelY;

				double xlen = pt.x - (sp1.knot * pixelX + origin.x);
				double ylen = pt.y - (origin.y - sp1.value * pixelY);

				double h1x0 = ctrlPoints[curveIndex][handleIndex].getX();
				double h1y0 = ctrlPoints[curveIndex][handleIndex].getY();
				double h1x1 = handles1[curveIndex][handleIndex].getX();
				double h1y1 = handles1[curveIndex][handleIndex].getY();
				double h2x = handles2[curveIndex][handleIndex].getX();
				double h2y = handles2[curveIndex][handleIndex].getY();
				if (csc.weightedTangent) {
					if (!sp1.lockWeight) {
						// An unlocked weighted tangent takes its weight from the pixel distance
						// between key and mouse divided by 50, with a floor of 0.1. For example,
						// 100 pixels gives a weight of 2.0.
						double dist = Math.sqrt(xlen * xlen + ylen * ylen);
						sp1.weight = dist / DEFAULT_HANLEN;
						if (sp1.weight < 0.1) {
							sp1.weight = 0.1f;
						}
					}
				}
				// The new handle offset is taken in data units, relative to the key.
				xlen = x - sp1.knot;
				ylen = y - sp1.value;

				if (isPressedOnHandle1) {
					// ang is the signed angle between the dragged handle and the reversed opposite
					// handle in pixel space; the z of the cross product gives the sign.
					Vector3d v1 =
							new Vector3d(
									sp1.ctrl1xoff * pixelX,
									sp1.ctrl1yoff * pixelY,
									0.0);
					Vector3d v2 =
							new Vector3d(
									-sp1.ctrl2xoff * pixelX,
									-sp1.ctrl2yoff * pixelY,
									0.0);
					double ang = v1.angle(v2);
					Vector3d v3 = new Vector3d();
					v3.cross(v1, v2);
					if (v3.z < 0) {
						ang = -ang;
					}

					sp1.ctrl1xoff = xlen;
					// The incoming handle's x offset is forced negative so it stays left of the
					// key.
					if (sp1.ctrl1xoff > 0)
						sp1.ctrl1xoff = -0.05f;
					sp1.ctrl1yoff = ylen;

					// Unless the tangent is broken, the opposite handle is rebuilt as the new
					// handle rotated by ang and reversed. It keeps the same pixel length and the
					// same angle between the two; rotZ leaves the z component alone.
					if (!sp1.breakTangent) {
						//ハンドルの向きは維持
						Matrix3d mat = new Matrix3d();
						mat.rotZ(ang);

						Vector3d vec =
								new Vector3d(
										sp1.ctrl1xoff * pixelX,
										sp1.ctrl1yoff * pixelY,
										1);
						mat.transform(vec);
						sp1.ctrl2xoff = -vec.x / pixelX;
						sp1.ctrl2yoff = -vec.y / pixelY;
					}
				} else {
					Vector3d v1 =
							new Vector3d(
									sp1.ctrl2xoff * pixelX,
									sp1.ctrl2yoff * pixelY,
									0.0);
					Vector3d v2 =
							new Vector3d(
									-sp1.ctrl1xoff * pixelX,
									-sp1.ctrl1yoff * pixelY,
									0.0);
					double ang = v1.angle(v2);
					Vector3d v3 = new Vector3d();
					v3.cross(v1, v2);
					if (v3.z < 0) {
						ang = -ang;
					}

					sp1.ctrl2xoff = xlen;
					// The outgoing handle's x offset is forced non-negative so it stays right of
					// the key.
					if (sp1.ctrl2xoff < 0)
						sp1.ctrl2xoff = +0.05f;
					sp1.ctrl2yoff = ylen;
					if (!sp1.breakTangent) {

						Matrix3d mat = new Matrix3d();
						mat.rotZ(ang);

						Vector3d vec =
								new Vector3d(
										sp1.ctrl2xoff * pixelX,
										sp1.ctrl2yoff * pixelY,
										1);
						mat.transform(vec);
						sp1.ctrl1xoff = -vec.x / pixelX;
						sp1.ctrl1yoff = -vec.y / pixelY;
					}
				}

				csc.addPoint(sp1);
				csc.updateCurve(false);

				selectedKeys.clear();
				selectedKeys.add(sp1);

				updateControlPoints();
				selectedCurve.path = createPath(csc);

				// The reference point moves so the next event measures from here.
				pressedPoint = pt;
			} else if (selectedKeys.size() == 1 && isPressedOnPoint
					&& me.getPoint().distance(pressedPoint) > 2) {
				// A key drag moves the single selected key to the mouse in data units; a knot
				// collision is shifted by 0.01.
				Point pt = me.getPoint();

				double oldtime = ((BezierPoint) selectedKeys.get(0)).knot;
				double time = (pt.x - origin.x) / pixelX;
				double value = -(pt.y - origin.y) / pixelY;

				//Shiftキーが押されていたら時間の変更を行わない
				if (me.isShiftDown()) {
					// With shift held only the value changes and the time stays fixed.
					time = oldtime;
				}

				selectedCurve = getCurve(curveIndex);
				if (selectedCurve == null)
					return;
				BezierCurve csc = selectedCurve.data;

				BezierPoint sp1 = csc.deletePoint(oldtime);
				sp1.value = value;

				if (csc.getPoint(time) != null) {
					sp1.knot = time + 0.01f;
				} else {
					sp1.knot = time;
				}

				csc.addPoint(sp1);
				csc.updateCurve(false);

				selectedKeys.clear();
				selectedKeys.add(sp1);

				updateControlPoints();
				ctrlPanel.updateField(getSelectedKeys());
				selectedCurve.path = createPath(csc);

				pressedPoint = me.getPoint();
			} else {
				// Orders the rectangle's corners so width and height are positive whichever way
				// the drag goes. A drag exactly along one axis matches none of the four cases, so
				// the rectangle keeps its previous bounds.
				if (selRec == null) {
					selRec = new Rectangle();
					if (pressedPoint.x < currentPoint.x
							&& pressedPoint.y < currentPoint.y) {
						selRec.setRect(
								pressedPoint.x,
								pressedPoint.y,
								currentPoint.x - pressedPoint.x,
								currentPoint.y - pressedPoint.y);
					}
					if (pressedPoint.x > currentPoint.x
							&& pressedPoint.y < currentPoint.y) {
						selRec.setRect(
								currentPoint.x,
								pressedPoint.y,
								pressedPoint.x - currentPoint.x,
								currentPoint.y - pressedPoint.y);
					}
					if (pressedPoint.x < currentPoint.x
							&& pressedPoint.y > currentPoint.y) {
						selRec.setRect(
								pressedPoint.x,
								currentPoint.y,
								currentPoint.x - pressedPoint.x,
								pressedPoint.y - currentPoint.y);
					}
					if (pressedPoint.x > currentPoint.x
							&& pressedPoint.y > currentPoint.y) {
						selRec.setRect(
								currentPoint.x,
								currentPoint.y,
								pressedPoint.x - currentPoint.x,
								pressedPoint.y - currentPoint.y);
					}
				} else {
					if (pressedPoint.x < currentPoint.x
							&& pressedPoint.y < currentPoint.y) {
						selRec.setRect(
								pressedPoint.x,
								pressedPoint.y,
								currentPoint.x - pressedPoint.x,
								currentPoint.y - pressedPoint.y);
					}
					if (pressedPoint.x > currentPoint.x
							&& pressedPoint.y < currentPoint.y) {
						selRec.setRect(
								currentPoint.x,
								pressedPoint.y,
								pressedPoint.x - currentPoint.x,
								currentPoint.y - pressedPoint.y);
					}
					if (pressedPoint.x < currentPoint.x
							&& pressedPoint.y > currentPoint.y) {
						selRec.setRect(
								pressedPoint.x,
								currentPoint.y,
								currentPoint.x - pressedPoint.x,
								pressedPoint.y - currentPoint.y);
					}
					if (pressedPoint.x > currentPoint.x
							&& pressedPoint.y > currentPoint.y) {
						selRec.setRect(
								currentPoint.x,
								currentPoint.y,
								pressedPoint.x - currentPoint.x,
								pressedPoint.y - currentPoint.y);
					}
				}
			}
		}
		repaint();
	}

	public void actionPerformed(ActionEvent ae) {
		// The only item routed here is the popup's delete entry.
		if (ae.getSource() instanceof JMenuItem) {
			JMenuItem mi = (JMenuItem) ae.getSource();

			if (mi.getName().equals("DEL")) {

				deleteSelectedPoint();
				return;
			}
		}
	}

	public void showAll() {
		// Frames the bounding box of all curves.
		focusSelected(allRec);
	}

	public void focusSelected() {
		// Does nothing with an empty selection.
		if (selectedKeys.size() == 0)
			return;
		Rectangle2D bound = new Rectangle2D.Double();

		//ある程度の余白を生かすために最大値は大きめに
		//最小値は基準より0.5小さく、区間の大きさは1大きく
		//とすることで目盛りにぴったりは付かなくなる
		double maxKnot = -Double.MAX_VALUE;
		double maxValue = -Double.MAX_VALUE;
		double minKnot = Double.MAX_VALUE;
		double minValue = Double.MAX_VALUE;

		// Finds the selected keys' extremes. The padded box adds 0.5 to each side in time and 10
		// to each side in value, so keys at (1, 10) and (3, 50) give x 0.5, y 0, width 3 and
		// height 60.
		for (int i = 0; i < selectedKeys.size(); i++) {
			BezierPoint bp = (BezierPoint) selectedKeys.get(i);
			if (bp.knot > maxKnot)
				maxKnot = bp.knot;
			if (bp.value > maxValue)
				maxValue = bp.value;
			if (bp.knot < minKnot)
				minKnot = bp.knot;
			if (bp.value < minValue)
				minValue = bp.value;
		}

		//余白つき
		bound.setRect(minKnot - 0.5, minValue - 10, maxKnot - minKnot + 1, maxValue - minValue + 20);
		focusSelected(bound);
	}

	/**
	 * Sets maxX and maxY from the box's upper bounds as addCurve does, but here they may also
	 * shrink. It then sizes the panel so the box fills most of the viewport and scrolls so the box
	 * centre sits at the view centre.
	 */
	private void focusSelected(Rectangle2D rec) {
		maxX = (int) (rec.getMaxX() * 10.0) / 10 + 1;
		maxY = (int) (rec.getMaxY() * 100.0) / 100 + 10;
		if (-rec.getMinY() > maxY) {
			maxY = (int) (-rec.getMinY() * 100.0) / 100 + 10;
		}

		//指定範囲が表示領域に収まるようにパネルの大きさを決める
		panelSize.width =
				(int) ((Math.ceil(maxX / scaleX) * scaleX)
						/ 0.9166666666666666 * 0.85 * vp.getExtentSize().width
						/ rec.getWidth());
		//高さのない範囲(値が一定の曲線)は下で表示領域の高さになる
		panelSize.height = rec.getHeight() == 0 ? 0 :
				(int) (((Math.ceil(maxY / scaleY) * scaleY) / 0.5)
						* 0.75f * vp.getExtentSize().height / rec.getHeight());

		// The panel is never smaller than the viewport; a zero-height box takes the full viewport
		// height here.
		if (panelSize.width < vp.getExtentSize().width)
			panelSize.width = vp.getExtentSize().width;
		if (panelSize.height < vp.getExtentSize().height)
			panelSize.height = vp.getExtentSize().height;

		origin.x = panelSize.width / 12;
		origin.y = panelSize.height / 2;

		setSize(panelSize);
		// adjustSize sets pixelX and pixelY for the new size before they are used in the hit
		// rectangles and the scroll position.
		adjustSize();

		updateControlPoints();

		int posX = (int) (origin.x + rec.getX() * pixelX);
		int posY = (int) (origin.y - rec.getMaxY() * pixelY);

		// After the next two lines, dx works out to origin.x + centreX × pixelX - extentWidth/2
		// and dy to origin.y - centreY × pixelY - extentHeight/2, the view positions that centre
		// the box.
		int dx =
				(int) ((vp.getExtentSize().width / 2 + posX - origin.x)
						- rec.getCenterX() * pixelX);
		int dy =
				(int) ((vp.getExtentSize().height / 2 + posY - origin.y)
						+ rec.getCenterY() * pixelY);

		dx = posX - dx;
		dy = posY - dy;

		// The view position is clamped so the viewport stays inside the panel, first on the far
		// edge and then at zero.
		if (dx + vp.getExtentSize().width > panelSize.width) {
			dx = panelSize.width - vp.getExtentSize().width;
		}
		if (dy + vp.getExtentSize().height > panelSize.height) {
			dy = panelSize.height - vp.getExtentSize().height;
		}

		if (dx < 0)
			dx = 0;
		if (dy < 0)
			dy = 0;

		vp.setViewPosition(new Point(dx, dy));
		vp.repaint();
	}
}
