/*
 * Draws up to three outline drawings (front, side and plan views) side by side at one shared scale
 * on a white panel. A caller first calls setPainting to show a "computing" message, then update
 * with the computed outlines, or with null to clear them. paintComponent measures each view with
 * getBounds and skips views that have no points. It then picks the largest scale at which every
 * view fits in an equal-width cell and hands each view's polylines to drawOutline. Each view is a
 * list of groups of lines, and each line is a list of Point2d.
 */
package lorraNor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.vecmath.Point2d;

/*
 * @(#)OutlineDisplayPanel.java
 *
 * 正面図・側面図・平面図の輪郭線を表示するパネル
 *
 */
public class OutlineDisplayPanel extends JPanel {

	// 輪郭線 [0] 正面図 [1] 側面図 [2] 平面図
	ArrayList[] sil = null;
	// 輪郭線を計算中
	private boolean painting = false;

	/**
	 * Titles are picked by index in sil, so element 0 is labelled front, 1 side and 2 plan.
	 */
	final String[] viewNames = {"正面図", "側面図", "平面図"};
	final int margin = 10;
	final int titleHeight = 16;

	public OutlineDisplayPanel() {
		super();
		setBackground(Color.white);
	}

	/**
	 * 輪郭線の計算を始めるので、計算中の表示にする.
	 */
	public void setPainting() {
		painting = true;
		sil = null;
		// This paints synchronously, so the message is on screen even if the caller then computes
		// on the event-dispatch thread; a queued repaint would not run until that work ended.
		paintImmediately(0, 0, getWidth(), getHeight());
	}

	/**
	 * 表示する輪郭線を設定する. nullなら消す.
	 * @param sil 輪郭線 (getSilouetteの結果)
	 */
	public void update(ArrayList[] sil) {
		this.sil = sil;
		painting = false;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (painting) {
			g2.setColor(Color.gray);
			g2.drawString("輪郭線を計算中...", margin, margin + titleHeight);
			return;
		}
		if (sil == null) {
			return;
		}

		// 表示する図とそれぞれの大きさ
		int num = 0;
		double[][] box = new double[sil.length][];
		for (int n = 0; n < sil.length; n++) {
			box[n] = getBounds(sil[n]);
			if (box[n] != null) num++;
		}
		if (num == 0) {
			return;
		}

		// 全部の図を同じ縮尺で横に並べる
		int cellWidth = getWidth() / num;
		int cellHeight = getHeight() - titleHeight - 2 * margin;
		double scale = Double.MAX_VALUE;
		for (int n = 0; n < sil.length; n++) {
			if (box[n] == null) continue;
			double w = box[n][2] - box[n][0];
			double h = box[n][3] - box[n][1];
			// One scale is kept as the minimum over both axes of all views, so every view is drawn
			// at the same scale. For example, cell 200, margin 10 and width 36 give 180/36 = 5 px
			// per unit. A zero extent is skipped to avoid dividing by zero.
			if (w > 0) scale = Math.min(scale, (cellWidth - 2 * margin) / w);
			if (h > 0) scale = Math.min(scale, cellHeight / h);
		}
		// If every view is a single point, no axis set the scale and nothing is drawn.
		if (scale == Double.MAX_VALUE || scale <= 0) {
			return;
		}

		// Only drawable views advance the cell counter, so an empty view leaves no blank slot.
		int cell = 0;
		for (int n = 0; n < sil.length; n++) {
			if (box[n] == null) continue;
			int left = cell * cellWidth;
			g2.setColor(Color.gray);
			g2.drawString(viewNames[n], left + margin, margin + titleHeight - 4);
			if (cell > 0) {
				g2.drawLine(left, 0, left, getHeight());
			}
			// 図の中心をセルの中心に、yは上向き
			double w = (box[n][2] - box[n][0]) * scale;
			// Centres the view horizontally: minx lands at left + (cellWidth - w) / 2.
			double ox = left + (cellWidth - w) / 2 - box[n][0] * scale;
			// Puts miny on the bottom margin, and drawOutline subtracts y so up is up. For
			// example, height 300, margin 10 and miny 0 give oy 290, and y = 10 at scale 5 is
			// drawn at 240.
			double oy = getHeight() - margin + box[n][1] * scale;
			g2.setColor(Color.black);
			drawOutline(g2, sil[n], ox, oy, scale);
			cell++;
		}
	}

	// 折れ線を描く
	private void drawOutline(Graphics2D g2, ArrayList set, double ox, double oy, double scale) {
		for (int i = 0; i < set.size(); i++) {
			ArrayList lines = (ArrayList)set.get(i);
			for (int j = 0; j < lines.size(); j++) {
				ArrayList line = (ArrayList)lines.get(j);
				int size = line.size();
				if (size < 2) continue;
				int[] xs = new int[size];
				int[] ys = new int[size];
				for (int k = 0; k < size; k++) {
					Point2d p = (Point2d)line.get(k);
					xs[k] = (int)Math.round(ox + p.x * scale);
					ys[k] = (int)Math.round(oy - p.y * scale);
				}
				// drawPolygon closes each line back to its first point; lines with fewer than two
				// points were skipped above.
				g2.drawPolygon(xs, ys, size);
			}
		}
	}

	// 輪郭線の範囲 {minx, miny, maxx, maxy}、点がなければnull
	private double[] getBounds(ArrayList set) {
		double[] b = null;
		if (set == null) return null;
		for (int i = 0; i < set.size(); i++) {
			ArrayList lines = (ArrayList)set.get(i);
			for (int j = 0; j < lines.size(); j++) {
				ArrayList line = (ArrayList)lines.get(j);
				for (int k = 0; k < line.size(); k++) {
					Point2d p = (Point2d)line.get(k);
					// The first point seen starts the box; a view with no points at all returns
					// null.
					if (b == null) {
						b = new double[] {p.x, p.y, p.x, p.y};
					} else {
						b[0] = Math.min(b[0], p.x);
						b[1] = Math.min(b[1], p.y);
						b[2] = Math.max(b[2], p.x);
						b[3] = Math.max(b[3], p.y);
					}
				}
			}
		}
		return b;
	}
}
