/*
 * Builds a Swing panel holding one titled combo box for choosing the base character, reading the
 * initial choice from the shared OptionParameters and writing each new choice straight back to it.
 * The combo shows the localized labels in supportedChar, while the stored value comes from charDir
 * at the same index.
 */
package lorvovik;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import util.Resources;

/**
 *<pre>
 *
 * This class manages the default character type.
 *
 *</pre>
 */

class CharacterSettingPanel extends JPanel {

    String[] supportedChar = {Resources.t.getString("char_human_male"),
                              Resources.t.getString("char_human_finemale"),
                              Resources.t.getString("char_human_middleagingfemale"),
                              Resources.t.getString("char_human_finefemale"),
                              Resources.t.getString("char_human_skelton"),
                              Resources.t.getString("char_human_girl"),
                              Resources.t.getString("char_human_kei")};

    /**
     * Must stay parallel to supportedChar: picking the sixth label stores "human(female)".
     */
    String[] charDir = {"human(male)", "human(finemale)", "human(middleagingfemale)","human(finefemale)", "human(skelton)", "human(female)", "human(kei)"};

    GridLayout gridLayout1 = new GridLayout();
    TitledBorder titledBorder1;
    TitledBorder titledBorder2;
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2= new JPanel();
    JLabel defaultCharLabel = new JLabel(Resources.t.getString("label_default_char"));
    /**
     * Built during field initialization, before the constructor sets params.
     */
    JComboBox defaultChar = new JComboBox(supportedChar);
    OptionParameters params;

    /**
     * constructor.
     */
    public CharacterSettingPanel(OptionParameters params) {
        this.params = params;
        try {
            // Any failure is only printed, so the panel may be left partly built.
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initalize the panel
     */
    private void jbInit() throws Exception  {

        // Only jPanel1 is added, so it fills the top quarter of the grid.
        gridLayout1.setRows(4);
        gridLayout1.setColumns(1);
        this.setLayout(gridLayout1);

        String dc = params.getBaseCharacter();
        // Falls back to the first entry when the stored value matches no directory name.
        defaultChar.setSelectedIndex(0);
        for(int i=0;i<charDir.length;i++) if(charDir[i].equals(dc)) defaultChar.setSelectedIndex(i);
        // The listener is registered after the initial selection, so restoring the saved choice
        // does not write it back to params.
        defaultChar.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // select kind of character
                    params.setBaseCharacter(charDir[defaultChar.getSelectedIndex()]);
                }
            });

        this.add(jPanel1, null);

        titledBorder1
            = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
                                                                new Color(148, 145, 140)),
                               Resources.t.getString("label_default_char"));
        jPanel1.setBorder(titledBorder1);

        jPanel1.add(defaultChar, null);
    }
}
