/*
 * Wraps Retrofit calls for ApiService. AdapterFactory turns each service method's Call into an
 * ApiCall, a Single or an Observable. enqueue runs the Call in the background and posts the
 * outcome to the main thread, where an earlier cancel drops it. readError turns a failed reply
 * into text before that post.
 */
package mobi.calrono.app.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One request of an ApiService. enqueue sends it in the background and hands the outcome to the
 * callback on the main thread. After cancel, the callback hears nothing more.
 */
public class ApiCall<T> {

    private final Call<T> call;

    /**
     * Package-private, so code outside this package gets instances only through AdapterFactory.
     */
    ApiCall(Call<T> call) {
        this.call = call;
    }

    /**
     * A Retrofit Call can be enqueued once, so a second enqueue on the same ApiCall throws
     * IllegalStateException.
     */
    public void enqueue(final ApiCallback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, final Response<T> response) {
                // The error body is read here, before the post, so the main thread never blocks on
                // reading it.
                final String errorText = response.isSuccessful() ? null : readError(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs at delivery time, so a cancel made after the reply
                        // arrived still silences the callback. ApiCall.this.call is needed because
                        // the parameter call shadows the field.
                        if (ApiCall.this.call.isCanceled()) return;
                        if (response.isSuccessful()) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onError(errorText);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<T> call, final Throwable t) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ApiCall.this.call.isCanceled()) return;
                        // IOExceptions, such as a lost connection, go to onNetworkError; any other
                        // throwable goes to onFailure.
                        if (t instanceof IOException) {
                            callback.onNetworkError((IOException) t);
                        } else {
                            callback.onFailure(t);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        call.cancel();
    }

    /**
     * The error body as text, or the status message when there is no body.
     */
    private static String readError(Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        try {
            String text = errorBody == null ? "" : errorBody.string();
            // A 404 with an empty body and message "Not Found" yields "Not Found", and a read
            // failure falls back the same way. string() drains the body, so it can be read only
            // once.
            return text.equals("") ? response.message() : text;
        } catch (IOException e) {
            return response.message();
        }
    }

    /**
     * Lets ApiService methods return ApiCall, Single or Observable. Single and Observable run the
     * request when subscribed, and a non-2xx reply fails them with an HttpException.
     */
    static class AdapterFactory extends CallAdapter.Factory {

        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            final Class<?> rawType = getRawType(returnType);
            // Returning null lets Retrofit try the next factory for any other return type.
            if (rawType != ApiCall.class && rawType != Single.class && rawType != Observable.class) {
                return null;
            }
            // The return type must carry its type argument: Single<User> gives User as the
            // response type, and a raw type fails the cast.
            final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return responseType;
                }

                @Override
                public Object adapt(final Call<Object> call) {
                    if (rawType == ApiCall.class) {
                        return new ApiCall<>(call);
                    }
                    Single<Object> single = Single.fromCallable(() -> {
                        // clone gives each subscription a fresh Call, since one Call can run only
                        // once. execute blocks the subscribing thread, so subscribers need a
                        // background scheduler.
                        Response<Object> response = call.clone().execute();
                        // A null body is also turned into an error, because a Single cannot emit
                        // null.
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new HttpException(response);
                        }
                        return response.body();
                    });
                    // The Observable form emits the one body and then completes.
                    return rawType == Single.class ? single : single.toObservable();
                }
            };
        }
    }
}
