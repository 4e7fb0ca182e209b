/*
 * Builds an option panel where the user picks a point radius and a stick thickness from 1 to 10,
 * and three colors for near points, far points and sticks. All of these live in one shared
 * OptionParameters object. The chooser buttons write colors into that object right away, and the
 * three swatch labels repaint straight from it, so the object is the only store of the current
 * colors. The two sizes stay in the combo boxes until getOptionParameters copies them in, so
 * callers must go through that method to see the chosen sizes.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.Resources;

//グラフィックパラメータ設定パネル
class GraphicsParamSelectingPanel extends JPanel {
 //コンボ部分の選択肢

 String[] selectionValue = {"1","2","3","4","5","6","7","8","9","10"};
//各種コンポーネント
 GridLayout gridLayout1 = new GridLayout();
 JPanel jPanel1 = new JPanel();
 JPanel jPanel3 = new JPanel();
 GridLayout gridLayout2 = new GridLayout();
 /**
  * Both combos share selectionValue, so index i always holds the text of i+1. The size-to-index
  * mapping in jbInit and the parsing in getOptionParameters both rely on this.
  */
 JComboBox lineWidthCombo = new JComboBox(selectionValue);
 JLabel jLabel1 = new JLabel();
 JComboBox pointRadiusCombo = new JComboBox(selectionValue);
 JLabel jLabel2 = new JLabel();
 GridLayout gridLayout3 = new GridLayout();
 JButton lineColorSelectionButton = new JButton();
 JLabel lineColorDraw;
 JLabel lineWidthLabel = new JLabel();
 JButton backMarkerColorSelectionButton = new JButton();
 JLabel backMarkerColorDraw;
 JLabel backMarker = new JLabel();
 /**
  * Shared with the caller and never replaced. Color changes land in it at once; sizes arrive only
  * when getOptionParameters runs.
  */
 OptionParameters optionParameters;
 JLabel foreMaker = new JLabel();
 JLabel foreMakerColorDraw;
 JButton foreMarkerColorSelectionButton = new JButton();

 public GraphicsParamSelectingPanel(OptionParameters _optionParameters) {
  optionParameters = _optionParameters;
  //ペイントコンポーネントを上書き
  backMarkerColorDraw = new JLabel(){
   // The swatch ignores its own background and fills its whole area with the color read from
   // optionParameters on every paint. A repaint after any color change is therefore enough to show
   // the new color.
   public void paintComponent(Graphics g){
    super.paintComponent(g);
    g.setColor(optionParameters.getBackPointColor());
    g.fillRect(0,0,getWidth(),getHeight());
   }
  };

  // Same swatch pattern, reading the stick color on each paint.
  lineColorDraw = new JLabel(){
   public void paintComponent(Graphics g){
    super.paintComponent(g);
    g.setColor(optionParameters.getLineColor());
    g.fillRect(0,0,getWidth(),getHeight());
   }
  };

  foreMakerColorDraw = new JLabel(){
   public void paintComponent(Graphics g){
    super.paintComponent(g);
    g.setColor(optionParameters.getForePointColor());
    g.fillRect(0,0,getWidth(),getHeight());
   }
  };
  // The three swatches must already exist here, because jbInit sets their borders and sizes. An
  // exception from jbInit is only printed, which leaves the panel partly built.
  try {
   jbInit();
  } catch (Exception e) {
   e.printStackTrace();
  }
 }
 private void jbInit() throws Exception {
  gridLayout1.setRows(2);
  gridLayout1.setColumns(1);

  // Two framed groups are stacked vertically, with the size combos on top and the color rows
  // below.
  setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
  jPanel1.setBorder(BorderFactory.createEtchedBorder());
  jPanel3.setBorder(BorderFactory.createEtchedBorder());
  gridLayout2.setRows(2);
  gridLayout2.setColumns(2);
  jLabel1.setDoubleBuffered(true);
  jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
  jLabel1.setText(Resources.t.getString("label_stick_thickness"));
  jLabel2.setAlignmentX((float) 0.2);
  jLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
  jLabel2.setText(Resources.t.getString("label_point_radius"));
  gridLayout3.setRows(3);
  gridLayout3.setColumns(3);
  lineColorSelectionButton.setText(Resources.t.getString("btn_selcolor"));
  lineColorSelectionButton.addActionListener(new java.awt.event.ActionListener() {
   public void actionPerformed(ActionEvent e) {
    lineColorSelectionButton_actionPerformed(e);
   }
  });
  lineWidthLabel.setText(Resources.t.getString("label_stick_color"));
  backMarkerColorSelectionButton.setText(Resources.t.getString("btn_selcolor"));
  backMarkerColorSelectionButton.addActionListener(new java.awt.event.ActionListener() {
   public void actionPerformed(ActionEvent e) {
    backMarkerColorSelectionButton_actionPerformed(e);
   }
  });
  backMarker.setText(Resources.t.getString("label_farcolor"));
  backMarkerColorDraw.setBorder(BorderFactory.createLoweredBevelBorder());
  lineColorDraw.setBorder(BorderFactory.createLoweredBevelBorder());
  foreMaker.setToolTipText("");
  foreMaker.setText(Resources.t.getString("label_nearcolor"));
  foreMakerColorDraw.setBorder(BorderFactory.createLoweredBevelBorder());
  foreMakerColorDraw.setToolTipText("");
  foreMarkerColorSelectionButton.setText(Resources.t.getString("btn_selcolor"));
  foreMarkerColorSelectionButton.addActionListener(new java.awt.event.ActionListener() {
   public void actionPerformed(ActionEvent e) {
    foreMarkerColorSelectionButton_actionPerformed(e);
   }
  });

  jPanel1.setLayout(new BoxLayout(jPanel1,BoxLayout.Y_AXIS));
  jPanel3.setLayout(new BoxLayout(jPanel3,BoxLayout.Y_AXIS));

  //各行は横方向のBoxLayoutで並べる
  JPanel p1 = new JPanel();
  JPanel p2 = new JPanel();
  JPanel p3 = new JPanel();
  p1.setLayout(new BoxLayout(p1,BoxLayout.X_AXIS));
  p2.setLayout(new BoxLayout(p2,BoxLayout.X_AXIS));
  p3.setLayout(new BoxLayout(p3,BoxLayout.X_AXIS));

  // Giving preferred, minimum and maximum the same 50 by 21 keeps BoxLayout from stretching a
  // swatch, so the horizontal glue in each row takes the spare width instead.
  foreMakerColorDraw.setPreferredSize(new Dimension(50, 21));
  backMarkerColorDraw.setPreferredSize(new Dimension(50, 21));
  lineColorDraw.setPreferredSize(new Dimension(50, 21));

  foreMakerColorDraw.setMinimumSize(new Dimension(50, 21));
  backMarkerColorDraw.setMinimumSize(new Dimension(50, 21));
  lineColorDraw.setMinimumSize(new Dimension(50, 21));

  foreMakerColorDraw.setMaximumSize(new Dimension(50, 21));
  backMarkerColorDraw.setMaximumSize(new Dimension(50, 21));
  lineColorDraw.setMaximumSize(new Dimension(50, 21));

  // Each color row reads: margin, label, glue pushing the rest to the right edge, swatch, gap,
  // chooser button, margin.
  p1.add(Box.createHorizontalStrut(10));
  p1.add(foreMaker);
  p1.add(Box.createHorizontalGlue());
  p1.add(foreMakerColorDraw);
  p1.add(Box.createHorizontalStrut(20));
  p1.add(foreMarkerColorSelectionButton);
  p1.add(Box.createHorizontalStrut(10));

  p2.add(Box.createHorizontalStrut(10));
  p2.add(backMarker);
  p2.add(Box.createHorizontalGlue());
  p2.add(backMarkerColorDraw);
  p2.add(Box.createHorizontalStrut(20));
  p2.add(backMarkerColorSelectionButton);
  p2.add(Box.createHorizontalStrut(10));

  p3.add(Box.createHorizontalStrut(10));
  p3.add(lineWidthLabel);
  p3.add(Box.createHorizontalGlue());
  p3.add(lineColorDraw);
  p3.add(Box.createHorizontalStrut(20));
  p3.add(lineColorSelectionButton);
  p3.add(Box.createHorizontalStrut(10));

  jPanel3.add(p1);
  jPanel3.add(p2);
  jPanel3.add(p3);

  JPanel p4 = new JPanel();
  JPanel p5 = new JPanel();
  p4.setLayout(new BoxLayout(p4,BoxLayout.X_AXIS));
  p5.setLayout(new BoxLayout(p5,BoxLayout.X_AXIS));

  pointRadiusCombo.setPreferredSize(new Dimension(75, 21));
  lineWidthCombo.setPreferredSize(new Dimension(75, 21));

  // Capping the maximum size stops BoxLayout from widening the combos across the row.
  pointRadiusCombo.setMaximumSize(new Dimension(75, 21));
  lineWidthCombo.setMaximumSize(new Dimension(75, 21));

  p4.add(jLabel2);
  p4.add(Box.createHorizontalGlue());
  p4.add(pointRadiusCombo);
  p4.add(Box.createHorizontalStrut(10));

  p5.add(jLabel1);
  p5.add(Box.createHorizontalGlue());
  p5.add(lineWidthCombo);
  p5.add(Box.createHorizontalStrut(10));

  jPanel1.add(p4);
  jPanel1.add(p5);

  // These empty borders replace the etched borders set on jPanel1 and jPanel3 earlier in this
  // method; the etched frame is drawn by the wrapping p6 and p7 instead.
  jPanel1.setBorder(BorderFactory.createEmptyBorder(10,30,10,30));
  jPanel3.setBorder(BorderFactory.createEmptyBorder(10,30,10,30));
  JPanel p6 = new JPanel(new BorderLayout());
  JPanel p7 = new JPanel(new BorderLayout());
  p6.add(jPanel1,BorderLayout.CENTER);
  p7.add(jPanel3,BorderLayout.CENTER);
  p6.setBorder(BorderFactory.createEtchedBorder());
  p7.setBorder(BorderFactory.createEtchedBorder());

  add(p6);
  add(p7);
  backMarkerColorDraw.setBackground(optionParameters.getBackPointColor());
  lineColorDraw.setBackground(optionParameters.getLineColor());
  // Sizes map to combo indexes by subtracting one, so a line width of 3 selects index 2, the item
  // "3". Stored values are expected in 1 to 10, since an index past 9 makes setSelectedIndex
  // throw, and the constructor only prints that.
  lineWidthCombo.setSelectedIndex(optionParameters.getLineWidth()-1);
  pointRadiusCombo.setSelectedIndex(optionParameters.getPointRadius()-1);
 }
 void backMarkerColorSelectionButton_actionPerformed(ActionEvent e) {
  // showDialog blocks until it is closed and returns null on cancel, so the stored color is kept
  // then. The dialog opens showing the current far-point color.
  Color selectedColor = JColorChooser.showDialog(this, Resources.t.getString("name_ptcolordlg"), optionParameters.getBackPointColor());

  //キャンセル時は色を変更しない
  if (selectedColor != null) {
   optionParameters.setBackPointColor(selectedColor);
  }
  // Repainting the panel also repaints the swatches, which reread their colors from
  // optionParameters.
  repaint();
 }

 void lineColorSelectionButton_actionPerformed(ActionEvent e) {
  Color selectedColor = JColorChooser.showDialog(this, Resources.t.getString("name_stickcolordlg"), optionParameters.getLineColor());

  //キャンセル時は色を変更しない
  if (selectedColor != null) {
   optionParameters.setLineColor(selectedColor);
  }
  repaint();
 }

 public OptionParameters getOptionParameters(){
  //点半径
  try {
   // Every item is one of the strings "1" to "10", so choosing "4" stores a radius of 4. The
   // radius is stored before the width is parsed, and any exception leaves the remaining values as
   // they were.
   int radius = Integer.parseInt((String) pointRadiusCombo.getSelectedItem());
   optionParameters.setPointRadius(radius);
   int width = Integer.parseInt((String) lineWidthCombo.getSelectedItem());
   optionParameters.setLineWidth(width);
  }
  catch(Exception ex){
   //何もせずお家に帰る
  }
  // Returns the same object the constructor was given, now holding the combo sizes as well.
  return optionParameters;
 }

 //手前のポイントの色選択
 void foreMarkerColorSelectionButton_actionPerformed(ActionEvent e) {
  // Uses the same dialog title key as the far-point chooser but opens on the near-point color.
  Color selectedColor = JColorChooser.showDialog(this, Resources.t.getString("name_ptcolordlg"), optionParameters.getForePointColor());

  //キャンセル時は色を変更しない
  if (selectedColor != null) {
   optionParameters.setForePointColor(selectedColor);
  }
  repaint();
 }
}
