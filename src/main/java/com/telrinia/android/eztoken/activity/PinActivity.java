/*
 * PIN entry screen. The typed PIN is trimmed, hashed and checked against the keystore, and the
 * next step depends on the isFromSettings and isPINChange extras read in onCreate. Outside
 * settings the hash is returned with RESULT_OK whether or not it matched. From settings a match
 * either opens SetPinActivity to change the PIN or returns the hash, and a mismatch shows an error
 * dialog. Cancel, Back and the edit action all leave without a hash.
 */
package com.telrinia.android.eztoken.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.icicibank.icicidigitaltoken.R;

public class PinActivity extends SuperActivity {

    private boolean isFromSettings;
    private boolean isPINChange;
    /**
     * Stays -1 when the extra is missing. The values 1 and 2 make Cancel return RESULT_CANCELED
     * even when the screen was opened from settings.
     */
    private int auth_action_type = -1;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Set before super.onCreate so the parent sees them when it runs.
        hasActionBar = true; EditActionEnabled = true;
        menuButtonEnabled = false; hasBackButtonEnabled = true;
        currentWindowTitle = getString(R.string.pin_label);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_pin);
        setTypeface(findViewById(android.R.id.content));

        Intent intent = getIntent();
        if( intent != null ){
            Bundle bundle = intent.getExtras();
            if( bundle != null ){
                auth_action_type = bundle.getInt("auth_action_type", -1);
                isFromSettings = bundle.getBoolean("isFromSettings");
                isPINChange = bundle.getBoolean("isPINChange");
            }
        }

        final EditText pTxt = (EditText) findViewById(R.id.pinEntryTxt);
        pTxt.requestFocus();

        pTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key submits like the OK button, and other actions fall
                // through to default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    onPinEntered(pTxt.getText().toString().trim());

                    return true;
                }
                return false;
            }
        });

        ((Button)findViewById(R.id.okBtn)).setTypeface(mCodaTypeface);
        ((Button)findViewById(R.id.cancelBtn)).setTypeface(mCodaTypeface);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPinEntered(pTxt.getText().toString().trim());
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Auth actions 1 and 2 always cancel with a result. Otherwise a settings launch
                // goes back by opening SettingsActivity, and any other launch returns
                // RESULT_CANCELED.
                if(auth_action_type==1 || auth_action_type==2){
                    setResult(RESULT_CANCELED);
                    finish();
                }else{
                    if(isFromSettings){
                        Intent back = new Intent(PinActivity.this, SettingsActivity.class);
                        startActivity(back);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }else{
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }
        });

        // editAction is inherited from SuperActivity, and EditActionEnabled is set true above; it
        // leaves with RESULT_CANCELED, like Back.
        editAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //Disable PIN entry while the window has no focus
        findViewById(R.id.pinEntryTxt).setEnabled(hasFocus);
    }

    /**
     * Clears the field and hides the keyboard before any check, so the typed PIN does not stay on
     * screen. An empty trimmed PIN only shows an alert and sets no result.
     */
    private void onPinEntered(String pin) {
        ((TextView) findViewById(R.id.pinEntryTxt)).setText("");
        hideKeyboard();

        if ( pin.length() > 0 ) {
            // getBytes uses the platform default charset. Only the hash from the inherited
            // makeHash goes to validatePIN and into any result; the raw PIN does not.
            String hash = makeHash(pin.getBytes());
            if (KeystoreUtil.getInstance(this).validatePIN(this, hash)){
                EzTokenApplication.printLog(">> validatePIN success");
                // A match resets the tilt attempt count to 0; a mismatch leaves it unchanged here.
                AppDataManager.getInstance(this).setTiltAttempts(0);
            }else {
                EzTokenApplication.printLog(">> validatePIN fail");
            }

            EzTokenApplication.printLog(">> isFromSettings " + isFromSettings);

            if(!isFromSettings) {
                //Normal flow
                Intent data = new Intent();
                // Example: a wrong PIN still reaches this point and returns RESULT_OK with its
                // hash, so any check of the hash falls to the caller.
                data.putExtra("extra", hash);
                setResult(RESULT_OK, data);
                finish();
            }else{
                // From settings only a matching PIN goes on. validatePIN is called a second time
                // here with the same hash.
                if(KeystoreUtil.getInstance(this).validatePIN(this, hash)) {
                    if (isPINChange) {
                        // The verified hash goes along with the change flag, so SetPinActivity
                        // receives the current PIN's hash.
                        Intent intent = new Intent(this, SetPinActivity.class);
                        intent.putExtra("extra", hash);
                        intent.putExtra("isPINChange", true);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        EzTokenApplication.printLog(">>> comparo ok...");
                        Intent result = new Intent();
                        result.putExtra("extra", hash);
                        setResult(RESULT_OK, result);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                }else {
                    // A mismatch from settings keeps the screen open and sets no result.
                    showPINErrorDialog(this);
                }
            }
        }else{
            showAlert(getString(R.string.alert_pin_entry_empty_title),
                    getString(R.string.alert_pin_entry_empty_msg),
                    getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    }, null, null);
        }
    }

    /**
     * Hides the soft keyboard only when an input method is active and a view has focus; otherwise
     * it does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && imm.isActive() && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
