// Stand-in for the host program's stream that reports the share of length read to a progress model.
package gcla.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.swing.SwingUtilities;

public final class ProgressMonitorInputStream extends FilterInputStream {

  private final ProgressModel model;
  private final long length;
  private long count;

  public ProgressMonitorInputStream(ProgressModel model, InputStream in, long length) {
    super(in);
    this.model = model;
    this.length = length;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  /**
   * Throws InterruptedIOException once the model is canceled.
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (model.isCanceled()) {
      throw new InterruptedIOException("Canceled");
    }
    int n = super.read(b, off, len);
    if (n > 0 && length > 0) {
      count += n;
      int percent = (int) (count * 100 / length);
      SwingUtilities.invokeLater(() -> model.setValue(percent));
    }
    return n;
  }
}
