/*
 * A settings box where the user ticks which of the three views to outline and whether to split the
 * outlines by part. The user then presses either show or DXF export. Both buttons go to
 * actionPerformed, which packs the ticked views into a bit mask with getType. It passes that mask
 * and the per-part flag to the owning BuildingResearchFrame.
 */
package lorraNor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/*
 * @(#)OutlineSettingPanel.java
 *
 * 輪郭線を出す図(正面図・側面図・平面図)と詳細の選択、表示とDXF出力のボタン
 *
 */
public class OutlineSettingPanel extends JPanel implements ActionListener {

	final Color borderCol = new Color(148, 145, 140);
	BuildingResearchFrame frame;

	JCheckBox frontCheck = new JCheckBox("正面図", true);
	JCheckBox sideCheck = new JCheckBox("側面図", true);
	JCheckBox planCheck = new JCheckBox("平面図", true);
	JCheckBox detailCheck = new JCheckBox("部位ごと", false);
	JButton showButton = new JButton("表示");
	JButton dxfButton = new JButton("DXF出力");

	public OutlineSettingPanel(BuildingResearchFrame f) {
		super();
		frame = f;
		// If building the layout throws, the trace is printed and the panel stays partly built.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, borderCol), "輪郭線設定"));

		JPanel viewPanel = new JPanel();
		viewPanel.setLayout(new BoxLayout(viewPanel, BoxLayout.LINE_AXIS));
		viewPanel.add(frontCheck);
		viewPanel.add(sideCheck);
		viewPanel.add(planCheck);
		viewPanel.add(detailCheck);
		add(viewPanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		showButton.addActionListener(this);
		dxfButton.addActionListener(this);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(showButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(dxfButton);
		add(buttonPanel);
	}

	// 選んだ図 正面図 0x1 側面図 0x10 平面図 0x100
	int getType() {
		// Each view sets its own hex digit, so front plus plan gives 0x101 and all three give
		// 0x111.
		int type = 0;
		if (frontCheck.isSelected()) type |= 0x1;
		if (sideCheck.isSelected()) type |= 0x10;
		if (planCheck.isSelected()) type |= 0x100;
		return type;
	}

	public void actionPerformed(ActionEvent e) {
		int type = getType();
		// With no view ticked, neither button does anything.
		if (type == 0) return;
		if (e.getSource() == showButton) {
			frame.showOutline(detailCheck.isSelected(), type);
		} else if (e.getSource() == dxfButton) {
			// This takes the same arguments as show, but the frame's DXF export method is called
			// instead.
			frame.ouputDXF(detailCheck.isSelected(), type);
		}
	}
}
