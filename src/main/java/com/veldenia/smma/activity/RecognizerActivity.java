/*
 * Common base for recognition screens: it sets up a full-screen, orientation-locked window,
 * inflates the layout a subclass names, and hands the parameters carried by the launching intent
 * to the recognizer fragment found in that layout. The fragment runs the session, and this
 * activity closes itself when the fragment reports it is finished. Its session listener callbacks
 * do nothing until a subclass overrides them.
 */
package com.veldenia.smma.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.veldenia.fragment.FinishableFragment;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.fragment.RecognizerFragment;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.util.ResourceUtil;

public abstract class RecognizerActivity<T extends MultiRecognizer, P extends SmmaParams<T>> extends AppCompatActivity
        implements FinishableFragment.FragmentEventListener, RecognizerSession.RecognitionSessionListener<T, P> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // Zero animation resources suppress the enter transition; onPause does the same for the
        // exit transition.
        overridePendingTransition(0, 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The locked-orientation request is made only above API level 17.
        if (Build.VERSION.SDK_INT > 17) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        System.out.println(">>RecognizerActivity contentView id "+getLayoutId());
        setContentView(getLayoutId());
        // Must come after setContentView, because the fragment is looked up in the inflated
        // layout; the params read from the intent go into its arguments bundle under the shared
        // field name.
        getRecognizerFragment().getArguments().putParcelable(SmmaParams.FIELD_NAME, getSmmaParams());
    }

    @Override public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override public void onFragmentFinished(FinishableFragment fragment) {
        finish();
    }

    @Override
    public void finish() {
        getRecognizerFragment();
        super.finish();
    }

    protected void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected P getSmmaParams() {
        return getIntent().getParcelableExtra(SmmaParams.FIELD_NAME);
    }

    protected abstract int getLayoutId();

    @SuppressWarnings("unchecked")
    public RecognizerFragment<T, P> getRecognizerFragment() {
        // The view id is resolved by name at runtime; a missing fragment, or one of another type,
        // yields null.
        int viewId = ResourceUtil.getResourceID(getResources(), getPackageName(), "recognizer_fragment", "id");
        Fragment fragment = getSupportFragmentManager().findFragmentById(viewId);
        System.out.println(">>RecognizerActivity getRecognizerFragment is valid? "+(fragment instanceof RecognizerFragment));
        return (fragment instanceof RecognizerFragment) ? (RecognizerFragment<T, P>)fragment : null;
    }

    // Method can be overridden to be notified
    @Override public void onRecognitionSessionLoaded(P params, T recognizer) {}
    @Override public void onRecognitionSessionInit(P params) {
        System.out.println(">>RecognizerActivity onRecognitionSessionInit");
    }
    @Override public void onRecognitionSessionPaused() {}
    @Override public void onRegeneration() {}
    @Override public void onRecognitionSessionStarted(P params, T recognizer) {}
    @Override public void onRecognitionSessionFinished(ExitReason reason, T recognizer) {}
}
