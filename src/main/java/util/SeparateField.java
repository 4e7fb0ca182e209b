/*
 * Lays out a row of fixed-size LimitedField boxes at absolute positions, optionally with a
 * separator label between them, and counts how many boxes are still unfilled. Each box reports
 * back through filled and unfilled. When the count reaches zero the optional outer listener is
 * told, and focus moves on after each box fills. Text is read back either joined with the
 * separator or plain, and setText splits a string across the boxes after stripping separator
 * characters.
 */
package util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SeparateField extends JPanel implements FilledListener {
    private LimitedField fields_[];

    private int num_;

    private int col_;

    /**
     * Number of boxes not yet reported filled. It starts at num, and the whole field counts as
     * filled only at zero.
     */
    private int filled_;

    private String sep_;

    private FilledListener fl_;

    private int focus_ = 0;

    public SeparateField(int col, int num, String sep, FilledListener fl) {
        setOpaque(false);
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(null);

        // Sizes come from a field three columns wider than col and from the separator label. With
        // widths 50 and 20 and num 3, the panel is 50*3 + 20*2 = 190 wide.
        Dimension sz1 = (new LimitedField(col + 3)).getPreferredSize();
        Dimension sz2 = (new JLabel(sep)).getPreferredSize();

        Dimension size = new Dimension(sz1.width * num + sz2.width * (num - 1), sz1.height);

        setPreferredSize(size);
        setMaximumSize(size);
        setMinimumSize(size);

        col_ = col;
        num_ = num;
        sep_ = sep;
        filled_ = num;
        fl_ = fl;

        fields_ = new LimitedField[num];

        for (int i = 0; i < num; ++i) {
            if (i != 0) {
                JLabel l = new JLabel(sep);
                l.setSize(sz2);
                // Each label sits right after the box before it: with those widths, box 1 starts
                // at 70 and its label at 50.
                l.setLocation(sz1.width * i + sz2.width * (i - 1), 0);

                add(l);
            }

            fields_[i] = new LimitedField(col, this);
            fields_[i].setSize(sz1);
            fields_[i].setLocation((sz1.width + sz2.width) * i, 0);

            add(fields_[i]);
        }

        // Chains the focus order so that transferFocus in filled moves from each box to the next.
        for (int i = 1; i < num; ++i) {
            fields_[i - 1].setNextFocusableComponent(fields_[i]);
        }
    }

    public SeparateField(int col, int num, FilledListener fl) {
        setOpaque(false);
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(null);

        Dimension sz = (new LimitedField(col + 1)).getPreferredSize();

        Dimension size = new Dimension(sz.width * num, sz.height);

        setPreferredSize(size);
        setMaximumSize(size);
        setMinimumSize(size);

        col_ = col;
        num_ = num;
        sep_ = "";
        filled_ = num;
        fl_ = fl;

        fields_ = new LimitedField[num];

        for (int i = 0; i < num; ++i) {
            fields_[i] = new LimitedField(col, this);
            fields_[i].setSize(sz);
            fields_[i].setLocation(i * sz.width, 0);

            add(Box.createGlue());
            add(fields_[i]);
        }
    }

    public SeparateField(int col, int num) {
        this(col, num, null);
    }

    public synchronized void filled(FilledEvent fe) {
        // The count drops on every call, but the outer listener fires only when it reaches zero
        // and only if one was given.
        filled_--;

        if (filled_ == 0 && fl_ != null) {
            fl_.filled(new FilledEvent(this));
        }

        Component comp = fe == null ? null : fe.getComponent();

        if (comp != null) {
            comp.transferFocus();
        }
    }

    public synchronized void unfilled(FilledEvent fe) {
        // Notifies only on the step away from zero, when a complete field becomes incomplete, and
        // then raises the count.
        if (filled_ == 0 && fl_ != null) {
            fl_.unfilled(new FilledEvent(this));
        }
        filled_++;
    }

    public boolean isFilled() {
        if (filled_ == 0)
            return true;
        else
            return false;
    }

    public String getFormattedText() {
        String retval = "";
        for (int i = 0; i < num_; ++i) {
            if (i != 0) {
                retval += sep_ + fields_[i].getText();
            } else {
                retval += fields_[i].getText();
            }
        }
        return retval;
    }

    public String getText() {
        String retval = "";
        for (int i = 0; i < num_; ++i) {
            retval += fields_[i].getText();
        }
        return retval;
    }

    public void setText(String str) {
        int n;

        // 区切り文字を除いてから各フィールドに振り分ける
        if (str == null) {
            return;
        }
        str = eliminate(str);

        int len = str.length();
        if (len == 0) {
            return;
        }

        // n is the index of the last box to receive text. With col_ 4 and num_ 3, ten characters
        // give n 2, so the boxes get 4, 4 and 2 characters. Eight characters give n 1 after the
        // exact-multiple adjustment, which means two full boxes. Any text beyond num_ boxes goes
        // entirely to the last one.
        n = len / col_;
        if (len % col_ == 0) {
            n--;
        }
        if (n > num_ - 1) {
            n = num_ - 1;
        }

        for (int i = 0; i < n; ++i) {
            fields_[i].setText(str.substring(i * col_, (i + 1) * col_));
        }

        fields_[n].setText(str.substring(n * col_));
    }

    private String eliminate(String str) {
        String retval = "";

        for (int i = 0; i < str.length(); ++i) {
            // Drops every character that appears anywhere in sep_, so a separator of " - " removes
            // both spaces and hyphens.
            if (sep_.indexOf(str.charAt(i)) < 0) {
                retval += str.charAt(i);
            }
        }
        return retval;
    }

    public void clear() {
        for (int i = 0; i < num_; ++i) {
            fields_[i].setText("");
        }
    }

    public void setEditable(boolean b) {
        for (int i = 0; i < num_; ++i) {
            fields_[i].setEditable(b);
            if (b) {
                // Editable boxes are white and read-only ones gray.
                fields_[i].setBackground(Color.white);
            } else {
                fields_[i].setBackground(Color.gray);
            }
        }
    }
}
