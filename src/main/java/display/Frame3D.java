/*
 * Builds and runs the 3D window in which bodies are shown and edited. The constructor assembles a
 * Java 3D universe: lights and background from createSceneGraph, camera mouse and key behaviours
 * that drive the view platform's transform, a branch that wraps the body graph with pick
 * behaviours, an axis triad carried by the view platform, grids and a floor. It then makes the
 * whole tree live and adds Swing toolbars and menus to drive it. Mode toggles switch the camera
 * behaviours and the pick behaviours on or off. MouseHandler watches presses and, on release,
 * turns a grabbed body's edit into a pose at the time slider's active time. The topPoints array of
 * per-body objects is swapped under topPointsLock and is shared by the update calls, the display
 * toggles and the floor, and the one instance is kept in a static field.
 */
package display;

import com.sun.j3d.utils.behaviors.picking.PickObject;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;
import com.sun.j3d.utils.universe.ViewingPlatform;

import core.SegmentPoint;
import core.SegmentPointTop;

import gui2d.TimeSlider;

import gui3d.SegmentPointTop3D;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.media.j3d.Alpha;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Light;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RestrictedAccessException;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.GMatrix;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.OptionParameters;

import util.HelpExplore;
import util.Logger;
import util.Resources;
import util.Utils;

/**
 * Serves as the item listener for the mode, restriction, point and stick toggles, as a component
 * listener that keeps the canvas at 4:3, and as a window listener that stops movie output on
 * close. The camera, grid and body display toggles report to the nested action classes instead.
 */
public class Frame3D extends JFrame
	implements ItemListener, ActionListener, ComponentListener, WindowListener {

    /**
     * Holds the single instance: the constructor asserts it is still null before storing itself,
     * so getInstance returns null until the frame has been built.
     */
    private static Frame3D self;

    public static Frame3D getInstance() {
        return self;
    }


	/**
	 * Returns the current array itself and reads it without topPointsLock. MouseHandler uses it to
	 * find a grabbed body by its translation group.
	 */
	public SegmentPointTop3D[] getTopPoints() {
		return this.topPoints;
	}

	/**
	 * Holds one entry per top segment from SegmentPoint.getTopSegments(). It starts as an empty
	 * array, so loops over it do nothing before createSegmentPoint3D runs.
	 */
	SegmentPointTop3D[] topPoints = new SegmentPointTop3D[0];
	private final Object topPointsLock = new Object(); // topPoints is replaced under this lock
	/**
	 * Replaces the array with fresh 3D objects built from the current top segments, each hung
	 * under _bodyGraph, so addBranchGroup must already have set _bodyGraph (the constructor calls
	 * addBranchGroup first). The previous entries are not destroyed here; resetSegmentPoint3D does
	 * that, so call it before a reload.
	 */
	public void createSegmentPoint3D() {
		synchronized(topPointsLock) {
			SegmentPointTop[] sp = SegmentPoint.getTopSegments();
			topPoints = new SegmentPointTop3D[sp.length];

			for (int i = 0; i < sp.length; i++) {
				topPoints[i] = new SegmentPointTop3D(sp[i], _bodyGraph);
			}
			// updateDisplayStatus reads topPoints[0], so it is called only when at least one body
			// exists.
			if (topPoints.length > 0) {
				updateDisplayStatus(); // the new bodies follow the display toggles
			}
		}
	}

	/**
	 * Destroys every 3D body, then leaves an empty array, so later update calls, display actions
	 * and the floor loop over nothing until createSegmentPoint3D runs again.
	 */
	public void resetSegmentPoint3D() {
		synchronized(topPointsLock) {
			for (int i = 0; i < topPoints.length; i++) {
				topPoints[i].destruct();
			}
			topPoints = new SegmentPointTop3D[0];

			this.repaint();
		}
	}


	/**
	 * Moves each body to its pose at the given time, then repaints. Holding the lock stops the
	 * array from being swapped in the middle of the loop.
	 */
	public void update3D(double time) {
		synchronized(topPointsLock) {
			for (int i = 0; i < topPoints.length; i++) {
				topPoints[i].update(time);
			}
			this.repaint();
		}

	}

	/**
	 * Walks the same array as update3D but calls updateCog on each body instead of update, then
	 * repaints.
	 */
	public void update3DCog(double time) {
		synchronized(topPointsLock) {
			for (int i = 0; i < topPoints.length; i++) {
				topPoints[i].updateCog(time);
			}
			this.repaint();
		}
	}


    /**
     * Receives character changes, movie saving and the movie stop on close. It stays null until
     * setMainFrame or setBodyTrajManipulatePanel runs, so the character menu, the movie menu item
     * and windowClosing need one of those calls first.
     */
    private BodyTrajManipulatePanel
        bodyTrajManipulatePanel =
            null;

    private static String urlHelpHtml = "LORVOVIK.chm";

    /**
     * Wrapper group made by addBranchGroup: the pick rotate and pick translate behaviours are
     * children 0 and 1, and _bodyGraph comes after them.
     */
    private BranchGroup bodyBranchGroup = null;

    private boolean isPlayMode = false;

    private HelpExplore helpExplore;


    /**
     * _canvas is the on-screen canvas. The rotate, translate, zoom and key behaviours below all
     * write the view platform's transform group, and the constructor switches the mouse ones on,
     * which is camera mode.
     */
    GCanvas3D		_canvas;
    Canvas3D        _aviOutput;
    GMouseRotate    _rotBehavior;
    GMouseTranslate _transBehavior;
    GMouseZoom      _zoomBehavior;
    KeyBehavior     _keyBehavior;
    PickFreeRotateBehavior _pickFreeRotBehavior;

    /**
     * Takes the panel from MainFrame.getInstance() rather than from its argument. Call it before
     * anything that uses bodyTrajManipulatePanel.
     */
    public void setMainFrame(MainFrame mf) {
        setBodyTrajManipulatePanel(MainFrame.getInstance().getMainPanel().getBodyTrajManipulatePanel());
    }

    public void setPlayMode(boolean mode){
        isPlayMode = mode;
    }

    public boolean getPlayMode(){
        return isPlayMode;
    }

    static class GCanvas3D extends Canvas3D {

        Frame3D _anim;
        /**
         * _alpha is shared with the pick translate behaviours: MouseHandler copies it into each of
         * them when a press grabs a body.
         */
        double	_alpha;
        double	_delta;
		final Frame3D frame;

        GCanvas3D(Frame3D frame, GraphicsConfiguration config, Frame3D anim) {
            super(config);
			this.frame = frame;
            _alpha = 0.0;
            _delta = 0.001;
            _anim = anim;
        }

        /**
         * Toolkit.sync flushes any window-system drawing still buffered after each paint, so the
         * canvas shows up to date.
         */
        public void paint(Graphics g) {
            super.paint(g);

            Toolkit.getDefaultToolkit().sync();
        }
    }

    /**
     * Java 3D behaviour that wakes on mouse press, drag and release over the scene. On a press it
     * casts a ray from the eye through the cursor and records the nearest hit body. On release it
     * commits that body's edit as a pose. The drag itself is carried out by the pick behaviours;
     * here a drag only reaches the frame's processMouseEvent.
     */
    public static class MouseHandler extends Behavior {
        protected WakeupCriterion[] mouseEvents;
        protected WakeupOr mouseCriterion;
        PickRay pickRay;
        boolean parallel;
        TransformGroup cameraTransGroup;

		GMatrix invJacobian;
        int x, y;
        int dx, dy;
        int x_last, y_last;
        double x_factor, y_factor;

        /**
         * switchOn is true from a press that grabs a body until the next release. While it is set,
         * a further press skips picking and keeps the body already held.
         */
        private boolean switchOn;
        private TransformGroup groupChosen;
        /**
         * These tables are created empty for each grabbed body. The IK loop in processStimulus
         * looks up per-tag transforms in them.
         */
        private Hashtable leafTransTable;
        private Hashtable orgTransTable;
        private Hashtable accTransTable;
        private Hashtable orgAccTrans;

        /**
         * Set when a press grabs a body, so only a release that ends such a grab writes a pose.
         */
        private boolean _isUpdateBodySegment;
        /** the picked body's translation group (the first group in the pick path) */
        private TransformGroup bodyChosen;
		final Frame3D frame;

        /**
         * Java 3D calls this when the behaviour goes live, which in the constructor is after
         * handler.setSchedulingBounds(_bounds). The 300-unit sphere set here therefore replaces
         * _bounds. The wakeup fires on any one of press, drag or release.
         */
        public void initialize() {
            mouseEvents = new WakeupCriterion[3];
            mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
            mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
            mouseEvents[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
            mouseCriterion = new WakeupOr(mouseEvents);
            wakeupOn(mouseCriterion);
            setSchedulingBounds(new BoundingSphere(new Point3d(), 300.0));
        }

        /**
         * Starts with no body chosen and switchOn false, so the first press runs a fresh pick.
         */
        MouseHandler(Frame3D frame, Canvas3D canvas3D, BranchGroup branchGroup, TransformGroup cameraTransGroup) {
			this.frame = frame;
            pickRay = new PickRay();
            x_factor = 0.01;
            y_factor = 0.01;
            switchOn = false;
            _isUpdateBodySegment = false;
            this.cameraTransGroup = cameraTransGroup;
        }

        /**
         * Does nothing unless one of the five editing modes is selected. In camera mode events
         * fall straight through to the re-arm at the end. A wakeup can carry several queued AWT
         * events, and only the last one is acted on, so in a burst the most recent position and
         * type win.
         */
        public void processStimulus(Enumeration criteria) {
            int i, j, p;
            WakeupCriterion wakeup;
            AWTEvent[] evt;
            MouseEvent machEvent;
            Transform3D transform3D = new Transform3D();
            Point3d eyePos = new Point3d();
            PickObject pickScene=null;
			double[] dist;

            if (frame._tbIK.isSelected() ||
				frame._tbTrans.isSelected() ||
				frame._tbGTrans.isSelected() ||
				frame._tbJoint.isSelected() ||
				frame._tbFJoint.isSelected()) {
                boolean found;
                while (criteria.hasMoreElements()) {
                    wakeup = (WakeupCriterion)criteria.nextElement();

                    if (wakeup instanceof WakeupOnAWTEvent) {
                        evt = ((WakeupOnAWTEvent)wakeup).getAWTEvent();
                        if (evt.length > 0) {
                           machEvent = (MouseEvent)evt[evt.length-1];
                           i = evt.length-1;

                           // Passes the event to the frame's own AWT mouse processing, so mouse
                           // listeners registered on the frame see events that arrived over the
                           // canvas.
                           frame.processMouseEvent(machEvent);
                           int id = machEvent.getID();
                           if (id == MouseEvent.MOUSE_PRESSED) {
                               x_last = ((MouseEvent)evt[i]).getX();
                               y_last = ((MouseEvent)evt[i]).getY();
                               x = x_last;
                               y = y_last;
                               Point3d mousePos = new Point3d();
                               // The eye and the cursor pixel are located on the image plate, then
                               // both are carried to virtual-world coordinates by the same
                               // transform, so the ray below is in scene coordinates.
                               frame._canvas.getCenterEyeInImagePlate(eyePos);
                               frame._canvas.getPixelLocationInImagePlate(x, y, mousePos);
                               frame._canvas.getImagePlateToVworld(transform3D);
                               transform3D.transform(eyePos);
                               transform3D.transform(mousePos);
                               Vector3d mouseVec;
                               // In parallel projection the ray direction is fixed at (0,0,-1). In
                               // perspective it runs from the eye through the cursor point; for
                               // example, eye (0,0,5) and cursor (0.2,0,4) give (0.2,0,-1),
                               // normalised to about (0.196,0,-0.981).
                               if(parallel) {
                                 mouseVec = new Vector3d(0.0,0.0,-1.0);
                               } else {
                                 mouseVec = new Vector3d();
                                 mouseVec.sub(mousePos, eyePos);
                                 mouseVec.normalize();
                               }
                                 pickRay.set(eyePos, mouseVec);
                                 pickScene = new
                                 PickObject(frame._canvas, frame._sceneBranchGroup);
                                 SceneGraphPath path = null;
                                 SceneGraphPath spath[] =
                                 frame._sceneBranchGroup.pickAllSorted(pickRay);

                                 // If nothing was hit and no body is held, this event is skipped
                                 // and the loop moves on to the next criterion.
                                 if(spath==null && !switchOn) continue;

                                 // pickAllSorted returns hits nearest first, so the loop keeps the
                                 // nearest path whose root node is a TransformGroup. That root is
                                 // later taken as the body's translation group. If no path
                                 // qualifies, the event is skipped.
                                 if(!switchOn) {
                                   p = 0;
                                   found = false;
                                   while((p < spath.length) && !found) {
                                     if(spath[p].nodeCount() > 0){
                                       if(spath[p].getNode(0) instanceof TransformGroup) {
                                         path = spath[p];
                                         found = true;
                                       }
                                     }
                                     p++;
                                   }
                                   if(path == null) continue;

                                   // The picked leaf must be a Shape3D; any other leaf is reported
                                   // on stderr and the event is dropped. intersect writes the hit
                                   // distances along the ray into dist.
                                   Object obj = path.getObject();
                                   dist = new double[10];
                                   if (!(obj instanceof Shape3D)) {
                                     System.err.println("is not shape3d");
                                     wakeupOn(mouseCriterion);
                                     continue;
                                   }
								   ((Shape3D)obj).intersect(path, pickRay, dist);

                                   // pickNode looks along the path for a TransformGroup, starting
                                   // from the leaf end. If none is found the press is dropped and
                                   // switchOn stays false.
                                   groupChosen =
                                      (TransformGroup) pickScene.pickNode(path, PickObject.TRANSFORM_GROUP);
                                   if (groupChosen == null) {
                                     System.err.println("not chosen");
                                     continue;
                                   }
                                   // From here the press counts as a grab, and the release will
                                   // commit a pose for bodyChosen.
                                   _isUpdateBodySegment = true;
                                   bodyChosen = (TransformGroup) path.getNode(0);

                                   switchOn = true;
                                   leafTransTable = new Hashtable();
                                   orgTransTable = new Hashtable();
                                   accTransTable = new Hashtable();
                                   orgAccTrans = new Hashtable();

                                 }

                                 // Each pick translate behaviour has its extra leaf transforms,
                                 // extra scene paths and Fourier data cleared and receives the
                                 // canvas alpha. It also gets one extra leaf transform for each
                                 // checked IK menu item; with the zero-length IK arrays that
                                 // addBranchGroup installs, that inner loop adds nothing.
                                 for(j = 0; j < frame._pickTransBehaviorList.size(); j++) {
                                   PickTranslateBehavior tbehavior =
                                       (PickTranslateBehavior)
                                               frame._pickTransBehaviorList.get(j);

                                   tbehavior.clearExtraLeafTransform();
                                   tbehavior.clearExtraSceneGraphPath();
                                   tbehavior.clearExtraLeafFourier();
                                   if (id == MouseEvent.MOUSE_PRESSED) {
                                     tbehavior.setAlpha((float)frame._canvas._alpha);
                                   } else if (id == MouseEvent.MOUSE_DRAGGED) {
                                     frame._canvas._alpha = tbehavior.getAlpha();
                                   }

                                   for(int k = 0; k < frame._ikMenuItem.length; k++) {
                                       String tag = frame._ikMenuName[k];
                                       if (frame._ikMenuItem[k].isSelected()) {
                                         tbehavior.addExtraLeafTransform(
                                             (Transform3D)leafTransTable.get(tag), (Vector3d)orgTransTable.get(tag));
                                       }
                                   }
                                }
                            } else if (id == MouseEvent.MOUSE_RELEASED) {
                                    // A release ends the grab whether or not a body was picked, so
                                    // the next press picks afresh.
                                    switchOn = false;
                                    if (_isUpdateBodySegment) {
                                        _isUpdateBodySegment = false;
                                        // the edit becomes the pose at the current time, keyed and redrawn as a 2D drag
                                        double time = frame.timeSlider.getActiveTime();
                                        // Every top body whose translation group is the grabbed
                                        // group stores its pose at the slider's active time.
                                        SegmentPointTop3D[] tops = frame.getTopPoints();
                                        for (int k = 0; k < tops.length; k++) {
                                            if (tops[k].getTranslationGroup() == bodyChosen) {
                                                tops[k].putPoseFrom3D(time);
                                            }
                                        }
                                        frame.timeSlider.setActiveTime(time, false);
                                    } else {
                                        System.err.println("not update segment.");
                                    }
                            }
                        }
                    }
                }
            }

            // A Java 3D behaviour wakes once per wakeupOn call, so this re-arm is what keeps the
            // handler running. It runs in every mode, including camera mode.
            wakeupOn(mouseCriterion);
        }
    }

    /**
     * addBranchGroup appends one rotate and one translate behaviour per body branch,
     * updateBranchGroup removes them, and itemStateChanged walks these lists to switch modes.
     */
    ArrayList _pickRotBehaviorList = new ArrayList();
    ArrayList _pickTransBehaviorList = new ArrayList();
    ArrayList _pickTrajBehaviorList = new ArrayList();

    CheckboxGroup _cbgControl = new CheckboxGroup();
    CheckboxGroup _cbgView = new CheckboxGroup();
    Checkbox    _cbJoint, _cbCamera, _cbIK, _cbTrans, _cbGTrans, _cbMotion;
    Checkbox    _cbParallel, _cbPerspective;
    /**
     * _tbgControl makes the six mode buttons mutually exclusive, and _tbgView does the same for
     * the two projection buttons.
     */
    ButtonGroup _tbgControl = new ButtonGroup();
    ButtonGroup _tbgView    = new ButtonGroup();
    JToggleButton  _tbJoint = new JointModeButton(this, "");
    JToggleButton  _tbCamera = new CameraModeButton(this, "");
    JToggleButton  _tbIK = new IKModeButton(this, "");
    JToggleButton  _tbTrans = new TranslateModeButton(this, "");
    JToggleButton  _tbGTrans = new DepthTranslateModeButton(this, "");
    JToggleButton  _tbFJoint = new FreeJointModeButton(this, "");
    JToggleButton  _tbParallel = new ParallelProjectionButton(this, "");
    JToggleButton  _tbPerspective = new PerspectiveProjectionButton(this, "");
    JToggleButton _tbPoint = new ShowPointButton(this, "");
    JToggleButton _tbStick = new ShowStickButton(this, "");
    JToggleButton _tbAxis = new WorldAxisButton(this, "");
    /**
     * Each toggle has an off icon and a selected icon, loaded when the frame is built. A missing
     * file gives an empty ImageIcon rather than an exception.
     */
    ImageIcon i_tbAxison = new ImageIcon(Environment.LORVOVIK_ICON+"jiku_on.png");
    ImageIcon i_tbAxisoff = new ImageIcon(Environment.LORVOVIK_ICON+"jiku_off.png");
    JToggleButton _tbXY = new GridXYButton(this, "");
    ImageIcon i_tbXYon = new ImageIcon(Environment.LORVOVIK_ICON+"grid_xy_on.png");
    ImageIcon i_tbXYoff = new ImageIcon(Environment.LORVOVIK_ICON+"grid_xy_off.png");
    JToggleButton _tbXZ = new GridXZButton(this, "");
    ImageIcon i_tbXZon = new ImageIcon(Environment.LORVOVIK_ICON+"grid_xz_on.png");
    ImageIcon i_tbXZoff = new ImageIcon(Environment.LORVOVIK_ICON+"grid_xz_off.png");
    JToggleButton _tbYZ = new GridYZButton(this, "");
    ImageIcon i_tbYZon = new ImageIcon(Environment.LORVOVIK_ICON+"grid_yz_on.png");
    ImageIcon i_tbYZoff = new ImageIcon(Environment.LORVOVIK_ICON+"grid_yz_off.png");
    JToggleButton _tbLocalAxis = new LocalAxisButton(this);
    ImageIcon i_tbLocalAxison = new ImageIcon(Environment.LORVOVIK_ICON+"jointbase_on.png");
    ImageIcon i_tbLocalAxisoff = new ImageIcon(Environment.LORVOVIK_ICON+"jointbase_off.png");
    JToggleButton _tbCoG = new CoGButton(this);
    ImageIcon i_tbCogon = new ImageIcon(Environment.LORVOVIK_ICON+"cog_on.png");
    ImageIcon i_tbCogoff = new ImageIcon(Environment.LORVOVIK_ICON+"cog_off.png");
    JToggleButton _tbHierarchy = new HierarchyButton(this);
    ImageIcon i_tbBoneon = new ImageIcon(Environment.LORVOVIK_ICON+"bone_on.png");
    ImageIcon i_tbBoneoff = new ImageIcon(Environment.LORVOVIK_ICON+"bone_off.png");


    JPanel _controlPanel;
    JPanel _canvasPanel;
    JToolBar _toolPanel;
    JToolBar _toolPanel_preview;
    Button  _setKeyFrameButton;

    /**
     * The front, left, right, top and centre buttons share their action objects with the camera
     * menu items, so a button and its menu entry run the same code.
     */
    JButton _origCameraButton = new OrigCameraButton(this);
    JButton _centerCameraButton = new CenterCameraButton(this, "");
    JButton _frontCameraButton = new FrontCameraButton(this);
    JButton _leftCameraButton = new LeftCameraButton(this);
    JButton _rightCameraButton = new RightCameraButton(this);
    JButton _topCameraButton = new TopCameraButton(this);

    /**
     * These toggles restrict joint rotation to one axis. Each item event on one of them toggles
     * the matching restriction on every pick rotate behaviour.
     */
    JToggleButton _restrictXButton = new RestrictXButton(this);
    JToggleButton _restrictYButton = new RestrictYButton(this);
    JToggleButton _restrictZButton = new RestrictZButton(this);
    ButtonGroup _tbgRestrict= new ButtonGroup();

    ImageIcon i_frontCameraoff = new ImageIcon(Environment.LORVOVIK_ICON+"camera_front_off.png");
    ImageIcon i_frontCameraon = new ImageIcon(Environment.LORVOVIK_ICON+"camera_front_on.png");
    ImageIcon i_leftCameraoff = new ImageIcon(Environment.LORVOVIK_ICON+"camera_left_off.png");
    ImageIcon i_leftCameraon = new ImageIcon(Environment.LORVOVIK_ICON+"camera_left_on.png");
    ImageIcon i_rightCameraoff = new ImageIcon(Environment.LORVOVIK_ICON+"camera_right_off.png");
    ImageIcon i_rightCameraon = new ImageIcon(Environment.LORVOVIK_ICON+"camera_right_on.png");
    ImageIcon i_topCameraoff = new ImageIcon(Environment.LORVOVIK_ICON+"camera_top_off.png");
    ImageIcon i_topCameraon = new ImageIcon(Environment.LORVOVIK_ICON+"camera_top_on.png");
    ImageIcon i_origCameraoff = new ImageIcon(Environment.LORVOVIK_ICON+"camera_center_off.png");
    ImageIcon i_origCameraon = new ImageIcon(Environment.LORVOVIK_ICON+"camera_center_on.png");
    ImageIcon i_centerCameraoff = new ImageIcon(Environment.LORVOVIK_ICON+"center_model_off.png");
    ImageIcon i_centerCameraon = new ImageIcon(Environment.LORVOVIK_ICON+"center_model_on.png");
    ImageIcon i_paralleloff = new ImageIcon(Environment.LORVOVIK_ICON+"heikou_off.png");
    ImageIcon i_parallelon = new ImageIcon(Environment.LORVOVIK_ICON+"heikou_on.png");
    ImageIcon i_persoff = new ImageIcon(Environment.LORVOVIK_ICON+"pers_off.png");
    ImageIcon i_person = new ImageIcon(Environment.LORVOVIK_ICON+"pers_on.png");
    ImageIcon i_cameraoff = new ImageIcon(Environment.LORVOVIK_ICON+"camera_off.png");
    ImageIcon i_cameraon = new ImageIcon(Environment.LORVOVIK_ICON+"camera_on.png");
    ImageIcon i_ikoff = new ImageIcon(Environment.LORVOVIK_ICON+"ik_off.png");
    ImageIcon i_ikon = new ImageIcon(Environment.LORVOVIK_ICON+"ik_on.png");
    ImageIcon i_jointoff = new ImageIcon(Environment.LORVOVIK_ICON+"joint_off.png");
    ImageIcon i_jointon = new ImageIcon(Environment.LORVOVIK_ICON+"joint_on.png");
    ImageIcon i_transoff = new ImageIcon(Environment.LORVOVIK_ICON+"trans_off.png");
    ImageIcon i_transon = new ImageIcon(Environment.LORVOVIK_ICON+"trans_on.png");
    ImageIcon i_gtransoff = new ImageIcon(Environment.LORVOVIK_ICON+"ztrans_off.png");
    ImageIcon i_gtranson = new ImageIcon(Environment.LORVOVIK_ICON+"ztrans_on.png");
    ImageIcon i_motionoff = new ImageIcon(Environment.LORVOVIK_ICON+"motion_off.png");
    ImageIcon i_motionon = new ImageIcon(Environment.LORVOVIK_ICON+"motion_on.png");
    ImageIcon i_stickoff = new ImageIcon(Environment.LORVOVIK_ICON+"stick_off.png");
    ImageIcon i_stickon = new ImageIcon(Environment.LORVOVIK_ICON+"stick_on.png");
    ImageIcon i_pointoff = new ImageIcon(Environment.LORVOVIK_ICON+"point_off.png");
    ImageIcon i_pointon = new ImageIcon(Environment.LORVOVIK_ICON+"point_on.png");
    ImageIcon i_xRestrict = new ImageIcon(Environment.LORVOVIK_ICON+"x.png");
    ImageIcon i_yRestrict = new ImageIcon(Environment.LORVOVIK_ICON+"y.png");
    ImageIcon i_zRestrict = new ImageIcon(Environment.LORVOVIK_ICON+"z.png");

    ImageIcon i_xRestricton = new ImageIcon(Environment.LORVOVIK_ICON+"x_on.png");
    ImageIcon i_yRestricton = new ImageIcon(Environment.LORVOVIK_ICON+"y_on.png");
    ImageIcon i_zRestricton = new ImageIcon(Environment.LORVOVIK_ICON+"z_on.png");
    ImageIcon i_superjointoff = new ImageIcon(Environment.LORVOVIK_ICON+"superjoint_off.png");
    ImageIcon i_superjointon = new ImageIcon(Environment.LORVOVIK_ICON+"superjoint_on.png");

    JCheckBoxMenuItem replBodyMenuItem;
    JMenu _ikMenu;
    /**
     * These three are parallel arrays indexed together; addBranchGroup empties them and resets
     * each to length zero.
     */
    JCheckBoxMenuItem[] _ikMenuItem;
    String[] _ikMenuName;
    String[] _ikMenuRealName;

    /**
     * Created in createSceneGraph, so any scheduling or influencing bounds set before that call
     * would receive null.
     */
    BoundingSphere _bounds;

    BranchGroup behaviorBranch;
    Transform3D sceneTransform;
    TransformGroup sceneTransformGroup;

    /**
     * Root of the editable scene: background, lights, behaviours, the body branch, grids and the
     * floor all hang here. The constructor makes it live inside orderedGroup, so its capabilities
     * must be set before addBranchGraph.
     */
    BranchGroup _sceneBranchGroup;
    public BranchGroup getSceneBranchGroup() { return _sceneBranchGroup; }

    /**
     * An OrderedGroup renders its children in index order. The scene group is its only child.
     */
    OrderedGroup orderedGroup = new OrderedGroup();
    
    BranchGroup rootBranchGroup = new BranchGroup();

    Transform3D lightTransform1;
    Transform3D lightTransform2;
    TransformGroup light1TransformGroup;
    TransformGroup light2TransformGroup;
    int duration = 5000;
    Alpha animAlpha;
    Transform3D yAxis;
    boolean animationOn = true;
    /**
     * pointOn and stickOn flip on every item event from their buttons, selection and deselection
     * alike. They therefore track the button state as long as both start false, which they do.
     */
    boolean pointOn = false;
    boolean stickOn = false;
    /**
     * Mirrors whether the axis triad's Switch shows its children; it changes only through
     * setAxisButton.
     */
    boolean axisOn = false;

    Background _bgNode;

    /**
     * The current body graph. createSegmentPoint3D hangs the per-body 3D objects under it, so it
     * must be the graph inside the live body branch.
     */
    BranchGroup _bodyGraph;

    SimpleUniverse _universe;

    /**
     * Holds the last transform written to the view platform. The camera actions replace it, and
     * the projection actions first refresh it from the platform, because the mouse behaviours
     * change the platform without touching this field.
     */
    Transform3D _viewTransform;

    /**
     * The view platform's transform group, fetched again by every updateViewTransformGroup call.
     * All the camera behaviours write it.
     */
    TransformGroup _viewTransformGroup;

    BranchGroup _viewChild = new BranchGroup();

    /**
     * Each grid plane is built once. The world-plane actions add and remove these same
     * BranchGroups from the scene.
     */
    BranchGroup XYPlane = new Axis( 1 ).getBranchGroup();

    BranchGroup XZPlane = new Axis( 0 ).getBranchGroup();

    BranchGroup YZPlane = new Axis( 2 ).getBranchGroup();

    /**
     * Gives one menu slot per entry that charMenuInit puts in charBodyTable. The two counts must
     * match, or the loop in charMenuInit runs past the array.
     */
    private final int charMenuItemNum = 7; 
    /**
     * Maps each localised menu label to the character id passed to changeCharacter.
     */
    private Hashtable charBodyTable = new Hashtable();
    private JCheckBoxMenuItem[] charMenuItem = new JCheckBoxMenuItem[charMenuItemNum];
    private JMenu charMenu;

    /**
     * Pivot transform handed to the rotate and translate camera behaviours through setTrans. It
     * starts at identity, and CameraCenterAction writes the first body's transform into it.
     */
    private TransformGroup centerOfCameraRotate;

    private static final double __NEAREST__ = 0.5;
    public static final double __COEF_PARALLEL__ = 6.0;

    JPanel myPanel = new JPanel();

    /**
     * The order of steps matters here. createSceneGraph must run before any behaviour takes
     * _bounds, and updateViewTransformGroup must run before any behaviour or addBranchGroup takes
     * _viewTransformGroup. Every capability and child must also be in place before addBranchGraph
     * makes the tree live, because Java 3D then refuses capability changes.
     */
    public Frame3D() {
        super(Resources.t.getString("name_frame3d"));

        Utils.kassert(self == null);
        self = this;

        BufferedImage image = null;
        // A missing or unreadable icon file only prints a stack trace, and the frame keeps its
        // default icon.
        try { 
                File file = new File(Environment.LORVOVIK_ICON + "lorvovik.png");
                image = ImageIO.read(file);
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (image != null) {
            setIconImage(image);
        }

        // Everything goes into myPanel rather than straight into the content pane, because
        // myPanel's action and input maps carry the keyboard shortcuts.
        Container container = this.getContentPane();
        container.add(myPanel);

        container = myPanel;
        container.setLayout(new BorderLayout());

        _canvasPanel  = new JPanel();
        _controlPanel = new JPanel();
        _toolPanel    = new JToolBar();
        Box toolbarContainer = new Box(BoxLayout.Y_AXIS);

        // SimpleUniverse's preferred configuration is a GraphicsConfiguration that a Canvas3D can
        // render to.
        GraphicsConfiguration config =
                SimpleUniverse.getPreferredConfiguration();
        _canvas = new GCanvas3D(this, config, this);
        _canvasPanel.add(_canvas);
        container.add(_canvasPanel, BorderLayout.CENTER);

        createToolPanel_up(_toolPanel);
        createToolPanel_down(_toolPanel);
        toolbarContainer.add(_toolPanel);

        _toolPanel_preview = new JToolBar();
        _toolPanel_preview.setLayout(new FlowLayout(FlowLayout.LEFT,2,2));

		container.add(toolbarContainer, BorderLayout.NORTH);

		// SimpleUniverse creates the locale, view platform, view and viewer for _canvas.
		// setNominalViewingTransform backs the platform away from the origin;
		// updateViewTransformGroup replaces that transform a few lines below.
		_universe = new SimpleUniverse(_canvas);

        _universe.getViewingPlatform().setNominalViewingTransform();

        // Clip distances are measured from the virtual eye, so geometry nearer than 0.5 units or
        // farther than 10000 units is cut away.
        _universe.getViewer().getView().setFrontClipPolicy(View.VIRTUAL_EYE);
        _universe.getViewer().getView().setFrontClipDistance(0.5);
        _universe.getViewer().getView().setBackClipPolicy(View.VIRTUAL_EYE);
        _universe.getViewer().getView().setBackClipDistance(10000.0);

		// With an explicit policy the view uses the fixed screen scale 0.1 instead of a scale
		// derived from the physical screen size.
		_universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
		_universe.getViewer().getView().setScreenScale(0.1);

        // The starting camera sits 5 units back along +Z and 0.3 units up, looking down -Z.
        _viewTransform = new Transform3D();
        _viewTransform.setTranslation(new Vector3d(0.0,0.3,5.0));

        _sceneBranchGroup = createSceneGraph();
        // Detach and child read, write and extend let the grid actions, updateBranchGroup,
        // addBranchGroup and SimpleFloor change children after the tree is live.
        _sceneBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        _sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        _sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        _sceneBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
        orderedGroup.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_WRITE);

		updateViewTransformGroup(_viewTransform);

        // Read and write are allowed so the pivot can be changed while live. It starts at
        // identity, so camera rotation pivots about the origin until CameraCenterAction moves it.
        centerOfCameraRotate = new TransformGroup();
        centerOfCameraRotate.setCapability(
            TransformGroup.ALLOW_TRANSFORM_READ);
        centerOfCameraRotate.setCapability(
            TransformGroup.ALLOW_TRANSFORM_WRITE);

        Appearance appearance = new Appearance();
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(1.0f,0.0f,0.0f));
        appearance.setColoringAttributes(ca);

        // The camera behaviours start switched on and share _viewTransformGroup; rotate and
        // translate also receive centerOfCameraRotate as their pivot.
        _rotBehavior = new GMouseRotate();
        _rotBehavior.setTransformGroup(_viewTransformGroup);
        _rotBehavior.setSchedulingBounds(_bounds);
        _rotBehavior.switchOn();
        _rotBehavior.setFrame3D(this);
        _rotBehavior.setTrans(centerOfCameraRotate);
        _sceneBranchGroup.addChild(_rotBehavior);

        _transBehavior = new GMouseTranslate(GMouseTranslate.INVERT_INPUT);
        _transBehavior.setTransformGroup(_viewTransformGroup);
        _transBehavior.setSchedulingBounds(_bounds);
        _transBehavior.switchOn();
        _transBehavior.setFrame3D(this);
        _transBehavior.setTrans(centerOfCameraRotate);
        _sceneBranchGroup.addChild(_transBehavior);

        _zoomBehavior = new GMouseZoom(GMouseZoom.INVERT_INPUT);
        _zoomBehavior.setTransformGroup(_viewTransformGroup);
        _zoomBehavior.setSchedulingBounds(_bounds);
        _zoomBehavior.switchOn();
        _zoomBehavior.setFrame3D(this);
        _sceneBranchGroup.addChild(_zoomBehavior);


        _keyBehavior = new KeyBehavior(_viewTransformGroup, this);
        _sceneBranchGroup.addChild(_keyBehavior);
        _keyBehavior.setSchedulingBounds(_bounds);

        // The free-rotate pick behaviour covers the whole scene; itemStateChanged leaves it on
        // only in free-joint mode.
        _pickFreeRotBehavior = new PickFreeRotateBehavior(_canvas, _sceneBranchGroup);
        _pickFreeRotBehavior.setFrame3D(this);
        _sceneBranchGroup.addChild(_pickFreeRotBehavior);
        _pickFreeRotBehavior.setSchedulingBounds(_bounds);
        // Starts with an empty body graph, so _bodyGraph and the pick behaviours exist before any
        // body is loaded. createSegmentPoint3D later hangs the bodies under it.
        addBranchGroup(new BranchGroup());

        // _viewChild hangs under the view platform's transform and may report its local-to-world
        // transform after it goes live.
        _viewChild.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
		_viewTransformGroup.addChild(_viewChild);
		// addAxis installs the triad as platform geometry, so it needs _universe, which exists by
		// now.
		addAxis();

        MouseHandler handler = new MouseHandler(this, _canvas, _sceneBranchGroup, _viewTransformGroup);
        _sceneBranchGroup.addChild(handler);
        handler.setSchedulingBounds(_bounds);
        rootBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        orderedGroup.addChild(_sceneBranchGroup);
        rootBranchGroup.addChild(orderedGroup);
        // Makes the whole tree live. From here on, nodes can be changed only through the
        // capabilities set above.
        _universe.addBranchGraph(rootBranchGroup);

        helpExplore = new HelpExplore(this, urlHelpHtml);



        // Heavyweight popups let the menus draw over the heavyweight Canvas3D instead of being
        // hidden behind it.
        JPopupMenu.setDefaultLightWeightPopupEnabled( false );
        setMenuBar();

        // The shortcuts name actions that setMenuBar has just registered in the action map, so
        // this call must come after it.
        enableAllAccelerators();

        // Each of these setSelected calls that changes a button fires its item listener. The XZ
        // grid is added, perspective projection is set, camera mode switches its behaviours on,
        // and X restriction is toggled on every rotate behaviour. The CoG action loops over the
        // still-empty body array, so createSegmentPoint3D below applies the toggles through
        // updateDisplayStatus. LocalAxis and Hierarchy are already false, so they fire nothing.
        _tbXZ.setSelected(true);
        _tbPerspective.setSelected(true);
        _tbCamera.setSelected(true);
        _tbCoG.setSelected(true);
        _tbLocalAxis.setSelected(false);
        _tbHierarchy.setSelected(false);
        _restrictXButton.setSelected(true);

        addComponentListener( this );
        addWindowListener(this);

		this.createSegmentPoint3D();

        // The floor is added to the scene hidden, and WorldFloorAction shows it on demand.
        simpleFloor = new SimpleFloor(_sceneBranchGroup);

    }

    /**
     * Builds the menu bar and registers each action under its actionName in myPanel's action map,
     * where the shortcuts from enableAllAccelerators find them. The same action objects serve the
     * toolbar buttons. Menu items for toggles only flip their button, and the button's item event
     * does the work, so menu and toolbar stay in step.
     */
    void setMenuBar() {

		JMenuBar menuBar = new JMenuBar();


        setJMenuBar(menuBar);
		ActionMap ap = myPanel.getActionMap();

		JMenu viewMenu = new JMenu(Resources.t.getString("menu_view"));
        menuBar.add(viewMenu);
		
        JMenu cameraMenu = new JMenu(Resources.t.getString("menu_camera"));
        viewMenu.add(cameraMenu);

		JMenuItem frontMenuItem = new JMenuItem();
        frontMenuItem.setText(Resources.t.getString("tooltip_camera_front"));
        frontMenuItem.addActionListener( cameraFrontAction );
        cameraMenu.add(frontMenuItem);
		ap.put(CameraFrontAction.actionName, cameraFrontAction);

		JMenuItem leftMenuItem = new JMenuItem();
        leftMenuItem.setText(Resources.t.getString("tooltip_camera_left"));
        leftMenuItem.addActionListener( cameraLeftAction );
        cameraMenu.add(leftMenuItem);
		ap.put(CameraLeftAction.actionName, cameraLeftAction);

		JMenuItem rightMenuItem = new JMenuItem();
        rightMenuItem.setText(Resources.t.getString("tooltip_camera_right"));
        rightMenuItem.addActionListener( cameraRightAction );
        cameraMenu.add(rightMenuItem);
		ap.put(CameraRightAction.actionName, cameraRightAction);

		JMenuItem topMenuItem = new JMenuItem();
        topMenuItem.setText(Resources.t.getString("tooltip_camera_top"));
        topMenuItem.addActionListener( cameraTopAction );
        cameraMenu.add(topMenuItem);
		ap.put(CameraTopAction.actionName, cameraTopAction);

		JMenuItem centerMenuItem = new JMenuItem();
        centerMenuItem.setText(Resources.t.getString("tooltip_camera_center"));
        centerMenuItem.addActionListener( cameraCenterAction );
        cameraMenu.add(centerMenuItem);
		ap.put(CameraCenterAction.actionName, cameraCenterAction);

        cameraMenu.addSeparator();

		JMenuItem camParallelMenuItem = new JMenuItem();
        camParallelMenuItem.setText(Resources.t.getString("tooltip_proj_parallel"));
        camParallelMenuItem.addActionListener( cameraParallelAction );
        cameraMenu.add(camParallelMenuItem);
		ap.put(CameraParallelAction.actionName, cameraParallelAction);

		JMenuItem camPerspectiveMenuItem = new JMenuItem();
        camPerspectiveMenuItem.setText(Resources.t.getString("tooltip_proj_perspective"));
        camPerspectiveMenuItem.addActionListener( cameraPerspectiveAction );
        cameraMenu.add(camPerspectiveMenuItem);
		ap.put(CameraPerspectiveAction.actionName, cameraPerspectiveAction);

        viewMenu.addSeparator();

        // worldAxisMenuItem is a field rather than a local because the projection actions enable
        // and disable it together with the axis button.
        worldAxisMenuItem.setText(Resources.t.getString("tooltip_show_axis"));
        worldAxisMenuItem.addActionListener( worldAxisAction );
        viewMenu.add(worldAxisMenuItem);
		ap.put(CameraPerspectiveAction.actionName, worldAxisAction);

		JMenu worldMenu = new JMenu(Resources.t.getString("menu_world"));
        viewMenu.add(worldMenu);

		JMenuItem worldXYMenuItem = new JMenuItem();
        worldXYMenuItem.setText(Resources.t.getString("tooltip_show_xy"));
        worldXYMenuItem.addActionListener( worldXYAction );
        worldMenu.add(worldXYMenuItem);
		ap.put(WorldXYAction.actionName, worldXYAction);

		JMenuItem worldXZMenuItem = new JMenuItem();
        worldXZMenuItem.setText(Resources.t.getString("tooltip_show_xz"));
        worldXZMenuItem.addActionListener( worldXZAction );
        worldMenu.add(worldXZMenuItem);
		ap.put(WorldXZAction.actionName, worldXZAction);

		JMenuItem worldYZMenuItem = new JMenuItem();
        worldYZMenuItem.setText(Resources.t.getString("tooltip_show_yz"));
        worldYZMenuItem.addActionListener( worldYZAction );
        worldMenu.add(worldYZMenuItem);
		ap.put(WorldYZAction.actionName, worldYZAction);

        // The floor item is a check box with an item listener, so a click and the Ctrl+F toggle
        // both reach WorldFloorAction.itemStateChanged.
        floorMenuItem.setText(Resources.t.getString("menuitem_switchFloor"));
        floorMenuItem.addItemListener( worldFloorAction );
        viewMenu.add(floorMenuItem);
		ap.put(WorldFloorAction.actionName, worldFloorAction);

		viewMenu.addSeparator();

        JMenuItem bodyBoneMenuItem = new JMenuItem();
        bodyBoneMenuItem.setText(Resources.t.getString("menuitem_switchBone"));
        bodyBoneMenuItem.addActionListener(bodyBoneAction);
        viewMenu.add(bodyBoneMenuItem);
		ap.put(BodyBoneAction.actionName, bodyBoneAction);

        JMenuItem bodySegAxisMenuItem = new JMenuItem();
        bodySegAxisMenuItem.setText(Resources.t.getString("menuitem_switchaxis"));
        bodySegAxisMenuItem.addActionListener(bodySegAxisAction);
        viewMenu.add(bodySegAxisMenuItem);
		ap.put(BodySegAxisAction.actionName, bodySegAxisAction);

        JMenuItem bodyCogMenuItem = new JMenuItem();
        bodyCogMenuItem.setText(Resources.t.getString("menuitem_switchCog"));
        bodyCogMenuItem.addActionListener(bodyCogAction);
        viewMenu.add(bodyCogMenuItem);
		ap.put(BodyCogAction.actionName, bodyCogAction);


		JMenu helpMenu = new JMenu(Resources.t.getString("menu_help"));

		JMenuItem helpMenuItem = new JMenuItem(Resources.t.getString("menuitem_onlinehelp"));
		helpMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				helpExplore.show();
			}
		});
		helpMenu.add(helpMenuItem);

		menuBar.add(helpMenu);




        // Reinstalls the action map filled above.
        myPanel.setActionMap(ap);

        JMenu fileMenu = new JMenu(Resources.t.getString("menu_file"));

        // Movie output is handed to bodyTrajManipulatePanel; in demo mode the item is disabled.
        JMenuItem fileMenuItem = new JMenuItem(Resources.t.getString("menuitem_outputmovie"));
        fileMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
           saveMovie_actionPerformed(e);
          }
        });
        fileMenu.add(fileMenuItem);
        if (Environment.demo) {
          fileMenuItem.setEnabled(false);
        }

        _ikMenu = new JMenu(Resources.t.getString("menu_ik"));
        // The IK menu is visible unless the extra switch is on in normal mode, the same rule
        // createToolPanel_up applies to the joint and IK buttons.
        if (!Environment.extraON || Environment.mode != Environment.NORMAL_MODE) {
          _ikMenu.setVisible(true);
        } else {
          _ikMenu.setVisible(false);
        }

        charMenu = new JMenu(Resources.t.getString("menu_character"));
        charMenuInit ();

        // The listener only reads the check state; getBodyState is how other code reads it.
        replBodyMenuItem = new JCheckBoxMenuItem(Resources.t.getString("menuitem_switchbody"));
        replBodyMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            replBodyMenuItem.getState();
          }
        });
    }

    /**
     * Ctrl+Q centres the camera, Ctrl+F shows or hides the floor, Ctrl+B toggles bones, Ctrl+A
     * toggles segment axes and Ctrl+G toggles the centre of gravity. The bindings go into the
     * panel's default input map, which is then also installed as its ancestor-of-focused map, so
     * the keys work while a child of the panel has focus.
     */
    public void enableAllAccelerators() {
		InputMap ip = myPanel.getInputMap();

        ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK), CameraCenterAction.actionName);

        ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), WorldFloorAction.actionName);
        ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK), BodyBoneAction.actionName);
        ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), BodySegAxisAction.actionName);
        ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK), BodyCogAction.actionName);

        ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), WorldFloorAction.actionName);

		myPanel.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, ip);
    }

    /**
     * Clears the input map that enableAllAccelerators filled and installed, removing every
     * shortcut until enableAllAccelerators runs again.
     */
    public void disableAllAccelerators() {
		InputMap ip = myPanel.getInputMap();

		ip.clear();

		myPanel.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, ip);
    }


	/**
	 * Builds one check item per table entry in the table's key order, whatever that is, and groups
	 * the items so only one character is checked. Each item's action command is the character id
	 * sent to changeCharacter. Two equal localised labels would collapse into one table entry and
	 * leave a slot of charMenuItem null.
	 */
	void charMenuInit(){
        charBodyTable.put(Resources.t.getString("char_human_male"), "human(male)");
        charBodyTable.put(Resources.t.getString("char_human_finemale"), "human(finemale)");
        charBodyTable.put(Resources.t.getString("char_human_middleagingfemale"), "human(middleagingfemale)");
        charBodyTable.put(Resources.t.getString("char_human_finefemale"), "human(finefemale)");
        charBodyTable.put(Resources.t.getString("char_human_skelton"), "human(skelton)");
        charBodyTable.put(Resources.t.getString("char_human_girl"), "human(female)");
        charBodyTable.put(Resources.t.getString("char_human_kei"), "human(kei)");

        Enumeration enumerate = charBodyTable.keys();
        ButtonGroup grp = new ButtonGroup();
        int count = 0;
        while(enumerate.hasMoreElements()){
          String str = (String)enumerate.nextElement();
          charMenuItem[count] = new JCheckBoxMenuItem(str, false);
          charMenuItem[count].setActionCommand((String)charBodyTable.get(str));
          charMenuItem[count].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              bodyTrajManipulatePanel.changeCharacter(e.getActionCommand());
            }
          });
          grp.add(charMenuItem[count]);
          count++;
        }

        // Ids in the order the menu shows them. The nested loop below adds each item once, at its
        // id's place in this list.
        String[] menuOrder = {"human(male)","human(finemale)","human(middleagingfemale)","human(finefemale)","human(skelton)", "human(female)", "human(kei)"};

        // add the items to the menu in a fixed order, independent of the table's key order
        for(int i=0;i<menuOrder.length;i++){
          for( int j=0;j<count;j++){
             if(charMenuItem[j].getActionCommand().equals(menuOrder[i]))
               charMenu.add(charMenuItem[j]);
          }
        }
	}

    /**
     * Uses the base character from OptionParameters. When there are no options the id is empty,
     * and no menu item is checked unless an entry's id is empty too.
     */
    public void setCharMenu() {
        OptionParameters op = OptionParameters.getInstance();

        String defaultChar = "";

        if ( op != null ) {

          defaultChar = op.getBaseCharacter();

        }

        setCharMenu( defaultChar );

    }

	/**
	 * Enumerates the keys in the same order charMenuInit did, so count lines up with the item made
	 * for each key as long as the table is unchanged. setState selects the item without firing an
	 * action event, so the character is changed explicitly. An id that matches no entry changes
	 * nothing.
	 */
	public void setCharMenu( String defaultChar ) {

        Enumeration enumerate = charBodyTable.keys();
        int count = 0;
        while(enumerate.hasMoreElements()){
          String str = (String)enumerate.nextElement();
          if ( ((String)charBodyTable.get(str)).equals(defaultChar)) {
            charMenuItem[count].setState(true);
	       	bodyTrajManipulatePanel.changeCharacter(defaultChar);
          }
          count++;
        }


	}

    /**
     * Swaps the body graph only if _bodyGraph is found at an index above 0 inside bodyBranchGroup;
     * otherwise nothing changes. The old wrapper's behaviours are read from the detached group and
     * dropped from the lists, then addBranchGroup builds a new wrapper with new behaviours around
     * graph.
     */
    void updateBranchGroup(BranchGroup graph) {
        int pos = 0;
        if ((pos = getChildIndex(bodyBranchGroup, _bodyGraph)) > 0) {
            bodyBranchGroup.removeChild(pos);
            // the old branch goes, with its pick behaviours (children 0 and 1, as addBranchGroup adds them)
            _sceneBranchGroup.removeChild(bodyBranchGroup);
            _pickRotBehaviorList.remove(bodyBranchGroup.getChild(0));
            _pickTransBehaviorList.remove(bodyBranchGroup.getChild(1));
            addBranchGroup(graph);
        }
    }

    /**
     * Makes graph the current body graph and wraps it in a new group together with a fresh pick
     * rotate and pick translate behaviour. Both are appended to the behaviour lists. The wrapper
     * is then added to the scene, which is live except during construction, hence the
     * capabilities.
     */
    void addBranchGroup(BranchGroup graph) {
        Transform3D trans3d = new Transform3D();
        trans3d.setTranslation(new Vector3d(0.0, 0.0, 0.0));
        _bodyGraph = graph;
        _bodyGraph.setCapability(BranchGroup.ALLOW_DETACH);
        _bodyGraph.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        _bodyGraph.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        _bodyGraph.setCapability(BranchGroup.ALLOW_CHILDREN_READ);


        Color3f emissiveColor = new Color3f( 0.0f, 0.0f, 0.0f );
        Color3f specularColor = new Color3f( 1.0f, 1.0f, 1.0f );
        Color3f bodyColor = new Color3f(0.1f,0.1f,0.9f);
        Material material = new Material(
                            bodyColor,
                            emissiveColor,
                            bodyColor,
                            specularColor,
                            100.0f);
        Appearance appearance = new Appearance();
        material.setLightingEnable(true);
        appearance.setMaterial(material);

        bodyBranchGroup = new BranchGroup();
        bodyBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bodyBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        bodyBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bodyBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);

        PickRotateBehavior pickRotBehavior;
        pickRotBehavior = new PickRotateBehavior(_canvas, bodyBranchGroup,_viewTransformGroup);
        pickRotBehavior.setFrame3D(this);
        pickRotBehavior.setSchedulingBounds(_bounds);
        pickRotBehavior.switchOff();
        bodyBranchGroup.addChild(pickRotBehavior);
        _pickRotBehaviorList.add(pickRotBehavior);

        PickTranslateBehavior pickTransBehavior;
        pickTransBehavior = new PickTranslateBehavior(_canvas, bodyBranchGroup,_viewTransformGroup);
        pickTransBehavior.setFrame3D(this);
        pickTransBehavior.setSchedulingBounds(_bounds);
        pickTransBehavior.switchOff();
        bodyBranchGroup.addChild(pickTransBehavior);
        _pickTransBehaviorList.add(pickTransBehavior);

        // Old IK menu items are taken out of the menu, this frame stops listening to them, and
        // their slots are cleared before the arrays are replaced.
        if (_ikMenuItem != null) {
          int sz = _ikMenuItem.length;
          for (int i = 0; i < sz; i++) {
            _ikMenu.remove(_ikMenuItem[i]);
            _ikMenuItem[i].removeItemListener(this);
            _ikMenuItem[i] = null;
          }
        }
        if (_ikMenuName != null) {
          int sz = _ikMenuName.length;
          for (int i = 0; i < sz; i++) {
            _ikMenuName[i] = null;
          }
        }
        if (_ikMenuRealName != null) {
          int sz = _ikMenuRealName.length;
          for (int i = 0; i < sz; i++) {
            _ikMenuRealName[i] = null;
          }
        }

        // With count at 0 the IK arrays are empty, so MouseHandler adds no extra leaf transforms.
        int count = 0;
        _ikMenuItem = new JCheckBoxMenuItem[count];
        _ikMenuName = new String[count];
        _ikMenuRealName = new String[count];

          // The new behaviours follow the mode already selected, so a body loaded mid-session can
          // be edited at once. In camera and free-joint modes both stay off, as switched above.
          if (_tbTrans.isSelected()) {
            pickTransBehavior.switchOn();
            pickTransBehavior.translationOn();
            pickTransBehavior.ztranslationOff();
          } else if (_tbGTrans.isSelected()) {
            pickTransBehavior.switchOn();
            pickTransBehavior.translationOn();
            pickTransBehavior.ztranslationOn();
          } else if (_tbIK.isSelected()) {
            pickTransBehavior.switchOn();
            pickTransBehavior.translationOff();
            pickTransBehavior.ztranslationOff();
          } else if (_tbJoint.isSelected()) {
            pickRotBehavior.switchOn();
            pickTransBehavior.switchOff();
            pickTransBehavior.ztranslationOff();
          }
        // The body graph goes in after the two behaviours, so it sits at child index 2, the
        // position updateBranchGroup looks for.
        bodyBranchGroup.addChild(_bodyGraph);
        _sceneBranchGroup.addChild(bodyBranchGroup);

    }


    /**
     * Fills the upper toolbar with the camera view buttons, the six mode toggles and the
     * axis-restriction toggles.
     */
    private void createToolPanel_up(JToolBar p){
        p.setLayout(new FlowLayout(FlowLayout.LEFT,2,2));

        _frontCameraButton.addActionListener(cameraFrontAction);
        _leftCameraButton.addActionListener(cameraLeftAction);
        _rightCameraButton.addActionListener(cameraRightAction);
        _topCameraButton.addActionListener(cameraTopAction);

        // The restriction buttons report to itemStateChanged, which toggles the restriction on
        // each rotate behaviour.
        _restrictXButton.addItemListener(this);
        _restrictYButton.addItemListener(this);
        _restrictZButton.addItemListener(this);
        _restrictXButton.setIcon(i_xRestrict);
        _restrictXButton.setSelectedIcon(i_xRestricton);
        _restrictXButton.setPreferredSize(new Dimension(32, 32));
        _restrictXButton.setToolTipText(Resources.t.getString("tooltip_xjoint"));

        _restrictYButton.setIcon(i_yRestrict);
        _restrictYButton.setSelectedIcon(i_yRestricton);
        _restrictYButton.setPreferredSize(new Dimension(32, 32));
        _restrictYButton.setToolTipText(Resources.t.getString("tooltip_yjoint"));

        _restrictZButton.setIcon(i_zRestrict);
        _restrictZButton.setSelectedIcon(i_zRestricton);
        _restrictZButton.setPreferredSize(new Dimension(32, 32));
        _restrictZButton.setToolTipText(Resources.t.getString("tooltip_zjoint"));


        _frontCameraButton.setIcon(i_frontCameraoff);
        _frontCameraButton.setPressedIcon(i_frontCameraon);
        _frontCameraButton.setPreferredSize(new Dimension(32, 32));
        _frontCameraButton.setToolTipText(Resources.t.getString("tooltip_camera_front"));

        _leftCameraButton.setIcon(i_leftCameraoff);
        _leftCameraButton.setPressedIcon(i_leftCameraon);
        _leftCameraButton.setPreferredSize(new Dimension(32, 32));
        _leftCameraButton.setToolTipText(Resources.t.getString("tooltip_camera_left"));

        _rightCameraButton.setIcon(i_rightCameraoff);
        _rightCameraButton.setPressedIcon(i_rightCameraon);
        _rightCameraButton.setPreferredSize(new Dimension(32, 32));
        _rightCameraButton.setToolTipText(Resources.t.getString("tooltip_camera_right"));

        _topCameraButton.setIcon(i_topCameraoff);
        _topCameraButton.setPressedIcon(i_topCameraon);
        _topCameraButton.setPreferredSize(new Dimension(32, 32));
        _topCameraButton.setToolTipText(Resources.t.getString("tooltip_camera_top"));


        _centerCameraButton.addActionListener(cameraCenterAction);
        _centerCameraButton.setIcon(i_centerCameraoff);
        _centerCameraButton.setPressedIcon(i_centerCameraon);
        _centerCameraButton.setPreferredSize(new Dimension(32, 32));
        _centerCameraButton.setToolTipText(Resources.t.getString("tooltip_camera_center"));


        Dimension sepsize = new Dimension(10, 32);

        p.add(_frontCameraButton);
        p.add(_leftCameraButton);
        p.add(_rightCameraButton);
        p.add(_topCameraButton);
        p.add(_centerCameraButton);

        _tbPoint.addItemListener(this);
        _tbStick.addItemListener(this);

        _tbPoint.setToolTipText(Resources.t.getString("tooltip_show_joint"));
        _tbStick.setToolTipText(Resources.t.getString("tooltip_show_stick"));
        _tbPoint.setIcon(i_pointoff);
        _tbPoint.setSelectedIcon(i_pointon);
        _tbPoint.setPreferredSize(new Dimension(32, 32));
        _tbStick.setIcon(i_stickoff);
        _tbStick.setSelectedIcon(i_stickon);
        _tbStick.setPreferredSize(new Dimension(32, 32));

        _tbCamera.addItemListener(this);
        _tbJoint.addItemListener(this);
        _tbIK.addItemListener(this);
        _tbTrans.addItemListener(this);
        _tbGTrans.addItemListener(this);
        _tbFJoint.addItemListener(this);

        // Grouping makes the mode buttons exclusive: selecting one deselects the previous one, and
        // both fire item events.
        _tbgControl.add(_tbCamera);
        _tbgControl.add(_tbJoint);
        _tbgControl.add(_tbIK);
        _tbgControl.add(_tbTrans);
        _tbgControl.add(_tbGTrans);
        _tbgControl.add(_tbFJoint);

        _tbCamera.setIcon(i_cameraoff);
        _tbCamera.setSelectedIcon(i_cameraon); 
        _tbCamera.setToolTipText(Resources.t.getString("tooltip_change_view"));
        _tbCamera.setPreferredSize(new Dimension(32, 32));

        _tbJoint.setIcon(i_jointoff);
        _tbJoint.setSelectedIcon(i_jointon); 
        _tbJoint.setToolTipText(Resources.t.getString("tooltip_change_joint"));
        _tbJoint.setPreferredSize(new Dimension(32, 32));

        _tbIK.setIcon(i_ikoff);
        _tbIK.setSelectedIcon(i_ikon); 
        _tbIK.setToolTipText(Resources.t.getString("tooltip_change_ik"));
        _tbIK.setPreferredSize(new Dimension(32, 32));

        _tbTrans.setIcon(i_transoff);
        _tbTrans.setSelectedIcon(i_transon); 
        _tbTrans.setToolTipText(Resources.t.getString("tooltip_translation"));
        _tbTrans.setPreferredSize(new Dimension(32, 32));

        _tbGTrans.setIcon(i_gtransoff);
        _tbGTrans.setSelectedIcon(i_gtranson); 
        _tbGTrans.setToolTipText(Resources.t.getString("tooltip_depth"));
        _tbGTrans.setPreferredSize(new Dimension(32, 32));

        _tbFJoint.setIcon(i_superjointoff);
        _tbFJoint.setSelectedIcon(i_superjointon); 
        _tbFJoint.setToolTipText(Resources.t.getString("tooltip_fjoint"));
        _tbFJoint.setPreferredSize(new Dimension(32, 32));

        p.addSeparator(sepsize);
        p.add(_tbCamera);
        p.add(_tbJoint);
        p.add(_tbFJoint);
        p.add(_tbTrans);
        p.add(_tbGTrans);
        p.add(_tbIK);
        p.add(_restrictXButton);
        p.add(_restrictYButton);
        p.add(_restrictZButton);

        // With the extra switch on in normal mode, the joint, free-joint, IK and restriction
        // controls are hidden; changeNormalExtraMode changes this later.
        if (Environment.extraON && Environment.mode == Environment.NORMAL_MODE) {
          _tbIK.setVisible(false);
          _tbFJoint.setVisible(false);
          _tbJoint.setVisible(false);

          _restrictXButton.setVisible( false );
          _restrictYButton.setVisible( false );
          _restrictZButton.setVisible( false );
        } else {

          _tbIK.setVisible(true);
          _tbFJoint.setVisible(true);
          _tbJoint.setVisible(true);
          _restrictXButton.setVisible( true );
          _restrictYButton.setVisible( true );
          _restrictZButton.setVisible( true );
        }
    }

    /**
     * Fills the lower part of the toolbar with the projection toggles, the grid and axis toggles,
     * and the body display toggles.
     */
    private void createToolPanel_down(JToolBar p){
        p.setLayout(new FlowLayout(FlowLayout.LEFT,2,2));

        // The projection listeners ignore the event's state. When the group moves the selection,
        // the old button's deselect runs its listener first and the new button's select runs last,
        // so the new projection is the one left in force.
        _tbParallel.addItemListener(cameraParallelAction);
        _tbPerspective.addItemListener(cameraPerspectiveAction);

        _tbParallel.setIcon(i_paralleloff);
        _tbParallel.setSelectedIcon(i_parallelon);
        _tbParallel.setToolTipText(Resources.t.getString("tooltip_proj_parallel"));
        _tbParallel.setPreferredSize(new Dimension(32, 32));

        _tbPerspective.setIcon(i_persoff);
        _tbPerspective.setSelectedIcon(i_person);
        _tbPerspective.setToolTipText(Resources.t.getString("tooltip_proj_perspective"));
        _tbPerspective.setPreferredSize(new Dimension(32, 32));
        _tbgView.add(_tbParallel);
        _tbgView.add(_tbPerspective);

        Dimension sepsize = new Dimension(10, 32);

        p.add(_tbParallel);
        p.add(_tbPerspective);



        // Each grid toggle adds or removes its plane on every item event; the axis toggle shows or
        // hides the triad.
        _tbXY.addItemListener(worldXYAction);
        _tbXZ.addItemListener(worldXZAction);
        _tbYZ.addItemListener(worldYZAction);
		_tbAxis.addItemListener(worldAxisAction);

		// These toggles switch bones, segment axes and the centre of gravity on each body through
		// their action classes.
		_tbHierarchy.addItemListener(bodyBoneAction);
		_tbLocalAxis.addItemListener(bodySegAxisAction);
		_tbCoG.addItemListener(bodyCogAction);

		_tbAxis.setToolTipText(Resources.t.getString("tooltip_show_axis"));
        _tbAxis.setIcon(i_tbAxisoff);
        _tbAxis.setSelectedIcon(i_tbAxison);
		_tbAxis.setPreferredSize(new Dimension(32,32));

		_tbXY.setToolTipText(Resources.t.getString("tooltip_show_xy"));
        _tbXY.setIcon(i_tbXYoff);
        _tbXY.setSelectedIcon(i_tbXYon);
		_tbXY.setPreferredSize(new Dimension(32,32));

        _tbXZ.setToolTipText(Resources.t.getString("tooltip_show_xz"));
        _tbXZ.setIcon(i_tbXZoff);
        _tbXZ.setSelectedIcon(i_tbXZon);
		_tbXZ.setPreferredSize(new Dimension(32,32));

        _tbYZ.setToolTipText(Resources.t.getString("tooltip_show_yz"));
        _tbYZ.setIcon(i_tbYZoff);
        _tbYZ.setSelectedIcon(i_tbYZon);
		_tbYZ.setPreferredSize(new Dimension(32,32));



		_tbLocalAxis.setToolTipText(Resources.t.getString("menuitem_switchaxis"));
        _tbLocalAxis.setIcon(i_tbLocalAxisoff);
        _tbLocalAxis.setSelectedIcon(i_tbLocalAxison);
		_tbLocalAxis.setPreferredSize(new Dimension(32,32));

		_tbCoG.setToolTipText(Resources.t.getString("menuitem_switchCog"));
        _tbCoG.setIcon(i_tbCogoff);
        _tbCoG.setSelectedIcon(i_tbCogon);
		_tbCoG.setPreferredSize(new Dimension(32,32));

		_tbHierarchy.setToolTipText(Resources.t.getString("menuitem_switchBone"));
        _tbHierarchy.setIcon(i_tbBoneoff);
        _tbHierarchy.setSelectedIcon(i_tbBoneon);
		_tbHierarchy.setPreferredSize(new Dimension(32,32));

        p.addSeparator(sepsize);

        p.add(_tbXY);
        p.add(_tbXZ);
        p.add(_tbYZ);
        p.add(_tbAxis);

        p.addSeparator(sepsize);

        p.add(_tbHierarchy);
        p.add(_tbLocalAxis);
        p.add(_tbCoG);

        p.addSeparator(sepsize);
    }

	public JToolBar getJToolBar() {
		return _toolPanel;
	}

	public JToolBar getPreviewJToolBar() {
		return _toolPanel_preview;
	}

    /**
     * Branches on the event's source only, not on whether it was selected or deselected. Within
     * the mode group the old button's deselect arrives before the new button's select, so the
     * chosen mode's branch runs last and sets the final state.
     */
    public synchronized void itemStateChanged(java.awt.event.ItemEvent event) {
        Object source = event.getSource();
        event.getItemSelectable();

        // The stick and point buttons are re-enabled for any source other than the translate,
        // depth-translate and IK toggles; those three leave them as they are.
        if ((source != _tbTrans) &&
			(source != _tbIK) &&
			(source != _tbGTrans)){
          _tbStick.setEnabled(true);
          _tbPoint.setEnabled(true);
        }

        // The modes differ only in which behaviours run. Camera runs the three camera behaviours
        // with every pick behaviour off. Translate, depth translate and IK turn the camera off and
        // the pick translate behaviours on, with translation and z translation set to on/off,
        // on/on and off/off. Joint runs only the pick rotate behaviours, and free joint only the
        // free-rotate behaviour.
        if (source == _tbCamera) {
            Logger.log("Camera on");
                    _rotBehavior.switchOn();
                    _transBehavior.switchOn();
                    _zoomBehavior.switchOn();
                    for(int i = 0; i < _pickTransBehaviorList.size(); i++) {
                        PickTranslateBehavior tbehavior =
                            (PickTranslateBehavior)
                            _pickTransBehaviorList.get(i);

                        tbehavior.switchOff();
                    }
                    for(int i = 0; i < _pickRotBehaviorList.size(); i++) {
                            PickRotateBehavior rbehavior =
                            (PickRotateBehavior)
                            _pickRotBehaviorList.get(i);

                         rbehavior.switchOff();
                    }
        } else if (source == _tbTrans) {
                    _rotBehavior.switchOff();
                    _transBehavior.switchOff();
                    _zoomBehavior.switchOff();
                    for(int i = 0; i < _pickTransBehaviorList.size(); i++) {
                        PickTranslateBehavior tbehavior =
                            (PickTranslateBehavior)
                            _pickTransBehaviorList.get(i);

                        tbehavior.switchOn();
                        tbehavior.translationOn();
                        tbehavior.ztranslationOff();
                    }
                    for(int i = 0; i < _pickRotBehaviorList.size(); i++) {
                            PickRotateBehavior rbehavior =
                            (PickRotateBehavior)
                            _pickRotBehaviorList.get(i);

                         rbehavior.switchOff();
                    }
        } else if (source == _tbGTrans) {
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for(int i = 0; i < _pickTransBehaviorList.size(); i++) {
              PickTranslateBehavior tbehavior =
                  (PickTranslateBehavior)
                  _pickTransBehaviorList.get(i);

              tbehavior.switchOn();
              tbehavior.translationOn();
              tbehavior.ztranslationOn();
            }
            for(int i = 0; i < _pickRotBehaviorList.size(); i++) {
                PickRotateBehavior rbehavior =
                (PickRotateBehavior)
                _pickRotBehaviorList.get(i);

               rbehavior.switchOff();
            }
        } else if (source == _tbIK) {
            Logger.log("joint on");
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for(int i = 0; i < _pickTransBehaviorList.size(); i++) {
              PickTranslateBehavior tbehavior =
                  (PickTranslateBehavior)
                  _pickTransBehaviorList.get(i);

              tbehavior.switchOn();
              // Only the IK mode also switches motion mode off on the translate behaviours.
              tbehavior.motionModeOff();
              tbehavior.translationOff();
              tbehavior.ztranslationOff();
            }
            for(int i = 0; i < _pickRotBehaviorList.size(); i++) {
              PickRotateBehavior rbehavior =
                  (PickRotateBehavior)
                  _pickRotBehaviorList.get(i);

              rbehavior.switchOff();
            }
        } else if (source == _tbJoint) {
            Logger.log("joint on");
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for(int i = 0; i < _pickTransBehaviorList.size(); i++) {
                PickTranslateBehavior tbehavior =
                    (PickTranslateBehavior)
                    _pickTransBehaviorList.get(i);

                tbehavior.switchOff();
            }
            for(int i = 0; i < _pickRotBehaviorList.size(); i++) {
                PickRotateBehavior rbehavior =
                    (PickRotateBehavior)
                    _pickRotBehaviorList.get(i);

                rbehavior.switchOn();
            }
        } else if (source == _tbFJoint) {
            _pickFreeRotBehavior.switchOn();
            _rotBehavior.switchOff();
            _transBehavior.switchOff();
            _zoomBehavior.switchOff();
            for(int i = 0; i < _pickTransBehaviorList.size(); i++) {
              PickTranslateBehavior tbehavior =
                  (PickTranslateBehavior)
                  _pickTransBehaviorList.get(i);

              tbehavior.switchOff();
            }
            for(int i = 0; i < _pickRotBehaviorList.size(); i++) {
              PickRotateBehavior rbehavior =
                  (PickRotateBehavior)
                  _pickRotBehaviorList.get(i);

              rbehavior.switchOff();
            }
        } else if (source == _tbPoint) {
          pointOn = !pointOn;
        } else if (source == _tbStick) {
          stickOn = !stickOn;
        } else if (source == _restrictXButton){
            // The switch call runs on both select and deselect, so it acts as a toggle that stays
            // in step with the button.
            for (int i = 0; i < _pickRotBehaviorList.size(); i++) {
                PickRotateBehavior rbehavior = (PickRotateBehavior)
                        _pickRotBehaviorList.get(i);
                rbehavior.switchXRestrict();
            }
        } else if (source == _restrictYButton){
            for (int i = 0; i < _pickRotBehaviorList.size(); i++) {
                PickRotateBehavior rbehavior = (PickRotateBehavior)
                        _pickRotBehaviorList.get(i);
                rbehavior.switchYRestrict();
            }
        } else if (source == _restrictZButton){
            for (int i = 0; i < _pickRotBehaviorList.size(); i++) {
                PickRotateBehavior rbehavior = (PickRotateBehavior)
                    _pickRotBehaviorList.get(i);
                rbehavior.switchZRestrict();
            }
        }

        // Any event that does not come from the free-joint button turns the free-rotate behaviour
        // off.
        if (source != _tbFJoint) {
            _pickFreeRotBehavior.switchOff();
        }
    }

	public void saveMovie_actionPerformed(ActionEvent event) {
		bodyTrajManipulatePanel.saveMovie_actionPerformed(event);
	}


    /**
     * Resets the camera to 5 units back along +Z with no rotation when the source is the
     * original-camera button.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == _origCameraButton) {
            _viewTransform = new Transform3D();
            _viewTransform.setTranslation(new Vector3d(0.0,0.0,5.0));
            updateViewTransformGroup(_viewTransform);
        }
    }


    /**
     * Builds the static part of the scene: a grey background, two directional lights and a dim
     * ambient light. It also creates _bounds, a 100000-unit sphere, so the background and lights
     * reach the whole scene.
     */
    public BranchGroup createSceneGraph() {
        Color3f lightColor = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f aColor = new Color3f(0.2f, 0.2f, 0.2f);
        BranchGroup root = new BranchGroup();

        _bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),100000.0);
        _bgNode = new Background();
        _bgNode.setCapability(Background.ALLOW_IMAGE_WRITE);
        _bgNode.setApplicationBounds(_bounds);
        _bgNode.setColor(new Color3f(0.3f,0.3f,0.3f));
        root.addChild(_bgNode);

        lightTransform1 = new Transform3D();
        lightTransform2 = new Transform3D();
        Vector3d lightPos1 = new Vector3d(0.0, 0.0, 2.0);
        Vector3d lightPos2 = new Vector3d(1.0, 0.0, -2.0);
        lightTransform1.set(lightPos1);
        lightTransform2.set(lightPos2);
        light1TransformGroup = new TransformGroup(lightTransform1);
        light2TransformGroup = new TransformGroup(lightTransform2);
        root.addChild(light1TransformGroup);
        root.addChild(light2TransformGroup);

        AmbientLight ambLight = new AmbientLight(aColor);
        Vector3f lightDir1 = new Vector3f(lightPos1);
        Vector3f lightDir2 = new Vector3f(lightPos2);
        // Each directional light shines from its position toward the origin: (0,0,2) gives
        // direction (0,0,-2), and (1,0,-2) gives (-1,0,2).
        lightDir1.negate();
        lightDir2.negate();
        Light dirLight1 = new DirectionalLight(lightColor, lightDir1);
        Light dirLight2 = new DirectionalLight(lightColor, lightDir2);

        ambLight.setInfluencingBounds(_bounds);
        dirLight1.setInfluencingBounds(_bounds);
        dirLight2.setInfluencingBounds(_bounds);

        root.addChild(ambLight);
        root.addChild(dirLight1);
        root.addChild(dirLight2);

        return root;
    }

    /**
     * Builds the small red, green and blue axis triad with X, Y and Z labels and hangs it from the
     * view platform as platform geometry, so it moves with the camera. _updateAxis then rotates
     * each arrow to match the world axes.
     */
    private void addAxis() {

        Color3f	red   = new Color3f(1.0f, 0.0f, 0.0f);
        Color3f	green = new Color3f(0.0f, 1.0f, 0.0f);
        Color3f	blue  = new Color3f(0.0f, 0.0f, 1.0f);

        Point3d[] vx = new Point3d[4];
        Point3d[] vy = new Point3d[4];
        Point3d[] vz = new Point3d[4];

		// Each axis is a flat quad 0.045 units long and 0.003 wide, drawn along +X; rotations
		// below turn the Y and Z copies.
		double len = 0.045;
		double lineWidth = 0.003;


        vx[0] = new Point3d(0.0,lineWidth/2,0.0);
        vx[1] = new Point3d(0.0,-lineWidth/2,0.0);
        vx[2] = new Point3d(len,-lineWidth/2,0.0);
        vx[3] = new Point3d(len,lineWidth/2,0.0);

        vy[0] = new Point3d(0.0,lineWidth/2,0.0);
        vy[1] = new Point3d(0.0,-lineWidth/2,0.0);
        vy[2] = new Point3d(len,-lineWidth/2,0.0);
        vy[3] = new Point3d(len,lineWidth/2,0.0);

        vz[0] = new Point3d(0.0,lineWidth/2,0.0);
        vz[1] = new Point3d(0.0,-lineWidth/2,0.0);
        vz[2] = new Point3d(len,-lineWidth/2,0.0);
        vz[3] = new Point3d(len,lineWidth/2,0.0);


        QuadArray gx = new QuadArray(vx.length, QuadArray.COORDINATES | QuadArray.COLOR_3);
        QuadArray gy = new QuadArray(vy.length, QuadArray.COORDINATES | QuadArray.COLOR_3);
        QuadArray gz = new QuadArray(vz.length, QuadArray.COORDINATES | QuadArray.COLOR_3);

        gx.setCoordinates(0, vx);
        gy.setCoordinates(0, vy);
        gz.setCoordinates(0, vz);


        gx.setColor(0,red);
        gx.setColor(1,red);
        gx.setColor(2,red);
        gx.setColor(3,red);

        gy.setColor(0,green);
        gy.setColor(1,green);
        gy.setColor(2,green);
        gy.setColor(3,green);

        gz.setColor(0,blue);
        gz.setColor(1,blue);
        gz.setColor(2,blue);
        gz.setColor(3,blue);

        OrientedShape3D sx = new OrientedShape3D();
        OrientedShape3D sy = new OrientedShape3D();
        OrientedShape3D sz = new OrientedShape3D();

        sx.setGeometry(gx);
        sy.setGeometry(gy);
        sz.setGeometry(gz);

        // The quads rotate about their own X axis to face the viewer, so a flat strip never turns
        // edge-on.
        sx.setAlignmentAxis(1,0,0);
        sy.setAlignmentAxis(1,0,0);
        sz.setAlignmentAxis(1,0,0);


        TransformGroup tgroty = new TransformGroup();
        TransformGroup tgrotz = new TransformGroup();

        Transform3D roty = new Transform3D();
        Transform3D rotz = new Transform3D();

        // rotZ(π/2) carries +X to +Y, and rotY(-π/2) carries +X to +Z, so all three quads can
        // share one geometry layout.
        roty.rotZ(Math.PI/2);
        rotz.rotY(-(Math.PI/2));

        tgroty.setTransform(roty);
        tgrotz.setTransform(rotz);

        tgroty.addChild(sy);
        tgrotz.addChild(sz);


        // The font is size 2, so scaling by 0.012 gives letters about 0.024 units tall. Each label
        // sits 1.3 times the axis length out, about 0.0585 units along its axis.
        double TEXT_SCALE = 0.012;
        float  distscale = 1.3f;

        Vector3d strvecx = new Vector3d((float)len * distscale, 0.0, 0.0);
        Vector3d strvecy = new Vector3d(0.0, (float)len * distscale, 0.0);
        Vector3d strvecz = new Vector3d(0.0, 0.0, (float)len * distscale);
        String strx = "X";
        String stry = "Y";
        String strz = "Z";

        Font3D f3d = new Font3D(new Font("dialog", Font.PLAIN, 2), new FontExtrusion());

        Text3D textx = new Text3D(f3d, strx, new Point3f());
        Text3D texty = new Text3D(f3d, stry, new Point3f());
        Text3D textz = new Text3D(f3d, strz, new Point3f());

        OrientedShape3D shx = new OrientedShape3D();
        OrientedShape3D shy = new OrientedShape3D();
        OrientedShape3D shz = new OrientedShape3D();

        shx.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        shy.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
        shz.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);

        Appearance ar = new Appearance();
        Appearance ag = new Appearance();
        Appearance ab = new Appearance();

        ar.setColoringAttributes(
                new ColoringAttributes(red,Environment.SHADING_MODE));
        ag.setColoringAttributes(
                new ColoringAttributes(green,Environment.SHADING_MODE));
        ab.setColoringAttributes(
                new ColoringAttributes(blue,Environment.SHADING_MODE));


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

        // setTranslation replaces only the translation and keeps the scale, so one Transform3D is
        // reused for all three labels.
        s3.setScale(TEXT_SCALE);
        t3.setTranslation(strvecx);
        t3.mul(s3);
        transx.setTransform(t3);
        t3.setTranslation(strvecy);
        transy.setTransform(t3);
        t3.setTranslation(strvecz);
        transz.setTransform(t3);

        transx.addChild(shx);
        transy.addChild(shy);
        transz.addChild(shz);


        axisx.addChild(transx);
        axisy.addChild(transy);
        axisz.addChild(transz);




        // Pick reporting and full intersection let pick rays hit these quads.
        sx.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(sx, PickTool.INTERSECT_FULL);
        sy.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(sy, PickTool.INTERSECT_FULL);
        sz.setCapability(OrientedShape3D.ENABLE_PICK_REPORTING);
        PickTool.setCapabilities(sz, PickTool.INTERSECT_FULL);

        // The Switch must report its local-to-world transform and accept child selection, and the
        // axis groups must accept new transforms, because _updateAxis and setAxisButton change
        // them after the tree is live.
        axisSwitch.setCapability(Switch.ALLOW_LOCAL_TO_VWORLD_READ);
        axisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        axisSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        axisx.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisy.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        axisz.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        axisx.addChild(sx);
        axisy.addChild(tgroty);
        axisz.addChild(tgrotz);

        PlatformGeometry platform = new PlatformGeometry();

        Transform3D translation = new Transform3D();
        TransformGroup transform = new TransformGroup( translation );
		// Places the triad 0.3 left, 0.2 down and 1 unit in front of the view platform, so it
		// stays in one corner of the view.
		translation.setTranslation(new Vector3d(-0.3,-0.2,-1.0));
        transform.setTransform(translation);
        transform.addChild(axisSwitch);

        axisSwitch.addChild(axisx);
		axisSwitch.addChild(axisy);
		axisSwitch.addChild(axisz);


		platform.addChild(transform);



        // The triad starts hidden; setAxisButton shows it.
        axisSwitch.setWhichChild(Switch.CHILD_NONE);

        _universe.getViewingPlatform().setPlatformGeometry(platform);
    }

	/**
	 * These initialisers run before the constructor body, so addAxis finds them created even
	 * though they are declared after it.
	 */
	private Switch axisSwitch = new Switch();
	private TransformGroup axisx = new TransformGroup();
	private TransformGroup axisy = new TransformGroup();
	private TransformGroup axisz = new TransformGroup();



    TimeSlider timeSlider;

    SimpleFloor simpleFloor;

    /**
     * Builds one grid plane 50 units square, centred on the origin: grey lines one unit apart plus
     * two green centre lines. The direction values match the constructor calls, with 0 for XZ, 1
     * for XY and 2 for YZ.
     */
    class Axis {
        private BranchGroup bg;
        private float l = 25.0F;
        public int XZ = 0;
        public int XY = 1;
        public int YZ = 2;

        public Axis( int direction ) {
            bg = new BranchGroup();
            Color3f green = new Color3f(0.0f, 1.0f, 0.0f);
            Color3f gray  = new Color3f(0.6f, 0.6f, 0.6f);

            Appearance app1 = new Appearance();
            ColoringAttributes ca = new ColoringAttributes();
            ca.setColor(green);
            LineAttributes la = new LineAttributes();
            la.setLineWidth(2.0f);
            la.setLineAntialiasingEnable(true);
            app1.setColoringAttributes(ca);
            app1.setLineAttributes(la);

            Appearance app2 = new Appearance();
            ColoringAttributes ca2 = new ColoringAttributes();
            ca2.setColor(gray);
            app2.setColoringAttributes(ca2);

            LineArray axisLines3 = new LineArray( 2, LineArray.COORDINATES );
            LineArray axisLines4 = new LineArray( 2, LineArray.COORDINATES );
            Shape3D lines3= new Shape3D( axisLines3, app1 );
            Shape3D lines4= new Shape3D( axisLines4, app1 );

            LineArray axisLines1 = new LineArray( 102, LineArray.COORDINATES );
            LineArray axisLines2 = new LineArray( 102, LineArray.COORDINATES );
            Shape3D lines1 = new Shape3D( axisLines1, app2 );
            Shape3D lines2 = new Shape3D( axisLines2, app2 );

            lines1.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            lines2.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            lines3.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            lines4.setCapability(Shape3D.ENABLE_PICK_REPORTING);
            PickTool.setCapabilities(lines1, PickTool.INTERSECT_FULL);
            PickTool.setCapabilities(lines2, PickTool.INTERSECT_FULL);
            PickTool.setCapabilities(lines3, PickTool.INTERSECT_FULL);
            PickTool.setCapabilities(lines4, PickTool.INTERSECT_FULL);

            bg.addChild( lines3 );
            bg.addChild( lines4 );
            bg.addChild( lines1 );
            bg.addChild( lines2 );

            // The group can be detached so the world-plane actions can remove it from the live
            // scene.
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            // grid lines every unit; the centre line is drawn separately by lines3/lines4
            for ( int i=0 ; i<=50 ; i++ )
            {
                // Index 25 is the line through the origin, which the green centre lines draw. The
                // other indexes give lines at i-25, from -25 to 25; line i uses vertices 2i and
                // 2i+1.
                if ( i == 25 ) continue;

                if ( direction == XZ ){
                    axisLines1.setCoordinate( 2*i,   new Point3f(  l, 0.0F, i-l ) );
                    axisLines1.setCoordinate( 2*i+1, new Point3f( -l, 0.0F, i-l ) );
                    axisLines2.setCoordinate( 2*i,   new Point3f( i-l, 0.0F,  l ) );
                    axisLines2.setCoordinate( 2*i+1, new Point3f( i-l, 0.0F, -l ) );
                } else if ( direction == XY ){
                    axisLines1.setCoordinate( 2*i,   new Point3f( i-25.0F, l,  0.0F ) );
                    axisLines1.setCoordinate( 2*i+1, new Point3f( i-25.0F,-l,  0.0F ) );
                    axisLines2.setCoordinate( 2*i,   new Point3f(  l, i-l, 0.0F ) );
                    axisLines2.setCoordinate( 2*i+1, new Point3f( -l, i-l, 0.0F ) );
                } else if ( direction == YZ ){
                    axisLines1.setCoordinate( 2*i,   new Point3f( 0.0F, i-l, l  ) );
                    axisLines1.setCoordinate( 2*i+1, new Point3f( 0.0F, i-l, -l ) );
                    axisLines2.setCoordinate( 2*i,   new Point3f( 0.0F, l,  i-l ) );
                    axisLines2.setCoordinate( 2*i+1, new Point3f( 0.0F, -l, i-l ) );
                }
            }

            // The two centre lines cross at the origin and lie along the plane's two axes, from
            // -25 to 25.
            if ( direction == XZ ){
                axisLines3.setCoordinate( 0, new Point3f( l, 0.0F, 0.0F ) );
                axisLines3.setCoordinate( 1, new Point3f( -l, 0.0F, 0.0F ) );
                axisLines4.setCoordinate( 0, new Point3f( 0.0F, 0.0F, l ) );
                axisLines4.setCoordinate( 1, new Point3f( 0.0F, 0.0F, -l ) );
            }
            else if ( direction == XY ){
                axisLines3.setCoordinate( 0, new Point3f( 0.0F, l, 0.0F ) );
                axisLines3.setCoordinate( 1, new Point3f( 0.0F, -l, 0.0F ) );
                axisLines4.setCoordinate( 0, new Point3f( l, 0.0F, 0.0F ) );
                axisLines4.setCoordinate( 1, new Point3f( -l, 0.0F, 0.0F ) );
            }
            else if ( direction == YZ ){
                axisLines3.setCoordinate( 0, new Point3f( 0.0F, 0.0F, l ) );
                axisLines3.setCoordinate( 1, new Point3f( 0.0F, 0.0F, -l ) );
                axisLines4.setCoordinate( 0, new Point3f( 0.0F, l, 0.0F ) );
                axisLines4.setCoordinate( 1, new Point3f( 0.0F, -l, 0.0F ) );
            }

        }

        public BranchGroup getBranchGroup() {
            return bg;
        }
    }

    /**
     * Returns the index of the first child equal to child, or -1 when there is none; callers treat
     * a negative result as "not attached".
     */
    int getChildIndex(BranchGroup parent, BranchGroup child) {
        for (int i = 0; i < parent.numChildren(); i++) {
            if (parent.getChild(i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    public void setBodyTrajManipulatePanel(BodyTrajManipulatePanel bodyTrajManipulatePanel) {
        this.bodyTrajManipulatePanel = bodyTrajManipulatePanel;
    }


    public boolean isAxisButtonOn() { return axisOn; }
    /**
     * Shows all three axis arrows when true and hides them when false.
     */
    public void setAxisButton(boolean axisOn) {
        this.axisOn = axisOn;
        if ( this.axisOn )
            axisSwitch.setWhichChild(Switch.CHILD_ALL);
        else
            axisSwitch.setWhichChild(Switch.CHILD_NONE);
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Stops movie output and hides the frame instead of disposing of it, so the same instance can
     * be shown again.
     */
    public void windowClosing(WindowEvent e) {
        bodyTrajManipulatePanel.stopMovie();
        this.hide();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }


  // keep the 3D canvas at a 4:3 aspect ratio, centred in its panel
  public void componentResized (ComponentEvent ce) {
    // Keeps the canvas at 4:3 and centred. For example, an 800×500 panel has a ratio of 1.6, so
    // the width becomes round(500/3×4) = 667 and the canvas sits at x = (800-667)/2 = 66. A
    // 600×600 panel gives a height of 450 at y = 75.
    int h = _canvasPanel.getHeight();
    int w = _canvasPanel.getWidth();
    int h1 = h;
    int w1 = w;
	double ratio = ((double) w / (double) h);
    Logger.log( "canvasPanel size " + _canvasPanel.getHeight() + " " + _canvasPanel.getWidth() );
	if (ratio > 1.33333333333333333) {
        w1 = (int)Math.round(((double)h / 3.0) * 4.0);
	} else {
        h1 = (int) Math.round(((double)w / 4.0) * 3.0);
	}
    Logger.log( "canvas3D size " + h1 + " " + w1 );
    _canvas.setSize( new Dimension( w1, h1 ) );
	int y = (h - h1)/2;
	int x = (w - w1)/2;
	_canvas.setLocation( x, y );
    Logger.log( "location " + x + " " + y );
  }

  public void componentMoved (ComponentEvent ce) {
  }

  public void componentShown (ComponentEvent ce) {
  }

  public void componentHidden (ComponentEvent ce) {
  }

  /**
   * Creates a fresh off-screen canvas of the given size for movie output, replacing any earlier
   * one. It copies the physical screen size from the on-screen canvas so the view looks the same,
   * backs the canvas with an RGB image buffer, and attaches a new Viewer to the shared viewing
   * platform so it renders the same view.
   */
  public Canvas3D getOutputCanvas(Dimension d ){
	GraphicsConfiguration config =
               SimpleUniverse.getPreferredConfiguration();
    _aviOutput = new Canvas3D(config,true);


	_aviOutput.setSize(d);
	Screen3D screen = _aviOutput.getScreen3D();
	screen.setSize(d);
    screen.setPhysicalScreenHeight(_canvas.getScreen3D().getPhysicalScreenHeight());
    screen.setPhysicalScreenWidth(_canvas.getScreen3D().getPhysicalScreenWidth());
	_aviOutput.setOffScreenBuffer(new ImageComponent2D(ImageComponent2D.FORMAT_RGB,
                                                   new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB)));
	Viewer avi = new Viewer(_aviOutput);
    avi.setViewingPlatform(_universe.getViewingPlatform());
	return _aviOutput;
  }

	/**
	 * Writes the transform to the view platform, then realigns the axis triad to the new camera.
	 * The group is fetched each time, which also sets _viewTransformGroup.
	 */
	private void updateViewTransformGroup(Transform3D transform) {
		ViewingPlatform viewing = _universe.getViewingPlatform();
		_viewTransformGroup = viewing.getViewPlatformTransform();
		_viewTransformGroup.setTransform(transform);
		update2DPoints();
	}

	public void update2DPoints(){
		_updateAxis();
	}

	// rotate the on-screen axis indicators so they follow the world axes
	private void _updateAxis(){
		// For each axis, finds the rotation that carries the arrow's reference direction onto the
		// world axis as seen from the triad's own frame. The axis of that rotation is the cross
		// product and its size is the angle between the two directions.
		Vector3d xref = new Vector3d(1.0,0.0,0.0);
		Vector3d xgref = new Vector3d(1.0,0.0,0.0);
		Vector3d yref = new Vector3d(0.0,1.0,0.0);
		Vector3d ygref = new Vector3d(0.0,1.0,0.0);
		Vector3d zref = new Vector3d(0.0,0.0,1.0);
		Vector3d zgref = new Vector3d(0.0,0.0,1.0);

        Vector3d xver = new Vector3d();
		Vector3d yver = new Vector3d();
		Vector3d zver = new Vector3d();

        Transform3D axisTransform = new Transform3D();
		Transform3D motion        = new Transform3D();
		// If the Switch refuses to give its local-to-world transform, the arrows keep their
		// previous transforms.
		try {
			axisSwitch.getLocalToVworld(motion);
		} catch (RestrictedAccessException rae) {
            return;
		}

		// The inverse carries world directions into the triad's frame. Vectors ignore translation,
		// and normalising removes any scale.
		motion.invert();
		motion.transform(xgref);
		motion.transform(ygref);
		motion.transform(zgref);

		xgref.normalize();
		ygref.normalize();
		zgref.normalize();

		// A zero cross product means the directions are parallel, so normalising is skipped to
		// avoid dividing by zero.
		xver.cross(xref, xgref);
		yver.cross(yref, ygref);
		zver.cross(zref, zgref);
		if(xver.length() != 0.0) xver.normalize();
		if(yver.length() != 0.0) yver.normalize();
		if(zver.length() != 0.0) zver.normalize();

		// For example, if world X appears as (0,0,1) locally, the cross product is (0,-1,0) and
		// the angle is π/2, a rotation that turns the arrow from +X to +Z. With no camera turn the
		// angle is 0 and the arrow stays as drawn.
		double xangle = xref.angle(xgref);
		double yangle = yref.angle(ygref);
		double zangle = zref.angle(zgref);

		AxisAngle4d xad = new AxisAngle4d(xver, xangle);
		AxisAngle4d yad = new AxisAngle4d(yver, yangle);
		AxisAngle4d zad = new AxisAngle4d(zver, zangle);

		axisTransform.set(xad);
		axisx.setTransform(axisTransform);

		axisTransform.set(yad);
		axisy.setTransform(axisTransform);

		axisTransform.set(zad);
		axisz.setTransform(axisTransform);
	}
    /**
     * Hides the joint, free-joint, IK and restriction controls and the IK menu in normal mode, and
     * shows them in extra mode. Any other mode leaves them as they are.
     */
    public void changeNormalExtraMode() {
        if (Environment.mode == Environment.NORMAL_MODE) {
            _ikMenu.setVisible(false);
            _tbIK.setVisible(false);
            _tbFJoint.setVisible(false);
            _tbJoint.setVisible(false);
            _restrictXButton.setVisible( false );
            _restrictYButton.setVisible( false );
            _restrictZButton.setVisible( false );
        } else if (Environment.mode == Environment.EXTRA_MODE) {
            _ikMenu.setVisible(true);
            _tbIK.setVisible(true);
            _tbFJoint.setVisible(true);
            _tbJoint.setVisible(true);
            _restrictXButton.setVisible( true );
            _restrictYButton.setVisible( true );
            _restrictZButton.setVisible( true );
        }
    }

    public boolean getBodyState(){
      return replBodyMenuItem.getState();
    }



    /**
     * MouseHandler's release branch reads timeSlider without a null check, so it must be set
     * before a body is grabbed. The floor checks for null and falls back to time 0.
     */
    public void setTimeSlider( TimeSlider ts ){
        timeSlider = ts;
    }


		class SimpleFloor {
				QuadArray geometry;
				public SimpleFloor(BranchGroup root_) {
					BranchGroup root = root_;
				Color3f yellow = new Color3f( 0.5f, 0.5f, 0.45f );


        Appearance app2 = new Appearance();
        ColoringAttributes ca2 = new ColoringAttributes();
				ca2.setColor(yellow);
        app2.setColoringAttributes(ca2);

        float scale = 0.5f;
        float l = 25.0f;
        // Counts vertices: with l = 25 and scale 0.5 there are 2×25/0.5+1 = 101 lines in each
        // direction, so each array needs 202 vertices.
        int numlines = (int)(2*l/scale+1.0f)*2;

        LineArray axisLines1 = new LineArray( numlines, LineArray.COORDINATES );
        LineArray axisLines2 = new LineArray( numlines, LineArray.COORDINATES );
        Shape3D lines1 = new Shape3D( axisLines1, app2 );
        Shape3D lines2 = new Shape3D( axisLines2, app2 );

        BranchGroup bg1 = new BranchGroup();
				bg1.addChild( lines1 );
        bg1.addChild( lines2 );

				// Line i lies at i×0.5-25, from -25 at i = 0 to 25 at i = 100.
				for ( int i=0 ; i<numlines/2 ; i++ )
				{

					axisLines1.setCoordinate( 2*i,   new Point3f(  l, 0.0F, i*scale-l ) );
					axisLines1.setCoordinate( 2*i+1, new Point3f( -l, 0.0F, i*scale-l ) );
					axisLines2.setCoordinate( 2*i,   new Point3f( i*scale-l, 0.0F,  l ) );
					axisLines2.setCoordinate( 2*i+1, new Point3f( i*scale-l, 0.0F, -l ) );
				}


				// The Switch and the transform group get write capabilities before the subtree is
				// compiled and made live, because switchFloor changes both afterwards.
				visibleSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        visibleSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
				visibleSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        visibleSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
				visibleSwitch.addChild(bg1);


				transLenG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				transLenG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				transLenG.addChild(visibleSwitch);
				objRoot.addChild(transLenG);
				objRoot.compile();
				root.addChild(objRoot);

      }

      protected BranchGroup objRoot = new BranchGroup();
      protected Transform3D transLen = new Transform3D();
      protected TransformGroup transLenG = new TransformGroup(transLen);
      private  Switch visibleSwitch = new Switch();


			// when shown, the floor is placed at the lowest point of all bodies at the active time
			public void switchFloor(boolean b) {
				// The floor height starts at 0 and drops to the lowest Y of any body at the active
				// time. Lowest points of -0.9 and -1.2 give a floor at -1.2, and bodies entirely
				// above 0 still give 0.
				if ( b ) {
          double y = 0.0;
          double time = 0.0;
          if ( timeSlider != null )
              time = timeSlider.getActiveTime();
          for (int i = 0; i < topPoints.length; i++) {
            y = Math.min( y, topPoints[i].getCoreTop().getLowestY(time) );
          }
          Vector3d pos = new Vector3d(0.0,y,0.0);
					transLen.setTranslation(pos);
					transLenG.setTransform(transLen);
					visibleSwitch.setWhichChild(Switch.CHILD_ALL);
				} else {
					visibleSwitch.setWhichChild(Switch.CHILD_NONE);
				}


			}
		}


    /**
     * Brings every body in line with the CoG, local-axis and bone toggles. It reads topPoints[0],
     * so it needs at least one body. When the first body's poly set is the string "null", the
     * bones are shown and the bone toggle is disabled.
     */
    public void updateDisplayStatus() {
        for (int i = 0; i < topPoints.length; i++) {
            if (_tbCoG.isSelected()) {
                topPoints[i].cogOn();
            } else {
                topPoints[i].cogOff();
            }
        }

        for (int i = 0; i < topPoints.length; i++) {
            if (_tbCoG.isSelected()) {
                topPoints[i].cogTrailOn();
            } else {
                topPoints[i].cogTrailOff();
            }
        }

        boolean b = _tbLocalAxis.isSelected();
        if (b) {

            for (int i = 0; i < topPoints.length; i++) {
                topPoints[i].showAxises();
            }

        } else {

            for (int i = 0; i < topPoints.length; i++) {
                topPoints[i].hideAxises();
            }

        }

        // Shown bones make the bodies more transparent (0.9) than hidden bones (0.5).
        b = (_tbHierarchy.isSelected()) || (topPoints[0].getCoreTop().getPolySet().equals("null")) ;
        if (b) {

            for (int i = 0; i < topPoints.length; i++) {
                topPoints[i].showHierarchies();
                topPoints[i].setTransparency(0.9f);
            }
        } else {

            for (int i = 0; i < topPoints.length; i++) {
                topPoints[i].hideHierarchies();
                topPoints[i].setTransparency(0.5f);
            }

        }

        if (topPoints[0].getCoreTop().getPolySet().equals("null")) {
			_tbHierarchy.setEnabled(false);
		} else {
			_tbHierarchy.setEnabled(true);
		}

    }


    /**
     * Each camera action sets a new view transform from scratch, with its rotation first and its
     * translation second, so the camera sits 5 units from the origin looking at it.
     */
    private AbstractAction cameraFrontAction = new CameraFrontAction(this);

	private static class CameraFrontAction extends AbstractAction {

		final public static String actionName = "CameraFront";
		final Frame3D frame;

		CameraFrontAction(Frame3D frame) { super(actionName); this.frame = frame; }

        /**
         * Front: no rotation, 5 units along +Z, looking down -Z.
         */
        public void actionPerformed(ActionEvent evt) {
            frame._viewTransform = new Transform3D();
            frame._viewTransform.setTranslation(new Vector3d(0.0,0.0,5.0));
            frame.updateViewTransformGroup(frame._viewTransform);
        }
    }

	private AbstractAction cameraLeftAction = new CameraLeftAction(this);

	private static class CameraLeftAction extends AbstractAction {

  		final public static String actionName = "CameraLeft";
		final Frame3D frame;

		CameraLeftAction(Frame3D frame) { super(actionName); this.frame = frame; }

        /**
         * Left: rotY(-π/2) turns the view direction (0,0,-1) to (1,0,0), so from (-5,0,0) the
         * camera looks toward the origin along +X.
         */
        public void actionPerformed(ActionEvent evt){
            frame._viewTransform = new Transform3D();
            frame._viewTransform.rotY(-Math.PI/2);
            frame._viewTransform.setTranslation(new Vector3d(-5.0,0.0,0.0));
            frame.updateViewTransformGroup(frame._viewTransform);
        }
    }

    private AbstractAction cameraRightAction = new CameraRightAction(this);

	private static class CameraRightAction extends AbstractAction {

			final public static String actionName = "CameraRight";
			final Frame3D frame;

			CameraRightAction(Frame3D frame) { super(actionName); this.frame = frame; }

			/**
			 * Right: rotY(π/2) turns the view direction to (-1,0,0), so from (5,0,0) the camera
			 * looks back along -X toward the origin.
			 */
			public void actionPerformed(ActionEvent evt){
					frame._viewTransform = new Transform3D();
					frame._viewTransform.rotY(Math.PI/2);
                    frame._viewTransform.setTranslation(new Vector3d(5.0,0.0,0.0));
                    frame.updateViewTransformGroup(frame._viewTransform);
            }
    }


    private AbstractAction cameraTopAction = new CameraTopAction(this);

		private static class CameraTopAction extends AbstractAction {

			final public static String actionName = "CameraTop";
			final Frame3D frame;

			CameraTopAction(Frame3D frame) { super(actionName); this.frame = frame; }

			/**
			 * Top: rotX(-π/2) turns the view direction to (0,-1,0), so from (0,5,0) the camera
			 * looks straight down.
			 */
			public void actionPerformed(ActionEvent evt){
					frame._viewTransform = new Transform3D();
					frame._viewTransform.rotX(-Math.PI/2);
                    frame._viewTransform.setTranslation(new Vector3d(0.0,5.0,0.0));
                    frame.updateViewTransformGroup(frame._viewTransform);
            }
    }

    private AbstractAction cameraCenterAction = new CameraCenterAction(this);

	// points the camera at the first body, keeping its orientation and distance,
	// and makes that body the centre of camera rotation
	private static class CameraCenterAction extends AbstractAction {

		/**
		 * Points the camera at the first body while keeping its current rotation and its distance
		 * from that body, then makes the body's transform the camera pivot. With no bodies it
		 * returns before moving the view.
		 */
		final public static String actionName = "CameraCenter";
		final Frame3D frame;

		CameraCenterAction(Frame3D frame) { super(actionName); this.frame = frame; }

        public void actionPerformed(ActionEvent evt){
			frame._viewTransform = new Transform3D();
			ViewingPlatform viewing = frame._universe.getViewingPlatform();
			frame._viewTransformGroup = viewing.getViewPlatformTransform();
			if ( frame.topPoints.length == 0 || frame.topPoints[0] == null ){
				return;
			}
			TransformGroup tgBody = frame.topPoints[0].getTranslationGroup();
			Transform3D tmpbodytrans = new Transform3D();
			tgBody.getTransform(tmpbodytrans);
			Transform3D tmptrans = new Transform3D();
			frame._viewTransformGroup.getTransform(tmptrans);

			Matrix3d mat = new Matrix3d();
			Matrix3d prevrot = new Matrix3d();
			Vector3d prevtrans = new Vector3d();
			Vector3d prevbtrans = new Vector3d();
			Transform3D tmprot = new Transform3D();

			// Splits the current view into its rotation and its position.
			tmptrans.get(prevrot, prevtrans);

			tmpbodytrans.get(prevbtrans);

			mat.setIdentity();
			tmptrans.set(mat);
			tmptrans.setTranslation(prevbtrans);
			tmprot.set(mat);
			tmprot.setRotation(prevrot);
			// Builds T(body)·R, then appends T(0,0,d) below, so the camera ends at body +
			// R·(0,0,d) and looks along R's -Z straight at the body.
			tmprot.mul(tmptrans, tmprot);

			tmptrans.set(mat);
			prevtrans.sub(prevtrans, prevbtrans);
			tmptrans.set(prevtrans);
			// d is the old distance from camera to body. For example, an unrotated camera at
			// (0,0,5) and a body at (1,0,0) give d = √26 ≈ 5.10, so the camera moves to about
			// (1,0,5.10).
			tmptrans.setTranslation(new Vector3d(0.0, 0.0, prevtrans.length()));
			tmprot.mul(tmprot, tmptrans);

			frame.updateViewTransformGroup(tmprot);
			frame.centerOfCameraRotate.setTransform(tmpbodytrans);
        }
    }



    JMenuItem worldAxisMenuItem = new JMenuItem();
    private CameraParallelAction cameraParallelAction = new CameraParallelAction(this);

		private static class CameraParallelAction extends AbstractAction implements ItemListener {

			final public static String actionName = "CameraParallel";
			final Frame3D frame;

			CameraParallelAction(Frame3D frame) { super(actionName); this.frame = frame; }

			/**
			 * Only selects the button. If it is already selected no item event fires and nothing
			 * changes.
			 */
			public void actionPerformed(ActionEvent evt){
                frame._tbParallel.setSelected(true);
			}

			/**
			 * Switches to parallel projection and refreshes _viewTransform from the platform,
			 * since mouse moves may have changed it, then reapplies it. The axis triad is hidden
			 * and its button and menu item are disabled while parallel projection is in use.
			 */
			public void itemStateChanged(ItemEvent evt){

                frame._universe.getViewer().getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
                ViewingPlatform viewing = frame._universe.getViewingPlatform();
                viewing.getViewPlatformTransform().getTransform(frame._viewTransform);
                frame.updateViewTransformGroup(frame._viewTransform);
                frame.setAxisButton(false);
                frame._tbAxis.setEnabled(false);

                frame.worldAxisMenuItem.setEnabled(false);

			}
    }




    private CameraPerspectiveAction cameraPerspectiveAction = new CameraPerspectiveAction(this);

		private static class CameraPerspectiveAction extends AbstractAction implements ItemListener {

			final public static String actionName = "CameraPerspective";
			final Frame3D frame;

			CameraPerspectiveAction(Frame3D frame) { super(actionName); this.frame = frame; }

			public void actionPerformed(ActionEvent evt){
                frame._tbPerspective.setSelected(true);
			}

			/**
			 * Restores perspective projection and shows the triad again if its button is still
			 * selected, re-enabling the button and the menu item.
			 */
			public void itemStateChanged(ItemEvent evt){
                frame._universe.getViewer().getView().setProjectionPolicy(View.PERSPECTIVE_PROJECTION);

                ViewingPlatform viewing = frame._universe.getViewingPlatform();
                viewing.getViewPlatformTransform().getTransform(frame._viewTransform);

                frame.updateViewTransformGroup(frame._viewTransform);
                frame.setAxisButton(frame._tbAxis.isSelected());
                frame._tbAxis.setEnabled(true);
				frame.worldAxisMenuItem.setEnabled(true);

			}
    }

    private WorldAxisAction worldAxisAction = new WorldAxisAction(this);

		private static class WorldAxisAction extends AbstractAction implements ItemListener {

			final public static String actionName = "WorldAxis";
			final Frame3D frame;

			WorldAxisAction(Frame3D frame) { super(actionName); this.frame = frame; }

			/**
			 * Flips the button; the resulting item event shows or hides the triad through
			 * setAxisButton.
			 */
			public void actionPerformed(ActionEvent evt){
                frame._tbAxis.setSelected(!frame._tbAxis.isSelected());
			}

			public void itemStateChanged(ItemEvent evt){
                frame.setAxisButton(frame._tbAxis.isSelected());
			}
    }

    private WorldXYAction worldXYAction = new WorldXYAction(this);

		private static class WorldXYAction extends AbstractAction implements ItemListener {

			final public static String actionName = "WorldXY";
			final Frame3D frame;

			WorldXYAction(Frame3D frame) { super(actionName); this.frame = frame; }

			public void actionPerformed(ActionEvent evt){
                frame._tbXY.setSelected(!frame._tbXY.isSelected());
			}

			/**
			 * Toggles by presence rather than by the button's state: an absent plane is added and
			 * a present one removed. This stays in step because each button event flips it once.
			 */
			public void itemStateChanged(ItemEvent evt){
				int pos;
				if((pos = frame.getChildIndex(frame._sceneBranchGroup, frame.XYPlane)) < 0){
					frame._sceneBranchGroup.addChild(frame.XYPlane);
				} else {
					frame._sceneBranchGroup.removeChild(pos);
				}

			}
    }

    private WorldXZAction worldXZAction = new WorldXZAction(this);

		private static class WorldXZAction extends AbstractAction implements ItemListener {

			final public static String actionName = "WorldXZ";
			final Frame3D frame;

			WorldXZAction(Frame3D frame) { super(actionName); this.frame = frame; }

			public void actionPerformed(ActionEvent evt){
                frame._tbXZ.setSelected(!frame._tbXZ.isSelected());
			}

			public void itemStateChanged(ItemEvent evt){
				int pos;
				if((pos = frame.getChildIndex(frame._sceneBranchGroup, frame.XZPlane)) < 0){
					frame._sceneBranchGroup.addChild(frame.XZPlane);
				} else {
					frame._sceneBranchGroup.removeChild(pos);
				}
			}
    }

    private WorldYZAction worldYZAction = new WorldYZAction(this);

		private static class WorldYZAction extends AbstractAction implements ItemListener {

			final public static String actionName = "WorldYZ";
			final Frame3D frame;

			WorldYZAction(Frame3D frame) { super(actionName); this.frame = frame; }

			public void actionPerformed(ActionEvent evt){
                frame._tbYZ.setSelected(!frame._tbYZ.isSelected());
			}

			public void itemStateChanged(ItemEvent evt){
				int pos;
				if((pos = frame.getChildIndex(frame._sceneBranchGroup, frame.YZPlane)) < 0){
					frame._sceneBranchGroup.addChild(frame.YZPlane);
				} else {
					frame._sceneBranchGroup.removeChild(pos);
				}
			}
    }

    JCheckBoxMenuItem floorMenuItem = new JCheckBoxMenuItem();
    private WorldFloorAction worldFloorAction = new WorldFloorAction(this);

		private static class WorldFloorAction extends AbstractAction implements ItemListener {

			final public static String actionName = "WorldFloor";
			final Frame3D frame;

			WorldFloorAction(Frame3D frame) { super(actionName); this.frame = frame; }

			/**
			 * Flips the check box; its item event then shows or hides the floor according to the
			 * new state.
			 */
			public void actionPerformed(ActionEvent evt){
				boolean b = frame.floorMenuItem.getState();
				frame.floorMenuItem.setState(!b);
			}

			public void itemStateChanged(ItemEvent evt){
				boolean b = frame.floorMenuItem.getState();
				frame.simpleFloor.switchFloor(b);
			}
    }

    private BodyBoneAction bodyBoneAction = new BodyBoneAction(this);

		private static class BodyBoneAction extends AbstractAction implements ItemListener {

			final public static String actionName = "BodyBone";
			final Frame3D frame;

			BodyBoneAction(Frame3D frame) { super(actionName); this.frame = frame; }

			public void actionPerformed(ActionEvent evt){
                frame._tbHierarchy.setSelected(!frame._tbHierarchy.isSelected());
			}

			/**
			 * Shows or hides bones on every body following the button, with the same transparency
			 * values as updateDisplayStatus.
			 */
			public void itemStateChanged(ItemEvent evt){
				boolean b = frame._tbHierarchy.isSelected();
				if (b) {
						for (int i = 0; i < frame.topPoints.length; i++) {
								frame.topPoints[i].showHierarchies();
								frame.topPoints[i].setTransparency(0.9f);
						}

				} else {
						for (int i = 0; i < frame.topPoints.length; i++) {
								frame.topPoints[i].hideHierarchies();
								frame.topPoints[i].setTransparency(0.5f);
						}
				}
			}
    }

    private BodySegAxisAction bodySegAxisAction = new BodySegAxisAction(this);

		private static class BodySegAxisAction extends AbstractAction implements ItemListener {

			final public static String actionName = "BodySegAxis";
			final Frame3D frame;

			BodySegAxisAction(Frame3D frame) { super(actionName); this.frame = frame; }

			public void actionPerformed(ActionEvent evt){
                frame._tbLocalAxis.setSelected(!frame._tbLocalAxis.isSelected());
			}

			/**
			 * Shows or hides each body's segment axes following the button.
			 */
			public void itemStateChanged(ItemEvent evt){
				boolean b = frame._tbLocalAxis.isSelected();
				if (b) {
						for (int i = 0; i < frame.topPoints.length; i++) {
								frame.topPoints[i].showAxises();
						}

				} else {
						for (int i = 0; i < frame.topPoints.length; i++) {
								frame.topPoints[i].hideAxises();
						}
				}
			}
    }

    private BodyCogAction bodyCogAction = new BodyCogAction(this);

		private static class BodyCogAction extends AbstractAction implements ItemListener {

			final public static String actionName = "BodyCog";
			final Frame3D frame;

			BodyCogAction(Frame3D frame) { super(actionName); this.frame = frame; }

			public void actionPerformed(ActionEvent evt){
                frame._tbCoG.setSelected(!frame._tbCoG.isSelected());
			}

			/**
			 * Turns each body's centre-of-gravity marker and its trail on or off together,
			 * following the button.
			 */
			public void itemStateChanged(ItemEvent evt){
                for (int i = 0; i < frame.topPoints.length; i++) {
					if ( frame._tbCoG.isSelected() ) {
						frame.topPoints[i].cogOn();
						frame.topPoints[i].cogTrailOn();
					} else {
						frame.topPoints[i].cogOff();
						frame.topPoints[i].cogTrailOff();
					}
				}
			}
    }

}
