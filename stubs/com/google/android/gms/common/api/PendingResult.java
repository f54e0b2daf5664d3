// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served by Maven):
// the result of a call, delivered to a ResultCallback on the main thread or fetched with a blocking await().
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class PendingResult<R> {
    private final CountDownLatch done = new CountDownLatch(1);
    private R result;
    private ResultCallback<? super R> callback;

    /** A result that is known at once. */
    public static <R> PendingResult<R> of(R result) {
        PendingResult<R> pending = new PendingResult<>();
        pending.setResult(result);
        return pending;
    }

    /** Called by the stand-in when the result is ready; any thread. */
    public void setResult(R value) {
        ResultCallback<? super R> toCall;
        synchronized (this) {
            if (done.getCount() == 0) {
                return;
            }
            result = value;
            done.countDown();
            toCall = callback;
        }
        if (toCall != null) {
            deliver(toCall, value);
        }
    }

    public void setResultCallback(ResultCallback<? super R> resultCallback) {
        R ready;
        synchronized (this) {
            callback = resultCallback;
            if (done.getCount() != 0) {
                return;
            }
            ready = result;
        }
        deliver(resultCallback, ready);
    }

    /** Blocks until the result is there. */
    public R await() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            return result;
        }
    }

    private static <R> void deliver(final ResultCallback<? super R> callback, final R value) {
        // Result callbacks run on the main thread, after the call that set them has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(value);
            }
        });
    }
}
