/*
 * Test helpers shared by the lorvovik tests. frame() builds MainFrame on first use and returns
 * MainFrame.getInstance() afterwards. item() and find() locate Swing components by their resource
 * text, and answer() clicks modal dialogs from a background thread so that a blocking doClick can
 * return. Text lookups go through Resources.t, so frame() has to run first to set the text
 * resource language.
 */
package lorvovik;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import util.Resources;

/**
 * テスト用: MainFrameを(ライセンス確認の後ろで)ひとつだけつくり、メニューやダイアログを操作する。
 */
class Program {

    /** the program as MainFrame builds it, once per JVM */
    static MainFrame frame() {
        // The text language and the icon home are set before the constructor runs. The new frame
        // is not kept but read back through getInstance(), which only works if the constructor
        // registers it. This runs on the caller's thread, not the event thread.
        if (MainFrame.getInstance() == null) {
            Resources.setTextResource(Environment.lang);
            Environment.setLorvovikIconHome(Environment.LORVOVIK_HOME);
            new MainFrame();
        }
        return MainFrame.getInstance();
    }

    /** the menu item whose text is the bundle's text for key */
    static JMenuItem item(String key) {
        // Only the direct items of each top-level menu are searched, not items inside nested
        // submenus. getItem returns null for separators, which the null check skips.
        JMenuBar bar = frame().getJMenuBar();
        String text = Resources.t.getString(key);
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                JMenuItem item = menu.getItem(j);
                if (item != null && text.equals(item.getText())) return item;
            }
        }
        // An AssertionError makes the calling test fail with the missing key.
        throw new AssertionError("no menu item " + key);
    }

    /**
     * answers the next modal dialogs from another thread: a file chooser gets the next file,
     * any other dialog gets a click on the (last enabled) button with the next text
     */
    static Thread answer(final Object[] answers) {
        // Every 300 ms, for at most 20 s, all showing JDialogs are scanned and answers are used in
        // order. A File answer goes to a dialog that contains a JFileChooser; a String answer
        // clicks a button in a dialog without one. An answer whose kind does not fit the dialog
        // stays pending for the next pass. The work on the event thread is queued with
        // invokeLater, and the thread ends once all answers are used, after 20 s, or when
        // interrupted.
        Thread t = new Thread() {
            public void run() {
                int n = 0;
                long end = System.currentTimeMillis() + 20000;
                while (n < answers.length && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Window[] ws = Window.getWindows();
                    for (int i = 0; i < ws.length && n < answers.length; i++) {
                        if (!(ws[i] instanceof JDialog) || !ws[i].isShowing()) continue;
                        JDialog d = (JDialog) ws[i];
                        final JFileChooser fc = (JFileChooser) find(d.getContentPane(), JFileChooser.class, null);
                        if (fc != null && answers[n] instanceof File) {
                            final File f = (File) answers[n++];
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    fc.setSelectedFile(f);
                                    fc.approveSelection();
                                }
                            });
                        } else if (fc == null && answers[n] instanceof String) {
                            // A null button means the dialog has no enabled button with that text
                            // yet, so n stays put and the same answer is tried on a later pass.
                            final AbstractButton b = (AbstractButton) find(d.getContentPane(), AbstractButton.class, (String) answers[n]);
                            if (b != null) {
                                n++;
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        b.doClick();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /** the first component of the type; with a text, the last enabled button with that text */
    static Component find(Container c, Class type, String text) {
        // The search goes depth first. With a null text the loop stops at the first match,
        // including one found inside a child. With a text the loop goes on, and each later match
        // replaces the earlier one, so the last enabled button in tree order wins. Text matching
        // casts to AbstractButton, so text is only for button types.
        Component found = null;
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length && (found == null || text != null); i++) {
            if (type.isInstance(cs[i]) && (text == null || cs[i].isEnabled() && text.equals(((AbstractButton) cs[i]).getText()))) found = cs[i];
            else if (cs[i] instanceof Container) {
                Component f = find((Container) cs[i], type, text);
                if (f != null) found = f;
            }
        }
        return found;
    }
}
