/*
 * Base for the states of a recognizer session, chained as bolts continuations. When the previous
 * state's task finishes, then records how it ended, registers this state with the session, calls
 * entered and returns a fresh task. That task completes only when a subclass calls one of the exit
 * methods, and its completion lets the next state in the chain run. Data-provider and abort
 * callbacks only log by default, except provider errors, which end the state with Error.
 */
package com.veldenia.smma.session.state;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class RecognizerSessionState<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
            implements Continuation<ExitReason, Task<ExitReason>>,
            RecognizerDataProvider.RecognitionDataListener {
  /**
   * The task is created in then, so neither exit method may be called before then has run.
   */
  protected Task<ExitReason> _task;
  protected Task<ExitReason>.TaskCompletionSource _taskCompletionSource;
  protected C _recognitionSession;
  protected Logger _logger;
  protected ExitReason _lastExitReason;
  protected Exception _lastError;
  protected List<RecognizerDataProvider> _dataProviders;

  public RecognizerSessionState(C session) {
    _recognitionSession = session;
    _logger = _recognitionSession.getLogger();
    _dataProviders = new ArrayList<>();
  }

  public RecognizerSessionState(C session, List<RecognizerDataProvider> dataProviders) {
    this(session);
    _dataProviders.addAll(dataProviders);
  }

  @Override
  public Task<ExitReason> then(Task<ExitReason> previousTask) throws Exception {
    _taskCompletionSource = Task.create();
    _task = _taskCompletionSource.getTask();

    // A faulted predecessor and a cancelled one both become Error here, but only a fault carries
    // an exception to store on the session; exit(ExitReason.Error) produces the cancelled case.
    if (previousTask.isFaulted()) {
      _lastExitReason = ExitReason.Error;
      _lastError = previousTask.getError();
      if (_lastError != null) {
        _recognitionSession.setLastException(_lastError);
      }
    } else if (previousTask.isCancelled()) {
      _lastExitReason = ExitReason.Error;
    } else {
      _lastExitReason = previousTask.getResult();
    }

    if (_lastExitReason == ExitReason.Error && _lastError != null) {
      _logger.error("Error", _lastError);
    }
    if (shouldLogExecution() == true) {
      _logger.debug("Entered {} ({})", getClass().getSimpleName(), Thread.currentThread().getName());
    }
    // The session learns of the new state before entered runs, because entered may exit at once,
    // as GetPermissions does when all permissions are already held.
    _recognitionSession.enter(this);
    entered();

    return _task;
  }

  protected boolean shouldLogExecution() {
    return true;
  }

  protected void entered() {
    // intended for override
  }

  protected void exited() {
    // intended for override
  }

  public final synchronized void exit(ExitReason reason){
    // Once the task is done, further exits are ignored, so racing callers such as an abort and a
    // background load end the state only once; synchronized keeps the check and the completion
    // together.
    if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted()) {
      return;
    }

    _recognitionSession.exit(this);
    exited();

    ExitReason sessionReason = _recognitionSession.getSessionResult().getExitReason();
    // None defers to the session result; for example, exit(None) while the session result holds
    // Completed finishes the task with Completed.
    if (reason == ExitReason.None && sessionReason != ExitReason.None) {
      reason = sessionReason;
    }

    _logger.debug("Exit {} ({}) {}",
        getClass().getSimpleName(), Thread.currentThread().getName(), reason);

    if (reason != ExitReason.Error) {
      // Error never becomes a task result; the task is cancelled instead.
      _taskCompletionSource.setResult(reason);
    } else {
      // Errors cancel the task
      _taskCompletionSource.setCancelled();
    }
  }

  public final synchronized void exit(Exception e) {
    if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted()) {
      // Don't try to set result, task is CANCELLED, COMPLETED or FAULTED
      return;
    }

    try {
      _recognitionSession.exit(this);
      exited();
    } catch (Exception exception) {
      // A secondary exception is only logged; the task fails with the original error
      _logger.error("Additional exception encountered while exiting due to error", exception);
    }

    _logger.debug("Exit with error " + getClass().getSimpleName());

    // The exception faults the task, so the next state's then stores it on the session as the last
    // exception.
    _taskCompletionSource.setError(e);
  }

  /**
   * Return true if this state represents when the SMMA is considered
   * to be running in the foreground.
   * @return true if the state is considered running in the foreground
   */
  public boolean isForeground() {
    return true;
  }

  @Override
  public void onRecognitionData(byte[] data, int modeFlag) {
    // Not expected in this state
    _logger.debug("Unexpected onRecognitionData {} ({}) {}",
        getClass().getSimpleName(), Thread.currentThread().getName(),
        modeFlag == 1 ? "VOICE" : "FACE");
  }

  @Override
  public void onDataProviderReady(RecognizerDataProvider dataProvider) {
    // Override if needed
    _logger.debug("Unexpected onDataProviderReady {} ({})",
        getClass().getSimpleName(), Thread.currentThread().getName());
  }

  @Override
  public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
    // Override if needed
    _logger.debug("Unexpected onDataProviderReleased {} ({})",
        getClass().getSimpleName(), Thread.currentThread().getName());
  }

  @Override
  public void onDataProviderErrored(final RecognizerDataProvider dataProvider,
                                    final RecognizerDataProvider.DataProviderError error) {
    // Error handling moves onto the session executor, and the error code is set before exit so
    // that it is recorded when the state ends.
    _recognitionSession.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        _recognitionSession.setErrorCode(error);
        exit(ExitReason.Error);
      }
    });
  }

  public void abortAuthentication(ExitReason reason) {
    // Not expected in this state
    _logger.warn("Unexpected abortAuthentication()");
  }

  public void unPause() {
    // Not expected in this state
    _logger.warn("Unexpected unPause()");
  }
}
