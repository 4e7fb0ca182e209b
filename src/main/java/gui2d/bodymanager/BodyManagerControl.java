/*
 * Draws a 2D robot body and lets the user pose it or pan the view with the mouse. One affine
 * transform, built from the offset, the in-progress drag translation and the zoom, maps body
 * coordinates to screen pixels, and mouse points are mapped back through its inverse. A press on a
 * segment makes it the drag target, drags move it, and release commits it through its top segment
 * and updates the frame's height field. A press on empty space pans instead: the drag is held in
 * the temporary translation and folded into the offset on release. setBody must run before
 * resetPos, discard or setHeight, which use the body directly.
 */
package gui2d.bodymanager;

import core.SegmentPointTop;

import gui3d.SegmentPointTop3D;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.Vector;

import javax.swing.event.MouseInputAdapter;

import lorvovik.bodymanager.BodyManagerFrame;

/**
 *
 * 2Dのロボットの姿勢を変えるためのGUI(コントロールパネル)。
 *
 */
public class BodyManagerControl {

    /**
     * Fixed factor on top of the user zoom, so 100 percent draws at scale 2.5.
     */
    protected static final double mulZoom = 2.5;  // 表示倍率

    /**
     * Pan of the current drag in screen pixels, kept apart from offset so each drag event can
     * replace it; it is folded into offset on release.
     */
    private AffineTransform tmpTranslation = new AffineTransform();
    private AffineTransform offset = new AffineTransform();
    private AffineTransform displayZoom = new AffineTransform();
    /**
     * Screen transform rebuilt by calcTransform and inverted by the mouse adapter; it also serves
     * as the lock object while it is rebuilt.
     */
    private AffineTransform netTrans = new AffineTransform();
    
    private double valZoom = 1.0;                      // 表示倍率
    
    /**
     * Screen position of the body origin, recentred by displayCenter and restored by resetPos.
     */
    private int OFFSET_X = 200;
    private int OFFSET_Y = 200;
    
    private SegmentJointBodyManagerTop sp2s = null;
    private SegmentPointTop spt = null;
    private SegmentPointTop3D spt3d = null;
    private Component targetComponent = null;
    private BodyManagerFrame bodymanager = null;
    
    public void setBodyManager(BodyManagerFrame bodymanager){
    	this.bodymanager = bodymanager;
    }

    /**
     * Screen point where a pan drag began.
     */
    private Point mousePressedPos = new Point();

    /**
     * 表示倍率を設定する
     * @param z 倍率(百分率)。100で等倍
     */
    public void setZoom(double z) {
        valZoom = z/100.0;
        displayZoom.setToIdentity();
        // The negative y scale flips the axis so body y grows upward; for example z=200 gives
        // valZoom 2.0 and scale (5.0, -5.0). netTrans picks this up at the next paint.
        displayZoom.scale(valZoom*mulZoom, -valZoom*mulZoom);
        targetComponent.repaint();
    }
    private void calcTransform(){
        synchronized(netTrans){
            netTrans.setToIdentity();
            // Concatenation applies the last transform first: zoom, then drag, then offset. A body
            // point (10,4) becomes (25,-10), and with offset (200,200) and no drag it lands at
            // (225,190).
            netTrans.concatenate(offset);
            netTrans.concatenate(tmpTranslation);
            netTrans.concatenate(displayZoom);
        }
    }
    BodyManagerMouseInputAdapter adapter = new BodyManagerMouseInputAdapter(this);

    public MouseInputAdapter getMouseAdapter(){
        return adapter;
    }
    public BodyManagerControl(Component paintTarget){
        targetComponent = paintTarget;
        init();
    }
    /**
     * 様々なフィールドを初期化する。
     * 表示倍率は1
     */
    private void init(){
        valZoom = 1.0;
        displayZoom.setToIdentity();
        offset.setToIdentity();
        displayZoom.scale(valZoom*mulZoom, -valZoom*mulZoom);
        offset.translate(OFFSET_X, OFFSET_Y);
        sp2s = null;
        spt = null;
        calcTransform();
    }
    
    /**
     * 表示するボデーをセットする。
     * @param sp ボデー
     * @param sp3d 表示するボデーの3Dオブジェクト
     */
    public void setBody(SegmentPointTop sp, SegmentPointTop3D sp3d) {
        // The old wrapper is destroyed before a new one is built from the given body.
        if ( sp2s != null ) {
            sp2s.destroy();
            sp2s = null;
            spt = null;
        }
        spt = sp;
        spt3d = sp3d;
        sp2s = new SegmentJointBodyManagerTop(sp, sp3d);
        targetComponent.repaint();
    }

    /**
     * ロボットの描画
     * @param graphics 
     */
    public void paint(Graphics2D graphics) {
        AffineTransform origTr = graphics.getTransform();
        // Rebuilt on each paint so that zoom, pan and centring changes take effect.
        calcTransform();
        graphics.transform(netTrans);
        if (sp2s != null ) {
            sp2s.paint(graphics);
        }
        // Restores the caller's transform so later drawing on the same Graphics is not scaled.
        graphics.setTransform(origTr);
    }

    /**
     * ロボットを初期位置に戻す。
     */
    public void resetPos() {
    	// Resets the pose and drops any pan, returning the origin to OFFSET_X/OFFSET_Y, which
    	// displayCenter may have changed.
    	sp2s.resetPos();
        offset.setToIdentity();
        tmpTranslation.setToIdentity();
        offset.translate(OFFSET_X, OFFSET_Y);
        targetComponent.repaint();

        if (bodymanager != null){ //bodymanager ==  nullの場合は何もしない
        	double height = spt.getHeight();
        	bodymanager.setHeightFieldText(height);
        }
    }
    
    public void release(){
        init();
    }
    /**
     * このBodyManagerでのモデルの編集を破棄する。
     */
    public void discard(){
        System.out.println("Discard");
        sp2s.resetPos();
        release();
    }

    /**
     * 高さを設定する。
     * @param height 高さ
     */
    public void setHeight(double height){
        spt.setHeight(height); // 高さを変える
        // Rebuilds the wrapper so it reflects the new height before the position is reset.
        setBody(spt,spt3d); // 変更後のデータを用いてセットボデー
        resetPos(); // 変更後の位置に変更
    }
	
	public void displayCenter(){
		if (targetComponent != null){
			Dimension size = targetComponent.getSize();
			// Before layout the size can be zero; the old offset is kept in that case.
			if (size.height == 0 || size.width == 0){
				return;
			}
			OFFSET_X = size.width/2;
			OFFSET_Y = size.height/2;
			offset.setToIdentity();
			offset.translate(OFFSET_X,OFFSET_Y);
			calcTransform();
		}
	}

    /**
     * マウス操作を処理するアダプタ
     */
    public static class BodyManagerMouseInputAdapter extends MouseInputAdapter {
        /**
         * Segment being dragged, or null while panning or idle.
         */
        private SegmentJointBodyManager target;
        final BodyManagerControl control;
        public BodyManagerMouseInputAdapter(BodyManagerControl c){
            control = c;
            target = null;
        }
        public void mousePressed(MouseEvent e){
            Point p = new Point();
            Point dest = new Point();
            p.setLocation(e.getX(), e.getY());
            try{
                // The inverse turns the screen point into body coordinates for hit testing and
                // segment moves.
                AffineTransform netTransInv =  control.netTrans.createInverse() ;
                netTransInv.transform(p,dest);
                if ( control.sp2s != null ){
                    Vector v = control.sp2s.getContains(dest);
                    if ( v.size() > 0  ) {
                        // When several segments contain the point, the first one returned is
                        // dragged.
                        target = (SegmentJointBodyManager)v.get(0);
                        target.tmpStartMove(dest);
                    } else {
                        control.mousePressedPos.setLocation(p);
                    }
                }
            } catch(NoninvertibleTransformException e1){
                e1.printStackTrace();
            }
        }
        public void mouseReleased(MouseEvent e){
        	if(target != null){
        		SegmentJointBodyManagerTop top =  target.getTop();
        		target = null;
        		top.updateRelpos(true); // 最終的にupdateBodyScale()
        		if (control.bodymanager != null){ //bodymanager ==  nullの場合は何もしない
        			double height = control.spt.getHeight();
        			control.bodymanager.setHeightFieldText(height);
        		}
        	} else {
	            // Commits the pan so the next drag starts from the current view.
	            control.offset.concatenate(control.tmpTranslation);
	            control.tmpTranslation.setToIdentity();
        	}
        }
        public void mouseDragged(MouseEvent e){
            Point p = new Point();
            Point dest = new Point();
            p.setLocation(e.getX(), e.getY());
            try{
                AffineTransform netTransInv =  control.netTrans.createInverse() ;
                netTransInv.transform(p,dest);
                if ( target != null ){
                    target.tmpMoving(dest);
                } else {
                    // Displacement is in screen pixels because the drag translation sits outside
                    // the zoom; a press at (100,100) dragged to (130,90) gives translate(30,-10).
                    int x = p.x - control.mousePressedPos.x;
                    int y = p.y - control.mousePressedPos.y;
                    control.tmpTranslation.setToIdentity();
                    control.tmpTranslation.translate(x,y);
                }
            } catch(NoninvertibleTransformException ex){
                ex.printStackTrace();
            }
            control.targetComponent.repaint();
        }
        
    }
}
