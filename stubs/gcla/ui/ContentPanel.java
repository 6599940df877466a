// Stand-in for the host program's panel shown as the main window's content.
package gcla.ui;

import javax.swing.JPanel;

import org.openide.util.Lookup;

public class ContentPanel extends JPanel {

  public ContentPanel(Lookup lookup) {
  }
}
