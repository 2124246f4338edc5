package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

/**
 * First state: tells the listeners that the session is initialised, then passes on.
 */
public class Inited<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public Inited(C session) {
    super(session);
  }

  @Override
  protected void entered() {
    _recognitionSession.onInit();
    exit(_lastExitReason);
  }
}
