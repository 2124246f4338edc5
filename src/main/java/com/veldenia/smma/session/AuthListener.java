package com.veldenia.smma.session;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;

/**
 * Listener of an authentication session.
 */
public interface AuthListener extends RecognizerSession.RecognitionSessionListener<MultiAuthenticator, AuthParams> {
}
