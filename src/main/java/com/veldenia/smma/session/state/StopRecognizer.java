package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;

/**
 * Stops the recognizer, if one was loaded, and passes on the reason it was entered with.
 */
public class StopRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public StopRecognizer(C session) {
    super(session);
  }

  @Override
  protected void entered() {
    try {
      T recognizer = _recognitionSession.getRecognizer();
      if (recognizer != null) {
        recognizer.stop();
      }
      exit(_lastExitReason);
    } catch (Exception e) {
      exit(e);
    }
  }
}
