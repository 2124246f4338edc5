/*
 * Runnable that tells the enroll wizard fragment's camera view to capture an image tagged with the
 * enrolling user's id.
 */
package com.veldenia.smma.fragment;

import com.veldenia.smma.param.EnrollParams;

class CaptureRunnable implements Runnable {
	CaptureRunnable(
			EnrollWizardFragment ctx){
		_context = ctx;
	}

	public void run(){
		System.out.println(">>> calling captureImage...");
		_context._cameraView.captureImage(((EnrollParams) _context.getParams()).getUserId());
	}
	final EnrollWizardFragment _context;

}
