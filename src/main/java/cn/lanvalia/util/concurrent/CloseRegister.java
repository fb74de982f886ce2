package cn.lanvalia.util.concurrent;

import cn.lanvalia.util.ITask;
import cn.lanvalia.util.LanvaliaUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a registered action when closed, for use in try-with-resources. The action runs at most
 * once, and close never throws: a failing action is printed.
 */
public class CloseRegister implements AutoCloseable {

  private final ITask closeTask;
  private final AtomicBoolean closed = new AtomicBoolean(false);

  private CloseRegister(ITask closeTask) {
    this.closeTask = closeTask;
  }

  public static CloseRegister of(ITask closeTask) {
    return new CloseRegister(Objects.requireNonNull(closeTask));
  }

  @Override
  public void close() {
    if (closed.compareAndSet(false, true)) {
      LanvaliaUtil.ExecuteWithCatchAny(closeTask);
    }
  }
}
