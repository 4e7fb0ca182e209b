/*
 * Main application window and program entry point. main sets the text language, checks the install
 * directory, starts logging and asks for a login, then builds the single MainFrame. Its jbInit
 * creates or reuses the EventStack and Frame3D singletons before MainPanel, builds menus and
 * shortcuts, and shows the main window with the 3D window to its right. Menu actions lead to file
 * operations (trj open/save, BVH import/export, .ma export, movies, DV conversion) that share
 * chooseFile and chooseSaveFile. After loading, they refresh the time slider and views through
 * updateTimeRange. State is shared through singletons: FileTrj, SegmentPoint's top segments,
 * BodyClickPanel, Frame3D and Environment's current project.
 */
package lorvovik;

import core.FileBvh;
import core.FileMaya;
import core.FileTrj;
import core.SegmentPoint;
import core.SegmentPointTop;

import display.Frame3D;

import function.AnimationEditorListener;
import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import gui2d.TimeSlider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import lorvovik.bodymanager.BodyManagerFrame;
import lorvovik.command.EventStack;
import lorvovik.movie.MovieFileOpenFrame;

import util.CustomFileChooser;
import util.DVControl;
import util.ExploreSettingDialog;
import util.HelpExplore;
import util.InOutSelectDialog;
import util.Logger;
import util.LorvovikLogin;
import util.Resources;
import util.Utils;

/**
 * Lorvovikのメインウインドウ。起動(main)もここから。
 * 2Dボーンクリック(MainPanel)を持ち、3D表示(Frame3D)を作って表示する。
 */
public class MainFrame extends JFrame {

	/**
	 * シングルトン
	 */
	private static MainFrame self = null;
	/**
	 * Returns null until the constructor has run.
	 */
	public static MainFrame getInstance() {
		return self;
	}

	private MainPanel mainPanel;
	public MainPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * The accelerator bindings live in this panel's action and input maps; disableAllAccelerators
	 * clears them from here.
	 */
	JPanel contentPanel = new JPanel();
	JMenuBar menuBar = new JMenuBar();

	// help関係
	private static String urlHelpHtml = "LORVOVIK.chm";
	/**
	 * Created in jbInit before setMenuBar; the Help menu item calls its show method.
	 */
	private HelpExplore helpExplore;

	public MainFrame() {
		// self is set before jbInit, so code reached from jbInit can already use getInstance.
		Utils.kassert(self == null); // このクラスは複数個作っちゃダメ
		self = this;
		// Exceptions from jbInit are only printed, so the window can be left half built.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// icon
		try {
			// A missing file makes ImageIO throw, which is caught below; an unreadable format
			// gives null and leaves the default icon.
			BufferedImage image = ImageIO.read(new File(Environment.LORVOVIK_ICON + "lorvovik.png"));
			if (image != null) setIconImage(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Canvas3D(heavyweight)の上にメニューを出すため
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		// The new EventStack is not stored here; later code reaches it only through
		// EventStack.getInstance(), so it must not be created twice.
		if (EventStack.getInstance() == null) {
			new EventStack(); // Undo/Redo
		}
		// 3D表示はMainPanel(BodyTrajManipulatePanel)より先に作る
		if (Frame3D.getInstance() == null) {
			new Frame3D();
		}
		mainPanel = new MainPanel();
		// 保存した設定(ループ, AVIフレームレート)を渡す(showOptionsと同じ)
		mainPanel.getBodyTrajManipulatePanel().setAviFrameRate(OptionParameters.getInstance().getAviFrameRate());
		mainPanel.getBodyTrajManipulatePanel().setAnimationLoop(OptionParameters.getInstance().isAnimationLoop());
		BodyClickPanel.getInstance().reinit(); // 読み込んだボディの2D表示

		// Frame3D gets its owner before setCharMenu builds its character menu.
		Frame3D.getInstance().setMainFrame(this);
		Frame3D.getInstance().setCharMenu();

		// Same pair of calls that changeNormalExtraMode makes, but without toggling
		// Environment.mode, so both views start in the mode already set.
		mainPanel.changeNormalExtraMode();
		Frame3D.getInstance().changeNormalExtraMode();

		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(mainPanel, BorderLayout.CENTER);
		// 再生用ツールバー(prev/stop/play/next, 速度)
		contentPanel.add(Frame3D.getInstance().getPreviewJToolBar(), BorderLayout.SOUTH);
		setContentPane(contentPanel);

		helpExplore = new HelpExplore(this, urlHelpHtml);
		setMenuBar();
		// 曲線エディタ・ドープシートのApplyで、今の時刻の2D・3D表示を描きなおす
		AnimationEditorListener applyListener = new AnimationEditorListener() {
			public void animationApplyed(float time) {
				TimeSlider timeSlider = mainPanel.getTimeSlider();
				timeSlider.setActiveTime(timeSlider.getActiveTime(), false);
			}
			public void animationChanged(float time) {
			}
		};
		// One listener object serves both the curve editor and the dope sheet.
		FunctionCurveFrame.getInstance().addAnimationListner(applyListener);
		DopeSheetFrame.getInstance().addAnimationListner(applyListener);
		// Registers the Ctrl shortcuts here and, through Frame3D, in the 3D window.
		enableAllAccelerators();

		// Starts with no current project, so the first Save goes through the file chooser.
		Environment.setCurrentProj(null, this);

		// The close box goes through exit, so options are saved and logging ends before the JVM
		// stops.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		// pack sets the real size that the placement below depends on.
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the main window while leaving 480 px for the 3D window on its right. For
		// example, a 1280 px screen and a 600 px frame give x = (1280 - 600 - 480) / 2 = 100.
		// Math.max keeps the window from starting off screen.
		setLocation(Math.max(0, (screenSize.width - getWidth() - 480) / 2), Math.max(0, (screenSize.height - getHeight()) / 2));
		setVisible(true);

		// Placed only after the main frame is packed and shown, so getX, getY, getWidth and
		// getHeight hold their final values.
		Frame3D frame3d = Frame3D.getInstance();
		frame3d.pack();
		// At least 560 px wide, and as tall as the main window.
		frame3d.setSize(Math.max(frame3d.getWidth(), 560), getHeight());
		frame3d.setLocation(getX() + getWidth(), getY());
		frame3d.setVisible(true);
		// Draws the pose at time 0 once the window is visible.
		frame3d.update3D(0);
	}

	/**
	 * The label comes from the Resources.t text bundle by key. The item is returned so callers can
	 * disable it later.
	 */
	private JMenuItem addItem(JMenu menu, String key, ActionListener l) {
		JMenuItem item = new JMenuItem(Resources.t.getString(key));
		item.addActionListener(l);
		menu.add(item);
		return item;
	}

	/**
	 * Each item only forwards to a method here, to MainPanel or to a singleton, so the same
	 * actions can be reached from elsewhere.
	 */
	void setMenuBar() {
		setJMenuBar(menuBar);

		/* File */
		JMenu fileMenu = new JMenu(Resources.t.getString("menu_file"));
		menuBar.add(fileMenu);
		addItem(fileMenu, "menuitem_new", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newTrj();
			}
		});
		addItem(fileMenu, "tooltip_open", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openTrj();
			}
		});
		JMenuItem saveItem = addItem(fileMenu, "tooltip_save", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveTrj(false);
			}
		});
		JMenuItem saveAsItem = addItem(fileMenu, "menuitem_saveas", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveTrj(true);
			}
		});
		fileMenu.addSeparator();
		addItem(fileMenu, "menuitem_importbvh", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importBVH();
			}
		});
		JMenuItem bvhItem = addItem(fileMenu, "tooltip_bvhexport", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveBVH_actionPerformed(e);
			}
		});
		JMenuItem mayaItem = addItem(fileMenu, "menuitem_exportmaya", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMaya();
			}
		});
		fileMenu.addSeparator();
		addItem(fileMenu, "tooltip_openmovie", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openMovieMenuItem_actionPerformed(e);
			}
		});
		JMenuItem movieItem = addItem(fileMenu, "menuitem_outputmovie", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.getBodyTrajManipulatePanel().saveMovie_actionPerformed(e);
			}
		});
		addItem(fileMenu, "name_dvconvert", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				convertDV();
			}
		});
		fileMenu.addSeparator();
		addItem(fileMenu, "menuitem_exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		// In demo mode every save and export item is disabled; opening and importing stay
		// available.
		if (Environment.demo) {
			saveItem.setEnabled(false);
			saveAsItem.setEnabled(false);
			bvhItem.setEnabled(false);
			mayaItem.setEnabled(false);
			movieItem.setEnabled(false);
		}

		/* Edit */
		JMenu editMenu = new JMenu(Resources.t.getString("menu_edit"));
		menuBar.add(editMenu);
		addItem(editMenu, "tooltip_undo", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				EventStack.getInstance().undo();
			}
		});
		addItem(editMenu, "tooltip_redo", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				EventStack.getInstance().redo();
			}
		});
		editMenu.addSeparator();
		addItem(editMenu, "menuitem_copy", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clipboard operations act on the selected points of BodyClickPanel's top point.
				// Cut and paste repaint the panel afterwards because they change the pose.
				BodyClickPanel.getInstance().getTopPoint().copySelectedPoints();
			}
		});
		addItem(editMenu, "menuitem_cut", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BodyClickPanel.getInstance().getTopPoint().cutSelectedPoints();
				BodyClickPanel.getInstance().repaint();
			}
		});
		addItem(editMenu, "menuitem_paste", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BodyClickPanel.getInstance().getTopPoint().pasteClipBoadPoints();
				BodyClickPanel.getInstance().repaint();
			}
		});
		addItem(editMenu, "menuitem_resetpose", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BodyClickPanel.getInstance().resetBody2D();
				BodyClickPanel.getInstance().repaint();
			}
		});
		editMenu.addSeparator();
		addItem(editMenu, "tooltip_ins_key", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.addKeyframe();
			}
		});
		addItem(editMenu, "tooltip_del_key", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.deleteKeyframe();
			}
		});

		/* View */
		JMenu viewMenu = new JMenu(Resources.t.getString("menu_view"));
		menuBar.add(viewMenu);
		addItem(viewMenu, "name_frame3d", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// toFront brings the 3D window forward even when it is already visible.
				Frame3D.getInstance().setVisible(true);
				Frame3D.getInstance().toFront();
			}
		});
		addItem(viewMenu, "name_fcurve", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FunctionCurveFrame.getInstance().setVisible(true);
			}
		});
		addItem(viewMenu, "name_dopesheet", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DopeSheetFrame.getInstance().setVisible(true);
			}
		});
		viewMenu.addSeparator();
		addItem(viewMenu, "menuitem_switchOnion", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.toggleOnionSkinState();
			}
		});
		addItem(viewMenu, "tooltip_resize", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.resetZoom();
			}
		});
		viewMenu.addSeparator();
		addItem(viewMenu, "tooltip_leftbody", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.showLeftBody();
			}
		});
		addItem(viewMenu, "tooltip_rightbody", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.showRightBody();
			}
		});
		addItem(viewMenu, "tooltip_allbody", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.showAllBody();
			}
		});

		/* Tool */
		JMenu toolMenu = new JMenu(Resources.t.getString("menu_tool"));
		menuBar.add(toolMenu);
		addItem(toolMenu, "name_settings", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showOptions();
			}
		});
		addItem(toolMenu, "name_bodymanager", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The body manager is a singleton window, so repeated clicks show the same frame.
				BodyManagerFrame.getInstance().show();
			}
		});
		addItem(toolMenu, "menuitem_extramode", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeNormalExtraMode();
			}
		});
		toolMenu.addSeparator();
		addItem(toolMenu, "menuitem_maxlink", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.initializeMaxProxy();
			}
		});
		addItem(toolMenu, "menuitem_browser", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setBrowserLocation();
			}
		});

		/* Help */
		JMenu helpMenu = new JMenu(Resources.t.getString("menu_help"));
		menuBar.add(helpMenu);
		addItem(helpMenu, "menuitem_onlinehelp", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				helpExplore.show();
			}
		});
	}

	/* キーアクセラレータ */
	static final String UNDO = "Undo";
	/**
	 * These strings only link the input map to the action map; they are never shown to the user.
	 */
	static final String REDO = "Redo";
	static final String INSERT_KEY = "InsertKey";
	static final String DELETE_KEY = "DeleteKey";

	/**
	 * WHEN_IN_FOCUSED_WINDOW makes the shortcuts work whichever child of the window has focus. The
	 * same four actions are also reachable from the Edit menu.
	 */
	public void enableAllAccelerators() {
		ActionMap ap = contentPanel.getActionMap();
		ap.put(UNDO, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				EventStack.getInstance().undo();
			}
		});
		ap.put(REDO, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				EventStack.getInstance().redo();
			}
		});
		ap.put(INSERT_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.addKeyframe();
			}
		});
		ap.put(DELETE_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.deleteKeyframe();
			}
		});
		// The action map entries stay in place after disableAllAccelerators, so calling this again
		// only has to restore the key bindings.
		InputMap ip = contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), UNDO);
		ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK), REDO);
		ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK), INSERT_KEY);
		ip.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), DELETE_KEY);

		Frame3D.getInstance().enableAllAccelerators();
	}

	public void disableAllAccelerators() {
		InputMap ip = contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Clears every binding in this input map, not just the four added here.
		ip.clear();

		Frame3D.getInstance().disableAllAccelerators();
	}

	/* ファイル関係 */
	private File chooseFile(FileFilter filter, boolean save) {
		// The dialog starts in the last accessed directory.
		CustomFileChooser cfc = new CustomFileChooser(Environment.getLastAccessDir());
		cfc.setFileFilter(filter);
		int retval;
		if (save) {
			cfc.setDialogType(CustomFileChooser.SAVE_DIALOG);
			retval = cfc.showSaveDialog(this);
		} else {
			retval = cfc.showOpenDialog(this);
		}
		// Cancel or an error returns null, and every caller treats null as "do nothing".
		if (retval != JFileChooser.APPROVE_OPTION) return null;
		return cfc.getSelectedFile();
	}

	// 保存先: 拡張子を付け、上書きを確認する
	private File chooseSaveFile(FileFilter filter, String filetype) {
		File file = chooseFile(filter, true);
		if (file == null) return null;
		String ext = Utils.getExtension(file);
		// Appends the extension when it is missing or differs. For example, "walk" becomes
		// "walk.trj" and "walk.txt" becomes "walk.txt.trj".
		if (ext == null || !ext.equals(filetype)) {
			file = new File(file.getAbsolutePath() + '.' + filetype);
		}
		// Any answer other than Yes cancels the save and returns null.
		if (file.exists()) {
			int returnVal = JOptionPane.showConfirmDialog(this, file.getName() + " " + Resources.t.getString("err_file_exist"),
					Resources.t.getString("confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (returnVal != JOptionPane.YES_OPTION) return null;
		}
		return file;
	}

	/* 新しくつくりなおし */
	public void newTrj() {
		// The data is cleared before the panel and time range are rebuilt, and the project is then
		// marked as unsaved.
		FileTrj.getInstance().resetAll();
		mainPanel.newTrj();
		updateTimeRange();
		Environment.setCurrentProj(null, this);
	}

	public void openTrj() {
		// Playback is stopped before the data it plays is replaced.
		mainPanel.getBodyTrajManipulatePanel().stopMovie();
		File file = chooseFile(MiscFileFilter.createTrjFilter(), false);
		if (file == null) return;

		// State is cleared before loading, so a failed load leaves nothing behind; newTrj then
		// restores an empty project.
		FileTrj.getInstance().resetAll();
		Frame3D.getInstance().resetSegmentPoint3D();
		SegmentPoint.clearTopSegments();
		try {
			FileTrj.getInstance().load(file);
			// A load that yields no character is reported like a missing file.
			if (SegmentPoint.getTopSegments().length == 0) throw new FileNotFoundException(file.getName());
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, Resources.t.getString("err_openfile") + " " + e.getLocalizedMessage(),
					Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
			newTrj();
			return;
		}
		// The 3D points and 2D view are rebuilt only after a successful load.
		Frame3D.getInstance().createSegmentPoint3D();
		BodyClickPanel.getInstance().reinit();
		updateTimeRange();

		// A movie path stored in the trj file is reopened along with it.
		String moviePath = FileTrj.getInstance().getMovieFilePath();
		if (moviePath != null) {
			openMovie(new File(moviePath));
		}
		Environment.setCurrentProj(file, this);
	}

	public void saveTrj(boolean saveAs) {
		// Saves over the current project unless Save As was chosen or no project file exists yet.
		File file = Environment.getCurrentProj();
		if (saveAs || file == null) {
			file = chooseSaveFile(MiscFileFilter.createTrjFilter(), "trj");
			if (file == null) return;
		}
		try {
			FileTrj.getInstance().save(file);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, Resources.t.getString("err_openfile") + " " + e.getLocalizedMessage(),
					Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The project path is updated only after a successful save.
		Environment.setCurrentProj(file, this);
	}

	public void saveBVH_actionPerformed(ActionEvent e) {
		// The dialog works on the first character, SegmentPoint.getTopSegments()[0].
		SetBVHKeyframeNumDialog dialog = new SetBVHKeyframeNumDialog(this, SegmentPoint.getTopSegments()[0]);
		dialog.setLocationRelativeTo(this);
		dialog.show();
	}

	void saveMaya() {
		File file = chooseSaveFile(MiscFileFilter.createSingleTypeFileFilter("ma"), "ma");
		if (file == null) return;
		// Exports only the first character.
		FileMaya.getInstance().save(file.getAbsolutePath(), SegmentPoint.getTopSegments()[0]);
	}

	void importBVH() {
		mainPanel.getBodyTrajManipulatePanel().stopMovie();
		File file = chooseFile(MiscFileFilter.createBVHFilter(), false);
		if (file == null) return;
		// Loads motion into the existing body, then resets the slider range to the new keys.
		FileBvh.getInstance().loadMotion(file);
		updateTimeRange();
	}

	// 時間スライダを0に戻し、範囲をキーフレームに合わせる
	void updateTimeRange() {
		TimeSlider timeSlider = mainPanel.getTimeSlider();
		// The longest getMaxTime over all characters. For example, characters ending at 1.0 s and
		// 3.2 s give a range of 0 to 3.2.
		double maxTime = 0;
		SegmentPointTop[] tops = SegmentPoint.getTopSegments();
		for (int i = 0; i < tops.length; i++) {
			maxTime = Math.max(maxTime, tops[i].getMaxTime());
		}
		// With no keys, the range falls back to 0 to 2.5 s so the slider still has a span.
		if (maxTime == 0) maxTime = 2.5f;
		timeSlider.changeRange(0, maxTime);
		// Moves to time 0, then redraws both the 3D view and the 2D panel to match.
		timeSlider.setActiveTime(0, true);
		Frame3D.getInstance().update3D(0);
		BodyClickPanel.getInstance().repaint();
	}

	public void openMovieMenuItem_actionPerformed(ActionEvent e) {
		File file = chooseFile(MiscFileFilter.createMovieFilter(), false);
		if (file == null) return;
		openMovie(file);
	}

	private void openMovie(File file) {
		MovieFileOpenFrame movieFrame = new MovieFileOpenFrame(file);
		// A null player means the movie could not be opened; the frame is disposed without being
		// shown.
		if (movieFrame.getPlayer() == null) {
			JOptionPane.showMessageDialog(this, Resources.t.getString("err_openfile") + " " + file.getName(),
					Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
			movieFrame.dispose();
			return;
		}
		// The movie path is stored in the project and environment only once the movie has opened.
		FileTrj.getInstance().setMovieFilePath(file.getAbsolutePath());
		Environment.setMovieFile(file);
		movieFrame.setVisible(true);
	}

	/* 体型操作ウインドウの正面画像として動画を開く */
	public void createMovieFileOpenFrame(BodyManagerFrame bodyManagerFrame) {
		File file = chooseFile(MiscFileFilter.createMovieFilter(), false);
		if (file == null) return;
		MovieFileOpenFrame movieFrame = new MovieFileOpenFrame(file, bodyManagerFrame);
		// Unlike openMovie, a failure here is not reported to the user and nothing is stored in
		// FileTrj.
		if (movieFrame.getPlayer() == null) {
			movieFrame.dispose();
			return;
		}
		movieFrame.setVisible(true);
	}

	/* DV形式のaviを非圧縮aviに変換する */
	void convertDV() {
		InOutSelectDialog dialog = new InOutSelectDialog(this);
		dialog.show();
		// The status is read after show returns; anything but OK stops the conversion.
		if (dialog.getStatus() != InOutSelectDialog.OK_OPTION) return;
		try {
			DVControl.convert(dialog.getInFile(), dialog.getOutFile());
		} catch (Throwable e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, Resources.t.getString("err_prog_error") + " " + e,
					Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/* 設定 */
	void showOptions() {
		OptionParameters op = OptionParameters.getInstance();
		new OptionChooser(op).show(this);
		// The options are applied again after the dialog closes, as in jbInit.
		mainPanel.getBodyTrajManipulatePanel().setAviFrameRate(op.getAviFrameRate());
		mainPanel.getBodyTrajManipulatePanel().setAnimationLoop(op.isAnimationLoop());
		BodyClickPanel.getInstance().repaint();
	}

	void changeNormalExtraMode() {
		// Toggles the global mode first, then makes both views follow it.
		if (Environment.mode == Environment.NORMAL_MODE) {
			Environment.mode = Environment.EXTRA_MODE;
		} else {
			Environment.mode = Environment.NORMAL_MODE;
		}
		mainPanel.changeNormalExtraMode();
		Frame3D.getInstance().changeNormalExtraMode();
		mainPanel.revalidate();
		mainPanel.repaint();
	}

	void setBrowserLocation() {
		ExploreSettingDialog dialog = new ExploreSettingDialog(this, Resources.t.getString("menuitem_browser"), true);
		dialog.setLocationRelativeTo(this);
		if (dialog.showDialog() == ExploreSettingDialog.OK_OPTION) {
			// Stored in a static field, so the new browser path affects every HelpExplore.
			HelpExplore.iexplore = dialog.getSelectedFile().getAbsolutePath();
		}
	}

	/* 終了 */
	void exit() {
		// All three steps share one try block: if one throws, the later ones are skipped, but the
		// program still exits.
		try {
			mainPanel.getBodyTrajManipulatePanel().stopMovie();
			OptionParameters.getInstance().saveOptions();
			Logger.endLogging();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	public static void main(String[] args) {
		// The language is set first so that even the install error below is shown in it.
		Resources.setTextResource(Environment.lang);
		String homeDir = Environment.LORVOVIK_HOME;
		// Without a home directory, the program shows error 100 and exits before logging starts.
		if (homeDir == null) {
			JOptionPane.showMessageDialog(null, Resources.t.getString("err_incomplete_install"),
					Resources.t.getString("error") + " 100", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		Environment.setLorvovikIconHome(homeDir);
		Environment.setLastAccessDir(homeDir);
		Logger.initLog(homeDir, "Lorvovik");

		// A failed or cancelled login ends the program before any window is built.
		if (!new LorvovikLogin().login()) {
			System.exit(0);
		}
		// The constructor builds and shows everything; the instance is reached later through
		// getInstance.
		new MainFrame();
	}
}
