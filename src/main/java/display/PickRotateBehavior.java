/*
 * Rotates a picked joint about one chosen axis (X, Y or Z) as the mouse is dragged sideways, and
 * shows an axis marker around the joint while the button is held. A press picks the nearest
 * geometry under the cursor and takes its TransformGroup as the target. It then sizes the marker
 * from the joint's shape bounds and shows the marker child for the current axis. Each drag
 * post-multiplies the target's transform by a rotation proportional to the horizontal movement
 * since the last event, and a release hides every marker child. The axis comes from flag_Restrict,
 * which only the three switch methods set.
 */
package display;

import com.sun.j3d.utils.behaviors.picking.PickObject;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 軸を制限した回転
 */
public class PickRotateBehavior extends Behavior {

    /**
     * Drag, press and release wake-ups combined in mouseCriterion, re-armed at the end of every
     * processStimulus call.
     */
    WakeupCriterion[] mouseEvents;
    WakeupOr mouseCriterion;

    int x, y;
    /**
     * Previous cursor position; a press resets it, so the first drag measures from the press
     * point.
     */
    int x_last, y_last;
    /**
     * y_angle, taken from horizontal motion, is the angle each drag rotates by.
     */
    double x_angle, y_angle;
    /**
     * Radians per pixel, set to 0.005 in initialize, so a 100-pixel sideways drag turns 0.5
     * radian.
     */
    double x_factor, y_factor;

    /**
     * Scratch copy of the target's transform during a drag.
     */
    Transform3D   modelTrans;
    Transform3D   transformX;
    Transform3D   transformY;
    Transform3D   currXform;
    Transform3D   cameraTrans;
    /**
     * Group the drags rotate. It is set at each press, becomes null when a press hits nothing, and
     * stays set after release.
     */
    TransformGroup transformGroup;
    TransformGroup cameraTransGroup;
    BranchGroup branchGroup;

    Canvas3D canvas3D;

    // ピック用の光線
    PickRay pickRay = new PickRay();
    SceneGraphPath[] sceneGraphPath;

    // The appearance to use when an object is picked.
    Appearance highlight;

    // True sets parallel view mode.
    boolean parallel;

    // スイッチオンフラグ
    boolean _switchOn = false;
    /**
     * Supplies the play-mode check and receives update2DPoints; it must be set before the first
     * wake-up, because processStimulus uses it without a null check.
     */
    Frame3D f3d;

    /**
     * While switched off, events are consumed without effect.
     */
    public void switchOn() {
        _switchOn = true;
    }

    public void switchOff() {
        _switchOn = false;
    }

    public void setFrame3D(Frame3D _f) {
        f3d = _f;
    }

    /**
     * Stores the canvas and the branch that picking searches, and builds the scratch transforms
     * that the drags reuse.
     */
    PickRotateBehavior(Canvas3D canvas3D, BranchGroup branchGroup, TransformGroup cameraTransGroup) {
        this.canvas3D = canvas3D;
        this.branchGroup = branchGroup;
        this.cameraTransGroup = cameraTransGroup;

        modelTrans = new Transform3D();
        transformX = new Transform3D();
        transformY = new Transform3D();
        currXform = new Transform3D();
        cameraTrans = new Transform3D();

        Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f green = new Color3f(0.0f, 1.0f, 0.0f);
        highlight = new Appearance();
        highlight.setMaterial(new Material(green, black, green, white, 80.0f));

        parallel = false;
    }


    /**
     * Sets the starting state and the scale factors, then registers the three mouse wake-ups; Java
     * 3D calls this once when the behaviour becomes live.
     */
    public void initialize() {
        x = 0;
        y = 0;
        x_last = 0;
        y_last = 0;
        x_angle = 0;
        y_angle = 0;
        x_factor = .005;
        y_factor = .005;

        mouseEvents = new WakeupCriterion[3];
        mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
        mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
        mouseEvents[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
        mouseCriterion = new WakeupOr(mouseEvents);

        wakeupOn(mouseCriterion);
    }

    /**
     * Handles each batch of mouse events while switched on. In play mode the batch is dropped, but
     * the wake-up is still re-armed so later events arrive.
     */
    public void processStimulus(Enumeration criteria) {

        WakeupCriterion wakeup;
        AWTEvent[] event;
        int id;
        int dx, dy;

        // プレイモードの時は、マウス操作を受け付けない
        if (f3d.getPlayMode() == true) {
            wakeupOn(mouseCriterion);
            return;
        }

        while (criteria.hasMoreElements()) {
            wakeup = (WakeupCriterion) criteria.nextElement();
            if (wakeup instanceof WakeupOnAWTEvent) {
                event = ((WakeupOnAWTEvent)wakeup).getAWTEvent();
                for (int i=0; i<event.length; i++) {
                    id = event[i].getID();

                    if (_switchOn == true) {
                        if (id == MouseEvent.MOUSE_DRAGGED) {

                            // A drag before any successful press, or after a press on empty space,
                            // does nothing.
                            if (transformGroup != null) {
                                x = ((MouseEvent) event[i]).getX();
                                y = ((MouseEvent) event[i]).getY();
                                dx = x - x_last;
                                dy = y - y_last;

                                // Both angles come only from this event's movement since the
                                // previous one.
                                x_angle = dy * y_factor;
                                y_angle = dx * x_factor;

                                // The rotation is multiplied on the right, so it turns about the
                                // axis of the group's own local frame rather than the parent's;
                                // any other flag value leaves the transform unchanged.
                                transformGroup.getTransform(modelTrans);

                                // 制限された軸の周りに、横方向のドラッグ量だけ回転する
                                if (flag_Restrict.equals("X")) {
                                    Transform3D rot = new Transform3D();
                                    rot.rotX(y_angle);
                                    modelTrans.mul(rot);
                                } else if (flag_Restrict.equals("Y")) {
                                    Transform3D rot = new Transform3D();
                                    rot.rotY(y_angle);
                                    modelTrans.mul(rot);
                                } else if (flag_Restrict.equals("Z")) {
                                    Transform3D rot = new Transform3D();
                                    rot.rotZ(y_angle);
                                    modelTrans.mul(rot);
                                }

                                transformGroup.setTransform(modelTrans);

                                // Storing the position means each drag applies only the movement
                                // since the previous event, so the rotations build up in the
                                // group's transform.
                                x_last = x;
                                y_last = y;
                            }

                        } else if (id == MouseEvent.MOUSE_PRESSED) {

                            x = ((MouseEvent) event[i]).getX();
                            y = ((MouseEvent) event[i]).getY();

                            // Resetting here keeps the first drag from measuring against the point
                            // where the previous drag ended.
                            x_last = x;
                            y_last = y;

                            // Create a new ray that starts on the eye and goes in the direction that the mouse
                            // is looking. The start would be better in eye/center eye coordinates, if screen sensors
                            // were used. In lieu of sensors we will use the pixels.

                            Point3d eyePos = new Point3d();
                            Point3d mousePos = new Point3d();
                            Transform3D transform3D = new Transform3D();

                            canvas3D.getCenterEyeInImagePlate(eyePos);
                            canvas3D.getPixelLocationInImagePlate(x, y, mousePos);
                            canvas3D.getImagePlateToVworld(transform3D); 

                            transform3D.transform(eyePos);
                            transform3D.transform(mousePos);

                            // Set the ray.
                            Vector3d mouseVec;
                            if (parallel) {
                                mouseVec = new Vector3d(0.0, 0.0, -1.0);
                            } else {
                                mouseVec = new Vector3d();
                                mouseVec.sub(mousePos, eyePos);
                                mouseVec.normalize();
                            }

                            pickRay.set(eyePos, mouseVec);

                            // Calculate all parts of the PickRay that intersect the
                            // objects below the branch group.
                            sceneGraphPath = branchGroup.pickAllSorted(pickRay);

                            PickObject pickScene = new PickObject(canvas3D, branchGroup);
                            // The nearest geometry hit under the cursor selects the target;
                            // pickNode returns the TransformGroup on its path.
                            SceneGraphPath sgp = pickScene.pickClosest(x, y, PickObject.USE_GEOMETRY);
                            TransformGroup tg = (TransformGroup)pickScene.pickNode(sgp, PickObject.TRANSFORM_GROUP);
                            // A group tagged Kinematics.sTrans whose second child is a
                            // TransformGroup is replaced by that child.
                            if (tg != null && Kinematics.sTrans.equals(tg.getUserData()) && tg.numChildren() > 1 && tg.getChild(1) instanceof TransformGroup) {
                                tg = (TransformGroup)tg.getChild(1); // a joint's ball: the joint's rotation
                            }

                            // Every branch makes the target the picked group; when nothing was
                            // picked the target ends up null and the rest of the press is skipped.
                            if (IK.getFitHand() == true) {
                                transformGroup = tg;
                            } else if (tg == null) {
                                transformGroup = null;
                                continue;
                            } else {
                                transformGroup = tg;
                            }

                            if (transformGroup != null) {

                                Transform3D t = new Transform3D();
                                Vector3d trvec = new Vector3d();
                                Enumeration children = transformGroup.getAllChildren();
                                boolean found = false;
                                double len = 0.0;
                                // Finds the first child tagged Kinematics.sScale and, under that
                                // child's first child (a Switch), the first Shape3D. If none is
                                // found, len stays 0.
                                while(children.hasMoreElements()) {
                                    Object o = children.nextElement();
                                    if (o instanceof TransformGroup && Kinematics.sScale.equals(((TransformGroup)o).getUserData())) {
                                        TransformGroup sg = (TransformGroup)o;
                                        sg.getTransform(t);
                                        Vector3d scalevec = new Vector3d();
                                        t.getScale(scalevec);

                                        // Switch( Switch 0 のはず)で、選択を表現
                                        Switch s = (Switch)sg.getChild(0);

                                        // 腕の長さ計算のため、BoundingBox を求める
                                        Enumeration shapeChildren = s.getAllChildren();
                                        while(shapeChildren.hasMoreElements()) {
                                            Object shapeChild = shapeChildren.nextElement();
                                            if (shapeChild instanceof Shape3D == false) {
                                                continue;
                                            }
                                            // The shape's bounds are taken as a box, and its
                                            // diagonal, scaled per axis by the sScale group's
                                            // scale and multiplied by 0.7, gives len. Example: a
                                            // 1×2×0 box at scale (1,1,1) has diagonal √5 ≈ 2.24,
                                            // so len ≈ 1.57.
                                            BoundingBox bbox = new BoundingBox(((Shape3D)shapeChild).getBounds());
                                            Point3d u = new Point3d();
                                            Point3d l = new Point3d();
                                            bbox.getLower(l);
                                            bbox.getUpper(u);
                                            l.sub(u);
                                            l.x *= scalevec.x;
                                            l.y *= scalevec.y;
                                            l.z *= scalevec.z;
                                            len = l.distance(new Point3d()) * 0.7;
                                            found = true;
                                            break;
                                        }
                                        if (found == true) {
                                            break;
                                        }
                                    }
                                }

                                // ここで回転中心点の印を表示
                                int numtg = transformGroup.numChildren();
                                // Each child BranchGroup tagged "RotationCircle" holds a scaling
                                // group whose first child is a Switch; the scale is set to
                                // 1.5·len, which is 2.35 in the example.
                                for(int ii = 0; ii < numtg; ii++) {
                                  Node n = transformGroup.getChild(ii);
                                  if ((n instanceof BranchGroup) && n.getUserData() == "RotationCircle") {
                                      BranchGroup bg = (BranchGroup)n;
                                      Node swch = bg.getChild(0);
                                      if (swch instanceof TransformGroup) {
                                        TransformGroup swtg = (TransformGroup)swch;
                                        Transform3D t3d = new Transform3D();
                                        t3d.setScale(len * 1.5); // 腕サイズの枠が見えるようにする
                                        swtg.setTransform(t3d);
                                        Switch sw = (Switch)swtg.getChild(0);
                                        // For each of the three axes, Switch child 0 is shown
                                        // together with the child for that axis: 1 for X, 2 for Y,
                                        // 3 for Z. Any other flag value leaves the mask unchanged.
                                        if(flag_Restrict == "X") {
                                          BitSet flag = new BitSet(4);
                                          flag.set(0);
                                          flag.set(1);
                                          flag.clear(2);
                                          flag.clear(3);
                                          sw.setChildMask(flag);
                                        } else if(flag_Restrict == "Y") {
                                          BitSet flag = new BitSet(4);
                                          flag.set(0);
                                          flag.set(2);
                                          flag.clear(1);
                                          flag.clear(3);
                                          sw.setChildMask(flag);
                                        } else if(flag_Restrict == "Z") {
                                          BitSet flag = new BitSet(4);
                                          flag.set(0);
                                          flag.set(3);
                                          flag.clear(1);
                                          flag.clear(2);
                                          sw.setChildMask(flag);
                                        }
                                      }
                                  }
                              }
                              // シーングラフを調べて、"RotationCircle" ＝ BG を上記のように設定
                            }

                        } else if (id == MouseEvent.MOUSE_RELEASED) {

                            // Clears every mask bit, hiding all marker children of each
                            // RotationCircle under the target; the target itself stays set.
                            if (transformGroup != null) {
                                int numtg = transformGroup.numChildren();
                                for(int ii = 0; ii < numtg; ii++) {
                                  Node n = transformGroup.getChild(ii);
                                  if ((n instanceof BranchGroup) && n.getUserData() == "RotationCircle") {
                                      BranchGroup bg = (BranchGroup)n;
                                      TransformGroup swtg = (TransformGroup)bg.getChild(0);
                                      Switch sw = (Switch)swtg.getChild(0);
                                      BitSet b = new BitSet(3);
                                      b.clear(0);
                                      b.clear(1);
                                      b.clear(2);
                                      b.clear(3);
                                      sw.setChildMask(b);
                                  }
                              }
                            }

                        }

                    }
                }
            }
        }
        // Runs after every batch, even when switched off.
        f3d.update2DPoints();
        wakeupOn(mouseCriterion);
    }


    /**
     * Current axis: "X", "Y" or "X" by default, changed only by the three methods below. A change
     * takes effect at the next drag, and the marker shown changes at the next press.
     */
    String flag_Restrict = "X";

    public void switchXRestrict() {
        flag_Restrict = "X";
    }

    public void switchYRestrict() {
        flag_Restrict = "Y";
    }

    public void switchZRestrict() {
        flag_Restrict = "Z";
    }

}
