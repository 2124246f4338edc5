/*
 * Runs a recognition session as a chain of Bolts tasks whose continuations are the session states,
 * and sits between those states, the data providers, the timeout providers and the caller's
 * listeners. start() links several steps in order: init, two chains that both start from the init
 * task (permissions then data-provider start, and recognizer loading), recognizer start, running,
 * and the stop states. It then fires the whole chain by completing its source task. States report
 * themselves through enter and exit, so _state holds the latest foreground state, and provider
 * data, timeouts, pause and abort commands are routed to it. Exceptions a state throws while
 * handling such input are posted to the main executor and handed back to whichever state is
 * current then.
 */
package com.veldenia.smma.session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.state.GetPermissions;
import com.veldenia.smma.session.state.Inited;
import com.veldenia.smma.session.state.LoadRecognizer;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartDataProviders;
import com.veldenia.smma.session.state.StartRecognizer;
import com.veldenia.smma.session.state.StopDataProviders;
import com.veldenia.smma.session.state.StopRecognizer;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.util.BoltsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C is the concrete session type itself. getRecognitionSession casts this to C so the states are
 * typed against the subclass, so a subclass must name its own type here.
 */
public class RecognizerSession<T extends MultiRecognizer, P extends SmmaParams<T>, U extends RecognizerSession.RecognitionSessionListener<T, P>, C extends RecognizerSession<T, P, U, C>>
        implements RecognizerDataProvider.RecognitionDataListener , TimeoutProvider.TimeoutListener
{
    protected Logger _logger = LoggerFactory.getLogger(getClass());

    public static final String FIELD_NAME = "session";

    protected Activity _context;
    protected P _params = null;
    protected T _recognizer = null;
    protected List<RecognizerDataProvider> _dataProviders = null;

    protected TimeoutProvider _timeoutProvider = null;
    protected TimeoutProvider _silenceTimeoutProvider = null;

    /**
     * The result is not created in this class, yet setRecognizer, setSessionLogDir and
     * recognitionFinished dereference it, so it must be assigned before any of them runs.
     */
    protected RecognizerSessionResult<T, P> _sessionResult;

    /**
     * Foreground state that receives provider data, timeouts, unPause, abort and posted errors;
     * replaced by enter and cleared only by teardown.
     */
    protected RecognizerSessionState<T,P,C> _state = null;
    /**
     * Background state, held only between its enter and exit so that abort can reach it alongside
     * the foreground state.
     */
    protected RecognizerSessionState<T,P,C> _backgroundState = null;

    protected Executor _executor = null;
    protected Executor _backgroundExecutor = null;

    protected List<U> _listeners = null;
    protected List<RecognitionStateListener> _stateListeners = null;

    /**
     * Written by the states through setErrorCode and read back by callers through getErrorCode.
     */
    protected RecognizerDataProvider.DataProviderError _errorCode;

    protected File _sessionLogDir;
    protected Exception _lastException;


    /**
     * dataProviders is copied into a new list, so later changes to the caller's list do not reach
     * the session; it must not be null. A null executor falls back to one posting to a Handler on
     * the main looper, and a null background executor to Bolts' shared background executor.
     */
    public RecognizerSession(Activity context, P params, List<RecognizerDataProvider> dataProviders,
                             TimeoutProvider timeoutProvider, TimeoutProvider silenceTimeoutProvider,
                             Executor executor, Executor backgroundExector) {
        System.out.println(">>RecognizerSession constructor enters...");
        this._context = context;
        this._params = params;
        this._dataProviders = new ArrayList<>();
        this._dataProviders.addAll(dataProviders);
        this._executor = executor != null ? executor : new HandlerExecutor(new Handler(Looper.getMainLooper()));
        this._backgroundExecutor = backgroundExector != null ? backgroundExector : Task.BACKGROUND_EXECUTOR;
        this._listeners = new ArrayList<>();
        this._stateListeners = new ArrayList<>();
        this._timeoutProvider = timeoutProvider;
        this._silenceTimeoutProvider = silenceTimeoutProvider;
        this._state = null;
        System.out.println(">>RecognizerSession constructor exits...");
    }


    public RecognizerSessionResult getSessionResult() {
        return _sessionResult;
    }

    public Activity getContext() {
        return _context;
    }

    public List<RecognizerDataProvider> getDataProviders() {
        return _dataProviders;
    }

    public void start() {
        System.out.println(">>RecognizerSession start enters...");
        // This source's task is the root of the whole chain, and nothing in it runs until the
        // source is completed at the end of this method.
        final Task.TaskCompletionSource recognitionFinishedTaskSource = Task.create();
        // Built inside out. Inited, the joined parallel chains, StartRecognizer and Running are
        // linked with onSuccessTask, so a failed or cancelled step skips the later ones.
        // StopDataProviders, StopRecognizer and Stopped are attached with continueWithTask, so
        // they run whatever the earlier outcome was and release providers and recognizer even
        // after an error or abort.
        createStoppedState(
                createRunningState(
                        createStartRecognizerState(
                                createParallelStates(
                                        //main state machine (for instance, enroll)
                                        createInitState(recognitionFinishedTaskSource.getTask(), getRecognitionSession()),
                                        //data provider lifecycle machine
                                        new RecognizerSessionState[]{
                                                createGetPermissionsState(),
                                                createStartDataProvidersState()
                                        },
                                        //recognizer loading state
                                        new RecognizerSessionState[]{
                                                createLoadRecognizerState()
                                        }
                                ),
                                getRecognitionSession()
                        ),
                        getRecognitionSession()
                ).continueWithTask(createStopDataProvidersState(), getExecutor()).continueWithTask(createStopRecognizerState(), getExecutor()),
                getRecognitionSession()
        );

        //completing the source starts the state chain
        recognitionFinishedTaskSource.setResult(ExitReason.None);
        System.out.println(">>RecognizerSession start exits...");
    }

    /**
     * Drops references so the Activity, recognizer and providers can be collected. Afterwards
     * every method that checks _state first does nothing, while methods using _sessionResult or
     * _dataProviders directly must not be called again.
     */
    public void teardown() {
        _listeners.clear();
        _stateListeners.clear();
        _context = null;
        _recognizer = null;
        _dataProviders = null;
        _timeoutProvider = null;
        _silenceTimeoutProvider = null;
        _sessionResult = null;

        _state = null;
        _backgroundState = null;
    }

    /**
     * Null listeners are ignored; duplicates are not checked, so a listener added twice is called
     * twice per event.
     */
    public void addListener(U listener) {
        if (listener != null )
            this._listeners.add(listener);
    }

    public void removeListener(U listener) {
        this._listeners.remove(listener);
    }

    public void addStateListener(RecognitionStateListener listener) {
        this._stateListeners.add(listener);
    }

    public void removeStateListener(RecognitionStateListener listener) {
        this._stateListeners.remove(listener);
    }

    public RecognizerDataProvider.DataProviderError getErrorCode() {
        return _errorCode;
    }

    /**
     * Copies the session's params into a fresh EnrollParams by a JSON round trip through toJSON
     * and fromJSON, so regeneration works whichever params type the session holds. A JSONException
     * is rethrown unchecked.
     */
    public byte[] regenerate() {
        try {
            EnrollParams params = new EnrollParams(getContext());
            params.fromJSON(getParams().toJSON());
            return params.regenerate();
        } catch (JSONException e ) {
            throw new RuntimeException(e);
        }
    }

    //COMMANDS TO UNDERLYING STATES

    public void abort() {
        abort(ExitReason.Aborted);
    }

    /**
     * The result records Perms instead of the given reason while the current state is
     * GetPermissions, but the states themselves are still aborted with the given reason. Before
     * the first enter or after teardown the states are not touched. If the foreground state
     * throws, the background state is skipped and the exception goes to reportErrorOnMainThread
     * instead of the caller.
     */
    public void abort(ExitReason exitReason) {
        _logger.debug("abort: {}", exitReason);
        if (_sessionResult != null) {
            _sessionResult.setExitReason(_state instanceof GetPermissions ? ExitReason.Perms : exitReason);
        }
        if (_state != null) {
            try {
                this._state.abortAuthentication(exitReason);
                if (this._backgroundState != null)
                    this._backgroundState.abortAuthentication(exitReason);
            } catch(Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    /**
     * True only while the foreground state is a Paused instance; unPause forwards to whichever
     * state is current.
     */
    public boolean isPaused() {
        return this._state instanceof Paused;
    }

    public void unPause() {
        if (_state!=null) {
            try {
                this._state.unPause();
            } catch(Exception e) {
                reportErrorOnMainThread(e);
            }

        }
    }

    public Exception getLastException() {
        return _lastException;
    }

    // ACCESS MEMBERS FOR THE RecognizerSessionState IMPL'S TO HELP THEM DO THEIR WORK

    public Logger getLogger() {
        return _logger;
    }

    public P getParams() {
        return _params;
    }

    public T getRecognizer() {
        return _recognizer;
    }

    /**
     * Mirrored into the result so it carries the recognizer when parcelled.
     */
    public void setRecognizer(T recognizer) {
        this._recognizer = recognizer;
        this._sessionResult.setRecognizer(recognizer);
    }

    /**
     * The folder the recognizer logs this session into; the result carries it too.
     */
    public void setSessionLogDir(File sessionLogDir) {
        this._sessionLogDir = sessionLogDir;
        this._sessionResult.setSessionLogPath(sessionLogDir);
    }

    public Executor getExecutor() {
        return _executor;
    }

    public Executor getBackgroundExecutor() {
        return _backgroundExecutor;
    }

    public RecognizerSessionState<T,P,C> getCurrentState() {
        return this._state;
    }

    public TimeoutProvider getTimeoutProvider() {
        return this._timeoutProvider;
    }

    public TimeoutProvider getSilenceTimeoutProvider() {
        return this._silenceTimeoutProvider;
    }

    //STATE TRANSITIONS

    public void enter(RecognizerSessionState<T,P,C> state) {
        // A foreground state replaces _state and a background state goes to _backgroundState, so
        // one of each can be current at the same time.
        if (state.isForeground())
            this._state = state;
        else
            this._backgroundState = state;
    }

    /**
     * Only a background state is cleared on exit; the foreground _state stays set until the next
     * foreground state enters, so routing keeps reaching the last one.
     */
    public void exit(RecognizerSessionState<T,P,C> state)
    {
        if (!state.isForeground())
            this._backgroundState=null;
    }


    //DATA FROM DATA PROVIDERS

    public void onRecognitionData(byte[] data, int sampleCount) {
        // Provider data goes only to the foreground state; data arriving before the first enter or
        // after teardown is dropped.
        if (this._state != null) {
            try {
                this._state.onRecognitionData(data, sampleCount);
            } catch( Exception e ) {
                reportErrorOnMainThread(e);
            }
        }
    }

    //TIMEOUTS
    public void onTimeout() {
        onTimeout(null);
    }

    public void onTimeout(TimeoutProvider timeoutProvider) {
        if (this._state != null) {
            try {
                // Identity comparison: only the exact silence provider instance yields
                // SilenceTimedOut. The general provider, any other provider, or the no-argument
                // onTimeout passing null yields TimedOut.
                ExitReason exitReason = (timeoutProvider != null && timeoutProvider == this._silenceTimeoutProvider)
                        ? ExitReason.SilenceTimedOut : ExitReason.TimedOut;
                _logger.debug("onTimeout {}", exitReason);
                // A timeout ends the current state through exit rather than abort, so the result's
                // exit reason is not set here.
                this._state.exit(exitReason);
            } catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    //reflect data provider state to the state machine

    public void onDataProviderReady(RecognizerDataProvider dataProvider) {
        // Provider lifecycle events follow the same rule as data: forwarded to the foreground
        // state only, with failures posted back through reportErrorOnMainThread.
        if (this._state != null) {
            try {
                this._state.onDataProviderReady(dataProvider);
            } catch( Exception e ) {
                reportErrorOnMainThread(e);
            }

        }
    }

    public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
        if (this._state != null) {
            try {
                this._state.onDataProviderReleased(dataProvider);
            } catch( Exception e ) {
                reportErrorOnMainThread(e);
            }

        }
    }

    public void onDataProviderErrored(RecognizerDataProvider dataProvider, RecognizerDataProvider.DataProviderError error) {
        if (this._state != null) {
            try {
                this._state.onDataProviderErrored(dataProvider, error);
            } catch( Exception e ) {
                reportErrorOnMainThread(e);
            }

        }
    }

    //CALLBACKS FROM THE STATE MACHINES

    public void setErrorCode(RecognizerDataProvider.DataProviderError errorCode) {
        this._errorCode = errorCode;
    }

    public void setLastException(Exception e) {
        this._lastException = e;
    }

    public void recognitionFinished(ExitReason exitReason) {
        _logger.debug("recognitionFinished: {}", exitReason);
        System.out.println(">>RecognizerSession recognitionFinished  " + exitReason.toString());
        System.out.println(">>RecognizerSession lastException  " + ( getLastException()==null ? "none" : getLastException().getMessage()));
        // The reason is stored before any listener runs, so every listener and later readers of
        // getSessionResult see the same value.
        this._sessionResult.setExitReason(exitReason);
        for (U l : this._listeners) {
            l.onRecognitionSessionFinished(this._sessionResult.getExitReason(), this._recognizer);
        }
    }

    /**
     * onRunning, onInit, onLoaded, onPaused and onRegeneration are invoked by the states and only
     * fan out to the listeners, synchronously and in registration order.
     */
    public void onRunning() {
        for (U l : this._listeners) {
            l.onRecognitionSessionStarted(this._params, this._recognizer);
        }
    }

    public void onInit() {
        for (U l : this._listeners) {
            l.onRecognitionSessionInit(this._params);
        }
    }

    public void onLoaded() {
        for (U l : this._listeners) {
            l.onRecognitionSessionLoaded(this._params, this._recognizer);
        }
    }

    public void onPaused() {
        for (U l : this._listeners) {
            l.onRecognitionSessionPaused();
        }
    }

    public void onRegeneration() {
        for (U l : this._listeners) {
            l.onRegeneration();
        }
    }

    // CALLBACKS FOR RECOGNIZER FEEDBACK

    public void onFaceStateUpdated(FaceRecognizerState state) {
        // Recognizer feedback goes to the state listeners, which are separate from the session
        // listeners.
        for (RecognitionStateListener l : this._stateListeners) {
            l.onFaceStateUpdated(state);
        }
    }

    public void onVoiceStateUpdated(VoiceRecognizerState state) {
        for (RecognitionStateListener l : this._stateListeners) {
            l.onVoiceStateUpdated(state);
        }
    }

    public void onFaceUnavailable() {
        for (RecognitionStateListener l : this._stateListeners) {
            l.onFaceUnavailable();
        }
    }

    public void onVoiceUnavailable() {
        for (RecognitionStateListener l : this._stateListeners) {
            l.onVoiceUnavailable();
        }
    }

    //STATE MACHINE SETUP:

    //SEQUENCING FUNCTIONS

    protected Task<ExitReason> createInitState(Task<ExitReason> previousTask, C self) {
        // Inited runs on the session executor, and only if the previous task succeeded.
        return previousTask.onSuccessTask(new Inited<>(self), getExecutor());
    }

    protected Task<ExitReason> createRunningState(Task<ExitReason> previousTask, C self) {
        return previousTask.onSuccessTask(new Running<>(self), getExecutor());
    }


    /**
     * Both chains start from the same task, so neither waits for the other; each array is handed
     * to BoltsUtils.onSuccessChain with the UI thread executor rather than the session executor.
     */
    protected Task<ExitReason> createParallelStates(Task<ExitReason> runningTask, Continuation<ExitReason, Task<ExitReason>>[] dataProviderStates, Continuation<ExitReason, Task<ExitReason>>[] otherStates) {
        List<Task<ExitReason>> chains = new ArrayList<>();

        Task<ExitReason> second = BoltsUtils.onSuccessChain(runningTask, Arrays.asList(otherStates), Task.UI_THREAD_EXECUTOR);
        chains.add(second);

        Task<ExitReason> first = BoltsUtils.onSuccessChain(runningTask, Arrays.asList(dataProviderStates), Task.UI_THREAD_EXECUTOR);
        chains.add(first);

        // the combined result is the highest ranked exit reason of the parallel chains
        return BoltsUtils.whenAll(chains, new BoltsUtils.ResultAggregator<ExitReason>() {
            @Override
            public ExitReason getResult(List<ExitReason> exitReasons) {
                return selectExitReason(exitReasons);
            }

            public ExitReason selectExitReason(List<ExitReason> exitReasons) {
                // Sorts the collected reasons in place in descending natural order and takes the
                // first. For example, if one chain ends in a reason that compares greater than the
                // other's, that reason becomes the combined result.
                Collections.sort(exitReasons, Collections.reverseOrder());
                return exitReasons.get(0);
            }
        });
    }

    protected RecognizerSessionState<T,P,C> createGetPermissionsState() {
        return new GetPermissions<>(getRecognitionSession(), this._dataProviders);
    }

    protected RecognizerSessionState<T,P,C> createStartDataProvidersState() {
        return new StartDataProviders<>(getRecognitionSession(), this._dataProviders);
    }

    protected RecognizerSessionState<T,P,C> createLoadRecognizerState() {
        return new LoadRecognizer<>(getRecognitionSession());
    }

    /**
     * The StartRecognizer state is built from getRecognitionSession(), which is the same object
     * passed in as self.
     */
    protected Task<ExitReason> createStartRecognizerState(Task<ExitReason> previousTask, C self) {
        return previousTask.onSuccessTask(new StartRecognizer(getRecognitionSession()), getExecutor());
    }

    protected RecognizerSessionState<T,P,C> createStopRecognizerState() {
        return new StopRecognizer<>(getRecognitionSession());
    }

    protected RecognizerSessionState<T,P,C> createStopDataProvidersState() {
        return new StopDataProviders<>(getRecognitionSession(), this._dataProviders);
    }

    /**
     * Uses continueWithTask, so Stopped runs after the stop states whatever the earlier outcome
     * was.
     */
    protected Task<ExitReason> createStoppedState(Task<ExitReason> previousTask, C self) {
        return previousTask.continueWithTask(new Stopped(self),  getExecutor());
    }

    //HELPERS

    protected C getRecognitionSession() {
        // Unchecked cast; it holds only when C is the runtime class's own type.
        return (C) this;
    }

    /**
     * The state is read when the posted task runs, not when the error happened, so the exception
     * goes to whatever state is current then, and is dropped if teardown ran in between.
     */
    protected void reportErrorOnMainThread(final Exception e) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                RecognizerSessionState<T,P,C> state = RecognizerSession.this._state;
                if (state != null)
                    state.exit(e);
            }
        });
    }


    //the RecognitionSessionListener interface defines the set of feedback provided to the caller
    public static interface RecognitionSessionListener<T extends MultiRecognizer, P extends SmmaParams<T>> {
        /**
         * Feedback to the caller about session progress, driven by the state-machine callbacks
         * above.
         */
        void onRecognitionSessionInit(P params);
        void onRecognitionSessionStarted(P params, T authenticator);
        void onRecognitionSessionPaused();
        void onRecognitionSessionFinished(ExitReason exitReason, T authenticator);
        void onRecognitionSessionLoaded(P params, T authenticator);
        void onRegeneration();
    }

    /**
     * Feedback about the face and voice recognizers, fanned out by the onFace and onVoice methods.
     */
    public static interface RecognitionStateListener {
        void onFaceStateUpdated(FaceRecognizerState state);
        void onVoiceStateUpdated(VoiceRecognizerState state);
        void onFaceUnavailable();
        void onVoiceUnavailable();
    }
}
