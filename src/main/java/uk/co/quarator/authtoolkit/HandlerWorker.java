package uk.co.quarator.authtoolkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds work to a looper thread and queues runnables posted before that thread exists.
 */
class HandlerWorker implements CurrentThreadWorker {
    private Handler handler;
    private List<Runnable> runnables = new ArrayList<>();

    @Override
    public void updateCurrentThread() {
        if (Looper.myLooper() != null) {
            // The current thread already has a looper, so the handler uses it. Otherwise a
            // dedicated looper thread is started.
            handler = new Handler();
            runRunnables();
        } else {
            // run this in a Thread
            new LooperThread().start();
        }
    }

    // Synchronized with runRunnables, so a runnable queued while the looper thread drains the
    // queue is neither lost nor added during the drain.
    @Override
    public synchronized void post(Runnable runnable) {
        if (handler == null) {
            // add it to runnables to be run later
            runnables.add(runnable);
        } else {
            handler.post(runnable);
        }
    }

    private synchronized void runRunnables() {
        for (Runnable runnable : runnables) {
            handler.post(runnable);
        }
        // Replaced, not cleared, so later posts go straight to the handler.
        runnables = new ArrayList<>();
    }

    private class LooperThread extends Thread {
        @Override
        public void run() {
            // Must come before new Handler(), which needs a looper on this thread. loop() then
            // runs until the looper quits.
            Looper.prepare();
            handler = new Handler();
            runRunnables();
            Looper.loop();
        }
    }
}
