/*
 * Modal dialog that asks for the BVH frame rate and then saves the motion of the given
 * SegmentPointTop as a BVH file. The text field starts from the frame rate stored in the
 * OptionParameters singleton. OK checks that the value is a positive integer and stores it back.
 * It then opens a save chooser limited to bvh files, adds the extension if needed and confirms any
 * overwrite. Finally it saves through FileBvh in either the max format or the plain format.
 */
package lorvovik;

import core.FileBvh;
import core.SegmentPointTop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.CustomFileChooser;
import util.Resources;
import util.Utils;

public class SetBVHKeyframeNumDialog extends JDialog {
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JTextField jTextField1 = new JTextField();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JLabel jLabel1 = new JLabel();
  JCheckBox jCheckSaveMaxFormat = new JCheckBox();
  SegmentPointTop top;
  /**
   * If building the UI throws, the error is only printed and the dialog is still returned,
   * possibly incomplete.
   */
  public SetBVHKeyframeNumDialog(JFrame owner, SegmentPointTop top) {
    super(owner);
    this.top = top;
    try {
      jbInit();
      pack();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    getContentPane().setLayout(borderLayout1);
    int x = 300, y = 50;
    jPanel1.setMinimumSize(new Dimension(x, y));
    jPanel1.setPreferredSize(new Dimension(x, y));
    jPanel2.setMinimumSize(new Dimension(x, y));
    jPanel2.setPreferredSize(new Dimension(x, y));
    jTextField1.setMinimumSize(new Dimension(100, 21));
    jTextField1.setPreferredSize(new Dimension(100, 21));
    // Prefills the stored rate so that pressing OK at once keeps the current value.
    jTextField1.setText(""+OptionParameters.getInstance().getBvhFrameRate());
    okButton.setText(Resources.t.getString("btn_save_path"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okButton_actionPerformed(e);
      }
    });
    cancelButton.setText(Resources.t.getString("btn_cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelButton_actionPerformed(e);
      }
    });
    jLabel1.setMinimumSize(new Dimension(100, 21));
    jLabel1.setText(Resources.t.getString("label_bvhframe"));
    getContentPane().setBackground(Color.white);
    setModal(true);
    setResizable(false);
    setTitle(Resources.t.getString("name_bvhnumdlg"));
    getContentPane().add(jPanel1, BorderLayout.NORTH);
    jPanel1.add(jLabel1, null);
    jPanel1.add(jTextField1, null);
    JPanel jPanelCheck = new JPanel();
    getContentPane().add(jPanelCheck, BorderLayout.CENTER);
    jCheckSaveMaxFormat.setText(Resources.t.getString("label_save_maxformat"));
    jPanelCheck.add(jCheckSaveMaxFormat, null);
    // The max-format option stays disabled unless FileBvh reports that this skeleton can be saved
    // that way, so saveDefaultHuman is reachable only when this check passed at construction.
    if(!FileBvh.getInstance().canSaveDefaultHuman(top)){
      jCheckSaveMaxFormat.setEnabled(false);
    }

    getContentPane().add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(okButton, null);
    jPanel2.add(cancelButton, null);
  }

  /**
   * Text that does not parse becomes 0 and is rejected together with negatives and zero: "abc" or
   * "-5" shows an error and keeps the dialog open, while " 24 " is trimmed and accepted as 24.
   */
  void okButton_actionPerformed(ActionEvent e) {
    int retval;
    try {
      retval = Integer.parseInt(jTextField1.getText().trim());
    } catch (NumberFormatException nfe) {
      retval = 0;
    }
    if (retval <= 0) {
      JOptionPane.showMessageDialog(this, Resources.t.getString("err_neg_value"), Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The rate is stored before the file chooser opens, so it stays changed even if the user then
    // cancels the save.
    OptionParameters.getInstance().setBvhFrameRate(retval);

    CustomFileChooser cfc = new CustomFileChooser(Environment.getLastAccessDir());
    cfc.setDialogType(CustomFileChooser.SAVE_DIALOG);
    cfc.setDialogTitle(Resources.t.getString("name_bvhfiledlg"));
    String filetype = "bvh";
    cfc.setFileFilter(MiscFileFilter.createSingleTypeFileFilter("bvh"));
    // Show dialog.
    int returnVal = cfc.showSaveDialog(this);
    if (returnVal != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File file = cfc.getSelectedFile();
    String ext = Utils.getExtension(file);
    String filename;
    // A name whose reported extension is null or differs from "bvh" gets ".bvh" appended; for
    // example walk becomes walk.bvh, while walk.bvh is kept as it is.
    if (ext != null && ext.equals(filetype)) {
      filename = file.getAbsolutePath();
    }
    else {
      filename = file.getAbsolutePath() + '.' + filetype;
    }
    File testfile = new File(filename);
    // The existence check uses the final name with the extension added, so overwrite is confirmed
    // for the file actually written. Answering No returns and leaves this dialog open.
    if (testfile.exists()) {
      returnVal = JOptionPane.showConfirmDialog(this, testfile.getName() + " " + Resources.t.getString("err_file_exist"),
                                                Resources.t.getString("confirm"),
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE);
      if (returnVal != JOptionPane.YES_OPTION) {
        return;
      }
    }
    if(jCheckSaveMaxFormat.isSelected()){
      FileBvh.getInstance().saveDefaultHuman(filename, top);
    }else{
      FileBvh.getInstance().save(filename, top);
    }

    // Reached only after a save call; every earlier return leaves the dialog open for another try.
    dispose();
  }

  /**
   * Closes without saving, but a frame rate stored by an earlier OK attempt is kept.
   */
  void cancelButton_actionPerformed(ActionEvent e) {
    dispose();
  }
}
