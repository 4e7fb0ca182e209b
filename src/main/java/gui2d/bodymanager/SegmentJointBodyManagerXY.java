/*
 * Lets a joint's child points be dragged in the XY plane. tmpStartMove records the press position,
 * saves each target point's 2D position and picks a mode from which named point, if any, was
 * pressed. tmpMoving then shifts those positions by the drag delta, following or mirroring X by
 * mode, and stops a coordinate crossing zero or coming within MIN of it. setRelpos copies the 2D
 * positions into the points' relative vectors. getTargetPoints feeds every method the same list,
 * so tmpStartMove must run before tmpMoving.
 */
package gui2d.bodymanager;

import core.SegmentJoint;
import core.SegmentPoint;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

import javax.vecmath.Vector3d;

import lorvovik.OptionParameters;

public class SegmentJointBodyManagerXY extends SegmentJointBodyManager {
	 protected SegmentJointBodyManagerXY(SegmentJoint seg, SegmentJointBodyManager parent, SegmentJointBodyManagerTop top) {
		super(seg, parent, top);
	}
	/**
	 * 1 means a Right point was pressed, 3 a Left point, 2 neither; only tmpMoving reads it.
	 */
	private int mode = 2;
	private Point startMovePos = new Point();
	/**
	 * Positions saved at press time, truncated to int. tmpMoving always offsets from these, not
	 * from the current positions, so drag steps never build up.
	 */
	private Point[] arrayPrevPos = null;
	public void tmpStartMove(Point src){
		SegmentPointBodyManager[] sp = getTargetPoints();
		startMovePos = new Point(src.x,src.y);
		mode = 2;
		arrayPrevPos = new Point[sp.length];
		for(int i = 0; i < sp.length; i++){
			arrayPrevPos[i] = new Point((int)sp[i].pos2D.x,(int)sp[i].pos2D.y);
			// When several points lie within the radius, the last matching one in the list decides
			// the mode.
			if(src.distance(sp[i].getAbsPos())<OptionParameters.getInstance().getPointRadius()){
				if(sp[i].getName().indexOf("Right")!= -1)
					mode = 1;
				else if(sp[i].getName().indexOf("Left")!= -1)
					mode = 3;
			}
		}
	}
	/**
	 * Smallest distance from zero a moved coordinate may keep on the first pass.
	 */
	int MIN = 5;
	public void tmpMoving(Point dest){
		SegmentPointBodyManager[] sp = getTargetPoints();
		boolean noErrorx = true;
		boolean noErrory = true;
		int size = sp.length;
		int[] nextx = new int[size];
		int[] nexty = new int[size];
		int count = 0;
		Point tmpdest = new Point(dest);
		int deltax,deltay;
		LOOP:
		while(count < 2){
			// The second pass moves the caller's dest to the limited target from the first pass.
			// Then it recomputes with no clamping, so no point crosses zero.
			if(++count != 1) dest.setLocation(tmpdest);
			for(int i = 0; i < size; i++){
				deltax = dest.x - startMovePos.x;
				deltay = dest.y - startMovePos.y;
				int isSameDir = -1;//0:childp同方向
				if(sp[i].getName().indexOf("Right")!= -1 && mode==3
						|| sp[i].getName().indexOf("Left")!= -1 && mode==1)
					isSameDir = 1;
				if(sp[i].getName().indexOf("Left")!= -1 && mode==3
						|| sp[i].getName().indexOf("Right")!= -1 && mode==1)
					isSameDir = 0;
				// In mode 2, and for points named neither Right nor Left, X stays fixed and only Y
				// follows the drag.
				if(mode == 2)
					isSameDir = -1;
				if(isSameDir == 1){//逆方向
					// The other side's point mirrors the drag in X, so both sides spread apart or
					// close together.
					nextx[i] = arrayPrevPos[i].x-deltax;
					nexty[i] = arrayPrevPos[i].y+deltay;
					// Clamp to MIN on the point's original side, then work out the drag X that
					// lands it exactly there. Example, following branch: prev 20, start 100, dest
					// 70 gives 20-30=-10, which crosses zero; the clamp gives 5 and
					// tmpdx=-20+5+100=85, and 85/70 is 1, so the retry uses dest.x=85.
					if(count==1&&(arrayPrevPos[i].x*nextx[i]<0 || Math.abs(nextx[i])<MIN)){//axが他のaxと同じ方向にまで行ってしまう場合
						int minus = side(arrayPrevPos[i].x, sp[i].pos2D.x);
						nextx[i] = MIN*minus;
						int tmpdx = arrayPrevPos[i].x-nextx[i]+startMovePos.x;
						if(minus*dest.x<=0||(dest.x!=0&&tmpdx/dest.x>=1))
							tmpdest.x = tmpdx;
						noErrorx = false;
					}
					if(count==1&&(arrayPrevPos[i].y*nexty[i]<0 || Math.abs(nexty[i])<MIN)){//axが他のaxと同じ方向にまで行ってしまう場合
						int minus = side(arrayPrevPos[i].y, sp[i].pos2D.y);
						nexty[i] = MIN*minus;
						int tmpdy = -arrayPrevPos[i].y+nexty[i]+startMovePos.y;
						if(minus*dest.y<=0||(dest.y!=0&&tmpdy/dest.y>=1))
							tmpdest.y = tmpdy;
						noErrory = false;
					}
				}else if(isSameDir == 0){//同方向
					nextx[i] = arrayPrevPos[i].x+deltax;
					nexty[i] = arrayPrevPos[i].y+deltay;
					if(count==1&&(arrayPrevPos[i].x*nextx[i]<0 || Math.abs(nextx[i])<MIN)){//axが他のaxと同じ方向にまで行ってしまう場合
						int minus = side(arrayPrevPos[i].x, sp[i].pos2D.x);
						nextx[i] = MIN*minus;
						int tmpdx = -arrayPrevPos[i].x+nextx[i]+startMovePos.x;
						if(minus*dest.x<=0||(dest.x!=0&&tmpdx/dest.x>=1))
							tmpdest.x = tmpdx;
						noErrorx = false;
					}
					if(count==1&&(arrayPrevPos[i].y*nexty[i]<0 || Math.abs(nexty[i])<MIN)){//axが他のaxと同じ方向にまで行ってしまう場合
						int minus = side(arrayPrevPos[i].y, sp[i].pos2D.y);
						nexty[i] = MIN*minus;
						int tmpdy = -arrayPrevPos[i].y+nexty[i]+startMovePos.y;
						if(minus*dest.y<=0||(dest.y!=0&&tmpdy/dest.y>=1))
							tmpdest.y = tmpdy;
						noErrory = false;
					}
				}else{
					nextx[i] = arrayPrevPos[i].x;
					nexty[i] = arrayPrevPos[i].y+deltay;
					if(count==1&&(arrayPrevPos[i].y*nexty[i]<0 || Math.abs(nexty[i])<MIN)){//axが他のaxと同じ方向にまで行ってしまう場合
						int minus = side(arrayPrevPos[i].y, sp[i].pos2D.y);
						nexty[i] = MIN*minus;
						int tmpdy = -arrayPrevPos[i].y+nexty[i]+startMovePos.y;
						if(minus*dest.y<=0||(dest.y!=0&&tmpdy/dest.y>=1))
							tmpdest.y = tmpdy;
						noErrory = false;
					}
				}
			}
			if(noErrorx==true&&noErrory==true)
				break LOOP;
			else {
				noErrory = true;
				noErrorx = true;
			}
		}
		// Positions are written only after the final pass, so a clamped first pass never shows.
		for(int i = 0; i < size; i++){
			sp[i].pos2D.setLocation(nextx[i], nexty[i]);
		}
	}
	// 押したときの位置の向き(1か-1)。整数にして0になったときは今の位置の向き
	private static int side(int prev, double pos){
		return prev != 0 ? prev/Math.abs(prev) : (pos < 0 ? -1 : 1);
	}
	/**
	 * Keeps the Z of the current relative position and replaces only X and Y.
	 */
	private Vector3d calcRelPosFromPos2D(SegmentPoint segment, Point2D.Double pos){
		Vector3d relPosUnit = new Vector3d(segment.getRelposUnit());
		relPosUnit.x = pos.x;
		relPosUnit.y = pos.y;
		return relPosUnit;
	}
	protected void setRelpos(){
		SegmentPointBodyManager[] sps = getTargetPoints();
		for(int i = 0; i < sps.length; i++){
			Vector3d vec = calcRelPosFromPos2D(sps[i].thisPoint,sps[i].pos2D);
			sps[i].thisPoint.setRelPos(vec);
		}
	}
	/**
	 * Asks the superclass for one shape per point and unions the non-null ones. The result is also
	 * stored in drawingShape.
	 */
	protected Shape makeDrawShape(AffineTransform trans, SegmentPointBodyManager[] array){
		Area[] ret = new Area[array.length];
		for(int i = 0; i < array.length; i++){
			SegmentPointBodyManager[] newarray = new SegmentPointBodyManager[1];
			newarray[0] = array[i];
			Shape tmp = super.makeDrawShape(trans,newarray);
			if(tmp!=null)
				ret[i] = new Area(tmp);
		}
		Area area = new Area();
		for(int i = 0; i < ret.length; i++)
			if(ret[i]!=null)
				area.add(ret[i]);
		drawingShape = area;
		return drawingShape;
	}
	/**
	 * Joins children and then childp into one array, leaving out the entry named Nose. noseIndex
	 * counts across both arrays, so an index at or past clen means childp.
	 */
	protected SegmentPointBodyManager[] getTargetPoints(){
		SegmentPointBodyManager[] sp = null;
		int clen = children.length;
		int plen = childp.length;
		int cp = clen+plen;
		int noseIndex = -1;//Noseを除くため
		for(int i = 0; i < cp; i++){
			if(i < clen){
				if(children[i].getName().equals("Nose")){
					cp--;
					noseIndex = i;
				}
			}else{
				if(childp[i-clen].getName().equals("Nose")){
					cp--;
					noseIndex = i;
				}
			}
		}
		sp = new SegmentPointBodyManager[cp];
		int count = 0;
		for(int i = 0; i < clen+plen; i++){
			if(i < clen){
				if(noseIndex != i){
					sp[count] = children[i];
					count++;
				}
			}else{
				if(noseIndex != i){
					sp[count] = childp[i-clen];
					count++;
				}
			}
		}
		return sp;
	}
}
