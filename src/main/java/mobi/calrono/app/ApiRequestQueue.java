package mobi.calrono.app;

import android.os.AsyncTask;

import java.lang.reflect.Array;

/**
 * Starts request tasks. A parallel task runs on the shared thread pool; any other waits its turn
 * on the serial executor, so such tasks run one after another in the order they were queued.
 * params is the task's argument, or an array of its arguments.
 */
public class ApiRequestQueue {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void enqueue(AsyncTask task, Object params, boolean parallel) {
        Object[] args;
        if (params != null && params.getClass().isArray()) {
            args = (Object[]) params;
        } else {
            args = (Object[]) Array.newInstance(params == null ? Object.class : params.getClass(), 1);
            args[0] = params;
        }
        task.executeOnExecutor(parallel ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR, args);
    }

    public static void execute(AsyncTask task, Object params, boolean parallel) {
        enqueue(task, params, parallel);
    }

    public static void add(AsyncTask task, Object params, boolean parallel) {
        enqueue(task, params, parallel);
    }
}
