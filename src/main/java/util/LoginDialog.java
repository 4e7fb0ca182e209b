/*
 * Runs a wizard-style registration window whose pages share one content area switched by a
 * CardLayout, with one row of Prev, OK/Next and Cancel buttons under them. A caller drives the
 * flow through the display methods. Each one shows a page, sets the buttons, then blocks in
 * waitForPressingButton until a button listener flags a press, and returns that button's code. The
 * caller then reads the page's input through the getters. The panels report whether their input is
 * complete through filled and unfilled, which enable or disable OK. Resources.setTextResource must
 * have run first, since every label comes from Resources.t.
 */
package util;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

import lorvovik.Environment;

public class LoginDialog extends JFrame implements FilledListener {

    /**
     * NEXT_BUTTON shares the value 0 with OK_BUTTON because one button serves as both OK and Next,
     * and its label changes per page.
     */
    public static final int OK_BUTTON = 0;
    public static final int NEXT_BUTTON = 0;
    public static final int PREV_BUTTON = 1;
    public static final int CANCEL_BUTTON = 2;
    private final EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
    private OKButton ok;
    private CancelButton cancel;
    private PrevButton prev;
    /**
     * Set by a button listener and polled by waitForPressingButton; with whichButton it is the
     * only hand-off between a click and the blocked caller.
     */
    private boolean buttonPressed;
    private int whichButton;
    private UserInfoPanel userInfoPanel;
    private HardwareHashPanel hardwareHashPanel;
    private InstallKeyPanel installKeyPanel;
    private SelectAuthorizePanel selectAuthorizePanel;
    private StartTrialPanel startTrialPanel;
    private JPanel panels;
    private CardLayout cards;
    private JLabel msg;

    public LoginDialog() {
        setTitle(Resources.t.getString("name_regdlg"));

        // set icon

        BufferedImage image = null;
        // A missing or unreadable icon only prints a stack trace, and the frame keeps its default
        // icon because image stays null.
        try {
            File f = new File(Environment.LORVOVIK_ICON + "lorvovik.png");
            image = ImageIO.read(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image != null) {
            setIconImage(image);
        }

        // The look and feel is set before any component below is created, so they all pick it up;
        // if it is unsupported the default stays.
        try {
            UIManager.setLookAndFeel(new WindowsLookAndFeel());
        } catch (UnsupportedLookAndFeelException e) {
        }

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 500 by 300 box, for example at x 710 and y 390 on a 1920 by 1080 screen; the
        // pack call at the end then resizes the frame to its preferred size while keeping this
        // location.
        setBounds(screenSize.width / 2 - 250, screenSize.height / 2 - 150, 500, 300);

        buttonPressed = false;
        // 2 is CANCEL_BUTTON, so a wait that ends without a press reports Cancel.
        whichButton = 2;

        msg = new JLabel();
        JPanel msgPanel = new JPanel();
        msgPanel.setLayout(new RowLayout(FlowLayout.LEFT));
        msgPanel.setOpaque(false);
        msgPanel.add(msg);

        // OK starts disabled until a page's panel reports it filled or a display method enables
        // it.
        ok = new OKButton(this);
        ok.setEnabled(false);
        ok.setOpaque(false);

        cancel = new CancelButton(this);
        cancel.setOpaque(false);

        prev = new PrevButton(this);
        prev.setOpaque(false);
        prev.setEnabled(false);

        JPanel buttonPanel = BoxPanelCreator.create(BoxLayout.X_AXIS, null);
        buttonPanel.add(Box.createGlue());
        buttonPanel.add(prev);
        buttonPanel.add(ok);
        buttonPanel.add(Box.createGlue());
        buttonPanel.add(cancel);
        buttonPanel.add(Box.createGlue());

        panels = new JPanel(cards = new CardLayout());
        panels.setOpaque(false);
        // The card names given here are the keys the display methods pass to cards.show.
        panels.add(selectAuthorizePanel = new SelectAuthorizePanel(), "select");
        panels.add(startTrialPanel = new StartTrialPanel(this), "trial");
        panels.add(userInfoPanel = new UserInfoPanel(this), "userinfo");
        panels.add(installKeyPanel = new InstallKeyPanel(this), "installkey");
        panels.add(hardwareHashPanel = new HardwareHashPanel(), "hardwarehash");
        userInfoPanel.setDialog(this);
        hardwareHashPanel.setDialog(this);
        installKeyPanel.setDialog(this);

        JPanel base = BoxPanelCreator.create(BoxLayout.Y_AXIS, null);
        base.setOpaque(true);
        base.setBackground(new Color(100, 200, 150));
        base.add(msgPanel);
        base.add(Box.createGlue());
        base.add(new JLabel(""));
        base.add(panels);
        base.add(Box.createGlue());
        base.add(buttonPanel);
        base.add(Box.createGlue());
        getContentPane().add(base);
        setVisible(false);

        // Closing the window does nothing by itself; the listener below routes it through a
        // confirmation instead.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {

                processSystemTerminate();

            }
        });

        pack();
    }

    final void processSystemTerminate() {

        // OK_OPTION has the same value as YES_OPTION, so Yes ends the whole process with status 0,
        // while No or closing the prompt leaves the dialog open.
        int resultValue = JOptionPane.showConfirmDialog(this, Resources.t.getString("msg_finish_reg"), Resources.t.getString("confirm"), JOptionPane.YES_NO_OPTION);

        // if user doesn't confirm performing process, do nothing 
        if (resultValue == JOptionPane.OK_OPTION) {
            // just exit from application
            System.exit(0);
        }
    }

    /**
     * Called by the panels, which were given this dialog as their listener, when their input
     * becomes complete.
     */
    public void filled(FilledEvent e) {
        ok.setEnabled(true);
    }

    public void unfilled(FilledEvent e) {
        ok.setEnabled(false);
    }

    /**
     * reg chooses the heading: product registration when true, trial registration when false. OK
     * is then synced with whether the user-info panel is already filled, so coming back to this
     * page with earlier input keeps Next usable.
     */
    public int displayUserInfoPanel(boolean reg) {
        cards.show(panels, "userinfo");
        ok.setText(Resources.t.getString("btn_next"));
        prev.setEnabled(true);
        cancel.setEnabled(true);
        if (reg) {
            msg.setText(Resources.t.getString("msg_reg_product"));
        } else {
            msg.setText(Resources.t.getString("msg_reg_trial"));
        }
        if (userInfoPanel.isFilled()) {
            filled(new FilledEvent(userInfoPanel));
        } else {
            unfilled(new FilledEvent(userInfoPanel));
        }
        waitForPressingButton();
        return whichButton;
    }

    public String getUserName() {
        return userInfoPanel.getUserName();
    }

    public String getProductID() {
        return userInfoPanel.getProductID();
    }

    /**
     * Cancel and the heading stay as the previous page left them; OK reads Finish here.
     */
    public int displayInstallKeyPanel() {
        cards.show(panels, "installkey");
        ok.setText(Resources.t.getString("btn_finish"));
        prev.setEnabled(true);
        if (installKeyPanel.isFilled()) {
            filled(new FilledEvent(installKeyPanel));
        } else {
            unfilled(new FilledEvent(installKeyPanel));
        }
        waitForPressingButton();
        return whichButton;
    }

    public String getInstallKey() {
        return installKeyPanel.getInstallKey();
    }

    /**
     * OK is enabled without a filled check because this page only shows the hash passed in.
     */
    public int displayHardwareHashPanel(String hash) {
        cards.show(panels, "hardwarehash");
        hardwareHashPanel.setHardwareHash(hash);
        ok.setText(Resources.t.getString("btn_next"));
        ok.setEnabled(true);
        prev.setEnabled(true);
        cancel.setEnabled(true);
        waitForPressingButton();
        return whichButton;
    }

    /**
     * Clearing the install key after the press makes the key page start empty each time the flow
     * passes through this page.
     */
    public int displaySelectAuthorizePanel() {
        cards.show(panels, "select");
        ok.setEnabled(true);
        prev.setEnabled(false);
        cancel.setEnabled(true);
        msg.setText(Resources.t.getString("msg_reg_welcome"));
        waitForPressingButton();
        installKeyPanel.clear();
        return whichButton;
    }

    /**
     * Reads the choice made on the select page; meaningful once displaySelectAuthorizePanel has
     * returned.
     */
    public boolean getKindOfAuthorization() {
        return selectAuthorizePanel.getSelected();
    }

    public int displayStartTrialPanel(int rest) {
        cards.show(panels, "trial");
        startTrialPanel.setRestDay(rest);
        ok.setEnabled(true);
        prev.setEnabled(false);
        cancel.setEnabled(true);
        waitForPressingButton();
        return whichButton;
    }

    public boolean doesStartTrial() {
        return startTrialPanel.getSelected();
    }

    /**
     * Pushes the same name and product ID into both the hardware-hash and user-info panels so the
     * two pages agree.
     */
    public void setNameAndProductID(String userName, String productID) {
        hardwareHashPanel.setUserName(userName);
        hardwareHashPanel.setProductID(productID);
        userInfoPanel.setUserName(userName);
        userInfoPanel.setProductID(productID);
    }

    /**
     * Must be called off the event dispatch thread, because the listeners that set buttonPressed
     * run there and blocking it would stop the press from arriving. Polls every 100 ms; an
     * interrupt ends the wait and leaves whichButton at 2 unless a button already set it.
     */
    public void waitForPressingButton() {
        buttonPressed = false;
        whichButton = 2;
        if (!isVisible()) {
            setVisible(true);
        }
        try {
            while (!buttonPressed) {
                Thread.sleep(100);
            }
        } catch (InterruptedException ie) {
        }
    }

    /**
     * The prompt text depends on whether the product is neither on trial nor registered. Returns
     * true only for Yes; No and closing the prompt both give false.
     */
    public boolean cancelled() {
        String msg = "";
        if (!(Environment.trial || Environment.registered)) {
            msg = Resources.t.getString("msg_reg_later");
        } else {
            msg = Resources.t.getString("msg_reg_finish");
        }
        int n = JOptionPane.showConfirmDialog(this, msg, Resources.t.getString("confirm"), JOptionPane.YES_NO_OPTION);

        if (n == JOptionPane.OK_OPTION) {
            return true;
        }
        if (n == JOptionPane.NO_OPTION) {
            return false;
        }
        return false;
    }

    /**
     * Showing the frame first gives the message dialog a visible owner to appear over.
     */
    public void showMessage(String msg) {
        setVisible(true);
        JOptionPane.showMessageDialog(this, msg);
    }

    public void setOKButtonText(String text) {
        ok.setText(text);
    }

    /**
     * Each button class marks a press and records its own constant in the owning dialog, which
     * releases waitForPressingButton.
     */
    static class OKButton extends JButton implements ActionListener {

        final LoginDialog dialog;

        public OKButton(LoginDialog dialog) {
            super(Resources.t.getString("btn_next"));
            this.dialog = dialog;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            dialog.buttonPressed = true;
            dialog.whichButton = OK_BUTTON;
        }
    }

    static class CancelButton extends JButton implements ActionListener {

        final LoginDialog dialog;

        public CancelButton(LoginDialog dialog) {
            this.dialog = dialog;
            // The label is fixed from the Environment flags when the button is built;
            // changeMsgCancelButton applies the same rule again after those flags change.
            if (!(Environment.trial || Environment.registered)) {
                setText(Resources.t.getString("btn_reglater"));
            } else {
                setText(Resources.t.getString("btn_cancel"));
            }
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            dialog.buttonPressed = true;
            dialog.whichButton = CANCEL_BUTTON;
        }
    }

    static class PrevButton extends JButton implements ActionListener {

        final LoginDialog dialog;

        public PrevButton(LoginDialog dialog) {
            super(Resources.t.getString("btn_prev"));
            this.dialog = dialog;
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            dialog.buttonPressed = true;
            dialog.whichButton = PREV_BUTTON;
        }
    }

    public void changeMsgCancelButton() {
        // The null check covers calls made before the constructor has created the button.
        if (cancel != null) {
            if (!(Environment.trial || Environment.registered)) {
                cancel.setText(Resources.t.getString("btn_reglater"));
            } else {
                cancel.setText(Resources.t.getString("btn_cancel"));
            }
        }
    }
}
