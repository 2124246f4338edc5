package com.veldenia.perms;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A fragment without a view that asks for runtime permissions on behalf of a caller, hands the
 * answer to the caller's callback and then removes itself.
 */
public class PermissionsFragment extends Fragment {
    protected static final String TAG = PermissionsFragment.class.getName();
    protected static final String PERMISSIONS_FIELD = "permissions";
    protected static final int REQUEST_CODE = 1;

    public interface PermissionsCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    protected PermissionsCallback _callback;

    /**
     * Asks for the permissions; the callback hears the answer on the main thread.
     */
    public static void requestPermissions(FragmentActivity activity, String[] permissions, PermissionsCallback callback) {
        PermissionsFragment fragment = new PermissionsFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArray(PERMISSIONS_FIELD, permissions);
        fragment.setArguments(arguments);
        fragment._callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_callback == null) {
            // Recreated by the system without its caller: nobody is waiting for the answer.
            remove();
        } else if (savedInstanceState == null) {
            requestPermissions(getArguments().getStringArray(PERMISSIONS_FIELD), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionsCallback callback = _callback;
        _callback = null;
        remove();
        if (callback != null) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void remove() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
