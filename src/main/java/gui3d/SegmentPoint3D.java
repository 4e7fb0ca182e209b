/*
 * Builds the Java 3D nodes that every skeleton point has. These are a translation group at the
 * point's offset from its parent joint, a sphere at that point, and a cone drawn as the bone from
 * the parent to it, with the sphere and the cone each behind its own visibility switch. init hooks
 * these nodes into the parent joint's OrderedGroup, and updateTransLen rebuilds the offset and the
 * cone when the core position changes. SegmentJoint3D extends this class and hangs its rotation
 * and mesh under transLenG.
 */
package gui3d;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Sphere;

import core.SegmentPoint;

import display.IK;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

/**
 * 骨格の関節以外のグラフィック表示を行うクラスです。
 *
 */
public class SegmentPoint3D {

	/** 骨格構成ノード */
	protected SegmentPoint corePoint;

	/**
	 * SegmentPointを指定してSegmentPoint3Dを生成します。<br>
	 */
	protected SegmentPoint3D(SegmentPoint segmentPoint, SegmentJoint3D parent) {
		// With a null parent the nodes are built but attached nowhere.
		init(segmentPoint, parent);
	}

	/**
	 * コンストラクタです。<br>
	 */
	public SegmentPoint3D() {
	}

	/** ポリゴンの外見操作情報 */
	protected Appearance appearance = new Appearance();
	/** 長さ用アフィン変換情報 */
	protected Transform3D transLen = new Transform3D();
	/** 長さ用TransformGroup */
	protected TransformGroup transLenG = new TransformGroup(transLen);
	/** 骨格の線を表すコーンのTransformGroup */
	protected TransformGroup coneG = new TransformGroup();
	/** 点の可視・不可視切り替えスイッチ */
	protected Switch pointSwitch = new Switch();
	/** 骨格の線の可視・不可視切り替えスイッチ */
	protected Switch lineSwitch = new Switch();

	/**
	 * 骨格構造を表示します。
	 */
	protected void showHierarchy() {
		// SegmentJoint3D calls this and hideHierarchy for joints and ends alike; each toggles the
		// sphere and the cone together.
		pointSwitch.setWhichChild(Switch.CHILD_ALL);
		lineSwitch.setWhichChild(Switch.CHILD_ALL);
	}

	/**
	 * 骨格構造を非表示にします。
	 */
	protected void hideHierarchy() {
		pointSwitch.setWhichChild(Switch.CHILD_NONE);
		lineSwitch.setWhichChild(Switch.CHILD_NONE);
	}

	/**
	 * 初期化します。
	 * @param segment 関節以外に対応するSegmentPoint
	 * @param parent 親にあたるSegmentJoint3D
	 * @see core.SegmentPoint
	 */
	protected void init(SegmentPoint segment, SegmentJoint3D parent) {
		corePoint = segment;
		// 外見
		Color3f col = new Color3f(corePoint.getPolyColor());
		Material ma = new Material();
		ma.setDiffuseColor(col);
		appearance.setMaterial(ma);
		appearance.setColoringAttributes(new ColoringAttributes(col, Environment.SHADING_MODE));
		TransparencyAttributes tatt = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.3f, TransparencyAttributes.BLEND_SRC_ALPHA, TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
		appearance.setTransparencyAttributes(tatt);
		// Transparency is the only appearance attribute granted write access, which is what
		// SegmentJoint3D's transparency setters change on a live graph.
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		// 長さと向き
		Vector3d relPos = new Vector3d(corePoint.getRelpos());
		// スケール変更
		relPos.scale(0.01);
		// relPos has been divided by 100 for scene units, so (0, 50, 0) becomes (0, 0.5, 0).
		transLen.setTranslation(relPos);
		transLenG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		transLenG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// picking reports this node; Kinematics reads the bone offset by its name
		transLenG.setCapability(TransformGroup.ENABLE_PICK_REPORTING);
		transLenG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		transLenG.setUserData("Translation");
		transLenG.setTransform(transLen);
		// Inserting at index 0 of the parent's OrderedGroup keeps the parent's mesh group last;
		// this relies on the parent having made its OrderedGroup child 0 of its rotation group
		// before constructing its children.
		if(parent != null){
			((OrderedGroup)parent.getTransGroup().getChild(0)).insertChild(transLenG, 0);
		}
		pointSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		lineSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		coneG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		coneG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		coneG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		coneG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		Sphere sphere = null;
		Cone cone = null;
		// Without a character mesh (poly set "null"), the skeleton itself is the visible model, so
		// it gets a 0.07 sphere and a 0.05 cone; with a mesh, both shrink to 0.02. An offset of
		// 0.5 gives a cone height of 0.4 or 0.46 respectively.
		if(corePoint.getTop().getPolySet().equals("null")){
			sphere = new Sphere(0.07f,appearance);
			cone = new Cone(0.05f, (float)relPos.length()-0.1f);
		}else{
			sphere = new Sphere(0.02f,appearance);
			cone = new Cone(0.02f, (float)relPos.length()-0.04f);
		}
		pointSwitch.addChild(sphere);

		// A Java 3D Cone is built along its y axis around its centre, so this transform maps y
		// onto the bone direction and moves the centre to half the offset, placing the cone
		// between the parent joint and this point.
		Transform3D trans = new Transform3D();
		Vector3d[] axis1 = new Vector3d[3];
		Vector3d[] axis2 = new Vector3d[3];
		axis1[0] = new Vector3d(1, 0, 0);
		axis1[1] = new Vector3d(0, 1, 0);
		axis1[2] = new Vector3d(0, 0, 1);
		axis2[1] = new Vector3d(relPos);
		axis2[1].normalize();
		Vector3d tmpv = new Vector3d();
		// The frame's x axis is x × direction and its z axis is that result × direction, both
		// normalised. This gives IK.calcQuat4d the standard axes and a right-handed target frame
		// whose y is the bone direction.
		tmpv.cross(new Vector3d(1, 0, 0), axis2[1]);
		tmpv.normalize();
		axis2[0] = new Vector3d(tmpv);
		Vector3d tmpv2 = new Vector3d();
		tmpv2.cross(tmpv, axis2[1]);
		tmpv2.normalize();
		axis2[2] = new Vector3d(tmpv2);
		Quat4d quat = IK.calcQuat4d(axis1, axis2);
		trans.setRotation(quat);
		trans.setTranslation(new Vector3d(relPos.x/2,relPos.y/2,relPos.z/2));
		BranchGroup bg = new BranchGroup();
		bg.addChild(cone);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		coneG.setTransform(trans);
		coneG.addChild(bg);
		// lineSwitch is inserted into the parent's OrderedGroup beside transLenG rather than under
		// it, because the cone is positioned in the parent's frame.
		lineSwitch.addChild(coneG);
		transLenG.addChild(pointSwitch);
		if(parent != null){
			((OrderedGroup)parent.getTransGroup().getChild(0)).insertChild(lineSwitch, 0);
		}
		// Only for a mesh-less character are the sphere and the cone shown at once; otherwise the
		// switches keep Java 3D's default CHILD_NONE until showHierarchy is called.
		if(corePoint.getTop().getPolySet().equals("null")){
			pointSwitch.setWhichChild(Switch.CHILD_ALL);
			lineSwitch.setWhichChild(Switch.CHILD_ALL);
		}
	}

	/**
	 * 相対位置に合わせて長さと骨格の線のコーンを更新します。
	 */
	protected void updateTransLen() {
		// Repeats init's offset and cone construction with the current core position.
		// removeAllChildren drops the old cone first, which the children capabilities set on coneG
		// in init allow on a live graph.
		Vector3d relPos = new Vector3d(corePoint.getRelpos());
		// スケール変更
		relPos.scale(0.01);
		transLen.setTranslation(relPos);
		transLenG.setTransform(transLen);
		coneG.removeAllChildren();

		Cone cone = null;
		if(corePoint.getTop().getPolySet().equals("null")){
			cone = new Cone(0.05f, (float)relPos.length()-0.1f);
		}else{
			cone = new Cone(0.02f, (float)relPos.length()-0.04f);
		}

		Transform3D trans = new Transform3D();
		Vector3d[] axis1 = new Vector3d[3];
		Vector3d[] axis2 = new Vector3d[3];
		axis1[0] = new Vector3d(1, 0, 0);
		axis1[1] = new Vector3d(0, 1, 0);
		axis1[2] = new Vector3d(0, 0, 1);
		axis2[1] = new Vector3d(relPos);
		axis2[1].normalize();
		Vector3d tmpv = new Vector3d();
		tmpv.cross(new Vector3d(1, 0, 0), axis2[1]);
		tmpv.normalize();
		axis2[0] = new Vector3d(tmpv);
		Vector3d tmpv2 = new Vector3d();
		tmpv2.cross(tmpv, axis2[1]);
		tmpv2.normalize();
		axis2[2] = new Vector3d(tmpv2);
		Quat4d quat = IK.calcQuat4d(axis1, axis2);
		trans.setRotation(quat);
		trans.setTranslation(new Vector3d(relPos.x/2,relPos.y/2,relPos.z/2));
		BranchGroup bg = new BranchGroup();
		bg.addChild(cone);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		coneG.setTransform(trans);
		coneG.addChild(bg);
	}
}
