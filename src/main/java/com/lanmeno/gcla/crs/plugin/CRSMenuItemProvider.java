/*
 * Adds one "Browse CRS..." entry to the File menu. When chosen, it first checks for a JavaFX
 * runtime, then finds the server URL, and opens the embedded browser with links routed to
 * CRSLinkOpener. Without JavaFX it shows an error message with a download link instead. The URL
 * comes from the stored CRSURL property. If that is missing or unparsable, a modal dialog asks for
 * one. The query part is then dropped, a changed value is saved, and fixed query parameters are
 * appended.
 */
package com.lanmeno.gcla.crs.plugin;

import gcla.actions.spi.MenuEntriesProvider;
import gcla.api.GCLAConfig;
import gcla.ui.MainFrame;
import gcla.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class CRSMenuItemProvider implements MenuEntriesProvider {

  @Override
  public Collection<MenuEntry> getEntries() {
    JMenuItem menuItem = new JMenuItem();
    menuItem.setActionCommand("browse_crs");
    AbstractAction action = new AbstractAction("Browse CRS...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Deferred to a later event so the menu finishes its action before dialogs or the browser
        // open.
        SwingUtilities.invokeLater(() -> {
          if (CRSPlugin.isValidRuntime()) {
            String url = getCRSURL();
            if (url != null) {
              CRSBrowser.open(url, (link) -> CRSLinkOpener.openLink(link));
            }
          } else {
            Utilities.showMessageWithURL("Error",
                "CRS Plugin requires JavaFX Runtime.\nPlease re-run with FX-enabled java.\n"
                + "It could be downloaded from the",
                "Azul Download Page",
                "https://www.lanmeno.com/downloads/zulu-community?package=jre-fx",
                JOptionPane.ERROR_MESSAGE, null);
          }
        });
      }
    };
    menuItem.setAction(action);
    menuItem.setToolTipText("Browse and Open GCLog from CRS");
    return Collections.singleton(
        new SimpleMenuEntry("File", 3, menuItem));
  }

  /**
   * Returns null only when the user cancels or closes the dialog.
   */
  private String getCRSURL() {
    String crsurl = GCLAConfig.getProperty("CRSURL");
    String saved = crsurl;
    // Validity only means java.net.URL can parse the text; no connection is made.
    if (!isValidURL(crsurl)) {
      JButton ok = new JButton("OK");
      JButton cancel = new JButton("Cancel");
      JTextField input = new JTextField();
      input.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          validate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          validate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          validate();
        }

        private void validate() {
          ok.setEnabled(isValidURL(input.getText()));
        }
      });
      // The custom option buttons do not close the pane themselves. Setting the pane's value does,
      // because the dialog from createDialog closes when the value changes.
      ok.addActionListener((e) -> {
        getPane(e).setValue(ok);
      });
      cancel.addActionListener((e) -> {
        getPane(e).setValue(cancel);
      });
      // The field starts empty, so OK stays disabled until the document listener sees parsable
      // text.
      ok.setEnabled(false);
      input.setPreferredSize(new Dimension(400, input.getPreferredSize().height));
      Utilities.fixCopyPasteActionHotKeys(input);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(new JLabel("Enter URL to access CRS Artifacts:"), BorderLayout.NORTH);
      panel.add(input, BorderLayout.SOUTH);
      JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE,
          JOptionPane.OK_CANCEL_OPTION, null,
          new Object[]{ok, cancel},
          ok);
      JDialog dialog = pane.createDialog(MainFrame.get(), "CRS Access Configuration");
      // The dialog is modal, so this blocks until a button sets the value or the window is closed.
      dialog.setVisible(true);
      dialog.dispose();
      // Closing the window leaves a value other than ok, so it counts as cancel.
      if (pane.getValue() != ok) {
        return null; // Canceled
      }
      crsurl = input.getText();
    }
    // Drop any query part from the entered URL
    int idx = crsurl.indexOf('?');
    if (idx > 0) {
      crsurl = crsurl.substring(0, idx);
    }
    // When no property was stored, saved is null, so the first entered URL is always written.
    if (!crsurl.equals(saved)) {
      GCLAConfig.setProperty("CRSURL", crsurl);
    }
    return crsurl + "?artifact=gc_log&runtime=zing&artifactAction=open";
  }

  private static JOptionPane getPane(ActionEvent e) {
    // Walks up from the clicked button to the JOptionPane that contains it.
    return (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, (Component) e.getSource());
  }

  private boolean isValidURL(String crsurl) {
    if (crsurl == null || crsurl.isEmpty()) {
      return false;
    }
    URL url = null;
    try {
      url = new URL(crsurl);
    } catch (MalformedURLException e) {
    }
    return url != null;
  }
}
