// Stand-in for the host program's action that opens a GC log: it shows the file's name and text.
package gcla.actions;

import gcla.ui.ContentPanel;
import gcla.ui.MainFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.openide.util.Lookup;

public final class OpenFile {

  private final Path path;
  private final Component parent;

  private OpenFile(Path path, Component parent) {
    this.path = path;
    this.parent = parent;
  }

  public static OpenFile getAction(String path, Component parent) {
    return new OpenFile(Path.of(path), parent);
  }

  public void performAction() {
    try {
      JTextArea text = new JTextArea(new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1));
      text.setEditable(false);
      ContentPanel panel = new ContentPanel(Lookup.EMPTY);
      panel.setLayout(new BorderLayout());
      panel.add(new JScrollPane(text));
      MainFrame.get().setContentPanel(panel);
      MainFrame.get().setTitle("GCLA - " + path);
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(parent, ex.toString(), "Open", JOptionPane.ERROR_MESSAGE);
    }
  }
}
