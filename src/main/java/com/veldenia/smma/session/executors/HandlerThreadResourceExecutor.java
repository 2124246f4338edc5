package com.veldenia.smma.session.executors;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.RejectedExecutionException;

/**
 * Runs commands on its own HandlerThread, started by initialize() and quit by shutDown(); the
 * commands already queued still run.
 */
public class HandlerThreadResourceExecutor implements ResourceExecutor {
    protected final String _name;
    protected HandlerThread _thread;
    protected Handler _handler;

    public HandlerThreadResourceExecutor(String name) {
        _name = name;
    }

    @Override
    public synchronized void initialize() {
        if (_thread == null) {
            _thread = new HandlerThread(_name);
            _thread.start();
            _handler = new Handler(_thread.getLooper());
        }
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (_handler == null || !_handler.post(command)) {
            throw new RejectedExecutionException(_name + " is not running");
        }
    }

    @Override
    public synchronized void shutDown() {
        if (_thread != null) {
            _thread.quitSafely();
            _thread = null;
            _handler = null;
        }
    }
}
