/*
 * Keeps one file per artifact in a crscache folder under the config directory, holding the first
 * bytes of that artifact. revalidate compares the stored bytes with a freshly fetched head and
 * rewrites the file only when they differ. getCachedPath returns the file only if it exists. Both
 * resolve the artifact ID through the same check and return quietly when the directory or ID is
 * unusable.
 */
package com.lanmeno.gcla.crs.plugin;

import gcla.api.GCLAConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

final class CRSCache {

  /**
   * Returns null only when the folder is missing and cannot be created.
   */
  private static File getCacheDir() {
    File cacheDir = new File(GCLAConfig.getConfigDir(), "crscache");
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
      return null;
    }
    return cacheDir;
  }

  /**
   * Rejects IDs that leave the cache folder or name it. For example, "../x" normalizes outside
   * base, and "." normalizes to base itself; both give null, as do strings the file system cannot
   * parse.
   */
  private static File getArtifactFile(File cacheDir, String artifactID) {
    if (artifactID == null) {
      return null;
    }
    try {
      Path base = cacheDir.toPath().toAbsolutePath().normalize();
      Path target = base.resolve(artifactID).normalize();
      if (!target.startsWith(base) || target.equals(base)) {
        return null;
      }
    } catch (InvalidPathException ex) {
      return null;
    }
    return new File(cacheDir, artifactID);
  }

  static void revalidate(String artifactID, byte[] head) {
    File cacheDir = getCacheDir();
    if (cacheDir == null) {
      return; // Failed to ensure cache consistency
    }
    File artifact = getArtifactFile(cacheDir, artifactID);
    if (artifact == null) {
      return;
    }
    if (artifact.exists()) {
      // Reads at most head.length bytes, looping because one read may return fewer. If the file is
      // shorter, the unread tail stays zero.
      byte[] content = new byte[head.length];
      int off = 0;
      int remainder = content.length;
      try ( InputStream is = new FileInputStream(artifact)) {
        while (remainder > 0) {
          int n = is.read(content, off, remainder);
          if (n < 0) {
            break;
          }
          remainder -= n;
          off += n;
        }
      } catch (IOException ex) {
        Logger.getLogger(CRSCache.class.getName()).log(Level.SEVERE, null, ex);
      }
      // A match leaves the file, including any bytes stored after the head, untouched. Otherwise
      // the file is truncated to just the new head.
      if (Arrays.equals(content, head)) {
        return;
      }
    }
    try ( FileOutputStream os = new FileOutputStream(artifact)) {
      os.write(head);
    } catch (IOException ex) {
      Logger.getLogger(CRSCache.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public static Path getCachedPath(String artifactID) {
    File cacheDir = getCacheDir();
    if (cacheDir == null) {
      return null;
    }
    File artifact = getArtifactFile(cacheDir, artifactID);
    return artifact != null && artifact.exists() ? artifact.toPath() : null;
  }
}
