package com.sonyericsson.zsystem.jni;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs a worker's OnPerform once on the main (UI) thread for a caller on another thread; get
 * blocks that caller until it has run. A task runs once, so a new one is made for each use.
 */
public class ZJavaActivityUITask {

    public interface ZJavaActivityUITaskWorker {
        void OnPerform();
    }

    /**
     * A FutureTask runs its callable at most once. Later run calls do nothing.
     */
    private final FutureTask<Void> mTask;

    public ZJavaActivityUITask(final ZJavaActivityUITaskWorker worker) {
        mTask = new FutureTask<Void>(new Callable<Void>() {
            public Void call() {
                worker.OnPerform();
                return null;
            }
        });
    }

    public void execute() {
        // On the main thread itself the worker runs at once, since get would otherwise wait for
        // a message that this thread can no longer handle.
        if (Looper.myLooper() == Looper.getMainLooper())
            mTask.run();
        else
            new Handler(Looper.getMainLooper()).post(mTask);
    }

    /**
     * Blocks until the worker has run, so it waits forever if execute was never called. An
     * exception thrown by OnPerform comes back wrapped in ExecutionException.
     */
    public Void get() throws InterruptedException, ExecutionException {
        return mTask.get();
    }
}
