/*
 * Authentication screen built on the shared recognizer activity: it supplies the auth layout and
 * forwards abort and timeout requests to the embedded recognizer fragment.
 */
package com.veldenia.smma.activity;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.session.AuthListener;
import com.veldenia.util.ResourceUtil;

public class AuthActivity extends RecognizerActivity<MultiAuthenticator, AuthParams> implements AuthListener {
    @Override
    protected int getLayoutId() {
        return ResourceUtil.getResourceID(getResources(), getPackageName(), "activity_auth", "layout");
    }
    
    /**
     * Both forwarding methods assume the layout holds the recognizer fragment, since
     * getRecognizerFragment returns null when it does not.
     */
    protected void abortRecognitionSession() {
        getRecognizerFragment().abortRecognitionSession();
    }
    
    protected void timeoutRecognitionSession() {
        getRecognizerFragment().timeoutRecognitionSession();
    }
}
