package gui3d;

import com.sun.j3d.utils.geometry.Sphere;

import core.SegmentJoint;
import core.SegmentPointTop;

import java.awt.Color;
import java.awt.Point;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import util.Utils;

public class SegmentPointTop3D extends SegmentJoint3D {
  
  // creation and destruction
  public SegmentPointTop3D(SegmentPointTop segmentPoint, BranchGroup sceneRoot) {
    super.init(segmentPoint, null);
    
    // This must be set before createCoGTrans, which reads coreTop.
    coreTop = segmentPoint;
    
    OrderedGroup og = new OrderedGroup();
    
    cogTransG = createCoGTrans();
    cogSwitch.addChild(cogTransG);
    // to enable hiding/showing the cog mark
    cogSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    og.addChild(cogSwitch);
    
    // the trail is rebuilt on every update, so its children must be replaceable.
    cogTrail.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    cogTrail.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    cogTrail.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    cogTrail.setCapability(BranchGroup.ALLOW_DETACH);
    cogTrailSwitch.addChild(cogTrail);
    cogTrailSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    og.addChild(cogTrailSwitch);
    
    cogSwitch.setWhichChild(0);
    cogTrailSwitch.setWhichChild(0);
    
    transG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    transG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    // translate mode moves the body by the first picked TransformGroup
    transG.setCapability(TransformGroup.ENABLE_PICK_REPORTING);
    transG.addChild(transLenG);
    objRoot.setCapability(BranchGroup.ALLOW_DETACH);
    og.addChild(transG);
    
    objRoot.addChild(og);
    // Capabilities cannot be set once a node is compiled or live, so every setCapability call
    // above must come first.
    objRoot.compile();
    
    sceneGraphRootGroup = sceneRoot;
    sceneGraphRootGroup.addChild(objRoot);
    
    // This places the translation, the CoG mark and the trail for time 0 before the first frame.
    update(0);
  }
  
  public void destruct() {
    sceneGraphRootGroup.removeChild(objRoot);
    super.destruct();
    
    coreTop = null;
    sceneGraphRootGroup = null;
  }
  
  // attribute access
  private SegmentPointTop coreTop = null;
  public SegmentPointTop getCoreTop() { return coreTop; }
  
  // attributes //
  BranchGroup sceneGraphRootGroup = null;
  
  // transform, transG and objRoot must be distinct from super class's.
  private Transform3D trans = new Transform3D();
  protected TransformGroup transG = new TransformGroup(trans);
  protected BranchGroup objRoot = new BranchGroup();
  
  private TransformGroup cogTransG = new TransformGroup(new Transform3D());
  private BranchGroup cogTrail = new BranchGroup();
  private Switch cogSwitch = new Switch();
  private Switch cogTrailSwitch = new Switch();
  
  private double timeLastUpdated = 0;
  
  // service methods
  
  // override
  public void update(double time) {
    Point3d pt = coreTop.getCoG(time);
    if (pt != null) {
      Transform3D tr = new Transform3D();
      Vector3d vec = new Vector3d(pt);
      tr.setTranslation(vec);
      cogTransG.setTransform(tr);
    }
    createCoGTrail(cogTrail);
    
    // update the translation of the top segment.
    Vector3d v = coreTop.getTranslation(time);
    // Body data uses units 100 times the scene's, so a stored translation of 150 becomes 1.5 in
    // the scene; putPoseFrom3D applies the inverse factor.
    v.scale(0.01); // scale factor of the body data
    trans.setTranslation(v);
    
    transG.setTransform(trans);
    
    super.update(time);
    // updateBodyScale refreshes the CoG at this time.
    timeLastUpdated = time;
  }
  
  /**
   * writes the pose the 3D view now holds (the translation group and every joint's rotation group)
   * back to the body at the time; updateAll2DFrom3D then keys the 2D points from it (caches cleared).
   */
  public void putPoseFrom3D(double time) {
    Transform3D tr = new Transform3D();
    transG.getTransform(tr);
    Vector3d v = new Vector3d();
    tr.get(v);
    // This is the inverse of the 0.01 in update(), so a scene offset of 1.5 is stored as 150.
    v.scale(100.0); // scale factor of the body data
    coreTop.putTranslation(time, v);
    super.putPoseFrom3D(time);
    // The cache is marked updated before the 2D points are rebuilt from it.
    coreTop.set3DUpdated();
    coreTop.updateAll2DFrom3D();
  }
  
  
  /**
   * reacts to segment scale change immediately
   * by updating CoG
   */
  public void updateCog(double time) {
    Point3d pt;
    // Clearing the cache and recomputing run under coreTop's lock, so other code that synchronizes
    // on coreTop never sees the cache between the two steps.
    synchronized (coreTop) {
      // clear the cache and calculate a fresh CoG, so scaling the result
      // does not modify a cached value.
      coreTop.clearCached3DPoint(true);
      pt = coreTop.calcCoG(time);
      
      // The CoG is scaled into scene units in place, the same factor as the translation.
      pt.scale(0.01);
    }

    Transform3D tr = new Transform3D();
    Vector3d vec = new Vector3d(pt);
    tr.setTranslation(vec);
    cogTransG.setTransform(tr);
  }
  
  private TransformGroup createCoGTrans() {
    Point3d pt = coreTop.getCoG(0);
    // The CoG at time 0 must exist to place the initial mark.
    Utils.kassert(pt != null);
    Transform3D tr = new Transform3D();
    Vector3d v = new Vector3d(pt);
    tr.setTranslation(v);
    TransformGroup cogTrans = new TransformGroup(tr);
    // create an appearance and material to color a red sphere CoG mark.
    Appearance a = new Appearance();
    Color3f col = new Color3f(1,0,0);
    ColoringAttributes ca = new ColoringAttributes();
    ca.setColor(col);
    a.setColoringAttributes(ca);
    // material
    Material ma = new Material();
    ma.setDiffuseColor(col);
    // create a sphere
    Sphere b = new Sphere(0.04f, a);
    cogTrans.addChild(b);
    // to allow moving the CoG mark
    cogTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    cogTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    
    return cogTrans;
  }
  
  
  /**
   * draws the trailing trajectory of the CoG in a thick white line.
   */
  private void createCoGTrail(BranchGroup bg) {
    // Clearing a live group needs ALLOW_CHILDREN_WRITE, which the constructor sets on cogTrail.
    if (bg.numChildren()>0) { bg.removeAllChildren(); }
    
    double maxtime = coreTop.getMaxTime();
    double mintime = coreTop.getMinTime();
    // An empty or single-instant range leaves no trail, since the old one was already removed
    // above.
    if (maxtime<=mintime) { return; }
    
    // trail trajectory interval
    float fps = 15;
    float interval = 1f/fps;
    
    // number of samples
    int size =  (int)((maxtime - mintime) * fps);
    
    // A range shorter than 1/15 s still yields a two-vertex strip from mintime to maxtime.
    if (size <1) { size = 1; }
    // +1 is for the CoG at maxtime.
    int stripVertexCount[] = new int[] {size + 1};
    LineStripArray cogline = new LineStripArray(size + 1, LineStripArray.COORDINATES, stripVertexCount);
    
    // get CoG positions
    for (int i=0; i < size; i++) {
      // mintime is reused as the sample cursor; the float step accumulates error, so the last
      // vertex is set exactly at maxtime instead.
      Point3d pt = coreTop.getCoG(mintime);
      
      cogline.setCoordinate(i, pt);
      mintime += interval;
    }
    Point3d pt = coreTop.getCoG(maxtime);
    cogline.setCoordinate(size, pt);
    
    Appearance a = new Appearance();
    Color3f col = new Color3f(1,1,1);
    ColoringAttributes ca = new ColoringAttributes();
    ca.setColor(col);
    a.setColoringAttributes(ca);
    // line attibute
    LineAttributes la = new LineAttributes();
    la.setLineWidth(5.0f);
    la.setLineAntialiasingEnable(true);

    a.setLineAttributes(la);

    Shape3D lineShape = new Shape3D(cogline, a);
    
    // to make it detatchable accordingly
    BranchGroup bg1 = new BranchGroup();
    bg1.addChild(lineShape);
    bg1.setCapability(BranchGroup.ALLOW_DETACH);
    
    bg.addChild(bg1);
  }
  
///////////////////////////////////////////////////////////////////////////////////
  
  public void cogOn() {
    cogSwitch.setWhichChild(0); }
  public void cogOff() {
    // CHILD_NONE hides the mark; this works on the live graph only because ALLOW_SWITCH_WRITE was
    // set.
    cogSwitch.setWhichChild(Switch.CHILD_NONE); }
  
  public void cogTrailOn() {
    cogTrailSwitch.setWhichChild(0); }
  public void cogTrailOff() {
    cogTrailSwitch.setWhichChild(Switch.CHILD_NONE); }
  
  /**
   * draws a circle mark on the projected center of gravity (CoG) position on the image plate coordinate.
   * it does not depend on Java3D scene graph. it depends on J2D.
   * this method is intended to be used to visually display the trail of CoG effectively
   * when an editor tries to select a good pair of camera parameters.
   */
  public void drawCoG(Canvas3D can, double time) {
    if (can == null) { return; }
    
    Point3d pt = coreTop.getCoG(time);
    
    Point3d eyepos = new Point3d();
    Transform3D motion = new Transform3D();
    // get eye-to-image transformation.
    can.getCenterEyeInImagePlate(eyepos);
    can.getVworldToImagePlate(motion);
    
    
    // calculate the corresponding location on the window (pixel) coordinate.
    Point2d point2 = new Point2d();
    // This transforms pt in place into image-plate coordinates.
    motion.transform(pt);
    can.getPixelLocationFromImagePlate(pt, point2);
    
    Point p = new Point((int)point2.x, (int)point2.y);
    
    int width = 15;
    
    J3DGraphics2D g2 = can.getGraphics2D();
    g2.setColor(Color.RED);
    // The oval is offset by width/2 (7 px) so it is centered on the projected point.
    g2.fillOval(p.x - width/2, p.y - width/2, width, width);
    g2.flush(false);
    // I intentionally draw just a CoG mark here.
  }
  
  // update subsequent bones when scale parameter changes.
  
  /**
   * updates the segments located below the top segment after a scale change,
   * then refreshes the cache and the CoG.
   */
  public void updateBodyScale() {
    updateScaleLen();
    // update cache
    getCoreTop().set3DUpdated();
    // update cog
    updateCog(timeLastUpdated);
  }
  
  // this updates transMat, translen and transLenG of subsequent (child) SegmentJoints.
  public void updateTransLen() {
    SegmentJoint[] sj = coreTop.getChildJoints();
    // This assumes childJoints follows the same order as the core's child joints and holds at
    // least as many entries.
    for (int i=0; i < sj.length; ++i) {
      childJoints[i].updateTransLen(sj[i]);
    }
  }
  
  /**
   * provides a node so that camera can follow hip position.
   * 
   * the returned transformGroup HAS a translation. to get the CoG of a character without the translation,
   * one must subtract it from the world coords.
   */
  public TransformGroup getTranslationGroup() {
    return transG; }
  
}
