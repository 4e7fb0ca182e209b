/*
 * A toolbar of file actions (open movie, open trajectory, save, BVH export) plus playback controls
 * (previous, stop, play/pause, next and a speed slider) that it places on the preview toolbar of
 * Frame3D. Playback derives the frame count and rate from the keyframe time range in calcSteps,
 * then playAvi runs a daemon Timer whose RepeatDisplay task turns elapsed wall-clock time into a
 * step and pushes the matching time to Frame3D, the function-curve frame and the dope sheet.
 * currentStep, pauseStep, playStartTime and timer are shared by the buttons, the timer task and
 * the movie export, and the PlayButton's mode and pause flags decide which of startMovie,
 * tempStopMovie or resumeMovie a click triggers. saveMovie_actionPerformed asks for output
 * settings, configures a GenerateAVI, and runs it on a SaveMovieThread while a modal progress
 * dialog offers Cancel.
 */
package display;

import core.SegmentPoint;
import core.SegmentPointTop;

import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.media.Format;
import javax.media.j3d.Canvas3D;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.OptionParameters;
import lorvovik.ParamConf;

import util.Logger;
import util.Resources;

/**
 * The panel itself holds only the file buttons; the playback buttons and speed slider are added to
 * Frame3D's preview toolbar in jbInit, so they are not children of this component.
 */
public class BodyTrajManipulatePanel extends JToolBar implements ActionListener {

  /**
   * Enabled whenever a playback session exists, playing or paused: disabled in jbInit and
   * stopMovie, enabled by startMovie, tempStopMovie and resumeMovie.
   */
  JButton stopButton = new StopButton(this); // 停止ボタン

  /**
   * Its clicks are handled by a mouse listener on mouse release rather than an ActionListener, so
   * it drives start, pause and resume itself.
   */
  PlayButton playButton   = new PlayButton(this); // 再生ボタン

  JButton saveMovie = new SaveMovieButton(this); // 保存ボタン

  // ファイルオープンオープンボタン
  JButton openMovieButton = new OpenMovieButton(this);

  // Trajファイルオープンオープンボタン
  JButton openButton = new OpenTrjButton(this);

  // save as 保存ボタン
  JButton saveAsButton = new SaveAsButton(this);

  // BVHファイル変換ボタン
  JButton bvhButton = new BvhExportButton(this);

  /**
   * Previous and next step one frame; tempStopMovie enables them, while resumeMovie and stopMovie
   * disable them, so stepping is available only while paused.
   */
  JButton nextButton = new NextButton(this);

  JButton prevButton = new PrevButton(this);

  /**
   * Slider values 1 to 20 map to a motion speed of value / 10, i.e. 0.1x to 2.0x.
   */
  JSlider animationMotionSpeed = new JSlider();
  JLabel animationMotionSpeedLabel = new JLabel();
  JPanel animationMotionSpeedPanel = new JPanel();
  TitledBorder animationMotionSpeedTitleBorder;  


  ImageIcon i_saveoff = new ImageIcon(Environment.LORVOVIK_ICON + "save_off.png"),
      i_saveon = new ImageIcon(Environment.LORVOVIK_ICON + "save_on.png"),
      i_openoff = new ImageIcon(Environment.LORVOVIK_ICON + "open_off.png"),
      i_openon = new ImageIcon(Environment.LORVOVIK_ICON + "open_on.png"),
      i_bvhon = new ImageIcon(Environment.LORVOVIK_ICON + "bvh_on.png"),
      i_bvhoff = new ImageIcon(Environment.LORVOVIK_ICON + "bvh_off.png"),
      i_stopoff = new ImageIcon(Environment.LORVOVIK_ICON + "stop_off.png"),
      i_stopon = new ImageIcon(Environment.LORVOVIK_ICON + "stop_on.png"),
      i_saveason = new ImageIcon(Environment.LORVOVIK_ICON + "saveasmovie_on.png"),
      i_saveasoff = new ImageIcon(Environment.LORVOVIK_ICON + "saveasmovie_off.png"),
      i_openMovieoff = new ImageIcon(Environment.LORVOVIK_ICON + "openmovie_off.png"),
      i_openMovieon = new ImageIcon(Environment.LORVOVIK_ICON + "openmovie_on.png"),
      i_prevoff = new ImageIcon(Environment.LORVOVIK_ICON + "prev_off.png"),
      i_nextoff = new ImageIcon(Environment.LORVOVIK_ICON + "next_off.png");
  
  /**
   * Animation frames per second; calcSteps overwrites it with the preview frame rate before every
   * playback or export.
   */
  int animationSpeed = ParamConf.DEFAULT_ANIMATION_SPEED;
  /**
   * Frame rate handed to GenerateAVI when a movie is saved; independent of animationSpeed.
   */
  int aviFrameRate = ParamConf.DEFAULT_AVI_FRAME_RATE;


  static class PlayButton extends JButton {
    /**
     * Arbitrary identifiers for the two modes; setMode ignores any other value for icons, and
     * isPlayOn then reports false.
     */
    public static final int PLAY_OFF = 10; // 再生モードOFFを識別するフラグ
    public static final int PLAY_ON  = 20; // 再生モードONを識別するフラグ
    
    // ボタンのモード
    // ONOFFで従来の一時停止ーを表現
    private int mode;
    /**
     * True once playback was paused mid-way; with it set, the next release resumes from pauseStep
     * instead of starting at step 0.
     */
    private boolean pause;
    private ImageIcon i_playoff, i_playon,
	i_pauseon, i_pauseoff;


    final BodyTrajManipulatePanel panel;
    PlayButton(BodyTrajManipulatePanel panel) {
      super();
      this.panel = panel;
      pause = false;
      i_playoff = new ImageIcon(Environment.LORVOVIK_ICON + "play_off.png");
      i_playon = new ImageIcon(Environment.LORVOVIK_ICON + "play_on.png");
      i_pauseon = new ImageIcon(Environment.LORVOVIK_ICON + "pause_on.png");
      i_pauseoff = new ImageIcon(Environment.LORVOVIK_ICON + "pause_off.png");
      
      // Playback reacts in mouseReleased only, so a press that is dragged off the button still
      // triggers it.
      PlayButtonMouseAdapter listener = new PlayButtonMouseAdapter(this);
      addMouseListener(listener);
      setMode(PLAY_OFF);
      setText("");
      setPreferredSize(new Dimension(32, 32));
      setToolTipText(Resources.t.getString("tooltip_play"));      
    }
    
    // 再生モードを返す。
    public boolean isMovieActive() {
      // Playing means the mode is PLAY_ON and no pause is pending; this is the value pushed to
      // Frame3D.setPlayMode.
      return isPlayOn() & !isPauseOn();
    }

    public boolean isPlayOn() {
      if (mode == PLAY_ON)
	return true;
      else
	return false;
    }

    public boolean isPauseOn() {
      return pause;
    }
    public void setPauseOn(boolean _flag) {
      pause = _flag;
    }
    
    /**
     * While playing (PLAY_ON) the button shows pause icons because its next click pauses; PLAY_OFF
     * shows play icons.
     */
    public void setMode(int _mode) {
      mode = _mode;
      if (mode == PLAY_OFF) {
	setIcon(i_playoff);
	setPressedIcon(i_playon);
      } else if (mode == PLAY_ON){
	setIcon(i_pauseoff);
	setPressedIcon(i_pauseon);
      }
    }
    
    // 再生/一時停止ボタン上でのツールチップの座標を指定する
    public Point getToolTipLocation(MouseEvent me) {
      // Places the tooltip at the button's right edge and top, in button coordinates, so it does
      // not cover the button.
      return new Point(this.getWidth(), 0);
      
    }

    static class PlayButtonMouseAdapter extends MouseAdapter {
      final PlayButton button;
      PlayButtonMouseAdapter(PlayButton button) {
	this.button = button;
      }
      public void mousePressed(MouseEvent e) {
	
      }
      // Playボタンの処理:
      // ・一時停止モード OFFのとき
      //   ・再生モードが OFFの場合
      //     モードをONに変更
      //     先頭フレームから再生を開始する
      //   ・再生モードが ONの場合
      //     モードをOFFに変更
      //     再生を途中停止する
      // ・一時停止モード ONのとき
      //   モードをONに変更
      //   途中から再生を再開する

      public void mouseReleased(MouseEvent e) {
	// Captured before any branch so that pausing keeps the step reached, which resumeMovie later
	// restores and RepeatDisplay adds as an offset.
	button.panel.pauseStep = button.panel.currentStep;
	if (!button.isPauseOn()) {
	  // ポーズOFF
	  if (!button.isPlayOn()) {
	    button.setMode(PLAY_ON);
	    button.panel.startMovie();
	  } else {
	    button.setMode(PLAY_OFF);
	    button.panel.tempStopMovie();
	  }
	} else  { // if pause mode is ON
	  button.setMode(PLAY_ON);
	  button.panel.resumeMovie();
	}
      }
    }

    
  }
  
  
  // 途中一時停止する
  public synchronized void tempStopMovie() {
    // Pausing hands control back to the editor: accelerators and keyframe manipulation are
    // re-enabled before the timer stops.
    MainFrame.getInstance().enableAllAccelerators();
    MainFrame.getInstance().getMainPanel().enableManipulateKeyFrame(true);


    // Set before setPlayMode so isMovieActive is already false when Frame3D is told.
    playButton.setPauseOn(true);
    Frame3D.getInstance().setPlayMode(playButton.isMovieActive());

    // A cancelled java.util.Timer cannot schedule again, which is why playAvi creates a fresh one
    // on resume.
    if (timer != null) {
      timer.cancel();
    }

    // Stop, previous and next all become usable while paused so the user can step frame by frame
    // or end the session.
    if (!stopButton.isEnabled()) stopButton.setEnabled(true);
    if (!prevButton.isEnabled()) prevButton.setEnabled(true);
    if (!nextButton.isEnabled()) nextButton.setEnabled(true);
  }
  

  
  /**
   * Restarts the timer from pauseStep; playAvi resets playStartTime, and RepeatDisplay adds
   * pauseStep to the steps counted since then.
   */
  public synchronized void resumeMovie() {
    // キーアクセラレータを使えないようにする.
    MainFrame.getInstance().disableAllAccelerators();
    MainFrame.getInstance().getMainPanel().enableManipulateKeyFrame(false);

    playButton.setPauseOn(false);
    Frame3D.getInstance().setPlayMode(playButton.isMovieActive());

    // pauseStep may have been moved by prev or next while paused, so resuming continues from the
    // stepped frame.
    currentStep = pauseStep;

    if (!stopButton.isEnabled()) stopButton.setEnabled(true);
    // Stepping is disabled during playback because RepeatDisplay overwrites currentStep on every
    // tick.
    if (prevButton.isEnabled()) prevButton.setEnabled(false);
    if (nextButton.isEnabled()) nextButton.setEnabled(false);

    playAvi();
  }

  /**
   * Starts playback from the first frame; both counters are zeroed so RepeatDisplay counts from
   * step 0.
   */
  public synchronized void startMovie() {
    // キーアクセラレータを使えないようにする.
    MainFrame.getInstance().disableAllAccelerators();

    stopButton.setEnabled(true);

    MainFrame.getInstance().getMainPanel().enableManipulateKeyFrame(false);

    playButton.setPauseOn(false);
    Frame3D.getInstance().setPlayMode(playButton.isMovieActive());
    // Zeroing pauseStep as well is needed because RepeatDisplay adds it to every computed step.
    currentStep = 0;
    pauseStep = 0;

    playAvi();
  }


  /**
   * Created here so cancel calls before any playback have a timer to act on; playAvi replaces it
   * each time.
   */
  Timer timer = new Timer();

  boolean canPlayAnimation = false;

  boolean insertFirstTime = true;

  /**
   * Last step index of the animation; playback runs steps 0 through STEP_NUM, then loops or stops.
   */
  int STEP_NUM = 20;

  double alphaStep = 1.0 / (STEP_NUM - 1);

  /**
   * Step currently displayed; RepeatDisplay recomputes it each tick and prev/next move it by one.
   */
  int currentStep = 0;

  // pause mode になったときの currentStepの値を格納する.
  // 途中停止する前の値
  int pauseStep = 0;

  /**
   * Timer period in milliseconds; playAvi replaces the initial 400 with 1000 / animationSpeed.
   */
  long TIME_BETWEEN_KEYFRAME = 400;

  /**
   * Must equal the length of charName, since changeCharacter indexes the array up to it.
   */
  static int CHAR_NUM = 7;

  static String[] charName = 
  {"human(male)", "human(finemale)", 
   "human(female)", "human(middleagingfemale)",
   "human(finefemale)", "human(skelton)",
   "human(kei)"};

  /**
   * Index into charName chosen by changeCharacter, or -1 when the name was not found.
   */
  int selectedChar = 0;

  public BodyTrajManipulatePanel() {
    super(Resources.t.getString("name_boneclick_toolbar"));
    setButtons();
  }



  /**
   * Any failure while building the buttons is only printed, leaving a partially built toolbar.
   */
  public void setButtons() {
    try {
      jbInit();
    }
    catch(Exception e)   {
      e.printStackTrace();
    }
  }


  /**
   * Configures each button's icons, tooltip and action, then lays out the file buttons here and
   * the playback controls on the preview toolbar.
   */
  private void jbInit() throws Exception {

    openMovieButton.setIcon(i_openMovieoff);
    openMovieButton.setPressedIcon(i_openMovieon);    
    openMovieButton.setText("");
    openMovieButton.setPreferredSize(new Dimension(32, 32));
    openMovieButton.setToolTipText(Resources.t.getString("tooltip_openmovie"));        
    openMovieButton.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  MainFrame.getInstance().openMovieMenuItem_actionPerformed(e);
	}
      });

    openButton.setIcon(i_openoff);
    openButton.setPressedIcon(i_openon);    
    openButton.setText("");
    openButton.setPreferredSize(new Dimension(32, 32));
    openButton.setToolTipText(Resources.t.getString("tooltip_open"));    
    openButton.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  MainFrame.getInstance().openTrj();
	}
      });

    saveAsButton.setIcon(i_saveoff);
    saveAsButton.setPressedIcon(i_saveon);    
    saveAsButton.setText("");
    saveAsButton.setPreferredSize(new Dimension(32, 32));
    saveAsButton.setToolTipText(Resources.t.getString("tooltip_save"));        
    saveAsButton.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  MainFrame.getInstance().saveTrj(true);
	}
      });
    // In demo mode the save, BVH and movie-save buttons stay visible but disabled.
    if (Environment.demo)
      saveAsButton.setEnabled(false);
    


    bvhButton.setIcon(i_bvhoff);
    bvhButton.setPressedIcon(i_bvhon);    
    bvhButton.setText("");
    bvhButton.setPreferredSize(new Dimension(32, 32));
    bvhButton.setToolTipText(Resources.t.getString("tooltip_bvhexport"));                
    bvhButton.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  MainFrame.getInstance().saveBVH_actionPerformed(e);
	}
      });

    if (Environment.demo)
      bvhButton.setEnabled(false);

    stopButton.setIcon(i_stopoff);
    stopButton.setPressedIcon(i_stopon);
    stopButton.setText("");
    stopButton.setPreferredSize(new Dimension(32, 32));
    stopButton.setToolTipText(Resources.t.getString("tooltip_stop"));                
    stopButton.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  stopButton_actionPerformed(e);
	}
      });
    // Nothing is playing at construction, so stop starts disabled.
    stopButton.setEnabled(false);

    saveMovie.setToolTipText(Resources.t.getString("tooltip_savemovie"));
    saveMovie.setPreferredSize(new Dimension(32, 32));
    saveMovie.setIcon(i_saveasoff);
    saveMovie.setSelectedIcon(i_saveason);
    saveMovie.setText("");
    saveMovie.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  saveMovie_actionPerformed(e);
	}
      });

    if (Environment.demo)
      saveMovie.setEnabled(false);
    
    prevButton.setPreferredSize(new Dimension(32, 32));	
    prevButton.setIcon(i_prevoff);
    prevButton.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  // After moving one step, the new time goes to the 3D view and both editors so all three show
	  // the same frame.
	  prev();
	  Frame3D.getInstance().update3D(getCurrentAnimationTime());
	  FunctionCurveFrame.getInstance().
	      setPlayTime((float)getCurrentAnimationTime());
	  DopeSheetFrame.getInstance().
	      setPlayTime((float)getCurrentAnimationTime());
	}
      });

    nextButton.setPreferredSize(new Dimension(32, 32));
    nextButton.setIcon(i_nextoff);
    nextButton.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	  next();
	  Frame3D.getInstance().update3D(getCurrentAnimationTime());
	  FunctionCurveFrame.getInstance().
	      setPlayTime((float)getCurrentAnimationTime());
	  DopeSheetFrame.getInstance().
	      setPlayTime((float)getCurrentAnimationTime());
	}
      });

    // Stepping is only enabled once playback has been paused.
    prevButton.setEnabled(false);
    nextButton.setEnabled(false);

    Dimension sepsize = new Dimension(10,32);
    
    this.setFloatable(false);
    addSeparator(sepsize);
    add(openMovieButton);
    addSeparator(sepsize);
    add(openButton);
    add(saveAsButton);
    addSeparator(sepsize);

    JToolBar        toolbar = Frame3D.getInstance().getJToolBar();      
    // Playback controls and the speed slider go onto Frame3D's preview toolbar, not onto this
    // panel.
    toolbar = Frame3D.getInstance().getPreviewJToolBar();

    toolbar.add(prevButton);
    toolbar.add(stopButton);
    toolbar.add(playButton);
    toolbar.add(nextButton);
    
    animationMotionSpeed.setMaximum(20);
    animationMotionSpeed.setMinimum(1);    
    animationMotionSpeed.addChangeListener(new ChangeListener() {
	public void stateChanged(ChangeEvent e) {
	  OptionParameters p = OptionParameters.getInstance();	  
	  // Example: slider value 15 shows " x 1.5 " and stores a motion speed of 1.5.
	  animationMotionSpeedLabel.setText(" x " + 
	       				    animationMotionSpeed.getValue()/10.0 + " ");
	  p.setAnimationMotionSpeed(animationMotionSpeed.getValue()/10.0);
	}
      });              


    OptionParameters p = OptionParameters.getInstance();
    // The listener is attached first, so when the stored speed differs from the slider's current
    // value the label and OptionParameters are filled; a speed of 1.25 truncates to value 12.
    animationMotionSpeed.setValue((int)(p.getAnimationMotionSpeed()*10));


    animationMotionSpeedPanel.setLayout(new BoxLayout(animationMotionSpeedPanel, 
						      BoxLayout.LINE_AXIS));
    animationMotionSpeedTitleBorder = 
	new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),
			 Resources.t.getString("label_speed_controller"));    
    animationMotionSpeedPanel.setBorder(animationMotionSpeedTitleBorder);    


    animationMotionSpeedPanel.add(Box.createHorizontalStrut(10));
    animationMotionSpeedPanel.add(animationMotionSpeed, null);
    animationMotionSpeedPanel.add(Box.createHorizontalStrut(20));
    animationMotionSpeedPanel.add(animationMotionSpeedLabel, null);
    animationMotionSpeedPanel.add(Box.createHorizontalStrut(20));      
    toolbar.add(animationMotionSpeedPanel,null);    
    
  }

  /**
   * When true, RepeatDisplay wraps to step 0 after the last step instead of calling stopMovie.
   */
  boolean animationLoop = ParamConf.ANIMATION_LOOP;

  boolean displayLastFrame = false;

  // 前回最後のフレームを表示したかどうか.
  boolean displayedLastFrameThisTime = false;

  // default time for the animation, initial time for the animation.
  float startTime = 0;

  

  // 動画の再生を開始した時間を記録する
  long    playStartTime;

  // aviクリエイション
  GenerateAVI generateAvi;  

  // aviのOutput先 オプション
  JDialog dialog;
  Thread saveAsMovieThread;
  JOptionPane pane;
  URL output;

  // キーフレームから開始時間(startTime)、コマ数(STEP_NUM)、速度(animationSpeed)を求める
  private void calcSteps() {
      // Scans every top segment for the earliest and latest keyframe time.
      SegmentPointTop[] sp = SegmentPoint.getTopSegments();
      
      // With no segments both sentinels stay unchanged, so the span is not a real time range.
      float mintime = Float.MAX_VALUE;
      float maxtime = -Float.MAX_VALUE;
      
      for (int i = 0; i < sp.length; i++) {
	if (sp[i].getMaxTime() > maxtime)
	  maxtime = (float)sp[i].getMaxTime();
	if (sp[i].getMinTime() < mintime)
	  mintime = (float)sp[i].getMinTime();	
      }      
      
      float animation_length = maxtime - mintime;
      // default time for the animation, initial time for the animation.      
      startTime = mintime;

      // The preview frame rate becomes animationSpeed, tying steps to seconds of animation time.
      animationSpeed =
	  OptionParameters.getInstance().getPreviewFramerate();
      
      // Truncated to an int; e.g. a span of 2.05 s at 30 fps gives (int)61.5 = 61 steps.
      STEP_NUM = 
	  (int)(animation_length * animationSpeed);
      
      float lastStepTime = mintime + animation_length - STEP_NUM / animationSpeed;
      float lastKeyFrameTime = maxtime; 
      if (lastKeyFrameTime - lastStepTime > 0.0001)
	displayLastFrame = true;
      else
	displayLastFrame = false;

  }

  /**
   * Prepares the step count, sets the canvas alpha for the current step, and schedules
   * RepeatDisplay; startMovie and resumeMovie set currentStep and pauseStep first.
   */
  private void playAvi() {

    // If the keyframe scan throws, playback is not scheduled at all.
    try {
      calcSteps();
    } catch(Exception e) {
      e.printStackTrace();
      return;
    }
    


    alphaStep = 1.0/(STEP_NUM - 1);

    long current = System.currentTimeMillis();
    
    // set current canvas
    Frame3D.getInstance()._canvas._alpha = (double)currentStep / STEP_NUM;

    // calc delay between keyframe if STEP_NUM = animationSpeed * time and time = 1 
    // then TIME_BETWEEN_KEYFRAME = time/STEP_NUM * 1000 
    TIME_BETWEEN_KEYFRAME = 1000 / animationSpeed;

    Logger.log("TIME BETWEEN KEYFRAME: " + TIME_BETWEEN_KEYFRAME + 
                 " animationSpeed: " + animationSpeed);

    
    // A daemon timer fires RepeatDisplay every TIME_BETWEEN_KEYFRAME ms, first after one period;
    // at 30 fps that is 1000 / 30 = 33 ms in integer division.
    timer  = new Timer(true);
    timer.schedule(new RepeatDisplay(this), TIME_BETWEEN_KEYFRAME,
		   TIME_BETWEEN_KEYFRAME);

    // RepeatDisplay measures elapsed time from here, so this marks step pauseStep on the wall
    // clock.
    playStartTime = System.currentTimeMillis();
  }
  
  /**
   * Ends the session entirely; RepeatDisplay also calls it from the timer thread when a
   * non-looping animation passes its last step.
   */
  public synchronized void stopMovie() {
    if (timer != null) {
      timer.cancel();
    }

    // キーアクセラレータを有効にする.
    MainFrame.getInstance().enableAllAccelerators();

    stopButton.setEnabled(false);    
    playButton.setMode(PlayButton.PLAY_OFF);

    MainFrame.getInstance().getMainPanel().enableManipulateKeyFrame(true);

    // Both counters reset so the next play starts from the first frame rather than resuming.
    currentStep = 0;
    pauseStep = 0;

    playButton.setPauseOn(false);

    Frame3D.getInstance().setPlayMode(playButton.isMovieActive());

    if (prevButton.isEnabled()) prevButton.setEnabled(false);
    if (nextButton.isEnabled()) nextButton.setEnabled(false);
  }

  // 再生終了
  void stopButton_actionPerformed(ActionEvent e) {
    stopMovie();
  }

  /**
   * Cancels any playback timer, gathers output settings through a modal dialog, then generates the
   * movie on SaveMovieThread while a modal progress dialog waits for completion or Cancel.
   */
  public void saveMovie_actionPerformed(ActionEvent e) {
    // 再生中のタイマーをキャンセルする
    timer.cancel();
    
    // Movie generation begins from the first step.
    currentStep = 0;
    // The dialog is parented to the enclosing Frame, which may be null if the panel is not in one.
    Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this);    
    OutputSettingDialog osd = 
	new OutputSettingDialog(frame, Resources.t.getString("name_output_setting"), true);

    int retval = 0;
       
    generateAvi = new GenerateAVI();
    
    // フォーマットを抜き出しRGB x-bitとYUV形式のビット数を隠す
    Format f[] = generateAvi.getSupportedFormats();
    Vector fvec = new Vector(0);
    
    // Each supported format name is shortened: RGB names keep their first 11 characters and YUV
    // names their first 3, so variants differing only after those prefixes collapse into one
    // entry.
    for (int j = 0; j < f.length; j++) {      
      String enc = f[j].toString();
      System.out.println(enc);
      String forstr = "";
      if (enc.startsWith("RGB"))
	forstr = f[j].toString().substring(0, 11);
      else if (enc.startsWith("YUV"))
	forstr = f[j].toString().substring(0, 3);
      else
	forstr = enc;
      
      // Keeps only the first occurrence of each shortened name, preserving supported-format order.
      if (!fvec.contains(forstr))
	fvec.addElement(forstr);
    }
    
    osd.addFormatItem(fvec);
    // Blocks until the user confirms or cancels; anything but OK_OPTION leaves without saving.
    retval = osd.showDialog();
    
    if (retval == OutputSettingDialog.OK_OPTION) {
      File file = osd.getSelectedFile();      
      Dimension d = osd.getResolution();
      String selformat = osd.getSelectedFormat();
      Logger.log("res " + d);      

      try {
	double speed_inv =1.0/ OptionParameters.getInstance().
				 getAnimationMotionSpeed();
	
	// Recomputes STEP_NUM from the current keyframes so setTotalFrame below matches the animation.
	calcSteps();
	alphaStep = 1.0/ (STEP_NUM - 1);

	output = file.toURL();
	// Frame3D supplies a canvas at the chosen resolution, which BufferImageArray wraps for
	// GenerateAVI.
	Canvas3D canvas3D = 
	    Frame3D.getInstance().getOutputCanvas(d);
	BufferImageArray ba = new BufferImageArray(canvas3D);
	ba.setBodyman(this);
	generateAvi.setBufferedImageArray(ba);
      	generateAvi.init(output,selformat);
	generateAvi.setFrameRate(aviFrameRate);
	generateAvi.setParent(this);
	
	// The only option is Cancel, so any non-null pane value later means the user cancelled.
	Object[] options = {"Cancel"};	
	pane = new JOptionPane(Resources.t.getString("outputting_movie") + 
				      "\u30000 %", 
				      JOptionPane.INFORMATION_MESSAGE,
				      JOptionPane.YES_NO_OPTION,
				      null,
				      options);	
	generateAvi.setOptionPane(pane);
	// The total frame count tells GenerateAVI how many steps make up the movie.
	generateAvi.setTotalFrame(STEP_NUM);
	dialog = pane.createDialog(this,"Info");
	// Title-bar closing is routed solely through CancelOnClose, which records a Cancel choice.
	dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new CancelOnClose(this));
	saveAsMovieThread = new SaveMovieThread(this);
	

	// Started before the modal dialog is shown, since show() below blocks this thread until the
	// dialog closes.
	saveAsMovieThread.start();

	dialog.pack();
	Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension diaSize = dialog.getSize();
	
	int dx,dy;
	// Centers the dialog; e.g. a 1920-wide screen and 400-wide dialog give dx = 760.
	dx = (scrSize.width - diaSize.width) / 2;
	dy = (scrSize.height - diaSize.height) / 2;
	
	dialog.setLocation(dx, dy);
	// Modal: returns when SaveMovieThread disposes the dialog or the user cancels or closes it.
	dialog.show();		      
	
	// A Cancel choice leaves a non-null value, so GenerateAVI is told to stop saving.
	String val = (String)pane.getValue();	
	if (val != null) {
	  generateAvi.setStopSavingFlag(true);
	}


      } catch(Exception ex) {
	ex.printStackTrace();
      }
    }
  }

  

  
  
  /**
   * Advances one step and returns true while the step is at most STEP_NUM; only then is pauseStep
   * updated, so a resume starts from the stepped frame.
   */
  public boolean next() {
    currentStep++;
    
    if (currentStep > STEP_NUM)
      return false;
    else {
      pauseStep = currentStep;
      Logger.log(" current " + currentStep +
		   " STEPNUM " + STEP_NUM);
    }    
    return true;
  }
  
  /**
   * Steps back one and returns false once the step falls below 0; pauseStep is updated only for a
   * step of 0 or more.
   */
  public boolean prev() {
    currentStep--;    
    if (currentStep < 0)
      return false;
    else {
      pauseStep = currentStep;
    }
    return true;
  }

  public int getAnimationSpeed() {
    return animationSpeed;
  }
  public int getAviFrameRate() {
    return aviFrameRate;
  }              

  public void setAnimationSpeed(int animationSpeed) {
    this.animationSpeed = animationSpeed;
  }

  public void setAviFrameRate(int aviFrameRate) {
    this.aviFrameRate = aviFrameRate;
  }

   
  

  public boolean isAnimationLoop() {
    return animationLoop;
  }

  public void setAnimationLoop(boolean animationLoop) {
    this.animationLoop = animationLoop;
  }
  
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == timer) {
      Logger.log("Error cannnot happenn!!!!! timer");
    }
  }


  /**
   * タイマイベントジュール
   */
  static class RepeatDisplay extends TimerTask {
    final BodyTrajManipulatePanel panel;
    RepeatDisplay(BodyTrajManipulatePanel panel) {
      this.panel = panel;
    }

    /**
     * Each tick derives the step from wall-clock time rather than counting ticks, so late or
     * skipped ticks do not slow the animation.
     */
    public void run() {

      long currentMilli = System.currentTimeMillis();
      
      // 現在時刻からPlayStartTimeを引いた時間に
      // アニメーション設定速度を乗じる
      double elapsedTime = 
	  (currentMilli - panel.playStartTime) *
	  OptionParameters.getInstance().getAnimationMotionSpeed();	
      
      // Adding 0.5 rounds to the nearest step; e.g. 100 ms elapsed at speed 1.0 with a 33 ms
      // period gives 3.03 + 0.5 = 3.53, so step 3.
      double dStep =  (elapsedTime) / panel.TIME_BETWEEN_KEYFRAME + .5;

      // Steps since playStartTime are offset by pauseStep, so resumed playback continues from
      // where it paused.
      panel.currentStep = ((int) dStep) + panel.pauseStep;
      
      // Only steps past STEP_NUM end the run; STEP_NUM itself is still displayed.
      if(panel.currentStep > panel.STEP_NUM) {
	if(panel.animationLoop) {
	  panel.currentStep = 0;
	  panel.pauseStep = 0;
	  // Restarting the clock at the wrap makes the elapsed time count from zero again for the new
	  // loop.
	  panel.playStartTime = currentMilli;
	} else {
	  panel.stopMovie();
	}
      }

      // Step to seconds: startTime plus step / fps, e.g. step 15 at 30 fps from time 0 gives 0.5
      // s.
      float t = 
	  panel.startTime + panel.currentStep * (1.0f / panel.animationSpeed);

      Frame3D.getInstance().update3D(t);

      // Alpha is the fraction of the animation played, from 0 at step 0 to 1 at STEP_NUM.
      Frame3D.getInstance()._canvas._alpha = (double)panel.currentStep / panel.STEP_NUM;

      Thread.yield();

      float currentTime = t;

      // The curve and dope sheet frames refresh only when time has advanced more than 0.30 s or
      // jumped backwards, as after a loop wrap.
      if (0.30 < currentTime - panel.otherframeUpdateTime|| 
	  currentTime - panel.otherframeUpdateTime < 0) {
	FunctionCurveFrame.getInstance().setPlayTime(currentTime);
	DopeSheetFrame.getInstance().setPlayTime(currentTime);
	
	panel.otherframeUpdateTime = currentTime;
      }      
    }



  }


  /**
   * Animation time last sent to the curve and dope sheet frames by RepeatDisplay.
   */
  float otherframeUpdateTime = 0;

  /**
   * Same step-to-time formula as RepeatDisplay, used by the previous and next buttons.
   */
  private double getCurrentAnimationTime() {
    return startTime + currentStep * (1.0 / animationSpeed);
  }
  

  // get character number

  public void changeCharacter(String character) {
    // Linear search; "human(kei)" selects index 6.
    for (int i = 0; i < CHAR_NUM; i++) {
      if (charName[i].equals(character)) {
	selectedChar = i;
	return;
      }
    }
    // Unknown names leave selectedChar at -1.
    selectedChar = -1;
  }

  /**
   * Normal mode rebuilds the full file toolbar including the BVH button; extra mode keeps only BVH
   * export; any other mode leaves the toolbar as it is.
   */
  public void changeNormalExtraMode() {
    Dimension sepsize = new Dimension(10,32);

    if (Environment.mode == Environment.NORMAL_MODE) {
      removeAll();      
      
      addSeparator(sepsize);
      add(openMovieButton);
      addSeparator(sepsize);
      add(openButton);
      add(saveAsButton);
      addSeparator(sepsize);
      add(bvhButton);
    } else if (Environment.mode == Environment.EXTRA_MODE) {
      removeAll();
      addSeparator(sepsize);
      add(bvhButton);
    }    
  }
  
  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class StopButton extends JButton{
    BodyTrajManipulatePanel owner;
    StopButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    /**
     * Each of these buttons overrides only the tooltip position, placing it at its right edge and
     * top.
     */
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class SaveMovieButton extends JButton{
    BodyTrajManipulatePanel owner;
    SaveMovieButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class OpenMovieButton extends JButton{
    BodyTrajManipulatePanel owner;
    OpenMovieButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class OpenTrjButton extends JButton{
    BodyTrajManipulatePanel owner;
    OpenTrjButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class SaveAsButton extends JButton{
    BodyTrajManipulatePanel owner;
    SaveAsButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class BvhExportButton extends JButton{
    BodyTrajManipulatePanel owner;
    BvhExportButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class NextButton extends JButton{
    BodyTrajManipulatePanel owner;
    NextButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 툴팁버튼 클래스 정의  
   */
  static final class PrevButton extends JButton{
    BodyTrajManipulatePanel owner;
    PrevButton(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }
    public Point getToolTipLocation(MouseEvent me){
      return new Point( getWidth(), 0 );
    }
  }

  /**
   * 타이틀바를 이용해 설정창을 닫을때 어떻게 설정창을 닫을지(cancel)에 대한 리스너
   */
  static final class CancelOnClose extends WindowAdapter{
    BodyTrajManipulatePanel owner;

    CancelOnClose(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }

    /**
     * Records Cancel as the pane's value so the check after dialog.show() stops the saving, then
     * hides the dialog to release that blocked call.
     */
    public void windowClosing(WindowEvent e){
      owner.pane.setValue("Cancel");
      owner.dialog.setVisible(false);
    }
  }

  /**
   * 애니메이션을 저장하는 쓰레드용 클래스
   */
  static final class SaveMovieThread extends Thread{
    BodyTrajManipulatePanel owner;

    SaveMovieThread(BodyTrajManipulatePanel owner){
      super();
      this.owner = owner;
    }

    /**
     * Generates the movie; a false result shows an error naming the output file.
     */
    public void run(){
      Thread.yield();
      if(!owner.generateAvi.generate()){
	JOptionPane.showMessageDialog(owner, Resources.t.getString("err_openfile") + " " + owner.output.getFile(),
	  Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
      }
      // Disposing the dialog ends the modal show() in saveMovie_actionPerformed, success or
      // failure.
      owner.dialog.dispose();
    }
  }
}
