/*
 * Enrollment screen built on the shared recognizer activity, supplying the enroll layout, looked
 * up by name, and an empty hook for the save step of an enrollment session.
 */
package com.veldenia.smma.activity;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollListener;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.util.ResourceUtil;

public class EnrollActivity extends RecognizerActivity<MultiEnroller, EnrollParams> implements EnrollListener {
    @Override
    protected int getLayoutId() {
        int layoutId = ResourceUtil.getResourceID(getResources(), getPackageName(), "activity_enroll", "layout");
        System.out.println(">>EnrollActivity getLayoutId "+layoutId);
        return layoutId;
    }

    /**
     * Left empty so that subclasses can override it to act while an enrollment session is being
     * saved.
     */
    @Override public void onSavingEnrollment(EnrollSession enrollSession) {}
}
