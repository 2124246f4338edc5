/*
 * Runs a face and/or voice authentication session configured from intent extras, and reports
 * progress and the outcome through a static AuthSessionCallback. onCreate resolves model asset
 * names, either from EzBioSDK's configured paths or from the bundled "smma/model" assets. onResume
 * calls buildAuthParams, which validates the extras, picks the mode, checks for an enrollment file
 * and selects an enrollment store; it then creates and starts an AuthSession on the CameraPreview
 * view, and onPause aborts that session. Face and voice state updates reach the callback only
 * while callbackEnabled is true. onRecognitionSessionFinished turns the exit reason and per-mode
 * results into a result code, a message and a three-element boolean array.
 */
package com.telrinia.ezbio.android.sdk.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.ezbio.android.sdk.utils.Encryptor;
import com.veldenia.smma.FaceLivenessChallengeState;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.enrollment.ByteEnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.AuthListener;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.ImageDataProvider;
import com.veldenia.smma.view.FaceChallengeFeedbackFrameView;
import com.veldenia.util.ResourceUtil;
import com.veldenia.video.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that runs a custom face and/or voice authentication session for `EzBioSDK`.
 *
 * The starting intent must carry the "user_id" and "CAMERA_VIEW_ID" extras; optional
 * extras are "auth_mode", "auth_timeout", "camera_facing" and "alias".
 *
 * The outcome is delivered through
 * `AuthSessionCallback.onAuthenticationDone(int, String, boolean[])`, where the
 * boolean array holds the per-model authentication results
 * (for a single mode: index 0 is voice, index 1 is face).
 **/
public class CustomAuthenticationActivity extends Activity
implements
  AuthListener, 
  RecognizerSession.RecognitionStateListener {

	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Read from the "user_id" extra in buildAuthParams, and used as the prefix of the enrollment
	 * file names checked there.
	 */
	private String userId = null;
	/**
	 * Stays -1 until buildAuthParams reads "auth_mode"; only the four Constants values checked
	 * there are accepted.
	 */
	private int authMode = -1;
	/**
	 * These three asset names are resolved once in onCreate; each one is null if the asset listing
	 * throws.
	 */
	private String faceModelAsset = "";
	private String voiceModelAsset =  "";
	private String livenessModelAsset = "";

    /**
     * Looked up only in onResume, when the liveness challenge UI is enabled and the mode is not
     * voice-only; otherwise it stays null, and onFaceStateUpdated checks for that before using it.
     */
    private FaceChallengeFeedbackFrameView challengeFeedbackView;

	/**
	 * Created anew on each onResume and aborted in onPause; it stays null if onResume returned
	 * before creating it.
	 */
	private AuthSession recognitionSession;

	// Activity State vars
	private static AuthSessionCallback authCallback;
	/**
	 * View id of the CameraPreview, taken from the "CAMERA_VIEW_ID" extra; -1 means the extra was
	 * missing.
	 */
	private int cameraViewId;
	/**
	 * Bitmask set in buildAuthParams: 1 is voice, 2 is face, 3 is both. It is read by
	 * getAvailableModelAssets, by the challenge-view check in onResume and by the enrollment file
	 * name.
	 */
	private int mode;
	/**
	 * 1 only for AUTH_FACE_AND_VOICE, otherwise 0; it is handed unchanged to AuthParams.
	 */
	private int combinationMethod;
	/**
	 * Keeps the raw extra value; only the value passed to ImageDataProvider is clamped to front or
	 * back.
	 */
	private int cameraFacing;
  	private int authFlag;
  	private boolean extraFlag;

  	private ExitReason exitReason;

	
	/**
	 * Result code and message callback, along with face and voice state information, used for
	 * authentication status feedback.
	 */
	public interface AuthSessionCallback 
  	{
	    /**
	     * Every call in this class passes a three-element array. Result codes: 0 for Completed, -2
	     * for Error, -1 for other exits or a failed liveness challenge, -3 for invalid intent
	     * data, -4 for a user who is not enrolled, -5 for an uninitialized SDK, and -9 for a
	     * missing view or a failure to read the enrollment.
	     */
	    public void onAuthenticationDone( int resultCode, String message, boolean[] enrollmentResult );

	    /**
	     * Called on each face state update with the face status, the light status and the
	     * brightness from FaceRecognizerState.
	     */
	    public void faceAuthStatus( int status, int light, float brightness);

	    /**
	     * Receives the challenge strings from FaceLivenessChallengeState; a status of
	     * "CHALLENGE_FAILED" also triggers onAuthenticationDone(-1) and stops further state
	     * reporting.
	     */
	    public void faceLivenessChallengeStatus( String challengeTarget, String challengeStatusString, String challengeStatusFailureString);

	    /**
	     * Receives the noise status and energy from VoiceRecognizerState on each voice update.
	     */
	    public void voiceAuthStatus( int status, float rms );
  	}
  	
  	/**
  	 * Static method used to configure the activity callback used for authentication
  	 * results and state information.
  	 *
  	 * @param callback The `CustomAuthenticationActivity.AuthSessionCallback` callback
  	 * @throws Exception if callback parameter is null
  	 */
  	public static void setCustomAuthenticationCallback (AuthSessionCallback callback) throws Exception 
  	{
	    // On a null argument the previously stored callback is kept.
	    if (callback == null)
	    {
		 	EzBioSDK.log (EzBioSDK.LOG.ERROR, "Null CustomAuthenticationActivityCallback parameter passed to setAuthenticationCallback");
		 	throw new IllegalArgumentException ("Null CustomAuthenticationActivityCallback parameter");
	    }
	    // Static, so a callback set once serves every later instance of this activity until it is
	    // replaced.
	    authCallback = callback;
  }

  /**
   * Set to true on each onResume and cleared after a failed liveness challenge, which stops face
   * and voice updates from being forwarded; onRecognitionSessionFinished does not consult it.
   */
  protected boolean callbackEnabled;
  protected void setCallbackEnabled(boolean b) {
    callbackEnabled = b;
  }
  protected boolean isCallbackEnabled() {
    return callbackEnabled;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    // Without an initialized SDK, the callback gets -5 and onCreate returns without resolving
    // model assets. The activity is finished here.
    if(!EzBioSDK.isSDKInitialized()) {
      System.out.println("onCreate::Attempting to call setCustomAuthenticationCallback when EzBioSDK has not been initialized");
      EzBioSDK.log(EzBioSDK.LOG.ERROR, "Attempted to start enrollment when EzBioSDK is not initialized.");
      super.onCreate(savedInstanceState);
      // Reports -5 with an all-false array, and only if a callback was set beforehand.
      if (authCallback != null)
        authCallback.onAuthenticationDone(-5, "EzBioSDK not initialized",  new boolean[3]);;
      this.finish();
      return;
    }

    // Resolved before the session is built, because getAvailableModelAssets later reads these
    // fields.
    this.setVoiceModelAsset( this.findVoiceModelAsset() );
    this.setFaceModelAsset( this.findFaceModelAsset() );
    this.setLivenessModelAsset( this.findLivenessModelAsset() );
    super.onCreate(savedInstanceState);
  }

	@Override
	public void onResume () 
	{	  	
	  	super.onResume();
	  	// Reset on every resume, so a liveness failure in an earlier session does not silence the
	  	// new one.
	  	callbackEnabled = true;
	 	// Runs before the challenge-view check because it sets mode, which that check reads; a
	 	// null result means the extras were rejected.
	 	AuthParams params = buildAuthParams();

        // Voice-only sessions (mode 1) need no face challenge frame. Returning early at the -9
        // report leaves no session started and the activity still open.
        if (EzBioSDK.isUseLivenessChallenge() && EzBioSDK.isShowLivenessChallengeUI() && mode != 1) {
            int resourceID = ResourceUtil.getResourceID(getResources(), getPackageName(), "face_challenge_frame", "id");
            this.challengeFeedbackView = (FaceChallengeFeedbackFrameView) findViewById(resourceID);
            if (this.challengeFeedbackView == null) {
                authCallback.onAuthenticationDone(-9, "Unable to retrieve face_challenge_frame id. Make sure the layout contains a FaceChallengeFeedbackFrameView component with id face_challenge_frame", new boolean[3]);
                return;
            } else {
                this.challengeFeedbackView.setVisibility(View.VISIBLE);
            }
        }

	  	if (params != null)
	  	{
		    // The camera view id comes from the intent. Listeners are registered before start() so
		    // that the session's events reach this activity.
		    recognitionSession = params.makeRecognitionSession ((CameraPreview)findViewById (cameraViewId));
		    recognitionSession.addListener (this);
		   	recognitionSession.addStateListener (this);
		    recognitionSession.start();
	    
	  	} 
	  	else 
	  	{
      		if (authCallback != null)
       			authCallback.onAuthenticationDone (-3, getResultMessage(ExitReason.Error), new boolean[3]);;
   			
			// On the null-params path the activity finishes right after reporting -3.
			this.finish();
			return;
	  	}
	}

	@Override
	public void onPause() 
	{
		super.onPause();

		try
		{ 
			System.out.println(">> aborting..."); 

			// recognitionSession is null if onResume returned before creating it. Any exception
			// from abort is caught so that onPause completes.
			if (recognitionSession != null)
			{
				recognitionSession.abort(); 
			}
		}
		catch (Exception e)
		{
			System.out.println("### caught exception in " + this.getClass().getName() + " onPause");
		}
	}

  	/**
  	 * This hook and the loaded, started and paused hooks below are no-ops; all result handling
  	 * happens in onRecognitionSessionFinished.
  	 */
  	@Override
  	public void onRecognitionSessionInit(AuthParams params)
  	{
  	}

  	@Override
  	public void onRecognitionSessionLoaded(AuthParams params, MultiAuthenticator multiAuthenticator) 
  	{ 	
  	}
    
  	@Override
  	public void onRecognitionSessionStarted(AuthParams params, MultiAuthenticator multiAuthenticator)
  	{
  	}

  	@Override
  	public void onRecognitionSessionPaused()
  	{
  	}
	
  	@Override
  	public void onRecognitionSessionFinished(ExitReason exitReason, MultiAuthenticator multiAuthenticator) 
  	{
		try{
			logger.debug("onRecognitionSessionFinished exitReason={}", exitReason);

			// For example, TimedOut gives code -1 with the "auth_timeout" string.
			int resultCode = getResultCode (exitReason);
			String message = getResultMessage(exitReason);

            // Mode codes follow the 1 = voice, 2 = face, 3 = face and voice scheme used by
            // buildAuthParams; the loop below only prints them.
            int[] authResultModes = multiAuthenticator.getAuthenticationResult().getModes();

			System.out.println("length of authResultModes=" + authResultModes.length);

			for (int i = 0; i < authResultModes.length; i++) {
				if (authResultModes[i] == 2) {
					System.out.println("########## face auth mode");
				}
				if (authResultModes[i] == 1) {
					System.out.println("########## voice auth mode");
				}
				if (authResultModes[i] == 3) {
					System.out.println("########## face/voice auth mode");
				}
			}

			boolean[] enrollmentResult = new boolean[3];
			for (int i=0; i < 3; i++){
				enrollmentResult[i] = false;
			}

			// With several modes, slot i takes the result of authResultModes[i]. For example,
			// modes {1, 2, 3} fill the three slots in that order. An empty array goes to the else
			// branch, where indexing [0] throws into the catch below, so no callback is made.
			if (authResultModes.length != 1) {
				for (int i=0; i < authResultModes.length; i++){
					enrollmentResult[i] = multiAuthenticator.getAuthenticationResult().getIsAuthentic(authResultModes[i]);
				}
			} else {
				// A single face mode goes to slot 1 and a single voice mode to slot 0; a single
				// mode 3 leaves all three slots false.
				if (authResultModes[0] == 2) {
					enrollmentResult[1] = multiAuthenticator.getAuthenticationResult().getIsAuthentic(authResultModes[0]);
				} else if (authResultModes[0] == 1) {
					enrollmentResult[0] = multiAuthenticator.getAuthenticationResult().getIsAuthentic(authResultModes[0]);
				}
			}

            // Any exception raised earlier in this method is caught and printed, and then the
            // callback is not called.
            if (authCallback != null)
                authCallback.onAuthenticationDone(resultCode, message, enrollmentResult);
		}catch (Exception e) {
			System.out.println("### caught exception in " + this.getClass().getName() + " onRecognitionSessionFinished " + e.getMessage());
			e.printStackTrace();
		}
  	}

  	/* Face/Voice state updates */
  	@Override
  	public void onFaceStateUpdated( FaceRecognizerState faceState )
  	{	
  		// Updates are dropped when no callback is set or after callbackEnabled was cleared by a
  		// failed challenge.
  		if (authCallback != null && callbackEnabled)
    	{
      		System.out.println("##CustomAuthenticationActivity::onFaceStateUpdated callback not null " + faceState.getFaceStatus() + "," + faceState.getLightStatus() + "," + faceState.getBrightness());
      		authCallback.faceAuthStatus( faceState.getFaceStatus(), faceState.getLightStatus(), faceState.getBrightness());

      		if (EzBioSDK.isUseLivenessChallenge()) {

				FaceLivenessChallengeState flcState = faceState.getFaceLivenessChallengeState();
				if (flcState != null) {
                    // The frame is updated only when the challenge UI setting is on and onResume
                    // found the view and made it visible.
                    if (EzBioSDK.isShowLivenessChallengeUI() && this.challengeFeedbackView != null && this.challengeFeedbackView.getVisibility() == View.VISIBLE) {
						this.challengeFeedbackView.updateFlcState(flcState);
					}
					String challengeStatusString = flcState.getChallengeStatusString();
					String challengeFailureStatusString = flcState.getChallengeFailureStatusString();
					String challengeTargetString = flcState.getChallengeTargetString();
					authCallback.faceLivenessChallengeStatus(challengeTargetString, challengeStatusString, challengeFailureStatusString);
					// On failure, -1 is reported with the status string as its message and further
					// updates are disabled; the session itself is not aborted here.
					if (challengeStatusString.equals("CHALLENGE_FAILED")) {
					    authCallback.onAuthenticationDone(-1, challengeStatusString, new boolean[3]);
					    callbackEnabled = false;
						return;
					}
				}

      		}
    	} 		
  	}
  
  	@Override
 	public void onVoiceStateUpdated( VoiceRecognizerState voiceState )
 	{	
  		// Uses the same gating as face updates, so a failed liveness challenge also stops voice
  		// reporting.
  		if (authCallback != null && callbackEnabled)
  		{
      		System.out.println("##CustomAuthenticationActivity::onVoiceStateUpdated callback not null " + voiceState.getNoiseStatus() + ", " + voiceState.getEnergy());
      		authCallback.voiceAuthStatus( voiceState.getNoiseStatus(), voiceState.getEnergy());
  		} 
  	}

  public void onVoiceUnavailable() {
	}
	public void onFaceUnavailable() {
	}
	public void onRegeneration() {
	}
 
  	/**
  	 * Looks up resource strings by name through ResourceUtil, so the app package must define
  	 * "auth_complete", "auth_timeout", "auth_aborted" and "auth_error". Error and any unlisted
  	 * reason map to "auth_error".
  	 */
  	String getResultMessage(ExitReason exitReason) {
    	String _msg = "";

    	switch (exitReason) 
    	{
      		case Completed: 
      		_msg = getString(ResourceUtil.getResourceID(this.getResources(), this.getPackageName(), "auth_complete", "string")); 
      		break;

      		case TimedOut:
      		_msg = getString(ResourceUtil.getResourceID(this.getResources(), this.getPackageName(), "auth_timeout", "string")); 
      		break;

      		case Aborted:
      		_msg = getString(ResourceUtil.getResourceID(this.getResources(), this.getPackageName(), "auth_aborted", "string")); 
      		break;

      		default:
      		_msg = getString(ResourceUtil.getResourceID(this.getResources(), this.getPackageName(), "auth_error", "string")); 
      		break;
    	}

    	return _msg;
  	}
  	
  	private String getFaceModelAsset() {
	return faceModelAsset;
  }

	private void setFaceModelAsset(String assetName) {
			faceModelAsset = assetName;
}

    private String getVoiceModelAsset() {
        return voiceModelAsset;
    }

    private void setVoiceModelAsset(String assetName) {
        voiceModelAsset = assetName;
    }

    private String getLivenessModelAsset() {
        return livenessModelAsset;
    }

    private void setLivenessModelAsset(String assetName) {
        livenessModelAsset = assetName;
    }

	/**
	 * Inserting every item at index 0 puts later additions in front of earlier ones.
	 */
	protected String[] getAvailableModelAssets() {
		List<String> modelAssetList = new ArrayList<String>();
        if (mode == 3) {
            //face and voice assets are inserted before it, so the combiner ends up last
            modelAssetList.add(0, getCombinerModelAsset());
        }
        // Trace for mode 3: [combiner], then [face, combiner], then [voice, face, combiner]. Mode
        // 2 gives [face] and mode 1 gives [voice].
        if ((mode & 2) == 2) {
			modelAssetList.add(0, getFaceModelAsset());
		}
		if ((mode & 1) == 1) {
            modelAssetList.add(0, getVoiceModelAsset());
		}
		String[] authModels;
        authModels = modelAssetList.toArray (new String [modelAssetList.size()]);
        for (String authModel:authModels){
            System.out.println(">>>authentication using " + authModel);
        }
        return modelAssetList.toArray(new String[modelAssetList.size()]);
	}

	/**
	 * Uses the same search as the find methods: the last SDK path ending in "combiner", or an
	 * asset named exactly "combiner", with the first entry as a fallback. It returns null if
	 * listing the assets throws.
	 */
	private String getCombinerModelAsset() {
		String[] modelArray = EzBioSDK.getModelAssetPaths();
		String theModel = null;

		if (modelArray != null) {
			// The loop keeps the last match, so with several matches the later one wins; with no
			// match the first entry stays.
			theModel = modelArray[0];
			for (String candidate : modelArray) {
				if (candidate.endsWith("combiner")) {
					theModel = candidate;
				}
			}
		} else {
			try {
				// Asset listing returns bare names rather than paths, which is why this branch
				// compares with equals where the path branch uses endsWith.
				String[] assets = this.getAssets().list("smma/model");
				theModel = assets[0];
				for (String candidate : assets) {
					if (candidate.equals("combiner")) {
						theModel = candidate;
					}
				}
			} catch (Exception e) {
				return null;
			}
		}

		return theModel;
	}

  /**
   * Finds the voice model asset: the last entry ending in "voice-tssv-udp_enUS" among the
   * SDK's model asset paths, or the one named so under "smma/model" in the assets if no
   * paths are set. Falls back to the first entry.
   */
  private String findVoiceModelAsset() {
    String[] modelArray = EzBioSDK.getModelAssetPaths();
    String theModel = null;

    if (modelArray != null) {
      theModel = modelArray[0];
      for (String candidate : modelArray) {
        // Matches by suffix because the configured entries are full paths.
        if (candidate.endsWith("voice-tssv-udp_enUS")) {
          theModel = candidate;
        }
      }
    } else {
      try {
        String[] assets = this.getAssets().list("smma/model");
        // An empty asset list makes assets[0] throw, and the catch then returns null.
        theModel = assets[0];
        for (String candidate : assets) {
          if (candidate.equals("voice-tssv-udp_enUS")) {
            theModel = candidate;
          }
        }
      } catch (Exception e) {
        return null;
      }
    }

    return theModel;
  }

    /**
     * Finds the face model asset: the last entry containing "face-pnn" among the SDK's
     * model asset paths, or under "smma/model" in the assets if no paths are set.
     * Falls back to the first entry.
     */
    private String findFaceModelAsset() {
        String[] modelArray = EzBioSDK.getModelAssetPaths();
        String theModel = null;

        if (modelArray != null) {
            theModel = modelArray[0];
            for (String candidate : modelArray) {
                // Matching with contains lets any path or name holding "face-pnn" qualify,
                // whatever its prefix or suffix.
                if (candidate.contains("face-pnn")) {
                    theModel = candidate;
                }
            }
        } else {
            try {
                String[] assets = getAssets().list("smma/model");
                theModel = assets[0];
                for (String candidate : assets) {
                    if (candidate.contains("face-pnn")) {
                        theModel = candidate;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }

        return theModel;
    }
    /**
     * Finds the face liveness model asset: the last entry containing "face-liveness" among
     * the SDK's model asset paths, or under "smma/model" in the assets if no paths are set.
     * Falls back to the first entry.
     */
    private String findLivenessModelAsset() {
        String[] modelArray = EzBioSDK.getModelAssetPaths();
        String theModel = null;

        if (modelArray != null) {
            theModel = modelArray[0];
            for (String candidate : modelArray) {
                // The result is stored in livenessModelAsset, which getAvailableModelAssets does
                // not include.
                if (candidate.contains("face-liveness")) {
                    theModel = candidate;
                }
            }
        } else {
            try {
                String[] assets = getAssets().list("smma/model");
                theModel = assets[0];
                for (String candidate : assets) {
                    if (candidate.contains("face-liveness")) {
                        theModel = candidate;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }

        return theModel;
    }

  	private int getResultCode(ExitReason exitReason) 
  	{
  		// TimedOut, Aborted and any other reason keep the default -1.
  		int resultCode = -1;
  		
    	switch (exitReason) 
    	{    		
      		case Completed: 
      			resultCode = 0; 
      		break;

      		case Error:
      			resultCode = -2; 
      		break;

    	}

		return resultCode;
  	}
  	
  	/**
     * buildAuthParams returns a configured AuthParams object or null if invalid
	 * intent data is passed to activity.
   	 *
	 * @return AuthParams The configured `AuthParams` object, or `null` if invalid intent
	 * data is passed to the activity.
   	 */
  	private AuthParams buildAuthParams () 
  	{
		Intent intent = getIntent();
        // A null intent skips every check and returns null with no callback here; onResume then
        // reports -3.
        if (intent != null) {
        	/* userId getter */
			userId = intent.getStringExtra("user_id");
			// A missing user id is reported as -3 through the Error message.
			if (userId == null) {
      			EzBioSDK.log(EzBioSDK.LOG.ERROR, "Null userId in AuthenticationActivity onResume");
      			if (authCallback != null) {
       				authCallback.onAuthenticationDone(-3, getResultMessage(ExitReason.Error), new boolean[3]);;
      			}
    			return null;
			}

			EzBioSDK.log(EzBioSDK.LOG.INFO, "Got [" + userId + "] user for authentication");

			/* Intent 'auth_mode' setter */
		 	authMode = intent.getIntExtra("auth_mode", Constants.AUTH_FACE_AND_VOICE);

		 	/* Intent 'auth_timeout' setter */
		 	int timeout = intent.getIntExtra("auth_timeout", 10000);

			/* authMode is valid */
			if (authMode != Constants.AUTH_VOICE_ONLY && authMode != Constants.AUTH_FACE_ONLY 
	                    && authMode != Constants.AUTH_FACE_OR_VOICE && authMode != Constants.AUTH_FACE_AND_VOICE) {
				EzBioSDK.log (EzBioSDK.LOG.ERROR, "Invalid authentication (authMode) argument passed to AuthenticationActivity");
				// With a callback set, the report is left to the caller and onResume finishes the
				// activity; without one, a toast is shown and the activity finishes here.
				if (authCallback != null)
					authCallback.onAuthenticationDone(-3, getResultMessage(ExitReason.Error), new boolean[3]);
				else
				{
					Toast.makeText (this, "Invalid authentication mode argument passed to AuthenticationActivity", Toast.LENGTH_LONG).show();
					this.finish();
				}
				return null;
			}

			// -1 serves as the "extra absent" default.
			cameraViewId = intent.getIntExtra("CAMERA_VIEW_ID", -1);
			if (cameraViewId == -1) {
                if (authCallback != null)
                    authCallback.onAuthenticationDone(-9, "unable to retrieve camera_view id",  new boolean[3]);
                return null;
			}

			EzBioSDK.log (EzBioSDK.LOG.INFO, "Got [" + authMode + "] authentication mode in AuthenticationAcitivty");

			AuthParams params = new AuthParams(this);

			// Set mode (1 = voice, 2 = face, 3 = face and voice)
			mode = 3;
			// AUTH_FACE_OR_VOICE keeps mode 3 with combinationMethod 0, while AUTH_FACE_AND_VOICE
			// keeps mode 3 with combinationMethod 1.
			combinationMethod = 0;
			switch (authMode) {
                case Constants.AUTH_FACE_AND_VOICE: {
                    combinationMethod = 1;
                    break;
                }
                case Constants.AUTH_FACE_ONLY: {
                    mode = 2;
                    break;
                }
                case Constants.AUTH_VOICE_ONLY: {
                    mode = 1;
                    break;
                }
            }
			// A non-empty alias selects the encrypted enrollment path below.
			String alias = intent.getStringExtra("alias");

			/* camera_facing setter */
			cameraFacing = getIntent().getIntExtra("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT);
			// Any facing value other than back or front is replaced by front.
			ImageDataProvider.setCameraFacing(cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ||
					cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? cameraFacing :
					Camera.CameraInfo.CAMERA_FACING_FRONT);

			/* Recognition settings */
			params.setCombinationMethod(combinationMethod);
		    params.setModes(mode);
            params.setLiveness(EzBioSDK.isUseLiveness());
            params.setLivenessChallenge(EzBioSDK.isUseLivenessChallenge());
		    params.setTimeoutMS (timeout);
			for (String assetName: getAvailableModelAssets()) {
				System.out.println(">> authenticating using asset " + assetName);
			}
		    // Depends on mode having been set above and on the asset fields resolved in onCreate.
		    params.setModelAssets(getAvailableModelAssets());
            // No encryptor is set here; in the alias path below, this method decrypts the
            // enrollment itself.
            params.setEncryptor(null);
            params.setSecurityLevel(EzBioSDK.getSecurityLevel());
		    params.setAudioQualityLevel (EzBioSDK.getAudioQualityLevel());

		    /* set Logging params */
		    params.setLogDir (EzBioSDK.isLoggingEnabled() ? SmmaParams.getDefaultLogDir(this) : null);
		    params.setAuthStatePath(null);
		    
		    /* check if user is enrolled */
		    File enrollStore = new File (SmmaParams.getDefaultEnrollPath (this), "enrollments");
		    // The file name is userId followed by the mode digit. For example, user "abc" in mode
		    // 2 gives "abc2" and "abc2.dat" in the "enrollments" directory.
		    File faceFile = new File (enrollStore, userId + mode);	    
		    File encryptedFaceFile = new File(enrollStore, userId + mode + ".dat");

		    // Either the plain file or the ".dat" file counts as an enrollment.
		    if (faceFile.exists() || encryptedFaceFile.exists())
		    {
                System.out.println("enrollment exists for " + userId + "," + mode);
		    }
            else if (mode == 1 || mode == 2) {
                // fall back to a combined face and voice enrollment
                faceFile = new File(enrollStore, userId + "3");
                encryptedFaceFile = new File(enrollStore, userId + "3.dat");

                // After this fallback, faceFile and encryptedFaceFile point to the combined "abc3"
                // files, so the store chosen below uses the combined enrollment. Mode 3 without
                // its own files reaches the final else and gets -4.
                if (!faceFile.exists() && !encryptedFaceFile.exists()) {
                    System.out.println("no enrollment exists for " + userId + "," + mode);
                    if (authCallback != null)
                        authCallback.onAuthenticationDone(-4, "User is not enrolled", new boolean[3]);;
                    return null;
                } else {
                    System.out.println(">>enrollment exists for " + userId + "," + mode);
                }

            }
            else
		    {
				System.out.println("no enrollment exists for " + userId + "," + mode);
                if (authCallback != null)
            		authCallback.onAuthenticationDone(-4, "User is not enrolled", new boolean[3]);;

                return null;
		    }
		    // With an alias, the ".dat" file is read fully into memory, decrypted with Encryptor
		    // and served from a ByteEnrollmentStore. Any exception, including a missing ".dat"
		    // when only the plain file exists, reports -9 with the exception message.
		    if (alias != null && alias.length() >0){
                try {
                    System.out.println("alias provided for custom authentication...");
                    Encryptor encryptor = Encryptor.getInstance(this);


                    File encFile = encryptedFaceFile;
                    byte[] buffer = new byte[1024];

                    InputStream enrollStream = null;
                    enrollStream = new FileInputStream(encFile);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    int nextRead;
                    // Copies the file in chunks of up to 1024 bytes until read returns -1 at the
                    // end of the stream.
                    do {
                        nextRead = enrollStream.read(buffer);
                        if (nextRead > -1) {
                            out.write(buffer, 0, nextRead);
                        }
                    }
                    while (nextRead > -1);
                    enrollStream.close();
                    out.flush();
                    byte[] enrollBuffer = encryptor.decrypt(out.toByteArray(), alias, "enid1");
                    params.setEnrollmentStore(
                            new ByteEnrollmentStore(enrollBuffer));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (authCallback != null)
                        authCallback.onAuthenticationDone(-9, "Error authenticating user, " + e.getMessage(), new boolean[3]);;
                    return null;
                }
            } else {
                System.out.println("enrollment exists for " + userId + "," + mode);
                // Without an alias, the store reads the plain file path chosen above, which is the
                // mode's own file or the combined fallback.
                params.setEnrollmentStore(new FileEnrollmentStore(faceFile));
            }
			// Reached only after the extras were validated and an enrollment store was set.
			return params;
		}
		return null;
	}
  	
}
