/*
 * Lets the user pick between product registration and a trial with two mutually exclusive radio
 * buttons, and keeps the choice in a flag that getSelected returns. Each button is its own action
 * listener and writes straight into the owning panel's flag when clicked, so the flag follows the
 * last button the user activated.
 */
package util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SelectAuthorizePanel extends JPanel {
    private ProButton proButton;

    private TrialButton trialButton;

    private ButtonGroup group;

    /**
     * True while the product button was the last choice and false for trial. It starts true to
     * match the product button, which is built already selected.
     */
    private boolean sel_;

    public SelectAuthorizePanel() {
        setOpaque(false);
        sel_ = true;
        proButton = new ProButton(this);
        trialButton = new TrialButton(this);
        group = new ButtonGroup();
        group.add(proButton);
        // The group keeps the two buttons mutually exclusive.
        group.add(trialButton);

        JPanel base = new JPanel();
        base.setLayout(new TableLayout(2, 1));
        base.setOpaque(false);
        base.add(proButton);
        base.add(trialButton);

        add(base);
    }

    public boolean getSelected() {
        return sel_;
    }

    /**
     * Disabling the trial button fires no action, so the flag keeps its value.
     */
    public void setTrialEnabled(boolean b) {
        trialButton.setEnabled(b);
    }

    static class ProButton extends JRadioButton implements ActionListener {
        final SelectAuthorizePanel owner;

        public ProButton(SelectAuthorizePanel panel) {
            super(Resources.t.getString("msg_reg_product"), true);
            owner = panel;
            setOpaque(false);
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            owner.sel_ = true;
        }
    }

    static class TrialButton extends JRadioButton implements ActionListener {
        final SelectAuthorizePanel owner;

        public TrialButton(SelectAuthorizePanel panel) {
            super(Resources.t.getString("msg_reg_trial"));
            owner = panel;
            setOpaque(false);
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            owner.sel_ = false;
        }
    }

}
