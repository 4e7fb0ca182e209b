/*
 * Collects a user name and a product ID and tells an outer listener when both are complete. The
 * name field's document tracks whether it holds any text, and the one-box SeparateField reports
 * through filled and unfilled whether the ID is complete. Each side notifies the outer listener
 * only when its own change completes or breaks the pair. A click on the registered label calls
 * show on a HelpExplore set to the support URL, and hovering changes the cursor of the frame given
 * to setDialog.
 */
package util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class UserInfoPanel extends JPanel implements FilledListener, MouseListener {
    /**
     * True while the product ID field reports itself filled.
     */
    boolean filled_;

    /**
     * True while the user name holds at least one character.
     */
    boolean inserted_;

    FilledListener fl_;

    private JLabel msg_user;

    private JLabel msg_register;

    private JLabel msg_gsport;

    private JLabel msg_blank;

    JTextField username_;

    private SeparateField productID_;

    private JFrame dialog_;

    private HelpExplore helpExplore;

    public UserInfoPanel(FilledListener fl) {
        setOpaque(false);
        fl_ = fl;

        msg_user = new JLabel(Resources.t.getString("label_input_idprod"));
        msg_register = new JLabel(Resources.t.getString("label_linkmsg"));
        msg_gsport = new JLabel(Resources.t.getString("hp"));
        msg_gsport.addMouseListener(this);
        msg_blank = new JLabel("");
        username_ = new JTextField(20) {
            protected Document createDefaultModel() {
                return new PlainDocument() {
                    public void insertString(int offs, String in, AttributeSet a) throws BadLocationException {
                        String str;

                        if (in == null) {
                            return;
                        }

                        if (in.length() == 0) {
                            return;
                        }

                        str = in;
                        // Caps the name at 255 characters: with 250 present and 10 typed, only the
                        // first 5 are inserted.
                        if (getLength() + str.length() < 255) {
                            super.insertString(offs, str, a);
                        } else {
                            super.insertString(offs, str.substring(0, 255 - getLength()), a);
                        }

                        // Only the first insertion into an empty field can complete the pair, so
                        // the outer listener is told then, with the name field as the event
                        // source. fl_ must be non-null here and in the other notifications,
                        // because none of them checks it.
                        if (!inserted_) {
                            inserted_ = true;

                            if (filled_) {
                                fl_.filled(new FilledEvent(username_));
                            }
                        }
                    }

                    public void remove(int offs, int len) throws BadLocationException {
                        super.remove(offs, len);
                        // Emptying the name breaks the pair only if the ID was complete.
                        if (getLength() == 0) {
                            inserted_ = false;
                            if (filled_) {
                                fl_.unfilled(new FilledEvent(username_));
                            }
                        }
                    }
                };
            }
        };

        // ユーザー名用パネル
        JLabel usernameLabel = new JLabel(Resources.t.getString("label_username"));
        usernameLabel.setLabelFor(username_);
        Dimension usernamePanelSize = new Dimension(usernameLabel.getPreferredSize().width + username_.getPreferredSize().width, Math.max(usernameLabel.getPreferredSize().height,
                username_.getPreferredSize().height));
        JPanel usernamePanel = BoxPanelCreator.create(0, usernamePanelSize);
        usernamePanel.add(Box.createGlue());
        usernamePanel.add(usernameLabel);
        usernamePanel.add(Box.createGlue());
        usernamePanel.add(username_);

        // Creates one box of eight columns. The " - " separator only affects which characters
        // setText strips, and this panel acts as the box's listener.
        productID_ = new SeparateField(8, 1, " - ", this);

        // プロダクトID用パネル
        JLabel productIDLabel = new JLabel(Resources.t.getString("label_productid"));
        productIDLabel.setLabelFor(productID_);
        JPanel productIDPanel = BoxPanelCreator.create(0, new Dimension(300, 40));
        productIDPanel.add(Box.createGlue());
        productIDPanel.add(productIDLabel);
        productIDPanel.add(Box.createGlue());
        productIDPanel.add(productID_);

        JPanel base = new JPanel();
        base.setLayout(new TableLayout(2, 2));
        base.setOpaque(false);
        // Adding the label and field to base takes them out of the box panel built above, because
        // a Swing component has only one parent.
        base.add(usernameLabel);
        base.add(username_);
        base.add(productIDLabel);
        base.add(productID_);

        JPanel base2 = new JPanel();
        base2.setLayout(new ColumnLayout(1));
        base2.setOpaque(false);
        base2.add(base);
        base2.add(msg_blank);
        base2.add(msg_user);

        add(base2);

        helpExplore = new HelpExplore(this);
        helpExplore.setURL(Resources.t.getString("support_url"));
    }

    public void filled(FilledEvent fe) {
        // The ID side completes or breaks the pair only while a name is present. Events sent from
        // here carry this panel as their source.
        filled_ = true;
        if (inserted_) {
            fl_.filled(new FilledEvent(this));
        }
    }

    public void unfilled(FilledEvent fe) {
        filled_ = false;
        if (inserted_) {
            fl_.unfilled(new FilledEvent(this));
        }
    }

    public boolean isFilled() {
        // Both booleans are always evaluated, and the result is true only when both conditions
        // hold.
        return (filled_ & inserted_);
    }

    public String getUserName() {
        return username_.getText();
    }

    public String getProductID() {
        return productID_.getText();
    }

    public void setUserName(String str) {
    }

    public void setProductID(String str) {
        productID_.setText(str);
    }

    public void setDialog(JFrame dialog) {
        dialog_ = dialog;
    }

    public void mouseClicked(MouseEvent e) {
        helpExplore.show();
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * setDialog must have been called first, since dialog_ is used here without a check.
     */
    public void mouseEntered(MouseEvent e) {
        dialog_.setCursor(Cursor.HAND_CURSOR);
    }

    public void mouseExited(MouseEvent e) {
        dialog_.setCursor(Cursor.getDefaultCursor());
    }
}
