// Stand-in for the host program's service interface that adds items to its menus.
package gcla.actions.spi;

import java.util.Collection;

import javax.swing.JMenuItem;

public interface MenuEntriesProvider {

  Collection<MenuEntry> getEntries();

  /**
   * The item goes into the menu named menu, at index.
   */
  class MenuEntry {

    public final String menu;
    public final int index;
    public final JMenuItem item;

    public MenuEntry(String menu, int index, JMenuItem item) {
      this.menu = menu;
      this.index = index;
      this.item = item;
    }
  }

  class SimpleMenuEntry extends MenuEntry {

    public SimpleMenuEntry(String menu, int index, JMenuItem item) {
      super(menu, index, item);
    }
  }
}
