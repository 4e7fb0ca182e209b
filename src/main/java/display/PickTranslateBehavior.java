/*
 * A Java 3D behavior that lets the user grab a part of the scene with the mouse and drag it. On a
 * mouse press it casts a ray from the eye through the cursor and picks the nearest suitable shape.
 * It records the hit point in world and local coordinates, along with the grabbing TransformGroup
 * and that group's transform. Each later drag projects the cursor onto a plane through the hit
 * point. In translation mode the group is moved directly. Otherwise displacements for the grabbed
 * path and any registered extra paths go to Kinematics.inverseKinematics, and alpha is adjusted.
 * The press must come first, since the drag branch does nothing until it has set sceneGraphPath
 * and transformGroup.
 */
package display;

import com.sun.j3d.utils.behaviors.picking.PickObject;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickResult;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * setFrame3D must be called before the first stimulus arrives, because processStimulus reads f3d
 * before anything else.
 */
public class PickTranslateBehavior extends Behavior {

    /**
     * Both criteria are combined in mouseCriterion, and every path out of processStimulus re-arms
     * it; without that the behavior would stop waking up.
     */
    WakeupCriterion mouseEvents[];
    WakeupOr mouseCriterion;

    /**
     * x and y hold the pixel position of the latest press or drag.
     */
    int x, y;
    double x_factor, y_factor;
    /**
     * Only drags outside translation mode change alpha, through the first extra leaf; those
     * changes keep it between 0 and 0.99, while setAlpha accepts any value.
     */
    float alpha = 0.5f;

    // Transformation stuff
    Point3d p1 = new Point3d();
    /**
     * The drag branch refreshes this from the grabbed group's current transform, and uses it as
     * the source of x and y in z-only mode. It is then overwritten with transformX.
     */
    Transform3D modelTrans;
    TransformGroup transformGroup;
    TransformGroup cameraTransGroup;
    Vector3d translation = new Vector3d();
    /**
     * transformX is a pure translation built on each drag; its rotation part is the identity.
     */
    Transform3D transformX;
    /**
     * prevMousePosGlobal holds the projected cursor point of the previous drag. It is only used
     * when prevMouseCondition says that previous event was a drag.
     */
    Point3d prevMousePosGlobal = new Point3d();
    int prevMouseCondition;

    BranchGroup branchGroup;
    Hashtable _massMatrixTable;
    Canvas3D canvas3D;
    PickRay pickRay = new PickRay();
    SceneGraphPath sceneGraphPath;
    /**
     * The three add methods fill these lists pairwise. The drag loop reads index j from the path,
     * point, leaf-transform and leaf-original-translation lists. So the leaf lists need at least
     * as many entries as the path list, or get(j) throws.
     */
    ArrayList extraSceneGraphPathList = new ArrayList();
    ArrayList extraPointList = new ArrayList();
    ArrayList extraLeafTransformList = new ArrayList();
    ArrayList extraLeafOrgTransList = new ArrayList();
    ArrayList extraLeafFourier = new ArrayList();
    ArrayList extraAccTransformList = new ArrayList();
    ArrayList extraAccOrgTransList = new ArrayList();
    Appearance highlight;
    /**
     * When set, drags use a fixed ray direction of (0, 0, -1) instead of the eye-to-cursor
     * direction. The constructor sets it to false.
     */
    boolean parallel;

    /**
     * While off, events are still consumed and update2DPoints still runs, but nothing is picked or
     * moved and prevMouseCondition is not updated.
     */
    boolean _switchOn = false;

    public void switchOn() {
        _switchOn = true;
    }

    public void switchOff() {
        _switchOn = false;
    }

    /**
     * Translation mode writes the drag result straight into the group. Z mode only acts together
     * with it. With z mode on alone, the drag computes a result but neither moves the group nor
     * calls the kinematics step.
     */
    private boolean _translationMode = false;
    private boolean _ztranslationMode = false;
    private boolean _motionMode = false;

    public void translationOn() {
        _translationMode = true;
    }

    public void translationOff() {
        _translationMode = false;
    }
    
    public void ztranslationOn(){
        _ztranslationMode = true;
    }
    
    public void ztranslationOff(){
        _ztranslationMode = false;
    }

    public void motionModeOn() {
        _motionMode = true;
    }

    public void motionModeOff() {
        _motionMode = false;
    }

    public boolean istranslationOn() {
        return _translationMode;
    }

    /**
     * Set on a successful press: the hit point in world coordinates, in the hit shape's local
     * coordinates, and in ltv the grabbed group's own transform (not its local-to-world).
     */
    Point3d pickPointLocal = new Point3d();
    Point3d pickPointGlobal = new Point3d();
    Transform3D ltv = new Transform3D();
    PickCanvas pickCanvas;
    PickResult pickResult[];
    Frame3D f3d;

    public void setFrame3D(Frame3D _f) {
        f3d = _f;
    }

    /**
     * The highlight appearance is a green material with shininess 80. Picking starts in
     * perspective mode.
     */
    PickTranslateBehavior(Canvas3D canvas3D, BranchGroup branchGroup, TransformGroup cameraTransGroup) {

        this.canvas3D = canvas3D;
        this.branchGroup = branchGroup;
        this.cameraTransGroup = cameraTransGroup;
        modelTrans = new Transform3D();
        transformX = new Transform3D();

        Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f green = new Color3f(0.0f, 1.0f, 0.0f);

        highlight = new Appearance();
        highlight.setMaterial(new Material(green, black, green, white, 80.0f));

        parallel = false;

    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public double getAlpha() {
        return this.alpha;
    }

    /**
     * The point is stored alongside the path at the same index and is passed with it to the
     * kinematics call.
     */
    public void addExtraSceneGraphPath(SceneGraphPath path, Point3d point) {
        extraSceneGraphPathList.add(path);
        extraPointList.add(point);
    }

    /**
     * Entry j maps the drag translation to a virtual velocity for extra path j. orgTrans gives the
     * reference direction and length used in the alpha update.
     */
    public void addExtraLeafTransform(Transform3D trans3d, Vector3d orgTrans) {
        extraLeafTransformList.add(trans3d);
        extraLeafOrgTransList.add(orgTrans);
    }

    public void addExtraAccTransform(Transform3D trans3d, Vector3d orgTrans) {
        extraAccTransformList.add(trans3d);
        extraAccOrgTransList.add(orgTrans);
    }

    public void clearExtraLeafTransform() {
        extraLeafTransformList.clear();
        extraLeafOrgTransList.clear();
    }
    public void clearExtraAccTransform(){
        extraAccTransformList.clear();
        extraAccOrgTransList.clear();
    }

    public void clearExtraSceneGraphPath() {
        extraSceneGraphPathList.clear();
        extraPointList.clear();
    }

    public void clearExtraLeafFourier() {
        extraLeafFourier.clear();
    }

    /**
     * Matches by reference, not equals, and removes only the first match with its paired point.
     * The leaf and acc transform lists are left as they are, so their indices can drift out of
     * step with the path list.
     */
    public void deleteExtraSceneGraphPath(SceneGraphPath path) {
        for (int i = 0; i < extraSceneGraphPathList.size(); i++) {
            if (path == extraSceneGraphPathList.get(i)) {
                extraSceneGraphPathList.remove(i);
                extraPointList.remove(i);
                break;
            }
        }
    }

    /**
     * The table is handed unchanged to Kinematics.inverseKinematics on every drag outside
     * translation mode.
     */
    void setMassMatrix(Hashtable hash) {
        _massMatrixTable = hash;
    }

    /**
     * The x_factor of 0.002 also scales the alpha update, since knorm is divided by it (a factor
     * of 500). The behavior wakes only on press and drag; releases and moves are never delivered.
     */
    public void initialize() {

        x = 0;
        y = 0;
        x_factor = .002;
        y_factor = .002;

        mouseEvents = new WakeupCriterion[2];
        mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
        mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
        mouseCriterion = new WakeupOr(mouseEvents);
        wakeupOn(mouseCriterion);
    }

    /**
     * In play mode it only re-arms, skipping update2DPoints as well.
     */
    public void processStimulus(Enumeration criteria) {

        // in play mode this behavior does nothing
        if (f3d.getPlayMode()) {
            wakeupOn(mouseCriterion);
            return;
        }
        WakeupCriterion wakeup;
        AWTEvent[] event;
        int id;

        // A single wakeup can carry several AWT events, so every event is handled in order. State
        // set by one, such as a press, is visible to the next.
        while (criteria.hasMoreElements()) {
            wakeup = (WakeupCriterion) criteria.nextElement();
            if (wakeup instanceof WakeupOnAWTEvent) {
                event = ((WakeupOnAWTEvent) wakeup).getAWTEvent();
                for (int i = 0; i < event.length; i++) {
                    id = event[i].getID();
                    if (_switchOn == true) {

                        if (id == MouseEvent.MOUSE_DRAGGED) {
                            // A drag with no successful press behind it (no path or no group) is
                            // ignored here but still recorded as the previous condition.
                            if (transformGroup != null && sceneGraphPath != null) {

                                x = ((MouseEvent) event[i]).getX();
                                y = ((MouseEvent) event[i]).getY();

                                Point3d eyePos = new Point3d();
                                Point3d mousePos = new Point3d();
                                Vector3d mouseVec = new Vector3d();
                                Vector3d centerVec = new Vector3d();
                                Transform3D transform3D = new Transform3D();

                                canvas3D.getCenterEyeInImagePlate(eyePos); // ImagePlate座標系での視点の位置算出
                                canvas3D.getPixelLocationInImagePlate(x, y, mousePos); // マウスのx,y座標をこの座標系での座標に変換
                                canvas3D.getImagePlateToVworld(transform3D); // ImagePlate座標系 から VWorld運動系に変換
                                transform3D.transform(eyePos); // 視点位置もVWorld座標系に変換
                                transform3D.transform(mousePos);

                                // The eye and cursor are now in world coordinates, so mouseVec is
                                // the world-space pick direction, as on press.
                                if (parallel) {
                                    mouseVec = new Vector3d(0, 0, -1);
                                } else {
                                    mouseVec.sub(mousePos, eyePos);
                                    mouseVec.normalize();
                                }
                                // p1 was filled on press from image-plate pixel positions and is
                                // used here without the image-plate-to-world transform.
                                centerVec.sub(p1, eyePos);
                                centerVec.normalize();

                                transformGroup.getTransform(modelTrans);
                                Point3d lzeroTrans = new Point3d();
                                Point3d pickPos = new Point3d(pickPointGlobal);
                                Vector3d diffMouseBody = new Vector3d();
                                // lzeroTrans becomes the translation part of ltv, i.e. the group's
                                // own origin offset at press time. diffMouseBody is the hit point
                                // measured from it.
                                ltv.transform(lzeroTrans);
                                diffMouseBody.sub(pickPos, lzeroTrans);

                                double lenEyeBody = pickPos.distance(eyePos);
                                Vector3d bodyVec = new Vector3d();
                                bodyVec.sub(pickPos, eyePos);
                                bodyVec.normalize();
                                double anglecb = centerVec.angle(bodyVec);
                                double anglece = centerVec.angle(mouseVec);
                                // Gives the distance along the cursor ray to the plane through the
                                // hit point perpendicular to centerVec. The eye-to-hit length
                                // projected on centerVec is lenEyeBody·cos(anglecb), and the ray
                                // covers that depth at rate cos(anglece). Example: lenEyeBody 10,
                                // anglecb 0 and anglece 60° give 10·1/0.5 = 20.
                                double ulen = lenEyeBody * Math.cos(anglecb) / Math.cos(anglece);

                                mouseVec.scale(ulen);
                                Point3d dist = new Point3d(mouseVec);
                                dist.add(eyePos);

                                // local trans
                                if (_translationMode == false && _ztranslationMode == false) {
                                    // Computes the per-drag world displacement that is fed to the
                                    // kinematics call as the grabbed point's move.
                                    Transform3D ltvCurrent = new Transform3D();
                                    Point3d cpDist = new Point3d(dist);
                                    Point3d cpPickPointLocal = new Point3d(pickPointLocal);
                                    Vector3d diffPrevMousePickPos = new Vector3d();
                                    Vector3d diffCurrMousePickPos = new Vector3d();
                                    double SCALE_FACTOR = 0.1;

                                    // Maps pickPointLocal through the group's current
                                    // local-to-world transform, so the comparison below uses where
                                    // the grabbed point is now, not where it was on press.
                                    transformGroup.getLocalToVworld(ltvCurrent);
                                    ltvCurrent.transform(cpPickPointLocal);
                                    if (prevMouseCondition == MouseEvent.MOUSE_DRAGGED) {
                                        translation.sub(cpDist, prevMousePosGlobal);
                                        diffPrevMousePickPos.sub(cpPickPointLocal, prevMousePosGlobal);
                                        diffCurrMousePickPos.sub(cpPickPointLocal, cpDist);
                                        // If the cursor is moving toward the grabbed point, the
                                        // step is cut to a tenth. Example: previous distance 2 and
                                        // current distance 1 give a translation of 0.1 times the
                                        // raw move.
                                        if (diffPrevMousePickPos.length() > diffCurrMousePickPos.length()) {
                                            translation.scale(SCALE_FACTOR);
                                        }
                                    } else {
                                        // The first drag after a press has no earlier projected
                                        // point, so it contributes a zero move.
                                        translation.set(0.0, 0.0, 0.0);
                                    }
                                    prevMousePosGlobal.set(cpDist);
                                }

                                // Subtracting the hit offset, undoing ltv and adding back its
                                // translation turns the projected cursor point into the group
                                // translation that would put the hit point under the cursor.
                                dist.sub(diffMouseBody);

                                Transform3D t = new Transform3D(ltv);
                                t.invert();
                                t.transform(dist);
                                dist.add(lzeroTrans);

                                transformX.set(new Vector3d(dist));

                                // z移動モードでは x, y を現在の値に固定する
                                if (_translationMode && _ztranslationMode){
                                    Vector3d tmpv = new Vector3d();
                                    Vector3d tmpv2 = new Vector3d();
                                    modelTrans.get(tmpv2);
                                    transformX.get(tmpv);
                                    tmpv.x = tmpv2.x;
                                    tmpv.y = tmpv2.y;
                                    transformX.setTranslation(tmpv);
                                }
                                
                                // ここにIKを挟む

                                if (_translationMode == false && _ztranslationMode == false) {
                                    ArrayList pathlist = new ArrayList();
                                    pathlist.add(sceneGraphPath);

                                    ArrayList poslist = new ArrayList();
                                    poslist.add(pickPointLocal);

                                    ArrayList translist = new ArrayList();
                                    // The list holds the translation object itself, not a copy.
                                    // The scaling inside the loop below therefore also changes the
                                    // move sent for the grabbed path.
                                    translist.add(translation);

                                    double knorm = 0;
                                    Vector3d orgTranslation = new Vector3d(translation); // the drag's own move, for every leaf
                                    for (int j = 0; j < extraSceneGraphPathList.size(); j++) {
                                        SceneGraphPath path = (SceneGraphPath) extraSceneGraphPathList.get(j);
                                        pathlist.add(extraSceneGraphPathList.get(j));
                                        poslist.add(extraPointList.get(j));
                                        //translistにLeafの仮想速度を入れる
                                        //まずは回転なしで速度だけ入れる
                                        Vector3d transv = new Vector3d(0, 0, 0);
                                        Vector3d dotv = new Vector3d(0, 0, 0);

                                        Transform3D trans3d = (Transform3D) extraLeafTransformList.get(j);
                                        // Transform3D.transform on a vector ignores translation,
                                        // so a zero drag move gives a zero transv. The ratio below
                                        // is then 0/0, which is NaN, and the cap is skipped.
                                        trans3d.transform(orgTranslation, transv);
                                        
                                        //速度比が5倍を超える場合は制限する
                                        if( (transv.length() / orgTranslation.length()) > 5 ){
                                            double tmpf = orgTranslation.length();
                                            //translationも同じ比率で小さくする
                                            translation.scale(0.2, orgTranslation);
                                            transv.normalize();
                                            transv.scale(tmpf*5);
                                        }
                                                                                
                                        dotv.set(transv);
                                        Vector3d dirv = new Vector3d((Vector3d) extraLeafOrgTransList.get(j));
                                        double vel_org = dirv.length();
                                        double vel_now = dotv.length();
                                        if (vel_now > 0) dotv.normalize(); // a leaf that does not move leaves alpha as it is
                                        dirv.normalize();
                                        // knorm is the cosine between the leaf velocity and its
                                        // reference direction, times
                                        // (vel_now/vel_org)/x_factor·0.3. Example: aligned,
                                        // vel_now 0.001, vel_org 1 gives 1·0.001/0.002·0.3 = 0.15.
                                        knorm = dotv.dot(dirv);
                                        knorm *= (vel_now / vel_org) / x_factor;
                                        knorm *= 0.3;
                                        

                                        // Only the first extra leaf moves alpha. Overshooting 1
                                        // snaps it to 0.99 and going below 0 snaps it to 0.
                                        if (j == 0) {
                                            this.alpha += (float) knorm;
                                            if (this.alpha > 1.0f) {
                                                this.alpha = 0.99f;
                                            } else if (this.alpha < 0.0f) {
                                                this.alpha = 0.0f;
                                            }
                                        }
                                        // Without motion mode, each extra path is sent with a zero
                                        // move, so only the grabbed path is displaced.
                                        if (_motionMode) {
                                            translist.add(transv);
                                        } else {
                                            translist.add(new Vector3d());
                                        }
                                        //以下のeらは 使わなくなったけど一応残す（必要ないけど）
                                    }
                                    Point3d es = new Point3d();
                                    Point3d ee = new Point3d();
                                    Point3d eo = new Point3d();

                                    Hashtable newk = new Hashtable();
                                    // Gets the three index-aligned lists, the table from
                                    // setMassMatrix and a fresh empty Hashtable. The result is not
                                    // read afterwards in this method.
                                    Kinematics.inverseKinematics(pathlist, poslist, translist, _massMatrixTable, newk);

                                }

                                // Only translation mode writes to the group here. In the other
                                // modes this method itself leaves the group's transform untouched.
                                modelTrans.set(transformX);
                                if (_translationMode == true) {
                                    transformGroup.setTransform(modelTrans);
                                }

                            }
                        } else if (id == MouseEvent.MOUSE_PRESSED) {
                            // Each press restarts p1 from the origin before the screen-center
                            // point is sampled.
                            this.p1.z = 0.0;
                            p1.y = 0.0;
                            p1.x = 0.0;
                            // マウスが押されたときの操作
                            // 画面中心の ImagePlate 座標を p1 に求める
                            int cx = canvas3D.getWidth();
                            int cy = canvas3D.getHeight();

                            // Averages the pixels around the true center. Example: 640×480 gives
                            // cx 320 and cy 240, averaging (320,240), (321,240), (320,241) and
                            // (321,241).
                            if (cx % 2 == 0 && cy % 2 == 0) {
                                cx /= 2;
                                cy /= 2;
                                Point3d p2 = new Point3d();
                                Point3d p3 = new Point3d();
                                Point3d p4 = new Point3d();

                                canvas3D.getPixelLocationInImagePlate(cx, cy, p1);
                                canvas3D.getPixelLocationInImagePlate(cx + 1, cy, p2);
                                canvas3D.getPixelLocationInImagePlate(cx, cy + 1, p3);
                                canvas3D.getPixelLocationInImagePlate(cx + 1, cy + 1, p4);

                                p1.add(p2);
                                p1.add(p3);
                                p1.add(p4);
                                p1.scale(0.25);

                            } else if (cx % 2 == 0) {
                                cx /= 2;
                                cy /= 2;
                                Point3d p2 = new Point3d();


                                canvas3D.getPixelLocationInImagePlate(cx, cy + 1, p1);
                                canvas3D.getPixelLocationInImagePlate(cx + 1, cy + 1, p2);

                                p1.add(p2);
                                p1.scale(0.5);

                            } else if (cy % 2 == 0) {
                                cx /= 2;
                                cy /= 2;
                                Point3d p2 = new Point3d();

                                canvas3D.getPixelLocationInImagePlate(cx + 1, cy, p1);
                                canvas3D.getPixelLocationInImagePlate(cx + 1, cy + 1, p2);

                                p1.add(p2);
                                p1.scale(0.5);

                            } else {
                                // Both odd: the single pixel at (cx+1, cy+1) is used.
                                cx /= 2;
                                cy /= 2;
                                canvas3D.getPixelLocationInImagePlate(cx + 1, cy + 1, p1);
                            }

                            x = ((MouseEvent) event[i]).getX();
                            y = ((MouseEvent) event[i]).getY();

                            Point3d eyePos = new Point3d();
                            Point3d mousePos = new Point3d();
                            Transform3D transform3D = new Transform3D();

                            canvas3D.getCenterEyeInImagePlate(eyePos);
                            canvas3D.getPixelLocationInImagePlate(x, y, mousePos);
                            canvas3D.getImagePlateToVworld(transform3D);
                            transform3D.transform(eyePos);
                            transform3D.transform(mousePos);

                            Vector3d mouseVec;
                            if (parallel) {
                                mouseVec = new Vector3d(0, 0, -1);
                            } else {
                                mouseVec = new Vector3d();
                                mouseVec.sub(mousePos, eyePos);
                                mouseVec.normalize();
                            }

                            // ここでcollisionするrayを設定
                            pickRay.set(eyePos, mouseVec);

                            PickObject pickScene = new PickObject(canvas3D, branchGroup);

                            // The paths come back sorted nearest first, so the loop below grabs
                            // the closest shape that qualifies.
                            SceneGraphPath[] sgparray = branchGroup.pickAllSorted(pickRay);

                            TransformGroup tg = null;
                            SceneGraphPath sgp = null;

                            boolean flag = false;
                            if (sgparray != null) {

                                boolean intersect = false;

                                double[] dist = new double[1];
                                // A hit qualifies when its nearest TransformGroup has user data
                                // "Rotation", the ray really meets the shape, and that group (or
                                // its OrderedGroup first child) has a TransformGroup child. The
                                // labeled break leaves both loops at once.
                                main: for (int c = 0; c < sgparray.length; c++) {
                                    sgp = sgparray[c];

                                    tg = (TransformGroup) pickScene.pickNode(sgp, PickObject.TRANSFORM_GROUP);
                                    if (tg != null) {
                                        // Calling equals on the user data means every
                                        // TransformGroup found on a picked path must carry
                                        // non-null user data.
                                        if (tg.getUserData().equals("Rotation")) {

                                            Object obj = sgp.getObject();
                                            intersect = ((Shape3D) obj).intersect(sgp, pickRay, dist);
                                            if (intersect) {

                                                // 子に TransformGroup を持つものを選ぶ
                                                Enumeration e = (tg.getChild(0) instanceof OrderedGroup ? (Group)tg.getChild(0) : tg).getAllChildren(); // a joint keeps its parts in an OrderedGroup
                                                while (e.hasMoreElements()) {
                                                    Object o = e.nextElement();
                                                    if (o instanceof TransformGroup) {
                                                        flag = true;
                                                        break main;
                                                    }

                                                }
                                            }

                                        }
                                    }
                                }
                                // A picked array with no qualifying hit clears the selection. A
                                // null array leaves the previous sceneGraphPath in place, and it
                                // is tested again below against the new ray.
                                if (flag) {
                                    sceneGraphPath = sgp;

                                } else {
                                    sceneGraphPath = null;
                                    transformGroup = null;
                                }

                            }

                            if (sceneGraphPath != null) {
                                Object obj = sceneGraphPath.getObject();

                                boolean intersect = false;
                                double[] dist = new double[1];

                                if (obj instanceof Shape3D) {
                                    // If the shape is missed, dist[0] stays 0 and the stored hit
                                    // points collapse to the eye position. The intersect check
                                    // below then clears the selection anyway.
                                    intersect = ((Shape3D) obj).intersect(sceneGraphPath, pickRay, dist);
                                    Point3d ipos = new Point3d();
                                    Point3d localpos = new Point3d();
                                    // The hit point is eye + mouseVec·distance. The inverse of the
                                    // shape's local-to-world transform then gives the local point
                                    // that later drags track.
                                    ipos.set(mouseVec);
                                    ipos.scale(dist[0]);
                                    ipos.add(eyePos);
                                    localpos.set(ipos);
                                    pickPointGlobal.set(localpos);
                                    Transform3D VW2local = new Transform3D();
                                    ((Shape3D) obj).getLocalToVworld(VW2local);
                                    VW2local.invert();
                                    VW2local.transform(localpos);
                                    pickPointLocal.set(localpos);
                                }

                                if (intersect) {
                                    tg = (TransformGroup) pickScene.pickNode(sceneGraphPath, PickObject.TRANSFORM_GROUP);

                                    // In translation mode the group is chosen by pickNode with
                                    // occurrence count 1 instead of the default lookup.
                                    if (_translationMode) {
                                        tg = (TransformGroup) pickScene.pickNode(sceneGraphPath,
                                                PickObject.TRANSFORM_GROUP, 1);
                                    }
                                    transformGroup = tg;
                                    if (transformGroup != null) {
                                        // ltv captures the group's transform once per press, and
                                        // every following drag is measured against it.
                                        transformGroup.getTransform(ltv);
                                    }

                                } else {
                                    sceneGraphPath = null;
                                    transformGroup = null;

                                }
                            }
                        }

                        // A press stores MOUSE_PRESSED here, which is why the next drag starts
                        // from a zero translation.
                        prevMouseCondition = id;

                    }
                }
            }
        }

        // Runs after every stimulus outside play mode, even when nothing was picked or the
        // behavior is switched off.
        f3d.update2DPoints();
        wakeupOn(mouseCriterion);
    }
}
