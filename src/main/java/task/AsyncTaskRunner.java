package task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread.
 */
public class AsyncTaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface ErrorCallback {
        void onError(Throwable error);
    }

    /**
     * Runs the task on a background thread; a failure is handed to the callback on that thread.
     */
    public static void execute(Runnable task, ErrorCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (Throwable error) {
                callback.onError(error);
            }
        });
    }
}
