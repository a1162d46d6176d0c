// Stand-in for Google Play services' Task: here every task is already complete when created,
// either with a result (forResult) or with an exception (forException). Listeners are not called
// at once but posted to the main looper, as the real asynchronous tasks deliver them.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<TResult>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** Throws a RuntimeException wrapping the failure when the task did not succeed. */
    public TResult getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /**
     * Throws the failure itself when it is of the given type, otherwise a RuntimeException
     * wrapping it.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null && exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Exception getException() {
        return exception;
    }

    /** The activity is not tracked: the listener is posted to the main looper in any case. */
    public Task<TResult> addOnCompleteListener(Activity activity,
                                               final OnCompleteListener<TResult> listener) {
        final Task<TResult> task = this;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(task);
            }
        });
        return this;
    }

    /** A failed task never calls the listener. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
