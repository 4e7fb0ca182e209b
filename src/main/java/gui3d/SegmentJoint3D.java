/*
 * Builds and drives the Java 3D nodes for one skeleton joint. Through createChildren it does the
 * same for every joint and end below it, so constructing the root joint yields the whole skeleton.
 * Each joint hangs a rotation group under the translation group it inherits from SegmentPoint3D.
 * Beneath that, an OrderedGroup holds the children's branches and a scale group that carries the
 * optional OBJ mesh behind a visibility switch. Pose changes flow down the tree through update,
 * rotations edited in the scene graph flow back to the core joints through putPoseFrom3D, and the
 * show, hide, transparency and reload methods all recurse through childJoints.
 */
package gui3d;

import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;

import core.SegmentJoint;
import core.SegmentPointEnd;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

/**
 * 骨格の関節のグラフィック表示を行うクラスです。<br>
 * 
 */
public class SegmentJoint3D extends SegmentPoint3D {

	/** ポリゴン表示オブジェクト */
    private Shape3D shape = null;
    /** ポリゴンの外見操作情報 */
    private Appearance shapeApp = new Appearance();
    /** 可視・不可視切り替えスイッチを保持するBranchGroup */
    private BranchGroup switchBG = new BranchGroup();
    /** ポリゴンを保持するBranchGroup */
    private BranchGroup bg = new BranchGroup();

    /** 骨格構成ノード */
    protected SegmentJoint coreJoint;
    /** 子のSegmentJoint3D */
    protected SegmentJoint3D[] childJoints;
    /** 骨格末尾のSegmentPoint3D */
    protected SegmentPoint3D[] childEnds;

    /**
     * コンストラクタです。<br>
     * 
     */
    protected SegmentJoint3D() {
    }

    /**
     * SegmentJointと親を指定して SegmentJoint3Dを生成します。<br>
     * 
     * @param segmentPoint
     *            関節に対応するSegmentJoint
     * @param parent
     *            親にあたるSegmentJoint3D
     */
    SegmentJoint3D(SegmentJoint segmentPoint, SegmentJoint3D parent) {
        // init does the whole build; the parent must already have its OrderedGroup in place, since
        // SegmentPoint3D.init inserts this joint's nodes into it.
        init(segmentPoint, parent);
    }

    /**
     * 内容を破棄します。<br>
     * 
     */
    public void destruct() {
        // Tears down depth-first, so each descendant drops its references before this one does;
        // afterwards childJoints and the matrices are null, so update and the other recursive
        // walks cannot run on this object again.
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].destruct();
        }
        coreJoint = null;
        childJoints = null;
        myRot = null;
        myEachRot = null;
    }

    /** 回転用アフィン変換情報 */
    private Transform3D transRot = new Transform3D();
    /** 回転用TransformGroup */
    protected TransformGroup transRotG = new TransformGroup(transRot);

    /** 大きさ用アフィン変換情報 */
    private Transform3D transScale = new Transform3D();
    /** 大きさ用TransformGroup */
    protected TransformGroup transScaleG = new TransformGroup();

    /**
     * 回転用TransformGroupを返します。<br>
     * 
     * @return 回転用TransformGroup
     */
    public TransformGroup getTransGroup() {
        // SegmentPoint3D.init takes child 0 of this group as the OrderedGroup into which child
        // branches are inserted, so og must stay its first child.
        return transRotG;
    }

    /** SegmentJoint3Dの可視・不可視切り替えスイッチ */
    private Switch visibleSwitch = new Switch();

    /** 座標軸の可視・不可視切り替えスイッチ */
    private ArrayList axisVisibleSwitch = new ArrayList();

    /**
     * 初期化します。<br>
     * 
     * @param joint
     *            関節に対応するSegmentJoint
     * @param parent
     *            親にあたるSegmentJoint3D
     * 
     * @see core.SegmentJoint
     */
    protected void init(SegmentJoint joint, SegmentJoint3D parent) {
        // super.init sets transLenG from the relative position and attaches it, together with the
        // bone cone, to the parent's OrderedGroup; it must run before transLenG is used below.
        super.init(joint, parent);
        coreJoint = joint;
        // 大きさ
        transScale.setScale(coreJoint.getScale());
        transScaleG.setTransform(transScale);

        // 外見
        shapeApp.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
        shapeApp.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        shapeApp.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        switchBG.setCapability(BranchGroup.ALLOW_DETACH);
        switchBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        switchBG.addChild(visibleSwitch);
        transScaleG.addChild(switchBG);

        // Loading at this point, after visibleSwitch sits under switchBG, means a mesh that is
        // found becomes child 0 of the switch and is shown at once.
        reloadPolygon();

        // 大きさ用Transform
        transScaleG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        transScaleG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        transScaleG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        transScaleG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);

        // 回転用Transform
        transRotG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        transRotG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        // the pick behaviours and Kinematics find the joint by these names
        transRotG.setCapability(TransformGroup.ENABLE_PICK_REPORTING);
        transRotG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        transRotG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        transRotG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        transRotG.setUserData("Rotation");
        transScaleG.setUserData("Scale");

        // Node chain: parent OrderedGroup, then transLenG (offset), then transRotG (rotation),
        // then og. og starts with transScaleG, and the children's branches are later inserted at
        // index 0 in front of it, so the OrderedGroup renders them before this joint's mesh.
        transLenG.addChild(transRotG);
        OrderedGroup og = new OrderedGroup();
        og.addChild(transScaleG);
        og.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
        og.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
        og.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
        transRotG.addChild(og);

        // 可視・不可視
        visibleSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        visibleSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        visibleSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        visibleSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

        // 子を作成
        createChildren();
        addBaseAxes();
    }

    /**
     * ポリゴンを読み込みます。<br>
     * 既に読み込まれている場合は置き換えます。
     * 
     * @see SegmentPoint
     */
    public void reloadPolygon() {
        Scene s = null;
        // The literal string "null" in the core data marks a joint without a mesh; such a joint
        // keeps an empty visibleSwitch.
        if (!coreJoint.getPolyName().equals("null")) {
            boolean noTriangulate = false;
            boolean noStripify = false;
            // 60 degrees becomes about 1.047 radians for the crease angle used in the loader's
            // normal generation.
            double creaseAngle = 60.0;

            int flags = 0;
            // triangulate the object if requested
            if (!noTriangulate)
                flags |= ObjectFile.TRIANGULATE;

            // set up flags for stripifying the object file
            if (!noStripify)
                flags |= ObjectFile.STRIPIFY;

            // Wavefront (OBJ) format
            ObjectFile f = new ObjectFile(flags, (float) (creaseAngle * Math.PI / 180.0));

            // Mesh files are looked up per character: the top node's poly set name selects a
            // directory under LORVOVIK_HOME + LORVOVIK_CHAR, and this joint's poly name selects
            // the file inside it.
            String charDir = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + coreJoint.getTop().getPolySet()
                    + "/";

            File tmpf = new File(charDir + coreJoint.getPolyName());
            try {
                if (tmpf.exists()) {
                    s = f.load(charDir + coreJoint.getPolyName());
                } else {
                    System.err.println("Polygon file \"" + charDir + coreJoint.getPolyName() + "\" not found.");
                }

                // Only one named object of the loaded scene is used, the first the Hashtable
                // enumerates. A failure anywhere in this block is printed, and a failure before
                // the detach below leaves the current mesh in place.
                Hashtable hash = s.getNamedObjects();
                Shape3D tmpshape = (Shape3D) hash.elements().nextElement();
                if (shape != null) {
                    System.out.println("child shape removed.");
                    // Detaching removes the old BranchGroup from visibleSwitch, so the new one
                    // added below becomes child 0 and setWhichChild(0) shows it rather than the
                    // old mesh.
                    bg.detach();
                }
                // cloneNode(true) forces duplication of the node components, so the copy this
                // joint keeps is separate from the loaded scene.
                shape = (Shape3D) tmpshape.cloneNode(true);

                TransparencyAttributes tatt = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
                // The mesh takes the colour and material that SegmentPoint3D.init built from the
                // point's poly colour, and both the mesh and the joint sphere switch to 50%
                // blended transparency.
                shapeApp.setColoringAttributes(appearance.getColoringAttributes());
                shapeApp.setMaterial(appearance.getMaterial());
                shapeApp.setTransparencyAttributes(tatt);
                appearance.setTransparencyAttributes(tatt);
                shape.setAppearance(shapeApp);
                shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
                shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                // A new BranchGroup is made for each load; ALLOW_DETACH lets the next reload
                // remove it even while the graph is live.
                bg = new BranchGroup();
                bg.setCapability(BranchGroup.ALLOW_DETACH);
                bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                bg.addChild(shape);
                visibleSwitch.addChild(bg);
                visibleSwitch.setWhichChild(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 子となるSegmentJoint、SegmentPointを作成して結びます。<br>
     * 
     */
    protected void createChildren() {
        // 子供の関節は再帰的に作る
        SegmentJoint[] s = coreJoint.getChildJoints();
        // Children mirror the core tree index by index, so childJoints[i] belongs to
        // getChildJoints()[i], which updateTransLen(SegmentJoint) relies on; each constructor call
        // recurses, so this builds the whole subtree.
        childJoints = new SegmentJoint3D[s.length];
        for (int i = 0; i < s.length; i++) {
            childJoints[i] = new SegmentJoint3D(s[i], this);
        }
        // Ends get plain SegmentPoint3D nodes, which have a translation, a sphere and a cone but
        // no rotation, mesh or children.
        SegmentPointEnd[] p = coreJoint.getChildEnds();
        childEnds = new SegmentPoint3D[p.length];
        for (int i = 0; i < p.length; i++) {
            childEnds[i] = new SegmentPoint3D(p[i], this);
        }
    }

    /** 1フレーム回転のための計算用行列 */
    Matrix3d myRot = new Matrix3d();
    /** 軸毎の回転のための計算用行列 */
    Matrix3d myEachRot = new Matrix3d();

    /**
     * 指定時刻の回転角に更新します。<br>
     * 負値を指定した場合、回転情報はリセットされる（回転しない）。
     * 
     * @param time
     *            時刻
     */
    public void update(double time) {
        Vector3d eul = null;
        // A negative time gives zero Euler angles, which yields the identity rotation and so
        // resets the pose.
        if (time >= 0) {
            eul = coreJoint.getEulerRad(time);
        } else {
            eul = new Vector3d();
        }
        // Z, X, Y の順に回転を合成する
        myRot.setIdentity();
        myEachRot.rotZ(eul.z);
        myRot.mul(myEachRot);
        myEachRot.rotX(eul.x);
        myRot.mul(myEachRot);
        myEachRot.rotY(eul.y);
        myRot.mul(myEachRot);

        transRot.setRotation(myRot);
        // Changing the transform on a live graph needs the ALLOW_TRANSFORM_WRITE capability
        // granted in init.
        transRotG.setTransform(transRot);
        // Only joints rotate, so the walk covers childJoints; ends move with their parent's
        // rotation group.
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].update(time);
        }
    }

    /**
     * 回転用TransformGroupが今保持する回転を、指定時刻の回転として関節に書き戻します（子の関節も）。<br>
     * update と同じ Z, X, Y の順のオイラー角に分け、同じ回転になる角のうち今の角に近いものを選びます。
     * 
     * @param time
     *            時刻
     */
    public void putPoseFrom3D(double time) {
        // Reads the rotation currently held in transRotG, which can differ from the core data
        // after it was changed in the scene graph.
        Transform3D t = new Transform3D();
        transRotG.getTransform(t);
        Matrix3d m = new Matrix3d();
        t.get(m);
        // The angles stored for this time serve as the reference when choosing among equivalent
        // solutions.
        Vector3d old = coreJoint.getEulerRad(time);
        // Rz Rx Ry : m21 = sin x, m20 = -cos x sin y, m22 = cos x cos y, m01 = -cos x sin z, m11 = cos x cos z
        double x = Math.asin(Math.max(-1.0, Math.min(1.0, m.m21)));
        double y = Math.atan2(-m.m20, m.m22);
        double z = Math.atan2(-m.m01, m.m11);
        // When cos x is near 0 (x = ±π/2), y and z turn about the same axis and only z + sin x · y
        // is fixed, so y keeps its old value and z takes the rest. For example, x = π/2, old y =
        // 0.3 and atan2(m10, m00) = 1.0 give z = 0.7.
        if (Math.cos(x) < 1e-9) { // ジンバルロック: y は今のまま、z + sin x * y = atan2(m10, m00)
            y = old.y;
            z = Math.atan2(m.m10, m.m00) - m.m21 * y;
        }
        // もう一つの解 (π - x, y + π, z + π) と 2π の巻き数からも選ぶ（補間が回り込まないように）
        double[][] c = { { x, y, z }, { Math.PI - x, y + Math.PI, z + Math.PI } };
        double[] o = { old.x, old.y, old.z };
        double best = Double.MAX_VALUE;
        Vector3d eul = new Vector3d();
        for (int i = 0; i < c.length; i++) {
            double d = 0;
            for (int k = 0; k < 3; k++) {
                // Each angle is shifted by whole turns to lie within π of the old one, and the
                // candidate with the smallest summed distance wins. For example, old z = 6.0 and z
                // = −0.2 give rint(6.2 / 6.283) = 1, so z becomes 6.083, only 0.083 away.
                c[i][k] += 2 * Math.PI * Math.rint((o[k] - c[i][k]) / (2 * Math.PI));
                d += Math.abs(o[k] - c[i][k]);
            }
            // The strict comparison keeps the first candidate on a tie.
            if (d < best) {
                best = d;
                eul.set(c[i]);
            }
        }
        // Writing back before recursing means every descendant joint also stores its own rotation
        // for the same time.
        coreJoint.putEulerRad(time, eul);
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].putPoseFrom3D(time);
        }
    }

    /**
     * 大きさを更新します。<br>
     * 
     * @param scale
     *            ベクトル情報（各成分について大きさの倍率）
     */
    private void updateScale(Vector3d scale) {
        // The vector gives separate x, y and z factors, and they act on the mesh alone.
        transScale.setScale(scale);
        transScaleG.setTransform(transScale);
    }

    /**
     * 全身の大きさと長さを更新します。<br>
     * 
     */
    protected void updateScaleLen() {
        // The inherited no-argument updateTransLen rebuilds this joint's offset and bone cone from
        // coreJoint. Ends are refreshed the same way before the recursion descends, and this
        // joint's own mesh scale is applied last.
        updateTransLen();
        for (int i = 0; i < childEnds.length; i++) {
            childEnds[i].updateTransLen();
        }
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].updateScaleLen();
        }
        updateScale(coreJoint.getScale());
    }

    /**
     * 関節の向きを表す軸を足します。<br>
     * 
     */
    private void addBaseAxes() {

        // A new Switch defaults to CHILD_NONE in Java 3D, so the axes stay hidden until
        // showAxises; the capabilities let that call change them on a live graph.
        Switch s = new Switch();
        s.setCapability(Switch.ALLOW_CHILDREN_READ);
        s.setCapability(Switch.ALLOW_SWITCH_WRITE);
        s.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        s.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

        // Three segments start at the origin and run 0.15 units along x, y and z, coloured red,
        // green and blue by the vertex pairs 0-1, 2-3 and 4-5.
        double len = 0.15;
        Point3d vertices[] = new Point3d[6];
        Color3f colors[] = { new Color3f(1.0f, 0.f, 0.f), new Color3f(1.0f, 0.f, 0.f), new Color3f(0.f, 1.0f, 0.f),
                new Color3f(0.f, 1.0f, 0.f), new Color3f(0.f, 0.f, 1.0f), new Color3f(0.f, 0.f, 1.0f) };
        vertices[0] = new Point3d();
        vertices[2] = new Point3d();
        vertices[4] = new Point3d();
        vertices[1] = new Point3d(len, 0, 0);
        vertices[3] = new Point3d(0, len, 0);
        vertices[5] = new Point3d(0, 0, len);
        LineArray geometry = new LineArray(vertices.length, LineArray.COORDINATES | LineArray.COLOR_3);
        geometry.setCoordinates(0, vertices);
        geometry.setColors(0, colors);
        Appearance ap = new Appearance();
        LineAttributes la = new LineAttributes();
        la.setLineWidth(5);
        ap.setLineAttributes(la);

        Shape3D shape = new Shape3D(geometry, ap);
        BranchGroup branchLine = new BranchGroup();
        branchLine.addChild(shape);
        s.addChild(branchLine);

        // The axes go under transLenG beside transRotG, not under it, so they show the frame at
        // the joint before its own rotation is applied.
        transLenG.addChild(s);

        axisVisibleSwitch.add(s);

        // childEnds was filled by createChildren before this call. Each end gets its own Shape3D
        // and Switch that share this geometry and appearance, placed at the end's offset.
        if (childEnds != null) {
            SegmentPoint3D ch;
            for (int i = 0; i < childEnds.length; i++) {
                ch = childEnds[i];
                Shape3D shape2 = new Shape3D(geometry, ap);
                s = new Switch();
                s.setCapability(Switch.ALLOW_CHILDREN_READ);
                s.setCapability(Switch.ALLOW_SWITCH_WRITE);
                s.setCapability(Switch.ALLOW_CHILDREN_WRITE);
                s.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

                s.addChild(shape2);

                ch.transLenG.addChild(s);

                axisVisibleSwitch.add(s);
            }
        }
    }

    /**
     * 骨格の座標軸を表示します。<br>
     * 
     */
    public void showAxises() {
        // Descendants are handled first, then this joint's list, which also holds the axis
        // switches of its ends.
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].showAxises();
        }
        showAxis();
    }

    /**
     * 骨格の座標軸を非表示にします。<br>
     * 
     */
    public void hideAxises() {
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].hideAxises();
        }
        hideAxis();
    }

    /**
     * 自分の座標軸をすべて表示します。<br>
     * 
     */
    private void showAxis() {
        // CHILD_ALL shows every child of each switch at once; here that is the single axis shape.
        for (int i = 0; i < axisVisibleSwitch.size(); i++) {
            ((Switch) axisVisibleSwitch.get(i)).setWhichChild(Switch.CHILD_ALL);
        }
    }

    /**
     * 自分の座標軸をすべて非表示にします。<br>
     * 
     */
    private void hideAxis() {
        for (int i = 0; i < axisVisibleSwitch.size(); i++) {
            ((Switch) axisVisibleSwitch.get(i)).setWhichChild(Switch.CHILD_NONE);
        }
    }

    /**
     * 骨格構造を表示します。<br>
     * 
     */
    public void showHierarchies() {
        // Visits joints, then ends, then this joint itself, switching both the sphere and the bone
        // cone of each.
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].showHierarchies();
        }
        for (int i = 0; i < childEnds.length; i++) {
            childEnds[i].showHierarchy();
        }
        showHierarchy();
    }

    /**
     * 骨格構造を非表示にします。<br>
     * 
     */
    public void hideHierarchies() {
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].hideHierarchies();
        }
        for (int i = 0; i < childEnds.length; i++) {
            childEnds[i].hideHierarchy();
        }
        hideHierarchy();
    }

    /**
     * 全体・個別の骨格の透明性を切り替えます。<br>
     * 
     * @param isTransparent
     *            true:透明 false:不透明
     */
    public void setTransparent(boolean isTransparent) {
        // An exception is printed and stops the rest of the walk, including the recursion into
        // children.
        try {
            if (isTransparent) {
                TransparencyAttributes tatt = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
                shapeApp.setTransparencyAttributes(tatt);
                // the joint's sphere too (a skeleton without mesh is drawn by its spheres and cones)
                appearance.setTransparencyAttributes(tatt);
                Shape3D shape = null;
                // bg holds at most the one loaded mesh; for a joint without a mesh it is empty and
                // only the appearances change.
                if (bg.numChildren() != 0) {
                    shape = (Shape3D) bg.getChild(0);
                }
                if (shape != null) {
                    shape.setAppearance(shapeApp);
                }
            } else {
                // Passing null removes blending, so the mesh and the sphere are drawn opaque.
                shapeApp.setTransparencyAttributes(null);
                appearance.setTransparencyAttributes(null);
                Shape3D shape = null;
                if (bg.numChildren() != 0) {
                    shape = (Shape3D) bg.getChild(0);
                }
                if (shape != null) {
                    shape.setAppearance(shapeApp);
                }
            }
            for (int i = 0; i < childJoints.length; i++) {
                childJoints[i].setTransparent(isTransparent);
            }
            for (int i = 0; i < childEnds.length; i++) {
                // Ends have no mesh, so only their sphere appearance changes, and each end gets
                // its own attributes object.
                childEnds[i].appearance.setTransparencyAttributes(isTransparent ? new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA) : null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 全体・個別の骨格の透明度を調節します。<br>
     * 
     * @param trans
     *            透明度 0~1
     */
    public void setTransparency(float trans) {
        // trans goes straight to Java 3D, where 0 is opaque and 1 fully transparent; only the
        // meshes of this joint and its descendant joints change, while the spheres keep their
        // settings.
        TransparencyAttributes tatt = new TransparencyAttributes(TransparencyAttributes.BLENDED, trans, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
        shapeApp.setTransparencyAttributes(tatt);
        Shape3D shape = null;
        if (bg.numChildren() != 0) {
            shape = (Shape3D) bg.getChild(0);
        }
        if (shape != null) {
            shape.setAppearance(shapeApp);
        }
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].setTransparency(trans);
        }
    }

    /**
     * この関節と子孫の関節の可視・不可視切り替えスイッチの集合を返します。<br>
     * 
     * @return 可視・不可視切り替えスイッチの集合
     */
    public ArrayList getSwitches() {
        // The list is filled in pre-order: this joint's mesh switch first, then each child subtree
        // in childJoints order.
        ArrayList ar = new ArrayList();
        getSwitches(ar);
        return ar;
    }

    /**
     * 引数ArrayListに、この関節と子孫の関節の可視・不可視切り替えスイッチを追加します。<br>
     * 
     * @param ar
     *            Switchを追加するArrayList
     */
    private void getSwitches(ArrayList ar) {
        ar.add(visibleSwitch);
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].getSwitches(ar);
        }
    }

    /**
     * 指定SegmentJointの相対位置で長さを更新し、子の関節についても同様に更新します。<br>
     * @param sj
     *            位置の基になるSegmentJoint
     */
    protected void updateTransLen(SegmentJoint sj) {
        // sj must have at least as many child joints as this node, since sjs[i] is read for every
        // childJoints[i]. Offsets are scaled by 0.01, so (0, 50, 0) becomes 0.5 units; unlike
        // updateTransLen(), this does not rebuild the bone cone.
        Vector3d relPos = new Vector3d(sj.getRelpos());
        relPos.scale(0.01);
        transLen.setTranslation(relPos);
        transLenG.setTransform(transLen);
        SegmentJoint[] sjs = sj.getChildJoints();
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].updateTransLen(sjs[i]);
        }
    }

    /**
     * 関節に関連するポリゴンを再読み込みします。<br>
     * 
     */
    public void updatePolygon() {
        // Reloads this joint's mesh before its descendants'; a joint marked "null" is skipped by
        // reloadPolygon, but its children are still visited.
        reloadPolygon();
        for (int i = 0; i < childJoints.length; i++) {
            childJoints[i].updatePolygon();
        }
    }
}
