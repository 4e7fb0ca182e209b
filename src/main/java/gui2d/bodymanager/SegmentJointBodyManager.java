/*
 * Builds and drives a 2D editing view over a skeleton of segment joints. Each manager wraps one
 * joint and, in its constructor, builds managers for that joint's child joints and end points.
 * Recursive methods then walk that tree to set up relations, paint, hit-test, reset, and write
 * edited 2D positions back into the joints. Painting computes each joint's body triangle from its
 * target points and stores it, so hit tests use the shape from the last paint. A drag is one
 * tmpStartMove call followed by tmpMoving calls.
 */
package gui2d.bodymanager;

import core.SegmentJoint;
import core.SegmentPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Vector;

import javax.vecmath.Vector3d;

import lorvovik.OptionParameters;

public class SegmentJointBodyManager extends SegmentPointBodyManager {

	/**
	 * Joints named LegParent, Abdomen or Neck get SegmentJointBodyManagerXY; every other joint
	 * gets this base class.
	 */
	protected static SegmentJointBodyManager makeInstance(
		String parseStr,
		SegmentJoint seg,
		SegmentJointBodyManager parent,
		SegmentJointBodyManagerTop top) {

		// セグメント名によってXY連動の種類を選ぶ
		if ( seg.getName().equals("LegParent")) {
			return new SegmentJointBodyManagerXY(seg, parent, top);
		} else if ( seg.getName().equals("Abdomen")) {
			return new SegmentJointBodyManagerXY(seg, parent, top);
		} else if ( seg.getName().equals("Neck")) {
			return new SegmentJointBodyManagerXY(seg, parent, top);
		}
		return new SegmentJointBodyManager(seg, parent, top);
	}

    /**
     * Fill and outline colour of the body shape; alpha 0.2 keeps it translucent over the points.
     */
    protected Color BODY_COLOR = new Color(1f,0f,1f,0.2f);
		private SegmentJoint thisSegment = null;
		protected SegmentJointBodyManager[] children = null;
		protected SegmentPointBodyManager[] childp = null;
		protected double recHeight = 0.0;
		/**
		 * Last body shape built by drawBodyPolygon; getContains tests against it, and it becomes
		 * null whenever makeDrawShape returns null.
		 */
		protected Shape drawingShape = new RoundRectangle2D.Double();

		protected String getName() {
			return thisSegment.getName();
		}
		public SegmentJointBodyManagerTop getTop() {
			return top;
		}

		/**
		 * Building one manager builds its whole subtree, because childrenIssue creates managers
		 * for every child joint and end point, with this as their parent.
		 */
		protected SegmentJointBodyManager(SegmentJoint seg,
						 SegmentJointBodyManager parent,
						 SegmentJointBodyManagerTop top) {
	        super(seg, parent, top);
			thisSegment = seg;
			childrenIssue(seg);
		}

		protected void destroy() {
			thisSegment = null;
			for(int i = 0; i < children.length; i++) children[i]=null;
			for(int i = 0; i < childp.length; i++) childp[i]=null;
			children = null;
			childp = null;
		}

		/**
		 * Guards childrenIssue: a second call on the same manager throws Error instead of
		 * rebuilding the child arrays.
		 */
		private boolean invokedOnce = false; 
		protected void childrenIssue(SegmentJoint seg) {
			if ( invokedOnce ) {
				throw new Error("The method childrenIssue must not be invoked more than twice.");
			}
			invokedOnce = true;
			SegmentJoint[] sjChildren = seg.getChildJoints();
			SegmentPoint[] spChildren = seg.getChildEnds();
			children = new SegmentJointBodyManager[sjChildren.length];
			childp = new SegmentPointBodyManager[spChildren.length];
			for(int i = 0; i < sjChildren.length; i++ ) {
				children[i] = makeInstance("PARSE STRING",sjChildren[i],this,top);
			}
			int count = 0;	
			for(int i = 0; i < spChildren.length; i++ ) {
            	childp[count] = new SegmentPointBodyManager(spChildren[i], this, top);
				count++;
			}
		}

	/**
	 * Depth-first, pre-order search: this joint, then each joint subtree in order, then the direct
	 * end points. The first match wins when names repeat, and null means no node in the subtree
	 * has that name.
	 */
	protected SegmentPointBodyManager findSegmentJointBodyManager(String name) {
		if ( name.equals(getName()) ) {
			return this;
		}
		for(int i = 0; i < children.length; i++) {
			if ( children[i] != null) {
				SegmentPointBodyManager child = children[i].findSegmentJointBodyManager(name);
				if ( child != null ) return child;
			}
		}
		for(int i = 0; i < childp.length; i++) {
			if ( name.equals(childp[i].getName()) ) {
				return childp[i];
			}
		}
		return null;
	}
		/**
		 * Parents link before their children; end points get makeRelation only, since they have no
		 * subtree.
		 */
		protected void makeRelationRecur() {
			makeRelation();
			for(int i = 0; i < children.length; i++) {
				children[i].makeRelationRecur();
			}
			for(int i = 0; i < childp.length; i++) {
				childp[i].makeRelation();
			}
        }

		/**
		 *	SegmentpointBodyManagerのpaintを呼ぶ
		 */
	protected void paint(Graphics2D graphics) {
		// Child subtrees are drawn first so that this joint's body shape, its visible end points
		// and finally its own point (super.paint) lie on top.
		for(int i = 0; i < children.length; i++) {
			children[i].paint(graphics);
		}
		drawBodyPolygon(graphics);
		for(int i = 0; i < childp.length; i++) {
			// Dependent end points and the point named Nose are never painted here.
			if ( childp[i].thisPoint.getType() != SegmentPoint.TYPE_DEPEND
					&& !childp[i].getName().equals("Nose") ) {
				childp[i].paint(graphics);
			}
		}
		super.paint(graphics);
    }

	private void drawBodyPolygon(Graphics2D graphics) {
		SegmentPointBodyManager [] sp = getTargetPoints();
		if (sp.length == 0) {
			return;
		}
		// Target positions are relative, so the shape is built in a frame moved to this joint's
		// absolute position.
		Point2D.Double absPos = getAbsPos();
		AffineTransform newAt = new AffineTransform();
		newAt.translate(absPos.x,absPos.y);
		drawingShape = makeDrawShape(newAt,sp);
		if ( drawingShape != null ) {
			// Colour and stroke are restored so later drawing with the same Graphics2D is
			// unaffected.
			Color prevColor = graphics.getColor();
			Stroke prevStroke = graphics.getStroke();
			graphics.setStroke(new BasicStroke(0.3f));
			graphics.setColor(BODY_COLOR);
			graphics.fill(drawingShape);
			graphics.draw(drawingShape);
			graphics.setColor(prevColor);
			graphics.setStroke(prevStroke);
		}
	}
		/**
		 * Collects hits into v: every descendant is tested first, then this joint's point via
		 * super.getContains, then its body shape. The children's boolean results are ignored. With
		 * v null, a body hit just returns true; otherwise this is added and false is returned.
		 */
		protected boolean getContains(Point p, Vector v){
			for (int i = 0; i < children.length; i++) {
				children[i].getContains(p,v);
			}
			for (int i = 0; i < childp.length; i++) {
				childp[i].getContains(p,v);
			}
			if ( pointShape != null && pointShape.contains(p) ){
				if ( super.getContains(p,v) ) {
					return true;
				}
			}
			if ( drawingShape != null && drawingShape.contains(p) ){
				if ( v == null ) {
					return true;
				}
				v.add(this);
			}
			return false;
		}
		private Point2D.Double prevPos = null;
		private Point2D.Double startMovePos = null;

		/**
		 * マウスを押したときに呼ばれる。
		 */
		public void tmpStartMove(Point src){
			// The press point is kept as the drag origin; tmpMoving reads it together with
			// prevPos, so this must run first with the same single target.
			SegmentPointBodyManager [] sp = getTargetPoints();
			startMovePos = new Point2D.Double(src.x,src.y);
			if (sp.length == 1){
				// 対象点が一つのときだけ起点を記録する
				prevPos = new Point2D.Double(sp[0].pos2D.x,sp[0].pos2D.y);
			}
		}

		/**
		 * ドラッグしたときに呼ばれる。
		 * 
		 */
		public void tmpMoving(Point dest){
			SegmentPointBodyManager [] sp = getTargetPoints();
			// Example: prevPos (10,5), press at (100,100), drag to (103,98) moves the target to
			// (13,3). With several targets nothing is moved directly; they only get updatePair.
			if (sp.length == 1){
				// prevPos...起点となる座標
				// 押した位置からの移動量だけ動かす
				sp[0].pos2D.setLocation(prevPos.x + dest.x - startMovePos.x, 
								  prevPos.y + dest.y - startMovePos.y   );
			}
			// 連動する点も動かすためにupdateする
			for (int i = 0; i < sp.length; i++) {
				// XYの方でオーバーライドされて連動して動く。
				sp[i].updatePair();
			}
		}

		/**
		 * For each target, keeps the direction of the joint's unit relative position and gives it
		 * the length of the 2D offset. Example: unit (0,3,4) has length 5 and offset (6,8) has
		 * length 10, so (0,6,8) is stored. A unit vector no longer than THRESHOLD is stored
		 * unscaled.
		 */
		protected void setRelpos(){
			SegmentPointBodyManager[] sps = getTargetPoints();
			if ( sps.length > 0 ){
				for(int i = 0; i < sps.length; i++ ){
					Point2D.Double pos =  sps[i].pos2D;
					// Copied so that scaling does not alter the vector held by the point.
					Vector3d relPosUnit = 
						new Vector3d(sps[i].thisPoint.getRelposUnit());
					double lenRPU = relPosUnit.length();
					double lenPos2d = Math.sqrt(pos.x*pos.x + pos.y*pos.y);
					if ( lenRPU > THRESHOLD ) {
						relPosUnit.scale(lenPos2d/lenRPU);
					}
					sps[i].thisPoint.setRelPos(relPosUnit);
				}
			}
		}

    	/**
    	 * 相対位置を再帰的に更新する。
    	 */
    	protected void updateRelpos() {
    		// 自分を更新してから子を再帰的に更新
    		setRelpos();
    		// Only joint children recurse; end points are updated as targets of their parent's
    		// setRelpos.
    		for(int i = 0; i < children.length; i++) {
    			children[i].updateRelpos();
    		}
    	}

        /**
         * Resets this joint, every joint below it, and each end point along the way.
         */
        protected void resetRecur() {
        	System.out.println("reset:"+getName());
            super.reset();
            for(int i = 0; i < children.length; i++) {
				children[i].resetRecur();
            }
			for(int i = 0; i < childp.length; i++) {
				childp[i].reset();
			}
        }
		/**
		 * Only the first target is used: its offset gives the angle (atan2) and the length of a
		 * triangle from getLineShape, which trans then rotates and places. Example: offset (3,4)
		 * gives length 5 at about 0.93 rad. When that length lies within THRESHOLD of recHeight
		 * (0.0 as initialised), null is returned and nothing is drawn.
		 */
		protected Shape makeDrawShape(AffineTransform trans,SegmentPointBodyManager [] array) {
			Point2D.Double pos = array[0].pos2D;
			Shape ldrawingShape = null;
			double theta = Math.atan2(pos.y,pos.x);
			double  height = pos.distance(new Point2D.Double()); 		
			AffineTransform infoTrans = (AffineTransform)trans.clone();
			infoTrans.rotate(theta);
			OptionParameters option = OptionParameters.getInstance();
			// Body width follows the global line width option, divided by 2.5.
			double shapeWidth = option.getLineWidth() / 2.5;
			if ( Math.abs(recHeight - height) > THRESHOLD ) {
				ldrawingShape = 
					infoTrans.createTransformedShape(
						getLineShape(pointRadius,shapeWidth,height));
				return ldrawingShape;
			}
			return null;
		}
					
		/**
		 * 文字を描いている。
		 */
        protected void drawInfoString(Graphics2D graphics,AffineTransform trans,
									  Point2D.Double pos) {
            final int FONTSIZE = 6;
			double theta = Math.atan2(pos.y,pos.x);
			double  height = pos.distance(new Point2D.Double()); 
			// Integer division truncates to whole units: 12.789 becomes 1278 / 100 = 12, shown as
			// 12cm.
			String infoStr = Integer.toString( (int)(height*100) / 100) + "cm";
			Font prevFont = graphics.getFont();
			Font newFont = 
				new Font(prevFont.getName(),prevFont.getStyle(),FONTSIZE);
			graphics.setFont(newFont);
			FontMetrics fm = graphics.getFontMetrics();
			LineMetrics lm = newFont.getLineMetrics(infoStr,
							graphics.getFontRenderContext());
			float fontHeight = lm.getAscent() + lm.getDescent();
			int stringWidth = fm.stringWidth(infoStr);
			// The label is moved to the segment midpoint along the rotated axis, then rotated back
			// so the text stays horizontal and centred on that point.
			AffineTransform infoTrans = (AffineTransform)trans.clone();
			infoTrans.rotate(theta);
			infoTrans.translate(height/2,0);
			infoTrans.rotate(-theta);
			infoTrans.translate(-stringWidth/2.0,-fontHeight/4.0);
			// Flips the glyph outline vertically before it is filled.
			infoTrans.scale(1.0,-1.0);
			GlyphVector gv =
				newFont.createGlyphVector(graphics.getFontRenderContext(), infoStr);
					Shape shapeStrLen = 
				infoTrans.createTransformedShape(gv.getOutline());
			Color prevColor = graphics.getColor();
			graphics.setColor(Color.white);
			graphics.fill(shapeStrLen);
			graphics.setFont(prevFont);
			graphics.setColor(prevColor);
        }

    	/**
    	 * Chooses the points that the body shape and drags act on. A single joint child is used
    	 * alone. Otherwise the first non-dependent end point is used, or none if every end point
    	 * is dependent. Otherwise, with several joint children, those not within THRESHOLD of this
    	 * joint are used, or all of them if none qualify.
    	 */
    	protected SegmentPointBodyManager[] getTargetPoints() {
    		SegmentPointBodyManager [] sp =
    				new SegmentPointBodyManager[0];
    		
    		if ( children.length == 1 ) {
    			sp = new SegmentPointBodyManager[1];
    			sp[0] = children[0];
    			return sp;
    		}

    		if ( childp.length > 0 ) {
    			for(int i = 0; i < childp.length; i++ ) {
					if ( childp[i].thisPoint.getType() != SegmentPoint.TYPE_DEPEND ) {
						sp = new SegmentPointBodyManager[1];
						sp[0] = childp[i];
						break;
					}
    			}
    			return sp;
    		}

    		if ( children.length > 1 ) {
    			sp = children;
    			Vector v = new Vector();
    			for(int i = 0; i < children.length; i++ ) {
    				Point2D.Double p = children[i].getAbsPos();
    				// The type test concerns this joint, so when it is dependent no child
    				// qualifies and all children are returned.
    				if ( !(getAbsPos().distance(p) < THRESHOLD)
						&& thisPoint.getType() != SegmentPoint.TYPE_DEPEND ) {
    					v.add(children[i]);
    				}
    			}
    			if ( v.size() != 0 ) {
    				sp = new SegmentPointBodyManager[v.size()];
    				for(int i = 0; i < sp.length; i++ ) {
    					sp[i] = (SegmentPointBodyManager)v.get(i);
    				}
    			}
    			return sp;
    		}
    		// No joint children and no end points give an empty array, which drawBodyPolygon and
    		// setRelpos skip.
    		return sp;
    	}
		/**
		 * Builds a triangle along x: a base of width w at x = r and an apex at len - 2r. Short
		 * segments shrink r: r 2 and len 5 give r 1.25, so the base sits at 1.25 and the apex at
		 * 2.5.
		 */
		protected Shape getLineShape(double r, double w,double len) {
			GeneralPath gp = new GeneralPath();
			if ( len < r * 3 ) {
				r = len / 4;
			}
			gp.moveTo((float)r,(float)(-w/2));
			gp.lineTo((float)r,(float)(w/2));
			gp.lineTo((float)(len - 2 * r),0);
			gp.closePath();
			return gp;
		}
    }
