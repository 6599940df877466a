// Stand-in for the host program's Swing helpers.
package gcla.util;

import gcla.ui.MainFrame;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public final class Utilities {

  /**
   * Shows message followed by the link: linkText and url.
   */
  public static void showMessageWithURL(String title, String message, String linkText, String url,
      int messageType, Icon icon) {
    JLabel link = new JLabel("<html><a href=\"" + url + "\">" + linkText + "</a><br>" + url + "</html>");
    JOptionPane.showMessageDialog(MainFrame.get(), new Object[]{message, link}, title, messageType, icon);
  }

  /**
   * Binds copy, cut and paste to the platform's menu shortcut key.
   */
  public static void fixCopyPasteActionHotKeys(JTextField field) {
    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), DefaultEditorKit.copyAction);
    field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask), DefaultEditorKit.cutAction);
    field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), DefaultEditorKit.pasteAction);
  }
}
