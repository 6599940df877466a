/*
 * Runs the plug-in end to end through the host's Swing window and the JavaFX browser it embeds,
 * against the HTTPS server that CRSRulesTest.startCRS starts. The tests run in method-name order,
 * job1 to job7, and later jobs rely on the state earlier ones leave behind: the stored CRS URL,
 * the current WebEngine in page, and the download of valid.log that job6 starts and job7 waits on.
 * startHost prepares everything before the first job: it starts the server, locks the browser's
 * default user-data dir, starts the host with its output captured, and adds two extra artifacts.
 * The edt and fx helpers run code on the Swing and JavaFX threads, await polls for up to 30
 * seconds, and dialog, find and text walk the window tree to reach components by title, type and
 * label.
 */
package com.lanmeno.gcla.crs.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.api.GCLAConfig;
import gcla.ui.MainFrame;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openide.util.Lookup;

/**
 * The jobs as a user runs them, in order, on one host stand-in that finds the plug-in through its
 * service registrations, against the CRS stand-in.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class CRSJobsTest {

  /**
   * Base URL of the server, ending in "/"; job4 expects exactly this value to be stored as CRSURL.
   */
  static String crs;
  /**
   * Everything MainFrame.main printed during startHost; job2 looks for the plug-in's version in
   * it.
   */
  static String hostOutput;
  /**
   * The browser the jobs script. job4 sets it, and job5 replaces it with the browser a second
   * Browse CRS opens, so click() in job6 and job7 works only after job5 has run.
   */
  static WebEngine page;
  /**
   * Held for the whole run and never released, so the browser cannot use .crs-ud/default; job5
   * checks that a wvud copy is made instead.
   */
  static FileLock otherHost;
  /**
   * Opened only inside job6; until then, the server holds back its answer to held.log's check.
   */
  static CountDownLatch checked = new CountDownLatch(1);

  @BeforeAll
  static void startHost() throws Exception {
    // startCRS also points gcla.config.dir at a fresh temp dir, so every GCLAConfig path below,
    // and the host's jar search, resolve inside it.
    crs = CRSRulesTest.startCRS();
    // Another host on this config dir holds the browser's default user data.
    File userData = new File(GCLAConfig.getConfigDir(), ".crs-ud/default");
    userData.mkdirs();
    otherHost = FileChannel.open(new File(userData, ".lock").toPath(), StandardOpenOption.CREATE,
        StandardOpenOption.WRITE).lock();
    // The new config dir holds no jars, so the host's URLClassLoader adds nothing and finds the
    // plug-in's services through its parent, the test class path.
    hostOutput = stdout(() -> MainFrame.main(new String[0]));
    // Copies of valid.log: held.log's check answers once checked opens and its download never does;
    // cut.log's download breaks off after 1000 bytes.
    serve("held.log", checked, new CountDownLatch(1), Integer.MAX_VALUE);
    serve("cut.log", new CountDownLatch(0), new CountDownLatch(0), 1000);
  }

  @Test
  void job1PrintsVersionAndInstallHint() throws Exception {
    // CRSPlugin.main runs on its own, outside the host, and prints the version and the jar's
    // destination inside the config dir.
    String out = stdout(() -> CRSPlugin.main(new String[0]));
    assertTrue(out.contains(Version.VERSION), out);
    assertTrue(out.contains("copy to " + GCLAConfig.getConfigDir() + "/CRSPlugin.jar"), out);
  }

  @Test
  void job2HostShowsVersionAndBrowseCRSAtIndex3() throws Exception {
    assertTrue(hostOutput.contains(Version.VERSION), hostOutput);
    // The host's File menu holds Open..., Close, a separator and Exit at indexes 0 to 3, so an
    // entry inserted at 3 lands after the separator and pushes Exit to 4.
    JMenuItem item = edt(() -> MainFrame.get().getJMenuBar().getMenu(0).getItem(3));
    assertEquals("Browse CRS...", item.getText());
    assertEquals("Browse and Open GCLog from CRS", item.getToolTipText());
  }

  @Test
  void job3WithoutJavaFXShowsTheDownloadLink() throws Exception {
    // The loader sees only the plug-in's and Lookup's code locations, over the platform loader, so
    // nothing from the test class path is visible; MainFrame has to come from one of those two
    // locations.
    URL[] classes = {CRSPlugin.class.getProtectionDomain().getCodeSource().getLocation(),
        Lookup.class.getProtectionDomain().getCodeSource().getLocation()};
    try (URLClassLoader noFX = new URLClassLoader(classes, ClassLoader.getPlatformClassLoader())) {
      // This loads a second, separate copy of the host with its own static frame, distinct from
      // the one MainFrame.get() returns in the other jobs.
      Class<?> host = noFX.loadClass(MainFrame.class.getName());
      host.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
      JFrame frame = (JFrame) host.getMethod("get").invoke(null);
      // invokeLater leaves this thread free to poll for the error; a modal dialog opened by the
      // click would keep invokeAndWait from returning until the dialog closed.
      SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(3).doClick());
      JDialog error = dialog("Error");
      String text = text(error);
      assertTrue(text.contains("requires JavaFX") && text.contains("zulu-community?package=jre-fx"), text);
      // Disposing both leaves only the main host's windows visible for the title searches in later
      // jobs.
      SwingUtilities.invokeAndWait(() -> {
        error.dispose();
        frame.dispose();
      });
    }
  }

  @Test
  void job4ConfigDialogStoresTheURLWithoutItsQuery() throws Exception {
    browseCRS();
    JDialog dialog = dialog("CRS Access Configuration");
    // A JTextField is not a button, so the empty text is not compared and the first text field in
    // tree order is returned.
    JTextField field = find(dialog, JTextField.class, "");
    AbstractButton ok = find(dialog, AbstractButton.class, "OK");
    // OK stays disabled for an empty field and for text that is not a URL; isEnabled is read on
    // the Swing thread.
    assertFalse(edt(ok::isEnabled));
    SwingUtilities.invokeAndWait(() -> field.setText("no url"));
    assertFalse(edt(ok::isEnabled));
    SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, "Cancel").doClick());
    // The config is read only after the dialog has closed, so a store triggered by Cancel would
    // have had time to happen.
    await(() -> !dialog.isVisible());
    assertNull(GCLAConfig.getProperty("CRSURL"));

    browseCRS();
    JDialog again = dialog("CRS Access Configuration");
    SwingUtilities.invokeAndWait(() -> {
      // The query "?x=1" is added to check that it is dropped: the stored value has to equal crs
      // exactly.
      find(again, JTextField.class, "").setText(crs + "?x=1");
      find(again, AbstractButton.class, "OK").doClick();
    });
    // await is needed because the store may happen after doClick returns.
    assertEquals(crs, await(() -> GCLAConfig.getProperty("CRSURL")));
    // With null as previous, any browser that has loaded and installed the link callback is
    // accepted.
    page = loadedPage(null);
    // The browser opens the stored URL with the fixed query
    // artifact=gc_log&runtime=zing&artifactAction=open appended.
    assertEquals(crs + "?artifact=gc_log&runtime=zing&artifactAction=open", fx(page::getLocation));
  }

  @Test
  void job5BrowserShowsThePageInACopyOfTheUserDataInUse() throws Exception {
    browseCRS(); // the stored URL skips the dialog
    // Passing the old engine makes loadedPage wait for the browser this second Browse CRS opens,
    // not the one job4 left.
    page = loadedPage(page);
    // The server's root page lists every file in the artifact folder, so valid.log appears in the
    // body text.
    assertTrue(fx(() -> (String) page.executeScript("document.body.textContent")).contains("valid.log"));
    File userData = new File(GCLAConfig.getConfigDir(), ".crs-ud");
    // The default dir is locked by otherHost, so the browser works on a copy in .crs-ud whose name
    // starts with wvud.
    assertTrue(Arrays.stream(userData.list()).anyMatch(name -> name.startsWith("wvud")));

    // fx waits until the script has run, so the page's console line reaches System.out while
    // stdout still captures it.
    String console = stdout(() -> fx(() -> page.executeScript("console.log('from the page')")));
    assertTrue(console.contains("from the page"), console);
    fx(() -> page.executeScript("alert('page alert')"));
    // The page's alert is shown as a Swing dialog titled Alert, whose label carries the message.
    JDialog alert = dialog("Alert");
    assertTrue(text(alert).contains("page alert"));
    SwingUtilities.invokeAndWait(() -> alert.dispose());
  }

  @Test
  void job6ValidationShowsTheReasonOrCachesTheHead() throws Exception {
    List<JDialog> closed = new CopyOnWriteArrayList<>();
    // The listener records every dialog that closes, so one that opens and closes between two
    // polls is still seen.
    Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
      if (event.getID() == WindowEvent.WINDOW_CLOSED && event.getSource() instanceof JDialog) {
        closed.add((JDialog) event.getSource());
      }
    }, AWTEvent.WINDOW_EVENT_MASK);
    // For plain.txt, the validation dialog shows the reason and stays open until Cancel is
    // pressed.
    click("plain.txt");
    JDialog validation = dialog("GCLog Validation");
    await(() -> text(validation).contains("Artifact is not a Zing GC Log File"));
    SwingUtilities.invokeAndWait(() -> find(validation, AbstractButton.class, "Cancel").doClick());
    await(() -> !validation.isVisible());

    click("valid.log");
    // For valid.log, a validation dialog other than plain.txt's closes by itself once the check
    // passes.
    await(() -> closed.stream().anyMatch(d -> d != validation && d.getTitle().equals("GCLog Validation")));
    byte[] artifact = Files.readAllBytes(CRSRulesTest.artifacts.resolve("valid.log"));
    byte[] cached = Files.readAllBytes(CRSCache.getCachedPath("valid.log"));
    // Only the first 4096 bytes are compared, because the download that follows the check may
    // already be writing more into the cached file.
    assertArrayEquals(Arrays.copyOf(artifact, 4096), Arrays.copyOf(cached, 4096));

    // Cancel pressed while the check still reads: no download starts when the check then passes.
    click("held.log");
    JDialog held = dialog("GCLog Validation");
    // The whole block runs on the Swing thread and keeps it busy, so every Swing event the plug-in
    // posts in the meantime queues behind the Cancel click.
    edt(() -> {
      // The check passes while the Swing thread is busy, so its result comes after the Cancel.
      checked.countDown();
      // The cached path for held.log exists once the check has written the head, which means the
      // check has passed.
      await(() -> CRSCache.getCachedPath("held.log"));
      // The pause gives the check's result time to be posted to the Swing queue, behind this task.
      Thread.sleep(500);
      find(held, AbstractButton.class, "Cancel").doClick();
      return null;
    });
    // The empty task runs only after the events queued before it, including the check's result.
    edt(() -> null); // after the check's result
    assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w.isVisible() && w instanceof JDialog
        && ((JDialog) w).getTitle().startsWith("Downloading")));
  }

  @Test
  void job7DownloadsAndOpensTheWholeArtifactAgainAndAgain() throws Exception {
    byte[] artifact = Files.readAllBytes(CRSRulesTest.artifacts.resolve("valid.log"));
    // OpenFile sets the title to "GCLA - " plus the opened path, so this title means the cached
    // valid.log was opened.
    String title = "GCLA - " + CRSCache.getCachedPath("valid.log");
    // The first pass does not click: it waits on the download job6 started for valid.log. The
    // second pass clicks again to download and open it anew.
    for (int open = 0; open < 2; open++) {
      if (open > 0) {
        // Resetting the title makes the await below succeed only after the new open has set it
        // again.
        SwingUtilities.invokeAndWait(() -> MainFrame.get().setTitle("GCLA"));
        click("valid.log");
      }
      await(() -> edt(() -> MainFrame.get().getTitle()).equals(title));
      // Here the whole artifact has to be in the cache, not just its 4096-byte head.
      assertArrayEquals(artifact, Files.readAllBytes(CRSCache.getCachedPath("valid.log")));
    }

    // A download that breaks off is reported and not opened.
    click("cut.log");
    // cut.log's answer announces the full length but carries only 1000 bytes, so the download
    // fails.
    JDialog error = dialog("GCLog Download");
    assertTrue(text(error).contains("Download failed"), text(error));
    SwingUtilities.invokeAndWait(error::dispose);
    // The title still names valid.log, so cut.log was not opened.
    assertEquals(title, edt(() -> MainFrame.get().getTitle()));
  }

  /**
   * Serves a copy of valid.log as name: the check's head once head opens, then the first `sent`
   * bytes of the rest once rest opens.
   */
  private static void serve(String name, CountDownLatch head, CountDownLatch rest, int sent) throws Exception {
    // The copy lies in the server's folder, so its root page lists the new name with a link that
    // click() can find.
    byte[] log = Files.readAllBytes(Files.copy(CRSRulesTest.artifacts.resolve("valid.log"),
        CRSRulesTest.artifacts.resolve(name)));
    // HttpServer picks the context with the longest matching path, so "/name" takes these requests
    // instead of CRSServer's "/" context.
    CRSRulesTest.server.createContext("/" + name, exchange -> {
      try (exchange) {
        // The check is told apart from the download by a Range of exactly "bytes=0-4096". The
        // latch wait gives up after 30 seconds and then answers anyway, so held.log's download
        // would be served after that wait.
        boolean check = exchange.getRequestHeaders().getFirst("Range").equals("bytes=0-4096");
        (check ? head : rest).await(30, TimeUnit.SECONDS);
        // The check answers bytes 0 to 4096, which is 4097 bytes. The download always answers from
        // byte 4095 to the end, whatever range it asked for.
        int start = check ? 0 : 4095;
        int length = check ? 4097 : log.length - start;
        exchange.sendResponseHeaders(206, length);
        // For a log of L bytes, the download announces L - 4095 bytes but writes min(L - 4095,
        // sent); cut.log's 1000 falls short of that, while Integer.MAX_VALUE sends it all.
        exchange.getResponseBody().write(log, start, check ? length : Math.min(length, sent));
      } catch (InterruptedException ex) {
        // The handler may throw only IOException, so an interrupted wait is wrapped in one.
        throw new IOException(ex);
      }
    });
  }

  private static void browseCRS() {
    // invokeLater because the click may open the configuration dialog; callers then poll with
    // dialog() or loadedPage.
    SwingUtilities.invokeLater(() -> MainFrame.get().getJMenuBar().getMenu(0).getItem(3).doClick());
  }

  /**
   * Clicks the page's link to the artifact, as a user does.
   */
  private static void click(String artifact) throws Exception {
    // The script clicks the first link whose text equals the name; the server's onclick passes the
    // artifact's URL to window.copyLinkCallback.process.
    fx(() -> page.executeScript("Array.from(document.links).find(a => a.textContent == '" + artifact
        + "').click()"));
  }

  /**
   * Waits for a browser other than previous in the main window, with its page loaded and the link
   * callback installed.
   */
  private static WebEngine loadedPage(WebEngine previous) throws Exception {
    WebEngine engine = await(() -> {
      Container content = edt(() -> MainFrame.get().getContentPane());
      // null keeps await polling while the content pane is not a CRSBrowser or its JFXPanel has no
      // scene yet.
      if (!(content instanceof CRSBrowser) || ((JFXPanel) content.getComponent(0)).getScene() == null) {
        return null;
      }
      // The browser's scene has a WebView at its root, and that WebView's engine is the page the
      // jobs script.
      WebEngine shown = ((WebView) ((JFXPanel) content.getComponent(0)).getScene().getRoot()).getEngine();
      // The previous engine counts as not found, so this waits until a new browser replaces it.
      return shown != previous ? shown : null;
    });
    // Links only work once window.copyLinkCallback is defined, so this waits for that as well as
    // for the load to succeed.
    await(() -> fx(() -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED
        && !(Boolean) engine.executeScript("window.copyLinkCallback === undefined")));
    return engine;
  }

  private static JDialog dialog(String title) throws Exception {
    // Only a visible JDialog with exactly this title counts, so disposed or hidden dialogs with
    // the same title from earlier steps are skipped.
    return await(() -> Arrays.stream(Window.getWindows())
        .filter(w -> w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle()))
        .map(w -> (JDialog) w).findFirst().orElse(null));
  }

  private static String text(Component component) {
    // Only JLabel text is collected, one label per line, in depth-first order; other components
    // add nothing.
    StringBuilder text = new StringBuilder(component instanceof JLabel ? ((JLabel) component).getText() + "\n" : "");
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        text.append(text(child));
      }
    }
    return text.toString();
  }

  private static <T extends Component> T find(Component component, Class<T> type, String text) {
    // The text is compared only for buttons. The component itself is tried before its children,
    // and null means there is no match in the tree.
    if (type.isInstance(component) && (!(component instanceof AbstractButton)
        || text.equals(((AbstractButton) component).getText()))) {
      return type.cast(component);
    }
    for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
      T found = find(child, type, text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static <T> T edt(Callable<T> task) throws Exception {
    return on(SwingUtilities::invokeLater, task);
  }

  private static <T> T fx(Callable<T> task) throws Exception {
    return on(Platform::runLater, task);
  }

  /**
   * Runs the task on the UI thread that thread hands it to, and returns its result.
   */
  private static <T> T on(Executor thread, Callable<T> task) throws Exception {
    // The future carries either the task's result or its exception back to the waiting caller.
    CompletableFuture<T> result = new CompletableFuture<>();
    thread.execute(() -> {
      try {
        result.complete(task.call());
      } catch (Exception ex) {
        result.completeExceptionally(ex);
      }
    });
    // Errors thrown by the task arrive wrapped in an ExecutionException. Calling on() from the
    // very thread it targets would queue the task behind the waiting caller, and get would time
    // out after 30 seconds.
    return result.get(30, TimeUnit.SECONDS);
  }

  /**
   * Polls until the condition gives neither null nor false, for 30 seconds at most.
   */
  private static <T> T await(Callable<T> condition) throws Exception {
    // The condition is tried at least every 50 ms; an exception it throws ends the wait at once
    // rather than being retried.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      T value = condition.call();
      // Any non-null value other than Boolean.FALSE is a result, for example the Path that
      // CRSCache.getCachedPath returns once the file exists.
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
    }
    throw new AssertionError("timed out");
  }

  /**
   * Works like Runnable but may throw checked exceptions, so MainFrame.main and CRSPlugin.main can
   * be passed directly.
   */
  interface Task {

    void run() throws Exception;
  }

  private static String stdout(Task task) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // System.out is global, so output from any thread during the task is captured too, including
    // the JavaFX thread's.
    System.setOut(new PrintStream(captured, true));
    try {
      task.run();
    } finally {
      // Restoring in finally keeps later output on the console even if the task throws.
      System.setOut(out);
    }
    return captured.toString();
  }
}
