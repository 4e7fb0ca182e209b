/*
 * Builds and runs the main window of a desktop tool that shows a human model in a Java 3D view
 * beside a 2D outline panel, with animation, human and outline setting panels underneath. Startup
 * loads a default trajectory file, wraps each top segment in a 3D node, and the time slider then
 * drives update3D and update3DCog. DXF files can be imported as a semi-transparent shape added to
 * the shared scene group, BVH motion can be loaded, and front, side and plan outlines can be
 * written to DXF on worker threads. A modal message dialog covers each write and is closed from
 * the worker thread.
 */
package lorraNor;

import core.FileBvh;
import core.FileTrj;
import core.SegmentPoint;
import core.SegmentPointTop;

import gui2d.TimeSlider;

import gui3d.SegmentPointTop3D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import lorvovik.Environment;
import lorvovik.MiscFileFilter;

import util.CustomFileChooser;
import util.Resources;
import util.Utils;

public class BuildingResearchFrame extends JFrame implements ComponentListener {

	private BuildingResearchMenu menu;

	private View3DPanel modelViewPanel;

	private TimeSlider timeSlider;
	private HumanSettingPanel humanSettingPanel;
	private OutlineSettingPanel outlineSettingPanel;
	private OutlineDisplayPanel outline;
	private AnimationSettingPanel anim;

	/**
	 * The entry method.
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

		// Must run before any frame is built, because the text resources and home directory it
		// sets are read by init and the splash.
		setupEnvironment();

		// prepare splash
		BuildingResearchFrame frame = new BuildingResearchFrame();

		//-- display splash loader
		SplashDialog sd = new SplashDialog(frame);
		// The splash stays up while init builds every panel and loads the default character, and
		// is disposed only after init returns.
		sd.show();

		//-- start initialization
		frame.init();

		sd.dispose();
	}

	/**
	 * Setup environment variables.
	 */
	private static void setupEnvironment() {
		//-- set displaying text
		String lang = "jp";

		// The language code is fixed, so every Resources.t lookup below uses the Japanese text
		// set.
		Resources.setTextResource(lang);

		//-- set LORVOVIK_HOME directory
		String homeDir = new String(Environment.LORVOVIK_HOME);
		if (homeDir == null) {
			//-- error, set default directory is invalid
			JOptionPane.showMessageDialog(null, 
					Resources.t.getString("err_incomplete_install"), 
					Resources.t.getString("error") + " 100",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		// The install directory is also the first directory offered by the file choosers, until a
		// load or import records another one.
		Environment.setLorvovikHome(homeDir);
		Environment.setLastAccessDir(homeDir);

	}

	/**
	 * Construct the LORVOVIK frame.
	 */
	public BuildingResearchFrame() {
		super("デ・じ・典　<デジタル版人体動作テンプレート ドローイングシステム>");
	}

	/**
	 * Save chooser created at the end of init with a DXF filter; ouputDXF reuses it for every
	 * view, so the directory last used carries over between saves.
	 */
	private CustomFileChooser cfc = null;

	/**
	 * Lower bound enforced by componentResized: the frame can't be made smaller than 859 by 626
	 * pixels.
	 */
	private Dimension minSize = new Dimension(859,626);

	/**
	 * Initialize and create components on desktop.
	 */
	public void init() {
		// Heavyweight popups are used so menus can draw over the heavyweight Java 3D canvas, which
		// would otherwise hide lightweight popups.
		setIconImage();
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		// メインウィンドウの設定
		menu = new BuildingResearchMenu(this);
		this.setJMenuBar(menu);
		Container c = getContentPane();
		c.setLayout (new BorderLayout()); // メインパネルのレイアウト設定

		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());

		//--- modelView と outline の分割パネルの設定 ---/
		c.add(center, BorderLayout.CENTER);
		modelViewPanel = new View3DPanel(this);
		modelViewPanel.setPreferredSize(new Dimension(360,270));

		outline = new OutlineDisplayPanel();
		outline.setPreferredSize(new Dimension(360,270));
		JSplitPane split = 
			new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
					           modelViewPanel,
                       outline);
		center.add(split, BorderLayout.CENTER);
		
		// Divider at 400 px; the 200 by 150 minimum sizes stop either pane from being squeezed out
		// when the divider is dragged.
		split.setDividerLocation(400);
		modelViewPanel.setMinimumSize(new Dimension(200, 150));
		outline.setMinimumSize(new Dimension(200, 150));

		//--- AnimationSettingパネルとOutlineSettingパネル ---//

		JPanel topPanel = new JPanel(new BorderLayout());
		// The slider is built here and loadTrj uses it, so it must exist before the default
		// character is loaded below.
		timeSlider = new TimeSlider();
		timeSlider.setBuildingResearchFrame(this);
		timeSlider.setFloatable(false);
		anim = new AnimationSettingPanel(this);
		topPanel.add(anim, BorderLayout.CENTER);
		center.add(topPanel, BorderLayout.SOUTH);


		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.LINE_AXIS));

		//--- OutLineSetting ---//
		humanSettingPanel = new HumanSettingPanel(this);
		bottomPanel.add(humanSettingPanel);

		outlineSettingPanel = new OutlineSettingPanel(this);
		topPanel.add(outlineSettingPanel, BorderLayout.EAST);

		//--- ロゴ BRILOGO ---//
		JPanel text = new JPanel();
		text.setBorder(BorderFactory.createEmptyBorder(5,4,0,7));
		text.setLayout(new BorderLayout());
		JLabel label = new JLabel();
		label.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + "BRILOGO.png"));
		label.setSize(new Dimension(348, 130));
		text.add(label, BorderLayout.CENTER);
		text.setPreferredSize(new Dimension(356,135));
		text.setMaximumSize(new Dimension(356,135));
		// Negative struts pull the logo panel a few pixels into its neighbours to close the gaps
		// of the box layout.
		bottomPanel.add(Box.createHorizontalStrut(-3));
		bottomPanel.add(text);
		bottomPanel.add(Box.createHorizontalStrut(-4));
		c.add(bottomPanel, BorderLayout.SOUTH);



		// Default human height, applied to the first top segment once the default character is
		// loaded.
		double DEFAULT_HEIGHT = 158f;
		Environment.SHADING_MODE = ColoringAttributes.NICEST;

		//dummy human data

	
				
				loadTrj(new File(Environment.LORVOVIK_HOME + "/characters/human(finefemale).trj"), false);
				
				// Recorded so the first changeHuman call sees this character as current and skips
				// rebuilding the polygons.
				prevPolySet = "human(finefemale)";

		
		// Needs topPoints filled by loadTrj; with no top segments index 0 would throw.
		SegmentPoint.getTopSegments()[0].setHeight(DEFAULT_HEIGHT);
		topPoints[0].updateBodyScale();

		humanSettingPanel.setHumanHeightText(SegmentPoint.getTopSegments()[0].getHeight());
		SwingUtilities.updateComponentTreeUI(this);

		// Centre-of-gravity markers and their trails start hidden for every loaded figure.
		for (int i=0; i<topPoints.length; i++) {
			topPoints[i].cogOff();
			topPoints[i].cogTrailOff();
		}

		// ウィンドウを閉じたときの動作
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// pack right after setSize resizes the frame to its preferred size, so the 700 by 620
		// value does not stay in force.
		this.setSize(700,620);
		this.pack();

	
		// Centres the frame on screen; for example a 1280 by 1024 screen and an 860 by 630 frame
		// give a location of (210, 197).
		this.setLocation((screenSize.width - this.getSize().width)/2, (screenSize.height - this.getSize().height)/2);

		this.setVisible(true);

		// Added after setVisible, so the minimum-size check only runs on resizes that happen after
		// the frame is first shown.
		this.addComponentListener(this);


		cfc = new CustomFileChooser(Environment.getLastAccessDir());

		cfc.setDialogType(CustomFileChooser.SAVE_DIALOG);
		cfc.setFileFilter (MiscFileFilter.createDxfFilter());
	}

	/**
	 * Set icon image of frame.
	 */
	private void setIconImage() {

		// A missing or unreadable icon only prints a stack trace; the frame keeps its default
		// icon.
		BufferedImage image = null;

		try {
			File f = new File(
					Environment.LORVOVIK_ICON + "lorvovik.png");

			image = ImageIO.read(f);
			setIconImage(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load a trajectory file.
	 * @param file the input .trj file
	 * @param isSetCurrentProj true to remember the file as the last accessed location
	 */

	private void loadTrj(File file, boolean isSetCurrentProj) {
		try { 

			// Order matters: old file data and the 3D nodes that refer to the old segments are
			// removed, and the segment list is cleared, before the new file is loaded.
			FileTrj.getInstance().resetAll();

			resetSegmentPoint3D();

			SegmentPoint.clearTopSegments();

			// Fills the top-segment list that createSegmentPoint3D reads right after.
			FileTrj.getInstance().load(file);

			createSegmentPoint3D();

			SegmentPointTop top = SegmentPoint.getTopSegments()[0];
			timeSlider.setActiveTime(0f, true);

			double maxTime = top.getMaxTime();

			// A file with no motion gets a 2.5 second range, so the slider never gets an empty
			// range.
			if (maxTime == 0) maxTime = 2.5f;

			timeSlider.changeRange(0, maxTime);


			if (isSetCurrentProj) {
				Environment.setLastAccessDir(file);
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, 
					Resources.t.getString("err_openfile") + " " + 
					e.getLocalizedMessage(), Resources.t.getString("error"), 
					JOptionPane.ERROR_MESSAGE);
			// Only a missing file is caught; it shows the error and then ends the whole program,
			// because startup can't go on without a character.
			System.exit(0);
		}
		System.gc();
	}



	/**
	 * One 3D wrapper per top segment, in the same order as SegmentPoint.getTopSegments(); index 0
	 * is the figure edited by changeHuman and init.
	 */
	SegmentPointTop3D[] topPoints = new SegmentPointTop3D[0];

	/**
	 * Rebuilds topPoints from the current top segments, attaching each new 3D node to the scene
	 * group of the model view; call it after a trajectory is loaded.
	 */
	public void createSegmentPoint3D() {

		synchronized (topPoints) {
			SegmentPointTop[] sp = SegmentPoint.getTopSegments();
			topPoints = new SegmentPointTop3D[sp.length];
			for (int i=0; i<sp.length; i++) {
				topPoints[i] = new SegmentPointTop3D(sp[i], modelViewPanel.getSceneBranchGroup());
			}
		}
	}

	/**
	 * Reset all points.
	 */
	public void resetSegmentPoint3D() {
		// Destroys every 3D node and leaves an empty array, so update3D and update3DCog do nothing
		// until createSegmentPoint3D runs again.
		synchronized (topPoints) {
			for (int i=0; i<topPoints.length; i++)
				topPoints[i].destruct();

			topPoints = new SegmentPointTop3D[0];

			repaint();
		}
	}

	/**
	 * Update points by time.
	 * @param time a time
	 */
	public void update3D(double time) {

		// Moves each figure to the given time and repaints; the slider calls this through the
		// frame reference set in init.
		synchronized (topPoints) {
			for (int i=0; i<topPoints.length; i++) {
				topPoints[i].update(time);
			}
			repaint();
		}
	}

	/**
	 * Update COG-point by time.
	 * @param time a time
	 */
	public void update3DCog(double time) {

		// Same walk as update3D, but moves only the centre-of-gravity markers.
		synchronized (topPoints) {
			for (int i=0; i<topPoints.length; i++) {
				topPoints[i].updateCog(time);
			}
			repaint();
		}
	}


	/**
	 * Shows an open dialog without a file filter; cancelling leaves the scene unchanged.
	 */
	protected void importDxf() {
		CustomFileChooser cfc = new CustomFileChooser(Environment.getLastAccessDir());
		cfc.setDialogType(CustomFileChooser.OPEN_DIALOG);

		int returnVal = cfc.showOpenDialog(this);

		if (returnVal != CustomFileChooser.APPROVE_OPTION) {
			return; // cancelled
		}

		File file = cfc.getSelectedFile();

		// Playback is stopped first, and the play button set back to its idle icons, so the
		// animation does not run while the import settings window is open.
		if (anim.isPlaying()) {
			anim.stopMovie();
			anim.playButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + "play_off.png"));
			anim.playButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + "play_on.png"));
		}
		// Clears the 2D outline, since it no longer matches the scene once a shape is added.
		outline.update((ArrayList[])null);

		// The settings window is built once and then hidden on close, so later imports reuse it
		// and only the file changes.
		if (dxfFrame == null) {
			dxfFrame = new JFrame("DXF読込み設定");
			dxfFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			dxfFrame.setLocationRelativeTo(null);

			newContentPane = new DxfConfigDialog(dxfFrame);
			newContentPane.setBuildingResearchFrame(this);
			newContentPane.setOpaque(true);

			dxfFrame.setContentPane(newContentPane);
			dxfFrame.pack();
		}
		newContentPane.setDxfFile(file);
		dxfFrame.setVisible(true);

	}

	/**
	 * Lazily created settings window for DXF import; it is hidden on close, not destroyed.
	 */
	private JFrame dxfFrame;

	private DxfConfigDialog newContentPane;

	public View3DPanel getModelViewPanel() {
		return modelViewPanel;
	}

	/**
	 * Branch group made by the last dxfFileRead call; each call replaces it.
	 */
	private BranchGroup bg;

	/**
	 * Reads a DXF file, gives it a blue half-transparent look, places it with the given scale,
	 * unit, origin and rotations, and adds it under the scene group. It returns the new detachable
	 * branch group, or null after showing an error if any step throws.
	 */
	public BranchGroup dxfFileRead (File file, double scale, double unit,
			double [] coord, double [] rev) {
		BranchGroup sceneBranchGroup = modelViewPanel.getSceneBranchGroup();

		try {
			String fileName = file.getAbsolutePath();
			String baseName;
			// Takes the name after the last path separator; for example a path ending in
			// "plans/floor.dxf" gives "floor.dxf".
			int i = fileName.lastIndexOf(File.separator);
			if (i != -1) {
				baseName = fileName.substring(i+1);
			} else {
				baseName = fileName;
			}

			URL url;
			url = file.toURL();

			// ＤＸＦファイルを読み込む
			DxfLoader dxfLoader = new DxfLoader(url, baseName);

			Shape3D dxfShape = dxfLoader.getDxfShape();

			// 多角形の設定
			Appearance shapeApp = new Appearance();
			Color DEFAULT_POLY_COLOR = Color.BLUE;

			Color3f col = new Color3f(DEFAULT_POLY_COLOR);
			Material ma = new Material();
			ma.setDiffuseColor (col);
			shapeApp.setMaterial (ma);

			// 多角形を半透明に
			TransparencyAttributes tatt =
				new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR,0.5f,
						TransparencyAttributes.BLEND_SRC_ALPHA,
						TransparencyAttributes.BLEND_ONE_MINUS_SRC_ALPHA);
			shapeApp.setTransparencyAttributes(tatt);
			// Transparency can be rewritten on the live scene because of this capability; without
			// it a change after attach throws.
			shapeApp.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

			dxfShape.setAppearance(shapeApp);
			dxfShape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
			dxfShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

			//-- 設定値より座標変換を行う

			Transform3D t3d = new Transform3D();

			//-- (0) 単位とスケールを処理する

			Vector3d scaleV = new Vector3d(scale * unit,
					scale * unit,
					scale * unit);
			// One uniform factor scale times unit; for example scale 2 and unit 0.001 give 0.002
			// on every axis.
			t3d.setScale (scaleV);

			//-- (1) 原点の移動
			Vector3d relpos = new Vector3d (coord[0],
					coord[1],
					coord[2]);

			// Sets only the translation part, so the scale set just before is kept.
			t3d.setTranslation (relpos);

			//-- (2) 回転の処理

			Transform3D rotateX = new Transform3D();
			Transform3D rotateY = new Transform3D();
			Transform3D rotateZ = new Transform3D();

			// Each Transform3D starts as the identity, so an angle of zero leaves that axis
			// unrotated; rotX, rotY and rotZ take radians.
			if (rev[0] != 0) {
				rotateX.rotX (rev[0]);
			}
			if (rev[1] != 0) {
				rotateY.rotY (rev[1]);
			}
			if (rev[2] != 0) {
				rotateZ.rotZ (rev[2]);
			}

			// The result is translation and scale times Rx times Ry times Rz, so each point is
			// rotated about Z, then Y, then X, then scaled, and then moved to the origin given in
			// coord.
			t3d.mul (rotateX);
			t3d.mul (rotateY);
			t3d.mul (rotateZ);


			bg = new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			// ALLOW_DETACH lets the caller remove the returned group from the live scene later.
			bg.setCapability (BranchGroup.ALLOW_DETACH);

			TransformGroup objTransG = new TransformGroup(t3d);
			objTransG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			objTransG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			objTransG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			objTransG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);

			// プロジェクトのシーングループにＤＸＦから取り込んだ形状を追加

			objTransG.addChild(dxfShape);
			objTransG.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);
			objTransG.setCapability (TransformGroup.ALLOW_CHILDREN_READ);

			bg.addChild(objTransG);

			// Adding to the live scene makes the shape visible right away; the capabilities above
			// must be set before this, because they can't be changed once attached.
			sceneBranchGroup.addChild(bg);

		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, 
					Resources.t.getString("err_openfile") + " " + file.getPath(), 
					Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return bg;

	}

	/**
	 * Like importDxf but with a BVH filter; cancelling changes nothing.
	 */
	protected void importBvh() {
		CustomFileChooser cfc = new CustomFileChooser(Environment.getLastAccessDir());
		cfc.setDialogType(CustomFileChooser.OPEN_DIALOG);
		cfc.setFileFilter (MiscFileFilter.createBVHFilter());

		int returnVal = cfc.showOpenDialog(this);

		if (returnVal != CustomFileChooser.APPROVE_OPTION) {
			return; // cancelled
		}

		File file = cfc.getSelectedFile();

		//-- ただし、アニメーションが再生中の場合、一旦停止ボタンを推す
		if (anim.isPlaying()) {
			anim.stopMovie();
			anim.playButton.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + "play_off.png"));
			anim.playButton.setPressedIcon(new ImageIcon(Environment.LORVOVIK_ICON + "play_on.png"));
		}

		outline.update((ArrayList[])null);

		// Loads the motion into the current segments; the slider range is then taken from the
		// first top segment, with no 2.5 second fallback as in loadTrj.
		FileBvh.getInstance().loadMotion(file);

		timeSlider.setActiveTime(0f, true);
		timeSlider.changeRange(0f, SegmentPoint.getTopSegments()[0].getMaxTime());
		// Lets the animation panel read the new slider range.
		anim.updateRange();

		System.gc();

		// Recorded only after a load that did not throw, so the next chooser opens in this file's
		// directory.
		Environment.setLastAccessDir(file);

	}

	/**
	 * Character name last applied to the model, compared in changeHuman to decide whether polygons
	 * must be rebuilt.
	 */
	private String prevPolySet = null;

	/**
	 * Applies the character, body type and height chosen in the human setting panel to the first
	 * figure. The renderer is stopped while the model changes and started again on both the
	 * success and failure paths.
	 */
	protected void changeHuman() {

		SegmentPointTop target = SegmentPointTop.getTopSegments()[0];

		String polySet = humanSettingPanel.getCharacter();
		String bodyType = humanSettingPanel.getHumanBodyType();

		String dir = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR +
		polySet + "/";

		String strBody = "body";

		if (bodyType == "_thin") {
			strBody = "body_thin";
		}

		if (bodyType == "_fat") {
			strBody = "body_fat";
		}

		// The body file is dir plus the body name plus ".kvh", where the name is "body" unless the
		// body type selects "body_thin" or "body_fat".
		String kvhFileName = dir + strBody + "." +
		"kvh";

		modelViewPanel.stopRenderer();

		try {
			File file = new File(kvhFileName);

			// Polygons are rebuilt only when the character differs from the one last applied; a
			// body-type change alone keeps the current polygons.
			if (!polySet.equals(prevPolySet)) {
				target.setPolySet(polySet);
				topPoints[0].updatePolygon();
			}

			target.setBodyType (dir, bodyType);
			target.updateRelPosWithKvh(file, true);
		} catch (Exception ex) {
			System.err.println("Cannot change character");
			modelViewPanel.startRenderer();
			// On failure prevPolySet keeps its old value, so the next call compares against the
			// character that was last applied.
			return;
		}

		double h = humanSettingPanel.getHumanHeight();

		// A height of zero or less is not applied; instead the field is refilled with the model's
		// current height.
		if (h <= 0f) {
			humanSettingPanel.setHumanHeightText(target.getHeight());
		} else {
			target.setHeight(h);
		}

		// Needed after both a new body file and a new height, so the 3D figure is scaled to the
		// segment's height.
		topPoints[0].updateBodyScale();

		prevPolySet = new String(polySet);

		modelViewPanel.startRenderer();
	}

	/**
	 * Fills the outline panel from the model view using the current human height; it passes true
	 * as the second argument, while getSilouette passes false.
	 */
	public void showOutline(boolean detail, int type) {
		outline.setPainting();
		outline.update(modelViewPanel.getSilouette(detail, true, type, humanSettingPanel.getHumanHeight()));
		outline.repaint();
	}

	/**
	 * Used by OutputThread, so it runs on that worker thread, not on the event thread.
	 */
	public ArrayList[] getSilouette(boolean detail, int type) {
		return modelViewPanel.getSilouette(detail, false, type, humanSettingPanel.getHumanHeight());
	}

	/**
	 * Worker for the last DXF save started; each view started in ouputDXF replaces it.
	 */
	OutputThread out = null;

	/**
	 * Target of the last DXF save; reset to null at the start of each ouputDXF call.
	 */
	File file = null;

	/**
	 * The type is a bit mask: 0x1 front, 0x10 side, 0x100 plan. Each set bit asks for its own file
	 * and starts its own OutputThread with just that bit; for example 0x11 gives two save dialogs
	 * and two threads. Declining to overwrite returns at once and skips the views after it.
	 */
	public void ouputDXF(boolean detail, int type) {

		file = null;

		// 正面図
		if ((type & 0x1) != 0) {

			cfc.setDialogTitle("正面図を保存する");
			int returnVal = cfc.showSaveDialog(this);

			if (returnVal == CustomFileChooser.APPROVE_OPTION) {
				file = cfc.getSelectedFile();

				String ext = Utils.getExtension(file);
				String fileName;

				// Adds ".dxf" when the chosen name has another extension or none; for example
				// "front" becomes "front.dxf" and "front.dxf" stays as it is.
				if (ext != null && ext.equals("dxf")) {
					fileName = file.getAbsolutePath();
				} else {
					fileName = file.getAbsolutePath() + '.' + "dxf";
				}

				file = new File(fileName);

				if (file.exists()) {
					String msg = file.getName() + Resources.t.getString("err_file_exist");
					String title = Resources.t.getString("confirm");
					int resultValue = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION);
					if (resultValue != JOptionPane.YES_OPTION) {
						return;
					}
				}

				// DXFファイルの生成　とりあえず生成せずに別のところで処理をする。

				out = new OutputThread(this, detail, 0x1, file); // 生成されたやつ

				out.start();

				msgDialog = new MsgDialog(this, this, "DXF保存中");
				// The dialog is modal, so this call blocks until the worker thread closes it.
				msgDialog.show();
			}
		}
		// 側面図
		if ((type & 0x10) != 0) {

			cfc.setDialogTitle("側面図を保存する");
			int returnVal = cfc.showSaveDialog(this);

			if (returnVal == CustomFileChooser.APPROVE_OPTION) {
				file = cfc.getSelectedFile();

				String ext = Utils.getExtension(file);
				String fileName;

				if (ext != null && ext.equals("dxf")) {
					fileName = file.getAbsolutePath();
				} else {
					fileName = file.getAbsolutePath() + '.' + "dxf";
				}

				file = new File(fileName);

				if (file.exists()) {
					String msg = file.getName() + Resources.t.getString("err_file_exist");
					String title = Resources.t.getString("confirm");
					int resultValue = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION);
					if (resultValue != JOptionPane.YES_OPTION) {
						return;
					}
				}

				try {
					file.createNewFile();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				out = new OutputThread(this, detail, 0x10, file); // 生成されたやつ

				out.start();

				msgDialog = new MsgDialog(this, this, "DXF保存中");
				msgDialog.show();
			}
		}
		// 平面図
		if ((type & 0x100) != 0) {

			cfc.setDialogTitle("平面図を保存する");
			int returnVal = cfc.showSaveDialog(this);

			if (returnVal == CustomFileChooser.APPROVE_OPTION) {
				file = cfc.getSelectedFile();

				String ext = Utils.getExtension(file);
				String fileName;

				if (ext != null && ext.equals("dxf")) {
					fileName = file.getAbsolutePath();
				} else {
					fileName = file.getAbsolutePath() + '.' + "dxf";
				}

				file = new File(fileName);

				if (file.exists()) {
					String msg = file.getName() + Resources.t.getString("err_file_exist");
					String title = Resources.t.getString("confirm");
					int resultValue = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION);
					if (resultValue != JOptionPane.YES_OPTION) {
						return;
					}
				}

				try {
					file.createNewFile();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				out = new OutputThread(this, detail, 0x100, file); // 生成されたやつ

				out.start();

				msgDialog = new MsgDialog(this, this, "DXF保存中");
				msgDialog.show();
			}
		}
	}

	/**
	 * Worker that computes the silhouettes and writes the view whose bit is set in type to the
	 * given file, then closes the frame's message dialog. Index 0, 1 and 2 of the silhouette array
	 * hold front, side and plan.
	 */
	static class OutputThread extends Thread {
		final BuildingResearchFrame owner;
		boolean detail = false;
		int type = 0;
		File f;

		public OutputThread(BuildingResearchFrame frame, boolean detail, int type, File f) {
			this.owner = frame;
			this.detail = detail;
			this.type = type;
			this.f = f;
		}

		public void run() {

			ArrayList[] sil = owner.getSilouette(detail, type);

			if ((type & 0x1) != 0) {
				owner.modelViewPanel.writeDXF(f.getAbsolutePath(), sil[0]);
			}

			if ((type & 0x10) != 0) {
				owner.modelViewPanel.writeDXF(f.getAbsolutePath(), sil[1]);
			}

			if ((type & 0x100) != 0) {
				owner.modelViewPanel.writeDXF(f.getAbsolutePath(), sil[2]);
			}

			// ouputDXFが作って表示したメッセージを、イベントスレッドで閉じる
			SwingUtilities.invokeLater(new Runnable() {
				// Runs on the event thread; it disposes the modal dialog that ouputDXF showed,
				// which releases the blocked show call.
				public void run() {
					if (owner.msgDialog != null) {
						owner.msgDialog.dispose();
					}
				}
			});
		}
	}

	public TimeSlider getSlider() {
		return this.timeSlider;
	}

	/**
	 * Plane 0 toggles XY, 1 toggles XZ, and any other value toggles YZ.
	 */
	public void togglePlane(int planeNo, boolean sel) {
		//	0 -> XY 1 -> XZ 2 -> YZ
		if (planeNo == 0) {
			modelViewPanel.switchXY(sel);
		} else if (planeNo == 1) {
			modelViewPanel.switchXZ(sel);
		} else {
			modelViewPanel.switchYZ(sel);
		}
	}

	public void toggleAxis(boolean sel) {
		modelViewPanel.switchAxis(sel);
	}

	/**
	 * True selects projection policy 0 and false selects 1.
	 */
	public void setPerspective(boolean pers) {
		if (pers) {
			modelViewPanel.changeProjectionPolicy(0);
		} else {
			modelViewPanel.changeProjectionPolicy(1);
		}
	}

	/**
	 * Codes 0 to 4 pick front, left, right, top and centre cameras; any other code does nothing.
	 */
	public void changeCameraView(int type) {
		switch (type) {
		case 0:
			modelViewPanel.frontCamera();
			break;
		case 1:
			modelViewPanel.leftCamera();
			break;
		case 2:
			modelViewPanel.rightCamera();
			break;
		case 3:
			modelViewPanel.topCamera();
			break;
		case 4:
			modelViewPanel.centerCamera();
			break;
		}
	}

	/**
	 * Asks for the grid spacing in whole millimetres and passes it to the view in metres.
	 */
	public void changeGridScale() {
		String retval = null;
		boolean ok = false;

		// The current scale is shown in millimetres; for example a scale of 0.5 shows as 500.
		int value = (int)(modelViewPanel.getGridScale() * 1000f);

		while (!ok) {
			retval = JOptionPane.showInputDialog(this,
					"グリッドの間隔(mm)を入力してください",
					String.valueOf(value));
			// Cancel ends the loop and leaves the scale unchanged.
			if (retval == null) {
				ok = true;
				continue;
			}

			try {
				value = Integer.parseInt(retval);
				// Zero or negative values prompt again, showing the rejected value as the default.
				if (value <= 0) {
					JOptionPane.showMessageDialog(this,
							"0以上の値を入力してください",
							"エラー",
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				ok = true;
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this,
						"整数値を入力してください",
						"エラー",
						JOptionPane.ERROR_MESSAGE);
			}
		}

		if (retval != null) {
			// For example an entry of 250 sets a scale of 0.25.
			modelViewPanel.changeScale(value / 1000f);
		}
	}

	public double getCurrentTime() {
		// Reads the time shown in the animation panel's field; text that is not a number makes
		// Double.parseDouble throw NumberFormatException.
		return Double.parseDouble(anim.timeField.getText());
	}

	/**
	 * Clamps each dimension to minSize, for example a 700 by 500 frame becomes 859 by 626, and
	 * re-centres the frame on screen only when it had to grow.
	 */
	public void componentResized(ComponentEvent ce) {
		int h = getHeight();
		int w = getWidth();

		boolean resize = false;

		if (h < minSize.height) {
			h = minSize.height;
			resize = true;
		}

		if (w < minSize.width) {
			w = minSize.width;
			resize = true;
		}

		if (resize) {
			this.setSize(w, h);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			this.setLocation((screenSize.width - this.getSize().width)/2, (screenSize.height - this.getSize().height)/2);
		}
	}

	public void componentMoved(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	public void componentHidden(ComponentEvent ce) {
	}

	/**
	 * Progress dialog from the last ouputDXF save; OutputThread disposes it when its write ends.
	 */
	MsgDialog msgDialog = null;

	/**
	 * Modal 150 by 100 message box shown during DXF writes; the user can't close it, so it stays
	 * until OutputThread disposes it.
	 */
	static class MsgDialog extends JDialog {
		final BuildingResearchFrame owner;
		String msg = null;

		public MsgDialog (BuildingResearchFrame frame, JFrame frame1, String msg) {
			super(frame1);
			this.owner = frame;

			this.msg = msg;

			this.setModal(true);
			init();
		}

		public void init() {
			this.setSize(new Dimension(150,100));

			getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
			JPanel msgPanel = new JPanel();
			JLabel msgLabel = new JLabel(this.msg);

			msgPanel.setLayout(new BoxLayout(msgPanel, BoxLayout.LINE_AXIS));

			msgLabel.setFont(msgLabel.getFont().deriveFont(30));

			msgPanel.add(Box.createHorizontalGlue());
			msgPanel.add(msgLabel);
			msgPanel.add(Box.createHorizontalGlue());

			getContentPane().add(Box.createVerticalGlue());
			getContentPane().add(msgPanel);
			getContentPane().add(Box.createVerticalGlue());
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}

		/**
		 * Centres the dialog on screen before showing it; its size is set in init, so the centre
		 * is correct on first show.
		 */
		public void show() {
			Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((scr.width - getWidth())/2, (scr.height - getHeight())/2);
			super.show();
		}
	}

	/**
	 * Undecorated frame that only shows the splash image centred on screen; main shows and
	 * disposes it around init.
	 */
	static class SplashDialog extends JFrame {
		final BuildingResearchFrame owner;

		public SplashDialog (BuildingResearchFrame frame) {
			super();
			this.owner = frame;
			init();
		}

		private void init() {
			JLabel label = new JLabel();
			label.setIcon(new ImageIcon(Environment.LORVOVIK_ICON + "splashdialog.png"));
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(label, BorderLayout.CENTER);
			setUndecorated(true);
			pack();
			Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((scr.width - getWidth())/2, (scr.height - getHeight())/2);
		}
	}
}
