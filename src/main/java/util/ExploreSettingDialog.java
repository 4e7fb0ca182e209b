/*
 * Dialog for entering or browsing to the Internet Explorer executable, prefilled from
 * HelpExplore.iexplore. showDialog returns the status that the buttons set. OK is accepted only
 * when the path's directory exists and its extension is exe. Cancel closes the dialog at once.
 * Callers read the path back through getSelectedFile, which builds a File from the text field
 * whatever the status.
 */
package util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorvovik.MiscFileFilter;

public class ExploreSettingDialog extends JDialog implements ActionListener{
	JButton okButton = new JButton(Resources.t.getString("btn_ok"));
	JButton cancelButton = new JButton(Resources.t.getString("btn_cancel"));

	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel fileLabel = new JLabel();
	JTextField fileField = new JTextField();
	JButton openButton = new JButton();
	/**
	 * Stays -1 when the window is closed without a button, or when showDialog returns from a
	 * non-modal dialog before any click.
	 */
	int status = -1;//0:ok 1:cancel 

	/**
	 * Reuses the file chooser constants so callers can test the result as they would a
	 * JFileChooser return value.
	 */
	public static final int OK_OPTION = JFileChooser.APPROVE_OPTION;
	public static final int CANCEL_OPTION = JFileChooser.CANCEL_OPTION;
	
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();

	
	public ExploreSettingDialog(Frame frame, String title, boolean modal){
		super(frame, title, modal);
		
		try{
			jbInit();
			// pack sizes the dialog from the layout jbInit builds; an exception while building is
			// only printed and the dialog is still created.
			pack();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public ExploreSettingDialog(){
		this(null,"",false);
	}

	public File getSelectedFile(){
		return new File(fileField.getText());		
	}

	public int showDialog(){
		// show waits until dispose only for a modal dialog; the no-argument constructor makes a
		// non-modal one, which returns at once.
		super.show();
		return status;
	}
	
	private void jbInit() throws Exception{
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		JPanel mainPanel = new JPanel(gridBagLayout1);

		fileLabel.setText("インターネットエクスプローラ(iexplore.exe)の場所");
		fileField.setColumns(20);
		fileField.setText(HelpExplore.iexplore);
		openButton.setText("開く");

		mainPanel.add(fileLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
					  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 10, 5, 0), 0, 0));
		mainPanel.add(openButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
					  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 20), 0, 0));
		mainPanel.add(fileField, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
					  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

		c.add(mainPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		c.add(buttonPanel, BorderLayout.SOUTH);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		openButton.addActionListener(this);

	}

	/** Event handler */
	public void actionPerformed(ActionEvent ae){
		if(ae.getSource() ==  openButton ){
			// The chooser starts at HelpExplore.defIexplore and filters for exe files; the chosen
			// path only fills the field and is checked later, on OK.
			CustomFileChooser fc= new CustomFileChooser(HelpExplore.defIexplore);
			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			fc.setFileFilter(MiscFileFilter.createExeFileFilter());
			int retval = fc.showSaveDialog(this);
			if(retval == JFileChooser.APPROVE_OPTION){
				String fn = fc.getSelectedFile().getAbsolutePath();
				fileField.setText(fn);//メインダイアログの表示
			}			
		}

		else if(ae.getSource() ==  okButton ){
			// The directory is the text before the last path separator.
			int sep = fileField.getText().lastIndexOf(File.separator);
			String dir = sep < 0 ? "" : fileField.getText().substring(0, sep);
			Logger.log("directory "+dir);
			File tmp = new File(dir);
			String ext = Utils.getExtension(new File(fileField.getText()));
			Logger.log("ext = "+ext);
			// The directory test comes first, so a missing directory is reported even if the
			// extension is also wrong; only the extension is checked, not the file name.
			if(!tmp.exists()){
				JOptionPane.showMessageDialog(this, "ディレクトリが存在しません", "Warning", JOptionPane.ERROR_MESSAGE);				
			}
			else if (ext==null || !ext.equals("exe")){
				JOptionPane.showMessageDialog(this, "インターネットエクスプローラのファイル名はiexplore.exeです", "Warning", JOptionPane.ERROR_MESSAGE);				
			}
			else{
				status = OK_OPTION;
				dispose();
			}
		}		
		else if(ae.getSource() ==  cancelButton ){
			status = CANCEL_OPTION;
			dispose();			
		}		
		
	}

}
