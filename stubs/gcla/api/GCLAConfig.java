// Stand-in for the host program's configuration API: the config dir (~/.gcla, or the system
// property gcla.config.dir) and properties kept in gcla.properties inside it.
package gcla.api;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

public final class GCLAConfig {

  public static File getConfigDir() {
    return new File(System.getProperty("gcla.config.dir", System.getProperty("user.home") + "/.gcla"));
  }

  private static File getFile() {
    return new File(getConfigDir(), "gcla.properties");
  }

  private static Properties load() {
    Properties properties = new Properties();
    if (getFile().exists()) {
      try (Reader reader = new FileReader(getFile())) {
        properties.load(reader);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
    return properties;
  }

  public static String getProperty(String key) {
    return load().getProperty(key);
  }

  public static void setProperty(String key, String value) {
    Properties properties = load();
    properties.setProperty(key, value);
    getConfigDir().mkdirs();
    try (Writer writer = new FileWriter(getFile())) {
      properties.store(writer, null);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
