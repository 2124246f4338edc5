/*
 * Runs an enrollment session on the inherited camera view. While an enrollment is being saved, it
 * hides the camera and overlay and shows a blocking progress dialog. That dialog is dismissed and
 * dropped whenever the fragment pauses. Only Completed and Aborted exit reasons count as
 * finishable here.
 */
package com.veldenia.smma.fragment;

import android.app.ProgressDialog;
import android.view.View;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollListener;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.util.ResourceUtil;

/**
 * The purpose of this fragment is to wrap a SMMA enrollment session.
 */

public class EnrollFragment extends RecognizerFragment<MultiEnroller, EnrollParams> implements EnrollListener {
	
	public static EnrollFragment newInstance(EnrollParams params) {
		System.out.println(">>EnrollFragment newInstance params "+params.toString());
		EnrollFragment fragment = setArguments(new EnrollFragment(), params);
		return fragment;
	}

	@Override
	protected RecognizerSession makeRecognitionSession(EnrollParams params) {
		System.out.println(">>EnrollFragment makeRecognitionSession "+Integer.toHexString(_cameraView.getId()));
		return params.makeRecognitionSession(_cameraView);
	}

	protected int getLayoutId() {
		int rid = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "fragment_enroll", "layout");		
		System.out.println(">>EnrollFragment getLayoutId "+Integer.toHexString(rid));
		return rid;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on pause keeps the dialog from outliving the visible fragment. Nulling the
		// field makes a second pause a no-op.
		if (_saveDlg != null) {
			_saveDlg.dismiss();
			_saveDlg = null;
		}
	}

	protected boolean isFinishableExitReason(ExitReason reason) {
		// Any other reason, such as ExternalAuth, returns false.
		return reason == ExitReason.Completed || reason == ExitReason.Aborted;
	}

	public void onSavingEnrollment(EnrollSession session) {
		// Camera and overlay are made INVISIBLE, not GONE, so they keep their layout space while
		// the dialog shows.
		_cameraView.setVisibility(View.INVISIBLE);
		_overlay.setVisibility(View.INVISIBLE);
		int activityTitle = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "enroller_activity_title", "string");
		int savingMsg = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "enroll_saving_msg", "string");
		// The final true makes the dialog indeterminate, so it shows no progress value.
		_saveDlg = android.app.ProgressDialog.show(getActivity(), getString(activityTitle), getString(savingMsg), true);
	}

	/**
	 * Holds the open saving dialog, or null when none is shown.
	 */
	ProgressDialog _saveDlg;
}
