/*
 * Wraps the biometric SDK's authentication screen. It registers itself as the callback before the
 * parent's onCreate runs. On completion it stores the result code and message in the authStatus
 * preferences and returns RESULT_OK to the caller.
 */
package com.telrinia.android.eztoken.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.ezbio.android.sdk.activity.AuthenticationActivity;
import com.icicibank.icicidigitaltoken.R;

public class EzAuthenticationActivity extends AuthenticationActivity implements AuthenticationActivity.AuthenticationActivityCallback{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Registered before super.onCreate so the callback is in place when the parent starts;
            // a failure only shows a toast.
            setAuthenticationCallback(this);
        } catch (Exception e) {
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAuthenticationDone(int authCode, String authMsg, boolean[] flags) {
        EzTokenApplication.printLog(">> onAuthenticationDone " + authCode);

        SharedPreferences.Editor edit = getSharedPreferences("authStatus", MODE_PRIVATE).edit();
        edit.putInt("authCode", authCode).apply();
        edit.putString("authMsg", authMsg).apply();
        // RESULT_OK is returned whatever authCode holds, so the outcome exists only in the
        // preferences written above.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
