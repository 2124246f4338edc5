/*
 * Wraps the biometric SDK's enrollment screen. onCreate registers the callback, loads the font and
 * keeps uid and gid from the launching intent. onResume blocks the screen with a dialog when the
 * user already counts as enrolled. onEnrollmentDone saves the result and, when both ids came in,
 * clears the pending activation from appSettings and opens HomeActivity. Backing out or confirming
 * the dialog finishes with result code -999.
 */
package com.telrinia.android.eztoken.activity;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.ezbio.android.sdk.activity.EnrollmentActivity;
import com.icicibank.icicidigitaltoken.R;

public class EzEnrollActivity extends EnrollmentActivity implements EnrollmentActivity.EnrollmentActivityCallback{

    protected Typeface mCodaTypeface;
    /**
     * Both stay null unless the launching intent carries them, and together they decide whether
     * onEnrollmentDone clears the pending activation.
     */
    private String uid, gid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setEnrollmentCallback(this);
        } catch (Exception e){
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        super.onCreate(savedInstanceState);

        // Loaded after super.onCreate, so it is still null while the parent's onCreate runs.
        mCodaTypeface = Typeface.createFromAsset(getAssets(), "fonts/Zurich-BT-Regular.ttf");

        if( getIntent() != null ){
            uid = getIntent().getStringExtra("uid");
            gid = getIntent().getStringExtra("gid");
        }
    }

    @Override
    public void onEnrollmentDone(int resultCode, String resultMessage) {
        SharedPreferences.Editor edit = getSharedPreferences("enrollmentStatus", MODE_PRIVATE).edit();
        edit.putInt("arg0", resultCode).apply();
        edit.putString("arg1", resultMessage).apply();

        // Runs only when both ids arrived, as in the activation launch from EzTokenApplication.
        // Removing accessCtrlForced keeps the next startup from reopening enrollment, while
        // serviceName and gatewayURL stay stored.
        if( uid != null && gid != null ){
            SharedPreferences.Editor editor = getSharedPreferences("appSettings", MODE_PRIVATE).edit();
            editor.remove("accessCtrlForced").apply();
            editor.remove("uid").apply();
            editor.remove("gid").apply();
            startActivity(new Intent(this, HomeActivity.class));
        }

        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Checked on every resume rather than once, so returning to the screen re-checks
        // enrollment. The dialog cannot be cancelled, and its only button leaves the screen.
        if( atOrOverMaxEnrollments() ){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.enrollment_exists)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    public void onBackPressed(){
        goBack();
    }

    private void goBack(){
        // -999 is a custom code, distinct from RESULT_OK and RESULT_CANCELED, so the caller can
        // tell this exit apart.
        setResult(-999);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Asks the SDK whether the stored bio id is enrolled for face and voice together. A true
     * result makes onResume show the blocking dialog.
     */
    private boolean atOrOverMaxEnrollments() {
        try {
            return EzBioSDK.isUserEnrolled(AppDataManager.getInstance(this).getUserBioId(), Constants.ENROLL_FACE_AND_VOICE);
        } catch (Exception e) {

        }
        //Any failure is treated as already enrolled
        return true;
    }
}
