/*
 * Provides a dialog that wraps a JColorChooser, follows every change in its selection model with a
 * swatch label, and keeps the last picked colour in selectedColor. OK closes the dialog and keeps
 * that colour; Cancel first puts back the colour the dialog was built with. When the dialog is
 * modal, setVisible blocks until dispose, so the caller can read getColor once it returns.
 * getColor returns a fresh Color built from the RGB value, or null if no colour has been set or
 * picked.
 */
package lorvovik.bodymanager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.Resources;

public class CustomColorChooser extends JDialog implements ActionListener {

  JColorChooser cc = new JColorChooser();
  JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
  JPanel previewPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
  JPanel cPanel = new JPanel(new BorderLayout());
  JButton ok = new JButton(Resources.t.getString("btn_ok"));
  JButton cancel = new JButton(Resources.t.getString("btn_cancel"));
  JButton preview = new JButton(Resources.t.getString("btn_preview"));
  JLabel label1 = new JLabel(Resources.t.getString("label_selcolor"));
  /**
   * The label fills its whole area with selectedColor before the normal label painting, so the
   * bevel border is drawn on top of the colour.
   */
  JLabel colorLabel = new JLabel() {
    public void paint(Graphics g) {
      Dimension d = colorLabel.getSize();
      g.setColor(selectedColor);
      g.fillRect(0, 0, d.width, d.height);
      super.paint(g);
    }
  };

  BodyManagerFrame bmf = null;
  int view;

  public CustomColorChooser() {
    selectedColor = Color.white;
    this.origColor = Color.white;
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public CustomColorChooser(BodyManagerFrame owner, String title, boolean modal,
                      Color selColor, int v) {
    super(owner, title, modal);
    // A null selColor leaves getColor returning null until the user picks a colour or presses
    // Cancel, which restores the same null.
    selectedColor = selColor;
    this.origColor = selColor;
    bmf = owner;
    view = v;
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  Color selectedColor = null;

  public Color getColor() {
    if (selectedColor == null)
      return null;
    else
      return new Color(selectedColor.getRGB());
  }

  private void jbInit() throws Exception {

    colorLabel.setPreferredSize(new Dimension(50, 20));
    colorLabel.setSize(new Dimension(50, 20));

    colorLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    colorLabel.setFont(colorLabel.getFont().deriveFont(20f));
    previewPanel.add(label1);
    previewPanel.add(colorLabel);

    // An empty panel replaces the chooser's built-in preview, leaving colorLabel as the only
    // preview of the choice.
    cc.setPreviewPanel(new JPanel());
    // Each change in the chooser's selection overwrites selectedColor straight away, so the value
    // is live even before OK is pressed.
    cc.getSelectionModel().addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        selectedColor = cc.getColor();
        colorLabel.repaint();
      }
    });

    Container c = this.getContentPane();
    cPanel.add(cc, BorderLayout.CENTER);
    cPanel.add(previewPanel, BorderLayout.SOUTH);
    c.add(cPanel, BorderLayout.CENTER);
    c.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(ok);
    buttonPanel.add(preview);
    buttonPanel.add(cancel);
    ok.addActionListener(this);
    cancel.addActionListener(this);
    preview.addActionListener(this);
    this.pack();
  }

  private Color origColor;
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource().equals(ok)) {
      this.dispose();
    }
    else if (ae.getSource().equals(cancel)) {
      // 元の色に戻す。
      selectedColor = origColor;
      this.dispose();
    }
    else if (ae.getSource().equals(preview)) {
    }
  }
}
