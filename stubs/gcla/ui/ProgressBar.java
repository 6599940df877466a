// Stand-in for the host program's progress window: a bar and a Cancel button that cancels its model.
package gcla.ui;

import gcla.util.ProgressModel;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

public final class ProgressBar {

  private final ProgressModel model = new ProgressModel();
  private final JDialog dialog;

  private ProgressBar(String title) {
    dialog = new JDialog(MainFrame.get(), title);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> model.cancel());
    dialog.add(new JProgressBar(model), BorderLayout.CENTER);
    dialog.add(cancel, BorderLayout.EAST);
    dialog.pack();
    dialog.setLocationRelativeTo(MainFrame.get());
    dialog.setVisible(true);
  }

  public static ProgressBar create(String title) {
    return new ProgressBar(title);
  }

  public ProgressModel getProgressModel() {
    return model;
  }

  public void close() {
    dialog.dispose();
  }
}
