/*
 * Shows how many trial days remain and lets the user choose between starting the trial and
 * registering the product, keeping the choice in a flag. Each radio button is its own action
 * listener. Clicking one sets the flag and relabels the owning LoginDialog's OK button, so the
 * dialog passed in must be non-null before any button is clicked.
 */
package util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StartTrialPanel extends JPanel {
    private JLabel restDays;

    private TrialButton trialButton;

    private ProButton proButton;

    private ButtonGroup group;

    private LoginDialog dialog_;

    /**
     * True only when the trial button was the last choice, which is the inverse of the flag in
     * SelectAuthorizePanel. It starts false to match the product button, which is built selected.
     */
    private boolean sel_;

    public StartTrialPanel(LoginDialog dialog) {
        setOpaque(false);
        dialog_ = dialog;
        sel_ = false;
        restDays = new JLabel();
        trialButton = new TrialButton(this);
        proButton = new ProButton(this);
        group = new ButtonGroup();
        group.add(trialButton);
        group.add(proButton);

        JPanel base = new JPanel();
        base.setLayout(new TableLayout(4, 1));
        base.setOpaque(false);
        base.add(restDays);
        base.add(trialButton);
        base.add(proButton);

        add(base);
    }

    public boolean getSelected() {
        return sel_;
    }

    public void setRestDay(int rest) {
        // A negative count means the trial has ended, so the trial button is disabled. Zero shows
        // the last-day message. Any positive count is placed between two message pieces, so 5
        // gives the first piece, then 5, then the second.
        if (rest < 0) {
            restDays.setText(Resources.t.getString("err_end_trial"));
            trialButton.setEnabled(false);
        } else {
            if (rest == 0) {
                restDays.setText(Resources.t.getString("msg_last_trial"));
            } else {
                restDays.setText(Resources.t.getString("msg_rest_trial1") + rest + Resources.t.getString("msg_rest_trial2"));
            }
            trialButton.setEnabled(true);
        }
    }

    static class ProButton extends JRadioButton implements ActionListener {
        final StartTrialPanel owner;

        public ProButton(StartTrialPanel panel) {
            super(Resources.t.getString("msg_reg_product"), true);

            owner = panel;

            setOpaque(false);
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            owner.sel_ = false;
            owner.dialog_.setOKButtonText(Resources.t.getString("btn_next"));
        }
    }

    static class TrialButton extends JRadioButton implements ActionListener {
        final StartTrialPanel owner;

        public TrialButton(StartTrialPanel panel) {
            super(Resources.t.getString("msg_start_trial"));
            owner = panel;
            setOpaque(false);
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            owner.sel_ = true;
            owner.dialog_.setOKButtonText(Resources.t.getString("btn_start"));
        }
    }

}
