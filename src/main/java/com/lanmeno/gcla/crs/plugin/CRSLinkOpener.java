package com.lanmeno.gcla.crs.plugin;

import gcla.ui.MainFrame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class CRSLinkOpener {

    /**
     * Blocks the caller in a modal dialog until validation succeeds or the user cancels. An
     * invalid result keeps the dialog open and shows the reason.
     */
    static void openLink(String link) {

        // start validation
        final CRSValidationSupport validationSupport = new CRSValidationSupport();

        final JOptionPane pane = new JOptionPane("Validating selected GCLog file ...", JOptionPane.INFORMATION_MESSAGE);

        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> pane.setValue(cancelButton));

        pane.setOptions(new Object[]{cancelButton});
        pane.setInitialValue(cancelButton);

        final JDialog dialog = pane.createDialog(MainFrame.get(), "GCLog Validation");
        dialog.setModal(true);

        // this method may occur not on Swing thread, so we need to execute the whole
        // thing in the app thread.
        validationSupport.addChangeListener((e) -> SwingUtilities.invokeLater(() -> {
            final CRSValidationSupport.ValidationStatus status = validationSupport.getStatus();
            // The pane holds no value until Cancel, the window's close button or a result sets one,
            // so a check that passes after the user canceled starts no download.
            if (status.state == CRSValidationSupport.State.VALID
                    && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                new DownloadWorker(status.url).execute();
                // Setting any value closes the modal dialog and lets setVisible return.
                pane.setValue("OK");
            } else if (status.state == CRSValidationSupport.State.INVALID) {
                pane.setMessageType(JOptionPane.ERROR_MESSAGE);
                pane.setMessage("Validation failed:\n" + status.reason);
                // Resized so the longer error message fits.
                dialog.pack();
            }
        }));
        // Started before setVisible, because the modal dialog blocks this thread until it closes.
        // The listener is added first so no status change is missed.
        validationSupport.startValidation(CRSURL.from(link));
        dialog.setVisible(true);
        dialog.dispose();
        validationSupport.shutdown();
    }
}
