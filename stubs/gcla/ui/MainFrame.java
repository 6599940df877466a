// Stand-in for the host program's main window, and its start: main() loads the plug-in jars found
// in the config dir, initializes their GCLAPlugin services, prints each version and inserts the
// items of their MenuEntriesProvider services into the menus.
package gcla.ui;

import gcla.actions.OpenFile;
import gcla.actions.spi.MenuEntriesProvider;
import gcla.api.GCLAConfig;
import gcla.plugin.spi.GCLAPlugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Objects;
import java.util.ServiceLoader;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.openide.util.Lookup;

public final class MainFrame extends JFrame {

  private static MainFrame frame;

  private MainFrame() {
    super("GCLA");
    JMenu file = new JMenu("File");
    file.add("Open...").addActionListener(e -> {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        OpenFile.getAction(chooser.getSelectedFile().getPath(), this).performAction();
      }
    });
    file.add("Close").addActionListener(e -> setContentPanel(new ContentPanel(Lookup.EMPTY)));
    file.addSeparator();
    file.add("Exit").addActionListener(e -> System.exit(0));
    setJMenuBar(new JMenuBar());
    getJMenuBar().add(file);
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setSize(1000, 700);
  }

  public static MainFrame get() {
    return frame;
  }

  public void setContentPanel(ContentPanel panel) {
    setContentPane(panel);
    revalidate();
    repaint();
  }

  private JMenu getMenu(String name) {
    for (int i = 0; i < getJMenuBar().getMenuCount(); i++) {
      if (getJMenuBar().getMenu(i).getText().equals(name)) {
        return getJMenuBar().getMenu(i);
      }
    }
    return getJMenuBar().add(new JMenu(name));
  }

  public static void main(String[] args) throws Exception {
    File[] jars = Objects.requireNonNullElse(
        GCLAConfig.getConfigDir().listFiles((dir, name) -> name.endsWith(".jar")), new File[0]);
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++) {
      urls[i] = jars[i].toURI().toURL();
    }
    ClassLoader loader = new URLClassLoader(urls, MainFrame.class.getClassLoader());
    SwingUtilities.invokeAndWait(() -> {
      frame = new MainFrame();
      for (GCLAPlugin plugin : ServiceLoader.load(GCLAPlugin.class, loader)) {
        plugin.initialize();
        System.out.println("Loaded plug-in: " + plugin.getVersion());
      }
      for (MenuEntriesProvider provider : ServiceLoader.load(MenuEntriesProvider.class, loader)) {
        for (MenuEntriesProvider.MenuEntry entry : provider.getEntries()) {
          frame.getMenu(entry.menu).insert(entry.item, entry.index);
        }
      }
      frame.setVisible(true);
    });
  }
}
