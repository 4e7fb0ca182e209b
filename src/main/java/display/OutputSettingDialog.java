/*
 * Swing dialog that collects movie output settings: the resolution, the container type (AVI or
 * QuickTime), an encoder format chosen from a list the caller supplies, and a target file path.
 * The caller fills the formats with addFormatItem and calls showDialog. It then reads
 * getSelectedFile, getResolution and getSelectedFormat. actionPerformed handles browsing, Cancel
 * and OK. On OK it makes the file extension match the type combo and asks before overwriting.
 * status stays -1 until OK is confirmed or Cancel is pressed, so closing the window another way
 * yields -1.
 */
package display;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorvovik.Environment;
import lorvovik.MiscFileFilter;

import util.CustomFileChooser;
import util.Resources;
import util.Utils;

public class OutputSettingDialog extends JDialog implements ActionListener {
	
	/**
	 * getResolution parses these, so each entry must read "<width> x <height>" with single spaces
	 * around the x.
	 */
	String[] dimensions = {	"640 x 480", "480 x 360", "320 x 240", "160 x 120"};
	/**
	 * actionPerformed relies on the order: index 0 maps to the avi extension and index 1 to mov.
	 */
	String[] type = {"AVI Movie (*.avi)", "Quicktime Movie (*.mov)"};
	
	JButton okButton = new JButton(Resources.t.getString("btn_ok"));
	JButton cancelButton = new JButton(Resources.t.getString("btn_cancel"));
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel sizeLabel = new JLabel();
	JComboBox sizeCombo = new JComboBox(dimensions);
	JLabel fileLabel = new JLabel();
	JTextField fileField = new JTextField();
	JButton openButton = new JButton();

	/**
	 * -1 means neither OK nor Cancel has completed.
	 */
	int status = -1;
	static final int OK_OPTION = 0;
	static final int CANCEL_OPTION = 1;
	JLabel formatLabel = new JLabel();
	JComboBox formatCombo = new JComboBox();
	JLabel typeLabel = new JLabel();
	JComboBox typeCombo = new JComboBox(type);

	public OutputSettingDialog() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public OutputSettingDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public File getSelectedFile() {
		return new File(fileField.getText());
	}
	
	public Dimension getResolution() {
		String dim = (String) sizeCombo.getSelectedItem();
		// Width comes from the text before the first space and height from the text after the
		// last; "640 x 480" gives p1=3, p2=5, so w=640 and h=480.
		int p1 = dim.indexOf(" ");
		int p2 = dim.lastIndexOf(" ");
		int w = Integer.parseInt(dim.substring(0,p1));
		int h = Integer.parseInt(dim.substring(p2+1,dim.length()));
		return new Dimension(w,h);
	}
	
	public int showDialog(){
		// For a modal dialog show() returns only after dispose, so status reflects the closing
		// button; a non-modal dialog returns at once with the current status.
		super.show();
		return status;
	}
	
	public void addFormatItem(Vector f) {
		// Existing entries are replaced rather than appended to; each element must be a String or
		// the cast throws ClassCastException.
		formatCombo.removeAllItems();
		for (int i = 0; i < f.size(); i++) {
			String format = (String) f.elementAt(i);
			formatCombo.addItem(format);
		}
	}
	
	public String getSelectedFormat() {
		// no item when no encoder was found
		return String.valueOf(formatCombo.getSelectedItem());
	}
	
	private void jbInit() throws Exception {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel(gridBagLayout1);
		sizeLabel.setText(Resources.t.getString("label_out_size"));
		fileLabel.setText(Resources.t.getString("label_out_file"));
		fileField.setColumns(20);
		openButton.setText(Resources.t.getString("btn_open"));
		// Defaults are 640 x 480 and AVI.
		sizeCombo.setSelectedIndex(0);
		typeCombo.setSelectedIndex(0);
		
		formatLabel.setText(Resources.t.getString("label_out_format"));
		typeLabel.setText(Resources.t.getString("label_out_type"));
		// Grid rows: 0 format, 1 size, 2 type, 3 file label, 4 file field with the open button in
		// column 2.
		mainPanel.add(sizeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 5, 0), 0, 0));
		mainPanel.add(fileLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 5, 0), 0, 0));
		mainPanel.add(openButton, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 20, 20), 0, 0));
		mainPanel.add(fileField, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 20, 0), 0, 0));
		mainPanel.add(sizeCombo, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 0, 0, 20), 0, 0));
		mainPanel.add(typeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 5, 0), 0, 0));
		mainPanel.add(formatLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 5, 0), 0, 0));
		mainPanel.add(formatCombo, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 0, 0, 20), 0, 0));
		c.add(mainPanel,BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));		
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		c.add(buttonPanel,BorderLayout.SOUTH);
		mainPanel.add(typeCombo, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 0, 5, 20), 0, 0));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		openButton.addActionListener(this);
		sizeCombo.addActionListener(this);
		pack();
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == openButton) {
			// The chooser starts in Environment.LORVOVIK_HOME, and a chosen .avi or .mov path
			// switches the type combo to match; any other extension leaves the combo unchanged.
			CustomFileChooser fc = new CustomFileChooser(Environment.LORVOVIK_HOME);
			fc.setDialogType(CustomFileChooser.SAVE_DIALOG);
			fc.setFileFilter(MiscFileFilter.createSaveMovieFilter());
			int retval = fc.showSaveDialog(this);
			if (retval == CustomFileChooser.APPROVE_OPTION) {
				String fn = fc.getSelectedFile().getAbsolutePath();
				this.fileField.setText(fn);
				
				String ext = Utils.getExtension(new File(fn));
				if ("avi".equals(ext)) {
					typeCombo.setSelectedIndex(0);
				} else if ("mov".equals(ext)) {
					typeCombo.setSelectedIndex(1);
				}
			}
		} else if (ae.getSource() == okButton) {
			// An empty path shows an error and keeps the dialog open.
			if (fileField.getText().length() <= 0)  {
				JOptionPane.showMessageDialog(this, 
						Resources.t.getString("err_empty_field"), 
						Resources.t.getString("error"), 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			String ext = Utils.getExtension(new File(fileField.getText()));
			
			//wrong file format-set it right according to the selected file type
			if (ext == null) {
				if (typeCombo.getSelectedIndex() == 0)
					ext = "avi";
				else if (typeCombo.getSelectedIndex() == 1)
					ext = "mov";
				
				fileField.setText(fileField.getText()+"."+ext);
			} else if (ext.equals("avi") 
					&& typeCombo.getSelectedIndex() != 0) {
				
				// An extension that disagrees with the type is swapped; "a.avi" with QuickTime
				// selected becomes "a.mov", while ext keeps "avi" and still passes the check
				// below.
				String s = fileField.getText();
				fileField.setText(s.substring(0,s.lastIndexOf("."))+".mov");
				
			} else if (ext.equals("mov") 
					&& typeCombo.getSelectedIndex() != 1) {
				
				String s = fileField.getText();
				fileField.setText(s.substring(0,s.lastIndexOf("."))+".avi");
			}
			
			File outFile = new File(fileField.getText());
			// Any other extension, such as mpg, gets a warning and the dialog stays open with
			// status unchanged.
			if (ext != null && (ext.equals("avi") || ext.equals("mov"))) {
				if (outFile.exists()) {
				
					int retval = JOptionPane.showConfirmDialog(this, 
							outFile.getName()+Resources.t.getString("err_file_exist"), 
							Resources.t.getString("warning"), 
							JOptionPane.OK_CANCEL_OPTION);
					// Declining the overwrite prompt keeps the dialog open so the user can pick
					// another name.
					if ( retval == JOptionPane.OK_OPTION ) {
						status = OK_OPTION;
						dispose();
					}
				} else {
					status = OK_OPTION;
					dispose();
				}
			} else {
				JOptionPane.showMessageDialog(this, 
						Resources.t.getString("err_wrong_movietype"), 
						Resources.t.getString("warning"), 
						JOptionPane.ERROR_MESSAGE);
			}
		} else if (ae.getSource() == cancelButton) {
			// Cancel always closes the dialog with CANCEL_OPTION, whatever the fields hold.
			status = CANCEL_OPTION;
			dispose();
		} else if (ae.getSource() == sizeCombo) {
		}
	}

}
