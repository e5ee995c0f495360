/*
 * Submits the runnable to the executor returned by the TaskExecutor's getSerialTaskExecutor().
 */
package work.executor;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public abstract class TaskExecutorHelper {
    public static void execute(TaskExecutor taskExecutor, Runnable runnable) {
        taskExecutor.getSerialTaskExecutor().execute(runnable);
    }
}
