package com.veldenia.smma.session;

import android.app.Activity;

import bolts.Task;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.result.EnrollSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.ReserveEnrollmentSpace;
import com.veldenia.smma.session.state.SaveEnrollment;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Enrollment session: the base state chain with ReserveEnrollmentSpace before StartRecognizer,
 * Paused before Running when the session pauses before recognition, and SaveEnrollment after
 * Running. SaveEnrollment runs whatever Running ended with, so the reserve file is always removed.
 */
public class EnrollSession extends RecognizerSession<MultiEnroller, EnrollParams, EnrollListener, EnrollSession> {
    protected boolean _pauseBeforeRecognition = false;

    public EnrollSession(Activity context, EnrollParams params, List<RecognizerDataProvider> dataProviders,
                         TimeoutProvider timeoutProvider, TimeoutProvider silenceTimeoutProvider,
                         Executor executor, Executor backgroundExecutor) {
        super(context, params, dataProviders, timeoutProvider, silenceTimeoutProvider, executor, backgroundExecutor);
        _sessionResult = new EnrollSessionResult(params);
    }

    /**
     * When set before start(), the session waits in Paused, with the data providers running, until
     * unPause() is called.
     */
    public void setPauseBeforeRecognition(boolean pause) {
        _pauseBeforeRecognition = pause;
    }

    public void savingEnrollment() {
        for (EnrollListener l : _listeners) {
            l.onSavingEnrollment(this);
        }
    }

    @Override
    protected Task<ExitReason> createStartRecognizerState(Task<ExitReason> previousTask, EnrollSession self) {
        return super.createStartRecognizerState(
                previousTask.onSuccessTask(new ReserveEnrollmentSpace(self), getExecutor()), self);
    }

    @Override
    protected Task<ExitReason> createRunningState(Task<ExitReason> previousTask, EnrollSession self) {
        if (_pauseBeforeRecognition) {
            previousTask = previousTask.onSuccessTask(new Paused<>(self), getExecutor());
        }
        return super.createRunningState(previousTask, self).continueWithTask(new SaveEnrollment(self), getExecutor());
    }
}
