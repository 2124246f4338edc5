/*
 * Runs a one-shot countdown on a java.util.Timer and tells every registered listener when it
 * expires, measuring time with SystemClock.uptimeMillis. start stops any running timer, records
 * the start time and schedules a task that calls onTimer. onTimer copies the listener set under
 * the object lock and calls each listener outside it. The elapsed and remaining queries read the
 * recorded start time, and remaining time never goes below zero.
 */
package com.veldenia.smma.session.time;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class TimerTimeoutProvider implements TimeoutProvider
{
    /**
     * Guarded by this; adding a listener that is already present has no effect.
     */
    protected HashSet<TimeoutListener> _listeners = new HashSet<>();
    protected long _timeoutMS;
    protected Timer _timer;
    protected TimerTask _timerTask;
    protected long _startTimeMS;

    public TimerTimeoutProvider(long timeoutMS)
    {
        _timeoutMS = timeoutMS;
    }

    @Override
    public synchronized void addListener(TimeoutListener listener)
    {
        _listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(TimeoutListener listener)
    {
        _listeners.remove(listener);
    }

    @Override
    public long getTimeoutMS()
    {
        return _timeoutMS;
    }
    @Override
    public void start(long timeoutMS)
    {
        // Cancels the previous countdown so a restart never leaves two pending expiries.
        stop();

        _timeoutMS = timeoutMS;
        // Before any start this field is 0, so elapsed time equals the whole uptime.
        _startTimeMS = getCurrentTimeMS();

        // A new Timer is needed on each start because a cancelled Timer rejects further
        // scheduling.
        _timer = new Timer();
        _timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's background thread, so listeners are called off the UI
                // thread.
                onTimer();
            }
        };
        _timer.schedule(_timerTask, _timeoutMS);
    }

    @Override
    public void start()
    {
        start(_timeoutMS);
    }

    @Override
    public void stop()
    {
        if (_timer != null)
        {
            _timer.cancel();
        }
        _timer = null;
    }

    public void onTimer()
    {
        TimeoutListener[] listeners;
        synchronized (this)
        {
            // Snapshot lets listeners add or remove themselves during onTimeout without a
            // ConcurrentModificationException.
            listeners = _listeners.toArray(new TimeoutListener[0]);
        }
        for (TimeoutListener listener : listeners)
        {
            listener.onTimeout(this);
        }
    }

    @Override
    public long getElapsedTimeMS() {
        return getCurrentTimeMS() - _startTimeMS;
    }

    @Override
    public long getRemainingTimeMS() {
        long result = getTimeoutMS() - getElapsedTimeMS();

        // Example: timeout 5000 with 6200 elapsed gives -1200, which becomes 0.
        if (result <= 0) {
            result = 0;
        }

        return result;
    }

    @Override
    public long getCurrentTimeMS()
    {
        return SystemClock.uptimeMillis();
    }
}
