/*
 * Static factory for transparent BoxLayout panels that share one 5-pixel empty border. A given
 * size is set as preferred, minimum and maximum size, so BoxLayout keeps the panel at exactly that
 * size; null leaves the sizes alone.
 */
package util;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class BoxPanelCreator {
  
  private final static EmptyBorder emptyBorder =
     new EmptyBorder(5,5,5,5);

  private BoxPanelCreator () {}
  
  public static JPanel create(int boxAxis, Dimension panelSize){
    JPanel newPanel = new JPanel();
    newPanel.setOpaque(false);
    newPanel.setBorder(emptyBorder);
    newPanel.setLayout(new BoxLayout(newPanel, boxAxis));
    if(panelSize!=null){
      newPanel.setPreferredSize(panelSize);
      newPanel.setMaximumSize(panelSize);
      newPanel.setMinimumSize(panelSize);
    }
    return newPanel;
  }
}
