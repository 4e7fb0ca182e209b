/*
 * Exercises one BuildingResearchFrame, opened once for the whole class, through its menu bar,
 * panels and buttons: loading a DXF building and a BVH motion, changing the human, outlining and
 * exporting views, and moving the camera. Tests run in name order and share the frame, its menu,
 * the 3D scene and a temporary directory, so tests that change the figure, the DXF scale or the
 * scene put them back before they end. Clicks are queued on the event thread so modal windows
 * don't block the test thread, and helpers poll the open windows by title or by contained
 * component type. Screen captures of the 3D canvas count reddish pixels to find the figure.
 */
package lorraNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.SegmentPoint;
import core.SegmentPointTop;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import util.Resources;

/**
 * De-Ji-Ten's jobs, each through its menu, panel or button, on one window built as main builds it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildingResearchFrameTest {

	/**
	 * These are set up once in openWindow and shared by every test; the menu bar is cast to
	 * BuildingResearchMenu to reach its items.
	 */
	static BuildingResearchFrame frame;
	static BuildingResearchMenu menu;
	/**
	 * A unique scratch directory for copied resources and exported files.
	 */
	static File tmpDir;

	@BeforeClass
	public static void openWindow() throws Exception {
		// as BuildingResearchFrame.setupEnvironment does
		Resources.setTextResource("jp");
		Environment.setLorvovikHome(Environment.LORVOVIK_HOME);
		Environment.setLastAccessDir(Environment.LORVOVIK_HOME);
		frame = new BuildingResearchFrame();
		frame.init();
		menu = (BuildingResearchMenu)frame.getJMenuBar();
		// createTempFile reserves a unique name; the file is then deleted and a directory made
		// under the same name.
		tmpDir = File.createTempFile("dejiten", "");
		tmpDir.delete();
		tmpDir.mkdir();
		// Gives the window time to show and render before the first capture.
		Thread.sleep(1000);
	}

	@AfterClass
	public static void closeWindow() {
		frame.dispose();
	}

	@Test
	public void applyUnchangedKeepsTheStartFigureSize() throws Exception {
		// runs first (name order): the figure as init left it
		int start = figureHeight();
		// Apply with untouched fields must redraw the figure at the same pixel height; the sleep
		// lets the redraw happen before the second capture.
		click(((HumanSettingPanel)find(frame, HumanSettingPanel.class)).applyButton);
		Thread.sleep(500);
		assertEquals(start, figureHeight());
	}

	@Test
	public void theWindowShowsTheFigure() throws Exception {
		assertTrue(frame.isShowing());
		// There is one entry in topPoints, and one top segment named body that is 158 high, the
		// start human that changingTheHuman restores.
		assertEquals(1, frame.topPoints.length);
		SegmentPointTop top = SegmentPoint.getTopSegments()[0];
		assertEquals("body", top.getGroupName());
		assertEquals(158.0, top.getHeight(), 0.01);
		// the red joints of the figure are on the 3D canvas
		BufferedImage img = capture(find(frame, Canvas3D.class));
		int red = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				// A pixel counts as red when its red channel is above 120 and green and blue are
				// both below 60.
				if (r > 120 && g < 60 && b < 60) red++;
			}
		}
		assertTrue("figure not drawn", red > 50);
	}

	@Test
	public void dxfBuildingLoadsThroughPreviewAndConfirm() throws Exception {
		File dxf = resource("building.dxf");
		int before = frame.getModelViewPanel().getSceneBranchGroup().numChildren();
		click(menu.dxfMenuItem);
		chooseFile(dxf);
		// The chooser is answered first, then the settings window is awaited by its title.
		JFrame settings = (JFrame)waitWindow("DXF読込み設定");
		DxfConfigDialog config = (DxfConfigDialog)find(settings, DxfConfigDialog.class);
		click(button(config, "プレビューする"));
		Window confirm = waitWindow("DXF読込み確定");
		// previewed: the building is in the scene
		assertEquals(before + 1, frame.getModelViewPanel().getSceneBranchGroup().numChildren());
		// Confirming keeps the previewed branch rather than adding another one, and hides the
		// settings window.
		click(button(confirm, "確定する"));
		Thread.sleep(300);
		assertFalse(settings.isVisible());
		javax.media.j3d.BranchGroup scene = frame.getModelViewPanel().getSceneBranchGroup();
		assertEquals(before + 1, scene.numChildren());
		// the quad faces were kept whole: 4 walls/floor x 2 triangles, the degenerate face left out
		javax.media.j3d.Shape3D shape = (javax.media.j3d.Shape3D)((javax.media.j3d.Group)((javax.media.j3d.Group)
				scene.getChild(before)).getChild(0)).getChild(0);
		assertEquals(24, ((javax.media.j3d.GeometryArray)shape.getGeometry()).getVertexCount());
		// take the building away again: the outlines of the other tests are the figure's
		((javax.media.j3d.BranchGroup)scene.getChild(before)).detach();
	}

	@Test
	public void dxfCustomScaleTakesDecimalsAndAsksForANumber() throws Exception {
		click(menu.dxfMenuItem);
		chooseFile(resource("building.dxf"));
		JFrame settings = (JFrame)waitWindow("DXF読込み設定");
		DxfConfigDialog config = (DxfConfigDialog)find(settings, DxfConfigDialog.class);
		// The ratio fields and radio buttons are private, so they are read by reflection on
		// DxfConfigDialog's own fields.
		JTextField[] ratio = {(JTextField)field(config, "scale1"), (JTextField)field(config, "scale2")};
		// The fifth radio button is the one selected so that the ratio fields set the scale.
		AbstractButton custom = ((AbstractButton[])field(config, "scaleRadioButtons"))[4];
		ratio[0].setText("1.5");
		ratio[1].setText("100");
		click(custom);
		click(button(config, "プレビューする"));
		// The preview is cancelled in its confirm window; the scale it used stays on the dialog.
		click(button(waitWindow("DXF読込み確定"), "キャンセル"));
		// 1.5 / 100 = 0.015, so the decimal in the first field was kept.
		assertEquals(0.015, config.scale, 1e-12);
		// an empty ratio: asked for a number, nothing previewed
		ratio[0].setText("");
		click(button(config, "プレビューする"));
		// The error is the first showing window other than the frame that holds a JOptionPane; its
		// first button dismisses it.
		JOptionPane pane = (JOptionPane)find(waitWindowWith(JOptionPane.class), JOptionPane.class);
		assertEquals(Resources.t.getString("err_neg_value"), pane.getMessage());
		click((JButton)find(pane, JButton.class));
		// back to 1/1 for the other tests
		ratio[0].setText("1");
		ratio[1].setText("1");
		click(((AbstractButton[])field(config, "scaleRadioButtons"))[0]);
		// The settings window is hidden, not disposed.
		settings.setVisible(false);
	}

	@Test
	public void dxfSavingMessageClosesWhenTheWriterEndedFirst() throws Exception {
		final File f = new File(tmpDir, "first.dxf");
		// msgDialog is cleared so the polling below can see when the runnable has made the dialog.
		frame.msgDialog = null;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// as ouputDXF, with the writer ended before the message is made
				BuildingResearchFrame.OutputThread out = new BuildingResearchFrame.OutputThread(frame, false, 0x1, f);
				out.start();
				try {
					// Joining here blocks the event thread until the writer has finished, so the
					// dialog is made only after the file is done.
					out.join();
				} catch (InterruptedException e) {
				}
				frame.msgDialog = new BuildingResearchFrame.MsgDialog(frame, frame, "DXF保存中");
				frame.msgDialog.show();
			}
		});
		try {
			// Waits up to 30 s (300 × 100 ms) for the event thread to assign msgDialog, then for
			// every message dialog to close by itself.
			for (int i = 0; i < 300 && frame.msgDialog == null; i++) Thread.sleep(100);
			waitGone("DXF保存中");
		} finally {
			// The dialog is disposed in any case, so none outlives the test.
			if (frame.msgDialog != null) frame.msgDialog.dispose();
		}
		// The writer must have finished the file with its EOF marker.
		assertTrue(read(f).endsWith("EOF"));
	}

	@Test
	public void bvhMotionPlaysAndScrubs() throws Exception {
		click(menu.bvhMenuItem);
		chooseFile(resource("walk.bvh"));
		// Gives the load started by the chooser time to finish.
		Thread.sleep(500);
		SegmentPointTop top = SegmentPoint.getTopSegments()[0];
		// The motion's last time and the slider's end time are both 1 s.
		assertEquals(1.0, top.getMaxTime(), 1e-6);
		assertEquals(1.0, frame.getSlider().getEndTime(), 1e-6);
		// the BVH's LeftKnee drives the figure's LeftLowLeg
		assertEquals(40.0, top.findSegmentJoint("LeftLowLeg").getRotX().calcValueTime(0.5), 1e-3);

		AnimationSettingPanel anim = (AnimationSettingPanel)find(frame, AnimationSettingPanel.class);
		click(anim.playButton);
		// After 400 ms of playing, the time has moved past 0.
		Thread.sleep(400);
		assertTrue(anim.isPlaying());
		assertTrue(frame.getSlider().getActiveTime() > 0.0);
		click(anim.stopButton);
		assertFalse(anim.isPlaying());
		// Stopping returns the slider to time 0.
		assertEquals(0.0, frame.getSlider().getActiveTime(), 1e-9);

		// scrub to 1 s by the time field: the figure moves 60 cm forward
		anim.timeField.setText("1.0");
		// postActionEvent is sent on the event thread, as pressing Enter in the field would be.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AnimationSettingPanel)find(frame, AnimationSettingPanel.class)).timeField.postActionEvent();
			}
		});
		assertEquals(1.0, frame.getSlider().getActiveTime(), 1e-9);
		assertEquals(1.0, frame.getCurrentTime(), 1e-9);
		Transform3D t = new Transform3D();
		frame.topPoints[0].getTranslationGroup().getTransform(t);
		Vector3d v = new Vector3d();
		t.get(v);
		// The scene translation is the model's z times 0.01, so 60 forward in the motion gives
		// 0.6. Requiring more than 0.1 proves the figure really moved.
		double expected = top.getTranslation(1.0).z * 0.01;
		assertTrue(expected > 0.1);
		assertEquals(expected, v.z, 1e-6);
	}

	@Test
	public void changingTheHumanChangesTheFigure() throws Exception {
		SegmentPointTop top = SegmentPoint.getTopSegments()[0];
		HumanSettingPanel human = (HumanSettingPanel)find(frame, HumanSettingPanel.class);
		// The shoulder offset is taken as a share of the height, so a change of height alone
		// doesn't change it.
		double shoulder = top.findSegmentJoint("LeftUpArm").getRelpos().x / top.getHeight();
		click(human.maleRadio);
		click(human.bodyFat);
		human.heightField.setText("172");
		click(human.applyButton);
		assertEquals(172.0, top.getHeight(), 0.01);
		double fatMale = top.findSegmentJoint("LeftUpArm").getRelpos().x / top.getHeight();
		// A fat male must have shoulders more than 10% wider, in proportion, than the start
		// figure.
		assertTrue("shoulders not wider: " + shoulder + " " + fatMale, fatMale > shoulder * 1.1);
		// back to the start figure for the other tests
		click(human.femaleRadio);
		click(human.bodyNormal);
		human.heightField.setText("158");
		click(human.applyButton);
		// Female, normal and 158 must give back the start proportion within 1e-6.
		assertEquals(shoulder, top.findSegmentJoint("LeftUpArm").getRelpos().x / top.getHeight(), 1e-6);
	}

	@Test
	public void viewsOutlinedAndExportedOneFilePerView() throws Exception {
		OutlineSettingPanel setting = (OutlineSettingPanel)find(frame, OutlineSettingPanel.class);
		OutlineDisplayPanel display = (OutlineDisplayPanel)find(frame, OutlineDisplayPanel.class);
		// Front, side and plan are all on, so sil holds three outlines, each of which must have
		// more than 10 points.
		setting.frontCheck.setSelected(true);
		setting.sideCheck.setSelected(true);
		setting.planCheck.setSelected(true);
		click(setting.showButton);
		assertNotNull(display.sil);
		assertTrue(points(display.sil[0]) > 10);
		assertTrue(points(display.sil[1]) > 10);
		// the plan view too: a skeleton without meshes is outlined by its (opaque) joints and bones
		assertTrue(points(display.sil[2]) > 10);

		File[] out = {new File(tmpDir, "front.dxf"), new File(tmpDir, "side.dxf"), new File(tmpDir, "plan.dxf")};
		// The export asks for one file per view, in the order front, side, plan. Each file is
		// awaited until written before the next chooser is answered, and then every saving message
		// must close.
		click(setting.dxfButton);
		for (int i = 0; i < out.length; i++) {
			chooseFile(out[i]);
			waitWritten(out[i]);
		}
		waitGone("DXF保存中");
		String[] text = new String[out.length];
		for (int i = 0; i < out.length; i++) {
			assertTrue(out[i].getName(), out[i].exists());
			text[i] = read(out[i]);
			// Each file has a POLYLINE after its first character and ends with EOF.
			assertTrue(text[i].indexOf("POLYLINE") > 0);
			assertTrue(text[i].endsWith("EOF"));
		}
		// each file holds its own view
		assertFalse(text[0].equals(text[1]));
		assertFalse(text[1].equals(text[2]));
	}

	@Test
	public void viewMenuItemsAct() throws Exception {
		View3DPanel view = frame.getModelViewPanel();
		Canvas3D canvas = (Canvas3D)find(frame, Canvas3D.class);
		click(menu.topMenuItem);
		// Each preset puts the eye 5 from the origin on one axis: top on +y, left on −x, right on
		// +x, front on +z.
		assertEquals(5.0, eye(canvas).y, 0.01);
		click(menu.leftMenuItem);
		assertEquals(-5.0, eye(canvas).x, 0.01);
		click(menu.rightMenuItem);
		assertEquals(5.0, eye(canvas).x, 0.01);
		click(menu.frontMenuItem);
		assertEquals(5.0, eye(canvas).z, 0.01);
		click(menu.centerMenuItem);
		// Center keeps the eye 5 from the origin, within 0.2.
		assertEquals(5.0, eye(canvas).distance(new Point3d(0, 0, 0)), 0.2);

		click(menu.parallelMenuItem);
		assertEquals(View.PARALLEL_PROJECTION, canvas.getView().getProjectionPolicy());
		click(menu.perspectiveMenuItem);
		assertEquals(View.PERSPECTIVE_PROJECTION, canvas.getView().getProjectionPolicy());

		// After the three plane items, the XY and YZ grids show their first child and the XZ grid
		// shows none.
		click(menu.xyMenuItem);
		assertEquals(0, view.XYSwitch.getWhichChild());
		click(menu.xzMenuItem);
		assertEquals(Switch.CHILD_NONE, view.XZSwitch.getWhichChild());
		click(menu.yzMenuItem);
		assertEquals(0, view.YZSwitch.getWhichChild());
		click(menu.axisMenuItem);
		// axisSwitch is private, so it is read by reflection; after the axis item it shows all
		// children.
		java.lang.reflect.Field f = View3DPanel.class.getDeclaredField("axisSwitch");
		f.setAccessible(true);
		assertEquals(Switch.CHILD_ALL, ((Switch)f.get(view)).getWhichChild());

		// grid spacing through its input dialog; the XZ grid stays hidden
		click(menu.gridMenuItem);
		// The grid item opens an input dialog; its text field gets 500 and its first button
		// confirms.
		JOptionPane pane = (JOptionPane)find(waitWindowWith(JOptionPane.class), JOptionPane.class);
		((JTextField)find(pane, JTextField.class)).setText("500");
		click((JButton)find(pane, JButton.class));
		Thread.sleep(300);
		// An entry of 500 gives a grid scale of 0.5, and the grid switches stay as the plane items
		// left them.
		assertEquals(0.5f, view.getGridScale(), 1e-6);
		assertEquals(Switch.CHILD_NONE, view.XZSwitch.getWhichChild());
		assertEquals(0, view.XYSwitch.getWhichChild());
	}

	// ---- helpers ----

	/** rows from the figure's highest red joint to its lowest on the 3D canvas */
	static int figureHeight() throws Exception {
		// Every pixel is scanned: top is the first row with a red pixel and bottom the last. With
		// no red pixel both stay −1 and the height is 0.
		BufferedImage img = capture(find(frame, Canvas3D.class));
		int top = -1, bottom = -1;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				if (((rgb >> 16) & 0xff) > 120 && ((rgb >> 8) & 0xff) < 60 && (rgb & 0xff) < 60) {
					if (top < 0) top = y;
					bottom = y;
				}
			}
		}
		return bottom - top;
	}

	/**
	 * Waits 300 ms for the view change to take effect, then maps the center eye from image-plate
	 * to virtual-world coordinates.
	 */
	static Point3d eye(Canvas3D canvas) throws Exception {
		Thread.sleep(300);
		Point3d eye = new Point3d();
		canvas.getCenterEyeInImagePlate(eye);
		Transform3D t = new Transform3D();
		canvas.getImagePlateToVworld(t);
		t.transform(eye);
		return eye;
	}

	/**
	 * Sums the sizes of the innermost lists of a list of lists of lists; for example, two entries
	 * whose lines hold 3 and 4 points give 7.
	 */
	static int points(ArrayList set) {
		int n = 0;
		for (int i = 0; i < set.size(); i++) {
			ArrayList lines = (ArrayList)set.get(i);
			for (int j = 0; j < lines.size(); j++) {
				n += ((ArrayList)lines.get(j)).size();
			}
		}
		return n;
	}

	/**
	 * Copies a resource from the test class's package on the classpath into tmpDir, so choosers
	 * get a real file; an earlier copy is overwritten.
	 */
	static File resource(String name) throws Exception {
		File f = new File(tmpDir, name);
		InputStream in = BuildingResearchFrameTest.class.getResourceAsStream(name);
		FileOutputStream out = new FileOutputStream(f);
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		out.close();
		in.close();
		return f;
	}

	/**
	 * Lines are joined with \n and nothing is added after the last one, so endsWith("EOF") holds
	 * whatever line ending the file has.
	 */
	static String read(File f) throws Exception {
		StringBuffer sb = new StringBuffer();
		BufferedReader r = new BufferedReader(new FileReader(f));
		String line;
		while ((line = r.readLine()) != null) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(line);
		}
		r.close();
		return sb.toString();
	}

	/**
	 * Copies the screen area where the component shows, so the window must be showing and
	 * uncovered for the pixels to be the component's.
	 */
	static BufferedImage capture(Component c) throws AWTException {
		Rectangle r = new Rectangle(c.getLocationOnScreen(), c.getSize());
		return new Robot().createScreenCapture(r);
	}

	/** clicks later on the event thread: modal dialogs it opens don't block the test */
	static void click(final AbstractButton b) throws Exception {
		// invokeLater lets the test go on while a modal dialog opened by the click waits. The
		// empty invokeAndWait returns once events queued before it have run, since a modal
		// dialog's own event loop still runs it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
	}

	/**
	 * Waits for a showing chooser, then selects and approves the file on the event thread as its
	 * approve button would; the sleep lets the chooser's caller go on.
	 */
	static void chooseFile(final File f) throws Exception {
		final JFileChooser chooser = (JFileChooser)find(waitWindowWith(JFileChooser.class), JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(f);
				chooser.approveSelection();
			}
		});
		Thread.sleep(300);
	}

	/**
	 * Polls all windows up to 200 times, 100 ms apart (about 20 s), for a showing one other than
	 * the main frame that contains a component of the type.
	 */
	static Window waitWindowWith(Class type) throws Exception {
		for (int i = 0; i < 200; i++) {
			Window[] ws = Window.getWindows();
			for (int j = 0; j < ws.length; j++) {
				if (ws[j].isShowing() && ws[j] != frame && find(ws[j], type) != null) return ws[j];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + type.getName());
	}

	/**
	 * Polls the same way by exact title; windows that are neither a Frame nor a Dialog have a null
	 * title and never match.
	 */
	static Window waitWindow(String title) throws Exception {
		for (int i = 0; i < 200; i++) {
			Window[] ws = Window.getWindows();
			for (int j = 0; j < ws.length; j++) {
				if (ws[j].isShowing() && title.equals(title(ws[j]))) return ws[j];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * Polls up to 300 × 100 ms for the file to exist and end with EOF, so a file still being
	 * written isn't taken.
	 */
	static void waitWritten(File f) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (f.exists() && read(f).endsWith("EOF")) return;
			Thread.sleep(100);
		}
		throw new AssertionError(f + " not written");
	}

	/**
	 * Polls up to 600 × 100 ms until no MsgDialog shows, whatever its text; label only appears in
	 * the failure message. It returns no earlier than the fourth check, about 300 ms in, so a
	 * dialog that opens just after the call is still waited for.
	 */
	static void waitGone(String label) throws Exception {
		for (int i = 0; i < 600; i++) {
			Window[] ws = Window.getWindows();
			boolean found = false;
			for (int j = 0; j < ws.length; j++) {
				if (ws[j].isShowing() && ws[j] instanceof BuildingResearchFrame.MsgDialog) found = true;
			}
			if (!found && i > 2) return;
			Thread.sleep(100);
		}
		throw new AssertionError(label + " still open");
	}

	static String title(Window w) {
		if (w instanceof java.awt.Frame) return ((java.awt.Frame)w).getTitle();
		if (w instanceof java.awt.Dialog) return ((java.awt.Dialog)w).getTitle();
		return null;
	}

	/**
	 * Searches depth-first by exact button text, starting with c itself, and returns null when
	 * nothing matches.
	 */
	static JButton button(Container c, String text) {
		if (c instanceof JButton && text.equals(((JButton)c).getText())) return (JButton)c;
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof Container) {
				JButton b = button((Container)cs[i], text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * getDeclaredField looks only at fields declared by o's own class, private ones included;
	 * setAccessible lets them be read.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Searches depth-first and returns c itself if it is of the type, otherwise the first match
	 * among its descendants, otherwise null.
	 */
	static Component find(Component c, Class type) {
		if (type.isInstance(c)) return c;
		if (c instanceof Container) {
			Component[] cs = ((Container)c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				Component r = find(cs[i], type);
				if (r != null) return r;
			}
		}
		return null;
	}
}
