/*
 * Enrollment variant that starts its session paused and resumes it only when the layout's start
 * button is tapped. It uses its own wizard layout and sets the static EnrollWizardView context to
 * the hosting activity. On destroy it clears that context, but only if it still points to this
 * fragment's activity.
 */
package com.veldenia.smma.fragment;

import android.view.View;

import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.view.EnrollWizardView;
import com.veldenia.util.ResourceUtil;

public class EnrollWizardFragment extends EnrollFragment {

	/**
	 * This hides EnrollFragment.newInstance and keeps its EnrollFragment return type. The object
	 * returned is still an EnrollWizardFragment.
	 */
	public static EnrollFragment newInstance(EnrollParams params) {
		return newInstance_2(params);
	}

	public static EnrollWizardFragment newInstance_2(EnrollParams params) {
		
		System.out.println(">>EnrollWizardFragment newInstance params "+params.toString());
		EnrollWizardFragment fragment = setArguments(new EnrollWizardFragment(), params);
		return fragment;

	}

	@Override
	protected RecognizerSession makeRecognitionSession(EnrollParams params) {
		System.out.println(">>EnrollWizardFragment makeRecognitionSession with param "+params.getUserId());
		System.out.println(">>EnrollWizardFragment makeRecognitionSession with param "+params.getModes());
		System.out.println(">>EnrollWizardFragment makeRecognitionSession with param "+params.getBroadcastName());
		// The cast requires the params to produce an EnrollSession. Any other session type throws
		// ClassCastException.
		EnrollSession session = (EnrollSession)super.makeRecognitionSession(params);
		System.out.println(">>EnrollWizardFragment makeRecognitionSession good ? "+ (session!=null));
		// The session waits here until the start button's listener calls unPause.
		session.setPauseBeforeRecognition(true);
		return (EnrollSession)session;
	}

	protected int getLayoutId(){
		EnrollWizardView.ctx = this.getActivity();
		int rid = ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "fragment_enroll_wizard", "layout");		
		System.out.println(">>EnrollWizardFragment getLayoutId "+Integer.toHexString(rid));
		return rid;
	}

	protected int getStartButtonId(){
		return ResourceUtil.getResourceID(getResources(), getActivity().getPackageName(), "start_btn", "id");
	}

	public void onStart(){
		System.out.println(">>EnrollWizrdFragment onStart...");
		super.onStart();
		View v = this.getView();

		// This needs a created view and a start_btn in the layout. A missing one makes the next
		// line throw NullPointerException.
		View startBtn =  v.findViewById(getStartButtonId());
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println(">>EnrollWizardFragment startBtn clicked..");
				_recognitionSession.unPause();
			}
		});
	}

	public void onResume(){
		System.out.println(">>EnrollWizrdFragment onResume...");
		super.onResume();

	}

	public void onDestroy(){
		super.onDestroy();
		// The identity check leaves ctx alone when another activity has set it since.
		if (EnrollWizardView.ctx == getActivity()) {
			EnrollWizardView.ctx = null;
		}
	}




}
