/*
 * Swing panel for picking a character's sex, age, body type and height for the owning
 * BuildingResearchFrame. The getters turn the current selections into a character name, a
 * body-type suffix and a height value. The apply button checks the height text and calls
 * frame.changeHuman() only when the text is accepted. Choosing male disables the child and elderly
 * options and forces adult.
 */
package lorraNor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import util.Utils;

public class HumanSettingPanel extends JPanel implements ActionListener{
    
    final Color borderCol = new Color(148, 145, 140);
    BuildingResearchFrame frame;
    JButton applyButton;
    JRadioButton bodyThin, bodyNormal, bodyFat;
    JRadioButton maleRadio;
    JRadioButton femaleRadio;
    JRadioButton youngRadio;
    JRadioButton adultRadio;
    JRadioButton oldRadio;
    JTextField heightField;
    /**
     * Last accepted height text, restored when validation fails. It stays null until
     * setHumanHeightText or a successful apply sets it.
     */
    private String prevHeight;

    public HumanSettingPanel(BuildingResearchFrame f){
	super();
	frame = f;
	this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, borderCol),"キャラクター設定"));

	JPanel panel = new JPanel();
        add(panel);
	ButtonGroup group = new ButtonGroup();
	panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
        JLabel tmp = new JLabel("性別：");
        panel.add(Box.createHorizontalStrut(15));
	panel.add(tmp);
	panel.add(Box.createHorizontalStrut(5));
	maleRadio = new JRadioButton("男性");
	femaleRadio = new JRadioButton("女性");
	panel.add(maleRadio);
	panel.add(femaleRadio);
	group.add(maleRadio);
	group.add(femaleRadio);
	panel.add(Box.createHorizontalGlue());
	maleRadio.addActionListener(this);
	femaleRadio.addActionListener(this);
	// Female is the default, so all age options start enabled.
	femaleRadio.setSelected(true);

	panel = new JPanel();
        add(panel);
	group = new ButtonGroup();
	panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
        tmp = new JLabel("年齢：");
        panel.add(Box.createHorizontalStrut(15));
	panel.add(tmp);
	panel.add(Box.createHorizontalStrut(5));
	youngRadio = new JRadioButton("子供");
	adultRadio = new JRadioButton("成人");
	oldRadio = new JRadioButton("高齢者");
	panel.add(youngRadio);
	panel.add(adultRadio);
	panel.add(oldRadio);
	panel.add(Box.createHorizontalGlue());
	group.add(youngRadio);
	group.add(adultRadio);
	group.add(oldRadio);
	adultRadio.setSelected(true);

	JPanel panel2 = new JPanel();
	panel2.setLayout(new BoxLayout(panel2, BoxLayout.LINE_AXIS));
	add(panel2);
	tmp = new JLabel("体型：");
	panel2.add(Box.createHorizontalStrut(15));
	panel2.add(tmp);
	panel2.add(Box.createHorizontalStrut(5));
	group = new ButtonGroup();
	bodyThin = new JRadioButton("細め");
	group.add(bodyThin);
	panel2.add(bodyThin);
	bodyNormal = new JRadioButton("標準");
	group.add(bodyNormal);
	panel2.add(bodyNormal);
	bodyNormal.setSelected(true);
	bodyFat = new JRadioButton("太め");
	group.add(bodyFat);
	panel2.add(bodyFat);
	panel2.add(Box.createHorizontalGlue());

	JPanel heightPanel = new JPanel();
        heightPanel.setLayout(new BoxLayout(heightPanel,BoxLayout.LINE_AXIS));
        add(heightPanel);
        JLabel height = new JLabel("身長(cm)：");
        heightPanel.add(Box.createHorizontalStrut(15));
        heightPanel.add(height);
	heightPanel.add(Box.createHorizontalStrut(5));
        // The field stays empty until setHumanHeightText is called.
        heightField = new JTextField();
        heightField.setPreferredSize(new Dimension(60,20));
        heightPanel.add(heightField);
        heightPanel.add(Box.createHorizontalStrut(100));
        heightPanel.add(Box.createHorizontalGlue());

        JPanel applyPanel = new JPanel();
        applyPanel.setLayout(new BoxLayout(applyPanel,BoxLayout.LINE_AXIS));
        add(applyPanel);
        applyButton = new JButton("設定");
        applyButton.setSize(new Dimension(40,15));
        applyButton.addActionListener(this);
        applyPanel.add(Box.createHorizontalStrut(5));
        applyPanel.add(Box.createHorizontalGlue());
        applyPanel.add(applyButton);
    }
    
    /**
     * Formats with Utils.doubleToString at argument 2 and records the result as the baseline
     * restored after invalid input.
     */
    public void setHumanHeightText(double h){
	heightField.setText(Utils.doubleToString(h, 2));
	prevHeight = heightField.getText();
    }

    /**
     * Parses the raw field text without the apply-time character check. Text that is not a number
     * throws NumberFormatException.
     */
    public double getHumanHeight(){
	return Double.parseDouble(heightField.getText());
    }

    /**
     * Returns "_thin" for thin, "_fat" for fat, and an empty string for normal or no selection.
     */
    public String getHumanBodyType(){
	if(bodyThin.isSelected()) return "_thin";
	if(bodyNormal.isSelected()) return "";
	if(bodyFat.isSelected()) return "_fat";
	return "";
    }

    public String getCharacter() {
	// Male is checked first and ignores the age buttons; the male handler forces adult anyway.
	if(maleRadio.isSelected()) {
	    return "human(finemale)";
	}
	if(youngRadio.isSelected()) {
	    return "human(daughter)";
	}
	// For female, young maps to daughter, adult to finefemale, and any other state falls through
	// to oldwoman.
	if(adultRadio.isSelected()) {
	    return "human(finefemale)";
	}
	return "human(oldwoman)";
    }

    public void actionPerformed(ActionEvent e){
	if(e.getSource()==applyButton){
	    String h = heightField.getText();
            try {
		// Two checks must both pass: the text must parse as a double, and every character must be
		// a digit or '.'. So "170.5" passes, while "1.7e2", "-5" or an empty field fail and show
		// the error dialog.
		Double.parseDouble(h);
		for(int i=0;i<h.length();i++){
		    if((h.charAt(i)<'0' ||h.charAt(i)>'9')&&h.charAt(i)!='.') throw new Exception();
		}
            }catch(Exception ex){
		JOptionPane.showMessageDialog(frame, "身長フィールドに無効の文字が入っています。", "エラー", JOptionPane.ERROR_MESSAGE);
		heightField.setText(prevHeight);
		return;
	    }
	    // Only accepted text becomes the new restore point, before the frame is told to rebuild
	    // the character.
	    prevHeight = h;

	    frame.changeHuman();
	}else if(e.getSource()==maleRadio){
	    // Forcing adult keeps male from pairing with child or elderly. The age buttons have no
	    // listeners of their own.
	    youngRadio.setEnabled(false);
	    oldRadio.setEnabled(false);
	    adultRadio.setSelected(true);
	}else if(e.getSource()==femaleRadio){
	    // Re-enables the age options but leaves the forced adult selection in place.
	    youngRadio.setEnabled(true);
	    oldRadio.setEnabled(true);
	}
    }
}
