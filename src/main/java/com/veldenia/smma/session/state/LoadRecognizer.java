/*
 * A session state that builds the recognizer from the session params on the background executor
 * and stores it on the session; this state does not count as foreground.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  AtomicBoolean _aborted = new AtomicBoolean(false);

  public LoadRecognizer(C session) {
    super(session);
  }

  @Override
  public void entered() {
    // Loading is scheduled only after a clean previous exit; for any other reason nothing is
    // started here.
    if (_lastExitReason == ExitReason.None) {
      _recognitionSession.getBackgroundExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            // load recognizer
            T recognizer = _recognitionSession.getParams().makeRecognizer();
            _recognitionSession.setRecognizer(recognizer);

            // After an abort this state has already exited with Aborted, so only the exit is
            // skipped; the recognizer is still stored and onLoaded is still called.
            if (!_aborted.get()) {
              exit(_lastExitReason);
            }
            _recognitionSession.onLoaded();
          } catch (Exception e) {
            _logger.error("{}", e);
            exit(e);
          }
        }
      });
    }
  }

  public void abortAuthentication(ExitReason reason) {
    _logger.warn("Aborted");
    _aborted.set(true);

    exit(ExitReason.Aborted);
  }

  @Override
  public boolean isForeground() {
    return false;
  }
}
