package com.veldenia.service;

import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One action of an ActionService; onHandleIntent runs on the service's worker thread.
 */
public abstract class AbstractActionServiceAction<S extends ActionService>
{
    protected S _parentService;
    protected Logger _logger = LoggerFactory.getLogger(getClass());

    public AbstractActionServiceAction(S parentService)
    {
        _parentService = parentService;
    }

    public abstract void onHandleIntent(Intent intent);
}
