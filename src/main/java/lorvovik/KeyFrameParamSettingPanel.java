/*
 * Builds a three-row key frame option panel with an auto-save checkbox, a motion smoothness slider
 * from 1 to 100, and an interpolation choice. Each control starts from the value in the shared
 * OptionParameters. Its listener writes every change straight back, so the object stays current
 * and no copy-out step is needed.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.Resources;

//キーフレーム設定パネル
//設定値はすべて OptionParameters に保持する
class KeyFrameParamSettingPanel extends JPanel {
 GridLayout gridLayout1 = new GridLayout();
 TitledBorder titledBorder1;
 TitledBorder titledBorder2;
 JPanel jPanel1 = new JPanel();
 JPanel jPanel2 = new JPanel();
 JCheckBox autoKeyFrameSaveCheckBox = new JCheckBox();
 JLabel autoKeyFrameSaveLabel = new JLabel();
 JLabel motionFilterLabel = new JLabel();
 JSlider motionFilter = new JSlider();
 JPanel jPanel3 = new JPanel();
 JPanel jPanel4 = new JPanel();
 JPanel jPanel5 = new JPanel();
 JPanel jPanel6 = new JPanel();
 /**
  * Shared with the caller; every listener in this panel writes into it directly.
  */
 OptionParameters params;

 //motion filterの最大値と最小値
 int FILTER_MAX = 100;
 int FILTER_MIN = 1;

 public KeyFrameParamSettingPanel(OptionParameters _params) {
  params = _params;
  try {
   jbInit();
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 private void jbInit() throws Exception {
  // Three grid rows, one per titled group: auto save, motion filter and interpolation.
  int OPTION_KIND_NUM = 3; 
  gridLayout1.setRows(OPTION_KIND_NUM);
  gridLayout1.setColumns(1);
  setLayout(gridLayout1);
  autoKeyFrameSaveCheckBox.setSelected(params.isAutoKeyFrameSave());
  autoKeyFrameSaveCheckBox.setName("Auto KeyFrame Save");
  autoKeyFrameSaveCheckBox.addActionListener(
          new ActionListener() {
           public void actionPerformed(ActionEvent e) {
            params.setAutoKeyFrameSave(autoKeyFrameSaveCheckBox.isSelected());
           }
          });

  //モーションフィルタの定数設定
  //現実装では変数設定はスライダバーで行う
  motionFilter.setMaximum(FILTER_MAX);
  // JSlider keeps its value inside this range, so a stored filter outside 1 to 100 is clamped by
  // setValue below; for example, 0 becomes 1.
  motionFilter.setMinimum(FILTER_MIN);

  // The listener is attached before setValue, so an initial value that differs from the slider's
  // starting one updates both the label and params. That includes a clamped value being written
  // back.
  motionFilter.addChangeListener(new ChangeListener(){
   public void stateChanged(ChangeEvent e){
    motionFilterLabel.setText(
            Resources.t.getString("label_motion_smoothness")+
            "    "+
            String.valueOf(motionFilter.getValue())
    );
    params.setMotionFilter(motionFilter.getValue());
   }
  });

  motionFilter.setValue(params.getMotionFilter());
  // The label is also set directly, because setValue fires no change when the stored value equals
  // the slider's current one, such as 50 on a default slider. Without this line the label would
  // stay empty.
  motionFilterLabel.setText(
          Resources.t.getString("label_motion_smoothness")+
          "    "+
          String.valueOf(motionFilter.getValue())
  );


  this.add(jPanel1, null);
  this.titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), Resources.t.getString("label_auto_keycreat"));
  autoKeyFrameSaveLabel.setText(Resources.t.getString("label_auto_keysave"));
  jPanel1.setBorder(titledBorder1);
  jPanel1.add(autoKeyFrameSaveCheckBox, null);
  jPanel1.add(autoKeyFrameSaveLabel, null);
  this.add(jPanel2, null);
  this.titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), Resources.t.getString("label_motion_filter"));
  jPanel2.setBorder(titledBorder2);

  jPanel2.setLayout(new BorderLayout());
  jPanel3.setLayout(new BorderLayout());
  jPanel4.setLayout(new BoxLayout(jPanel4,BoxLayout.X_AXIS));

  jPanel3.add(motionFilter);

  JLabel lowLabel = new JLabel(Resources.t.getString("label_filter_low"));
  JLabel midLabel = new JLabel(Resources.t.getString("label_filter_mid"));
  JLabel highLabel = new JLabel(Resources.t.getString("label_filter_high"));

  // The glue pushes the low label to the left edge, the mid label to the center and the high label
  // to the right, under the slider.
  jPanel4.add(lowLabel);
  jPanel4.add(Box.createHorizontalGlue());
  jPanel4.add(midLabel);
  jPanel4.add(Box.createHorizontalGlue());
  jPanel4.add(highLabel);

  jPanel5.setLayout(new BoxLayout(jPanel5,BoxLayout.Y_AXIS));
  jPanel5.add(motionFilterLabel);
  jPanel5.add(jPanel3);
  jPanel5.add(jPanel4);
  jPanel5.setBorder(BorderFactory.createEmptyBorder(15,20,30,20));

  jPanel2.add(jPanel5);

  jbInitInterpolation();



 }

 /**
  * Field initializers run before the constructor body, so this list and the combo already exist
  * when jbInit calls jbInitInterpolation, even though they are declared after it. The array order
  * decides which index is stored.
  */
 String[] supportedInterpolation = {
  Resources.t.getString("key_interpolation_pos"),
  Resources.t.getString("key_interpolation_rot")
 };
 TitledBorder titledBorderInterpolation;
 JPanel jPanelInterpolation = new JPanel();
 JLabel jLabelInterpolation = new JLabel(Resources.t.getString("key_interpolation"));
 JComboBox jComboInterpolation = new JComboBox(supportedInterpolation);

 private void jbInitInterpolation(){

  // The stored interpolation value is used directly as the combo index, so it must be 0 or 1. The
  // listener is added only after this, so the initial selection does not write back to params.
  jComboInterpolation.setSelectedIndex(params.getKeyframeInterpolation());
  jComboInterpolation.addActionListener(
          new ActionListener(){
           public void actionPerformed(ActionEvent e){
            params.setKeyframeInterpolation(jComboInterpolation.getSelectedIndex());
           }
          }
  );

  this.add(jPanelInterpolation, null);
  this.titledBorderInterpolation = new TitledBorder(
          BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
          Resources.t.getString("key_interpolation"));
  jPanelInterpolation.setBorder(titledBorderInterpolation);

  jPanelInterpolation.add(jComboInterpolation,null);


 }

}
