package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

/**
 * Last state: reports the session's exit reason to its listeners. It stays the session's
 * current state afterwards.
 */
public class Stopped<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public Stopped(C session) {
    super(session);
  }

  @Override
  protected void entered() {
    _recognitionSession.recognitionFinished(_lastExitReason);
    exit(_lastExitReason);
  }
}
