package com.veldenia.smma.session;

import android.app.Activity;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.result.AuthSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Authentication session: the base state chain on a MultiAuthenticator. It has no silence
 * timeout. The result exists from construction on, so callers may read it before start(). An
 * empty enrollment store is refused at once with "no users enrolled".
 */
public class AuthSession extends RecognizerSession<MultiAuthenticator, AuthParams, AuthListener, AuthSession> {

    public AuthSession(Activity context, AuthParams params, List<RecognizerDataProvider> dataProviders,
                       TimeoutProvider timeoutProvider, Executor executor, Executor backgroundExecutor) {
        super(context, params, dataProviders, timeoutProvider, null, executor, backgroundExecutor);
        if (params.getEnrollmentStore().getBytes().length == 0) {
            throw new IllegalStateException("no users enrolled");
        }
        _sessionResult = new AuthSessionResult(params);
    }
}
