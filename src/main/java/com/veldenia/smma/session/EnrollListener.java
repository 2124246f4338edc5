package com.veldenia.smma.session;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;

/**
 * Listener of an enrollment session; it is also told when the enrollment is being saved.
 */
public interface EnrollListener extends RecognizerSession.RecognitionSessionListener<MultiEnroller, EnrollParams> {
    void onSavingEnrollment(EnrollSession session);
}
