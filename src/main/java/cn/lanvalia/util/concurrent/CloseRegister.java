package cn.lanvalia.util.concurrent;

import cn.lanvalia.util.ITask;
import cn.lanvalia.util.LanvaliaUtil;

/**
 * Runs a registered action when closed, for use in try-with-resources. Close never throws: a
 * failing action is printed.
 */
public class CloseRegister implements AutoCloseable {

  private static final long serialVersionUID = 1L;

  private final ITask closeTask;

  private CloseRegister(ITask closeTask) {
    this.closeTask = closeTask;
  }

  public static CloseRegister of(ITask closeTask) {
    return new CloseRegister(closeTask);
  }

  @Override
  public void close() {
    LanvaliaUtil.ExecuteWithCatchAny(closeTask);
  }
}
