// Stand-in for the host program's plug-in service interface.
package gcla.plugin.spi;

public interface GCLAPlugin {

  void initialize() throws IllegalStateException;

  String getVersion();
}
