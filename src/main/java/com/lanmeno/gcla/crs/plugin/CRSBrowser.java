/*
 * Shows a web page inside the main window by hosting a JavaFX WebView in a Swing content panel,
 * and lets page scripts hand links back to Swing code. open builds the panel and installs it at
 * once. The WebView, engine and listeners are created later on the FX thread. After each
 * successful page load the engine's window object gets a copyLinkCallback member, whose process
 * call is moved to the Swing thread before reaching the caller's callback. If the shared user data
 * directory is already in use, its contents are copied into a fresh temporary directory and the
 * engine switches to that copy.
 */
package com.lanmeno.gcla.crs.plugin;

import com.sun.javafx.webkit.WebConsoleListener;

import gcla.api.GCLAConfig;
import gcla.ui.ContentPanel;
import gcla.ui.MainFrame;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.util.Lookup;

final class CRSBrowser extends ContentPanel {

  /**
   * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
   */
  private static final boolean CRS_BROWSER_VERBOSE = Boolean.getBoolean("CRSBrowserVerbose");

  static {
    // Keeps the FX runtime alive after its last window closes, so a later open can still queue
    // work with Platform.runLater.
    Platform.setImplicitExit(false);
    // Allows request headers that the JDK HTTP client otherwise refuses to set.
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
  }

  private CRSBrowser() {
    super(Lookup.EMPTY);
  }

  static void open(String url, ClickOnLinkCallback callback) {
    CRSBrowser browser = new CRSBrowser();
    browser.setLayout(new BorderLayout());
    JFXPanel fxContainer = new JFXPanel();
    browser.add(fxContainer, BorderLayout.CENTER);

    // The wrapper is created even when callback is null, but it is only installed into pages when
    // callback is non-null.
    final ClickOnLinkCallback cb = new ClickOnLinkCallbackImpl(callback, browser);
    final File userDir = new File(GCLAConfig.getConfigDir(), ".crs-ud");
    final File defaultUserDir = new File(userDir, "default");
    final Path userDirPath = defaultUserDir.toPath();
    Platform.runLater(() -> {
      WebView webView = new WebView();
      WebEngine engine = webView.getEngine();
      engine.setJavaScriptEnabled(true);
      engine.setUserDataDirectory(defaultUserDir);
      // The listener fires on every state change, so each new page that finishes loading gets the
      // member again.
      engine.getLoadWorker().stateProperty().addListener((value, oldState, newState) -> {
        if (callback != null && newState == Worker.State.SUCCEEDED) {
          engine.getDocument();
          Object window = engine.executeScript("window");
          try {
            // setMember is looked up reflectively on the returned object's runtime class, so no
            // JSObject type is referenced at compile time.
            Method m_setMember = //
                window.getClass().getDeclaredMethod("setMember", String.class, Object.class);
            m_setMember.setAccessible(true);
            m_setMember.invoke(window, "copyLinkCallback", cb);
          } catch (NoSuchMethodException | SecurityException | IllegalAccessException
              | IllegalArgumentException | InvocationTargetException ex) {
            Logger.getLogger(CRSBrowser.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
      });
      // The engine is pointed at the temporary directory before the copy starts. A copy failure,
      // such as a file that already exists in the target, is only logged.
      engine.setOnError(error -> {
        if ("USER_DATA_DIRECTORY_ALREADY_IN_USE".equals(
            error.getEventType().getName())) {
          // re-establish user data
          try {
            Path tmpdir = Files.createTempDirectory(userDir.toPath(), "wvud",
                permissionsOf(userDirPath));
            engine.setUserDataDirectory(tmpdir.toFile());
            Files.walkFileTree(userDirPath, new CopyToFilesVisitor(userDirPath, tmpdir));
          } catch (IOException ex) {
            Logger.getLogger(CRSBrowser.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
      });
      engine.setOnAlert(event -> {
        SwingUtilities.invokeLater(() -> {
          // An empty options array gives a dialog with no buttons; the event is consumed only
          // after the dialog closes.
          JOptionPane.showOptionDialog(MainFrame.get(),
              event.getData(), "Alert", JOptionPane.YES_NO_OPTION,
              JOptionPane.ERROR_MESSAGE, null,
              new Object[0], null);
          event.consume();
        });
      });
      if (CRS_BROWSER_VERBOSE) {
        // This replaces the process-wide console listener, not one tied to this view.
        WebConsoleListener.setDefaultListener((view, message, lineNumber, sourceId) -> {
          System.out.println(message + "[at " + lineNumber + "]");
        });
      }
      fxContainer.setScene(new Scene(webView));
      engine.load(url);
    });
    // Runs before the FX runnable has necessarily built the scene, so the panel may appear empty
    // at first.
    MainFrame.get().setContentPanel(browser);
  }

  /**
   * The permissions of path, to give a copy; none on a file system without POSIX permissions.
   */
  private static FileAttribute<?>[] permissionsOf(Path path) throws IOException {
    return path.getFileSystem().supportedFileAttributeViews().contains("posix")
        ? new FileAttribute<?>[]{PosixFilePermissions.asFileAttribute(Files.getPosixFilePermissions(path))}
        : new FileAttribute<?>[0];
  }

  /**
   * Mirrors the tree under from into to. For the root itself, relativize gives an empty path, so
   * its target is to, which already exists and is only marked for deletion.
   */
  private static class CopyToFilesVisitor extends SimpleFileVisitor<Path> {

    private final Path from;
    private final Path to;

    public CopyToFilesVisitor(Path from, Path to) {
      this.from = from;
      this.to = to;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
      Path trg = to.resolve(from.relativize(dir));
      if (!Files.exists(trg)) {
        Files.createDirectory(trg, permissionsOf(dir));
      }
      // deleteOnExit deletes in reverse registration order, so files registered after their
      // directories are removed first.
      trg.toFile().deleteOnExit();
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
      Path trg = to.resolve(from.relativize(file));
      // Without REPLACE_EXISTING an existing target throws, which stops the walk.
      Files.copy(file, trg);
      trg.toFile().deleteOnExit();
      return FileVisitResult.CONTINUE;
    }
  }

  /**
   * Called by page scripts through the copyLinkCallback member on the page's window.
   */
  public interface ClickOnLinkCallback {

    public void process(String link);
  }

  public final static class ClickOnLinkCallbackImpl implements ClickOnLinkCallback {

    private final ClickOnLinkCallback callback;

    private ClickOnLinkCallbackImpl(ClickOnLinkCallback callback, CRSBrowser browser) {
      this.callback = callback;
    }

    @Override
    public void process(String link) {
      // Script calls arrive on the FX thread, so the wrapped callback is moved to the Swing event
      // thread.
      SwingUtilities.invokeLater(() -> {
        callback.process(link);
      });
    }
  }
}
