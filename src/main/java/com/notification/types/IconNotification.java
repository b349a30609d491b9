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
    // Title and subtitle move into a nested panel so they stack to the right of the icon.
    removeComponent(m_titleLabel);
    removeComponent(m_subtitleArea);
    JPanel tmp = new JPanel(new BorderLayout());
    tmp.add(m_titleLabel, "North");
    tmp.add(m_subtitleArea, "Center");
    // The 10-pixel left inset equals ICON_PADDING and separates the text from the icon.
    tmp.setBorder(new EmptyBorder(0, 10, 0, 0));
    
    addComponent(m_iconLabel, "West");
    addComponent(tmp, "Center");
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
