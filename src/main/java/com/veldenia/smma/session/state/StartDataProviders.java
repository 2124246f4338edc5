package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers the session on each data provider, starts them and exits once all are ready. It is
 * skipped when entered with a reason other than None (for instance Perms). A provider that fails
 * to start reports the face or voice as unavailable, then exits with Error.
 */
public class StartDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  protected final Set<RecognizerDataProvider> _notReady = new HashSet<>();

  public StartDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
    super(session, dataProviders);
  }

  @Override
  protected void entered() {
    if (_lastExitReason != ExitReason.None || _dataProviders.isEmpty()) {
      exit(_lastExitReason);
      return;
    }
    synchronized (_notReady) {
      _notReady.addAll(_dataProviders);
    }
    for (RecognizerDataProvider provider : _dataProviders) {
      provider.addListener(_recognitionSession);
      provider.start();
    }
  }

  @Override
  public void onDataProviderReady(RecognizerDataProvider dataProvider) {
    boolean allReady;
    synchronized (_notReady) {
      allReady = _notReady.remove(dataProvider) && _notReady.isEmpty();
    }
    if (allReady) {
      exit(_lastExitReason);
    }
  }

  @Override
  public void onDataProviderErrored(final RecognizerDataProvider dataProvider,
                                    final RecognizerDataProvider.DataProviderError error) {
    _recognitionSession.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (dataProvider.getMode() == 2) {
          _recognitionSession.onFaceUnavailable();
        } else {
          _recognitionSession.onVoiceUnavailable();
        }
      }
    });
    super.onDataProviderErrored(dataProvider, error);
  }

  @Override
  public void abortAuthentication(ExitReason reason) {
    exit(reason);
  }
}
