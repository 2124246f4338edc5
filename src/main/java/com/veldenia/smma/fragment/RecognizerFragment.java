package com.veldenia.smma.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.ezbio.android.sdk.view.RoundShapeView;
import com.veldenia.fragment.FinishableFragment;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.RecognizerSession.RecognitionSessionListener;
import com.veldenia.smma.session.RecognizerSession.RecognitionStateListener;
import com.veldenia.smma.session.state.GetPermissions;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.util.DataCache;
import com.veldenia.util.ResourceUtil;
import com.veldenia.video.CameraPreview;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fragment that handles originating a recognizer session of a particular type.
 *
 * @param <T> any recognizer
 * @param <P> recognizer parameters corresponding to T
 */
public abstract class RecognizerFragment<T extends MultiRecognizer, P extends SmmaParams<T>> extends FinishableFragment implements
    RecognitionSessionListener<T, P>, RecognitionStateListener {

  protected static final String RESULTCODE_FIELD = "resultCode";
  protected static final String RESULTINTENT_FIELD = "resultIntent";

  protected Logger _logger = LoggerFactory.getLogger(this.getClass());
  protected CameraPreview _cameraView;
  protected ViewGroup _overlay;
  /**
   * The code stays RESULT_CANCELED until a session finishes with Completed.
   */
  protected int _resultCode = Activity.RESULT_CANCELED;
  protected Intent _resultIntent = new Intent();
  protected RecognizerSession _recognitionSession;
  protected int _faceVisibility;
  ProgressDialog _regenerationDlg;
  AlertDialog _errorDialog;
  protected RoundShapeView oscilloscope;
  protected ImageView mic_ic;
  protected FrameLayout voice_layout;
  protected int mic_ic_width;
  protected int mic_ic_height;
  protected TextView voice_enroll_phrase;

  public RecognizerFragment() {
    // Every instance starts with a Bundle, so setParams and the static setArguments can write into
    // getArguments() without a null check.
    setArguments(new Bundle());
  }

  /**
   * get the result code to return to calling activity.
   *
   * @return ok/cancelled
   */
  public int getResultCode() {
    return _resultCode;
  }

  /**
   * the result intent is the intent delivered to the client when a session ends.
   *
   * @return _resultIntent, rebuilt for every new session. Call sendBroadcast() to get the information to the client.
   */
  public Intent getResultIntent() {
    return _resultIntent;
  }

  /**
   * store the params in the arguments of the given fragment.
   *
   * @param fragment the new fragment param
   * @param params any recognizer parameters corresponding to T
   * @return returns the fragment
   */
  protected static <F extends Fragment, P extends SmmaParams> F setArguments(final F fragment, final P params) {
    // This needs the fragment to already have an arguments Bundle, as one built by this class's
    // constructor does.
    fragment.getArguments().putParcelable(SmmaParams.FIELD_NAME, params);
    return fragment;
  }

  /**
   * read the params from the fragment arguments.
   *
   * @return any recognizer parameters corresponding to T
   */
  @SuppressWarnings("unchecked")
  public P getParams() {
    return (P) SmmaParams.fromBundle(getArguments(), getActivity());
  }

  /**
   * store the params in the fragment arguments.
   *
   * @param p recognizer parameters corresponding to T
   */
  public void setParams(final P p) {
    getArguments().putParcelable(SmmaParams.FIELD_NAME, p);
  }

  /**
   * get the recognizer session currently in progress, or null if no session has been started or the fragment has
   * been finished.
   *
   * @return the currently active session
   */
  public RecognizerSession getRecognitionSession() {
    return _recognitionSession;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    System.out.println(">>RecognizerFragment onCreateView inflating getLayoutId " + getLayoutId());
    final View v = inflater.inflate(getLayoutId(), container, false);
    System.out.println(">>RecognizerFragment onCreateView inflated ok");
    // When the fragment is not re-captured, we loose the instance of the dialog.
    _regenerationDlg = null;

    // The code and intent are restored after recreation. startRecognitionSession replaces the
    // intent when a new session starts.
    if (savedInstanceState != null) {
      _resultCode = savedInstanceState.getInt(RESULTCODE_FIELD);
      _resultIntent = savedInstanceState.getParcelable(RESULTINTENT_FIELD);
    }
    final int previewID = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "camera_view", "id");
    final int overlayID = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "overlay", "id");

    final int voice_layoutID = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "voice_layout", "id");
    final int voice_enroll_phraseID = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "voice_enroll_phrase", "id");

    _cameraView = (CameraPreview) v.findViewById(previewID);
    System.out.println(">>RecognizerFragment got a valid CameraPreview (" + Integer.toHexString(previewID) + ")? " + (_cameraView != null));
    _overlay = (ViewGroup) v.findViewById(overlayID);
    System.out.println(">>RecognizerFragment got a valid overlay (" + Integer.toHexString(overlayID) + ")? " + (_overlay != null));
    // Returning true consumes long presses on the overlay, so they go no further.
    _overlay.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(final View arg0) {
        return true;
      }
    });

    voice_layout = (FrameLayout) v.findViewById(voice_layoutID);
    mic_ic = (ImageView) v.findViewById( ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "mic_ic", "id"));
    mic_ic.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The listener removes itself, so only the first layout pass is recorded. Later size
        // changes of the icon are not picked up.
        mic_ic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mic_ic_width = mic_ic.getWidth();
        mic_ic_height = mic_ic.getHeight();
        System.out.println("mic_ic w="+mic_ic.getWidth()+", mw="+mic_ic.getMeasuredWidth()+", maxw="+mic_ic.getMaxWidth()+", minw="+mic_ic.getMinimumWidth());
      }
    });

    oscilloscope = (RoundShapeView) v.findViewById( ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "oscilloscope", "id"));
    voice_enroll_phrase = (TextView) v.findViewById(voice_enroll_phraseID);

    return v;
  }

  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt(RESULTCODE_FIELD, _resultCode);
    savedInstanceState.putParcelable(RESULTINTENT_FIELD, _resultIntent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new session starts only when none exists or the last one reached Stopped. A session that
    // is still running after a resume is left alone. A screen that has reported without making
    // params (EzBio's, when its SDK is not initialised) gets none: it finishes with its result.
    if (getArguments().getParcelable(SmmaParams.FIELD_NAME) != null
        && (_recognitionSession == null || (_recognitionSession.getCurrentState() instanceof Stopped))) {
      System.out.println(">>RecognizerFragment onResume starting recognitionSession ");
      startRecognitionSession();
    }
  }

  @Override
  public void onPause() {
    _logger.debug("onPause");
    super.onPause();
    if ((_errorDialog != null) && _errorDialog.isShowing()) {
      _logger.debug("cancelling error dialog");
      _errorDialog.cancel();
    }

    if (_regenerationDlg != null) {
      // The dialog is dropped on pause; it is not reshown on resume.
      _regenerationDlg.cancel();
      _regenerationDlg = null;
    }
    _logger.debug("_recognitionSession {}", _recognitionSession);
    _logger.debug("getCurrentState {}", (_recognitionSession != null ? _recognitionSession.getCurrentState() : null));
    // Any other pause aborts the running session.
    if ((_recognitionSession != null) && !(_recognitionSession.getCurrentState() instanceof GetPermissions)) {
      // don't abort the session if we're finishing for getting perms
      _logger.debug("abortRecognitionSession");
      abortRecognitionSession();
    }
  }

  /**
   * Start a new recognition session with the params supplied by the extending fragment.
   */
  public void startRecognitionSession() {
    final P params = getParams();
    System.out.println("RecognizerFragment startRecognitionSession getParams? " + (params == null ? "null" : params.getLiveness()));
    System.out.println("RecognizerFragment startRecognitionSession getParams? " + (params == null ? "null" : params.getModes()));
    System.out.println("RecognizerFragment startRecognitionSession getParams? " + (params == null ? "null" : params.getBroadcastName()));
    // show or hide the camera image if it's not used (mode 2 is face).
    _faceVisibility = params.usesMode(2) ? View.VISIBLE : View.GONE;
    _cameraView.setVisibility(_faceVisibility);
    // show or hide the voice image (mode 1 is voice only)
    int voice_visibility = (params.getModes() == 1) ? View.VISIBLE : View.GONE;
    if( voice_layout != null)
      voice_layout.setVisibility(voice_visibility);
    if (voice_visibility == View.VISIBLE)
      voice_enroll_phrase.setText(EzBioSDK.getVoiceInstruction());
    // Auth flows never show the enrollment phrase, even in voice mode.
    if (params.getBroadcastName().contains("auth"))
      voice_enroll_phrase.setVisibility(View.GONE);

    // set up the activity result. make a new intent to make sure we replace all prior intent extras.
    _resultIntent = new Intent();
    // The broadcast name is used as the action, so receivers registered for that name get the
    // final result.
    _resultIntent.setAction(params.getBroadcastName());
    _resultIntent.putExtra(SmmaParams.FIELD_NAME, params);
    // start the session
    try {
      _logger.debug("{}: {}", params.getClass().getSimpleName(), params);
      _recognitionSession = makeRecognitionSession(params);
      // The session result is attached at start, so the result intent already carries it if the
      // session ends without calling back. updateResultIntent later overwrites the same key.
      _resultIntent.putExtra(RecognizerSessionResult.FIELD_NAME, _recognitionSession.getSessionResult());

      _recognitionSession.addListener(this);
      _recognitionSession.addStateListener(this);
      if (_overlay instanceof RecognitionSessionListener) {
        _recognitionSession.addListener((RecognitionSessionListener) _overlay);
        System.out.println(">>startRecognitionSession addListener done..");
      }
      if (_overlay instanceof RecognitionStateListener) {
        _recognitionSession.addStateListener((RecognitionStateListener) _overlay);
        System.out.println(">>startRecognitionSession addStateListener done..");
      }
      if (getActivity() instanceof RecognitionSessionListener) {
        _recognitionSession.addListener((RecognitionSessionListener) getActivity());
        System.out.println(">>startRecognitionSession addListener activity done..");
      }
      if (getActivity() instanceof RecognitionStateListener) {
        _recognitionSession.addStateListener((RecognitionStateListener) getActivity());
        System.out.println(">>startRecognitionSession addStateListener activity done..");
      }
      // The init broadcast goes out after all listeners are registered and before start(). Because
      // it is synchronous, receivers see the session before it runs.
      sendInitBroadcast(params);
      System.out.println(">>startRecognitionSession broadcast sent..");
      System.out.println(">>Recognition starting...");
      _recognitionSession.start();
      System.out.println(">>Recognition started...");

    } catch (final Exception e) {
      System.out.println(">>Exception in startRecognitionSession..." + e.getMessage());
      _logger.error("{}",e);
      // Only the exact message "no users enrolled" maps to NoEnrollments. Any other exception,
      // including one with a null message, reports Error.
      if (e.getMessage() != null && e.getMessage().equals("no users enrolled"))
        onRecognitionSessionFinished(ExitReason.NoEnrollments, null);
      else
        onRecognitionSessionFinished(ExitReason.Error, null);
    }
  }

  /**
   * abort the recognition session if it's in progress.
   */
  public void abortRecognitionSession() {
    if (_recognitionSession != null) {
      _recognitionSession.abort();
    }
  }

  /**
   * abort the recognition session if it's in progress because a timeout occured
   */
  public void timeoutRecognitionSession() {
    if (_recognitionSession != null) {
      _recognitionSession.onTimeout();
      // Clearing the reference means onPause will not abort it again. The next onResume starts a
      // fresh session.
      _recognitionSession = null;
    }
  }

  /**
   * the layout to inflate for this fragment.
   *
   * @return layout id
   */
  protected abstract int getLayoutId();


  /**
   * get the name of the voice model asset used for this recognition session.
   *
   * @param p smma param
   * @return model asset, or an empty string if there is none
   */
  protected static String getVoiceModelAsset(final SmmaParams p) {
    for (final String asset : p.getModelAssets()) {
      // The prefix check is made on the last path element only. The first asset named "voice-..."
      // wins, and an empty asset list gives "".
      final String[] pathElements = asset.split(File.separator);
      if (pathElements[pathElements.length - 1].startsWith("voice-")) {
        return asset;
      }
    }
    return "";
  }

  /**
   * construct a recognition session.
   *
   * @param params recognizer parameters corresponding to T
   * @return recognizer session
   */
  protected abstract RecognizerSession makeRecognitionSession(P params);

  @Override
  public void onRecognitionSessionFinished(final ExitReason reason, final T recognizer) {
    System.out.println(">>RecognizerFragment onRecognitionSessionFinished..."+reason.name());
    _logger.debug("onRecognitionSessionFinished {} {}", reason, recognizer);
    _resultCode = makeResultCode(reason, recognizer);
    // After finish() or a timeout the session is null, so the intent keeps whatever result it
    // held.
    if (_recognitionSession != null) {
      updateResultIntent(_resultIntent, _recognitionSession.getSessionResult());
    }
    final P params = getParams();

    // Both branches broadcast the result intent, and in both only broadcast names containing
    // "auth" finish the fragment.
    if (isFinishableExitReason(reason)) {
      _logger.debug("finishable exit reason");
      sendBroadcast();
      if (params.getBroadcastName().contains("auth")) {
        finish();
      }
    } else {
      sendBroadcast();
      if (params.getBroadcastName().contains("auth")) {
        finish();
      }
    }
  }

  @Override
  public void finish() {
    System.out.println(">>RecognizerFragment finish...");
    // The references are cleared after the base finish. getRecognitionSession then returns null
    // and getResultIntent returns an empty intent.
    super.finish();
    _overlay = null;
    _cameraView = null;
    _recognitionSession = null;
    _resultIntent = new Intent();
  }

  /**
   * send the init broadcast carrying the params and the session.
   */
  protected void sendInitBroadcast(final SmmaParams p) {
    _logger.debug("sending init broadcast");
    System.out.println(">>sending init broadcast.. "+p.getBroadcastName());
    Intent intent = new Intent(p.getInitBroadcastName());
    intent.putExtra(p.getBroadcastName(), p);
    RecognizerSession session = _recognitionSession;
    DataCache.putIntentExtra(intent, "session", _recognitionSession);


    // sendBroadcastSync runs matching receivers before returning, on the calling thread.
    LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(intent);
  }
  protected void sendBroadcast(){
    _logger.debug("sending broadcast");
    System.out.println(">>sending broadcast..");
    LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(_resultIntent);
  }

  /**
   * every exit reason except Perms is finishable.
   *
   * @return true/false
   */
  protected boolean isFinishableExitReason(final ExitReason reason) {
    // A Perms exit is the session pausing to request permissions, not a final outcome.
    return (reason != ExitReason.Perms);
  }

  /**
   * Simple implementation creates a result code of RESULT_OK if the session completed, RESULT_CANCELED otherwise.
   *
   * @param reason exit reason
   * @param r recognizer
   * @return result code
   */
  public int makeResultCode(final ExitReason reason, final T r) {
    // Only Completed yields RESULT_OK. Every other reason, including NoEnrollments and Error,
    // yields RESULT_CANCELED.
    return (reason == ExitReason.Completed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
  }


  /**
   * Override this to provide additional result code data other than the raw result code in makeResultCode() by
   * appending data to the result intent.
   *
   * @param ri result intent
   * @param r session result
   */
  public void updateResultIntent(final Intent ri, final RecognizerSessionResult r) {
    ri.putExtra(RecognizerSessionResult.FIELD_NAME, r);
  }

  @Override
  public void onRecognitionSessionPaused() {
    System.out.println(">>RecognizerFragment onRecognitionSessionPaused");
  }

  @Override
  public void onRecognitionSessionInit(final P params) {
    System.out.println(">>RecognizerFragment onRecognitionSessionInit");
  }

  @Override
  public void onRecognitionSessionLoaded(final P params, final T r) {
    System.out.println(">>RecognizerFragment onRecognitionSessionLoaded");
  }

  @Override
  public void onRecognitionSessionStarted(final P params, final T r) {
    System.out.println(">>RecognizerFragment onRecognitionSessionStarted");
    // The regeneration dialog closes once the session reports started.
    if (_regenerationDlg != null) {
      // If regeneration dialog was still open, close as soon as we get the O.k. from the session
      // that it has started.
      _regenerationDlg.dismiss();
      _regenerationDlg = null;
    }
    int voice_visibility = (params.getModes() == 1) ? View.VISIBLE : View.GONE;
    if (voice_visibility == View.VISIBLE) {
      //- set the oscilloscope images w/h in customized view based on main image
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) oscilloscope.getLayoutParams();
      layoutParams.width = mic_ic_width;
      // The oscilloscope gets the icon's width and twice its height. For example, a 100x100 icon
      // gives a 100x200 oscilloscope. Both fields stay 0 until the first layout pass records them,
      // so an earlier start gives a zero-sized view.
      layoutParams.height = mic_ic_height * 2;
      oscilloscope.setLayoutParams(layoutParams);
      System.out.println(">> oscilloscope width " + mic_ic_width + ", height " + mic_ic_height);
    }
  }

  @Override
  public void onFaceUnavailable() {
    System.out.println(">>RecognizerFragment onFaceUnavailable");
    showMediaUnavailableDialog(ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "camera_error", "string"));
  }

  @Override
  public void onVoiceUnavailable() {
    System.out.println(">>RecognizerFragment onVoiceUnavailable");
    showMediaUnavailableDialog(ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "audio_record_error", "string"));
  }

  @Override
  public void onRegeneration() {
    // Dialogs must be created on the UI thread, so the progress dialog is posted there. It is
    // indeterminate and stays until the session reports started or the fragment pauses.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final int title = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "autoregeneration_title",
            "string");
        final int message = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "autoregeneration_msg", "string");
        _regenerationDlg = ProgressDialog.show(getActivity(), getString(title), getString(message), true);
      }
    });
  }

  protected void showMediaUnavailableDialog(final int messageResID) {
    // check whether both camera and microphone are not available
    if ((_errorDialog != null) && _errorDialog.isShowing()) {
      final int errorMessage = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "camera_audio_error",
          "string");
      _errorDialog.setMessage(getString(errorMessage));
      return;
    }

    final int errorTitle = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "bad_error_title", "string");
    // The dialog is not cancelable, so only the OK button closes it, and that also finishes the
    // fragment. onPause cancels it without finishing.
    _errorDialog = new AlertDialog.Builder(getActivity()).setTitle(errorTitle).setMessage(messageResID).setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            finish();
          }
        }).create();
    _errorDialog.show();
  }

  private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animator) {
      System.out.println(">> anim start....");
    }

    @Override
    public void onAnimationEnd(Animator animator) {
      System.out.println(">> anim end....");
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
  };

  private ArrayList<Animator> getAnimators(float rmsdb) {
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(oscilloscope, "scaleX", 1f, rmsdb);
    scaleX.setRepeatCount(0);
    // With a repeat count of 0 each animator runs once, so the repeat mode has no effect.
    scaleX.setRepeatMode(ValueAnimator.REVERSE);

    ObjectAnimator scaleY = ObjectAnimator.ofFloat(oscilloscope, "scaleY", 1f, rmsdb);
    scaleY.setRepeatCount(0);
    scaleY.setRepeatMode(ValueAnimator.REVERSE);

    int color_min = Color.parseColor("#ff1e50a3");
    int color_max = Color.parseColor("#ffa9c3ef");
    // The color goes from the darker to the lighter shade on every update, no matter the energy.
    ObjectAnimator color_anim = ObjectAnimator.ofObject(oscilloscope, "currentPaint", new ArgbEvaluator(), color_min, color_max);
    color_anim.setDuration(50);

    ArrayList<Animator> arrayAnim = new ArrayList<Animator>();
    arrayAnim.add(scaleX);
    arrayAnim.add(scaleY);
    arrayAnim.add(color_anim);

    return arrayAnim;
  }

  private void startAnimatorSet(float rmsdb) {
    System.out.println(">> startAnimatorSet called with "+rmsdb);
    AnimatorSet animSet = new AnimatorSet();
    // A duration set on the AnimatorSet overrides each child's own duration, so scale and color
    // all run for 50 ms. Every voice update starts a new set, without cancelling the previous one.
    animSet.setDuration(50);
    animSet.addListener(animatorListener);
    // Energy is offset by 1 so silence leaves the scale at 1. For example, an energy of 0.5 grows
    // the oscilloscope from 1x to 1.5x. A negative energy shrinks it below its layout size.
    animSet.playTogether(getAnimators(rmsdb+1f));
    animSet.start();
  }

  @Override
  public void onVoiceStateUpdated(final VoiceRecognizerState vs) {
    // Oscilloscope animation only runs in voice-only mode, where the voice layout is shown.
    if (getParams().getModes() == 1) {
      System.out.println(">> Voice State Updated " + vs.getEnergy());
      startAnimatorSet(vs.getEnergy());
    }
  }

  @Override
  public void onFaceStateUpdated(final FaceRecognizerState fs) {

  }
}
