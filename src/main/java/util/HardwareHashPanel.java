/*
 * Shows the user name, product ID and hardware hash as label/value rows. It lets the user copy the
 * hash to the system clipboard and opens a support page when the link box is clicked. Callers fill
 * the values through setUserName, setProductID and setHardwareHash. They must pass the enclosing
 * frame to setDialog before the pointer can enter the link box, because the hover handlers change
 * that frame's cursor. The nested CopyButton reads the hash label and the panel's clipboard
 * directly, with the panel itself as clipboard owner.
 */
package util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HardwareHashPanel extends JPanel implements ClipboardOwner,
                                                         MouseListener
{
  private JLabel username_, productID_, hardwareHash_;
  private JFrame dialog_;
  private HelpExplore helpExplore;

  /**
   * Shared with CopyButton, which writes the copied hash through it.
   */
  private Clipboard clipboard_ = getToolkit().getSystemClipboard();

  public HardwareHashPanel()
  {
    setOpaque(false);
    // user name
    username_ = new JLabel();
    JLabel usernameLabel = new JLabel(Resources.t.getString("label_username"));
    usernameLabel.setLabelFor(username_);
    JPanel usernamePanel = BoxPanelCreator.create(BoxLayout.X_AXIS, new Dimension(200, 30));
    usernamePanel.add(Box.createGlue());
    usernamePanel.add(usernameLabel);
    usernamePanel.add(Box.createGlue());
    usernamePanel.add(username_);

    // Product ID
    productID_ = new JLabel();
    JLabel productIDLabel = new JLabel(Resources.t.getString("label_productid"));
    productIDLabel.setLabelFor(productID_);

    // Serial
    hardwareHash_ = new JLabel();
    Font font = hardwareHash_.getFont();
    // A monospaced font keeps the five-character groups made by format aligned; only the family
    // and size change, and the label's current style is kept.
    hardwareHash_.setFont(new Font("Monospaced", font.getStyle(), 13));
    JLabel hardwareHashLabel = new JLabel(Resources.t.getString("label_serial"));
    hardwareHashLabel.setLabelFor(hardwareHash_);

    // Panel: base
    JPanel base = new JPanel();
    base.setLayout(new TableLayout(4, 2));
    base.setOpaque(false);
    base.add(usernameLabel);
    base.add(username_);
    base.add(productIDLabel);
    base.add(productID_);
    base.add(hardwareHashLabel);
    base.add(hardwareHash_);
    base.add(new JLabel(" "));

    // Panel: base2
    JPanel base2 = new JPanel();
    base2.setLayout(new ColumnLayout());
    base2.setOpaque(false);
    base2.add(base);
    // copy button
    base2.add(new CopyButton(this, this));
    base2.add(new JLabel(" "));
    // homepage link
    Box gsportBox = Box.createVerticalBox();
    gsportBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    gsportBox.add(new JLabel(Resources.t.getString("msg_access_hp")));
    JLabel gsportLink = new JLabel(Resources.t.getString("hp"));
    gsportBox.add(gsportLink);
    // Only the box listens for mouse events, so a click anywhere in it, on the message line or the
    // link line, opens the support page, and hovering over it swaps the cursor.
    gsportBox.addMouseListener(this);
    base2.add(gsportBox);

    add(base2);

    // HelpExplore is bound to this panel and given the support_url resource; mouseClicked only
    // calls show on it.
    helpExplore = new HelpExplore(this);
    helpExplore.setURL(Resources.t.getString("support_url"));

  }

  public void setUserName(String name)
  {
    username_.setText(name);
  }

  public void setProductID(String id)
  {
    productID_.setText(id);
  }

  public void setHardwareHash(String hash)
  {
    // The label holds the grouped form, so CopyButton copies the text with its " - " separators,
    // not the raw hash.
    hardwareHash_.setText(format(hash));
  }

  /**
   * Splits the hash into groups of five joined by " - ", with the last group taking whatever is
   * left. block counts the groups after the first: for 12 characters, block = 11 / 5 = 2, giving
   * "AAAAA - BBBBB - CC"; for 10, block = 1 and the result is "AAAAA - BBBBB". Hashes of five
   * characters or fewer come back unchanged, and a null hash throws at length().
   */
  private String format(String hash)
  {
    int length = hash.length();
    if (length <= 5) {
      return hash;
    }

    int block = (length - 1) / 5;
    int remainder = length % 5;
    String retval = hash.substring(0, 5);
    for (int i = 0; i < block; i ++) {
      // The final group runs to the end of the string instead of a fixed five, so it may be
      // shorter. It is never empty, because block is computed from length - 1, which keeps block *
      // 5 below the length.
      if (i == block - 1) {
        retval =
          new StringBuffer(retval).append(" - ").append(hash.substring((i + 1) * 5)).toString();
      } else {
        retval =
          new StringBuffer(retval).append(" - ").append(hash.substring((i + 1) * 5, (i + 2) * 5)).toString();
      }
    }
    return retval;
  }


  /**
   * Nothing is done when another application replaces the clipboard contents this panel placed
   * there.
   */
  public void lostOwnership(Clipboard clipboard, Transferable transferable)
  {
  }

  /**
   * Button that copies the current text of the hash label to the panel's system clipboard,
   * registering the given owner.
   */
  static class CopyButton
    extends JButton
    implements ActionListener
  {
    ClipboardOwner owner_;
    final HardwareHashPanel panel;

    public CopyButton(HardwareHashPanel panel, ClipboardOwner owner)
    {
      super(Resources.t.getString("msg_from_clipboard"));
      this.panel = panel;
      owner_ = owner;
      setOpaque(false);
      addActionListener(this);
    }

    /**
     * Reads the label at click time, so whatever setHardwareHash last set is what gets copied.
     */
    public void actionPerformed(ActionEvent e)
    {
      StringSelection contents =
        new StringSelection(panel.hardwareHash_.getText());
      panel.clipboard_.setContents(contents, owner_);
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
   * dialog_ is null until setDialog is called, so entering the link box before then throws a
   * NullPointerException.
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
