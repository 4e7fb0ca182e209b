/*
 * Builds the single main panel and the body state behind it. initState loads a BVH skeleton, its
 * polygon data and an optional IK text file into shared static segment state. The constructor then
 * creates the body view, the time slider and the trajectory panel, and lays them out with a
 * toolbar. The toolbar buttons pass their actions to the current top segment point of
 * BodyClickPanel (insert or delete a keyframe, left/right/both linking), to EventStack (undo,
 * redo) and to OptionParameters (onion skin). As a CommandListener on EventStack, the panel turns
 * the undo and redo buttons on and off after each command event. changeNormalExtraMode rebuilds
 * the toolbar to match Environment.mode.
 */
package lorvovik;

import core.FileBvh;
import core.FileTrj;
import core.SegmentPoint;
import core.SegmentPointTop;

import display.BodyTrajManipulatePanel;
import display.Frame3D;

import gui2d.TimeSlider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import lorvovik.command.CommandEvent;
import lorvovik.command.CommandListener;
import lorvovik.command.EventStack;

import max.MaxProxyBody;
import max.MaxProxyKeyFrame;
import max.MaxTCPConnection;

import util.Resources;
import util.Utils;

/**
 * Main中Paneのうち、後方（ボディ）に関する部分の親Panel。
 */
public class MainPanel extends JPanel implements CommandListener {
	private BorderLayout borderLayout = new BorderLayout();
	
    /**
     * Stays null until the constructor builds it after the first initState. initState uses that
     * null to tell the first load from a later reload.
     */
    JPanel body2DManipulationPanel;

    /**
     * Holds body2DManipulationPanel in its center. changeNormalExtraMode removes it in extra mode
     * and adds it back in normal mode.
     */
    JPanel tempPanel = new JPanel();
    
    JToolBar toolBar = new JToolBar();
	
	/**
	 * Makes the left, right and all body toggles exclusive, so selecting one of them deselects the
	 * other two.
	 */
	ButtonGroup bodybtn = new ButtonGroup();
	
	JToggleButton leftBodyButton = new JToggleButton();
	JToggleButton rightBodyButton = new JToggleButton();
	JToggleButton allBodyButton = new JToggleButton();
	
	JButton resizeButton = new JButton();
	
	JButton keyFrameButton = new JButton();
	JButton delFrameButton = new JButton();
	
	JButton skipNextButton = new JButton();

	JButton undoButton = new JButton();
	JButton redoButton = new JButton();

	JLabel pNameLabel = new JLabel(Resources.t.getString("label_segment_name"));
	/**
	 * jbInit disables this field but draws its disabled text in black, so it shows a segment name
	 * in readable text without accepting typing.
	 */
	public JTextField pNameField = new JTextField();

	JToggleButton m_trackToggleButton = new MTrackToggleButton(this);
	JToggleButton a_trackToggleButton = new ATrackToggleButton(this);
	JToggleButton s_trackToggleButton = new STrackToggleButton(this);	
	JButton trackButton = new JButton("T");

	JToggleButton onionButton = new JToggleButton();

	/* アイコン */
	ImageIcon i_leftoff = new ImageIcon(Environment.LORVOVIK_ICON + "body_left_off.png");
	ImageIcon i_lefton = new ImageIcon(Environment.LORVOVIK_ICON + "body_left_on.png");
	ImageIcon i_rightoff = new ImageIcon(Environment.LORVOVIK_ICON + "body_right_off.png");
	ImageIcon i_righton = new ImageIcon(Environment.LORVOVIK_ICON + "body_right_on.png");
	ImageIcon i_alloff = new ImageIcon(Environment.LORVOVIK_ICON + "body_all_off.png");
	ImageIcon i_allon = new ImageIcon(Environment.LORVOVIK_ICON + "body_all_on.png");

	/**
	 * Each off icon is the button's normal image and the matching on icon is its pressed or
	 * selected image, all loaded from files under Environment.LORVOVIK_ICON.
	 */
	ImageIcon i_undooff = new ImageIcon(Environment.LORVOVIK_ICON + "undo_off.png");
	ImageIcon i_undoon = new ImageIcon(Environment.LORVOVIK_ICON + "undo_on.png");
	ImageIcon i_redooff = new ImageIcon(Environment.LORVOVIK_ICON + "redo_off.png");
	ImageIcon i_redoon = new ImageIcon(Environment.LORVOVIK_ICON + "redo_on.png");
	ImageIcon i_saveframeoff = new ImageIcon(Environment.LORVOVIK_ICON + "keyframe_off.png");
	ImageIcon i_saveframeon = new ImageIcon(Environment.LORVOVIK_ICON + "keyframe_on.png");
	ImageIcon i_delframeoff = new ImageIcon(Environment.LORVOVIK_ICON + "keyframe_del_off.png");
	ImageIcon i_delframeon = new ImageIcon(Environment.LORVOVIK_ICON + "keyframe_del_on.png");
	ImageIcon i_savecontoff = new ImageIcon(Environment.LORVOVIK_ICON + "redo_off.png");
	ImageIcon i_saveconton = new ImageIcon(Environment.LORVOVIK_ICON + "redo_on.png");
	ImageIcon i_skipcontoff = new ImageIcon(Environment.LORVOVIK_ICON + "skip2conti_off.png");
	ImageIcon i_skipconton = new ImageIcon(Environment.LORVOVIK_ICON + "skip2conti_on.png");
	ImageIcon i_resizeoff = new ImageIcon(Environment.LORVOVIK_ICON + "windowsize2def_off.png");
	ImageIcon i_resizeon = new ImageIcon(Environment.LORVOVIK_ICON + "windowsize2def_on.png");

	ImageIcon i_manualToggleoff = new ImageIcon(Environment.LORVOVIK_ICON + "track_off.png");
	ImageIcon i_manualToggleon = new ImageIcon(Environment.LORVOVIK_ICON + "track_on.png");

	ImageIcon i_m_track_off  = new ImageIcon(Environment.LORVOVIK_ICON + "m_track_off.png");
	ImageIcon i_m_track_on  = new ImageIcon(Environment.LORVOVIK_ICON + "m_track_on.png");
	ImageIcon i_a_track_off  = new ImageIcon(Environment.LORVOVIK_ICON + "a_track_off.png");
	ImageIcon i_a_track_on  = new ImageIcon(Environment.LORVOVIK_ICON + "a_track_on.png");
	ImageIcon i_s_track_off  = new ImageIcon(Environment.LORVOVIK_ICON + "s_track_off.png");
	ImageIcon i_s_track_on  = new ImageIcon(Environment.LORVOVIK_ICON + "s_track_on.png");

	/**
	 * デフォルトのstate
	 */
	private void initState() {
		// The default path is home, then the character folder, then the base character from
		// OptionParameters, then a slash and the default body file name.
		initState(Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR
				+ OptionParameters.getInstance().getBaseCharacter()
				+ "/" + Environment.defaultBodyFilename);
	}
	
	/**
	 * Synchronized on the single instance, so two reloads cannot interleave the clearing and
	 * reloading of the static segment state.
	 */
	public synchronized void initState(String bodyFilename) {
		try {
			// On the first call, made from the constructor, this panel is still null, so no movie
			// is stopped and BodyClickPanel is not reinitialised.
			if (body2DManipulationPanel != null) {
				getBodyTrajManipulatePanel().stopMovie(); //アニメーションやらなんやらを終わらせる
			}
			// 今のボディを消し、bodyFilenameのボディ(BVH)とそのpoly, ikを読み込む
			if (Frame3D.getInstance() != null) Frame3D.getInstance().resetSegmentPoint3D();
			// Cleared before the load, so the top segment read at index 0 below comes from the
			// body just loaded.
			SegmentPoint.clearTopSegments();
			File bodyFile = new File(bodyFilename);
			FileBvh.getInstance().load(bodyFile);
			// If the load leaves no top segment, this index throws and the catch only prints the
			// trace, so the 3D points stay reset and are not recreated.
			SegmentPointTop top = SegmentPoint.getTopSegments()[0];
			// Polygon and IK files are looked up beside the BVH file and named after the top
			// segment's group name: group g in folder c gives c/g.ik. A bare file name has no
			// parent, which makes charDir the text "null/".
			String charDir = bodyFile.getParent() + "/";
			FileTrj.getInstance().loadPoly(charDir, top.getGroupName(), top);
			File ikFile = new File(charDir + top.getGroupName() + ".ik");
			// The IK file is optional; if it is missing or unreadable, the body is kept without
			// IK.
			if (ikFile.canRead()) {
				FileInputStream fis = new FileInputStream(ikFile);
				// The buffer is sized from the file length, and its bytes are decoded with the
				// platform default charset before being passed to createIk.
				byte[] buf = new byte[(int)ikFile.length()];
				fis.read(buf, 0, buf.length);
				fis.close();
				top.createIk(new StringBuffer(new String(buf)));
			}
			// The 3D points are rebuilt only after IK is attached, pairing with the reset at the
			// start.
			if (Frame3D.getInstance() != null) Frame3D.getInstance().createSegmentPoint3D();
			if (body2DManipulationPanel != null) {
				// Runs only on reloads, because the constructor creates BodyClickPanel after its
				// own call to initState.
				BodyClickPanel.getInstance().reinit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * シングルトン
	 */
	public static MainPanel self = null;
	public static MainPanel getInstance() {
		return self;
	}
	
	public MainPanel() {
		// Checks that no earlier instance has set self; a second construction would overwrite the
		// singleton and register a second listener.
		Utils.kassert(self == null); // このクラスは複数個作っちゃダメ
		self = this;
		
		try {
            // Field initializers run before this body, so optionParameters already exists. It is
            // registered before initState, which reads the base character through
            // OptionParameters.getInstance().
            OptionParameters.setSelf(optionParameters);

			initState(); // 初期化

			BodyClickPanel bcpanel = new BodyClickPanel(); // ボディ画像
			EventStack.getInstance().addCommandListener(this); // Undo/Redoなどのtoggleを管理するためにこのクラスが必要
			
			this.body2DManipulationPanel = new JPanel();
			
			body2DManipulationPanel.setLayout(new BorderLayout());
			body2DManipulationPanel.setPreferredSize(new Dimension(500,400));
			body2DManipulationPanel.add(bcpanel, BorderLayout.CENTER);
			
			/* タイムスライダつくろ
			 */
			trajPanel = new BodyTrajManipulatePanel();
			// trajPanel and timeSlider must both exist before jbInit, which puts the first in the
			// toolbar and the second in the south box.
			timeSlider = new TimeSlider();
			timeSlider.setBodyClickPanel(BodyClickPanel.getInstance());
			Frame3D.getInstance().setTimeSlider(timeSlider); //時間監視用 3d用
			jbInit(); // 各ボタンの整理

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public TimeSlider getTimeSlider () {
	return timeSlider;
    }

	/**
	 * Sets the icons, tooltip and listener of each button, then lays out the panel: the body view
	 * in the center, the toolbar in a bordered box to the north and the time slider to the south.
	 * The onion button and the segment name field are placed only here; changeNormalExtraMode adds
	 * skip, resize and the track toggles but not these two.
	 */
	private void jbInit() throws Exception {
		this.setLayout(borderLayout);

		keyFrameButton.setToolTipText(Resources.t.getString("tooltip_ins_key"));
		keyFrameButton.setIcon(i_saveframeoff);
		keyFrameButton.setPressedIcon(i_saveframeon);
		keyFrameButton.setPreferredSize(new Dimension(32, 32));
		keyFrameButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addKeyframe();
				}
			});

		delFrameButton.setToolTipText(Resources.t.getString("tooltip_del_key"));
		delFrameButton.setIcon(i_delframeoff);
		delFrameButton.setPressedIcon(i_delframeon);
		delFrameButton.setPreferredSize(new Dimension(32, 32));
		delFrameButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					deleteKeyframe();
				}
			});
        
		skipNextButton.setToolTipText("Skip&Cont");
		skipNextButton.setIcon(i_skipcontoff);
		skipNextButton.setPressedIcon(i_skipconton);
		skipNextButton.setPreferredSize(new Dimension(32, 32));
		skipNextButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					/* DO_NOTHING */
				}
			});

		leftBodyButton.setToolTipText(Resources.t.getString("tooltip_leftbody"));
		leftBodyButton.setIcon(i_leftoff);
		leftBodyButton.setSelectedIcon(i_lefton);
		leftBodyButton.setPreferredSize(new Dimension(32, 32));
		leftBodyButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showLeftBody();
				}
			});
	
		rightBodyButton.setToolTipText(Resources.t.getString("tooltip_rightbody"));
		rightBodyButton.setIcon(i_rightoff);
		rightBodyButton.setSelectedIcon(i_righton);
		rightBodyButton.setPreferredSize(new Dimension(32, 32));
		rightBodyButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showRightBody();
				}
			});
	
		allBodyButton.setToolTipText(Resources.t.getString("tooltip_allbody"));
		allBodyButton.setIcon(i_alloff);
		allBodyButton.setSelectedIcon(i_allon);
		allBodyButton.setPreferredSize(new Dimension(32, 32));
		allBodyButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showAllBody();
				}
			});

		// The first selection is set directly, without calling showAllBody, so neither the top
		// point nor the enabled states of the body buttons change at start.
		allBodyButton.setSelected(true);
	
		bodybtn.add(leftBodyButton);
		bodybtn.add(rightBodyButton);
		bodybtn.add(allBodyButton);
		
		redoButton.setToolTipText(Resources.t.getString("tooltip_redo"));
		redoButton.setIcon(i_redooff);
		redoButton.setSelectedIcon(i_redoon);
		redoButton.setPreferredSize(new Dimension(32, 32));
		redoButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
                    EventStack.getInstance().redo();
				}
	    });
		// Undo and redo start disabled; the CommandListener methods below turn them on as
		// EventStack reports commands.
		redoButton.setEnabled(false);

		undoButton.setIcon(i_undooff);
		undoButton.setSelectedIcon(i_undoon);
		undoButton.setPreferredSize(new Dimension(32, 32));
		undoButton.setToolTipText(Resources.t.getString("tooltip_undo"));
		undoButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
                EventStack.getInstance().undo();
		    }
		});
		undoButton.setEnabled(false);

		skipNextButton.setEnabled(false);

		resizeButton.setToolTipText(Resources.t.getString("tooltip_resize"));
		resizeButton.setText("");
		resizeButton.setIcon(i_resizeoff);
		resizeButton.setPressedIcon(i_resizeon);
		resizeButton.setPreferredSize(new Dimension(32, 32));
		resizeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resizeButton_actionPerformed(e);
				}
			});

		m_trackToggleButton.setToolTipText(Resources.t.getString("tooltip_mtrack"));
		m_trackToggleButton.setPreferredSize(new Dimension(32, 32));
		m_trackToggleButton.setIcon(i_m_track_off);
		m_trackToggleButton.setSelectedIcon(i_m_track_on);
		m_trackToggleButton.setText("");

		m_trackToggleButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BodyClickPanel bcp = BodyClickPanel.getInstance();
					// The handler keeps no toggle state of its own; it only asks BodyClickPanel to
					// repaint.
					bcp.repaint();
				}
			});

		a_trackToggleButton.setToolTipText(Resources.t.getString("tooltip_atrack"));
		a_trackToggleButton.setPreferredSize(new Dimension(32, 32));
		a_trackToggleButton.setIcon(i_a_track_off);
		a_trackToggleButton.setSelectedIcon(i_a_track_on);
		a_trackToggleButton.setText("");

		a_trackToggleButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Turning on the a-track toggle clears the m-track and s-track toggles. Their
					// own listeners leave the a-track toggle alone, so m and s can be on together,
					// and a stays on if either is turned on after it.
					if (m_trackToggleButton.isSelected())
						m_trackToggleButton.setSelected(false);
					if (s_trackToggleButton.isSelected())
						s_trackToggleButton.setSelected(false);
					BodyClickPanel bcp = BodyClickPanel.getInstance();
					bcp.repaint();
				}
			});

		s_trackToggleButton.setToolTipText(Resources.t.getString("tooltip_strack"));
		s_trackToggleButton.setPreferredSize(new Dimension(32, 32));
		s_trackToggleButton.setIcon(i_s_track_off);
		s_trackToggleButton.setSelectedIcon(i_s_track_on);
		s_trackToggleButton.setText("");

		s_trackToggleButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BodyClickPanel bcp = BodyClickPanel.getInstance();
					bcp.repaint();
				}
			});

		pNameField.setPreferredSize(new Dimension(150, 25));
		pNameField.setDisabledTextColor(Color.BLACK);
		pNameField.setEnabled(false);

		tempPanel.setPreferredSize(new Dimension(650, 500));
		tempPanel.setLayout(new BorderLayout());
		tempPanel.add(body2DManipulationPanel, BorderLayout.CENTER);
		add(tempPanel, BorderLayout.CENTER);
		
		/* NORTH_AREA */
		Box mainNorthPanel = new Box(BoxLayout.Y_AXIS);
		Border border = BorderFactory.createEtchedBorder(Color.white, new Color(148,145,140));
		mainNorthPanel.setBorder(border);
		mainNorthPanel.add(toolBar); // Toolbar
		add(mainNorthPanel, BorderLayout.NORTH);

		/* SOUTH_AREA */
		Box mainSouthPanel = new Box(BoxLayout.Y_AXIS);
		mainSouthPanel.add(timeSlider);
		add(mainSouthPanel, BorderLayout.SOUTH);
		// A left-aligned FlowLayout with zero gaps replaces the toolbar's default layout, so the
		// buttons sit flush against each other.
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		/* BUTTONSのレイアウト */
		// trajPanel
		trajPanel.setFloatable(false);

		toolBar.setFloatable(false);
		toolBar.add(trajPanel);
		// Separators are 10 pixels wide and as tall as the 32 by 32 buttons.
		Dimension sepsize = new Dimension(10, 32);
		toolBar.addSeparator(sepsize);

		toolBar.add(undoButton);
		toolBar.add(redoButton);
		toolBar.addSeparator(sepsize);

		toolBar.add(keyFrameButton);
		toolBar.add(delFrameButton);
		toolBar.addSeparator(sepsize);

		toolBar.add(leftBodyButton);
		toolBar.add(rightBodyButton);
		toolBar.add(allBodyButton);
		toolBar.addSeparator(sepsize);
    
	//onionskin
		ImageIcon i_onionOff = new ImageIcon(Environment.LORVOVIK_ICON + "onionskin_off.png");
		ImageIcon i_onionOn = new ImageIcon(Environment.LORVOVIK_ICON + "onionskin_on.png");
	
		onionButton.setToolTipText(Resources.t.getString("menuitem_switchOnion"));
		onionButton.setIcon(i_onionOff);
		onionButton.setSelectedIcon(i_onionOn);
		onionButton.setPreferredSize(new Dimension(32, 32));
		
		// Shown as selected at start. After each click, toggleOnionSkinState sets the selection
		// from the option flag, not from the click itself.
		onionButton.setSelected(true);
		
		onionButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			toggleOnionSkinState();
		    }
		});
		toolBar.add(onionButton);
		toolBar.addSeparator(sepsize);
		toolBar.add(pNameLabel);
		toolBar.add(Box.createHorizontalStrut(3));
		toolBar.add(pNameField);
	}

	/* 左手をコントロール */
	public void showLeftBody() {
		// Unrelating the Right group leaves only the left side linked. With no top point, only the
		// buttons change.
		if (BodyClickPanel.getInstance().getTopPoint() != null) {
			BodyClickPanel.getInstance().getTopPoint().unrelateByName("Right");
		}
		// Component.disable and enable work like setEnabled(false) and setEnabled(true); the
		// active side's button is disabled so it cannot be clicked again.
		leftBodyButton.disable();
		rightBodyButton.enable();
		allBodyButton.enable();
        
		// Setting the selection here keeps the group in step when this public method runs without
		// a click.
		leftBodyButton.setSelected(true);
	}
    
	/* 右手をコントロール */
	public void showRightBody() {
		if (BodyClickPanel.getInstance().getTopPoint() != null) {
			BodyClickPanel.getInstance().getTopPoint().unrelateByName("Left");
		}
		rightBodyButton.disable();
		leftBodyButton.enable();
		allBodyButton.enable();
		
		rightBodyButton.setSelected(true);
	}
    
	/* 左右同時(両まげ) */
	public void showAllBody() {
		if (BodyClickPanel.getInstance().getTopPoint() != null) {
			/* どれにも一致しない名前を渡し、左右とも関連付けたままにする */
			BodyClickPanel.getInstance().getTopPoint().unrelateByName("NOTHINTOBEUNRELATED");
		}
		rightBodyButton.enable();
		leftBodyButton.enable();
		allBodyButton.disable();
        
		allBodyButton.setSelected(true);
	}
    
    /**
     * The button is set from the flag's new value, so a call that does not come from the button,
     * such as a menu action, still updates it.
     */
    public void toggleOnionSkinState(){
		OptionParameters option = OptionParameters.getInstance();
		option.setIsDrawOnion(!option.isDrawOnion());
		onionButton.setSelected(option.isDrawOnion());
		repaint();
    }

	/**
	 * resetZoom and the resize button both reach BodyClickPanel through this one call.
	 */
	private void _resetZoom() {
		BodyClickPanel.getInstance().resetZoom();
	}
	
	public void resetZoom() {
		_resetZoom();
	}
	
	void resizeButton_actionPerformed(ActionEvent e) {
		_resetZoom();
	}
	
    /* キーフレームにする */
	public void addKeyframe() {
		// The keyframe is stored on the current top point of BodyClickPanel, not in this panel.
		BodyClickPanel.getInstance().getTopPoint().putKeyframe();
	}
    
	/* キーフレームを消す */
	public void deleteKeyframe() {
		BodyClickPanel.getInstance().getTopPoint().deleteKeyframe();
	}

	/* 新しくつくりなおし */
	public void newTrj() {
		// Reloads the default body, then redraws the 3D view at time 0. Nothing in this method
		// touches the undo stack.
		initState();
		Frame3D.getInstance().update3D(0);
	}

	/**
	 * After a new command, redo is turned off and undo on, whatever the stack depth. The isEnabled
	 * guard only skips a call that changes nothing.
	 */
	public void commandDone(CommandEvent ce) {
		redoButton.setEnabled(false);
		if (!undoButton.isEnabled()) undoButton.setEnabled(true);
    }

	/**
	 * Undo stays on while EventStack reports more to undo. After any undo, redo becomes available.
	 */
	public void commandUndone(CommandEvent ce) {
		boolean undoAvailable = EventStack.getInstance().canUndoNext();
		if (!undoAvailable) {
			undoButton.setEnabled(false);
		}
		if (!redoButton.isEnabled()) redoButton.setEnabled(true);
	}
	
	/**
	 * Mirrors commandUndone: redo stays on while more can be redone, and after any redo, undo is
	 * on.
	 */
	public void commandRedone(CommandEvent ce) {
		boolean redoAvailable = EventStack.getInstance().canRedoNext();
		if (!redoAvailable) {
			redoButton.setEnabled(false);
		}
		if (!undoButton.isEnabled()) undoButton.setEnabled(true);
	}

    /**
     * A reset event turns both buttons off.
     */
    @Override public void commandStateReset(CommandEvent ce) {
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);
    }

    /* 雑用 */
    OptionParameters optionParameters = new OptionParameters();
    TimeSlider timeSlider;
    BodyTrajManipulatePanel trajPanel;
    
    public BodyTrajManipulatePanel getBodyTrajManipulatePanel() {return trajPanel;}

    /**
     * Turns the insert and delete keyframe buttons on or off together. Each setEnabled call is
     * skipped when the button is already in that state.
     */
    public void enableManipulateKeyFrame(boolean _flag) {
	if(_flag){
	    if(!keyFrameButton.isEnabled()) keyFrameButton.setEnabled(_flag);
	    if(!delFrameButton.isEnabled()) delFrameButton.setEnabled(_flag);
	}else{
	    if(keyFrameButton.isEnabled()) keyFrameButton.setEnabled(_flag);
	    if(delFrameButton.isEnabled()) delFrameButton.setEnabled(_flag);
	}
    }

    /**
     * setSelected fires no action event, so the m-track and s-track toggles are not cleared and no
     * repaint is requested.
     */
    public void setAutoTrackingButton(boolean b){
		a_trackToggleButton.setSelected(b);
    }
	
	/**
	 * Rebuilds the toolbar for the mode already stored in Environment.mode. Normal mode gets the
	 * full set and puts tempPanel back in the center. Extra mode keeps only trajPanel, undo and
	 * redo, and removes tempPanel. Any other mode value changes nothing but the toolbar repaint.
	 */
	public void changeNormalExtraMode(){
	
		 if(Environment.mode == Environment.NORMAL_MODE){

			trajPanel.changeNormalExtraMode();

		    //ボタン配置変更
			toolBar.removeAll();

			toolBar.add(trajPanel);
		    Dimension sepsize = new Dimension(10,32);
			toolBar.addSeparator(sepsize);

			toolBar.add(undoButton);
			toolBar.add(redoButton);
			toolBar.addSeparator(sepsize);

			toolBar.add(keyFrameButton);
			toolBar.add(delFrameButton);
			toolBar.add(skipNextButton);
			toolBar.addSeparator(sepsize);
		
			toolBar.add(leftBodyButton);
			toolBar.add(rightBodyButton);
			toolBar.add(allBodyButton);
			toolBar.addSeparator(sepsize);

			toolBar.add(resizeButton);
			toolBar.addSeparator(sepsize);

			toolBar.add(a_trackToggleButton);
			toolBar.add(m_trackToggleButton);
			toolBar.add(s_trackToggleButton);
			
			// Puts back the center panel that extra mode removed.
			add(tempPanel,BorderLayout.CENTER);

		}else if(Environment.mode == Environment.EXTRA_MODE){
			trajPanel.changeNormalExtraMode();
			toolBar.removeAll();
			toolBar.add(trajPanel);
		    Dimension sepsize = new Dimension(10,32);
			toolBar.addSeparator(sepsize);

			toolBar.add(undoButton);
			toolBar.add(redoButton);
			toolBar.addSeparator(sepsize);
			remove(tempPanel);
		}
		toolBar.repaint();
	}
	
	/**
	 * All three stay null until initializeMaxProxy runs with the Max connection enabled.
	 */
	private MaxTCPConnection _maxTCPConnection = null;
    private MaxProxyBody	maxProxyBody	= null;
    private MaxProxyKeyFrame	maxProxyKeyFrame	= null;

	/** 
	 * Maxとの連携のための最初のもの
	 * maxproxybody or keyframeを入れるだけ
	 */
	public void initializeMaxProxy(){ 
		 // Nothing happens when Environment.enableMaxConnection is false. Otherwise, any earlier
		 // connection is cleaned and dropped before a new one is opened, so this panel holds at
		 // most one, and a new keyframe proxy is built on it and pointed back at this panel.
		 try{	
			 if( Environment.enableMaxConnection ){
				 if( _maxTCPConnection != null ){
					 _maxTCPConnection.TCPConnectionClean();
					 _maxTCPConnection = null;
				 }
					 _maxTCPConnection = new MaxTCPConnection();
					 if( maxProxyBody != null ){
						 maxProxyBody.setMainPanel( this );
					 }
					 maxProxyKeyFrame	= new MaxProxyKeyFrame	(_maxTCPConnection);					 
					 maxProxyKeyFrame.setMainPanel( this );
			 }
		 } catch( Exception e ){ e.printStackTrace(); }
	}
	
    /**
     * Passes the range update to MainFrame, then calls System.gc, which only asks the JVM to
     * collect and may return without doing so.
     */
    public void resetView(float time){
		// 時間スライダの範囲をキーフレームに合わせ、2D・3D表示を描き直す(時刻0から)
		MainFrame.getInstance().updateTimeRange();
		// clean memory
		System.gc();
    }
    
    public void clean(){
    }
}
