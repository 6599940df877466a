/*
 * Checks in the background whether a URL points to a suitable GC log, by fetching its first
 * MINIMAL_SIZE bytes on a single worker thread. Each result is published as a ValidationStatus,
 * and registered change listeners are notified. Starting a new check cancels the running one and
 * reports VALIDATING at once. A head that passes is stored through CRSCache.revalidate before
 * VALID is reported. Later statuses are set from the worker thread, so listeners are called there.
 */
package com.lanmeno.gcla.crs.plugin;

import gcla.util.jfreechart.ChangeSupport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.event.ChangeListener;

final class CRSValidationSupport {

  public static enum State {
    VALID, INVALID, VALIDATING
  }

  public final static class ValidationStatus {

    public final CRSURL url;
    public final String reason;
    public final State state;
    public final GCLogHead head;

    public ValidationStatus(CRSURL url, String reason, State state, GCLogHead head) {
      this.url = url;
      this.reason = reason;
      this.state = state;
      this.head = head;
    }
  }

  private final ExecutorService exec = Executors.newSingleThreadExecutor();
  private final ChangeSupport cs = new ChangeSupport(this);
  /**
   * Starts INVALID with no URL, the same state as startValidation(null).
   */
  private ValidationStatus status = new ValidationStatus(null, null, State.INVALID, null);
  private Future<?> validationTask;

  public void addChangeListener(ChangeListener changeListener) {
    cs.addChangeListener(changeListener);
  }

  /**
   * A new status fires a change; one equal to the current status is dropped without notifying.
   */
  private void setStatus(ValidationStatus status) {
    if (this.status.equals(status)) {
      return;
    }
    this.status = status;
    cs.fireChange();
  }

  public ValidationStatus getStatus() {
    return status;
  }

  public void shutdown() {
    // Interrupts a running check; tasks submitted after this are rejected by the executor.
    exec.shutdownNow();
  }

  public void startValidation(CRSURL crsurl) {
    if (validationTask != null) {
      // cancel(true) interrupts the worker, which the read loop checks between reads.
      validationTask.cancel(true);
      this.validationTask = null;
    }
    if (crsurl == null) {
      setStatus(new ValidationStatus(null, null, State.INVALID, null));
    } else {
      setStatus(new ValidationStatus(crsurl, "Validating ...", State.VALIDATING, null));
      this.validationTask = exec.submit(new ValidationTask(crsurl));
    }
  }

  private class ValidationTask implements Runnable {

    private final CRSURL url;

    private ValidationTask(CRSURL url) {
      this.url = url;
    }

    @Override
    public void run() {
      try {
        HttpURLConnection con = (HttpURLConnection) url.getURL().openConnection();
        con.setRequestMethod("GET");
        // Range ends are inclusive, so a MINIMAL_SIZE of 4096 requests 4097 bytes; only the first
        // 4096 are read.
        con.setRequestProperty("Range", "bytes=0-" + GCLogHead.MINIMAL_SIZE);
        byte[] head = new byte[GCLogHead.MINIMAL_SIZE];
        int off = 0;
        int remainder = head.length;
        try {
          try ( InputStream is = con.getInputStream()) {
            // A cancel interrupts the loop, leaving remainder above zero, so the result is reported
            // as INVALID.
            while (remainder > 0 && !Thread.interrupted()) {
              int n = is.read(head, off, remainder);
              if (n < 0) {
                break;
              }
              remainder -= n;
              off += n;
            }
          }
        } finally {
          con.disconnect();
        }
        // The head must fill the whole buffer and, decoded with the default charset, contain a
        // fixed marker string.
        if (remainder > 0 || !new String(head).contains("GenPauseless GC")) {
          setStatus(new ValidationStatus(url, "Artifact is not a Zing GC Log File", State.INVALID, null));
        } else {
          // Cached before VALID is set, so a listener reacting to VALID finds the head on disk.
          CRSCache.revalidate(url.getArtifactID(), head);
          setStatus(new ValidationStatus(url, "", State.VALID, GCLogHead.from(head)));
        }
      } catch (FileNotFoundException ex) {
        setStatus(new ValidationStatus(url, "Error: Selected artifact doesn't exist", State.INVALID, null));
      } catch (IOException ex) {
        setStatus(new ValidationStatus(url, "Error: " + ex.getMessage(), State.INVALID, null));
      }
    }
  }
}
