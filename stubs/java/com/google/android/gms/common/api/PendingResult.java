/*
 * Stand-in for Google Play services PendingResult: a request that runs once. await() runs it on
 * the calling thread; setResultCallback() runs it on a background thread and delivers the result
 * on the main thread. The request itself is given by the subclass.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {

    private static final long CALLBACK_TIMEOUT_MILLIS = 30000;

    private R result;

    /**
     * Performs the request within the given time and returns its result; failures are reported
     * through the result's status rather than thrown.
     */
    protected abstract R run(long timeoutMillis);

    public final R await(long time, TimeUnit unit) {
        return obtain(unit.toMillis(time));
    }

    public final void setResultCallback(final ResultCallback<R> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final R value = obtain(CALLBACK_TIMEOUT_MILLIS);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(value);
                    }
                });
            }
        }, "PendingResult");
        worker.setDaemon(true);
        worker.start();
    }

    private synchronized R obtain(long timeoutMillis) {
        if (result == null) {
            result = run(timeoutMillis);
        }
        return result;
    }
}
