/*
 * Menu bar for the research frame, with a File menu for DXF and BVH import and a View menu for
 * camera, projection, axis and grid settings. The bar is the ActionListener of every item and
 * turns each choice into one call on the frame. It passes fixed indices for camera views and grid
 * planes and the check state for toggles. The initial state is perspective projection with the
 * axis hidden.
 */
package lorraNor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import util.Resources;

/*
 * @(#)BuildingResearchMenu.java
 *
 * デ・じ・典のメニューバー (ファイルの読込み、表示の設定)
 *
 */
public class BuildingResearchMenu extends JMenuBar implements ActionListener {

	BuildingResearchFrame frame;

	/**
	 * These three labels are fixed text; the other items take their text from Resources.
	 */
	JMenuItem dxfMenuItem = new JMenuItem("DXF読込み...");
	JMenuItem bvhMenuItem = new JMenuItem("BVH読込み...");

	JMenuItem frontMenuItem = new JMenuItem();
	JMenuItem leftMenuItem = new JMenuItem();
	JMenuItem rightMenuItem = new JMenuItem();
	JMenuItem topMenuItem = new JMenuItem();
	JMenuItem centerMenuItem = new JMenuItem();
	JRadioButtonMenuItem parallelMenuItem = new JRadioButtonMenuItem();
	JRadioButtonMenuItem perspectiveMenuItem = new JRadioButtonMenuItem();

	JCheckBoxMenuItem axisMenuItem = new JCheckBoxMenuItem();
	JCheckBoxMenuItem xyMenuItem = new JCheckBoxMenuItem();
	JCheckBoxMenuItem xzMenuItem = new JCheckBoxMenuItem();
	JCheckBoxMenuItem yzMenuItem = new JCheckBoxMenuItem();
	JMenuItem gridMenuItem = new JMenuItem("グリッドの間隔...");

	public BuildingResearchMenu(BuildingResearchFrame f) {
		super();
		frame = f;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// ファイル
		JMenu fileMenu = new JMenu(Resources.t.getString("menu_file"));
		add(fileMenu);
		fileMenu.add(dxfMenuItem);
		fileMenu.add(bvhMenuItem);

		// 表示
		JMenu viewMenu = new JMenu(Resources.t.getString("menu_view"));
		add(viewMenu);

		JMenu cameraMenu = new JMenu(Resources.t.getString("menu_camera"));
		viewMenu.add(cameraMenu);
		frontMenuItem.setText(Resources.t.getString("tooltip_camera_front"));
		leftMenuItem.setText(Resources.t.getString("tooltip_camera_left"));
		rightMenuItem.setText(Resources.t.getString("tooltip_camera_right"));
		topMenuItem.setText(Resources.t.getString("tooltip_camera_top"));
		centerMenuItem.setText(Resources.t.getString("tooltip_camera_center"));
		cameraMenu.add(frontMenuItem);
		cameraMenu.add(leftMenuItem);
		cameraMenu.add(rightMenuItem);
		cameraMenu.add(topMenuItem);
		cameraMenu.add(centerMenuItem);
		cameraMenu.addSeparator();

		// The group keeps only one projection selected, starting with perspective.
		ButtonGroup projGroup = new ButtonGroup();
		parallelMenuItem.setText(Resources.t.getString("tooltip_proj_parallel"));
		perspectiveMenuItem.setText(Resources.t.getString("tooltip_proj_perspective"));
		projGroup.add(parallelMenuItem);
		projGroup.add(perspectiveMenuItem);
		perspectiveMenuItem.setSelected(true);
		cameraMenu.add(parallelMenuItem);
		cameraMenu.add(perspectiveMenuItem);

		viewMenu.addSeparator();

		axisMenuItem.setText(Resources.t.getString("tooltip_show_axis"));
		axisMenuItem.setSelected(false);
		viewMenu.add(axisMenuItem);

		// グリッド 初期状態はXZのみ表示
		JMenu worldMenu = new JMenu(Resources.t.getString("menu_world"));
		viewMenu.add(worldMenu);
		xyMenuItem.setText(Resources.t.getString("tooltip_show_xy"));
		xzMenuItem.setText(Resources.t.getString("tooltip_show_xz"));
		yzMenuItem.setText(Resources.t.getString("tooltip_show_yz"));
		xyMenuItem.setSelected(false);
		// setSelected fires no ActionEvent, and the listeners are added only below. So the frame
		// receives no call for these initial states.
		xzMenuItem.setSelected(true);
		yzMenuItem.setSelected(false);
		worldMenu.add(xyMenuItem);
		worldMenu.add(xzMenuItem);
		worldMenu.add(yzMenuItem);
		viewMenu.add(gridMenuItem);

		// Only items in this array are routed to actionPerformed, so a new item must be added here
		// to reach the frame.
		JMenuItem[] items = {dxfMenuItem, bvhMenuItem,
				frontMenuItem, leftMenuItem, rightMenuItem, topMenuItem, centerMenuItem,
				parallelMenuItem, perspectiveMenuItem,
				axisMenuItem, xyMenuItem, xzMenuItem, yzMenuItem, gridMenuItem};
		for (int i = 0; i < items.length; i++) {
			items[i].addActionListener(this);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == dxfMenuItem) {
			frame.importDxf();
		} else if (src == bvhMenuItem) {
			frame.importBvh();
		} else if (src == frontMenuItem) {
			// Camera views are passed as indices: front 0, left 1, right 2, top 3, centre 4.
			frame.changeCameraView(0);
		} else if (src == leftMenuItem) {
			frame.changeCameraView(1);
		} else if (src == rightMenuItem) {
			frame.changeCameraView(2);
		} else if (src == topMenuItem) {
			frame.changeCameraView(3);
		} else if (src == centerMenuItem) {
			frame.changeCameraView(4);
		} else if (src == parallelMenuItem) {
			// A radio item fires even when it is already selected, so the frame may receive the
			// same projection again.
			frame.setPerspective(false);
		} else if (src == perspectiveMenuItem) {
			frame.setPerspective(true);
		} else if (src == axisMenuItem) {
			// A check item has already toggled when the action fires, so isSelected gives the new
			// value.
			frame.toggleAxis(axisMenuItem.isSelected());
		} else if (src == xyMenuItem) {
			// Grid planes are passed as indices: XY 0, XZ 1, YZ 2.
			frame.togglePlane(0, xyMenuItem.isSelected());
		} else if (src == xzMenuItem) {
			frame.togglePlane(1, xzMenuItem.isSelected());
		} else if (src == yzMenuItem) {
			frame.togglePlane(2, yzMenuItem.isSelected());
		} else if (src == gridMenuItem) {
			frame.changeGridScale();
		}
	}
}
