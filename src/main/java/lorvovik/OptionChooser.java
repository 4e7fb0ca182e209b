/*
 * Builds the modal settings dialog each time show is called, with one tab per settings panel, and
 * every panel shares the same OptionParameters object. show blocks while the dialog is open. When
 * the OK button hides it, the options are written out through saveOptions. Closing the window by
 * other means also returns from show and saves.
 */
package lorvovik;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import util.Resources;

/**
 * This class creates a dialog from which the user can select various parameters.
 */
public class OptionChooser {
  /**
   * Shared settings object; each panel is built on it and writes its values back into it, so no
   * separate copying step is needed.
   */
  OptionParameters optionParam;
  JButton jButton1 = new JButton();
  JDialog dialog;
  GraphicsParamSelectingPanel jPanel1;
  VariousParamSettingPanel jPanel2;
  KeyFrameParamSettingPanel jPanel3;
  CharacterSettingPanel jPanel4;
  
  public OptionChooser(OptionParameters optionParam) {
    this.optionParam = optionParam;
  }

  /**
   * The function which is invoked to display the option dialog.
   */
  public void show(Component parent) {
    // JDialog needs a Frame owner, so a parent that is not itself a Frame is replaced by its
    // nearest enclosing Frame; this may be null if there is none.
    Frame frameParent;
    if(parent instanceof Frame){
    	frameParent = (Frame)parent;
    }else{
    	frameParent = (Frame)SwingUtilities.getAncestorOfClass( Frame.class, parent);
    }
    dialog = new JDialog(frameParent, Resources.t.getString("name_settings"), true);
    dialog.setSize(700,300);
    
    BorderLayout borderLayout1 = new BorderLayout();
    dialog.getContentPane().setLayout(borderLayout1);
    
    jButton1.setText(Resources.t.getString("btn_ok"));
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    // All four panels are created even when the first tab is left out, so the OK handler can still
    // call jPanel1.
    jPanel1 = new GraphicsParamSelectingPanel(optionParam);
    jPanel2 = new VariousParamSettingPanel(optionParam);
    jPanel3 = new KeyFrameParamSettingPanel(optionParam);
    jPanel4 = new CharacterSettingPanel(optionParam);
    JTabbedPane jTabbedPane1 = new JTabbedPane();
    // The bone-click graphics tab appears only in NORMAL_MODE; in other modes the dialog has three
    // tabs.
    if(Environment.mode == Environment.NORMAL_MODE){
      jTabbedPane1.add(jPanel1,Resources.t.getString("tab_boneclick") );
    }
    jTabbedPane1.add(jPanel2, Resources.t.getString("tab_animation"));
    jTabbedPane1.add(jPanel3, Resources.t.getString("tab_keyframe"));
    jTabbedPane1.add(jPanel4, Resources.t.getString("tab_character"));
    jTabbedPane1.setPreferredSize(new Dimension(400,300));
    dialog.setResizable(false);
    JPanel jPanel5 = new JPanel();
    dialog.getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
    dialog.getContentPane().add(jPanel5, BorderLayout.SOUTH);
    jPanel5.add(jButton1, null);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    // Because the dialog is modal, this call returns only after it is hidden, so saveOptions runs
    // after the user has finished.
    dialog.show();
    optionParam.saveOptions();
  }

  /**
   * Asks the graphics panel to push its current choices into optionParam, then hides the dialog,
   * which lets show continue to the save step.
   */
  void jButton1_actionPerformed(ActionEvent e) {
    // Get current selected options.
    // The contents are saved on optionParam
    jPanel1.getOptionParameters();
    dialog.setVisible(false);
  }

}
