/*
 * Builds a Swing panel that collects DXF import settings: the drawing unit, a scale ratio,
 * quarter-turn rotations about X, Y and Z, and a translation entered in centimetres. These values
 * are passed to BuildingResearchFrame.dxfFileRead when the preview button is pressed. The radio
 * buttons, rotate buttons and coordinate text fields all report to this panel's actionPerformed,
 * which writes the public scale, unit, x, y, z and rev fields; the sliders write the same fields
 * through their own listeners. setBuildingResearchFrame must be called before preview, because the
 * handler calls brframe directly and passes dxfFile as it stands. A nested ConfirmJDialog then
 * lets the user keep the loaded branch group or detach it.
 */
package lorraNor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.Resources;

/*
 * @(#)DxfConfigDialog.java
 *
 *
 * DXF読み込みのための設定ダイアログ
 *
 *
 */
public class DxfConfigDialog extends JPanel implements ActionListener {
    JLabel label;
    ImageIcon icon;
    JFrame frame;
    String scaleChangeDesc = "スケールの変更";
    String unitDesc = "単位";
    String coordChangeDesc = "座標変換";

    private JPanel centerPanel;
    private BuildingResearchFrame brframe;
    private File dxfFile;
    JButton rotateXButton;
    JButton rotateYButton;
    JButton rotateZButton;
    
    private JTextField scale1;
    private JTextField scale2;
    private JRadioButton[] unitRadioButtons;
    private JRadioButton[] scaleRadioButtons;
    private JTextField coordFieldX;
    private JTextField coordFieldY;
    private JTextField coordFieldZ;
    
    /**
     * Current settings read by the getters; x, y and z hold centimetres as typed or slid and are
     * converted only in getCoord.
     */
    public double scale;
    public double unit;
    public double x;
    public double y;
    public double z;
    /**
     * Rotation angles in radians for the X, Y and Z axes, in index order 0, 1, 2; the array starts
     * all zero, so the rotate button labels read 0 before any click.
     */
    public double[] rev = new double[3];
    
    /**
     * Action command strings shared by the radio buttons and actionPerformed; actionPerformed
     * compares with ==, which matches because each button was given these very string objects.
     */
    final String command_1_1 = "1";
    final String command_5_1 = "5";
    final String command_10_1 = "10";
    final String command_100_1 = "100";
    final String command_n_n = "n";
    final String mmCommand = "mm";
    final String cmCommand = "cm";
    final String mCommand = "m";
    
    public DxfConfigDialog(JFrame frame) {
        super(new BorderLayout());
        icon = createImageIcon("images/middle.gif");
        scale1 = new JTextField("1");
        scale2 = new JTextField("1");
        // The defaults match the radio buttons preselected later: 1/1 gives scale 1.0, and mm
        // gives unit 1/1000.
        scale = 1.0;
        unit = 1.0 / 1000.0;
        x = 0.0;
        y = 0.0;
        z = 0.0;
        this.frame = frame;
        // init builds every sub-panel, so scale1 and scale2 must already exist here, since
        // createScalePanel lays them out.
        init();
    }

    public void setBuildingResearchFrame(BuildingResearchFrame brframe) {
    	this.brframe = brframe;
    }
    
    public void setDxfFile(File dxfFile) {
    	this.dxfFile = dxfFile;
    }
    
    /**
     * The sub-panels are stacked top to bottom in call order: unit, scale, rotation, translation
     * and then the warning label; the preview button sits beneath them all.
     */
    private void init() {
        centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.PAGE_AXIS));
        
        createUnitPanel();
        createScalePanel();
        createRotatePanel();
        createTransPanel();
        createWarnPanel();

        // Reads every setting fresh through the getters, so the preview reflects the radio buttons
        // as they stand now rather than only the last action event.
        JButton previewButton = new JButton("プレビューする");
        previewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	double scale;
            	try {
            		// getScale parses the two ratio fields only when the fifth scale button is
            		// selected, so this catch fires only for non-numeric text in that case.
            		scale = getScale();
            	} catch (NumberFormatException nfe) {
            		// 比が数でないときは数を求める
            		JOptionPane.showMessageDialog(frame, Resources.t.getString("err_neg_value"), Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
            		return;
            	}
            	// getRev hands over the live rev array itself, so the reader sees the same object
            	// that the rotate buttons keep updating.
            	BranchGroup dxfBG = brframe.dxfFileRead(dxfFile,scale,getUnit(),getCoord(),getRev());
            	// A null group means nothing was loaded; the handler just stops without opening
            	// the confirm dialog.
            	if (dxfBG == null) return;
            	ConfirmJDialog confirmJDialog = new ConfirmJDialog(DxfConfigDialog.this,frame,dxfBG);
                // Non-modal, so the config panel stays usable while the user decides whether to
                // keep the preview.
                confirmJDialog.setModal(false);
                confirmJDialog.setVisible(true);
                
            }
        });

        add(centerPanel, BorderLayout.CENTER);
        add(previewButton,BorderLayout.PAGE_END);
        
        //回転角の初期化
        setRev(0.0, 0.0, 0.0);
    }

    /**
     * Two-button confirm window for a previewed model. OK hides both this dialog and the owner
     * frame; Cancel detaches the loaded group and hides only this dialog, leaving the settings
     * frame open for another try.
     */
    public static class ConfirmJDialog extends JDialog implements ActionListener {
        final JButton okButton;
        final JButton cancelButton;
        boolean confirm;
        JFrame owner;
        BranchGroup dxfBG;
        /**
         * The config panel that opened this dialog; it is stored but not read by the code here.
         */
        final DxfConfigDialog ownerDialog;
        
    	public ConfirmJDialog(final DxfConfigDialog dialog,JFrame owner,BranchGroup dxfBG) {
    		super(owner);
    		ownerDialog = dialog;
    		confirm = false;
    		setTitle("DXF読込み確定");
    		this.owner = owner;
    		this.dxfBG = dxfBG;

    		// ウィンドウを閉じるときはダイアログを隠す
    		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    		getLocale();

    		JPanel panel = new JPanel(new FlowLayout());

    		// OK ボタンとキャンセルボタンを追加
    		okButton = new JButton("確定する");
    		cancelButton = new JButton("キャンセル");
    		okButton.addActionListener(this);
    		cancelButton.addActionListener(this);
    		panel.add(okButton);
    		panel.add(cancelButton);

    		Container c = getContentPane();
    		c.add(new JLabel("読込みを確定しますか？"), BorderLayout.CENTER);
    		c.add(panel, BorderLayout.PAGE_END);

    		// pack sizes the window to the label and button row; a null argument to
    		// setLocationRelativeTo centres it on the screen.
    		this.pack();
    		setLocationRelativeTo(null);
    	}
    	
        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() == okButton) {
                confirm = true;
                this.setVisible(false);
                // Hiding the owner frame closes the settings window once the import is accepted.
                owner.setVisible(false);
            }
            if (ae.getSource() == cancelButton) {
            	confirm = false;
            	// detach removes the branch group from its parent in the Java 3D scene graph, so
            	// the cancelled preview model is dropped from the scene.
            	dxfBG.detach();
            	this.setVisible(false);
            }
            
        }
    }
    
    public void setScale(double scale){
    	this.scale = scale;
    }

    /**
     * Derives the scale from whichever scale radio button is selected and stores it in the scale
     * field. The fifth button divides the left field by the right one, for example 1 and 50 give
     * 0.02. A zero denominator yields 0 instead of dividing, and if no button were selected the
     * previous field value would be returned unchanged.
     */
    public double getScale(){
        if (scaleRadioButtons[0].isSelected()) {
        	scale = 1.0;
        }else if (scaleRadioButtons[1].isSelected()) {
        	scale = 0.2;
        } else if (scaleRadioButtons[2].isSelected()) {
        	scale = 0.1;
        } else if (scaleRadioButtons[3].isSelected()) {
        	scale = 0.01;
        } else if (scaleRadioButtons[4].isSelected()) {
        	// Non-numeric text makes the Double constructor throw NumberFormatException, which the
        	// preview handler turns into an error dialog.
        	Double scaleInt1 = new Double(scale1.getText());
        	Double scaleInt2 = new Double(scale2.getText());
        	if(scaleInt2.doubleValue() != 0){
        		scale = scaleInt1.doubleValue() / scaleInt2.doubleValue();
        	}else{
        		scale = 0;
        	}
        }
        return scale;
    }

    public void setUnit(double unit){
    	this.unit = unit;
    }
    
    /**
     * Maps the selected unit button to a factor: mm gives 0.001, cm gives 0.01 and m gives 1.0.
     * With none selected, the stored unit is kept.
     */
    public double getUnit(){
    	if (unitRadioButtons[0].isSelected()) {
    		unit = 1.0 / 1000.0;
    	}else if (unitRadioButtons[1].isSelected()) {
    		unit = 1.0 / 100.0;
    	} else if (unitRadioButtons[2].isSelected()) {
    		unit = 1.0;
    	}
    	return unit;
    }

    public void setCoordX(double x){
    	this.x = x;
    }
    public void setCoordY(double y){
    	this.y = y;
    }
    public void setCoordZ(double z){
    	this.z = z;
    }

    /**
     * Returns a new array each call, with the centimetre offsets scaled by 0.01 (the same factor
     * as the cm unit). For example, a slider at 150 gives 1.5 and one at -200 gives -2.0.
     */
    public double[] getCoord(){
    	double[] coord = new double[3];
    	coord[0] = x * 0.01;
    	coord[1] = y * 0.01;
    	coord[2] = z * 0.01;
    	return coord;
    }
    
    /**
     * Stores the three angles, wrapping each one that reaches 2π by subtracting 2π once. The
     * rotate buttons add π/2 to a value below 2π, so a single subtraction is enough; for example,
     * 3π/2 plus π/2 wraps back to about 0.
     */
    public void setRev(double x,double y,double z){
    	if(x >= Math.PI * 2.0){
    		rev[0] = x - Math.PI * 2.0;
    	}else{
    		rev[0] = x;
    	}
    	if(y >= Math.PI * 2.0){
    		rev[1] = y - Math.PI * 2.0;
    	}else{
    		rev[1] = y;
    	}
    	if(z >= Math.PI * 2.0){
    		rev[2] = z - Math.PI * 2.0;
    	}else{
    		rev[2] = z;
    	}
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes alter this panel's
     * rotation state.
     */
    public double[] getRev(){
    	return rev;
    }

    
    void setLabel(String newText) {
        label.setText(newText);
    }

    /**
     * The path is resolved relative to this class's package through Class.getResource; if the
     * resource is absent the method prints to stderr and returns null.
     */
    protected static ImageIcon createImageIcon(String path) {
        URL imgURL = DxfConfigDialog.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }
    
    /**
     * Converts radians to whole degrees for button labels; the cast truncates toward zero, so π/2
     * shows as 90 and π as 180.
     */
    private int getDeg(double d){
    	if(d >= 2 * Math.PI){
    		d = d - 2 * Math.PI;
    	}
    	return (int)(d * 180.0/Math.PI) ;
    	
    }
    
    /**
     * Handles every action source in order: rotate buttons and coordinate fields return early, and
     * any other source falls through to the command-string checks for the scale and unit radio
     * buttons.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == rotateXButton) {
        	// Each click adds a quarter turn and relabels the button with the wrapped angle in
        	// degrees, cycling 90, 180, 270 and back to 0.
        	setRev(rev[0] + Math.PI/2,rev[1],rev[2]);
        	Integer rotateX = new Integer(getDeg(getRev()[0]));
        	rotateXButton.setText("X軸回転" + rotateX.toString() + "度");
        	return;
        }
        if (e.getSource() == rotateYButton) {
        	setRev(rev[0],rev[1] + Math.PI/2,rev[2]);
        	Integer rotateY = new Integer(getDeg(getRev()[1]));
        	rotateYButton.setText("Y軸回転" + rotateY.toString() + "度");
        	return;
        }
        if (e.getSource() == rotateZButton) {
        	setRev(rev[0],rev[1],rev[2] + Math.PI/2);
        	Integer rotateZ = new Integer(getDeg(getRev()[2]));
        	rotateZButton.setText("Z軸回転" + rotateZ.toString() + "度");
        	return;
        }
        // Pressing Enter in a coordinate field stores the typed centimetres, but it does not move
        // the matching slider.
        if (e.getSource() == coordFieldX) {
        	setCoordX(new Double(coordFieldX.getText()).doubleValue());
        	return;
        }
        if (e.getSource() == coordFieldY) {
        	setCoordY(new Double(coordFieldY.getText()).doubleValue());
        	return;
        }
        if (e.getSource() == coordFieldZ) {
        	setCoordZ(new Double(coordFieldZ.getText()).doubleValue());
        	return;
        }
        
        String command = e.getActionCommand();
        if (command == command_1_1) {
        	setScale(1.0);
        }
        if (command == command_5_1) {
        		setScale(0.2);
        }
        if (command == command_10_1) {
        		setScale(0.1);
        }
        if (command == command_100_1) {
        		setScale(0.01);
        }
        // Free ratio: 3 over 4 stores 0.75. A zero denominator here assigns 1.0 directly instead
        // of calling setScale.
        if (command == command_n_n) {
        	Double scaleInt1 = new Double(scale1.getText());
        	Double scaleInt2 = new Double(scale2.getText());
        	if(scaleInt2.doubleValue() != 0){
        		setScale(scaleInt1.doubleValue() / scaleInt2.doubleValue());
        	}else{
        		scale = 1.0;
        	}
        }
        // The unit checks run even after a scale command matched; they are harmless because a
        // scale command never equals a unit command.
        if (command == mmCommand) {
        	setUnit(0.001);
        } else {
	        if (command == cmCommand) {
	        	setUnit(0.01);
	        } else {
	            if (command == mCommand) {
	            	setUnit(1.0);
	            }
	        }
        }
    }

    /**
     * Builds the mm, cm and m radio buttons in one ButtonGroup, so only one can be selected at a
     * time. Index order 0, 1, 2 must match the branches in getUnit.
     */
    private void createUnitPanel(){
    	int numButtons = 3;
    	unitRadioButtons = new JRadioButton[numButtons];
        final ButtonGroup group = new ButtonGroup();
        JButton showItButton = null;
        double unit = 0.0;

        final String mmCommand = "mm";
        final String cmCommand = "cm";
        final String mCommand = "m";

        unitRadioButtons[0] = new JRadioButton("mm");
        // Qualified with DxfConfigDialog.this so that the field strings, not the same-named locals
        // above, become the action commands compared in actionPerformed.
        unitRadioButtons[0].setActionCommand(DxfConfigDialog.this.mmCommand);
        unitRadioButtons[0].addActionListener(this);

        unitRadioButtons[1] = new JRadioButton("cm");
        unitRadioButtons[1].setActionCommand(DxfConfigDialog.this.cmCommand);
        unitRadioButtons[1].addActionListener(this);

        unitRadioButtons[2] = new JRadioButton("m");
        unitRadioButtons[2].setActionCommand(DxfConfigDialog.this.mCommand);
        unitRadioButtons[2].addActionListener(this);

        for(int i = 0; i < numButtons; i++){
            group.add(unitRadioButtons[i]);
        }
        // mm is preselected to agree with the constructor's default unit of 1/1000.
        unitRadioButtons[0].setSelected(true);
        
        JPanel unitPanel = new JPanel();
        unitPanel.setLayout(new BoxLayout(unitPanel , BoxLayout.LINE_AXIS));
        unitPanel.setBorder(BorderFactory.createTitledBorder("単位"));
        int numChoices = unitRadioButtons.length;
        for (int i = 0; i < numChoices; i++) {
        	unitPanel.add(unitRadioButtons[i]);
        }
        unitPanel.add(Box.createVerticalStrut(50));
        unitPanel.add(Box.createVerticalGlue());
        
        centerPanel.add(unitPanel);
    }
    
    /**
     * Five scale choices in one group; indices 0 to 4 must stay aligned with the branches of
     * getScale. The unlabelled fifth button selects the ratio typed into scale1 and scale2.
     */
    private void createScalePanel(){
    	int numButtons = 5;
        scaleRadioButtons = new JRadioButton[numButtons];
        final ButtonGroup group = new ButtonGroup();
        JButton showItButton = null;

        scaleRadioButtons[0] = new JRadioButton("1/1");
        scaleRadioButtons[0].setActionCommand(command_1_1);
        scaleRadioButtons[0].addActionListener(this);

        scaleRadioButtons[1] = new JRadioButton("1/5");
        scaleRadioButtons[1].setActionCommand(command_5_1);
        scaleRadioButtons[1].addActionListener(this);

        scaleRadioButtons[2] = new JRadioButton("1/10");
        scaleRadioButtons[2].setActionCommand(command_10_1);
        scaleRadioButtons[2].addActionListener(this);

        scaleRadioButtons[3] = new JRadioButton("1/100");
        scaleRadioButtons[3].setActionCommand(command_100_1);
        scaleRadioButtons[3].addActionListener(this);

        // Empty label, because the two text fields and the slash placed after the buttons serve as
        // this choice's label.
        scaleRadioButtons[4] = new JRadioButton("");
        scaleRadioButtons[4].setActionCommand(command_n_n);
        scaleRadioButtons[4].addActionListener(this);

        scale1.setPreferredSize(new Dimension(5,10));
        scale2.setPreferredSize(new Dimension(5,10));
        JLabel div = new JLabel("/");

        JPanel scalePanel = new JPanel();
        scalePanel.setLayout(new BoxLayout(scalePanel , BoxLayout.LINE_AXIS));
        scalePanel.setBorder(BorderFactory.createTitledBorder("縮尺"));

        for (int i = 0; i < numButtons; i++) {
        	group.add(scaleRadioButtons[i]);
        }
        // 1/1 is preselected to agree with the constructor's default scale of 1.0.
        scaleRadioButtons[0].setSelected(true);
        int numChoices = scaleRadioButtons.length;
        for (int i = 0; i < numChoices; i++) {
        	scalePanel.add(scaleRadioButtons[i]);
        }
        scalePanel.add(scale1);
        scalePanel.add(div);
        scalePanel.add(scale2);
        scalePanel.add(Box.createHorizontalStrut(80));
        scalePanel.add(Box.createHorizontalGlue());
        centerPanel.add(scalePanel);
    }

    /**
     * Three buttons that each add a quarter turn about one axis when clicked; actionPerformed
     * rewrites their labels afterwards.
     */
    private void createRotatePanel(){
    	JPanel rotatePanel = new JPanel();
        rotatePanel.setLayout(new BoxLayout(rotatePanel , BoxLayout.LINE_AXIS));
        rotatePanel.setBorder(BorderFactory.createTitledBorder("回転"));
        
        // rev is still all zero at this point, because init resets it only after the panels are
        // built, so each label starts at 0.
        Integer rotateX = new Integer((int)getRev()[0]);
        rotateXButton = new JButton("X軸回転" + rotateX.toString() + "度");
        rotateXButton.addActionListener(this);
        rotatePanel.add(rotateXButton);
        rotatePanel.add(Box.createHorizontalStrut(20));
        rotatePanel.add(Box.createHorizontalGlue());

        Integer rotateY = new Integer((int)getRev()[1]);
        rotateYButton = new JButton("Y軸回転" + rotateY.toString() + "度");
        rotateYButton.addActionListener(this);
        rotatePanel.add(rotateYButton);
        rotatePanel.add(Box.createHorizontalStrut(20));
        rotatePanel.add(Box.createHorizontalGlue());

        Integer rotateZ = new Integer((int)getRev()[2]);
        rotateZButton = new JButton("Z軸回転" + rotateZ.toString() + "度");
        rotateZButton.addActionListener(this);
        rotatePanel.add(rotateZButton);
        rotatePanel.add(Box.createHorizontalStrut(20));
        rotatePanel.add(Box.createHorizontalGlue());
        
        centerPanel.add(rotatePanel);
    }
    
    /**
     * One row per axis, each with a label, a text field and a slider covering -200 to 200 cm.
     * Moving a slider writes both its text field and the stored coordinate.
     */
    private void createTransPanel(){
    	JLabel coordLabelX = new JLabel("X座標(cm)：");
    	coordFieldX = new JTextField("0");
    	coordFieldX.setPreferredSize(new Dimension(30,20));
    	coordFieldX.addActionListener(this);
        // Tick marks every 20 cm with numbered labels every 100 cm, so the labels read -200, -100,
        // 0, 100 and 200.
        final JSlider xSize = new JSlider(JSlider.HORIZONTAL,-200, 200,0);
        xSize.setPaintTicks(true);
        xSize.setPaintLabels(true);
        xSize.setMajorTickSpacing(100);
        xSize.setMinorTickSpacing(20);
        xSize.setLabelTable(xSize.createStandardLabels(100));
        // Slider values are integers, so a slider always stores whole centimetres, whereas typed
        // text can hold fractions.
        xSize.addChangeListener(new ChangeListener(){
        	public void stateChanged(ChangeEvent e){
        		coordFieldX.setText(new Integer(xSize.getValue()).toString());
        		setCoordX(xSize.getValue());
        	}
        });

    	JLabel coordLabelY = new JLabel("Y座標(cm)：");
    	coordFieldY = new JTextField("0");
    	coordFieldY.setPreferredSize(new Dimension(30,20));
    	coordFieldY.addActionListener(this);
        final JSlider ySize = new JSlider(JSlider.HORIZONTAL,-200, 200,0);
        ySize.setPaintTicks(true);
        ySize.setPaintLabels(true);
        ySize.setMajorTickSpacing(100);
        ySize.setMinorTickSpacing(20);
        ySize.setLabelTable(ySize.createStandardLabels(100));
        ySize.addChangeListener(new ChangeListener(){
        	public void stateChanged(ChangeEvent e){
        		coordFieldY.setText(new Integer(ySize.getValue()).toString());
        		setCoordY(ySize.getValue());
        	}
        });

    	JLabel coordLabelZ = new JLabel("Z座標(cm)：");
    	coordFieldZ = new JTextField("0");
    	coordFieldZ.setPreferredSize(new Dimension(30,20));
    	coordFieldZ.addActionListener(this);
        final JSlider zSize = new JSlider(JSlider.HORIZONTAL,-200, 200,0);
        zSize.setPaintTicks(true);
        zSize.setPaintLabels(true);
        zSize.setMajorTickSpacing(100);
        zSize.setMinorTickSpacing(20);
        zSize.setLabelTable(zSize.createStandardLabels(100));
        zSize.addChangeListener(new ChangeListener(){
        	public void stateChanged(ChangeEvent e){
        		coordFieldZ.setText(new Integer(zSize.getValue()).toString());
        		setCoordZ(zSize.getValue());
        	}
        });
        
        JPanel coordPanelX = new JPanel(new FlowLayout());
        coordPanelX.add(coordLabelX);
        coordPanelX.add(coordFieldX);
        coordPanelX.add(xSize);

        JPanel coordPanelY = new JPanel(new FlowLayout());
        coordPanelY.add(coordLabelY);
        coordPanelY.add(coordFieldY);
        coordPanelY.add(ySize);

        JPanel coordPanelZ = new JPanel(new FlowLayout());
        coordPanelZ.add(coordLabelZ);
        coordPanelZ.add(coordFieldZ);
        coordPanelZ.add(zSize);
        
        JPanel transPanel = new JPanel();
        transPanel.setLayout(new BoxLayout(transPanel , BoxLayout.PAGE_AXIS));
        transPanel.setBorder(BorderFactory.createTitledBorder("移動"));
        transPanel.add(coordPanelX);
        transPanel.add(coordPanelY);
        transPanel.add(coordPanelZ);
        
        centerPanel.add(transPanel);
    }
    
    /**
     * Adds a fixed red HTML notice about which DXF entity types the reader supports.
     */
    private void createWarnPanel(){
        JPanel warnPanel = new JPanel();
        warnPanel.setLayout(new BoxLayout(warnPanel, BoxLayout.PAGE_AXIS));
        warnPanel.setBorder(BorderFactory.createTitledBorder("注意"));
        String htmlText = "<html>"
        	+ "<FONT COLOR=\"RED\">対応DXFは3DFACE（サーフェスメッシュ）形式です。"
        	+ "<BR>POLYLINE(ポリライン)等には対応しておりません。"
        	+ "</FONT><html>";
        JLabel warnLabel = new JLabel("<html><FONT COLOR=\"RED\">対応DXFは3DFACE（サーフェスメッシュ）形式です。"
            	+ "<BR>POLYLINE(ポリライン)等には対応しておりません。</FONT><html>");
        JPanel temPanel1 = new JPanel(new FlowLayout());
        temPanel1.add(warnLabel);
        warnPanel.add(temPanel1);
        centerPanel.add(warnPanel);
    }
    
    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event-dispatching thread.
     */
    private static void createAndShowGUI() {
        
        //Create and set up the window.
        JFrame frame = new JFrame("DxfConfigDialog");
        // Standalone test window: closing it exits the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 
        //Add content to the window.
        DxfConfigDialog newContentPane = new DxfConfigDialog(frame);
        // The panel is opaque so it can serve as the frame's content pane; brframe and dxfFile
        // stay unset in this launch.
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);
 
        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }
 
    /**
     * Builds the GUI on the event-dispatch thread through invokeLater, as Swing requires for
     * component creation.
     */
    public static void main(String[] args) {
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

}
