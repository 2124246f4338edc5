package com.veldenia.smma.session.executors;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs each command on the handler's looper.
 */
public class HandlerExecutor implements Executor {
    protected final Handler _handler;

    public HandlerExecutor(Handler handler) {
        _handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        _handler.post(command);
    }
}
