/*
 * Playback controls beside the time slider: play/pause and stop buttons, plus a field that shows
 * and accepts the time. The panel is the ActionListener for the buttons, the field and the Swing
 * playback timer, and actionPerformed separates them by event source. During playback, each
 * frame's time is computed from the wall clock. Every time change goes through setTime, which
 * moves the slider without notifying, updates the frame's 3D view and shows the value in the
 * field. A listener attached to the slider and all its children picks up slider clicks and drags.
 */
package lorraNor;

import gui2d.TimeSlider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import lorvovik.Environment;
import lorvovik.OptionParameters;

import util.Resources;
import util.Utils;

/*
 * @(#)AnimationSettingPanel.java
 *
 * アニメーションの再生・停止とタイムスライダ、時間の表示
 *
 */
public class AnimationSettingPanel extends JPanel implements ActionListener {

	final Color borderCol = new Color(148, 145, 140);
	BuildingResearchFrame frame;
	TimeSlider slider;

	JButton playButton = new JButton();
	JButton stopButton = new JButton();
	JTextField timeField = new JTextField();

	ImageIcon i_playoff = new ImageIcon(Environment.LORVOVIK_ICON + "play_off.png"),
		i_playon = new ImageIcon(Environment.LORVOVIK_ICON + "play_on.png"),
		i_pauseoff = new ImageIcon(Environment.LORVOVIK_ICON + "pause_off.png"),
		i_pauseon = new ImageIcon(Environment.LORVOVIK_ICON + "pause_on.png"),
		i_stopoff = new ImageIcon(Environment.LORVOVIK_ICON + "stop_off.png"),
		i_stopon = new ImageIcon(Environment.LORVOVIK_ICON + "stop_on.png");

	// 再生用タイマ
	private Timer timer = null;
	// 再生を始めた時刻(ミリ秒)とそのときのアニメーション時間
	private long playStartTime;
	private double playStartAnimTime;

	public AnimationSettingPanel(BuildingResearchFrame f) {
		super();
		frame = f;
		// The frame's slider is placed inside this panel in jbInit.
		slider = frame.getSlider();
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.setLayout(new BorderLayout());
		this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, borderCol), "アニメーション設定"));

		// 再生・停止ボタン
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		playButton.setIcon(i_playoff);
		playButton.setPressedIcon(i_playon);
		playButton.setPreferredSize(new Dimension(32, 32));
		playButton.setToolTipText(Resources.t.getString("tooltip_play"));
		playButton.addActionListener(this);
		stopButton.setIcon(i_stopoff);
		stopButton.setPressedIcon(i_stopon);
		stopButton.setPreferredSize(new Dimension(32, 32));
		stopButton.setToolTipText(Resources.t.getString("tooltip_stop"));
		stopButton.addActionListener(this);
		buttonPanel.add(playButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(Box.createHorizontalStrut(5));

		// 時間の表示と入力
		JPanel timePanel = new JPanel();
		timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.LINE_AXIS));
		timeField.setPreferredSize(new Dimension(50, 20));
		timeField.setMaximumSize(new Dimension(50, 20));
		timeField.setHorizontalAlignment(JTextField.RIGHT);
		timeField.addActionListener(this);
		timePanel.add(Box.createHorizontalStrut(5));
		timePanel.add(new JLabel("時間："));
		timePanel.add(timeField);
		timePanel.add(Box.createHorizontalStrut(5));

		this.add(buttonPanel, BorderLayout.WEST);
		this.add(slider, BorderLayout.CENTER);
		this.add(timePanel, BorderLayout.EAST);

		// スライダをドラッグ・クリックしたら時間の表示と3Dを合わせる
		addSliderListener(slider, new SliderMouseAdapter(this));

		// The field starts at zero, whatever the slider's time is.
		showTime(0.0);
	}

	// スライダとその中の部品すべてにリスナを付ける
	private void addSliderListener(Component c, SliderMouseAdapter l) {
		// Mouse events go to the deepest component under the cursor, so the listener is added to
		// every descendant, including the keyframe buttons.
		c.addMouseListener(l);
		c.addMouseMotionListener(l);
		if (c instanceof Container) {
			Component[] children = ((Container)c).getComponents();
			for (int i = 0; i < children.length; i++) {
				addSliderListener(children[i], l);
			}
		}
	}

	static class SliderMouseAdapter extends MouseAdapter {
		final AnimationSettingPanel panel;
		SliderMouseAdapter(AnimationSettingPanel panel) {
			this.panel = panel;
		}
		public void mousePressed(MouseEvent e) {
			panel.sliderMoved();
		}
		public void mouseReleased(MouseEvent e) {
			panel.sliderMoved();
		}
		public void mouseDragged(MouseEvent e) {
			panel.sliderMoved();
		}
	}

	// スライダの処理が済んでから時間を読む
	void sliderMoved() {
		// While playing, the timer drives the time, so slider events are ignored.
		if (isPlaying()) return;
		// Deferred so that the slider's own mouse handling has set the new time before it is read.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				double t = slider.getActiveTime();
				frame.update3D(t);
				showTime(t);
			}
		});
	}

	private void showTime(double t) {
		timeField.setText(Utils.doubleToString(t, 2));
	}

	// 指定時刻を表示する
	void setTime(double t) {
		// false keeps the editors and the reference movie from being notified. It also skips the
		// slider's own call to the research frame, so update3D runs here only once.
		slider.setActiveTime(t, false);
		frame.update3D(t);
		showTime(t);
	}

	/**
	 * タイムスライダの範囲が変わったときに表示を合わせる.
	 */
	public void updateRange() {
		showTime(slider.getActiveTime());
	}

	public boolean isPlaying() {
		// stopMovie only stops the timer, so a stopped timer counts as not playing.
		return timer != null && timer.isRunning();
	}

	public void startMovie() {
		double start = slider.getStartTime();
		double end = slider.getEndTime();
		playStartAnimTime = slider.getActiveTime();
		// A time before the start, or at or past the end, restarts from the start. Example: with
		// range 0–10 and the slider at 10, playback begins at 0.
		if (playStartAnimTime < start || playStartAnimTime >= end) {
			playStartAnimTime = start;
		}
		// Paired with playStartAnimTime; playStep derives the time from wall time elapsed since
		// this instant.
		playStartTime = System.currentTimeMillis();

		int fps = OptionParameters.getInstance().getPreviewFramerate();
		// A non-positive rate falls back to 30. The integer delay is 1000/fps ms, e.g. 33 ms at 30
		// fps.
		if (fps <= 0) fps = 30;
		// Each start makes a new timer, and the previous stopped one is dropped.
		timer = new Timer(1000 / fps, this);
		timer.start();

		playButton.setIcon(i_pauseoff);
		playButton.setPressedIcon(i_pauseon);
	}

	public void stopMovie() {
		if (timer != null) {
			timer.stop();
		}
		playButton.setIcon(i_playoff);
		playButton.setPressedIcon(i_playon);
	}

	// タイマ毎の再生処理
	private void playStep() {
		double start = slider.getStartTime();
		double end = slider.getEndTime();
		// Time comes from wall time, not from the tick count, so late ticks do not slow playback.
		// Example: started at 1.0 s, 1500 ms later at speed 2 gives t = 4.0.
		double t = playStartAnimTime +
			(System.currentTimeMillis() - playStartTime) / 1000.0 *
			OptionParameters.getInstance().getAnimationMotionSpeed();
		if (t > end) {
			// Looping resets both reference values, so later ticks count from the start again.
			if (OptionParameters.getInstance().isAnimationLoop()) {
				playStartAnimTime = start;
				playStartTime = System.currentTimeMillis();
				t = start;
			} else {
				// Without looping, the last frame shows the end time and playback stops.
				t = end;
				stopMovie();
			}
		}
		setTime(t);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == timer) {
			playStep();
		} else if (e.getSource() == playButton) {
			// 再生中は一時停止、停止中は再生
			if (isPlaying()) {
				stopMovie();
			} else {
				startMovie();
			}
		} else if (e.getSource() == stopButton) {
			stopMovie();
			// Stop also rewinds to the start of the range, unlike pause.
			setTime(slider.getStartTime());
		} else if (e.getSource() == timeField) {
			double t;
			try {
				t = Double.parseDouble(timeField.getText());
			} catch (NumberFormatException ex) {
				// Unparseable input is replaced by the current time.
				showTime(slider.getActiveTime());
				return;
			}
			// Example: with range 0–10, entering 12 shows 10 and -1 shows 0.
			if (t < slider.getStartTime()) t = slider.getStartTime();
			if (t > slider.getEndTime()) t = slider.getEndTime();
			setTime(t);
		}
	}
}
