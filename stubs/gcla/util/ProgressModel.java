// Stand-in for the host program's progress model: the percentage done and whether the user canceled.
package gcla.util;

import javax.swing.DefaultBoundedRangeModel;

public final class ProgressModel extends DefaultBoundedRangeModel {

  private volatile boolean canceled;

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }
}
