package mobi.calrono.app.network;

import java.io.IOException;

/**
 * Outcome of an ApiCall, delivered on the main thread. ApiCall calls onSuccess for a 2xx reply,
 * onError with the error body for any other reply, onNetworkError when the request could not be
 * sent or read, and onFailure for any other failure. The screens name these four under several
 * names, so each method falls through to its other names and an implementation overrides
 * whichever it uses.
 */
public interface ApiCallback<T> {

    default void onSuccess(T response) {
        onResponse(response);
    }

    default void onResponse(T response) {
    }

    default void onNetworkError(IOException e) {
        onFailure(e);
    }

    default void onFailure(IOException e) {
        onIoError(e);
    }

    default void onIoError(IOException e) {
        onIOFailure(e);
    }

    default void onIOFailure(IOException e) {
        onIOException(e);
    }

    default void onIOException(IOException e) {
    }

    default void onFailure(Throwable t) {
        onError(t);
    }

    default void onError(Throwable t) {
        onThrowable(t);
    }

    default void onThrowable(Throwable t) {
        onException(t);
    }

    default void onException(Throwable t) {
    }

    default void onError(String message) {
        onErrorMessage(message);
    }

    default void onErrorMessage(String message) {
        onMessage(message);
    }

    default void onMessage(String message) {
        onApiError(message);
    }

    default void onApiError(String message) {
        onFailure(message);
    }

    default void onFailure(String message) {
        onServerError(message);
    }

    default void onServerError(String message) {
        onErrorResponse(message);
    }

    default void onErrorResponse(String message) {
        onResponseError(message);
    }

    default void onResponseError(String message) {
    }

    default void onSuccess(String message) {
    }
}
