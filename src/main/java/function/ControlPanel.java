/*
 * Builds a Swing toolbar for editing keyframes on the curves shown by a GraphPanel, and turns
 * button presses and field entries into edits on the selected BezierPoint objects. init must run
 * once with the graph and tree panels before any event arrives, because every handler goes through
 * gp or tp. Most edits fetch the selection from gp, remove each point from its BezierCurve by
 * knot, change it, add it back and recompute the curve, then repaint and notify the registered
 * AnimationEditorListener objects. Apply commits all curves through gp, refreshes 2D data on every
 * top segment and then notifies listeners; reset asks tp to restore and refreshes the fields.
 */
package function;

import core.SegmentPoint;
import core.SegmentPointTop;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import lorvovik.Environment;

import util.Resources;
import util.Utils;

public class ControlPanel extends JPanel implements ActionListener{

	/**
	 * Listeners are called in registration order; duplicates are allowed since add is a plain list
	 * add, and remove drops only the first equal entry.
	 */
	private List animationListensers = 
		Collections.synchronizedList(new ArrayList());
	boolean addAnimationListner(AnimationEditorListener listner) {
		return animationListensers.add(listner);
	}
	boolean removeAnimationListner(AnimationEditorListener listner){
		return animationListensers.remove(listner);
	}
	// 2D 表示を更新してからリスナーに Apply を通知する
	private void notifyAnimationApplyed( float time ) {
		SegmentPointTop[] tops = SegmentPoint.getTopSegments();
		// Holds the monitor of the array returned by getTopSegments while refreshing, so the
		// refresh cannot interleave with any other block synchronized on that same array.
		synchronized( tops ){
			for (int i = 0; i < tops.length; i++) {
				tops[i].updateAll2DFrom3D();
			}
		}
		Iterator iter = animationListensers.iterator();
		while( iter.hasNext() ){
			AnimationEditorListener listener = (AnimationEditorListener) iter.next();
			listener.animationApplyed( time );
		}
	}

	// 先頭の選択点の時刻をリスナーに通知する(選択なしは -1)
	private void notifyAnimationChanged( BezierPoint[] points ) {
		SegmentPointTop[] tops = SegmentPoint.getTopSegments();
		synchronized( tops ){
			// ロックの取得のみで、2D 表示の更新はしない
		}
		// Listeners get the first point's knot, while updateField shows the last point; with knots
		// 2.5 and 4.0 selected, listeners receive 2.5 and the fields show 4.0. An empty selection
		// sends -1.
		double time = points.length == 0 ? -1 : points[0].knot;
		Iterator iter = animationListensers.iterator();
		while( iter.hasNext() ){
			AnimationEditorListener listener = (AnimationEditorListener) iter.next();
			listener.animationChanged( (float) time );
		}
	}
	
	/**
	 * valueField is enabled for any non-empty selection, timeField only when exactly one key is
	 * selected; both start empty and disabled.
	 */
	JTextField valueField = new JTextField();
	JTextField timeField = new JTextField();

	JToggleButton addKeyframeButton;
	JToggleButton moveButton;
	JButton deleteButton;
	
	JButton resetButton;
	JButton applyButton;

	JToggleButton breakButton;
	
	JButton flatButton;
	JToggleButton weightedButton;
	JToggleButton lockWeightButton;
	/**
	 * Groups the add and move toggles so at most one of them is selected at a time; they are added
	 * in init.
	 */
	ButtonGroup bg = new ButtonGroup();
	JButton linearButton;
	JButton splineButton;
	
	/**
	 * Set by init and null until then; every handler and update method dereferences gp.
	 */
	GraphPanel gp;
	TreePanel tp;
	void init(GraphPanel gp, TreePanel tp) {

		this.gp = gp;
		this.tp = tp;

		// Button and label texts come from the Resources bundle by key.
		resetButton = new JButton(Resources.t.getString("btn_cancel"));
		resetButton.addActionListener(this);

		applyButton = new JButton(Resources.t.getString("btn_bm_set"));
		applyButton.addActionListener(this);

		JLabel timeLabel = new JLabel(Resources.t.getString("time"));
		timeField.setPreferredSize(new Dimension(60,25));
		timeField.setEnabled(false);
		timeField.setText("");
		// Pressing Enter in either field fires actionPerformed with the field as source.
		timeField.addActionListener(this);

		JLabel valueLabel = new JLabel(Resources.t.getString("value"));
		valueField.setPreferredSize(new Dimension(60,25));
		valueField.setEnabled(false);
		valueField.setText("");
		valueField.addActionListener(this);

		moveButton = new JToggleButton();
		moveButton.setPreferredSize(new Dimension(32, 32));
		ImageIcon i_move_on = new ImageIcon(Environment.LORVOVIK_ICON
				+ "trans_on.png");
		moveButton.setSelectedIcon(i_move_on);
		ImageIcon i_move_off = new ImageIcon(Environment.LORVOVIK_ICON
				+ "trans_off.png");
		moveButton.setIcon(i_move_off);
		moveButton.addActionListener(this); 
		moveButton.setToolTipText( Resources.t.getString("tooltip_func_move"));

		addKeyframeButton = new JToggleButton();
		addKeyframeButton.setPreferredSize(new Dimension(32, 32));
		ImageIcon i_keyframe_on = new ImageIcon(Environment.LORVOVIK_ICON
				+ "keyframe_on.png");
		addKeyframeButton.setSelectedIcon(i_keyframe_on);
		ImageIcon i_keyframe_off = new ImageIcon(Environment.LORVOVIK_ICON
				+ "keyframe_off.png");
		addKeyframeButton.setIcon(i_keyframe_off);
		addKeyframeButton.addActionListener(this);
		addKeyframeButton.setToolTipText( Resources.t.getString("tooltip_func_addkey"));

		deleteButton = new JButton();
		deleteButton.setPreferredSize(new Dimension(32,32));
		ImageIcon i_keyframe_del_on = new ImageIcon(Environment.LORVOVIK_ICON
				+ "keyframe_del_on.png");
		// deleteButton is a plain JButton, so it shows its other icon only while pressed rather
		// than keeping a selected state.
		deleteButton.setPressedIcon( i_keyframe_del_on );
		ImageIcon i_keyframe_del_off = new ImageIcon(Environment.LORVOVIK_ICON
				+ "keyframe_del_off.png");
		deleteButton.setIcon(i_keyframe_del_off);
		deleteButton.addActionListener(this);
		deleteButton.setToolTipText( Resources.t.getString("tooltip_func_deletekey"));

		// Spline, linear and flat are one-shot JButtons: each click reshapes the selected keys
		// once through setActivePointLinear.
		splineButton = new JButton();
		splineButton.setPreferredSize(new Dimension(32,32));
		splineButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "spl_on.png"));
		splineButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "spl_off.png"));
		splineButton.addActionListener(this);
		splineButton.setToolTipText( Resources.t.getString("tooltip_func_spline"));

		linearButton = new JButton();
		linearButton.setPreferredSize(new Dimension(32,32));
		linearButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "lin_on.png"));
		linearButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "lin_off.png"));
		linearButton.addActionListener(this);
		linearButton.setToolTipText( Resources.t.getString("tooltip_func_linear"));

		flatButton = new JButton();
		flatButton.setPreferredSize(new Dimension(32,32));
		flatButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "flat_on.png"));
		flatButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "flat_off.png"));
		flatButton.addActionListener(this);
		flatButton.setToolTipText( Resources.t.getString("tooltip_func_flat"));

		breakButton = new JToggleButton();
		breakButton.setPreferredSize(new Dimension(32, 32));
		breakButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "break_tangents_on.png"));
		breakButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "break_tangents_off.png"));
		breakButton.addActionListener(this);
		breakButton.setToolTipText( Resources.t.getString("tooltip_func_break"));

		weightedButton = new JToggleButton();
		weightedButton.setPreferredSize(new Dimension(32, 32));
		weightedButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "weighted_tangents_on.png"));
		weightedButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "weighted_tangents_off.png"));
		weightedButton.addActionListener(this);
		weightedButton.setToolTipText( Resources.t.getString("tooltip_func_weighted"));

		lockWeightButton = new JToggleButton();
		lockWeightButton.setPreferredSize(new Dimension(32, 32));
		lockWeightButton.setSelectedIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "lock_on.png"));
		lockWeightButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON
				+ "lock_off.png"));
		lockWeightButton.addActionListener(this);
		lockWeightButton.setToolTipText( Resources.t.getString("tooltip_func_lockweight"));
		
		JPanel p = this;
		// The panel stacks its children vertically; here it holds a single non-floating toolbar
		// row.
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		Dimension sep = new Dimension(10,32);
		JToolBar upper = new JToolBar();
		upper.setFloatable(false);
		upper.setLayout(new FlowLayout(FlowLayout.LEFT));
		upper.setPreferredSize(new Dimension(700,37));
		JPanel lower = new JPanel();
		lower.setLayout(new FlowLayout(FlowLayout.LEFT));

		upper.add(moveButton);
		upper.add(addKeyframeButton); 
		upper.add(deleteButton);		
		upper.addSeparator(sep);
			upper.add(timeLabel);
			upper.add(Box.createHorizontalStrut(1));
			upper.add(timeField);
			 upper.add(Box.createHorizontalStrut(1));
			upper.add(valueLabel);
			upper.add(Box.createHorizontalStrut(1));
			upper.add(valueField);
		upper.add(Box.createHorizontalGlue());
		// Curve-shape and tangent buttons are placed only when gp is a FunctionCurvePanel; for
		// other panels they are still created and listened to, just not shown.
		if(gp instanceof FunctionCurvePanel){
			upper.add(splineButton);
			upper.add(linearButton);
			upper.add(flatButton);
			upper.addSeparator(sep);
			upper.add(breakButton);
			upper.add(weightedButton);
			upper.add(lockWeightButton);
		}
		// With a FunctionCurvePanel, apply and reset sit in a nested left-flowing panel after the
		// tangent buttons; otherwise they go straight into the toolbar.
		if(gp instanceof FunctionCurvePanel){
			lower.add(applyButton);
			lower.add(resetButton);
			upper.add(lower);
		} else {
			upper.add(applyButton);
			upper.add(Box.createHorizontalStrut(1));
			upper.add(resetButton);
		}
		p.add(upper);

		bg.add(addKeyframeButton);
		bg.add(moveButton);
		// Starts in move mode. Calling setSelected does not fire action events, so gp.setAddMode
		// is not called here.
		addKeyframeButton.setSelected(false);
		moveButton.setSelected(true);
	}

	
	public void actionPerformed(ActionEvent ae) {
		// Both fields parse both texts, so pressing Enter in either commits time and value
		// together. If either text fails to parse, for example "abc", the trace is printed and the
		// fields are reloaded from the current selection.
		if(ae.getSource() == valueField) {
			try {
				float time = Float.parseFloat(timeField.getText());
				float val = Float.parseFloat(valueField.getText());
				setActivePointTimeVal(time,val);
			}catch(Exception ex) {
				ex.printStackTrace();
				updateField(gp.getSelectedKeys());
			}
		}
		if(ae.getSource() == timeField) {
			try {
				float time = Float.parseFloat(timeField.getText());
				float val = Float.parseFloat(valueField.getText());
				setActivePointTimeVal(time,val);
			}catch(Exception ex) {
				ex.printStackTrace();
				updateField(gp.getSelectedKeys());
			}
		}
		// Both toggles drive the same flag: add mode is on when the add toggle is selected and off
		// when the move toggle is selected.
		if(ae.getSource() == addKeyframeButton) {
			gp.setAddMode(addKeyframeButton.isSelected());
		}
		if(ae.getSource() == moveButton) {
			gp.setAddMode(!moveButton.isSelected());
		}
		if( ae.getSource() == resetButton) {
			tp.resetAll();
			updateField(gp.getSelectedKeys());
		}
		// Commits every curve, resets the editing copies, then notifies listeners with time 0
		// after the 2D refresh.
		if(ae.getSource() == applyButton) {
			gp.applyAllCurve();
			gp.resetAllCurve();
			notifyAnimationApplyed( 0 );
		}
		if(ae.getSource() == linearButton) {
			setActivePointLinear(BezierPoint.LINEAR);
		}
		if(ae.getSource() == splineButton) {
			setActivePointLinear(BezierPoint.SPLINE);
		}
		if(ae.getSource() == deleteButton) {
			gp.deleteSelectedPoint();
		}
		if(ae.getSource() == breakButton) {
			setActivePointBreakTangent(breakButton.isSelected());
		}
		if(ae.getSource() == flatButton) {
			setActivePointLinear(BezierPoint.FLAT);
		}
		if(ae.getSource() == weightedButton) {
			setActivePointWeightedTangent(weightedButton.isSelected());
		}
		if(ae.getSource() == lockWeightButton) {
			setActivePointLockWeight(lockWeightButton.isSelected());
		}
	}
	/**
	 * Update the text fields and buttons from the selected control points
	 */
	public void updateField(BezierPoint[] points) {
		// An empty selection disables both fields and notifies -1, leaving the old text in place.
		// A single key allows editing both time and value. Several keys allow only the value,
		// because setActivePointTimeVal moves knots only for a single key.
		if(points.length == 0){
			setFieldEnabled(false);
			timeField.setEnabled(false);
			notifyAnimationChanged( points );
			return;
		} else if(points.length == 1) {
			setFieldEnabled(true);
			timeField.setEnabled(true);
		} else {
			setFieldEnabled(true);
			timeField.setEnabled(false);
		}
		// Fields and toggles mirror the last selected key.
		BezierPoint sp = points[points.length-1];

		valueField.setText(Utils.doubleToString(sp.value, 2));
		timeField.setText(Utils.doubleToString(sp.knot, 2));

		if(sp.breakTangent) {
			breakButton.setSelected(true);
		} else {
			breakButton.setSelected(false);
		}

		// The weighted flag belongs to the curve, not to the key.
		if(sp.getBCurve().weightedTangent) {
			weightedButton.setSelected(true);
		} else {
			weightedButton.setSelected(false);
		}

		if(sp.lockWeight) {
			lockWeightButton.setSelected(true);
		} else {
			lockWeightButton.setSelected(false);
		}

		notifyAnimationChanged( points );
	}

	// 選択中のキーに時刻と値を設定する(単一選択時のみ時刻も変更)
	public void setActivePointTimeVal(float time, float value) {
		// Echoes the requested numbers into the fields, rounded to two decimals, before editing
		// any key.
		valueField.setText(Utils.doubleToString(value, 2));
		timeField.setText(Utils.doubleToString(time, 2));	
	
		BezierPoint[] points = gp.getSelectedKeys();
		for(int i=0; i < points.length; i++) {
			BezierPoint sp = points[i];
			BezierCurve csc = sp.getBCurve();	
			// The key is removed by its knot and the returned point is edited and added back, so
			// the curve can place it by its new knot.
			BezierPoint sp1 = csc.deletePoint( sp.knot );
			sp1.value = value;
			// The knot moves only for a single selection; if the curve already answers a key at
			// the target time, the key lands 0.01 later, so time 3.0 becomes 3.01.
			if(points.length == 1) {
				if(csc.getPoint(time) != null) {
					sp1.knot = time + 0.01f;
				} else {
					sp1.knot = time;
				}
			}
			csc.addPoint( sp1 );
			csc.updateCurve( false );
		}

		gp.updateControlPoints();
		gp.repaint();

		notifyAnimationChanged( points );
	}
	
	public void setActivePointLinear(int linear){ // linear = 0: spline, 1: linear, 2: flat
		// Relies on the constants being ordered SPLINE, LINEAR, FLAT (0, 1, 2); any other mode is
		// ignored.
		if( linear < BezierPoint.SPLINE || linear > BezierPoint.FLAT ) {
			return;
		}
		BezierPoint[] points = gp.getSelectedKeys();
		for( int i=0; i < points.length; i++ ) {
			BezierPoint sp = points[i]; // Active point
			BezierCurve csc = sp.getBCurve();			
		
			BezierPoint sp1 = csc.deletePoint(sp.knot);
		
			// Linear
			if(linear == BezierPoint.LINEAR) {
				// pts no longer holds the edited key; index becomes the first key after its knot,
				// or pts.length if none. With remaining knots 0, 2, 5 and the key at 3, index is
				// 2, so ctrl1 aims at the key at 2 (x offset -1) and ctrl2 at the key at 5 (x
				// offset +2).
				BezierPoint[] pts = csc.getCtrlPoints();
				int index = pts.length;
				for(int j=0; j < pts.length; j++){
					if(pts[j].knot > sp.knot){
						index = j;
						break;
					}
				}
				if(index > 0) {
					sp1.ctrl1xoff = pts[index-1].knot - sp1.knot;
					sp1.ctrl1yoff = pts[index-1].value - sp1.value;
				}
				if(index < pts.length) {
					sp1.ctrl2xoff = pts[index].knot - sp1.knot;
					sp1.ctrl2yoff = pts[index].value - sp1.value;
				}
				
				// Flat
			} else if(linear == BezierPoint.FLAT) {
				// Flat keeps both handles' horizontal offsets and zeroes their vertical ones.
				sp1.ctrl1yoff = 0;
				sp1.ctrl2yoff = 0;
				
				// Spline
			} else {
				BezierPoint[] pts = csc.getCtrlPoints();
				int index = pts.length;
				for(int j=0; j < pts.length; j++){
					if(pts[j].knot > sp.knot){
						index = j;
						break;
					}
				}
				// End keys aim one handle at their only neighbour and leave the other unchanged.
				// Inner keys get handles parallel to the chord between their neighbours, each a
				// full chord long: neighbours (2,1) and (5,4) give ctrl2 (3,3) and ctrl1 (-3,-3).
				if(pts.length == 0) {
					// 曲線に他のキーがなければ制御点はそのまま
				} else if(index == 0) {
					sp1.ctrl2xoff = pts[index].knot - sp1.knot;
					sp1.ctrl2yoff = pts[index].value - sp1.value;
				} else if(index == pts.length) {
					sp1.ctrl1xoff = pts[index-1].knot - sp1.knot;
					sp1.ctrl1yoff = pts[index-1].value - sp1.value;
				} else {
					sp1.ctrl2xoff = pts[index].knot - pts[index-1].knot;
					sp1.ctrl2yoff = pts[index].value - pts[index-1].value;
					sp1.ctrl1xoff = -sp1.ctrl2xoff;
					sp1.ctrl1yoff = -sp1.ctrl2yoff;
				}
			}
				
			// The mode is stored on the point before it goes back into the curve, and updateCurve
			// then recomputes the curve.
			sp1.linear = linear;
			csc.addPoint( sp1 );
			csc.updateCurve( false );
		}
		gp.repaint();
		notifyAnimationChanged( points );
	}
	
	// ctrlPannel からの値
	public void setActivePointBreakTangent(boolean breakTangent) {
		BezierPoint[] points = gp.getSelectedKeys();
		for(int i=0; i < points.length; i++) {
			BezierPoint sp = points[i];// Active point
			BezierCurve csc = sp.getBCurve();			
			BezierPoint sp1 = csc.deletePoint(sp.knot);
			sp1.breakTangent = breakTangent;
			csc.addPoint(sp1);
			csc.updateCurve( false );
		}
		gp.repaint();
		notifyAnimationChanged( points );
	}

	// ctrlPannel からの値
	public void setActivePointWeightedTangent(boolean weightedTangent) {
		BezierPoint[] points = gp.getSelectedKeys();
		for(int i=0; i < points.length; i++) {
			BezierPoint sp = points[i]; // Active point
			BezierCurve csc = sp.getBCurve();			
			// Sets the flag on the whole curve without removing the key, so it affects every key
			// on that curve; several selected keys on one curve just set it again.
			csc.weightedTangent = weightedTangent;
			csc.updateCurve( false );
		}
		gp.repaint();
		notifyAnimationChanged( points );
	}

	// ctrlPannel からの値
	public void setActivePointLockWeight(boolean lockWeight) {
		BezierPoint[] points = gp.getSelectedKeys();
		for(int i=0; i < points.length; i++) {
			BezierPoint sp = points[i];// Active point
			BezierCurve csc = sp.getBCurve();			
			BezierPoint sp1 = csc.deletePoint(sp.knot);
			sp1.lockWeight = lockWeight;
			csc.addPoint(sp1);
			csc.updateCurve( false );
		}
		gp.repaint();
		notifyAnimationChanged( points );
	}

	/**
	 * Touches only valueField; callers enable or disable timeField themselves.
	 */
	private void setFieldEnabled(boolean enabled) {
		valueField.setEnabled(enabled);
	}
	

}
