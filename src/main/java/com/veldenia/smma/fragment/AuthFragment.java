/*
 * Runs a face and multi-mode authentication session built from AuthParams, on the camera view and
 * session fields it inherits from RecognizerFragment. When the params give an alternate icon,
 * makeRecognitionSession also shows an external-authenticator button that aborts the session with
 * ExitReason.ExternalAuth. Each face state update is passed to the base class first. When a
 * liveness challenge is in use, its state is logged and the session is aborted with
 * ExitReason.ChallengeFail once the challenge status reads 2.
 */
package com.veldenia.smma.fragment;

import android.view.View;
import android.widget.ImageButton;

import com.veldenia.smma.FaceLivenessChallengeState;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.session.AuthListener;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.view.AuthView;
import com.veldenia.util.ResourceUtil;

/**
 * The purpose of this fragment is to wrap a SMMA authentication session,
 * created from an {@link AuthParams} instance.
 */
public class AuthFragment extends RecognizerFragment<MultiAuthenticator, AuthParams> implements AuthListener {
	public static AuthFragment newInstance(AuthParams params) {
		AuthFragment fragment = setArguments(new AuthFragment(), params);
		return fragment;
	}

	protected RecognizerSession makeRecognitionSession(AuthParams params) {
		AuthSession session = params.makeRecognitionSession(_cameraView);
		// The view id is looked up by name in the host package's resources. If the layout lacks
		// the view, findViewById returns null and the button setup is skipped.
		int entId = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "external_authenticator_btn", "id");
		externalAuthButton = (ImageButton) getView().findViewById(entId);
		// The button is changed only when both the view and an alternate icon exist. Otherwise it
		// keeps whatever visibility the layout gives it.
		if (externalAuthButton != null && params.getAltAuthIcon() != null) {
			externalAuthButton.setImageDrawable(params.getIconDrawable(this.getContext(), params.getAltAuthIcon()));
			externalAuthButton.setVisibility(View.VISIBLE);
			externalAuthButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click can arrive when no session is held, so the abort is guarded.
					if (_recognitionSession != null)
						_recognitionSession.abort(ExitReason.ExternalAuth);
				}
			});
		}
		return session;
	}

	@Override
	protected int getLayoutId() {
		// The static AuthView context is set to the hosting activity each time the layout id is
		// requested.
		AuthView.ctx = getActivity();
		return ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "fragment_auth", "layout");
	}

	@Override
	public void onRecognitionSessionFinished(ExitReason exitReason, MultiAuthenticator authenticator) {
		super.onRecognitionSessionFinished(exitReason, authenticator);
	}

	public void onFaceStateUpdated (FaceRecognizerState state) {
		// The base class handles the state before any abort below.
		super.onFaceStateUpdated(state);
		if(state.getUseLivenessChallenge()){
			FaceLivenessChallengeState faceChallenge = state.getFaceLivenessChallengeState();
			_logger.debug("________FLC___________");
			_logger.debug("getChallengeStatus {}", faceChallenge.getChallengeStatusString());
			_logger.debug("getChallengeTarget {}", faceChallenge.getChallengeTargetString());
			_logger.debug("getChallengeFeedback {}", faceChallenge.getChallengeFeedbackString());
			_logger.debug("getFailureStatus {}", faceChallenge.getChallengeFailureStatusString());
			// status 2: the liveness challenge failed
			if(faceChallenge.getChallengeStatus()==2) {
				_recognitionSession.abort(ExitReason.ChallengeFail);
			}
		}



	}
	public void onRecognitionSessionPaused() {
	}

	/**
	 * Stays null until makeRecognitionSession runs. It also stays null when the layout has no
	 * matching view.
	 */
	public ImageButton externalAuthButton;
}
