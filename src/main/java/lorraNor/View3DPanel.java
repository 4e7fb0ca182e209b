/*
 * Builds and drives a Java 3D view inside a Swing panel. It sets up a SimpleUniverse on one
 * on-screen canvas, a scene branch under an ordered group, mouse behaviours that move the view
 * platform, toggleable ground grids, and a small orientation gizmo carried on the view platform.
 * getSilouette briefly takes over the same view platform: it renders the body off screen from
 * fixed directions, traces pixel outlines through getOutline and addLine, and rescales them.
 * writeDXF turns such outline lists into a DXF text file. The view platform's transform group is
 * shared by the mouse behaviours, the camera presets and the capture code, and the presets follow
 * each change with updateAxis so the gizmo tracks the new orientation.
 */
package lorraNor;

import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;
import com.sun.j3d.utils.universe.ViewingPlatform;

import display.GMouseRotate;
import display.GMouseTranslate;
import display.GMouseZoom;

import gui3d.SegmentPointTop3D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Light;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RestrictedAccessException;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JPanel;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import lorvovik.Environment;

import util.Utils;

/**
 * This class creates the panel that contains the 3D view and saves the Canvas3D and Universe
 */
public class View3DPanel extends JPanel implements ComponentListener {

    /**
     * Owning frame. Its topPoints array supplies the body markers that getSilouette and
     * centerCamera read, and its getCurrentTime value is used to restore the pose after the
     * upright capture.
     */
    BuildingResearchFrame frame;

    /**
     * Scene content root. It sits under orderedGroup and receives the mouse behaviours and the
     * three grid planes. Its capability bits are set before the graph goes live, so later addChild
     * and removeChild calls, as in changeScale, are allowed.
     */
    private BranchGroup sceneBranchGroup;
    private Canvas3D canvas;
    private SimpleUniverse universe;
    // current view transform
    private Transform3D viewTransform;
    /**
     * Always reassigned from the viewing platform's own transform group, so writing to it moves
     * the camera. The mouse behaviours, the camera presets and the capture code all share this one
     * node.
     */
    private TransformGroup viewTransformGroup;

    /**
     * Order matters here. createSceneGraph must run first because it creates bounds, which the
     * behaviours use as scheduling bounds. Every capability bit must be set before
     * universe.addBranchGraph makes the graph live, since Java 3D rejects capability changes on
     * live nodes. The grid planes and the gizmo are attached afterwards, into groups whose extend
     * capability is already set.
     */
    public View3DPanel(BuildingResearchFrame brf) {
        frame = brf;
        setLayout(new BorderLayout());
        // initialise the view panel
        // ---------------------------------------------------------------------
        // create a canvas in the default configuration
        canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
        add(canvas, BorderLayout.CENTER);
        // create and attach the universe to the new canvas
        universe = new SimpleUniverse(canvas);
        // The nominal transform is overridden below by updateViewTransformGroup, which writes
        // viewTransform into the same platform group.
        universe.getViewingPlatform().setNominalViewingTransform();
        // front clip
        universe.getViewer().getView().setFrontClipPolicy(View.VIRTUAL_EYE);
        // Both clip distances are measured from the virtual eye. From the starting position 5
        // units back, they keep the grids, which reach 25 units from the origin, inside the
        // visible depth range.
        double nearClip = 0.5;
        universe.getViewer().getView().setFrontClipDistance(nearClip);
        // back clip
        universe.getViewer().getView().setBackClipPolicy(View.VIRTUAL_EYE);
        universe.getViewer().getView().setBackClipDistance(10000.0);
        // screen scale
        universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
        // With SCALE_EXPLICIT the fixed factor 0.1 replaces the scale derived from the physical
        // screen, so the on-screen size depends on this number rather than on the monitor.
        universe.getViewer().getView().setScreenScale(0.1);
        // set initial view transform
        viewTransform = new Transform3D();
        // translate view back
        viewTransform.setTranslation(new Vector3d(0.0, 0.3, 5.0));
        // build the scene graph
        sceneBranchGroup = createSceneGraph();
        // allow detaching and changing children
        sceneBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        // ALLOW_CHILDREN_EXTEND lets the grid branch groups be added after the graph is live. The
        // WRITE and DETACH bits support their removal in changeScale.
        sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        // orderedGroup renders its children in index order. These bits allow reading, appending
        // and reordering those children once the graph is live.
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_WRITE);
        // set view platform transform
        updateViewTransformGroup(viewTransform);
        // rotation axis
        centerOfCameraRotate = new TransformGroup();
        centerOfCameraRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        centerOfCameraRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        float lenOfBox = 0.05f;
        Appearance appearance = new Appearance();
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(1f, 0f, 0f));
        appearance.setColoringAttributes(ca);
        // mouse rotate
        rotBehavior = new GMouseRotate();
        rotBehavior.setTransformGroup(viewTransformGroup);
        sceneBranchGroup.addChild(rotBehavior);
        rotBehavior.setSchedulingBounds(bounds);
        rotBehavior.switchOn();
        rotBehavior.setView3DPanel(this);
        rotBehavior.setTrans(centerOfCameraRotate);
        // mouse translate
        transBehavior = new GMouseTranslate(GMouseTranslate.INVERT_INPUT);
        transBehavior.setTransformGroup(viewTransformGroup);
        transBehavior.setCanvas3D(canvas);
        sceneBranchGroup.addChild(transBehavior);
        transBehavior.setSchedulingBounds(bounds);
        transBehavior.switchOn();
        transBehavior.setTrans(centerOfCameraRotate);
        // mouse zoom
        zoomBehavior = new GMouseZoom(GMouseZoom.INVERT_INPUT);
        zoomBehavior.setTransformGroup(viewTransformGroup);
        sceneBranchGroup.addChild(zoomBehavior);
        zoomBehavior.setSchedulingBounds(bounds);
        zoomBehavior.switchOn();
        // add scene graph to universe
        viewChild.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
        viewTransformGroup.addChild(viewChild);
        rootBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        orderedGroup.addChild(sceneBranchGroup);
        rootBranchGroup.addChild(orderedGroup);
        // From here on the graph is live, and only operations enabled by the capability bits set
        // above may touch these nodes.
        universe.addBranchGraph(rootBranchGroup);
        universe.getViewer().getView().setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
        // activate the mouse behaviours
        ViewingPlatform viewing = universe.getViewingPlatform();
        // Reads back the platform transform, which still holds the translation (0, 0.3, 5) written
        // earlier. It then reapplies it, so update2DPoints runs again with the graph now live.
        viewing.getViewPlatformTransform().getTransform(viewTransform);
        updateViewTransformGroup(viewTransform);
        rotBehavior.switchOn();
        transBehavior.switchOn();
        zoomBehavior.switchOn();
        // Directions 0, 1 and 2 match the Axis constants XZ, XY and YZ. Each Axis puts its lines
        // into the matching outer switch field, so those switches must exist before these
        // constructors run.
        XZAxis = new Axis(0, gridScale);
        XYAxis = new Axis(1, gridScale);
        YZAxis = new Axis(2, gridScale);
        // The switch capabilities are set while the switches are still detached, before their
        // branch groups join the live scene just below. switchXY, switchXZ, switchYZ and
        // changeScale rely on the read and write bits.
        XZSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        XZSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        XYSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        XYSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        YZSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        YZSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        BranchGroup XZPlane = XZAxis.getBranchGroup();
        BranchGroup XYPlane = XYAxis.getBranchGroup();
        BranchGroup YZPlane = YZAxis.getBranchGroup();
        sceneBranchGroup.addChild(XZPlane);
        sceneBranchGroup.addChild(YZPlane);
        sceneBranchGroup.addChild(XYPlane);
        // addAxis installs the gizmo as platform geometry, so it can only run once the universe
        // exists.
        addAxis();
        // Resizes then reach componentResized, which moves the gizmo to suit the new aspect ratio.
        addComponentListener(this);
    }

    /**
     * Returns the live scene root. Callers may add branch groups to it because
     * ALLOW_CHILDREN_EXTEND was set before it went live.
     */
    public BranchGroup getSceneBranchGroup() {
        return sceneBranchGroup;
    }

    private BranchGroup viewChild = new BranchGroup();
    private OrderedGroup orderedGroup = new OrderedGroup();
    private TransformGroup centerOfCameraRotate;
    private BranchGroup rootBranchGroup = new BranchGroup();
    private GMouseRotate rotBehavior;
    private GMouseTranslate transBehavior;
    private GMouseZoom zoomBehavior;
    /**
     * Each switch holds one grid branch at index 0: child 0 shows it and CHILD_NONE hides it.
     * changeScale assigns new Switch objects to these fields, so a reference taken earlier no
     * longer points at the switch in the scene.
     */
    Switch XYSwitch = new Switch();
    Switch XZSwitch = new Switch();
    Switch YZSwitch = new Switch();
    /**
     * Has a single child, a group with the ambient and both directional lights. getSilouette hides
     * it during capture and turns child 0 back on afterwards.
     */
    Switch lightSwitch = new Switch();
    Axis XYAxis;
    Axis XZAxis;
    Axis YZAxis;
    /**
     * Sphere of radius 100000 around the origin, shared as scheduling and influencing bounds by
     * the background, the lights and the mouse behaviours.
     */
    private BoundingSphere bounds;
    private BranchGroup behaviorBranch;
    private Transform3D sceneTransform;
    private TransformGroup sceneTransformGroup;
    private Background bgNode;
    private Transform3D lightTransform1;
    private Transform3D lightTransform2;
    private TransformGroup light1TransformGroup;
    private TransformGroup light2TransformGroup;

    /**
     * Returns a new root holding the grey background, two translated transform groups and the
     * light switch. It also sets bounds, which the constructor needs before it creates the
     * behaviours. Directional lights have no position, so each direction is the negated placement
     * vector: the first light, placed at (0, 0, 2), shines along (0, 0, -2), toward the origin.
     */
    public BranchGroup createSceneGraph() {
        Color3f objColor = new Color3f(0.1f, 0.7f, 0.9f);
        Color3f lightColor = new Color3f(1f, 1f, 1f);
        Color3f aColor = new Color3f(0.2f, 0.2f, 0.2f);
        BranchGroup root = new BranchGroup();
        // create bounds object for light, behaviours, background
        bounds = new BoundingSphere(new Point3d (0.0, 0.0, 0.0), 100000.0);
        // background
        bgNode = new Background();
        // ALLOW_IMAGE_WRITE permits setting a background image after the graph is live. The colour
        // set here is what shows while no image is set.
        bgNode.setCapability(Background.ALLOW_IMAGE_WRITE);
        bgNode.setApplicationBounds(bounds);
        bgNode.setColor(new Color3f(0.3f, 0.3f, 0.3f));
        root.addChild(bgNode);
        //-------------lights--------------
        lightTransform1 = new Transform3D();
        lightTransform2 = new Transform3D();
        //Translate lights
        Vector3d lightPos1 = new Vector3d(0.0, 0.0, 2.0);
        Vector3d lightPos2 = new Vector3d(1.0, 0.0, -2.0);
        lightTransform1.set(lightPos1);
        lightTransform2.set(lightPos2);
        // These groups carry only the translations; the lights themselves live under lightSwitch,
        // not under them.
        light1TransformGroup = new TransformGroup(lightTransform1);
        light2TransformGroup = new TransformGroup(lightTransform2);
        root.addChild(light1TransformGroup);
        root.addChild(light2TransformGroup);
        // create an ambient light and two directional lights
        AmbientLight ambLight = new AmbientLight (aColor);
        // The position is copied into float precision before negation turns it into a direction.
        Vector3f lightDir1 = new Vector3f(lightPos1);
        Vector3f lightDir2 = new Vector3f(lightPos2);
        lightDir1.negate();
        lightDir2.negate();
        Light dirLight1 = new DirectionalLight(lightColor, lightDir1);
        Light dirLight2 = new DirectionalLight(lightColor, lightDir2);
        //Set the light bounds
        ambLight.setInfluencingBounds(bounds);
        dirLight1.setInfluencingBounds(bounds);
        dirLight2.setInfluencingBounds(bounds);
        // add lights to the switch
        Group group = new Group();
        group.addChild(ambLight);
        group.addChild(dirLight1);
        group.addChild(dirLight2);
        lightSwitch.addChild(group);
        // set switch defaults
        lightSwitch.setWhichChild(0);
        lightSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        lightSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        // add lights to branch group
        root.addChild(lightSwitch);
        return root;
    }

    /**
     * Fetches the platform group on each call, stores it in viewTransformGroup, writes t into it
     * and refreshes the gizmo. Callers pass viewTransform, which is kept as the current camera
     * transform.
     */
    private void updateViewTransformGroup(Transform3D t) {
        ViewingPlatform viewing = universe.getViewingPlatform();
        viewTransformGroup = viewing.getViewPlatformTransform();
        viewTransformGroup.setTransform(t);
        update2DPoints();
    }

    public void update2DPoints() {
        updateAxis();

    }

    /**
     * Holds the three gizmo axes, so CHILD_ALL shows them together. It needs
     * ALLOW_LOCAL_TO_VWORLD_READ because updateAxis reads its world transform.
     */
    private Switch axisSwitch = new Switch();
    private TransformGroup axisx = new TransformGroup();
    private TransformGroup axisy = new TransformGroup();
    private TransformGroup axisz = new TransformGroup();
    /**
     * Parent of axisSwitch inside the platform geometry. Its translation places the gizmo toward a
     * screen corner, one unit in front of the eye, and is rewritten on resize.
     */
    private TransformGroup axisTrans = new TransformGroup();
    /**
     * Grid line spacing in world units. A value of 1 gives lines one unit apart across the 50-unit
     * span of each plane.
     */
    private float gridScale = 1.0f;

    /**
     * Counter-rotates each gizmo axis so it keeps pointing along its world axis while the gizmo
     * itself rides on the camera. The inverse of axisSwitch's local-to-world transform carries the
     * world unit vectors into the gizmo's frame. Crossing each one with its reference axis gives
     * the rotation axis, and the angle between them gives the amount. Example: after the camera
     * turns 30 degrees about Y, world X appears turned 30 degrees in the gizmo frame, so axisx is
     * rotated 30 degrees about a Y-parallel axis.
     */
    private void updateAxis() {
        Vector3d xref = new Vector3d(1, 0, 0);
        Vector3d xgref = new Vector3d(1, 0, 0);
        Vector3d yref = new Vector3d(0, 1, 0);
        Vector3d ygref = new Vector3d(0, 1, 0);
        Vector3d zref = new Vector3d(0, 0, 1);
        Vector3d zgref = new Vector3d(0, 0, 1);
        Vector3d xver = new Vector3d();
        Vector3d yver = new Vector3d();
        Vector3d zver = new Vector3d();
        Transform3D rotation = new Transform3D();
        Transform3D motion = new Transform3D();
        // If the read throws RestrictedAccessException, the method returns and all axis and corner
        // transforms keep their previous values.
        try {
            axisSwitch.getLocalToVworld(motion);
        } catch (RestrictedAccessException e) {
            return;
        }
        motion.invert();
        // Transform3D.transform on a vector applies only the rotation and scale part, so the
        // camera translation does not disturb these directions. Normalizing then removes any
        // scale.
        motion.transform(xgref);
        motion.transform(ygref);
        motion.transform(zgref);
        xgref.normalize();
        ygref.normalize();
        zgref.normalize();
        // cross product
        xver.cross(xref, xgref);
        yver.cross(yref, ygref);
        zver.cross(zref, zgref);
        // When a transformed axis matches its reference, the cross product is zero. Normalizing
        // would then divide by a zero length, so the vector is left as is, and the angle of 0
        // makes that rotation an identity.
        if (xver.length() != 0) {
            xver.normalize();
        }
        if (yver.length() != 0) {
            yver.normalize();
        }
        if (zver.length() != 0) {
            zver.normalize();
        }
        // angle between reference and transformed axes
        double xangle = xref.angle(xgref);
        double yangle = yref.angle(ygref);
        double zangle = zref.angle(zgref);
        // rotation angle
        AxisAngle4d xad = new AxisAngle4d(xver, xangle);
        AxisAngle4d yad = new AxisAngle4d(yver, yangle);
        AxisAngle4d zad = new AxisAngle4d(zver, zangle);
        rotation.set(xad);
        axisx.setTransform(rotation);
        rotation.set(yad);
        axisy.setTransform(rotation);
        rotation.set(zad);
        axisz.setTransform(rotation);
        Transform3D translation = new Transform3D();
        // place at screen corner (not before the canvas has a size: 0/0 makes a non-affine transform)
        if (canvas.getWidth() == 0 || canvas.getHeight() == 0) {
            return;
        }
        // ratio is width over height, and Math.log(ratio)/Math.log(Math.E) is its natural log. For
        // an 800 by 600 canvas, ratio is 1.333 and ln is 0.2877, so y becomes 0.2846 * 0.2877 -
        // 0.3312, about -0.249. A square canvas gives -0.3312.
        double ratio = (canvas.getWidth()) / (double) (canvas.getHeight());
        translation.setTranslation(new Vector3d( -0.35, 0.2846 * Math.log(ratio) / Math.log(Math.E) - 0.3312, -1.0));
        axisTrans.setTransform(translation);
    }

    /**
     * Builds the orientation gizmo and installs it as platform geometry so it stays fixed in front
     * of the eye. It has three bars, 0.045 long and 0.003 wide: red for X, green for Y and blue
     * for Z, each labelled with a letter. All bars are built along X, and the Y and Z bars are
     * rotated copies. The hierarchy runs from axisTrans to axisSwitch to axisx, axisy and axisz,
     * whose transforms updateAxis rewrites.
     */
    private void addAxis() {
        Color3f red = new Color3f(1f, 0f, 0f);
        Color3f green = new Color3f(0f, 1f, 0f);
        Color3f blue = new Color3f(0f, 0f, 1f);
        Point3d[]vx = new Point3d[4];
        Point3d[]vy = new Point3d[4];
        Point3d[]vz = new Point3d[4];
        double len = 0.045;
        double lineWidth = 0.003;
        // Each bar is a quad from x = 0 to len, centred on the X axis and one lineWidth high. The
        // three vertex arrays are identical before rotation.
        vx[0] = new Point3d(0.0f, lineWidth / 2, 0f);
        vx[1] = new Point3d(0.0f, -lineWidth / 2, 0f);
        vx[2] = new Point3d(len, -lineWidth / 2, 0f);
        vx[3] = new Point3d(len, lineWidth / 2, 0f);
        vy[0] = new Point3d(0.0f, lineWidth / 2, 0f);
        vy[1] = new Point3d(0.0f, -lineWidth / 2, 0f);
        vy[2] = new Point3d(len, -lineWidth / 2, 0f);
        vy[3] = new Point3d(len, lineWidth / 2, 0f);
        vz[0] = new Point3d(0.0f, lineWidth / 2, 0f);
        vz[1] = new Point3d(0.0f, -lineWidth / 2, 0f);
        vz[2] = new Point3d(len, -lineWidth / 2, 0f);
        vz[3] = new Point3d(len, lineWidth / 2, 0f);
        QuadArray gx = new QuadArray(vx.length, QuadArray.COORDINATES | QuadArray.COLOR_3);
        QuadArray gy = new QuadArray(vy.length, QuadArray.COORDINATES | QuadArray.COLOR_3);
        QuadArray gz = new QuadArray(vz.length, QuadArray.COORDINATES | QuadArray.COLOR_3);
        gx.setCoordinates(0, vx);
        gy.setCoordinates(0, vy);
        gz.setCoordinates(0, vz);
        gx.setColor(0, red);
        gx.setColor(1, red);
        gx.setColor(2, red);
        gx.setColor(3, red);
        gy.setColor(0, green);
        gy.setColor(1, green);
        gy.setColor(2, green);
        gy.setColor(3, green);
        gz.setColor(0, blue);
        gz.setColor(1, blue);
        gz.setColor(2, blue);
        gz.setColor(3, blue);
        OrientedShape3D sx = new OrientedShape3D();
        OrientedShape3D sy = new OrientedShape3D();
        OrientedShape3D sz = new OrientedShape3D();
        sx.setGeometry(gx);
        sy.setGeometry(gy);
        sz.setGeometry(gz);
        // OrientedShape3D's default mode turns a shape about its alignment axis to face the
        // viewer, so a flat bar aligned with its own length stays visible from any side.
        sx.setAlignmentAxis(1, 0, 0);
        sy.setAlignmentAxis(1, 0, 0);
        sz.setAlignmentAxis(1, 0, 0);
        TransformGroup tgroty = new TransformGroup();
        TransformGroup tgrotz = new TransformGroup();
        Transform3D roty = new Transform3D();
        Transform3D rotz = new Transform3D();
        // rotZ(pi/2) carries +X onto +Y, and rotY(-pi/2) carries +X onto +Z. Each call replaces
        // the whole matrix of its transform.
        roty.rotZ(Math.PI / 2);
        rotz.rotY( -Math.PI / 2);
        tgroty.setTransform(roty);
        tgrotz.setTransform(rotz);
        tgroty.addChild(sy);
        tgrotz.addChild(sz);
        // +++++++++++ add text on axis
        double TEXT_SCALE = 0.012;
        float distscale = 1.3f;
        Vector3d strvecx = new Vector3d((float) len * distscale, 0, 0);
        Vector3d strvecy = new Vector3d(0, (float) len * distscale, 0);
        Vector3d strvecz = new Vector3d(0, 0, (float) len * distscale);
        String strx = "X";
        String stry = "Y";
        String strz = "Z";
        Font3D f3d = new Font3D(new Font("dialog", Font.PLAIN, 2), new FontExtrusion());
        Text3D textx = new Text3D(f3d, strx, new Point3f(0.0f, 0.0f, 0.0f));
        Text3D texty = new Text3D(f3d, stry, new Point3f(0.0f, 0.0f, 0.0f));
        Text3D textz = new Text3D(f3d, strz, new Point3f(0.0f, 0.0f, 0.0f));
        OrientedShape3D shx = new OrientedShape3D();
        OrientedShape3D shy = new OrientedShape3D();
        OrientedShape3D shz = new OrientedShape3D();
        // ROTATE_ABOUT_POINT turns each letter fully toward the viewer rather than about a single
        // axis.
        shx.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        shy.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        shz.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        Appearance ar = new Appearance();
        Appearance ag = new Appearance();
        Appearance ab = new Appearance();
        ar.setColoringAttributes(new ColoringAttributes(red, Environment.SHADING_MODE));
        ag.setColoringAttributes(new ColoringAttributes(green, Environment.SHADING_MODE));
        ab.setColoringAttributes(new ColoringAttributes(blue, Environment.SHADING_MODE));
        shx.setGeometry(textx);
        shx.setAppearance(ar);
        shy.setGeometry(texty);
        shy.setAppearance(ag);
        shz.setGeometry(textz);
        shz.setAppearance(ab);
        TransformGroup transx = new TransformGroup();
        TransformGroup transy = new TransformGroup();
        TransformGroup transz = new TransformGroup();
        Transform3D s3 = new Transform3D();
        Transform3D t3 = new Transform3D();
        // t3 becomes translation times scale. The later setTranslation calls change only the
        // translation part, so all three labels keep the 0.012 scale while moving to their own
        // offsets.
        s3.setScale(TEXT_SCALE);
        t3.setTranslation(strvecx);
        t3.mul(s3);
        transx.setTransform(t3);
        t3.setTranslation(strvecy);
        transy.setTransform(t3);
        t3.setTranslation(strvecz);
        transz.setTransform(t3);
        // Labels go under the axis groups but outside tgroty and tgrotz, so their offsets are
        // already given in unrotated axis directions.
        transx.addChild(shx);
        transy.addChild(shy);
        transz.addChild(shz);
        // add text on axis -------------------------
        axisx.addChild(transx);
        axisy.addChild(transy);
        axisz.addChild(transz);
        // Pick reporting and the full-intersection capabilities make the bars findable by
        // PickTool-based picking.
        sx.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(sx, PickTool.INTERSECT_FULL);
        sy.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(sy, PickTool.INTERSECT_FULL);
        sz.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(sz, PickTool.INTERSECT_FULL);
        // These capabilities go on before setPlatformGeometry makes the nodes live. updateAxis
        // reads axisSwitch's world transform and writes the three axis transforms and axisTrans.
        axisSwitch.setCapability(Switch.ALLOW_LOCAL_TO_VWORLD_READ);
        axisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        axisSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        axisx.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisy.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisz.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisx.addChild(sx);
        axisy.addChild(tgroty);
        axisz.addChild(tgrotz);
        // add axis
        PlatformGeometry platform = new PlatformGeometry();
        Transform3D translation = new Transform3D();
        axisTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        // Initial corner position only. updateAxis replaces it, using the aspect ratio, once the
        // canvas has a non-zero size.
        translation.setTranslation(new Vector3d( -0.3d, -0.2d, -1.0d));
        axisTrans.setTransform(translation);
        axisTrans.addChild(axisSwitch);
        axisSwitch.addChild(axisx);
        axisSwitch.addChild(axisy);
        axisSwitch.addChild(axisz);
        platform.addChild(axisTrans);
        // The gizmo starts hidden; switchAxis(true) shows all three axes.
        axisSwitch.setWhichChild(Switch.CHILD_NONE);
        universe.getViewingPlatform().setPlatformGeometry(platform);
    }

    /**
     * One square grid plane, 50 units across, lying in the XZ, XY or YZ plane as chosen by
     * direction 0, 1 or 2. Its lines go into the outer switch field for that plane. That switch is
     * placed in bg, the detachable branch the panel adds to and removes from the scene.
     */
    class Axis {
        private BranchGroup bg;
        /**
         * Half the side length of the grid; every line runs from -l to l.
         */
        private float l = 25f;
        public int XZ = 0;
        public int XY = 1;
        public int YZ = 2;
        int direction;
        float scale;

        public Axis(int direction, float scale) {
            this.direction = direction;
            this.scale = scale;
            bg = new BranchGroup();
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            createAxis();
        }

        /**
         * Stores the new spacing and runs createAxis again, which adds another line set to the
         * outer switch and to bg.
         */
        public void changeScale(float scale) {
            this.scale = scale;
            createAxis();
        }

        /**
         * Makes two grey line sets forming the grid and two green, 2-pixel, antialiased lines
         * marking the plane's own axes through the origin, all pickable. Everything is added as
         * one branch to the switch for this plane. XZ starts visible; XY and YZ start hidden.
         */
        private void createAxis() {
            Color3f green = new Color3f(0.0f, 1.0f, 0.0f);
            Color3f gray = new Color3f(0.6f, 0.6f, 0.6f);
            Appearance app1 = new Appearance();
            ColoringAttributes ca = new ColoringAttributes();
            ca.setColor(green);
            LineAttributes la = new LineAttributes();
            la.setLineWidth(2f);
            la.setLineAntialiasingEnable(true);
            app1.setColoringAttributes(ca);
            app1.setLineAttributes(la);
            Appearance app2 = new Appearance();
            ColoringAttributes ca2 = new ColoringAttributes();
            ca2.setColor(gray);
            app2.setColoringAttributes(ca2);
            // numlines counts vertices, two per grid line, from (int)(2l/scale + 1) line
            // positions. With l = 25 and scale 1 that is 51 * 2 = 102 vertices, room for 51 lines.
            int numlines = ((int) (2 * l / scale + 1)) * 2;
            LineArray axisLines3 = new LineArray(2, LineArray.COORDINATES);
            LineArray axisLines4 = new LineArray(2, LineArray.COORDINATES);
            Shape3D lines3 = new Shape3D(axisLines3, app1);
            Shape3D lines4 = new Shape3D(axisLines4, app1);
            LineArray axisLines1 = new LineArray(numlines, LineArray.COORDINATES);
            LineArray axisLines2 = new LineArray(numlines, LineArray.COORDINATES);
            Shape3D lines1 = new Shape3D(axisLines1, app2);
            Shape3D lines2 = new Shape3D(axisLines2, app2);
            lines1.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            lines2.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            lines3.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            lines4.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            PickTool.setCapabilities(lines1, PickTool.INTERSECT_FULL);
            PickTool.setCapabilities(lines2, PickTool.INTERSECT_FULL);
            PickTool.setCapabilities(lines3, PickTool.INTERSECT_FULL);
            PickTool.setCapabilities(lines4, PickTool.INTERSECT_FULL);
            BranchGroup bg1 = new BranchGroup();
            bg1.addChild(lines3);
            bg1.addChild(lines4);
            bg1.addChild(lines1);
            bg1.addChild(lines2);
            // i runs over the line slots except the last, so with scale 1 the lines sit at i*scale
            // - l = -25, -24, ..., 24. lines1 and lines2 hold the two perpendicular families, each
            // line spanning -l to l.
            for (int i = 0; i < numlines / 2; i++) {
                if (i != numlines / 2 - 1) {
                    if (direction == XZ) {
                        axisLines1.setCoordinate(2 * i, new Point3f(l, 0, i * scale - l));
                        axisLines1.setCoordinate(2 * i + 1, new Point3f( -l, 0, i * scale - l));
                        axisLines2.setCoordinate(2 * i, new Point3f(i * scale - l, 0, l));
                        axisLines2.setCoordinate(2 * i + 1, new Point3f(i * scale - l, 0, -l));
                    } else if (direction == XY) {
                        axisLines1.setCoordinate(2 * i, new Point3f(i * scale - l, l, 0));
                        axisLines1.setCoordinate(2 * i + 1, new Point3f(i * scale - l,  -l, 0));
                        axisLines2.setCoordinate(2 * i, new Point3f(l, i * scale - l, 0));
                        axisLines2.setCoordinate(2 * i + 1, new Point3f( -l, i * scale - l, 0));
                    } else if (direction == YZ) {
                        axisLines1.setCoordinate(2 * i, new Point3f(0, i * scale - l, l));
                        axisLines1.setCoordinate(2 * i + 1, new Point3f(0, i * scale - l, -l));
                        axisLines2.setCoordinate(2 * i, new Point3f(0, l, i * scale - l));
                        axisLines2.setCoordinate(2 * i + 1, new Point3f(0,  -l, i * scale - l));
                    }
                }
            }
            // The two green lines trace the plane's own coordinate axes across its full extent.
            if (direction == XZ) {
                axisLines3.setCoordinate(0, new Point3f(l, 0, 0));
                axisLines3.setCoordinate(1, new Point3f( -l, 0, 0));
                axisLines4.setCoordinate(0, new Point3f(0, 0, l));
                axisLines4.setCoordinate(1, new Point3f(0, 0, -l));
                // The branch goes into whichever switch the outer field holds at this moment. That
                // is why changeScale assigns a fresh switch before constructing each new Axis.
                XZSwitch.addChild(bg1);
                XZSwitch.setWhichChild(0);
                bg.addChild(XZSwitch);
            } else if (direction == XY) {
                axisLines3.setCoordinate(0, new Point3f(0, l, 0));
                axisLines3.setCoordinate(1, new Point3f(0,  -l, 0));
                axisLines4.setCoordinate(0, new Point3f(l, 0, 0));
                axisLines4.setCoordinate(1, new Point3f( -l, 0, 0));
                XYSwitch.addChild(bg1);
                XYSwitch.setWhichChild(Switch.CHILD_NONE);
                bg.addChild(XYSwitch);
            } else if (direction == YZ) {
                axisLines3.setCoordinate(0, new Point3f(0, 0, l));
                axisLines3.setCoordinate(1, new Point3f(0, 0, -l));
                axisLines4.setCoordinate(0, new Point3f(0, l, 0));
                axisLines4.setCoordinate(1, new Point3f(0,  -l, 0));
                YZSwitch.addChild(bg1);
                YZSwitch.setWhichChild(Switch.CHILD_NONE);
                bg.addChild(YZSwitch);
            }
        }

        public BranchGroup getBranchGroup() {
            return bg;
        }
    }

    /**
     * Linear search of parent's children using equals. Returns the first matching index, or -1
     * when child is not found or parent has no children.
     */
    int getChildIndex(BranchGroup parent, BranchGroup child) {
        for (int i = 0; i < parent.numChildren(); i++) {
            if (parent.getChild(i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates an off-screen canvas of size d that renders the shared viewing platform through its
     * own Viewer. Off-screen canvases need their Screen3D size and physical dimensions set
     * explicitly. Here each pixel gets the same fixed physical size, so the physical screen grows
     * with d. The off-screen buffer is an RGB image of exactly d, which renderOffScreenBuffer
     * fills.
     */
    public Canvas3D getOutputCanvas(Dimension d) {
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        Canvas3D _aviOutput = new Canvas3D(config, true);
        _aviOutput.setSize(d);
        Screen3D screen = _aviOutput.getScreen3D();
        screen.setSize(d);
        screen.setPhysicalScreenHeight(0.00028222222222222223d * d.height);
        screen.setPhysicalScreenWidth(0.00028222222222222223d * d.width);
        _aviOutput.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB, new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB)));
        Viewer avi = new Viewer(_aviOutput);
        avi.setViewingPlatform(universe.getViewingPlatform());
        return _aviOutput;
    }

    /**
     * Like getOutputCanvas, but it takes the physical screen size from the on-screen canvas, so
     * the physical dimensions match the visible view. getSilouette uses it for the frozen
     * snapshot.
     */
    public Canvas3D getCopyCanvas(Dimension d) {
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        Canvas3D _aviOutput = new Canvas3D(config, true);
        _aviOutput.setSize(d);
        Screen3D screen = _aviOutput.getScreen3D();
        screen.setSize(d);
        screen.setPhysicalScreenHeight(canvas.getPhysicalHeight());
        screen.setPhysicalScreenWidth(canvas.getPhysicalWidth());
        _aviOutput.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB, new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB)));
        Viewer avi = new Viewer(_aviOutput);
        avi.setViewingPlatform(universe.getViewingPlatform());
        return _aviOutput;
    }

    /**
     * True while getSilouette runs. paint then draws bi, the snapshot taken just before the live
     * canvas is removed from the panel.
     */
    boolean getting = false;
    BufferedImage bi = null;

    /**
     * During a capture the Canvas3D is out of the panel, so the frozen frame is drawn in its place
     * at the image's own size from the top-left corner.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (getting) {
            if (bi != null) {
                g.drawImage(bi, 0, 0, bi.getWidth(), bi.getHeight(), this);
            }
        }
    }

    /**
     * Off-screen canvas reused across getSilouette calls. It is created on first use with
     * getCopyCanvas and resized on later calls.
     */
    private Canvas3D c = null;

    /**
     * Returns three lists of outlines chosen by bits of type: value 1 gives a front view in
     * sil[0], 16 a side view from +X in sil[1], and 256 a top view in sil[2]. A view whose bit is
     * clear keeps an empty list. Each entry is one getOutline result, a list of closed point
     * lines. With detailed set, each switch from topPoints[0].getSwitches is rendered alone, one
     * entry per switch; otherwise each view gives one entry. screen picks a 400-pixel-wide image
     * and a smaller screen scale.
     */
    public ArrayList[] getSilouette(boolean detailed, boolean screen, int type, double finheight) {
        int screenWidth = 600;
        if (screen) {
            screenWidth = 400;
        }
        double screenScale = 0.035d;
        if (!screen) {
            screenScale = 0.055d;
        }
        long time = System.currentTimeMillis();
        getting = true;
        // The on-screen renderer is stopped, and polled every 10 ms until it has halted, so the
        // scene can be altered for capture without those frames being drawn.
        canvas.stopRenderer();
        while (canvas.isRendererRunning()) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {

            }
        }
        // First the current view is rendered off screen at the canvas size into bi. That is the
        // frame paint shows while the canvas is removed.
        Dimension d = canvas.getSize();
        if (c == null) {
            c = getCopyCanvas(d);
        } else {
            c.setSize(d);
            c.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB, new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB)));
        }
        c.getView().setProjectionPolicy(canvas.getView().getProjectionPolicy());
        c.renderOffScreenBuffer();
        c.waitForOffScreenRendering();
        bi = c.getOffScreenBuffer().getImage();
        remove(canvas);
        paintImmediately(0, 0, getWidth(), getHeight());
        // For the capture, the lights, grids and gizmo are hidden and the body markers made
        // opaque. The previous switch states are saved here and restored at the end.
        lightSwitch.setWhichChild(Switch.CHILD_NONE);
        int oldxz = XZSwitch.getWhichChild();
        int oldxy = XYSwitch.getWhichChild();
        int oldyz = YZSwitch.getWhichChild();
        int oldaxis = axisSwitch.getWhichChild();
        XZSwitch.setWhichChild(Switch.CHILD_NONE);
        YZSwitch.setWhichChild(Switch.CHILD_NONE);
        XYSwitch.setWhichChild(Switch.CHILD_NONE);
        axisSwitch.setWhichChild(Switch.CHILD_NONE);
        SegmentPointTop3D[] topPoints = frame.topPoints;
        for (int i = 0; i < topPoints.length; i++) {
            topPoints[i].setTransparent(false);
        }
        int oldPP = c.getView().getProjectionPolicy();
        ViewingPlatform viewing = universe.getViewingPlatform();
        viewTransformGroup = viewing.getViewPlatformTransform();
        Transform3D prevTrans = new Transform3D();
        viewTransformGroup.getTransform(prevTrans);
        viewTransform = new Transform3D();
        // The image is scaled to screenWidth pixels wide, then enlarged if it is too short for
        // finheight. Example with screen false, an 800 by 600 canvas and finheight 170: ratio 0.75
        // gives 600 by 450. The minimum height, 170 * 1.3 * 2 + 50, is 492, so ratio becomes
        // 492/450 and the size 656 by 492.
        double ratio = (double) screenWidth / d.width;
        d.setSize(d.width * ratio, d.height * ratio);
        if (screen) {
            if (d.height < finheight * 1.3 * 1.2 + 50) {
                ratio = (finheight * 1.3 * 1.2 + 50) / d.height;
                d.height = (int) (finheight * 1.3 * 1.2 + 50);
                d.width = (int) (d.width * ratio);
            }
        } else {
            if (d.height < finheight * 1.3 * 2.0 + 50) {
                ratio = (finheight * 1.3 * 2.0 + 50) / d.height;
                d.height = (int) (finheight * 1.3 * 2.0 + 50);
                d.width = (int) (d.width * ratio);
            }
        }
        if (c == null) {
            c = getOutputCanvas(d);
            c.getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
            c.getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
        } else {
            // The reused canvas is resized, and its screen is rebuilt with the same fixed
            // per-pixel physical size that getOutputCanvas uses, along with a fresh buffer of the
            // new size.
            c.setSize(d);
            Screen3D scr = c.getScreen3D();
            scr.setSize(d);
            scr.setPhysicalScreenHeight(0.00028222222222222223d * d.height);
            scr.setPhysicalScreenWidth(0.00028222222222222223d * d.width);
            c.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB, new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB)));
        }
        // With parallel projection, camera distance does not change the silhouette size, so
        // screenScale alone sets the magnification: 0.055 off screen and 0.035 for screen.
        c.getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
        c.getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
        c.getView().setScreenScale(screenScale);
        ArrayList sw = null;
        if (detailed) {
            sw = topPoints[0].getSwitches();
        }
        // Every capture camera sits this far from the body along its viewing axis.
        double dist = 100d;
        ArrayList[] sil = new ArrayList[3];
        for (int i = 0; i < 3; i++) {
            sil[i] = new ArrayList();
        }
        BufferedImage img = null;
        Point cg = null;
        // The centring loops below aim the centre of the silhouette's box at this image centre.
        Point mid = new Point(d.width / 2, d.height / 2);
        double factorx = 0, factory = 0;
        double dx = 0, dy = 0;
        // tr is the translation of the first body marker, and every capture camera is placed
        // relative to it.
        TransformGroup transGroup = topPoints[0].getTranslationGroup();
        Transform3D trans = new Transform3D();
        transGroup.getTransform(trans);
        Vector3d tr = new Vector3d();
        trans.get(tr);
        // Fallback pixel-to-output scale, a quadratic in finheight. The branch below replaces it
        // with a measured value whenever screen is false.
        double scale = -7 * Math.pow(10, -5) * finheight * finheight + 0.0319 * finheight + 4.7853;
        // Without screen, an upright pose (topPoints[0].update with -1.0) is first rendered from
        // the front to measure its image height in pixels. The camera starts 0.28 below the marker
        // and is nudged until the box centre lies within 15 px horizontally and 10 px vertically
        // of the image centre.
        if (!screen) {
            topPoints[0].update( -1.0);
            viewTransform.setTranslation(new Vector3d(tr.x, tr.y - 0.28, dist));
            viewTransformGroup.setTransform(viewTransform);
            c.renderOffScreenBuffer();
            c.waitForOffScreenRendering();
            img = c.getOffScreenBuffer().getImage();
            cg = getSilhouetteCG(img);
            dx = cg.x - mid.x;
            dy = cg.y - mid.y;
            factory = tr.y - 0.28;
            factorx = tr.x;
            // Each step moves the camera in proportion to the error. If the centre is 40 px right
            // of mid, factorx grows by 0.28, shifting the camera right so the figure moves left in
            // the image. dy uses the opposite sign because image y grows downward.
            while ((Math.abs(dx) > 15) || (Math.abs(dy) > 10)) {
                if (screen) {
                    Thread.yield();
                }
                factory += -0.005 * dy;
                factorx += 0.007 * dx;
                viewTransform.setTranslation(new Vector3d(factorx, factory, dist));
                viewTransformGroup.setTransform(viewTransform);
                c.renderOffScreenBuffer();
                c.waitForOffScreenRendering();
                img = c.getOffScreenBuffer().getImage();
                cg = getSilhouetteCG(img);
                dx = cg.x - mid.x;
                dy = cg.y - mid.y;
            }
            c.renderOffScreenBuffer();
            c.waitForOffScreenRendering();
            img = c.getOffScreenBuffer().getImage();
            Utils.outputJPEG("upright.jpg", img);
            ArrayList upright = getOutline(img);
            double maxy = -Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
            Point2d p = null;
            for (int i = 0; i < upright.size(); i++) {
                ArrayList line = (ArrayList) upright.get(i);
                for (int k = 0; k < line.size(); k++) {
                    p = (Point2d) line.get(k);
                    if (p.y > maxy) {
                        maxy = p.y;
                    }
                    if (p.y < miny) {
                        miny = p.y;
                    }
                }
            }
            // scale maps the pixel height to 10 times finheight: an outline spanning 340 pixels
            // with finheight 170 gives 5. The pose is then set back to frame.getCurrentTime().
            scale = 10 * finheight / (maxy - miny);
            topPoints[0].update(frame.getCurrentTime());
        }
        // Front view: the camera looks along -Z from dist in front of the marker and is centred by
        // the same loop as above.
        if ( (type & 1) != 0) {
            viewTransform.setTranslation(new Vector3d(tr.x, tr.y - 0.28, dist));
            viewTransformGroup.setTransform(viewTransform);
            c.renderOffScreenBuffer();
            c.waitForOffScreenRendering();
            img = c.getOffScreenBuffer().getImage();
            cg = getSilhouetteCG(img);
            dx = cg.x - mid.x;
            dy = cg.y - mid.y;
            factory = tr.y - 0.28;
            factorx = tr.x;
            while ( (Math.abs(dx) > 15) || (Math.abs(dy) > 10)) {
                if (screen) {
                    Thread.yield();
                }
                factory += -0.005 * dy;
                factorx += 0.007 * dx;
                viewTransform.setTranslation(new Vector3d(factorx, factory, dist));
                viewTransformGroup.setTransform(viewTransform);
                c.renderOffScreenBuffer();
                c.waitForOffScreenRendering();
                img = c.getOffScreenBuffer().getImage();
                cg = getSilhouetteCG(img);
                dx = cg.x - mid.x;
                dy = cg.y - mid.y;
            }
            // All part switches are hidden, then each is shown alone, rendered and hidden again,
            // so sil[0] gets one outline set per switch in list order. Afterwards every switch is
            // set back to child 0.
            if (detailed) {
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(Switch.CHILD_NONE);
                }
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(0);
                    c.renderOffScreenBuffer();
                    c.waitForOffScreenRendering();
                    img = c.getOffScreenBuffer().getImage();
                    sil[0].add(getOutline(img));
                    s.setWhichChild(Switch.CHILD_NONE);
                    if (!screen) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(0);
                }
            } else {
                c.renderOffScreenBuffer();
                c.waitForOffScreenRendering();
                img = c.getOffScreenBuffer().getImage();
                Utils.outputJPEG("front.jpg", img);
                sil[0].add(getOutline(img));
            }
        }

        // Side view: rotY(pi/2) turns the camera to look along -X from dist on the +X side. Image
        // x then follows -Z, so the z correction uses -0.007 * dx.
        if ( (type & 16) != 0) {
            viewTransform.rotY(Math.PI / 2d);
            viewTransform.setTranslation(new Vector3d(dist, tr.y - 0.28, tr.z));
            viewTransformGroup.setTransform(viewTransform);
            c.renderOffScreenBuffer();
            c.waitForOffScreenRendering();
            img = c.getOffScreenBuffer().getImage();
            cg = getSilhouetteCG(img);
            dx = cg.x - mid.x;
            dy = cg.y - mid.y;
            factory = tr.y - 0.28;
            factorx = tr.z;
            while ( (Math.abs(dx) > 15) || (Math.abs(dy) > 10)) {
                if (screen) {
                    Thread.yield();
                }
                factory += -0.005 * dy;
                factorx += -0.007 * dx;
                viewTransform.setTranslation(new Vector3d(dist, factory, factorx));
                viewTransformGroup.setTransform(viewTransform);
                c.renderOffScreenBuffer();
                c.waitForOffScreenRendering();
                img = c.getOffScreenBuffer().getImage();
                cg = getSilhouetteCG(img);
                dx = cg.x - mid.x;
                dy = cg.y - mid.y;
            }
            if (detailed) {
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(Switch.CHILD_NONE);
                }
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(0);
                    c.renderOffScreenBuffer();
                    c.waitForOffScreenRendering();
                    img = c.getOffScreenBuffer().getImage();
                    sil[1].add(getOutline(img));
                    s.setWhichChild(Switch.CHILD_NONE);
                    if (screen) {
                        Thread.yield();
                    }
                }
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(0);
                }
            } else {
                c.renderOffScreenBuffer();
                c.waitForOffScreenRendering();
                img = c.getOffScreenBuffer().getImage();
                sil[1].add(getOutline(img));
            }
        }
        // Top view: rotX(-pi/2) points the camera down -Y from dist above. Image up then follows
        // -Z, so a silhouette below centre (dy > 0) is corrected by increasing z.
        if ( (type & 256) != 0) {
            viewTransform.rotX( -Math.PI / 2d);
            viewTransform.setTranslation(new Vector3d(tr.x, dist, tr.z));
            viewTransformGroup.setTransform(viewTransform);
            c.renderOffScreenBuffer();
            c.waitForOffScreenRendering();
            img = c.getOffScreenBuffer().getImage();
            cg = getSilhouetteCG(img);
            dx = cg.x - mid.x;
            dy = cg.y - mid.y;
            factory = tr.z;
            factorx = tr.x;
            while ( (Math.abs(dx) > 15) || (Math.abs(dy) > 10)) {
                if (screen) {
                    Thread.yield();
                }
                factory += 0.005 * dy;
                factorx += 0.007 * dx;
                viewTransform.setTranslation(new Vector3d(factorx, dist, factory));
                viewTransformGroup.setTransform(viewTransform);
                c.renderOffScreenBuffer();
                c.waitForOffScreenRendering();
                img = c.getOffScreenBuffer().getImage();
                cg = getSilhouetteCG(img);
                dx = cg.x - mid.x;
                dy = cg.y - mid.y;
            }
            if (detailed) {
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(Switch.CHILD_NONE);
                }
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(0);
                    c.renderOffScreenBuffer();
                    c.waitForOffScreenRendering();
                    img = c.getOffScreenBuffer().getImage();
                    sil[2].add(getOutline(img));
                    s.setWhichChild(Switch.CHILD_NONE);
                    if (screen) {
                        Thread.yield();
                    }
                }
                for (int i = 0; i < sw.size(); i++) {
                    Switch s = (Switch) sw.get(i);
                    s.setWhichChild(0);
                }
            } else {
                c.renderOffScreenBuffer();
                c.waitForOffScreenRendering();
                img = c.getOffScreenBuffer().getImage();
                sil[2].add(getOutline(img));
            }
        }
        // The camera, markers, lights, grids and gizmo are restored, and the live canvas is put
        // back, before the outlines are post-processed.
        viewTransformGroup.setTransform(prevTrans);
        for (int i = 0; i < topPoints.length; i++) {
            topPoints[i].setTransparent(true);
        }
        lightSwitch.setWhichChild(0);
        axisSwitch.setWhichChild(oldaxis);
        XZSwitch.setWhichChild(oldxz);
        YZSwitch.setWhichChild(oldyz);
        XYSwitch.setWhichChild(oldxy);
        add(canvas, BorderLayout.CENTER);
        canvas.startRenderer();

        // Normalises each view. x is shifted so the leftmost point is 0, and y is flipped so the
        // lowest image point becomes 0 with up positive; all points are then multiplied by scale.
        // Example with minx 100, maxy 400 and scale 5: pixel (120, 300) becomes (20, 100), then
        // (100, 500). Bounds are taken over all entries of one view, so the part outlines of a
        // detailed view stay aligned with each other.
        for (int n = 0; n < 3; n++) {
            double maxy = -Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = -Integer.MAX_VALUE, minx = Integer.MAX_VALUE;
            Point2d p = null;
            for (int i = 0; i < sil[n].size(); i++) {
                ArrayList lines = (ArrayList) sil[n].get(i);
                for (int j = 0; j < lines.size(); j++) {
                    ArrayList line = (ArrayList) lines.get(j);
                    for (int k = 0; k < line.size(); k++) {
                        p = (Point2d) line.get(k);
                        if (p.x > maxx) {
                            maxx = p.x;
                        }
                        if (p.x < minx) {
                            minx = p.x;
                        }
                        if (p.y > maxy) {
                            maxy = p.y;
                        }
                        if (p.y < miny) {
                            miny = p.y;
                        }
                    }
                }
            }
            for (int i = 0; i < sil[n].size(); i++) {
                ArrayList lines = (ArrayList) sil[n].get(i);
                for (int j = 0; j < lines.size(); j++) {
                    ArrayList line = (ArrayList) lines.get(j);
                    for (int k = 0; k < line.size(); k++) {
                        p = (Point2d) line.get(k);
                        p.x -= minx;
                        p.y = maxy - p.y; // flip vertically
                        p.scale(scale);
                    }
                }
            }
        }
        getting = false;
        return sil;
    }

    /**
     * Traces the boundaries of pixels whose first band is 0 and returns them as lists of Point2d
     * in image coordinates. It finds a padded bounding box on a coarse grid and walks it in 2 by 2
     * pixel steps with a marching-squares table. The emitted edge segments are chained by addLine,
     * collinear middle points are dropped, and each line is smoothed. With no matching pixel the
     * box stays inverted, no cell is visited and the list is empty.
     */
    public ArrayList getOutline(BufferedImage img) {
        ArrayList lines = new ArrayList();
        int col[][] = new int[4][3];
        int h = img.getHeight();
        int w = img.getWidth();
        int minx = Integer.MAX_VALUE, maxx = -Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxy = -Integer.MAX_VALUE;
        boolean found = false;
        int margin1 = 10;
        int gridsize = 5;
        // coarse scan for the bounding box of black pixels
        for (int i = margin1; i < h - margin1; i += gridsize) {
            found = false;
            for (int j = margin1; j < w - margin1; j += gridsize) {
                try {
                    img.getRaster().getPixel(j, i, col[0]);
                    if (col[0][0] == 0) {
                        found = true;
                        if (j > maxx) {
                            maxx = j;
                        }
                        if (j < minx) {
                            minx = j;
                        }
                    }
                } catch (Exception e) {

                }
            }
            if (found) {
                if (i > maxy) {
                    maxy = i;
                }
                if (i < miny) {
                    miny = i;
                }
            }
        }

        // The box is widened by 30 pixels to cover edges the 5-pixel sampling may have skipped,
        // then clamped to the image.
        int margin = 30;
        maxx += margin;
        maxy += margin;
        minx -= margin;
        miny -= margin;
        if (maxx > w) {
            maxx = w;
        }
        if (maxy > h) {
            maxy = h;
        }
        if (minx < 0) {
            minx = 0;
        }
        if (miny < 0) {
            miny = 0;
        }
        // trace outline segments over 2x2 pixel cells
        for (int x = minx; x < maxx - 2; x += 2) {
            img.getRaster().getPixel(x + 2, miny, col[2]);
            img.getRaster().getPixel(x, miny, col[3]);
            for (int j = miny; j < maxy - 2; j += 2) {
                try {
                    // Only band 0 is carried over, and it is the only band the tests below read.
                    col[0][0] = col[3][0];
                    col[1][0] = col[2][0];
                    img.getRaster().getPixel(x + 2, j + 2, col[2]);
                    img.getRaster().getPixel(x, j + 2, col[3]);
                    // Example: top two corners filled and bottom two empty gives one horizontal
                    // segment from (x, j+1) to (x+2, j+1). All-filled and all-empty cells add
                    // nothing.
                    if (col[0][0] == 0) {
                        if (col[1][0] == 0) {
                            if (col[2][0] == 0) {
                                if (col[3][0] != 0) {
                                    addLine(lines, x, j + 1, x + 1, j + 2);
                                }
                            }
                            else {
                                if (col[3][0] == 0) {
                                    addLine(lines, x + 1, j + 2, x + 2, j + 1);
                                } else {
                                    addLine(lines, x, j + 1, x + 2, j + 1);
                                }
                            }
                        }
                        else {
                            if (col[2][0] == 0) {
                                if (col[3][0] == 0) {
                                    addLine(lines, x + 1, j, x + 2, j + 1);
                                }
                                else {
                                    addLine(lines, x + 1, j, x + 1, j + 1);
                                    addLine(lines, x, j + 1, x + 1, j + 2);
                                }
                            }
                            else {
                                if (col[3][0] == 0) {
                                    addLine(lines, x + 1, j, x + 1, j + 2);
                                } else {
                                    addLine(lines, x + 1, j, x, j + 1);
                                }
                            }
                        }
                    } else {
                        if (col[1][0] == 0) {
                            if (col[2][0] == 0) {
                                if (col[3][0] == 0) {
                                    addLine(lines, x + 1, j, x, j + 1);
                                }
                                else {
                                    addLine(lines, x + 1, j, x + 1, j + 2);
                                }
                            }
                            else {
                                if (col[3][0] == 0) {
                                    addLine(lines, x, j + 1, x + 1, j);
                                    addLine(lines, x + 1, j + 2, x + 2, j + 1);
                                } else {
                                    addLine(lines, x + 1, j, x + 2, j + 1);
                                }
                            }
                        }
                        else {
                            if (col[2][0] == 0) {
                                if (col[3][0] == 0) {
                                    addLine(lines, x, j + 1, x + 2, j + 1);
                                }
                                else {
                                    addLine(lines, x + 1, j + 2, x + 2, j + 1);
                                }
                            }
                            else {
                                if (col[3][0] == 0) {
                                    addLine(lines, x, j + 1, x + 1, j + 2);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // drop collinear intermediate points
        for (int j = 0; j < lines.size(); j++) {
            ArrayList line = (ArrayList) lines.get(j);
            Point2d prev = null;
            Point2d prevprev = null;
            Point2d p = null;
            for (int k = 0; k < line.size(); k++) {
                prevprev = prev;
                prev = p;
                p = (Point2d) line.get(k);
                if (prevprev != null) {
                    if (( (prev.x - prevprev.x == 0) && (p.x - prev.x == 0)) ||
                        ( (prev.y - prevprev.y == 0) && (p.y - prev.y == 0)) ||
                        ( (prev.x - prevprev.x == p.x - prev.x) && (prev.y - prevprev.y == p.y - prev.y))) {
                        line.remove(k - 1);
                        k--;
                        prev = prevprev;
                    }
                }

            }
        }
        // smooth each closed line with a moving average
        int radius = 1;
        Point2d[] pts = new Point2d[2 * radius + 1];
        ArrayList outLines = new ArrayList();
        for (int li = 0; li < lines.size(); li++) {
            ArrayList line = (ArrayList) lines.get(li);
            Point2d p1 = (Point2d) line.get(0);
            Point2d p2 = (Point2d) line.get(line.size() - 1);
            if (p1.equals(p2)) {
                line.remove(0);
            }
            ArrayList newLine = new ArrayList();
            int ptnum = line.size();
            for (int j = 0; j < 2 * radius + 1; j++) {
                pts[j] = (Point2d) line.get( (j - radius + ptnum) % ptnum);
            }
            for (int j = 0; j < line.size(); j++) {
                double sumx = 0, sumy = 0;
                for (int k = 0; k < 2 * radius + 1; k++) {
                    sumx += pts[k].x;
                    sumy += pts[k].y;
                }
                sumx = sumx / (2d * radius + 1d);
                sumy = sumy / (2d * radius + 1d);
                newLine.add(new Point2d(sumx, sumy));
                for (int k = 0; k < 2 * radius; k++) {
                    pts[k] = pts[k + 1];
                }
                pts[2 * radius] = (Point2d) line.get( (j + radius + 1) % ptnum);
            }
            outLines.add(newLine);
        }
        return outLines;
    }

    /**
     * Adds segment (x1,y1)-(x2,y2) to the first line whose start or end equals one of its ends,
     * extending that line at that end; otherwise it starts a new two-point line. After an
     * extension, lines that now share an end point are joined: the earlier line is copied onto the
     * later one, reversed when needed, without repeating the shared point, then removed. Example:
     * [(1,0),(2,1)] and [(2,1),(3,2)] share (2,1), so the second becomes [(1,0),(2,1),(3,2)] and
     * the first is dropped.
     */
    private void addLine(ArrayList lines, int x1, int y1, int x2, int y2) {
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            ArrayList line = (ArrayList) lines.get(i);
            Point2d p1 = (Point2d) line.get(0);
            Point2d p2 = (Point2d) line.get(line.size() - 1);
            if ( (p1.x == x1) && (p1.y == y1)) {
                line.add(0, new Point2d(x2, y2));
                found = true;
                break;
            }
            else if ( (p1.x == x2) && (p1.y == y2)) {
                line.add(0, new Point2d(x1, y1));
                found = true;
                break;
            }
            else if ( (p2.x == x1) && (p2.y == y1)) {
                line.add(new Point2d(x2, y2));
                found = true;
                break;
            }
            else if ( (p2.x == x2) && (p2.y == y2)) {
                line.add(new Point2d(x1, y1));
                found = true;
                break;
            }
        }
        if (found) {
            // merge lines that now share an end point
            Point2d p = null;
            // del marks each line that has been copied into a later line; for each line only the
            // first later partner found is used.
            boolean del[] = new boolean[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                del[i] = false;
                ArrayList line = (ArrayList) lines.get(i);
                Point2d p1 = (Point2d) line.get(0);
                Point2d p2 = (Point2d) line.get(line.size() - 1);
                for (int j = i + 1; j < lines.size(); j++) {
                    ArrayList line2 = (ArrayList) lines.get(j);
                    Point2d p3 = (Point2d) line2.get(0);
                    Point2d p4 = (Point2d) line2.get(line2.size() - 1);
                    boolean found2 = false;
                    if (p1.equals(p3)) {
                        for (int k = 1; k < line.size(); k++) {
                            p = (Point2d) line.get(k);
                            line2.add(0, p);
                        }
                        found2 = true;
                    } else if (p2.equals(p3)) {
                        for (int k = line.size() - 2; k >= 0; k--) {
                            p = (Point2d) line.get(k);
                            line2.add(0, p);
                        }
                        found2 = true;
                    } else if (p1.equals(p4)) {
                        for (int k = 1; k < line.size(); k++) {
                            p = (Point2d) line.get(k);
                            line2.add(p);
                        }
                        found2 = true;
                    } else if (p2.equals(p4)) {
                        for (int k = line.size() - 2; k >= 0; k--) {
                            p = (Point2d) line.get(k);
                            line2.add(p);
                        }
                        found2 = true;
                    }
                    if (found2) {
                        del[i] = true;
                        break;
                    }
                }
            }
            // Removes the marked lines. removed shifts each index back by the lines already
            // deleted, and the loop bound adds removed so the scan still covers the original
            // count.
            int removed = 0;
            for (int i = 0; i < lines.size() + removed; i++) {
                if (del[i]) {
                    lines.remove(i - removed);
                    removed++;
                }
            }
        } else {
            ArrayList line = new ArrayList();
            line.add(new Point2d(x1, y1));
            line.add(new Point2d(x2, y2));
            lines.add(line);
        }
    }

    /**
     * Returns the centre of the bounding box of sampled pixels whose first band is 0, not a mass
     * centroid. Rows are stepped by one thirtieth of the width and columns by one thirtieth of the
     * height, roughly a 30 by 30 sample grid. Example: hits spanning x 200 to 400 and y 100 to 500
     * give (300, 300).
     */
    private Point getSilhouetteCG(BufferedImage img) {
        Point cg = new Point();
        int col[] = new int[3];
        int h = img.getHeight();
        int w = img.getWidth();
        int xint = w / 30;
        int yint = h / 30;
        int minx = Integer.MAX_VALUE, maxx = -Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxy = -Integer.MAX_VALUE;
        boolean found = false;
        for (int i = 0; i < h; i += xint) {
            found = false;
            for (int j = 0; j < w; j += yint) {
                try {
                    img.getRaster().getPixel(j, i, col);
                    if (col[0] == 0) {
                        found = true;
                        if (j > maxx) {
                            maxx = j;
                        }
                        if (j < minx) {
                            minx = j;
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (found) {
                if (i > maxy) {
                    maxy = i;
                }
                if (i < miny) {
                    miny = i;
                }
            }
        }
        cg.x = minx + (maxx - minx) / 2;
        cg.y = miny + (maxy - miny) / 2;
        return cg;
    }

    /**
     * Writes segmentLines, a list of point-line lists such as getOutline returns, as a DXF text
     * file. Each line becomes a closed 2D POLYLINE on layer 0, with one VERTEX per point and a
     * closing SEQEND. These entities sit between fixed header, table and footer sections, and the
     * table declares one further named layer. Each entity takes a unique hexadecimal handle from
     * seq, starting at 10. Exceptions are printed and not rethrown.
     */
    public void writeDXF(String fname, ArrayList segmentLines) {
        // The header stops after group code 5 of $HANDSEED, so the computed next-handle value can
        // be written between header and header2.
        String header =
            "  0\n" +
            "SECTION\n" +
            "  2\n" +
            "HEADER\n" +
            "  9\n" +
            "$EXTMIN\n" +
            " 10\n" +
            "0\n" +
            " 20\n" +
            "0\n" +
            "  9\n" +
            "$EXTMAX\n" +
            " 10\n" +
            "841\n" +
            " 20\n" +
            "594\n" +
            "  9\n" +
            "$LIMMIN\n" +
            " 10\n" +
            "0\n" +
            " 20\n" +
            "0\n" +
            "  9\n" +
            "$LIMMAX\n" +
            " 10\n" +
            "841\n" +
            " 20\n" +
            "594\n" +
            "  9\n" +
            "$LTSCALE\n" +
            " 40\n" +
            "1\n" +
            "  9\n" +
            "$HANDSEED\n" +
            "  5\n" ;
        String header2 =
            "0\n" +
            "ENDSEC\n" +
            "  0\n" +
            "SECTION\n" +
            "  2\n" +
            "TABLES\n" +
            "  0\n" +
            "TABLE\n" +
            "  2\n" +
            "LAYER\n" +
            " 70\n" +
            "    2\n" +
            "  0\n" +
            "LAYER\n" +
            "  2\n" +
            "HumanMotion\n" +
            " 70\n" +
            "   64\n" +
            " 62\n" +
            "    7\n" +
            "  6\n" +
            "CONTINUOUS\n" +
            "  0\n" +
            "ENDTAB\n" +
            "  0\n" +
            "ENDSEC\n" +
            "  0\n" +
            "SECTION\n" +
            "  2\n" +
            "BLOCKS\n" +
            "  0\n" +
            "ENDSEC\n" +
            "  0\n" +
            "SECTION\n" +
            "  2\n" +
            "ENTITIES\n";
        // polyline1 and vertex1 end at group code 5, and polyline2 and vertex2 continue after it,
        // so each entity's handle is written in between.
        String polyline1 =
            "  0\n" +
            "POLYLINE\n" +
            "  5\n";
        // Group 66 with 1 says vertices follow, and group 70 with 1 marks the polyline closed,
        // matching the closed outlines getOutline produces.
        String polyline2 =
            "\n" +
            "100\n" +
            "AcDbEntity\n" +
            "  8\n" +
            "0\n" +
            "100\n" +
            "AcDb2dPolyline\n" +
            " 66\n" +
            "     1\n" +
            " 10\n" +
            "0.0\n" +
            " 20\n" +
            "0.0\n" +
            " 30\n" +
            "0.0\n" +
            "70\n" +
            "     1\n" ;
        String vertex1 =
            "  0\n" +
            "VERTEX\n" +
            "  5\n" ;
        String vertex2 =
            "\n" +
            "100\n" +
            "AcDbEntity\n" +
            "  8\n" +
            "0\n" +
            "100\n" +
            "AcDbVertex\n" +
            "100\n" +
            "AcDb2dVertex\n" ;
        String footer =
            "  0\n" +
            "ENDSEC\n" +
            "  0\n" +
            "SECTION\n" +
            "  2\n" +
            "OBJECTS\n" +
            "  0\n" +
            "ENDSEC\n" +
            "  0\n" +
            "SECTION\n" +
            "  2\n" +
            "THUMBNAILIMAGE\n" +
            "  0\n" +
            "ENDSEC\n" +
            "  0\n" +
            "EOF";
        // maxseq counts the handles in use: two per line (POLYLINE and SEQEND) plus one per
        // vertex, on top of the start value 10, plus one. A single line of 4 points uses handles
        // 10 to 15, written A to F, and $HANDSEED gets 17, hex 11.
        int seq = 10;
        int maxseq = seq;
        for (int i = 0; i < segmentLines.size(); i++) {
            ArrayList lines = (ArrayList) segmentLines.get(i);
            maxseq += lines.size()*2;
            for (int j = 0; j < lines.size(); j++) {
                ArrayList line = (ArrayList) lines.get(j);
                maxseq += line.size();
            }
        }
        maxseq++;
        Point2d p = null;
        BufferedWriter writer = null;
        try {
            File f = new File(fname);
            writer = new BufferedWriter(new FileWriter(f));
            writer.write(header);
            writer.write(toHex(maxseq)+'\n');
            writer.write(header2);
            for (int n = 0; n < segmentLines.size(); n++) {
                ArrayList lines = (ArrayList) segmentLines.get(n);
                for (int i = 0 ; i < lines.size();i++){
                    ArrayList line = (ArrayList)lines.get(i);
                    writer.write(polyline1);
                    writer.write(toHex(seq++));
                    writer.write(polyline2);
                    for (int j = 0; j < line.size(); j++) {
                        p = (Point2d) line.get(j);
                        writer.write(vertex1);
                        writer.write(toHex(seq++));
                        writer.write(vertex2);
                        // Coordinates use Java's default double formatting, and z is always
                        // written as 0.
                        writer.write(" 10\n"+p.x+"\n 20\n"+p.y+"\n 30\n0.0\n");
                    }
                    writer.write("  0\nSEQEND\n  5\n"+toHex(seq++)+"\n100\nAcDbEntity\n  8\n0\n");
                }
            }

            writer.write(footer);
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (writer != null) writer.close(); } catch (Exception e) {}
        }

    }

    /**
     * Uppercase hexadecimal without leading zeros. The handles passed here start at 10, so at
     * least one digit is produced.
     */
    private String toHex(int num) {
        return toHex(num, "");
    }

    /**
     * Prepends the digit for num % 16 to s and recurses on num / 16 until num reaches 0. Example:
     * 26 gives "A", then the recursion on 1 gives "1A".
     */
    private String toHex(int num, String s) {
        if (num == 0) {
            return s;
        }
        int n = num % 16;
        switch (n) {
            case 0:
                s = '0' + s;
                break;
            case 1:
                s = '1' + s;
                break;
            case 2:
                s = '2' + s;
                break;
            case 3:
                s = '3' + s;
                break;
            case 4:
                s = '4' + s;
                break;
            case 5:
                s = '5' + s;
                break;
            case 6:
                s = '6' + s;
                break;
            case 7:
                s = '7' + s;
                break;
            case 8:
                s = '8' + s;
                break;
            case 9:
                s = '9' + s;
                break;
            case 10:
                s = 'A' + s;
                break;
            case 11:
                s = 'B' + s;
                break;
            case 12:
                s = 'C' + s;
                break;
            case 13:
                s = 'D' + s;
                break;
            case 14:
                s = 'E' + s;
                break;
            case 15:
                s = 'F' + s;
                break;
        }
        return toHex(num / 16, s);
    }

    // Implements method for ComponentListener
    public void componentResized(ComponentEvent ce) {
        updateAxis();
        int h = super.getHeight();
        int w = super.getWidth();
    }

    public void componentMoved(ComponentEvent ce) {
    }
    public void componentShown(ComponentEvent ce) {
    }
    public void componentHidden(ComponentEvent ce) {
    }

    /**
     * Passes straight through to the on-screen canvas; getSilouette stops and restarts the same
     * renderer by itself.
     */
    public void stopRenderer() {
        canvas.stopRenderer();
    }
    public void startRenderer() {
        canvas.startRenderer();
    }

    /**
     * Shows or hides the XY grid. changeScale carries the current visibility over to the rebuilt
     * switch.
     */
    public void switchXY(boolean sel) {
        if (sel) {
            XYSwitch.setWhichChild(0);
        } else {
            XYSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    public void switchXZ(boolean sel) {
        if (sel) {
            XZSwitch.setWhichChild(0);
        } else {
            XZSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    public void switchYZ(boolean sel) {
        if (sel) {
            YZSwitch.setWhichChild(0);
        } else {
            YZSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    /**
     * CHILD_ALL is needed because the gizmo switch has three children, one per axis.
     */
    public void switchAxis(boolean sel) {
        if (sel) {
            axisSwitch.setWhichChild(Switch.CHILD_ALL);
        } else {
            axisSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    // Set the projection policy
    public void changeProjectionPolicy(int type) {
        // 0 selects perspective and any other value parallel. The current platform transform is
        // then read back into viewTransform and reapplied, which also refreshes the gizmo.
        if (type == 0) {
            universe.getViewer().getView().setProjectionPolicy(
                View.PERSPECTIVE_PROJECTION);
        }
        else {
            universe.getViewer().getView().setProjectionPolicy(
            View.PARALLEL_PROJECTION);
        }
        ViewingPlatform viewing = universe.getViewingPlatform();
        viewing.getViewPlatformTransform().getTransform(viewTransform);
        updateViewTransformGroup(viewTransform);
    }

    /**
     * Each preset replaces the camera with a fresh transform 5 units from the origin, looking
     * toward it. rotY and rotX must come before setTranslation because they overwrite the whole
     * matrix, while setTranslation keeps the rotation. The front view looks along -Z from z = 5.
     */
    public void frontCamera(){
        viewTransform = new Transform3D();
        viewTransform.setTranslation(new Vector3d( 0.0, 0.0, 5.0));
        viewTransformGroup.setTransform(viewTransform);
        updateAxis();
    }

    /**
     * rotY(-pi/2) turns the view direction from -Z to +X, so the camera at x = -5 looks toward the
     * origin.
     */
    public void leftCamera(){
        viewTransform = new Transform3D();
        viewTransform.rotY( -Math.PI / 2d);
        viewTransform.setTranslation(new Vector3d( -5.0d, 0.0d, 0.0d));
        viewTransformGroup.setTransform(viewTransform);
        updateAxis();
    }

    /**
     * rotY(pi/2) turns the view direction to -X, toward the origin from x = 5.
     */
    public void rightCamera(){
        viewTransform = new Transform3D();
        viewTransform.rotY(Math.PI / 2d);
        viewTransform.setTranslation(new Vector3d( 5.0d, 0.0d, 0.0d));
        viewTransformGroup.setTransform(viewTransform);
        updateAxis();
    }

    /**
     * rotX(-pi/2) turns the view direction to -Y, looking down from y = 5.
     */
    public void topCamera(){
        viewTransform = new Transform3D();
        viewTransform.rotX( -Math.PI / 2d);
        viewTransform.setTranslation(new Vector3d( 0.0d, 5.0d, 0.0d));
        viewTransformGroup.setTransform(viewTransform);
        updateAxis();
    }

    /**
     * Keeps the camera's orientation and its distance to the first body marker, but moves it onto
     * the marker's line along the camera's own viewing axis, so the marker lands in the middle of
     * the view. The result is a translation to the marker, then the old rotation, then a move of
     * the old distance along local +Z. Example: an unrotated camera at (4, 0, 4) with the marker
     * at the origin moves to (0, 0, 5.657).
     */
    public void centerCamera(){
        TransformGroup transGroup = frame.topPoints[0].getTranslationGroup();
        Transform3D trans = new Transform3D();
        transGroup.getTransform(trans);
        Transform3D tmpbodytrans = new Transform3D();
        transGroup.getTransform(tmpbodytrans);
        Transform3D tmptrans = new Transform3D();
        viewTransformGroup.getTransform(tmptrans);
        Matrix3d mat = new Matrix3d();
        Matrix3d prevrot = new Matrix3d();
        Matrix3d tmprot = new Matrix3d();
        Vector3d prevtrans = new Vector3d();
        Vector3d prevbtrans = new Vector3d();
        Transform3D ttt = new Transform3D();
        tmptrans.get(prevrot, prevtrans);
        tmpbodytrans.get(prevbtrans);
        mat.setIdentity();
        tmptrans.set(mat);
        tmptrans.setTranslation(prevbtrans);
        ttt.set(mat);
        ttt.setRotation(prevrot);
        ttt.mul(tmptrans, ttt);
        // tmptrans is reset to identity, then ends as a pure translation (0, 0, d), where d is the
        // old camera-to-marker distance; setTranslation overwrites the translation that
        // set(prevtrans) wrote.
        tmptrans.set(mat);
        prevtrans.sub(prevtrans, prevbtrans);
        tmptrans.set(prevtrans);
        tmptrans.setTranslation(new Vector3d(0, 0, prevtrans.length()));
        ttt.mul(ttt, tmptrans);
        viewTransformGroup.setTransform(ttt);
        updateAxis();
    }

    /**
     * Rebuilds all three grid planes with the new spacing while keeping each plane's visibility.
     * For each plane it reads the old visibility, then assigns a new switch to the field before
     * building the new Axis, since createAxis places its lines in whatever switch that field
     * holds. The old branch is removed from the live scene, which ALLOW_DETACH on the Axis branch
     * and the write capabilities on sceneBranchGroup allow. The new switch gets its capabilities
     * before its branch goes live.
     */
    public void changeScale(float scale){
        gridScale = scale;
        boolean sel = XZSwitch.getWhichChild() != Switch.CHILD_NONE;
        XZSwitch = new Switch();
        XZSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        XZSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        sceneBranchGroup.removeChild(XZAxis.getBranchGroup());
        XZAxis = new Axis(0, gridScale);
        sceneBranchGroup.addChild(XZAxis.getBranchGroup());
        // The saved visibility is applied after the rebuild, overriding the default each Axis sets
        // (XZ shown, the others hidden).
        if (sel){
            XZSwitch.setWhichChild(0);
        }else{
            XZSwitch.setWhichChild(Switch.CHILD_NONE);
        }
        sel = XYSwitch.getWhichChild() != Switch.CHILD_NONE;
        XYSwitch = new Switch();
        XYSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        XYSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        sceneBranchGroup.removeChild(XYAxis.getBranchGroup());
        XYAxis = new Axis(1, gridScale);
        sceneBranchGroup.addChild(XYAxis.getBranchGroup());
        if (sel){
            XYSwitch.setWhichChild(0);
        }else{
            XYSwitch.setWhichChild(Switch.CHILD_NONE);
        }
        sel = YZSwitch.getWhichChild() != Switch.CHILD_NONE;
        YZSwitch = new Switch();
        YZSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        YZSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        sceneBranchGroup.removeChild(YZAxis.getBranchGroup());
        YZAxis = new Axis(2, gridScale);
        sceneBranchGroup.addChild(YZAxis.getBranchGroup());
        if (sel){
            YZSwitch.setWhichChild(0);
        }else{
            YZSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    public float getGridScale(){
        return gridScale;
    }
}
