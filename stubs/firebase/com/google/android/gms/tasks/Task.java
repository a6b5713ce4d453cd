/*
 * Stand-in for Google Play services' Task: a finished result, or a failure, handed to listeners on
 * the executor they name.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Task<T> {
    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> completed(T result) { return new Task<>(result); }

    public boolean isSuccessful() { return result != null; }

    public T getResult() { return result; }

    public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
        executor.execute(() -> listener.onComplete(this));
        return this;
    }
}
