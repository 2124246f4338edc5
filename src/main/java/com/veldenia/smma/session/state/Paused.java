package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/**
 * Waits, with the data providers running, until the session is unpaused (or aborted). The
 * listeners are told that the session is paused. It is skipped when entered with a reason other
 * than None.
 */
public class Paused<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public Paused(C session) {
    super(session);
  }

  @Override
  protected void entered() {
    if (_lastExitReason != ExitReason.None) {
      exit(_lastExitReason);
      return;
    }
    _recognitionSession.onPaused();
  }

  @Override
  public void unPause() {
    exit(_lastExitReason);
  }

  @Override
  public void abortAuthentication(ExitReason reason) {
    exit(reason);
  }
}
