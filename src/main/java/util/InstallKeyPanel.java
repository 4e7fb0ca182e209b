/*
 * Panel where the user enters an install key into a SeparateField, either by typing or by pasting
 * from the system clipboard. The FilledListener passed in goes to that field, and isFilled,
 * getInstallKey and clear all delegate to it. As a MouseListener, a click opens the support_url
 * page through HelpExplore, and hovering changes the cursor of the frame given to setDialog.
 * setDialog must therefore be called before any hover event reaches these handlers.
 */
package util;

import java.awt.Cursor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InstallKeyPanel extends JPanel implements ClipboardOwner,
                                                       MouseListener
{
  private SeparateField installKey_;
  private JFrame dialog_;

  private Clipboard clipboard_ = getToolkit().getSystemClipboard();

  private HelpExplore helpExplore;

  public InstallKeyPanel(FilledListener fl)
  {
    setOpaque(false);
    // The arguments 5, 4 and " - " go to SeparateField unchanged; the " - " separator matches the
    // one HardwareHashPanel places between hash groups.
    installKey_ = new SeparateField(5, 4, " - ", fl);
    JLabel installKeyLabel =
      new JLabel(Resources.t.getString("label_installkey"));
    installKeyLabel.setLabelFor(installKey_);
    // installKey Panel
    JPanel installKeyPanel = new JPanel();
    installKeyPanel.setLayout(new TableLayout(1, 2));
    installKeyPanel.setOpaque(false);
    installKeyPanel.add(installKeyLabel);
    installKeyPanel.add(installKey_);

    // base
    JPanel base = new JPanel();
    base.setLayout(new ColumnLayout());
    base.setOpaque(false);
    base.add(installKeyPanel);
    base.add(new JLabel(""));
    base.add(new PasteButton(this, this));
    base.add(new JLabel(""));
    JLabel inputkey = new JLabel(Resources.t.getString("msg_input_key"));
    base.add(inputkey);
    add(base);

    helpExplore = new HelpExplore(this);
    helpExplore.setURL(Resources.t.getString("support_url"));
  }

  public boolean isFilled()
  {
    return installKey_.isFilled();
  }

  public String getInstallKey()
  {
    return installKey_.getText();
  }

  public void clear()
  {
    installKey_.clear();
  }

  public void lostOwnership(Clipboard clipboard, Transferable transferable)
  {
  }

  static class PasteButton
    extends JButton
    implements ActionListener
  {
    ClipboardOwner owner_;
    final InstallKeyPanel panel;

    public PasteButton(InstallKeyPanel panel, ClipboardOwner owner)
    {
      super(Resources.t.getString("msg_to_clipboard"));
      this.panel = panel;
      setOpaque(false);
      owner_ = owner;
      addActionListener(this);
    }

    /**
     * Asks for the clipboard contents with owner_ as requestor and copies any text into the key
     * field. Content that is not text throws inside the try and is ignored, leaving the field as
     * it was; an empty clipboard (null) does nothing.
     */
    public void actionPerformed(ActionEvent ae)
    {
      Transferable content = panel.clipboard_.getContents(owner_);
      if (content != null) {
        try {
          String key =
            (String)content.getTransferData(DataFlavor.stringFlavor);
          panel.installKey_.setText(key);
        } catch (Exception e) {}
      }
    }
  }

  public void setDialog(JFrame dialog)
  {
    dialog_ = dialog;
  }

  public void mouseClicked(MouseEvent e)
  {
    helpExplore.show();
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  /**
   * dialog_ is null until setDialog is called.
   */
  public void mouseEntered(MouseEvent e)
  {
    dialog_.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  public void mouseExited(MouseEvent e)
  {
    dialog_.setCursor(Cursor.getDefaultCursor());
  }

}
