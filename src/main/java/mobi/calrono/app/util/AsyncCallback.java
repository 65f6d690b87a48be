package mobi.calrono.app.util;

/**
 * Work for CalronoAsyncCall: invokeWithParams runs in the background with the given params, and
 * its result goes to onSuccess, or its exception to onError, on the main thread. T is the result
 * type, V the param type. The screens name these three under several names, so each method falls
 * through to its other names and an implementation overrides whichever it uses.
 */
public interface AsyncCallback<T, V> {

    @SuppressWarnings("unchecked")
    default T invokeWithParams(V... params) {
        return doInBackground(params);
    }

    @SuppressWarnings("unchecked")
    default T doInBackground(V... params) {
        return run(params);
    }

    @SuppressWarnings("unchecked")
    default T run(V... params) {
        return call(params);
    }

    @SuppressWarnings("unchecked")
    default T call(V... params) {
        return runInBackground(params);
    }

    @SuppressWarnings("unchecked")
    default T runInBackground(V... params) {
        return clearCache(params);
    }

    @SuppressWarnings("unchecked")
    default T clearCache(V... params) {
        return saveFeeds(params);
    }

    @SuppressWarnings("unchecked")
    default T saveFeeds(V... params) {
        return null;
    }

    default void onSuccess(T result) {
        onResult(result);
    }

    default void onResult(T result) {
        onComplete(result);
    }

    default void onComplete(T result) {
        onCompleted(result);
    }

    default void onCompleted(T result) {
        onSaved(result);
    }

    default void onSaved(T result) {
        onPostExecute(result);
    }

    default void onPostExecute(T result) {
    }

    default void onError(Throwable t) {
        onFailure(t);
    }

    default void onFailure(Throwable t) {
    }
}
