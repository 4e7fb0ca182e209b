/*
 * Builds a settings panel of four titled rows, one per row of a single-column grid: preview speed,
 * autotrack keyframe interval, export frame rate and preview loop. Each slider or checkbox writes
 * its value straight into the shared OptionParameters as the user changes it, and each slider also
 * echoes its value into the label beside it. The constructor first copies the current parameter
 * values into the controls, so the panel opens showing the stored settings.
 */
package lorvovik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.Resources;

//various parameter setting panel
class VariousParamSettingPanel extends JPanel {
	GridLayout gridLayout1 = new GridLayout();
	TitledBorder titledBorder1;
	TitledBorder titledBorder2;
	TitledBorder titledBorder3;
	TitledBorder titledBorder4;

	// sub panels
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel4 = new JPanel();

	// gui variable
	JSlider timeBetweenLorvovikKeyFrame = new JSlider();
	JSlider aviFrameRate = new JSlider();
	JSlider animationPlayingSpeed = new JSlider();
	JCheckBox animationLoopCheckBox = new JCheckBox();
	JLabel aviFrameRateLabel = new JLabel();
	JLabel timeBetweenLorvovikKeyFrameLabel = new JLabel();
	JLabel animationPlayingSpeedLabel = new JLabel();
	JLabel animationLoopLabel = new JLabel();

	// reference
	OptionParameters params;

	// コンストラクタ
	public VariousParamSettingPanel(OptionParameters params) {
		this.params = params;
		// Any exception during layout is only printed, so the panel may be left partly built
		// instead of the constructor failing.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// Four rows and one column, matching the four sub-panels added below in order from top to
		// bottom.
		gridLayout1.setRows(4);
		gridLayout1.setColumns(1);
		this.setLayout(gridLayout1);

		/********* sliders : label and parameter follow the value **********/

		timeBetweenLorvovikKeyFrame.setMaximum(1000);
		// The listener is attached before setValue so that loading the stored value also fills the
		// label; JSlider fires a change event only when the value actually differs from its
		// current one.
		timeBetweenLorvovikKeyFrame
				.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						timeBetweenLorvovikKeyFrameLabel
								.setText(timeBetweenLorvovikKeyFrame.getValue()
										+ Resources.t.getString("msec"));
						params.setTimeBetweenKeyFrame(timeBetweenLorvovikKeyFrame
								.getValue());
					}
				});
		// The minimum stays at the default 0, so the interval covers 0 to 1000 msec; a stored
		// value above 1000 is clamped to 1000, and the listener then writes that clamped value
		// back into params.
		timeBetweenLorvovikKeyFrame.setValue((int) params
				.getTimeBetweenKeyFrame());

		// The maximum is set before the minimum, so the default value of 50 is clamped to 40
		// before the range becomes 1 to 40.
		aviFrameRate.setMaximum(40);
		aviFrameRate.setMinimum(1);
		aviFrameRate.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				aviFrameRateLabel.setText(aviFrameRate.getValue()
						+ " (fps)       ");
				params.setAviFrameRate(aviFrameRate.getValue());
			}
		});
		// A stored rate outside 1 to 40 is clamped by the slider (for example 0 becomes 1), and
		// the listener then stores the clamped value.
		aviFrameRate.setValue(params.getAviFrameRate());

		animationPlayingSpeed.setMaximum(100);
		animationPlayingSpeed.setMinimum(1);
		animationPlayingSpeed
				.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						// The trailing spaces pad the label so its width changes less between one-
						// and two-digit values.
						animationPlayingSpeedLabel.setText(animationPlayingSpeed
								.getValue() + "(fps)       ");
						params.setPreviewFramerate(animationPlayingSpeed
								.getValue());
					}
				});
		animationPlayingSpeed.setValue(params.getPreviewFramerate());

		// preview loop
		animationLoopCheckBox.setSelected(params.isAnimationLoop());
		animationLoopCheckBox.setName("Allow loop");
		// The value is written only on user action; the initial state was already copied from
		// params above.
		animationLoopCheckBox
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						params.setAnimationLoop(animationLoopCheckBox
								.isSelected());
					}
				});

		// Preferred and maximum sizes are both set to 250 by 25 so the horizontal BoxLayout rows
		// keep the sliders at this width instead of stretching them.
		Dimension di = new Dimension(250, 25);
		animationPlayingSpeed.setPreferredSize(di);
		timeBetweenLorvovikKeyFrame.setPreferredSize(di);
		aviFrameRate.setPreferredSize(di);

		animationPlayingSpeed.setMaximumSize(di);
		timeBetweenLorvovikKeyFrame.setMaximumSize(di);
		aviFrameRate.setMaximumSize(di);

		/********* panel 1 : animation preview speed **********/
		this.add(jPanel1, null);
		// The struts give a 10 pixel left margin and 20 pixel gaps after the slider and the label.
		jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.LINE_AXIS));
		titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(
				Color.white, new Color(148, 145, 140)),
				Resources.t.getString("label_preview_speed"));
		jPanel1.setBorder(titledBorder1);
		jPanel1.add(Box.createHorizontalStrut(10));
		jPanel1.add(animationPlayingSpeed, null);
		jPanel1.add(Box.createHorizontalStrut(20));
		jPanel1.add(animationPlayingSpeedLabel, null);
		jPanel1.add(Box.createHorizontalStrut(20));

		/********* panel 2 : autotrack keyframe time interval **********/
		this.add(jPanel2, null);
		jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.LINE_AXIS));
		titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(
				Color.white, new Color(148, 145, 140)),
				Resources.t.getString("label_autotrack_interval"));
		jPanel2.setBorder(titledBorder2);
		jPanel2.add(Box.createHorizontalStrut(10));
		jPanel2.add(timeBetweenLorvovikKeyFrame, null);
		jPanel2.add(Box.createHorizontalStrut(20));
		jPanel2.add(timeBetweenLorvovikKeyFrameLabel, null);
		jPanel2.add(Box.createHorizontalStrut(20));

		/********* panel 3 : avi frame rate **********/
		this.add(jPanel3, null);
		jPanel3.setLayout(new BoxLayout(jPanel3, BoxLayout.LINE_AXIS));
		titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(
				Color.white, new Color(148, 145, 140)),
				Resources.t.getString("label_export_framerate"));
		jPanel3.setBorder(titledBorder3);
		jPanel3.add(Box.createHorizontalStrut(10));
		jPanel3.add(aviFrameRate, null);
		jPanel3.add(Box.createHorizontalStrut(20));
		jPanel3.add(aviFrameRateLabel, null);
		jPanel3.add(Box.createHorizontalStrut(20));

		/********* panel 4 : animation loop *********/
		this.add(jPanel4, null);
		// This row keeps JPanel's default layout, so the checkbox is laid out without struts or a
		// size limit.
		titledBorder4 = new TitledBorder(BorderFactory.createEtchedBorder(
				Color.white, new Color(148, 145, 140)),
				Resources.t.getString("label_preview_loop"));
		jPanel4.setBorder(titledBorder4);
		jPanel4.add(animationLoopCheckBox);
	}
}
