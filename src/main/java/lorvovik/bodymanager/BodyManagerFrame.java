/*
 * Runs the window where the first top body segment is shaped, scaled against a background image
 * and given a height, then either committed back to the 2D segments or thrown away. Calling show
 * loads the body into the front panel and fills the height field before the window appears.
 * Buttons, menu items and the height field all report to actionPerformed, which passes edits to
 * the BodyManagerControl. The slider and tab changes go through MyChangeListener. One instance is
 * shared through s_self, which the constructor registers, so a second construction trips the
 * assertion in setSelf.
 */
package lorvovik.bodymanager;

import core.SegmentPointTop;

import display.Frame3D;

import gui2d.bodymanager.BodyManagerControl;

import gui3d.SegmentPointTop3D;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.MiscFileFilter;

import util.BMPReader;
import util.CustomFileChooser;
import util.HelpExplore;
import util.Resources;
import util.Utils;

/**
 * <p>タイトル: 体型モデル操作ウインドウ</p>
 *
 */

public class BodyManagerFrame extends JFrame implements ActionListener,
		WindowListener {
	/**
	 * The one registered window, set by the constructor through setSelf and handed out by
	 * getInstance.
	 */
	static BodyManagerFrame s_self;

	/**
	 * Asserts through Utils.kassert that no window was registered before, so it belongs only in
	 * the constructor.
	 */
	public static void setSelf(BodyManagerFrame o) {
		Utils.kassert(s_self == null);
		s_self = o;
	}

	/**
	 * Builds the window on first use; the constructor itself stores the new object through
	 * setSelf, and the assignment here sets the same object again.
	 */
	public static BodyManagerFrame getInstance() {
		if (s_self == null) {
			s_self = new BodyManagerFrame();
		}
		return s_self;
	}

	// 動作制御系
	protected BodyManagerControl refBodyManagerControl = null;

	// help関係
	private static String urlHelpHtml = "LORVOVIK.chm";
	/**
	 * Opens the help file named in urlHelpHtml when the help menu item is chosen.
	 */
	private HelpExplore helpExplore;

	/**
	 * Index of the front tab in viewPanel; tab logic and the slider only act while this tab is
	 * selected.
	 */
	private static final int Front = 0;
	/**
	 * Bounds checked by NumberDocument as the user types, and MIN_HEIGHT again when Enter is
	 * pressed in the height field.
	 */
	public static double MIN_HEIGHT = 1;
	public static double MAX_HEIGHT = 400;

	// アイコン読み込み
	ImageIcon i_resetoff = new ImageIcon(
			Environment.LORVOVIK_ICON + "reset_off.png");
	ImageIcon i_reseton = new ImageIcon(
			Environment.LORVOVIK_ICON + "reset_on.png");
	ImageIcon i_openImageOff = new ImageIcon(
			Environment.LORVOVIK_ICON + "openimage_off.png");
	ImageIcon i_openImageOn = new ImageIcon(
			Environment.LORVOVIK_ICON + "openimage_on.png");

	/**
	 * The single drawing panel, shown in the front tab and driven by refBodyManagerControl.
	 */
	BodyManagerPanel bodyPanelFront;
	/**
	 * Scale control with range 10 to 200; its midpoint 100 is the start value and the value the
	 * reset button restores.
	 */
	JSlider bodySizeAdjustmentSlider;

	// Variables declaration
	JMenuBar bodyPanelMenu = new JMenuBar();
	JMenu jMenu1 = new JMenu();
	JMenuItem openImageItem = new JMenuItem();
	JMenuItem openMovieItem = new JMenuItem();
	JMenuItem newMenuItem = new JMenuItem();
	JMenu jMenu2 = new JMenu();
	JMenuItem helpMenuItem = new JMenuItem();

	JButton openImageButton = new JButton();
	JButton resetButton = new JButton();
	JButton setButton = new JButton();
	JButton discardButton = new JButton();

	JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);

	JLabel heightLabel = new JLabel(Resources.t.getString("label_height"));
	JTextField heightField = new JTextField("");
	JLabel cmLabel = new JLabel(" cm");
	JTabbedPane viewPanel = new JTabbedPane();
	JPanel frontTab, sideTab;
	/**
	 * Kept so the slider and the tab pane share one listener whose stored values survive between
	 * events.
	 */
	MyChangeListener ch;

	// コンストラクタ
	public BodyManagerFrame() {
		// Registered first so that getInstance returns this window even while the rest of the
		// constructor runs.
		setSelf(this);

		setTitle(Resources.t.getString("name_bodymanager"));

		// 体型操作コントローラの生成
		bodyPanelFront = new BodyManagerPanel();
		// The controller gets the panel here and a back reference to this frame on the next line,
		// so both exist before jbInit wires the events.
		refBodyManagerControl = new BodyManagerControl(bodyPanelFront);
		refBodyManagerControl.setBodyManager(this);

		// 体型操作画面
		bodyPanelFront.setBodyManagerFrame(this);

		// helpコントローラの生成
		helpExplore = new HelpExplore(this, urlHelpHtml);

		try {
			// A failure in building the widgets is only printed, which leaves a window that may be
			// partly built.
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		openImageButton.setIcon(i_openImageOff);
		openImageButton.setPressedIcon(i_openImageOn);
		openImageButton.setText("");
		openImageButton.setSize(new Dimension(32, 32));
		openImageButton.setPreferredSize(new Dimension(32, 32));
		openImageButton
				.setToolTipText(Resources.t.getString("tooltip_openimageprop"));
		openImageButton.addActionListener(this);

		resetButton.setIcon(i_resetoff);
		resetButton.setPressedIcon(i_reseton);
		resetButton.setText("");
		resetButton.setSize(new Dimension(32, 32));
		resetButton.setPreferredSize(new Dimension(32, 32));
		resetButton.setToolTipText(Resources.t.getString("tooltip_resetprop"));
		resetButton.addActionListener(this);

		setSize(600, 600);

		setButton.setText(Resources.t.getString("btn_bm_set"));
		setButton.addActionListener(this);
		discardButton.setText(Resources.t.getString("btn_bm_discard"));
		discardButton.addActionListener(this);

		// icon
		try { // load icon
			BufferedImage image = null;
			File f = new File(Environment.LORVOVIK_ICON + "lorvovik.png");
			image = ImageIO.read(f);
			if (image != null) {
				this.setIconImage(image);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// フレームのコンテナ
		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());

		// 「体のサイズ調整」のスライダー
		bodySizeAdjustmentSlider = new JSlider();
		bodySizeAdjustmentSlider.setOrientation(JSlider.VERTICAL);
		bodySizeAdjustmentSlider.setMaximum(200);
		bodySizeAdjustmentSlider.setMinimum(10);
		// Integer midpoint of the maximum, 200 / 2 = 100.
		bodySizeAdjustmentSlider.setValue(bodySizeAdjustmentSlider.getMaximum()/2);
		bodySizeAdjustmentSlider.setToolTipText(Resources.t
				.getString("tooltip_changesize"));

		// メニュー
		jMenu1.setText(Resources.t.getString("menu_file"));
		openImageItem.setText(Resources.t.getString("menuitem_openfront"));
		openImageItem.addActionListener(this);
		openMovieItem.setText(Resources.t.getString("tooltip_openmovie"));
		openMovieItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openMovieMenuItem_actionPerformed(e);
			}
		});
		newMenuItem.setText(Resources.t.getString("menuitem_newbody"));
		newMenuItem.addActionListener(this);
		jMenu2.setText(Resources.t.getString("menu_help"));
		helpMenuItem.setText(Resources.t.getString("menuitem_onlinehelp"));
		helpMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				helpMenuItem_actionPerformed(e);
			}
		});

		// 操作パネル（reset）
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(openImageButton);
		toolbar.add(resetButton);
		toolbar.add(Box.createHorizontalStrut(15));

		// 身長入力用テキストフィールドの設定
		heightField.addActionListener(this);
		toolbar.setFloatable(false);
		toolbar.add(heightLabel);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(heightField);
		toolbar.add(cmLabel);
		toolbar.add(Box.createHorizontalStrut(10));
		toolbar.add(Box.createHorizontalGlue());
		heightField.setPreferredSize(new Dimension(50, 25));
		heightField.setMaximumSize(new Dimension(50, 25));
		// Installed after the action listener, so every later edit, including setHeightFieldText,
		// passes the NumberDocument checks.
		heightField.setDocument(new NumberDocument(this));

		// タブ追加
		viewPanel.setPreferredSize(new Dimension(500, 550));
		frontTab = new JPanel();
		sideTab = new JPanel();

		frontTab.setLayout(new BorderLayout());
		sideTab.setLayout(new BorderLayout());

		frontTab.setPreferredSize(new Dimension(500, 550));
		sideTab.setPreferredSize(new Dimension(500, 550));

		frontTab.add(bodyPanelFront, "Center");

		viewPanel.add(frontTab, Resources.t.getString("tab_front"), Front);
		viewPanel.setSelectedIndex(Front);

		c.add(viewPanel, "Center");
		c.add(bodySizeAdjustmentSlider, "West");
		c.add(toolbar, "North");

		// Set / Discardボタン
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(setButton);
		buttonPanel.add(discardButton);
		c.add(buttonPanel, "South");

		// menuの追加
		bodyPanelMenu.add(jMenu1);
		jMenu1.add(openImageItem);
		jMenu1.add(openMovieItem);
		bodyPanelMenu.add(jMenu2);
		jMenu2.add(helpMenuItem);

		this.setJMenuBar(bodyPanelMenu);

		// add the change listeners
		ch = new MyChangeListener(bodySizeAdjustmentSlider.getValue());
		bodySizeAdjustmentSlider.addChangeListener(ch);
		viewPanel.addChangeListener(ch);

		this.addWindowListener(this);
	}

	private void newBodyManager() {
		// Only the first top segment is edited; with none, the panel and the height field keep
		// whatever they held before.
		SegmentPointTop target = SegmentPointTop.getTopSegments()[0];
		if (target == null)
			return;

		// Index 0 of the 3D top points is paired with index 0 of the 2D segments.
		SegmentPointTop3D target3d = Frame3D.getInstance().getTopPoints()[0];

		bodyPanelFront.setBody(target, target3d);

		double height = target.getHeight();
		setHeightFieldText(height);
	}

	/**
	 * Rounds to one decimal and cuts the text to five characters, e.g. 170.46 becomes 1704.6,
	 * rounds to 1705 and shows "170.5", while 1234.56 becomes "1234.6" and is cut to "1234.".
	 * Because the text goes through NumberDocument, a height outside 1 to 400 is rejected there
	 * and does not appear.
	 */
	public void setHeightFieldText(double in) {
		double height = Math.round(in * 10) / 10.0;
		String heightString = Double.toString(height);
		if (heightString.length() > 5) {
			heightString = heightString.substring(0, 5);
		}
		heightField.setText(heightString);
	}

	// 空や数でない欄は今の身長とする
	private double getHeightFieldValue() {
		// An empty or non-numeric field yields the first top segment's present height, so callers
		// see no change.
		try {
			return Double.parseDouble(heightField.getText());
		} catch (NumberFormatException e) {
			return SegmentPointTop.getTopSegments()[0].getHeight();
		}
	}

	public int getSelectedTab() {
		return viewPanel.getSelectedIndex();
	}

	// 前向きの画の表示
	private void setBmpImage(File bmpf, String _side) throws IOException {
		BMPReader reader = new BMPReader(bmpf);
		reader.read();

		int w = reader.getWidth();
		int h = reader.getHeight();
		Image im = createImage(new MemoryImageSource(w, h, reader.getPix(), 0,
				w));

		bodyPanelFront.setBackgroundImage(im, false);
	}

	// イベント処理
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();

		// refImage file を開く
		if (source == openImageItem || source == openImageButton) {
			CustomFileChooser chooser = new CustomFileChooser(
					Environment.LORVOVIK_HOME);
			chooser.setFileFilter(MiscFileFilter.createBgImageFilter());
			int retval = chooser.showOpenDialog(this);

			if (retval == JFileChooser.APPROVE_OPTION) {
				Toolkit tk = Toolkit.getDefaultToolkit();

				try {
					File imagef = chooser.getSelectedFile().getAbsoluteFile();
					String fext = Utils.getExtension(imagef);

					// Bitmaps go through BMPReader, other types except gif through the AWT
					// Toolkit; a gif is not loaded and gives no message.
					if (fext != null && fext.equals("bmp"))
						setBmpImage(imagef, "front");
					else if (!fext.equals("gif")) {
						Image im = tk.getImage(imagef.getAbsolutePath());
						bodyPanelFront.setBackgroundImage(im, false);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, Resources.t
							.getString("err_openfile"), Resources.t.getString("warning"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} // height
		else if (source == heightField) {
			// Enter raises values below MIN_HEIGHT to it; no upper bound is applied here.
			double height = getHeightFieldValue();
			if (height < MIN_HEIGHT) {
				height = MIN_HEIGHT;
			}
			refBodyManagerControl.setHeight(height);
		} // reset
		else if (source == resetButton) {
			// Setting the slider fires MyChangeListener, so the front panel is scaled back to 100
			// before the controller resets its position.
			bodySizeAdjustmentSlider.setValue(bodySizeAdjustmentSlider.getMaximum()/2);
			if (refBodyManagerControl != null) {
				refBodyManagerControl.resetPos();
				repaint();
			}
		} // set
		else if (source == setButton) {
			SegmentPointTop target = SegmentPointTop.getTopSegments()[0];

			double fieldvalue = getHeightFieldValue();
			// Height is only resent when it differs from the segment's present height by more than
			// 0.0001, which avoids rescaling for rounding in the field text.
			if (target != null && Math.abs(target.getHeight() - fieldvalue) > 0.0001) {
				refBodyManagerControl.setHeight(getHeightFieldValue()); // 身長を再設定
			}
			if (target != null) // セグメントがある場合は，セグメントを最新の3Dに追随させます
			{
				// Copies the 3D result into the 2D segments before the main window repaints and
				// the controller releases the body.
				target.updateAll2DFrom3D(); // セグメント情報をすべて更新します
				MainFrame.getInstance().repaint(); // 変形した結果を画面表示します
				refBodyManagerControl.release();
			}
			// Set, discard and window closing all just hide the window, so the same instance and
			// its widgets are reused by the next show.
			this.hide();
		} // cancel
		else if (source == discardButton) {
			discard();
			this.hide();
		}
	}

	/**
	 * Keeps one slider value per tab so switching tabs can restore the slider for the tab
	 * selected.
	 */
	public class MyChangeListener implements ChangeListener {
		int frontval, sideval;

		public MyChangeListener(int initval) {
			frontval = initval;
			sideval = initval;
		}

		public void stateChanged(ChangeEvent event) {

			// Slider moves only rescale the panel while the front tab is shown; the raw slider
			// value, 10 to 200, is passed as the scale.
			if (event.getSource() == bodySizeAdjustmentSlider) {

				double scale = bodySizeAdjustmentSlider.getValue();

				// update image view
				if (BodyManagerFrame.this.getSelectedTab() == Front) {
					bodyPanelFront.changeScaleFromSlider(scale);
				}
			} else if (event.getSource() == viewPanel) {
				// sync the slider with the tab selected
				if (BodyManagerFrame.this.getSelectedTab() == Front) {
					sideval = bodySizeAdjustmentSlider.getValue();
					bodySizeAdjustmentSlider.setValue(frontval);
				}
			}
		}

		/**
		 * Sets both stored tab values to initval.
		 */
		public void reset(int initval) {
			frontval = initval;
			sideval = initval;
		}
	}

	void openMovieMenuItem_actionPerformed(ActionEvent e) {
		MainFrame.getInstance().createMovieFileOpenFrame(this);
	}

	/** onlineヘルプ */
	public void helpMenuItem_actionPerformed(ActionEvent e) {
		helpExplore.show();
	}

	public BodyManagerPanel getBodyPanelFront() {
		return bodyPanelFront;
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Hides first, then lets discard undo the edit through the controller.
	 */
	public void windowClosing(WindowEvent e) {
		this.hide();
		this.discard();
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

	public void clearImages() {
		bodyPanelFront.clearBackgroundImage();
	}

	/** ムービーがcloseされたことの処理 */
	public void movieClosed() {
		bodyPanelFront.movieClosed();
	}

	/**
	 * Loads the body before the window becomes visible, then asks the controller to center the
	 * view once the window is shown.
	 */
	public void show() {
		newBodyManager();
		super.show();

		// 中心に持ってくる
		refBodyManagerControl.displayCenter();
	}

	public void hide() {
		super.hide();
	}

	/*
	 * 体型の変更を破棄します
	 */
	private void discard() {
		// Discards only when a first top segment exists, so with no body there is nothing passed
		// to the controller.
		SegmentPointTop target = SegmentPointTop.getTopSegments()[0];
		if (target != null && refBodyManagerControl != null) {
			refBodyManagerControl.discard();
		}
	}

	/**
	 * Filters typing in the height field by testing the text as it would read after each
	 * insertion.
	 */
	static class NumberDocument extends PlainDocument {
		final BodyManagerFrame frame;

		NumberDocument(BodyManagerFrame frame) {
			this.frame = frame;
		}

		public void insertString(int offset, String text,
				AttributeSet attributes) throws BadLocationException {
			// Copies the whole present content so the inserted text can be tried in place before
			// the document changes.
			StringBuffer before = new StringBuffer(getText(getStartPosition()
					.getOffset(), getEndPosition().getOffset()));
			try {
				before.insert(offset, text);
				double interval = Double.parseDouble(before.toString());
				// Outside 1 to 400 the user sees an error dialog and the insertion is dropped,
				// e.g. "40" plus "0" gives "400" and is kept, while one more "0" gives "4000" and
				// is refused; a leading "0" alone is also refused.
				if (interval < MIN_HEIGHT || interval > MAX_HEIGHT) {
					JOptionPane.showMessageDialog(frame,
							Resources.t.getString("err_invalid_value"), Resources.t
									.getString("warning"),
							JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					// A number in range longer than six characters is dropped without a message.
					if (before.length() > 6) {
						return;
					}
				}
			} catch (NumberFormatException e) {
				// Text that does not parse, such as a lone "." or a letter, is dropped by
				// inserting an empty string instead.
				super.insertString(offset, "", attributes);
				return;
			}
			super.insertString(offset, text, attributes);
		}
	}
}
