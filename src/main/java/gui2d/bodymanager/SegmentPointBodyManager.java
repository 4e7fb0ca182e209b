/*
 * Keeps one body point as a 2D offset from its parent joint, finds its absolute position by adding
 * offsets up the parent chain, mirrors its offset onto a left/right partner, and draws it.
 * makeRelation finds the partner by name through top, links the two both ways, writes the mirrored
 * offset into the partner, then stores the current offset as the reset baseline. paint and
 * drawPoint rebuild pointShape on each draw, and getContains hit-tests against that last drawn
 * shape.
 */
package gui2d.bodymanager;

import core.SegmentPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.vecmath.Vector3d;

public class SegmentPointBodyManager {
	protected SegmentPoint thisPoint;
	protected SegmentJointBodyManagerTop top = null;
	protected SegmentJointBodyManager parent = null;
	protected SegmentPointBodyManager pairSegPoint = null;
	protected Shape pointShape = new Ellipse2D.Double();
	protected Point2D.Double pos2DInit;
	protected Point2D.Double pos2D;
	protected double pointRadius = 2.0;
	protected double THRESHOLD = 0.0001;

	protected SegmentPointBodyManager(SegmentPoint p, SegmentJointBodyManager parent, SegmentJointBodyManagerTop top) {
		thisPoint = p;
		this.top = top;
		this.parent = parent;
		Vector3d relpos = p.getRelpos();
		// The full 3D length is laid along the x-y direction. For relpos (3,4,12), len is 13 and
		// the result is (7.8,10.4), not (3,4).
		double theta = Math.atan2(relpos.y, relpos.x);
		double len = relpos.length();
		pos2D = new Point2D.Double(len * Math.cos(theta), len * Math.sin(theta));
		pos2DInit = new Point2D.Double(len * Math.cos(theta), len * Math.sin(theta));
	}

	protected void destroy() {
		top = null;
		parent = null;
		pairSegPoint = null;
	}

	/**
	 * "Right" is checked first, so "RightLeft" becomes "LeftLeft". A name with neither word gives
	 * null.
	 */
	protected static String getPairString(String in) {
		if (in.indexOf("Right") != -1) {
			return in.replaceFirst("Right", "Left");
		} else if (in.indexOf("Left") != -1) {
			return in.replaceFirst("Left", "Right");
		}
		return null;
	}

	protected void reset() {
		pos2D.setLocation(pos2DInit);
	}

	protected void makeRelation() {
		SegmentPointBodyManager pairSegFound = null;
		String pair = SegmentJointBodyManager.getPairString(getName());
		if (pair != null) {
			pairSegFound = top.findSegment(pair);
			if (pairSegFound != null) {
				pairSegPoint = pairSegFound;
				// The link is set on both sides, so later updatePair calls from either point reach
				// the other.
				pairSegFound.pairSegPoint = this;
			}
		}
		// With pos2D at (2,5), the partner becomes (-2,5). Only the partner's current offset
		// changes; its own baseline changes only when it runs makeRelation itself.
		updatePair();
		pos2DInit.setLocation(pos2D);
	}

	// called within makeRelation()
	protected void updatePair() {
		if (pairSegPoint != null) {
			pairSegPoint.pos2D.setLocation(-pos2D.x, pos2D.y);
		}
	}

	protected void paint(Graphics2D graphics) {
		Point2D.Double p = getAbsPos();
		Point2D.Double parentp = null;
		if (parent != null) {
			parentp = parent.getAbsPos();
			// A point lying on its parent is not drawn, so pointShape keeps its last drawn
			// position.
			if (parentp.distance(p) < THRESHOLD)
				return;
		}
		// paint Point
		drawPoint(graphics, Color.RED, p.x, p.y);
	}

	protected Point2D.Double getAbsPos() {
		Point2D.Double parentPos = null;
		// With no parent, the point is placed relative to the origin, which ends the recursion.
		if (parent == null) // branching point
			parentPos = new Point2D.Double(0.0, 0.0);
		else
			parentPos = parent.getAbsPos();
		return new Point2D.Double(parentPos.x + pos2D.x, parentPos.y + pos2D.y);
	}

	public void drawPoint(Graphics2D graphics, java.awt.Color color, double x, double y) {
		Color prevColor = graphics.getColor();
		java.awt.Stroke prevStroke = graphics.getStroke();
		graphics.setStroke(new BasicStroke(0.4f));
		double radius = pointRadius;
		// This is the shape later tested by getContains.
		pointShape = new Ellipse2D.Double(x - radius, y - radius, 2.0 * radius, 2 * radius);
		float alpha = 1f;
		// With alpha 1 this gives 255, fully opaque. c_half gives (int)(256/6)-1 = 41.
		Color c = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(alpha * 256.0f)-1);
		Color c_half = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(alpha/6.0f * 256.0f)-1);
		graphics.setColor(c_half);
		graphics.fill(pointShape);

		java.awt.Shape s1 = new java.awt.geom.Line2D.Double(x - radius, y, x + radius, y);
		java.awt.Shape s2 = new java.awt.geom.Line2D.Double(x, y - radius, x, y + radius);
		graphics.setColor(c);
		graphics.draw(s1);
		graphics.draw(s2);

		graphics.draw(pointShape);
		graphics.setColor(prevColor);
		graphics.setStroke(prevStroke);
	}

	protected String getName(){
		return thisPoint.getName();
	}
	int FONTSIZE = 6;
	protected void drawName(Graphics2D graphics){
		Color origcol = graphics.getColor();
		graphics.setColor(Color.BLACK);
		java.awt.geom.AffineTransform origtr = graphics.getTransform();
		String name = getName();
		Font font = new Font("Arial", Font.BOLD, FONTSIZE);
		java.text.AttributedString astr = new java.text.AttributedString(name);
		astr.addAttribute(java.awt.font.TextAttribute.FONT, font, 0, name.length());
		FontMetrics fm = graphics.getFontMetrics(font);
		int stringWidth = fm.stringWidth(name);
		int fontHeight = fm.getHeight();
		Point2D.Double pp = getAbsPos();
		java.awt.geom.AffineTransform infoTrans = new java.awt.geom.AffineTransform();
		// Centers the text on the point and moves it up by a quarter of the font height.
		infoTrans.translate(-stringWidth / 2.0 + pp.x, -fontHeight / 4.0 + pp.y);
		// Flips y so the text reads upright when the view's y axis points up. The saved transform
		// is restored afterwards.
		infoTrans.scale(1, -1);
		graphics.transform(infoTrans);
		graphics.drawString(astr.getIterator(), 0f, 0f);
		graphics.setTransform(origtr);
		graphics.setColor(origcol);
	}
	/**
	 * Adds the parent to v only on a hit. A point with no parent always gives false.
	 */
	protected boolean getContains(Point p,Vector v){
		if(pointShape!=null
			&&pointShape.contains(p)
			&&v!=null&&parent!=null){
			v.add(parent);
			return true;
		}else{
			return false;
		}
	}
}
