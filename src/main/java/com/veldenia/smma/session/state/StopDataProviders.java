package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stops every data provider, started or not, and exits with the reason it was entered with once
 * all are released; the session then stops listening to them.
 */
public class StopDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  protected final Set<RecognizerDataProvider> _notReleased = new HashSet<>();

  public StopDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
    super(session, dataProviders);
  }

  @Override
  protected void entered() {
    if (_dataProviders.isEmpty()) {
      exit(_lastExitReason);
      return;
    }
    synchronized (_notReleased) {
      _notReleased.addAll(_dataProviders);
    }
    for (RecognizerDataProvider provider : _dataProviders) {
      provider.addListener(_recognitionSession);
      provider.stop();
    }
  }

  @Override
  public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
    boolean allReleased;
    synchronized (_notReleased) {
      allReleased = _notReleased.remove(dataProvider) && _notReleased.isEmpty();
    }
    dataProvider.removeListener(_recognitionSession);
    if (allReleased) {
      exit(_lastExitReason);
    }
  }

  /**
   * A provider failing while it stops is only logged: it is released all the same.
   */
  @Override
  public void onDataProviderErrored(RecognizerDataProvider dataProvider,
                                    RecognizerDataProvider.DataProviderError error) {
    _logger.warn("{} failed while stopping: {}", dataProvider.getClass().getSimpleName(), error);
  }
}
