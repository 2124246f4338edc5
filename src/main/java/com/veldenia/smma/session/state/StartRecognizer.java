package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.io.File;
import java.util.Arrays;

/**
 * Tells the loaded recognizer what each data provider delivers and starts it; with a log dir the
 * session keeps the log folder the recognizer opened there. It is skipped when entered with a
 * reason other than None.
 */
public class StartRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public StartRecognizer(C session) {
    super(session);
  }

  @Override
  protected void entered() {
    if (_lastExitReason != ExitReason.None) {
      exit(_lastExitReason);
      return;
    }
    try {
      T recognizer = _recognitionSession.getRecognizer();
      for (RecognizerDataProvider provider : _recognitionSession.getDataProviders()) {
        recognizer.setModeDescriptor(provider.getMode(), provider.getDataDescriptor());
      }
      recognizer.start();
      // start() opened the session's folder under the log dir: the newest there, by name
      File[] logs = _recognitionSession.getParams().getLogDir().listFiles();
      if (logs != null && logs.length > 0) {
        Arrays.sort(logs);
        _recognitionSession.setSessionLogDir(logs[logs.length - 1]);
      }
      exit(_lastExitReason);
    } catch (Exception e) {
      exit(e);
    }
  }

  @Override
  public void abortAuthentication(ExitReason reason) {
    exit(reason);
  }
}
