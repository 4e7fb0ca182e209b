/*
 * Turns a mouse drag on a picked joint into a free arcball rotation of that joint's
 * TransformGroup, and shows a translucent disc the size of the arcball while the drag lasts. A
 * press casts a ray from the eye through the cursor and picks a group that has a child
 * TransformGroup holding a pure offset. It records the hit point in the shape's local frame, the
 * arcball centre in the virtual world and the group's current transform, then attaches the disc.
 * Each drag intersects the new ray with that sphere and sets the rotation that carries the press
 * point onto the hit, and a release detaches the disc. Drags do nothing until a press has set both
 * target groups.
 */
package display;

import com.sun.j3d.utils.behaviors.picking.PickObject;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Group;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

/**
 * アークボール
 */
public class PickFreeRotateBehavior extends Behavior {

    // 円筒の頂点数
    private final int NO_VERTEX = 32;

    // 色
    private final Color3f FRONT_COLOR = new Color3f(0.0f, 0.0f, 1.0f);
    /**
     * Disc colour in back-side mode; FRONT_COLOR (blue) marks front-side mode, and the drag code
     * swaps between the two through clrattr.
     */
    private final Color3f BACK_COLOR = new Color3f(1.0f, 0.0f, 0.0f);

    // 色の属性を指す参照
    private ColoringAttributes clrattr;

    /**
     * Wake-up conditions built by initialize, one each for drag, press and release, combined in
     * mouseCriterion, which processStimulus re-arms before returning.
     */
    WakeupCriterion[] mouseEvents;
    WakeupOr mouseCriterion;

    // ワールドからVecworldへの変換
    Transform3D ltv = new Transform3D(); // BG内位置 からvecworld 座標への変換
    /**
     * Inverse of ltv, set at press; it carries the picked point, and each drag's sphere direction,
     * from the virtual world into the picked shape's local frame.
     */
    Transform3D invltv = new Transform3D(); // その逆変換
    /**
     * Transform of the rotated group as read at press; each drag passes the sphere direction
     * through it before measuring the angle from the press point.
     */
    Transform3D lrot = new Transform3D();
    /**
     * Scratch matrix that receives the rotation part of a candidate group's transform for the
     * identity test.
     */
    Matrix3d m3d = new Matrix3d();
    Matrix3d idm3d = new Matrix3d(); // 単位行列。TG が 変換を持っていないかの確認に使用
    /**
     * Used both to reject offset groups whose translation lies within 0.001 of the origin and as
     * the zero translation of each drag's rotation.
     */
    Vector3d zerovec = new Vector3d(0, 0, 0);

    /**
     * Arcball centre in virtual-world coordinates: the picked shape's local origin, placed in the
     * world through ltv at press.
     */
    Point3d gzeroPoint = new Point3d(); // 回転軸のわかるアークボール用

    // アークボール用
    Vector3d v3 = new Vector3d(); // Bg 原点から、クリックした点へのベクトル
    /**
     * Point where the press ray hit the shape, first found in world coordinates and then converted
     * to the shape's frame; its distance from the local origin is the arcball radius.
     */
    Point3d pickPoint = new Point3d(); // BG 内でのPick した 点

    // 現在のTG、BGのペア
    TransformGroup currentTransform;
    /**
     * Shape hit at press, kept only until release.
     */
    Shape3D shape;
    // 前回ピックしたTG, BG のペア
    TransformGroup transformGroup;
    /**
     * Group whose whole transform each drag replaces; it also carries the disc while the drag
     * lasts, and release leaves it set.
     */
    BranchGroup branchGroup;

    Canvas3D canvas3D;

    // ピック用の光線
    PickRay pickRay = new PickRay();
    SceneGraphPath[] sceneGraphPath;
    /**
     * Path of the hit chosen at press, used again to find the shape to intersect.
     */
    SceneGraphPath sgp = null;

    // アークボール方式による回転で、オブジェクトを包含する円筒キャンバスと、それを乗せるTG
    TransformGroup tgCircle = new TransformGroup();
    /**
     * Detachable branch holding the disc, moved onto the picked group at each press and removed at
     * release.
     */
    BranchGroup bgCircle = new BranchGroup();

    // 表と裏モード
    boolean isForwardMode = true;
    /**
     * Set by a drag that hits the sphere and cleared by the miss that flips the mode, so a run of
     * misses flips it only once.
     */
    boolean isFirstTime = true;

    // True sets parallel view mode.
    boolean parallel;

    /**
     * Events are consumed without effect unless switchOn has been called; the wake-up is still
     * re-armed.
     */
    boolean _switchOn = false;

    /**
     * Supplies the play-mode check and receives update2DPoints after each batch; it must be set
     * before the first wake-up, because processStimulus uses it without a null check.
     */
    Frame3D f3d;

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
     * Builds the disc here, so bgCircle exists before any press can attach it.
     */
    public PickFreeRotateBehavior(Canvas3D canvas3D, BranchGroup branchGroup) {
        this.canvas3D = canvas3D;
        this.branchGroup = branchGroup;
        // A new Matrix3d is all zeros, so setting the diagonal is enough to make the identity.
        idm3d.m00 = idm3d.m11 = idm3d.m22 = 1.0;
        parallel = false;

        setupCircle();
    }

    /**
     * Builds a unit disc of NO_VERTEX segments in the z = 0 plane as one triangle fan. It wraps
     * the disc in a shape that always turns to face the viewer and hangs it under tgCircle and
     * bgCircle, so a press can scale and attach it.
     */
    private void setupCircle() {
        // One centre vertex plus NO_VERTEX + 1 rim vertices, which gives 34 points for 32
        // segments.
        Point3d[] circleVertex = new Point3d[NO_VERTEX + 2];

        // 中心点
        circleVertex[0] = new Point3d(0.0, 0.0, 0.0);
        // 円周上の点
        for(int i = 0; i < NO_VERTEX + 1; i++) {
            // i runs from 0 to NO_VERTEX, so the last rim point repeats the first (angle 2π) and
            // closes the fan; with 32 segments each step is 11.25 degrees.
            circleVertex[i + 1] = new Point3d(Math.cos(Math.PI * 2.0 * i / NO_VERTEX),
                                            Math.sin(Math.PI * 2.0 * i / NO_VERTEX),
                                            0.0);
        }

        // The whole array forms a single fan strip.
        int[] stripVertexCounts =  {NO_VERTEX + 2}; 

        // 円筒キャンバスの形成
        TriangleFanArray geometry =
            new TriangleFanArray(circleVertex.length, TriangleFanArray.COORDINATES, stripVertexCounts);
        geometry.setCoordinates(0,circleVertex);

        // 円筒キャンバスに適用する表面属性
        TransparencyAttributes trattr = new TransparencyAttributes(TransparencyAttributes.NICEST, 0.85f);
        // The disc starts blue; ALLOW_COLOR_WRITE lets drags change its colour after the scene is
        // live.
        clrattr = new ColoringAttributes(FRONT_COLOR,Environment.SHADING_MODE);
        clrattr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

        // 表面属性をAppearance登録
        Appearance appearance = new Appearance();
        appearance.setTransparencyAttributes(trattr);
        appearance.setColoringAttributes(clrattr);

        // 原点を中心に視点の方を向く Oriented Shape
        OrientedShape3D circle = new OrientedShape3D();
        // Rotating about the origin to face the viewer keeps the disc looking like a circle around
        // the joint, whatever the joint's rotation.
        circle.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        circle.setRotationPoint(0.0f, 0.0f, 0.0f);

        circle.setGeometry(geometry);
        circle.setAppearance(appearance);

        tgCircle.addChild(circle);

        bgCircle.addChild(tgCircle);
        // These capabilities let a press read and rescale tgCircle while it is live, and let
        // bgCircle be detached and moved between groups.
        tgCircle.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        tgCircle.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        bgCircle.setCapability(BranchGroup.ALLOW_DETACH);

    }

    /**
     * Handles each batch of mouse events: a press chooses the target and sets up the arcball, a
     * drag rotates, a release removes the disc. In play mode the batch is skipped but the wake-up
     * is re-armed, because without it the behaviour would never run again.
     */
    public void processStimulus(Enumeration criteria) {
        WakeupCriterion wakeup;
        AWTEvent[] event;
        int id;
        int x = 0;
        int y = 0;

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
                            // Nothing happens until a press has found both the offset group and
                            // the group to rotate.
                            if (currentTransform == null || transformGroup == null) {
                            } else {
                                // Create a new ray that starts on the eye and goes in the direction that the mouse
                                // is looking. The start would be better in eye/center eye coordinates, if screen sensors
                                // were used. In lieu of sensors we will use the pixels.
                                x = ((MouseEvent) event[i]).getX();
                                y = ((MouseEvent) event[i]).getY();

                                Point3d eyePos = new Point3d();
                                Point3d mousePos = new Point3d();
                                Transform3D transform3D = new Transform3D();

                                // Eye and cursor are found in image-plate coordinates and mapped
                                // through the same transform, so the ray lies in world
                                // coordinates.
                                canvas3D.getCenterEyeInImagePlate(eyePos);
                                canvas3D.getPixelLocationInImagePlate(x, y, mousePos);
                                canvas3D.getImagePlateToVworld(transform3D); 

                                transform3D.transform(eyePos);
                                transform3D.transform(mousePos);

                                // Set the ray.
                                Vector3d mouseVec;
                                // In parallel mode the ray points along −z; otherwise it runs from
                                // the eye through the cursor, normalised so that dot products with
                                // it give distances along it.
                                if (parallel) {
                                    mouseVec = new Vector3d(0.0, 0.0, -1.0);
                                } else {
                                    mouseVec = new Vector3d();
                                    mouseVec.sub(mousePos, eyePos);
                                    mouseVec.normalize();
                                }

                                pickRay.set(eyePos, mouseVec);

                                // キーが押されているので、これは回転操作中
                                Transform3D t3 = new Transform3D();
                                // The offset group is checked again on every drag; if it has
                                // gained a rotation or moved to the origin, this event is skipped.
                                currentTransform.getTransform(t3);
                                t3.get(m3d);
                                if (m3d.epsilonEquals(idm3d, 0.01) == false) {
                                    continue;
                                }
                                t3.get(v3);
                                if (v3.epsilonEquals(zerovec, 0.001) == true) {
                                    continue;
                                }

                                // ベクトルvはVecworldでのピックポイント
                                v3.set(pickPoint);

                                Vector3d lmouseVec = new Vector3d();
                                Point3d leyePos = new Point3d();
                                Vector3d gzeroVec = new Vector3d();
                                Vector3d diff = new Vector3d();
                                Vector3d q;
                                double distance;

                                eyePos.get(leyePos);    // ワールドでの目の位置
                                mouseVec.get(lmouseVec);    // ワールドでのマウスベクトル
                                // len is the arcball radius in the shape's local units, taken from
                                // the press point.
                                double len = v3.length();   // VecworldでのGPoint3Dベクトル
                                diff.set(v3);   // GPoint3Dベクトル
                                lmouseVec.length();
                                Vector3d leyeVec = new Vector3d();  // ワールドでの目ベクトル
    
                                // 回転軸と目の距離を計算する
                                gzeroPoint.get(gzeroVec);
                                // Negating the eye makes s = (g − eye)·d: the distance along the
                                // unit ray to the foot of the perpendicular dropped from the
                                // centre g.
                                leyePos.get(leyeVec);
                                leyeVec.negate();

                                // 回転軸上の点へのベクトルの直行点へのベクトルを求める
                                double s = leyeVec.dot(lmouseVec) + gzeroVec.dot(lmouseVec);

                                eyePos.get(leyePos);    // ワールドでの目の位置
                                lmouseVec.scale(s);
                                // leyePos is now eye + s·d, the point on the ray closest to the
                                // arcball centre.
                                leyePos.add(lmouseVec); // ワールドでの求点

                                q = new Vector3d(leyePos);
                                q.sub(gzeroPoint);      // ワールドでの目と求点の間のベクトル
                                // distance is how far the ray passes from the centre. Example: eye
                                // (0,0,5), d = (0,0,−1) and centre (0.6,0,0) give s = 5, closest
                                // point (0,0,0) and distance 0.6.
                                distance = q.length();  // 目と求点の間の距離
                                // A ray that passes farther from the centre than the radius misses
                                // the sphere.
                                if (distance > diff.length()) {
                                    // 与えられたポイントより、目との距離が離れていたら、表裏チェンジ
                                    if (isFirstTime == true) {
                                        // On the first miss the mode flips, so moving the cursor
                                        // off the rim and back moves the grip to the other
                                        // hemisphere; the colour shows which hemisphere is in use.
                                        isForwardMode = !isForwardMode;
                                        if (isForwardMode == true) {
                                            clrattr.setColor(FRONT_COLOR);
                                        } else {
                                            clrattr.setColor(BACK_COLOR);
                                        }
                                        isFirstTime = false;
                                    }
                                    // 与えられたポイントが逆側に見えている状況を調整する
                                    q.scale(diff.length());
                                } else {
                                    // Back on the sphere, so the next exit may flip the mode
                                    // again.
                                    isFirstTime = true;

                                    // ワールドでの、回転軸上の点求点より、与えられたポイントへのベクトルの長さ
                                    double delta = Math.sqrt(len * len - distance * distance);

                                    // delta is half the chord the ray cuts through the sphere.
                                    // Continuing the example with radius 1, delta = √(1 − 0.36) =
                                    // 0.8, so the two hits lie 0.8 before and after the closest
                                    // point.
                                    mouseVec.get(lmouseVec);
                                    lmouseVec.scale(delta); // ワールドでのマウスベクトルを、長さ調整
                                    // Forward mode takes the near hit, stepping back toward the
                                    // eye, and back mode takes the far hit; q stays relative to
                                    // the centre, which gives (−0.6,0,0.8) for forward mode in the
                                    // example.
                                    if (isForwardMode == true) {
                                        q.sub(lmouseVec);   // ワールドでの求点
                                    } else {
                                        q.add(lmouseVec);   // ワールドでの求点
                                    }
                                }
                                // Only q's direction matters from here on, so in the miss case
                                // scaling by the radius leaves the rim direction nearest the ray.
                                q.normalize();

                                // Vecworldでの座標点へ
                                invltv.transform(q);
                                // 回転
                                lrot.transform(q);

                                // Transforming a Vector3d ignores translation, so q has been
                                // turned into the shape's frame and through the press-time
                                // rotation. theta is the angle from the press point to q, and
                                // their cross product is the axis that turns one into the other.
                                double theta = diff.angle(q);
                                Vector3d axis = new Vector3d();
                                axis.cross(diff, q);

                                // 極小回転の調整
                                double MINIMUM = 0.01;
                                // Angles below 0.01 radian are raised to 0.01, so a drag that
                                // barely moves still produces a small rotation about the current
                                // axis.
                                if (Math.abs(theta) < MINIMUM) {
                                    theta = MINIMUM;
                                }

                                AxisAngle4d axisAngle = new AxisAngle4d(axis, theta);
                                Quat4d qua = new Quat4d();
                                qua.set(axisAngle);
                                
                                // その回転を適用 (直行点を、与えられたポイントにしようとする)
                                Transform3D rot = new Transform3D(qua, zerovec, 1.0);
                                // The whole transform is replaced by a pure rotation with zero
                                // translation and unit scale, so any translation or scale the
                                // group held is dropped.
                                transformGroup.setTransform(rot);
                            }

                        } else if (id == MouseEvent.MOUSE_PRESSED) {
                            // A press picks the scene again along the cursor ray to choose the
                            // group to rotate; it does not depend on any earlier drag or release.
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
                            // All geometry hits under branchGroup, nearest first. The loop keeps
                            // the first hit whose group, after the joint redirection below, has a
                            // TransformGroup among its children.
                            SceneGraphPath[] tgarray = pickScene.pickAllSorted(x, y, PickObject.USE_GEOMETRY);

                            TransformGroup tg = null;
                            sgp = null;
                            boolean flag;
                            if (tgarray != null) {
                                for(int c = 0; c < tgarray.length; c++) {
                                    flag = false;
                                    sgp = tgarray[c];
                                    tg = (TransformGroup)pickScene.pickNode(sgp, PickObject.TRANSFORM_GROUP);
                                    // A group tagged Kinematics.sTrans whose second child is a
                                    // TransformGroup is replaced by that child.
                                    if (tg != null && Kinematics.sTrans.equals(tg.getUserData()) && tg.numChildren() > 1 && tg.getChild(1) instanceof TransformGroup) {
                                        tg = (TransformGroup)tg.getChild(1); // a joint's ball: the joint's rotation
                                    }

                                    if (tg != null) {
                                        // 拾ったTG の中で、子供TGを持つものを選ぶ（腕TG を対象にするため）
                                        Enumeration children = (tg.getChild(0) instanceof OrderedGroup ? (Group)tg.getChild(0) : tg).getAllChildren(); // a joint keeps its parts in an OrderedGroup
                                        Object o;
                                        while(children.hasMoreElements()) {
                                            o = children.nextElement();
                                            if (o instanceof TransformGroup) {
                                                flag = true;
                                                break;
                                            }
                                        }
                                    }
                                    // If no hit qualifies, tg and sgp stay those of the last hit
                                    // examined; with no hits at all, tg stays null.
                                    if (flag == true) {
                                        break;
                                    }
                                }
                            }

                            // TG が見つからない場合は終わる
                            if (tg == null) {
                                // Nothing was picked, so this event is skipped and the previous
                                // targets are left as they were.
                                System.err.println("tg null.");
                                continue;
                            }

                            // ターゲットの TG から、回転可能な TG を探す
                            Enumeration e = (tg.getChild(0) instanceof OrderedGroup ? (Group)tg.getChild(0) : tg).getAllChildren(); // a joint keeps its parts in an OrderedGroup
                            // Looks for the first child group whose rotation is the identity
                            // (within 0.01) and whose translation is non-zero. Each rejected child
                            // clears both targets, so if no child passes, the drags stay idle.
                            while(e.hasMoreElements()) {
                                Object o = e.nextElement();
                                if (o instanceof TransformGroup) {
                                    TransformGroup t = (TransformGroup)o;
                                    Transform3D t3 = new Transform3D();
                                    t.getTransform(t3);
                                    t3.get(m3d);
                                    if (m3d.epsilonEquals(idm3d, 0.01) == false) {
                                        currentTransform = null;
                                        transformGroup = null;
                                        continue;
                                    }
                                    t3.get(v3);
                                    if (v3.epsilonEquals(zerovec, 0.001) == true) {
                                        currentTransform = null;
                                        transformGroup = null;
                                        continue;
                                    }
                                    // 回転用のTG を見つけた
                                    currentTransform = (TransformGroup)o;
                                    shape = (Shape3D)pickScene.pickNode(sgp, PickObject.SHAPE3D);
                                    // ltv maps the picked shape's local coordinates to the virtual
                                    // world.
                                    shape.getLocalToVworld(ltv); // ピックしたシェイプから世界へ

                                    // Vecworldでのピックポイントを求める。これがアークボールの判断の基準となる
                                    double[] dist = new double[1];
                                    // dist[0] receives the distance along the ray to the hit, and
                                    // org + dist·dir gives the pick point in world space.
                                    shape.intersect(sgp,pickRay,dist); 

                                    Point3d org = new Point3d();
                                    Vector3d dir = new Vector3d();
                                    pickRay.get(org, dir);
                                    dir.scaleAdd(dist[0], org);
                                    org.set(dir);
                                    pickPoint.set(org);
                                    invltv.set(ltv);
                                    invltv.invert(); // 世界から shapeへ
    
                                    // アークボール中心点は BG内で、(0, 0)
                                    gzeroPoint.x = gzeroPoint.y = gzeroPoint.z = 0.0;
                                    // The arcball centre is the shape's local origin placed in the
                                    // world.
                                    ltv.transform(gzeroPoint); // BG内位置 からvecworld 座標へ
    
                                    // pickPoint moves into the shape's frame, so its length is the
                                    // radius used by the drags and by the disc.
                                    invltv.transform(pickPoint);   // Vecworld から shape座標へ

                                    if (IK.getFitHand() == true) {
                                        transformGroup = tg;
                                    } else if (tg == null) {
                                        transformGroup = null;
                                        continue;
                                    } else {
                                        transformGroup = tg;
                                    }

                                    // 現点の変換を取得
                                    if (transformGroup != null) {
                                        // lrot keeps the press-time transform for the drags to
                                        // compose against.
                                        transformGroup.getTransform(lrot);
                                    }

                                    // アークボール用の円を形成し追加
                                    bgCircle.detach(); // a press without its release left it on the last joint
                                    // The disc hangs under the rotated group, so it is centred on
                                    // that group's origin and turns with it.
                                    transformGroup.addChild(bgCircle);

                                    Transform3D scale = new Transform3D();
                                    tgCircle.getTransform(scale);
                                    // The unit disc is scaled by the pick point's distance from
                                    // the local origin; a pick 0.5 units out gives a disc of
                                    // radius 0.5.
                                    scale.setScale(new Vector3d(pickPoint).length());

                                    // 円の大きさをピック点までの距離に合わせる
                                    tgCircle.setTransform(scale);

                                    // 表と裏モードの、表向に戻す
                                    isForwardMode = true;
                                    // Each press starts in front mode with a blue disc.
                                    clrattr.setColor(FRONT_COLOR);

                                    // Only the first suitable child is used.
                                    break;
                                }
                            }
                        } else if (id == MouseEvent.MOUSE_RELEASED) {
                            // Let go of anything.
                            currentTransform = null;
                            // Clearing currentTransform ends the drag; transformGroup stays set.
                            shape = null;
                            if (transformGroup != null) {
                                transformGroup.removeChild(bgCircle);
                            }
                        }
                    }
                }
            }
        }
        // Called after every batch, including batches handled while switched off.
        f3d.update2DPoints();
        // Re-arming is needed because a Java 3D behaviour wakes only once for each wakeupOn call.
        wakeupOn(mouseCriterion);
    }

    /**
     * Registers for drag, press and release; Java 3D calls this once when the behaviour becomes
     * live.
     */
    public void initialize() {

        mouseEvents = new WakeupCriterion[3];
        mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
        mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
        mouseEvents[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);

        mouseCriterion = new WakeupOr(mouseEvents);
        wakeupOn(mouseCriterion);

    }


}
