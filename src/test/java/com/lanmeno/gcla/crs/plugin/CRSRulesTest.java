/*
 * Tests the plug-in's parts without the UI: CRSValidationSupport against served artifacts, CRSURL
 * parsing, GCLogHead extraction and CRSCache storage. startCRS is shared with CRSJobsTest: it
 * moves the config dir to a new temp dir, writes three artifacts and starts CRSServer on a free
 * port, and leaves artifacts and server in static fields that CRSJobsTest.serve adds to. validate
 * turns the asynchronous validation into one blocking call that returns its first final status.
 */
package com.lanmeno.gcla.crs.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.gcla.crs.plugin.CRSValidationSupport.State;
import com.lanmeno.gcla.crs.plugin.CRSValidationSupport.ValidationStatus;

import com.sun.net.httpserver.HttpsServer;

import crs.CRSServer;

import gcla.api.GCLAConfig;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CRSRulesTest {

  /**
   * HEAD is well under 4096 bytes, so short.log, which holds only HEAD, fails the check on length
   * alone.
   */
  static final String HEAD = "[ GC log ]\n[ java command: java -Xmx1g App ]\n[ Zing release: 21.0.1 ]\n"
      + "[ machine name: host1 ]\n[ start time  : 2026-12-01 ]\nGenPauseless GC started\n";
  static Path artifacts;
  static HttpsServer server;
  static String crs;

  /**
   * A fresh config dir, and the CRS stand-in serving valid.log (about 300 KB), short.log (the marker,
   * but under 4096 bytes) and plain.txt (no marker). Returns its base URL.
   */
  static String startCRS() throws Exception {
    // Each call points the config dir at a fresh temp dir before anything reads GCLAConfig, so the
    // cache and stored properties start empty.
    System.setProperty("gcla.config.dir", Files.createTempDirectory("gcla").toString());
    artifacts = Files.createTempDirectory("crs");
    StringBuilder log = new StringBuilder(HEAD);
    for (int i = 0; i < 15000; i++) {
      log.append(i).append(": GC pause ").append(i * 7 % 97).append(" ms\n");
    }
    Files.writeString(artifacts.resolve("valid.log"), log);
    Files.writeString(artifacts.resolve("short.log"), HEAD);
    // The text is 6000 bytes, above 4096 but without HEAD.
    Files.writeString(artifacts.resolve("plain.txt"), "hello\n".repeat(1000));
    // Port 0 lets the system choose a free port. The trust-store property names the key store the
    // server loads, so the same file is the server's key and the client's trust, and the property
    // has to be set for the run.
    server = CRSServer.start(artifacts, 0, System.getProperty("javax.net.ssl.trustStore"));
    // The server listens only on loopback, so this host name has to resolve to this machine in the
    // test environment.
    return "https://crs-stub.s3.amazonaws.com:" + server.getAddress().getPort() + "/";
  }

  @BeforeAll
  static void setUp() throws Exception {
    crs = startCRS();
  }

  private static ValidationStatus validate(String link) throws Exception {
    CRSValidationSupport support = new CRSValidationSupport();
    BlockingQueue<ValidationStatus> results = new LinkedBlockingQueue<>();
    // Intermediate VALIDATING changes are skipped, so only a final status is queued. The listener
    // is added before startValidation so that no change is missed.
    support.addChangeListener(e -> {
      if (support.getStatus().state != State.VALIDATING) {
        results.add(support.getStatus());
      }
    });
    support.startValidation(CRSURL.from(link));
    try {
      // poll gives null if no final status arrives within 30 seconds; shutdown runs in either
      // case.
      return results.poll(30, TimeUnit.SECONDS);
    } finally {
      support.shutdown();
    }
  }

  @Test
  void validationCachesTheHeadOfAZingLogAndNamesEachFault() throws Exception {
    ValidationStatus valid = validate(crs + "valid.log");
    assertEquals(State.VALID, valid.state);
    assertEquals("host1", valid.head.getHostname());
    byte[] artifact = Files.readAllBytes(artifacts.resolve("valid.log"));
    // The arrays are equal only if the cached file is exactly the artifact's first 4096 bytes.
    assertArrayEquals(Arrays.copyOf(artifact, 4096), Files.readAllBytes(CRSCache.getCachedPath("valid.log")));

    // plain.txt lacks HEAD and short.log is too short, yet both get the same reason, and neither
    // is cached.
    for (String name : new String[]{"plain.txt", "short.log"}) {
      ValidationStatus status = validate(crs + name);
      assertEquals(State.INVALID, status.state);
      assertEquals("Artifact is not a Zing GC Log File", status.reason);
      assertNull(CRSCache.getCachedPath(name));
    }
    // The server answers 404 for a name that is not a file in its folder.
    assertEquals("Error: Selected artifact doesn't exist", validate(crs + "missing.log").reason);
    int closedPort;
    // The socket is closed before the port is used, so nothing listens there and the connection is
    // refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    ValidationStatus refused = validate("https://crs-stub.s3.amazonaws.com:" + closedPort + "/valid.log");
    assertEquals(State.INVALID, refused.state);
    assertTrue(refused.reason.startsWith("Error: "), refused.reason);
    // CRSURL.from rejects this host, so the status names a reason but has no url.
    ValidationStatus notCRS = validate("https://example.test/valid.log");
    assertEquals(State.INVALID, notCRS.state);
    assertNull(notCRS.url);
  }

  @Test
  void crsURLTakesOnlyHttpsCrsHostsAndCutsTheSnapshotSuffix() throws Exception {
    // Only https is accepted, the host has to start with crs-, and it has to be under
    // s3.amazonaws.com.
    assertNull(CRSURL.from("http://crs-a.s3.amazonaws.com/x"));
    assertNull(CRSURL.from("https://cdn.s3.amazonaws.com/x"));
    assertNull(CRSURL.from("https://crs-a.example.com/x"));
    assertNull(CRSURL.from("not a url"));
    assertNull(CRSURL.from((URL) null));
    // The artifact ID is the path's name with its -snapshot- suffix cut, so "abc-snapshot-1" gives
    // "abc".
    CRSURL url = CRSURL.from("https://crs-a.s3.amazonaws.com/abc-snapshot-1?artifact=gc_log&x");
    assertEquals("abc", url.getArtifactID());
    // When the suffix is the whole name, nothing is cut.
    assertEquals("-snapshot-1", CRSURL.from("https://crs-a.s3.amazonaws.com/-snapshot-1").getArtifactID());
    // Equality includes the query: the same string compares equal, while a different query does
    // not.
    assertEquals(url, CRSURL.from("https://crs-a.s3.amazonaws.com/abc-snapshot-1?artifact=gc_log&x"));
    assertNotEquals(url, CRSURL.from("https://crs-a.s3.amazonaws.com/abc-snapshot-1?artifact=gc_log"));
  }

  @Test
  void gcLogHeadTakesKeysFoundAfterTheLineStart() {
    // The extra "machine name" line comes after HEAD; the first occurrence wins, found after "[ "
    // on its line, and the value stops before " ]".
    GCLogHead head = GCLogHead.from((HEAD + "machine name: other\n").getBytes(StandardCharsets.UTF_8));
    assertEquals("host1", head.getHostname());
    assertEquals("21.0.1", head.getVersion());
    assertEquals("java -Xmx1g App", head.getCommand());
    assertEquals("2026-12-01", head.getStartTime());
  }

  @Test
  void cacheKeepsAMatchingFileRewritesAnotherAndStaysInItsDir() throws Exception {
    byte[] head = "head".getBytes(StandardCharsets.UTF_8);
    // With no cached file, revalidate writes the head as the file.
    CRSCache.revalidate("id", head);
    Path cached = CRSCache.getCachedPath("id");
    Files.write(cached, "head and tail".getBytes(StandardCharsets.UTF_8));
    // A cached file that begins with the same head is kept, tail and all.
    CRSCache.revalidate("id", head);
    assertEquals("head and tail", Files.readString(cached));
    // A file that does not start with the new head is replaced by that head alone.
    CRSCache.revalidate("id", "HEAD".getBytes(StandardCharsets.UTF_8));
    assertEquals("HEAD", Files.readString(cached));

    // An ID that leaves the cache dir, names the dir itself, or is null stores nothing and has no
    // cached path.
    for (String id : new String[]{"../escaped", ".", null}) {
      CRSCache.revalidate(id, head);
      assertNull(CRSCache.getCachedPath(id));
    }
    assertFalse(new File(GCLAConfig.getConfigDir(), "escaped").exists());
    assertNull(CRSCache.getCachedPath("never-cached"));
  }
}
