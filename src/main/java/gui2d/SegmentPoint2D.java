/*
 * Draws one point of a skeleton tree in the 2D XY view, plus the bone to its parent and the lines
 * between its children, and recurses into child nodes that init builds from the core point's
 * children. Data and view coordinates convert through a fixed pixel origin, a scale and a flipped
 * y axis. drawPoint records each node's last drawn pixel position in myPoint, and the hit tests
 * (getNewSelected through mode, isBodySelected, selectCheck) read that position, so they reflect
 * the most recent draw. move, setNearFar and setIsMoved set isMoved, and a later updateRotation
 * clears it and updates joint rotations. A static selection set and static onion-skin ranges are
 * shared by every instance.
 */
package gui2d;

import core.SegmentJoint;
import core.SegmentPoint;

import function.AnimationEditorFrame;
import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point2d;

import lorvovik.OptionParameters;

import util.LorvovikPoint;
import util.Utils;

/**
 * <code>SegmentPoint2D</code> は「位置」を表しています．2DのXY平面に描画します．
 * 
 */
public class SegmentPoint2D {


    /**
     * Shared by every instance; raw-typed, so readers cast elements back to SegmentPoint2D.
     */
    static Set selectedPoints = Collections.synchronizedSet(new HashSet());
    /**
     * Indexes into a fresh array snapshot of a hash set, so index i follows hash iteration order,
     * not selection order; an index past the end returns null.
     */
    synchronized static SegmentPoint getSelectedSegmentPoint(int i) {
	Object[] points = selectedPoints.toArray();
	if (i < points.length) {
	    return ((SegmentPoint2D) points[i]).corePoint;
	}
	return null;
    }
    public synchronized static SegmentPoint2D[] getSelectedSegmentPoints() {
	return (SegmentPoint2D[])  selectedPoints.toArray(new SegmentPoint2D[0]);
    }
    synchronized static void clearSelectedSegmentPoints() {
	selectedPoints.clear();
    }
    /**
     * Onion-skin frame counts, used as the divisor in the alpha fade of drawPoint and drawLine.
     */
    private static int ONION_RANGE_BEFORE = 4; 
    private static int ONION_RANGE_AFTER = 4;
    protected static synchronized int getOnionSkinRangeBefore() {
	return ONION_RANGE_BEFORE;
    }
    protected static synchronized int getOnionSkinRangeAfter() {
	return ONION_RANGE_AFTER;
    }
    


    public static final int PICTURE_OFFSET_Y = 50;
    /**
     * Pixel position of data origin (0,0) in the view.
     */
    private static final int OFFSET_X = 340;
    private static final int OFFSET_Y = 250;

    private SegmentPoint corePoint;
    private SegmentPoint2D parent;
    private SegmentPoint2D[] children;
    private SegmentPointTop2D top;

    private SegmentPoint2DMode mode;

    /**
     * Divides by scale and negates y because screen y grows downward; scale 2, data (100,40) gives
     * view (390,230).
     */
    protected static Point2d dataToView(double scale, double x, double y) {
	Point2d point = 
	    new Point2d(x/scale + OFFSET_X, 
		     -y/scale + OFFSET_Y);
	return point;
    }
    /**
     * Inverse of dataToView: view (390,230) at scale 2 gives ((390-340)*2, -(230-250)*2) =
     * (100,40).
     */
    protected static Point2d viewToData(double scale, double x, double y) {
	Point2d point = 
	    new Point2d((x - OFFSET_X) * scale,
		     -(y - OFFSET_Y) * scale);
	return point;
    }

    protected SegmentPoint2D() {
    }

    protected SegmentPoint2D(SegmentPoint segmentPoint, SegmentPoint2D parent, SegmentPointTop2D top) {
	init(segmentPoint, parent, top);
    }

    /**
     * Builds the whole subtree eagerly; the mode object is chosen by the core point's type and
     * handles colour, bone shape, hit test and keyframing.
     */
    protected void init(SegmentPoint segmentPoint, SegmentPoint2D parent, SegmentPointTop2D top) {
	corePoint = segmentPoint;
	// A null parent leaves the field as it was, which is null on a fresh object, so this node is
	// treated as a root.
	if (parent != null) {
	    this.parent = parent;
	}
	this.top = top;

	// type 1: 依存点
	if (corePoint.getType() == SegmentPoint.TYPE_DEPEND) {
	    mode = new SegmentPoint2DModeDepend(this);
	} else {
	    mode = new SegmentPoint2DModeNormal(this);
	}

	// Keyed by relpos x so children come out left to right; children with zero-length relpos get
	// no line, and two children with equal x keep only the later one in the map.
	SortedMap sortedChild = Collections.synchronizedSortedMap(new TreeMap());
	SegmentPoint[] childPoints = corePoint.getChildPoints();
	children = new SegmentPoint2D[childPoints.length];
	for (int i = 0; i < childPoints.length; i++) {
	    children[i] = new SegmentPoint2D(childPoints[i], this, this.top);
	    if(childPoints[i].getRelpos().length() != 0.0){
		sortedChild.put(new Double(childPoints[i].getRelpos().x), children[i]);
	    }
	}

	SegmentPoint2D[] sortedPoints = (SegmentPoint2D[]) sortedChild.values().toArray(new SegmentPoint2D[0]);
	// With zero or one sorted child, childLines keeps its initial empty array.
	if (sortedPoints.length <= 1) {
	    return;
	}
	// n sorted children give n-1 lines joining neighbours: x values -1, 0, 2 give lines (-1,0) and
	// (0,2).
	childLines = new SegmentLine2D[sortedPoints.length - 1];
	for (int i = 0; i < sortedPoints.length - 1; i++) {
	    childLines[i] = new SegmentLine2D(sortedPoints[i], sortedPoints[i + 1]);
	}
    }

    /**
     * Deactivates this node, recurses, then drops references; after this, most methods would
     * dereference null, so the node must not be used again.
     */
    public void destruct() {
	setActive(false, false);
	for (int i = 0; i < children.length; i++) {
	    children[i].destruct();
	}

	corePoint = null;
	parent = null;
	children = null;
	top = null;
    }

    protected SegmentPoint getCorePoint() {
	return corePoint;
    }

    protected SegmentPoint2D getParent() {
	return parent;
    }

    /**
     * Appends to the end of the array; neither childLines nor the child's own parent field is
     * touched.
     */
    protected void relateChild(SegmentPoint2D child) {
	SegmentPoint2D[] news = new SegmentPoint2D[children.length + 1];
	System.arraycopy(children, 0, news, 0, children.length);
	news[children.length] = child;
	children = news;
    }

    /**
     * Copies into an array one shorter, skipping the matched entry by advancing j past it;
     * removing b from [a,b,c] yields [a,c], and a match in last place ends the loop.
     */
    protected void unrelateChild(SegmentPoint2D child) {
	boolean found = false;
	SegmentPoint2D[] news = new SegmentPoint2D[children.length - 1];
	for (int i = 0, j = 0; j < children.length; j++) {
	    if (children[j] == child) {
		found = true;
		if (children.length <= ++j) {
		    break;
		}
	    }
	    news[i++] = children[j];
	}
	Utils.kassert(found);
	children = news;
    }

    /** SegmentPointTop2Dを取得します． */
    public SegmentPointTop2D getTop() {
	return top;
    }

    /**
     * Lines between neighbouring sorted children, filled by init and drawn in draw.
     */
    private SegmentLine2D childLines[] = new SegmentLine2D[0];

    /** 画面上の表示位置． */
    protected Point myPoint = new Point();
    
    /**
     * Hit box of half-width 2r around the point, set only when drawn at dist 0.
     */
    protected Rectangle myRect = new Rectangle();
    
    /**
     * Read by drawPoint, drawTrail and changeSelected; setActive passes the new state to mode.
     */
    protected boolean isActive = false;

    /**
     * Depth-first search by name prefix; the first matching node is handed to top and its subtree
     * is not searched further.
     */
    public synchronized void unrelateByName(String firstStr) {
	if (!corePoint.getName().startsWith(firstStr)) {
	    for (int i = 0; i < children.length; i++) {
		children[i].unrelateByName(firstStr);
	    }
	    return;
	}
	top.putUnrelatedPoint(this);
    }
    
    /**
     * Round-trips through view space so the point stays where it is on screen: view x 390 at old
     * scale 2 is data 100, and at new scale 4 it becomes (390-340)*4 = 200.
     */
    protected void updateScale(double time, double oldScale, double newScale){
	// 表示位置を維持したまま新しいスケールでのデータ座標に変換する
	LorvovikPoint kp = corePoint.get2DKeyframePoint(time);

	Utils.kassert(kp != null);
	if(kp != null){
	    Point2d point = dataToView(oldScale, kp.x, kp.y);
	    point = viewToData(newScale, point.x, point.y);
	    kp.x = point.x;
	    kp.y = point.y;
	    corePoint.put2DKeyframePoint(time, kp);

	    top.setIsUpdated(true);
	}

	// Children are rescaled whether or not this node's keyframe existed.
	for (int i = 0; i < children.length; i++) {
	    children[i].updateScale(time, oldScale, newScale);
	}
    }

    /**
     * Paint order is own point, bone to parent, child lines, then children, so later shapes cover
     * earlier ones.
     */
    public void draw(Graphics g, double time, double scale, int dist) {
	drawPoint(g, time, scale, dist);
	drawLine(g, time, scale, dist);
	for (int i = 0; i < childLines.length; i++) {
	    childLines[i].draw(g, time, scale, dist);
	}
	for (int i = 0; i < children.length; i++) {
	    children[i].draw(g, time, scale, dist);
	}
    }


    /**
     * dist is the frame offset: 0 is the current frame, negative earlier onion frames and positive
     * later ones.
     */
    public void drawPoint(Graphics g, double time, double scale, int dist) {
	Graphics2D g2 = (Graphics2D) g;
	Stroke prevStroke = g2.getStroke();

	LorvovikPoint kp = corePoint.get2DPoint(time);
	Point2d point = dataToView(scale, kp.x, kp.y);
	myPoint.setLocation(point.x, point.y);
        
	int x = (int) myPoint.x;
	int y = (int) myPoint.y;

	// point
	int r = top.getRadius();
	Ellipse2D.Float pointShape = new Ellipse2D.Float(x-r, y-r, 2*r, 2*r);
	Color c;
	Color c_half;

	// Current frame: colour from mode according to the near flag; the fill uses a sixth of that
	// alpha.
	if (dist == 0) {
	    int m = r*2;
	    myRect.setBounds(x - m, y - m, 2*m, 2*m);

	    c = mode.getPointColor(kp.near);
	    c_half = new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 6);
	} else if (dist < 0) {
	    // 前フレーム
	    float alpha = 1.0f - (0.9f/getOnionSkinRangeBefore())*Math.abs(dist);
	    Color tmp = top.getOption().getPreviousOnionColor();
	    c = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)(alpha*256));
	    c_half = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)((alpha/6)*256));
	} else {
	    // 次フレーム
	    float alpha = 1.0f - (0.9f/getOnionSkinRangeBefore())*Math.abs(dist);
	    Color tmp = top.getOption().getNextOnionColor();
	    c = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)(alpha*256));
	    c_half = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)((alpha/6)*256));
	}

	// fill by half transtrance 
	g2.setColor(c_half);
	g2.fill(pointShape);

	// border
	boolean isFix = false;
	if (isFix) {
	    g2.setColor(Color.WHITE);
	} else {
	    g2.setColor(c);
	}
	g2.drawLine(x-r, y, x+r, y);
	g2.drawLine(x, y-r, x, y+r);
	g2.setColor(c);
	g2.draw(pointShape);

	// active highlight
	if (isActive && dist == 0) {
	    Ellipse2D.Float activeShape = new Ellipse2D.Float(x-(r+2), y-(r+2), 2*(r+2), 2*(r+2));

	    prevStroke = g2.getStroke();
	    g2.setStroke(new BasicStroke(2.0f));

	    if (OptionParameters.getInstance().isZFix()) {
		g2.setColor(Color.GREEN);
	    } else {
		g2.setColor(Color.YELLOW);
	    }

	    g2.draw(activeShape);
	    g2.setStroke(prevStroke);
	}
    }

    /**
     * Samples the interpolated position every 0.05 from t0 while below tf, so tf itself is
     * excluded: t0=0, tf=0.12 samples 0, 0.05 and 0.10. Only active nodes draw, but every child is
     * still visited.
     */
    public void drawTrail(Graphics g, double t0, double tf, double scale){
	if(isActive && tf > t0){
	    int n = 0;
	    double interval = 0.05;
	    double tracetime = 0.0;
	    LorvovikPoint kp = null;
	    Point2d point = null;
	    GeneralPath gp =  new GeneralPath();
	    while((tracetime = t0 + n*interval) < tf){
		if(n == 0){
		    kp = corePoint.get2DInterpolatedPoint(t0);
		    point = dataToView(scale, kp.x, kp.y);
		    gp.moveTo((float)point.x, (float)point.y);
		}else{
		    kp = corePoint.get2DInterpolatedPoint(tracetime);
		    point = dataToView(scale, kp.x, kp.y);
		    gp.lineTo((float)point.x, (float)point.y);
		}
		n++;
	    }

	    Graphics2D g2 = (Graphics2D) g;
	    Stroke prevStroke = g2.getStroke();
	    prevStroke = g2.getStroke();
	    g2.setStroke(new BasicStroke(2.0f));
	    // Half-transparent white trail.
	    Color col = new Color(1.0f, 1.0f, 1.0f, 0.5f);
	    g2.setColor(col);
	    g2.draw(gp);
	    g2.setStroke(prevStroke);
	}
	for (int i = 0; i < children.length; i++) {
	    children[i].drawTrail(g, t0, tf, scale);
	}
    }

    /**
     * Draws the bone from the parent's position to this point; a root has no bone.
     */
    void drawLine(Graphics g, double time, double scale, int dist) {
	if (parent == null) {
	    return;
	}

	Graphics2D g2 = (Graphics2D) g;
	Stroke tmpStroke = g2.getStroke();
	Color tmpColor = g2.getColor();

	LorvovikPoint parentKp = parent.getCorePoint().get2DPoint(time);
	Point2d parentP = dataToView(scale, parentKp.x, parentKp.y);
	LorvovikPoint childKp = corePoint.get2DPoint(time);
	Point2d childP = dataToView(scale, childKp.x, childKp.y);
	
	// Angle and length are measured in view pixels.
	double dx = childP.x - parentP.x;
	double dy = childP.y - parentP.y;
	double theta = Math.atan2(dy, dx);
	double len = Math.sqrt(dx * dx + dy * dy);

	g2.setStroke(new BasicStroke(top.getOption().getLineWidth()));

	Color outline;
	// The over flag selects the violation colour; the fill keeps only alpha 64 of the outline
	// colour.
	if (childKp.over) {
	    outline = top.getOption().getScaleViolationLineColor();
	} else {
	    outline = top.getOption().getLineColor();
	}
	Color c = new Color(outline.getRed(), outline.getGreen(), outline.getBlue(), 64);

	// Onion frames replace both fill and outline with the faded onion colour.
	if (dist < 0) {
	    // 前フレーム
	    float alpha = 1.0f - (0.9f/getOnionSkinRangeBefore())*Math.abs(dist);
	    Color tmp = top.getOption().getPreviousOnionColor();
	    c = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)(alpha*256));
	    outline = c;
	}
	if (dist > 0) {
	    // 次フレーム
	    float alpha = 1.0f - (0.9f/getOnionSkinRangeBefore())*Math.abs(dist);
	    Color tmp = top.getOption().getNextOnionColor();
	    c = new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), (int)(alpha*256));
	    outline = c;
	}

	g2.setColor(c);

	double r = top.getOption().getPointRadius();
	double w = top.getOption().getLineWidth();
	// The mode builds the shape along the +x axis with length len; it is rotated by theta about
	// the origin and then moved to the parent, so it points from parent to child. Swapping these
	// two steps would rotate the translated shape around the view origin.
	Shape lineShape = mode.getLineShape(r, w, len);

	AffineTransform rotate = new AffineTransform();
	AffineTransform translate = new AffineTransform();
	rotate.rotate(theta); 
	translate.translate(parentP.x, parentP.y);

	Shape shape = rotate.createTransformedShape(lineShape);	
	shape = translate.createTransformedShape(shape);	


        g2.fill(shape);
	g2.setColor(outline);
	g2.setStroke(new BasicStroke(0.5f));
	g2.draw(shape);

	// Restores stroke and colour so later drawing is unaffected.
	g2.setStroke(tmpStroke);
	g2.setColor(tmpColor);
    }

    /**
     * Writes the near/far flag into the keyframe at time and sets isMoved so the next
     * updateRotation recomputes.
     */
    protected void setNearFar(double time, boolean nearORfar) {
	LorvovikPoint kp = corePoint.get2DPoint(time);
	
	if (nearORfar == LorvovikPoint.NEAR) {
	    kp.near = LorvovikPoint.NEAR;
	} else {
	    kp.near = LorvovikPoint.FAR;
	}
	isMoved = true;

	corePoint.put2DKeyframePoint(time, kp);
    }
    protected boolean isNear(double time) {
	LorvovikPoint kp = corePoint.get2DPoint(time);

	if (kp.near == LorvovikPoint.NEAR) {
	    return true;
	} else {
	    return false;
	}
    }
    

    /**
     * Clearing passes null for the time rather than this point, so it does not check which point
     * is fixed there.
     */
    protected void setFixed(double time, boolean isFixed) {
        if (isFixed) {
	    top.getCoreTop().putFixedPoint(time, corePoint);
	} else {
	    top.getCoreTop().putFixedPoint(time, null);
	}
    }
    
    /**
     * Identity comparison with the core point fixed at that time.
     */
    protected boolean isFixed(double time) {
	SegmentPoint point = top.getCoreTop().getFixedPoint(time);
	if (point == corePoint) {
	    return true;
	}
	return false;
    }
    
    /**
     * Only joints are added: three rotation curves go to both the function-curve and dope-sheet
     * editors, which are then shown.
     */
    protected void addToAnimEditor(){
	if (corePoint instanceof SegmentJoint) {
	    SegmentJoint segment = (SegmentJoint) corePoint;
	    {
		AnimationEditorFrame editor = FunctionCurveFrame.getInstance();
		editor.addCurve(segment, segment.getName(), "rotX", segment.getRotX(), Color.red);
		editor.addCurve(segment, segment.getName(), "rotY", segment.getRotY(), Color.green);
		editor.addCurve(segment, segment.getName(), "rotZ", segment.getRotZ(), Color.blue);
		editor.setVisible(true);
	    }
	    {
		AnimationEditorFrame editor = DopeSheetFrame.getInstance();
		editor.addCurve(segment, segment.getName(), "rotX", segment.getRotX(), Color.red);
		editor.addCurve(segment, segment.getName(), "rotY", segment.getRotY(), Color.green);
		editor.addCurve(segment, segment.getName(), "rotZ", segment.getRotZ(), Color.blue);
		editor.setVisible(true);
            }
        }
    }

    /**
     * 選択状態を設定します．
     * @param isActive 選択状態
     * @param isRecursive 子孫のポイントにも同じ値を設定する．
     */
    public void setActive(boolean isActive, boolean isRecursive) {
	mode.setActive(isActive);
	if (!isRecursive) return;

	for (int i = 0; i < children.length; i++) {
	    children[i].setActive(isActive, isRecursive);
	}
    }

    /** マウス位置にある選択可能なポイントを返します． */
    protected SegmentPoint2D getNewSelected(Point mouse) {
	if (mode.isSelected(mouse)) {
	    return this;
	} else {
	    // recursive
	    for (int i = 0; i < children.length; i++) {
		SegmentPoint2D ret = children[i].getNewSelected(mouse);
		if (ret != null) {
		    return ret;
		}
	    }
	}
	return null;
    }

    /** 選択状態を反転させます． */
    protected void changeSelected() {
	setActive(!isActive, false);
    }

    private Rectangle bodyRec = new Rectangle();
    /**
     * Box spans this point's and the parent's last drawn positions, extended by 5 on the low side:
     * (10,10) and (30,20) give x 5 to 30, y 5 to 20. Roots skip the test but still search their
     * children.
     */
    protected boolean isBodySelected(Point mousePoint) {
	
	if (parent != null) {
	    int MARGINE = 5;
	    bodyRec.setBounds(Math.min(myPoint.x, parent.myPoint.x) - MARGINE,
			      Math.min(myPoint.y, parent.myPoint.y) - MARGINE,
			      Math.abs(parent.myPoint.x - myPoint.x) + MARGINE,
			      Math.abs(parent.myPoint.y - myPoint.y) + MARGINE);
	    if (bodyRec.contains(mousePoint)) {
		return true;
	    }
	}
	// recursive
	for (int i = 0; i < children.length; i++) {
	    boolean b = children[i].isBodySelected(mousePoint);
	    if (b) {
		return true;
	    }
	}
	return false;
    }



    /**
     * Rubber-band selection over the whole subtree: each node becomes active exactly when its last
     * drawn point lies inside, so nodes outside are deselected.
     */
    protected void selectCheck(Rectangle selRec) {
	setActive(selRec.contains(myPoint), false);
	for (int i = 0; i < children.length; i++) {
	    children[i].selectCheck(selRec);
	}
    }

    
    /**
     * Dirty flag consumed by updateRotation.
     */
    boolean isMoved= false;
    protected void setIsMoved() {
	isMoved= true;
    }
    /**
     * Scratch point reused by every move call on this instance.
     */
    LorvovikPoint calcKp = new LorvovikPoint(0.0, 0.0);
    /**
     * offset.y is subtracted, the same y flip that dataToView and viewToData apply.
     */
    protected void move(double time, Point2d offset, boolean isRecursive) {
	LorvovikPoint kp = corePoint.get2DPoint(time);
	calcKp.set(kp);	
	calcKp.x+= offset.x;
	calcKp.y-= offset.y;

	if (corePoint.getParent() != null) { // 親がいなければ制限なし
	    LorvovikPoint kpP = corePoint.getParent().get2DPoint(time);

	    // calc geometrically 幾何的に計算
	    double len = corePoint.getLength();
	    double vx = kpP.x - calcKp.x;
	    double vy = kpP.y - calcKp.y;
		
	    // 0 > r^2 - (x^2 + y^2) -> sqrt()関数は削除
	    if (0 > len*len - (vx*vx + vy*vy)) {
		return;
	    }
		
	}
	//move
	kp.set(calcKp);

	corePoint.put2DKeyframePoint(time, kp);
	top.setIsUpdated(true);

	isMoved = true;
	if (!isRecursive) return;

	// Each descendant gets the same offset and is checked against its parent's position, which has
	// already moved.
	for (int i = 0; i < children.length; i++) {
	    children[i].move(time, offset, isRecursive);
	}
    }

    /**
     * Clears the flag before updating, so each move triggers one update.
     */
    public void updateRotation(double time) {
	if (isMoved) {
	    isMoved = false;
	    corePoint.updateRelatedJointsRotation(time);
	}

	for (int i = 0; i < children.length; i++) {
	    children[i].updateRotation(time);
	}
    }

    /**
     * The mode decides what keyframe is written.
     */
    protected void putKeyframe(double time, boolean isRecursive) {
	mode.putKeyframe(time);
	if (! isRecursive) return;
	
	for (int i = 0; i < children.length; i++) {
	    children[i].putKeyframe(time, isRecursive);
	}
    }

    /**
     * Snapshot keyed by node with a copy of its point, so later edits to the keyframe do not
     * change the map.
     */
    protected void getKeyframe(double time, Map mapSeg_LorvovikPoint, boolean isRecursive) {
	mapSeg_LorvovikPoint.put(this, new LorvovikPoint(corePoint.get2DPoint(time)));
	if (! isRecursive) return;
	
	for (int i = 0; i < children.length; i++) {
	    children[i].getKeyframe(time, mapSeg_LorvovikPoint, isRecursive);
	}
    }
}
