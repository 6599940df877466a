package com.lanmeno.gcla.crs.plugin;

import gcla.actions.OpenFile;
import gcla.ui.MainFrame;
import gcla.ui.ProgressBar;
import gcla.util.ProgressModel;
import gcla.util.ProgressMonitorInputStream;

import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Downloads the rest of an artifact after its cached head, writes it into the cached file from one
 * byte before its end, then opens that file.
 */
final class DownloadWorker extends SwingWorker<Void, Void> {

  private final CRSURL url;
  private final ProgressBar progressBar;
  private final ProgressModel progressModel;
  private final Path path;

  public DownloadWorker(CRSURL url) {
    this.url = url;
    this.path = CRSCache.getCachedPath(url.getArtifactID());
    progressBar = ProgressBar.create("Downloading ... ");
    progressModel = progressBar.getProgressModel();
  }

  @Override
  protected Void doInBackground() throws Exception {
    // The download resumes one byte before the end of the cache. A 4097-byte cached file gives
    // "bytes=4096-".
    long size = (path == null ? 1 : Files.size(path)) - 1;
    Path tmpFile = Files.createTempFile("gcla", "tmp");
    HttpURLConnection con = (HttpURLConnection) url.getURL().openConnection();
    con.setRequestMethod("GET");
    con.setRequestProperty("Range", "bytes=" + size + "-");
    try {
      try ( InputStream is = new ProgressMonitorInputStream(progressModel, con.getInputStream(), con.getContentLengthLong())) {
        // Staging through a temp file means the cached file is written only after the whole
        // response has arrived.
        long received = Files.copy(is, tmpFile, StandardCopyOption.REPLACE_EXISTING);
        // A connection that closes early ends the stream as if the response were whole.
        if (received < con.getContentLengthLong()) {
          throw new EOFException(received + " of " + con.getContentLengthLong() + " bytes received");
        }
        try ( FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE);
            FileChannel tmpChannel = FileChannel.open(tmpFile)) {
          channel.transferFrom(tmpChannel, size, Files.size(tmpFile));
        }
      }
    } finally {
      con.disconnect();
      // The temp file is removed whether or not the copy succeeded.
      Files.delete(tmpFile);
    }
    return null;
  }

  @Override
  protected void done() {
    progressBar.close();
    try {
      get();
    } catch (InterruptedException | ExecutionException ex) {
      // A canceled download fails too, with nothing to report.
      if (!progressModel.isCanceled()) {
        JOptionPane.showMessageDialog(MainFrame.get(), "Download failed:\n" + ex.getCause(),
            "GCLog Download", JOptionPane.ERROR_MESSAGE);
      }
      return;
    }
    // The file is opened only if the download completed and the user did not cancel the progress bar.
    if (!progressModel.isCanceled()) {
      OpenFile.getAction(path.toFile().getAbsolutePath(), MainFrame.get().getRootPane()).performAction();
    }
  }
}
