// Stand-in for the host program's change listener support.
package gcla.util.jfreechart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ChangeSupport {

  private final Object source;
  private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

  public ChangeSupport(Object source) {
    this.source = source;
  }

  public void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public void fireChange() {
    ChangeEvent event = new ChangeEvent(source);
    for (ChangeListener listener : listeners) {
      listener.stateChanged(event);
    }
  }
}
