/*
 * Modal dialog that collects an input DV AVI file and an output AVI path for a conversion. Once
 * show returns, it reports the outcome through getStatus, getInFile and getOutFile. All buttons
 * route to actionPerformed, which tells them apart by event source. The output row starts disabled
 * and is enabled only after the input chooser accepts a file whose format check returns "dvsd".
 * The convert button then checks both fields, confirms overwriting an existing output and requires
 * the input to exist before storing the paths, setting OK_OPTION and disposing; Cancel sets
 * CANCEL_OPTION.
 */
package util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.MiscFileFilter;

public class InOutSelectDialog extends JDialog implements ActionListener
{
  /**
   * Set only when the convert button passes its checks; otherwise both stay empty.
   */
  String infile= "";
  String outfile = "";
  /**
   * -1 until a button closes the dialog, then OK_OPTION (1) or CANCEL_OPTION (2); closing the
   * window any other way leaves it at -1.
   */
  int status=-1;

  JLabel inLabel = new JLabel();
  JLabel outLabel = new JLabel();
  JTextField inField = new JTextField();
  JTextField outField = new JTextField();
  JButton inButton = new JButton();
  JButton outButton = new JButton();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  public static int OK_OPTION=1;
  public static int CANCEL_OPTION=2;

  /**
   * Error texts loaded in init and shown in actionPerformed: blank field, missing input file, and
   * input not in DV format.
   */
  String errmsg_empty;
  String errmsg_noin;
  String errmsg_notdv;

  /**
   * Reference to the dialog itself, used as the parent of the file choosers opened from
   * actionPerformed.
   */
  InOutSelectDialog iosd = this;

  public InOutSelectDialog (MainFrame frame){
    // Modal, so super.show() blocks the caller until dispose runs, and the getters can be read
    // right after show returns.
    super(frame,true);
    init();
  }

  public int getStatus()
  {
    return(status);
  }

  public String getInFile()
  {
    return(infile);
  }

  public String getOutFile()
  {
    return(outfile);
  }

  /**
   * Centres the dialog on the screen using the size computed by pack in init; for example, a
   * 600x200 dialog on a 1920x1080 screen lands at (660, 440).
   */
  public void show()
  {
    Dimension d = getSize();
    Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (ds.width-d.width)/2;
    int y = (ds.height-d.height)/2;
    setLocation(x,y);
    setResizable(false);
    super.show();
  }

  /**
   * Loads all texts from Resources.t and builds the rows in order: input label, input field with
   * button, output label, output field with button, then the right-aligned convert/cancel row. It
   * sizes the dialog with pack; both file buttons share the btn_sel_file text.
   */
  void init()
  {
    String title = Resources.t.getString("name_dvconvert");
    String inLabelText = Resources.t.getString("label_in_file");
    String outLabelText = Resources.t.getString("label_out_file");
    String inButtonText = Resources.t.getString("btn_sel_file");
    String outButtonText = Resources.t.getString("btn_sel_file");
    String okButtonText = Resources.t.getString("btn_convert");
    String cancelButtonText = Resources.t.getString("btn_cancel");
    errmsg_empty = Resources.t.getString("err_empty_field");
    errmsg_noin = Resources.t.getString("err_no_infile");
    errmsg_notdv = Resources.t.getString("err_not_dv");
    this.setTitle(title);
    inLabel.setText(inLabelText);
    outLabel.setText(outLabelText);
    inButton.setText(inButtonText);
    outButton.setText(outButtonText);
    okButton.setText(okButtonText);
    cancelButton.setText(cancelButtonText);

    inField.setColumns(50);
    outField.setColumns(50);

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    inButton.addActionListener(this);
    outButton.addActionListener(this);

    inLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    outLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

    Container c = this.getContentPane();
    c.setLayout(new BorderLayout());
    JPanel basePanel = new JPanel();
    basePanel.setLayout(
      new BoxLayout(basePanel,BoxLayout.PAGE_AXIS));
    basePanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    JPanel aPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    aPanel.add(inLabel);
    JPanel bPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    bPanel.add(outLabel);
    JPanel inPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    inPanel.add(inField);
    inPanel.add(Box.createHorizontalStrut(10));
    inPanel.add(inButton);
    JPanel outPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    outPanel.add(outField);
    outPanel.add(Box.createHorizontalStrut(10));
    outPanel.add(outButton);
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okButton);
    buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(cancelButton);
    basePanel.add(aPanel);
    basePanel.add(inPanel);
    basePanel.add(bPanel);
    basePanel.add(outPanel);
    basePanel.add(Box.createVerticalStrut(10));
    basePanel.add(buttonPanel);
    c.add(basePanel,BorderLayout.CENTER);

    // The output row stays disabled until a DV input has been chosen, so the output can only be
    // picked after the input.
    outField.setEnabled(false);
    outButton.setEnabled(false);
    outLabel.setEnabled(false);

    pack();
  }

  public void actionPerformed(ActionEvent e){
    // The checks run in order: blank fields first, then overwrite confirmation, then input
    // existence. Answering anything but Yes to the overwrite prompt returns and leaves the dialog
    // open.
    if(e.getSource()==okButton){
      if(inField.getText().equals("") || outField.getText().equals(""))
        JOptionPane.showMessageDialog(
          this,errmsg_empty,Resources.t.getString("error"),JOptionPane.ERROR_MESSAGE);
      else{
        File f = new File(outField.getText());
        if(f.exists()){
          int ret = JOptionPane.showConfirmDialog(
            null,
            Resources.t.getString("msg_samefile1")+
            f.getName()+
            Resources.t.getString("msg_samefile2"),
            Resources.t.getString("warning"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
          if(ret != JOptionPane.YES_OPTION) return ;
        }
        // Here only existence is tested; the DV format check happens in the input chooser branch,
        // not on text typed into inField.
        f = new File(inField.getText());
        if(!f.exists()){
          JOptionPane.showMessageDialog(
            this,errmsg_noin,Resources.t.getString("error"),JOptionPane.ERROR_MESSAGE);

        }else{
          infile = inField.getText();
          outfile = outField.getText();
          status = OK_OPTION;
          this.dispose();
        }
      }
    }else if(e.getSource()==cancelButton){
      status = CANCEL_OPTION;
      this.dispose();
    }else if(e.getSource()==inButton){
      CustomFileChooser fc = new CustomFileChooser();
      fc.setCurrentDirectory(new File(Environment.lastAccessDir));
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fc.setFileFilter(MiscFileFilter.createDVAviFilter());

      String fname;
      int retval = fc.showOpenDialog(iosd);
      if(retval == JFileChooser.APPROVE_OPTION){
        File sf = fc.getSelectedFile();
        // A selection without an "avi" extension gets ".avi" appended, so /clips/take1 becomes
        // /clips/take1.avi, and that completed path is the one format-checked and shown.
        if((Utils.getExtension(sf) != null) && Utils.getExtension(sf).equals("avi")){
          fname = fc.getSelectedFile().getAbsolutePath();
        }else{
          fname = sf.getAbsolutePath() + ".avi";
        }
        File testfile = new File(fname);
        String fourcc = Utils.checkAviFormat(testfile);
        // The selection is accepted only when Utils.checkAviFormat returns "dvsd"; otherwise the
        // error is shown, and the input field and output row keep their previous state.
        if(!fourcc.equals("dvsd")){
          JOptionPane.showMessageDialog(
            this,errmsg_notdv,Resources.t.getString("error"),JOptionPane.ERROR_MESSAGE);
        }else{
          inField.setText(fname);
          outField.setEnabled(true);
          outButton.setEnabled(true);
          outLabel.setEnabled(true);
        }

      }
    }else if(e.getSource()==outButton){
      CustomFileChooser fc = new CustomFileChooser();
      fc.setCurrentDirectory(new File(Environment.lastAccessDir));
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // Save dialog with a different filter; the chosen path gets the same ".avi" completion but
      // no format check here, and the convert button handles the existing-file case.
      fc.setFileFilter(MiscFileFilter.createUnAviFilter());

      String fname;
      int retval = fc.showSaveDialog(iosd);
      if(retval == JFileChooser.APPROVE_OPTION){
        File sf = fc.getSelectedFile();
        if((Utils.getExtension(sf) != null) && Utils.getExtension(sf).equals("avi")){
          outField.setText(fc.getSelectedFile().getAbsolutePath());
        }else{
          fname = sf.getAbsolutePath() + ".avi";
          outField.setText(fname);
        }
      }
    }
  }
}
