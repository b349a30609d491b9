/*
 * Extends the text notification with an icon: the constructor takes the title and subtitle out of
 * the base layout and regroups them in a panel beside the icon.
 */
package com.notification.types;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class IconNotification extends TextNotification
{
  private JLabel m_iconLabel = new JLabel();
  public static final int ICON_PADDING = 10;
  
  public IconNotification()
  {
    // Removing first matters because a Swing component has only one parent.
    removeComponent(m_titleLabel);
    removeComponent(m_subtitleArea);
    JPanel textPanel = new JPanel(new BorderLayout());
    textPanel.add(m_titleLabel, "North");
    textPanel.add(m_subtitleArea, "Center");
    // The left inset separates the text from the icon.
    textPanel.setBorder(new EmptyBorder(0, ICON_PADDING, 0, 0));
    
    addComponent(m_iconLabel, "West");
    addComponent(textPanel, "Center");
  }
  
  public void setIcon(Icon icon)
  {
    m_iconLabel.setIcon(icon);
  }
  
  public Icon getIcon()
  {
    return m_iconLabel.getIcon();
  }
}
