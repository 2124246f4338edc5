package com.veldenia.smma.session.time;

/**
 * A timeout that tells its listeners when it runs out.
 */
public interface TimeoutProvider {
    void addListener(TimeoutListener listener);

    void removeListener(TimeoutListener listener);

    long getTimeoutMS();

    /** Starts (or restarts) the timeout with the given length. */
    void start(long timeoutMS);

    /** Starts (or restarts) the timeout with its current length. */
    void start();

    void stop();

    long getElapsedTimeMS();

    long getRemainingTimeMS();

    long getCurrentTimeMS();

    interface TimeoutListener {
        void onTimeout(TimeoutProvider timeoutProvider);
    }
}
