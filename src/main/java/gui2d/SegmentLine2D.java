/*
 * Draws the bone between two 2D segment points at a given time and tints it by how far its current
 * 3D length differs from the length at construction. The shape is a rectangle along the
 * parent-to-child vector, shortened by the point radius at each end, rotated and moved into place,
 * and filled with a translucent color and a darker outline. Onion-skin frames before or after the
 * current one use their own colors, fading with distance.
 */
package gui2d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import lorvovik.OptionParameters;

import util.LorvovikPoint;

public class SegmentLine2D {
	/**
	 * Tolerance, in the same units as the 3D positions, within which a length counts as unchanged.
	 */
	private static double s_delta = 0.5;
	
	private double orgLength;
	private SegmentPoint2D startPoint;
	private SegmentPoint2D endPoint;

	
	public SegmentLine2D(SegmentPoint2D startPoint,SegmentPoint2D endPoint) {
		this.startPoint=startPoint;
		this.endPoint=endPoint;
		Point3d start3d = new Point3d(this.startPoint.getCorePoint().getRelpos());
		Point3d end3d = new Point3d(this.endPoint.getCorePoint().getRelpos());
		// Rest length taken once from the relative 3D positions; later length checks compare
		// against it.
		orgLength = start3d.distance(end3d);
	}
	
	private boolean equals(double len){
		if(Math.abs(len - orgLength) < s_delta) return true;
		return false;
	}

	void draw(Graphics g,double time,double scale, int dist) {
		OptionParameters option = startPoint.getTop().getOption();
		SegmentPointTop2D top = startPoint.getTop();
		// Lines touching an unrelated point are not drawn.
		if(		top.unrelatedPoints.contains(startPoint) 
			||	top.unrelatedPoints.contains(endPoint)){
			return;
		}
		Graphics2D g2=(Graphics2D)g;
		Stroke tmpStroke=g2.getStroke();
		Color tmpColor=g2.getColor();
		
		LorvovikPoint parentKp = startPoint.getCorePoint().get2DPoint(time);
		Point2d parentP=SegmentPoint2D.dataToView(scale, parentKp.x, parentKp.y);
		LorvovikPoint childKp = endPoint.getCorePoint().get2DPoint(time);
		Point2d childP=SegmentPoint2D.dataToView(scale, childKp.x, childKp.y);
		
		double dx=childP.x-parentP.x;
		double dy=childP.y-parentP.y;
		double theta=Math.atan2(dy,dx);
		double len=Math.sqrt(dx*dx+dy*dy);


		g2.setStroke(new BasicStroke(option.getLineWidth()));
		Color t;
		// Length coloring needs both 3D positions; a longer bone gets the violation color and a
		// shorter one gets the small color.
		if(parentKp.point3d != null && childKp.point3d != null){
			double diff = parentKp.point3d.distance(childKp.point3d) - orgLength;
			if(Math.abs(diff) < s_delta){
				t = option.getLineColor();
			}else if(0 < diff){
				t = option.getScaleViolationLineColor();
			}else{
				t = option.getScaleSmallLineColor();
			}
		}else{
			t = option.getLineColor();
		}
		Color c = new Color(t.getRed(), t.getGreen(), t.getBlue(), 64);
		if(dist < 0){
			// Alpha falls linearly with frame distance: with a range of 3, a distance of 1 gives
			// 0.7, or 179 of 255.
			float alpha = (float)1.-(0.9f / (float)SegmentPoint2D.getOnionSkinRangeBefore()) * Math.abs(dist);
			Color tmp = option.getPreviousOnionColor();
			c = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)(alpha*256f));
			t = c;
		}
		if(dist > 0){
			float alpha = (float)1.-(0.9f / (float)SegmentPoint2D.getOnionSkinRangeBefore()) * Math.abs(dist);
			Color tmp = option.getNextOnionColor();
			c = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)(alpha*256f));
			t = c;
		}

		g2.setColor(c);
		double r=option.getPointRadius();
		double w=option.getLineWidth();
		// Shortening the rectangle by r at each end keeps the line clear of the point circles.
		Rectangle2D.Double lineShape=new Rectangle2D.Double(r,-w/2, len-2*r,w);
		AffineTransform a1,a2;
		a1=new AffineTransform();
		a2=new AffineTransform();
		a1.rotate(theta);
		a2.translate(parentP.x, parentP.y);
		Shape s=a1.createTransformedShape(lineShape);
		s=a2.createTransformedShape(s);
		g2.fill(s);
		g2.setColor(t.darker().darker());
		g2.setStroke(new BasicStroke(0.5f));
		g2.draw(s);
		// Restores the caller's stroke and color so later drawing is unaffected.
		g2.setStroke(tmpStroke);
		g2.setColor(tmpColor);
	}
	

}
