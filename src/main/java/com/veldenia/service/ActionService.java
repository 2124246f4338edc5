package com.veldenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A started service that hands each intent to the action registered under the intent's action
 * name. The actions run one after the other on the service's own worker thread, whose handler
 * they may also use for their own follow-up work.
 */
public abstract class ActionService extends Service
{
    protected Map<String, AbstractActionServiceAction> _actionMap = new HashMap<>();

    private final String _name;
    private HandlerThread _thread;
    private Handler _handler;

    public ActionService(String name)
    {
        _name = name;
    }

    public abstract Logger getLogger();

    public Handler getHandler()
    {
        return _handler;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        _thread = new HandlerThread(_name);
        _thread.start();
        _handler = new Handler(_thread.getLooper());
    }

    @Override public int onStartCommand(final Intent intent, int flags, int startId)
    {
        final AbstractActionServiceAction action = (intent == null) ? null : _actionMap.get(intent.getAction());
        if (action == null)
        {
            getLogger().warn("no action for {}", intent);
            return START_NOT_STICKY;
        }

        _handler.post(new Runnable()
        {
            @Override public void run()
            {
                action.onHandleIntent(intent);
            }
        });
        return START_NOT_STICKY;
    }

    @Override public void onDestroy()
    {
        // intents already posted still run; delayed follow-ups are dropped
        _thread.quitSafely();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }
}
