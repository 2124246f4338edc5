package com.veldenia.smma.session.state;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.time.TimeoutProvider;

/**
 * Feeds the providers' data to the recognizer and the recognizer's face and voice state to the
 * session's state listeners (on the session executor). It exits Completed once an authenticator
 * has authenticated a user or an enroller is done, TimedOut or SilenceTimedOut when a timeout runs
 * out (the silence timeout restarts at each new voice endpoint), or with the reason of an abort.
 * It is skipped when entered with a reason other than None.
 */
public class Running<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  protected long _lastNumEndpoints;

  public Running(C session) {
    super(session);
  }

  @Override
  protected void entered() {
    if (_lastExitReason != ExitReason.None) {
      exit(_lastExitReason);
      return;
    }
    _recognitionSession.onRunning();
    // Timeouts start and stop under this state's lock, which exit() holds while exited() stops
    // them: a provider thread's restart never meets a start or a stop on another thread.
    synchronized (this) {
      startTimeout(_recognitionSession.getTimeoutProvider());
      startTimeout(_recognitionSession.getSilenceTimeoutProvider());
    }
  }

  @Override
  protected void exited() {
    stopTimeout(_recognitionSession.getTimeoutProvider());
    stopTimeout(_recognitionSession.getSilenceTimeoutProvider());
  }

  @Override
  public void onRecognitionData(byte[] data, int mode) {
    if (_lastExitReason != ExitReason.None || _task.isCompleted()) {
      return;
    }
    T recognizer = _recognitionSession.getRecognizer();
    recognizer.processData(mode, System.currentTimeMillis(), data);
    if (mode == 2) {
      final FaceRecognizerState faceState = recognizer.getFaceRecognizerState();
      _recognitionSession.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          _recognitionSession.onFaceStateUpdated(faceState);
        }
      });
    } else {
      final VoiceRecognizerState voiceState = recognizer.getVoiceRecognizerState();
      if (voiceState.getNumEndpoints() != _lastNumEndpoints) {
        _lastNumEndpoints = voiceState.getNumEndpoints();
        TimeoutProvider silence = _recognitionSession.getSilenceTimeoutProvider();
        synchronized (this) {
          if (silence != null && !_task.isCompleted()) {
            silence.start();
          }
        }
      }
      _recognitionSession.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          _recognitionSession.onVoiceStateUpdated(voiceState);
        }
      });
    }
    if (isDone(recognizer)) {
      exit(ExitReason.Completed);
    }
  }

  protected boolean isDone(T recognizer) {
    if (recognizer instanceof MultiAuthenticator) {
      return !((MultiAuthenticator) recognizer).getAuthenticationResult().getUser().isEmpty();
    }
    return recognizer instanceof MultiEnroller && ((MultiEnroller) recognizer).isDone();
  }

  @Override
  public void abortAuthentication(ExitReason reason) {
    exit(reason);
  }

  protected void startTimeout(TimeoutProvider timeoutProvider) {
    if (timeoutProvider != null) {
      timeoutProvider.addListener(_recognitionSession);
      timeoutProvider.start();
    }
  }

  protected void stopTimeout(TimeoutProvider timeoutProvider) {
    if (timeoutProvider != null) {
      timeoutProvider.stop();
      timeoutProvider.removeListener(_recognitionSession);
    }
  }
}
