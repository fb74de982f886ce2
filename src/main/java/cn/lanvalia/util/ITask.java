package cn.lanvalia.util;

/**
 * A task that may throw; unlike Runnable, run declares Exception.
 */
@FunctionalInterface
public interface ITask {
	public void run() throws Exception;

	default void executeWithCatchAny() {
		LanvaliaUtil.ExecuteWithCatchAny(this);
	}

	default void executeWithThrowAny() {
		LanvaliaUtil.ExecuteWithThrowAny(this);
	}
}
