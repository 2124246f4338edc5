/*
 * Lets the user set a new PIN, or change an existing one, after checking what was typed, then
 * hands the accepted PIN to EzAccountManager on a background thread. A tap on Next or the
 * keyboard's Done action shows a processing dialog and, one second later, checks the two fields
 * for length, reuse of the current value, a match between them and a strength rule. A PIN that
 * passes is passed through makeHash and given to setPINForAccounts on a PinHandlerThread, and the
 * outcome returns to the UI as a final alert or as a finish. Intent extras choose the mode, and
 * "appSettings" preferences carry flags between launches.
 */
package com.telrinia.android.eztoken.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.icicibank.icicidigitaltoken.R;

/**
 * Modes come from the launching intent. isPINChange means an existing PIN is being replaced.
 * justFinishedActivation means the user cannot leave without setting one. A start that carries
 * both uid and gid goes on to HomeActivity.
 */
public class SetPinActivity extends SuperActivity {

    private int reqCode;
    /**
     * Compared with makeHash of the new PIN to refuse the current PIN, and passed as the old value
     * to setPINForAccounts when isPINChange is true.
     */
    private String extra;
    private boolean isPINChange;
    private boolean justFinishedActivation;

    private String uid;
    private String gid;

    private String serviceName;
    private String gatewayURL;

    private Button nextButton;
    private EditText pinEditText;
    private EditText confirmEditText;
    /**
     * Set true only when the final OK is tapped outside PIN-change mode. onPause saves it, so the
     * finish() that follows that tap stores the true value.
     */
    private boolean pinSetOnFirstActivation;

    /**
     * Single-task worker thread for the account PIN update, so that work stays off the UI thread.
     */
    private static class PinHandlerThread extends HandlerThread {
        private Handler mHandler = null;
        PinHandlerThread() {
            super("PinHandlerThread");
        }
        /**
         * Must be called after start(): getLooper() returns null on a thread that has not been
         * started. The code waits for the looper to be ready, then builds a fresh Handler on each
         * call.
         */
        void startTask(Runnable r) {
            mHandler = new Handler(getLooper());
            mHandler.post(r);
        }
    }
    /**
     * Created anew by each secureAccountsWithPIN call and stopped by postPINSetResult.
     */
    private PinHandlerThread pinHandlerThread;

    // alert dialog and "don't show again" checkbox state
    private Dialog builder;
    /**
     * Mirrors the "don't show again" checkbox of the intro dialog; it is written only by that
     * box's listener.
     */
    private boolean isCbChecked;

    // alert constants
    private final int ALERT_PIN_ENTRY_EMPTY_ERROR = 301;
    /**
     * The values 301 to 307 only select a branch in showAlert.
     */
    private final int ALERT_PIN_NOT_RANDOM_ENOUGH_ERROR = 302;
    private final int ALERT_PIN_CONFIRM_MISMATCH_ERROR = 303;
    private final int ALERT_PIN_ENTRY_LENGTH_LONGER_ERROR = 304;
    private final int ALERT_PIN_ENTRY_LENGTH_SHORT_ERROR = 305;
    private final int ALERT_PIN_CHANGED = 306;
    private final int ALERT_CURRENT_PIN_REPEAT_ERROR = 307;

    // editText values
    private final String PIN_EDIT_TEXT_VALUE_KEY = "pin_edit_text_value";
    private final String CONFIRM_EDIT_TEXT_VALUE_KEY = "confirm_edit_text_value";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These static SuperActivity fields are shared by every instance and are set before
        // super.onCreate runs.
        SuperActivity.hasActionBar = true;
        SuperActivity.EditActionEnabled = false;
        SuperActivity.menuButtonEnabled = false;
        currentWindowTitle = getString(R.string.set_pin_title);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        setTypeface(findViewById(android.R.id.content));

        Intent i = getIntent();
        if(i != null) {
            justFinishedActivation = i.getBooleanExtra("justFinishedActivation", false);
            serviceName = i.getStringExtra("serviceName");
            gatewayURL = i.getStringExtra("gatewayURL");
            isPINChange = i.getBooleanExtra("isPINChange", false);
            extra = i.getStringExtra("extra");
            // Each extra keeps its default when absent, for example reqCode becomes -1 and a
            // missing string stays null.
            reqCode = i.getIntExtra("reqCode", -1);
            uid = i.getStringExtra("uid");
            gid = i.getStringExtra("gid");
        }

        pinEditText = findViewById(R.id.pinEditText);
        pinEditText.requestFocus();
        confirmEditText = findViewById(R.id.confirmEditText);

        Button backButton = findViewById(R.id.backButton);
        // Right after activation there is no way back: the button is hidden here and onBackPressed
        // ignores the key.
        if(justFinishedActivation)
            backButton.setVisibility(View.GONE);
        else
            backButton.setOnClickListener(backButtonListener);
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextButtonListener);

        SharedPreferences spfs = getSharedPreferences("appSettings", MODE_PRIVATE);
        boolean showSetPINAlert = spfs.getBoolean("showSetPINAlert", true);
        // The intro dialog appears only when setting a first PIN, and only until the user ticks
        // the skip box and confirms with the positive button.
        if(!isPINChange && showSetPINAlert) {
            showSetPINAlert();
        }

        /*  override onEditorAction, get hold of the enter key event of confirmEditText, trigger nextButton click  */
        confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts validation. Other IME actions return false so that
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clickNextButton();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Intro dialog that cannot be cancelled. The positive button simply closes it. The negative
     * button leaves the screen: to settings in PIN-change mode, otherwise with RESULT_CANCELED.
     */
    private void showSetPINAlert() {
        final Dialog dlg = new Dialog(this, R.style.MyDialogTheme);
        View v = LayoutInflater.from(this).inflate(R.layout.setpin_dialog_layout, null);

        Window window = dlg.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dlg.setContentView(v);
        dlg.setCancelable(false);

        TextView tvTitle = v.findViewById(R.id.tvTitle);
        TextView tvMessage1 = v.findViewById(R.id.tvMessage1);
        TextView tvMessage2 = v.findViewById(R.id.tvMessage2);
        TextView tvMessage3 = v.findViewById(R.id.tvMessage3);
        Button btnPositive = v.findViewById(R.id.btnPositive);
        Button btnNegative = v.findViewById(R.id.btnNegative);
        btnNegative.setTypeface(mCodaTypeface);
        CheckBox cb = v.findViewById(R.id.cbsetpinskip);

        tvTitle.setTypeface(mCodaTypeface);
        tvMessage1.setTypeface(mCodaTypeface);
        tvMessage2.setTypeface(mCodaTypeface);
        tvMessage3.setTypeface(mCodaTypeface);
        btnPositive.setTypeface(mCodaTypeface);
        btnNegative.setTypeface(mCodaTypeface);
        btnPositive.setTypeface(mCodaTypeface);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is written only when the box is ticked; it is then stored as
                // false, which turns the dialog off for later starts.
                if(isCbChecked) {
                    SharedPreferences spfs = getSharedPreferences("appSettings", MODE_PRIVATE);
                    spfs.edit().putBoolean("showSetPINAlert", !isCbChecked).apply();
                }
                dlg.cancel();
            }
        });

        // After activation the user must set a PIN, so neither the leave option nor the skip
        // option is offered.
        if(justFinishedActivation) {
            btnNegative.setVisibility(View.GONE);
            cb.setVisibility(View.GONE);
        }
        else {
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.cancel();
                    if(isPINChange)
                        goSettingsScreen();
                    else {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                }
            });
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isCbChecked = b;
            }
        });

        dlg.show();
    }

    /**
     * Dialogs take window focus, so both fields are disabled while any alert or processing dialog
     * is on top and enabled again when focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View setPinLayout = findViewById(R.id.pinEditText);
        setPinLayout.setEnabled(hasFocus);
        setPinLayout = findViewById(R.id.confirmEditText);
        setPinLayout.setEnabled(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // When justFinishedActivation is true, back is swallowed and the screen stays until a PIN
        // is set.
        if(!justFinishedActivation) {
            if (isPINChange) {
                goSettingsScreen();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Starts a fresh SettingsActivity and then finishes this one, using the same slide-out
     * animation as the other exits.
     */
    private void goSettingsScreen() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private void hideKeyboard() {
        // Hide keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        // Hides the keyboard only if the input method is active and some view holds focus, since
        // the window token comes from the focused view.
        if (inputManager != null && inputManager.isActive() && focusedView != null)
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private final View.OnClickListener backButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
            clickBackButton();
        }
    };

    /**
     * Leaving by the back button goes to settings in PIN-change mode. Otherwise the activity
     * finishes with no result set.
     */
    private void clickBackButton() {
        hideKeyboard();
        if(isPINChange)
            goSettingsScreen();
        else {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            clickNextButton();
        }
    };

    /**
     * Called from the UI thread by Next or by the Done key, so the processing dialog appears at
     * once. The checks then run on the main looper one second later.
     */
    private void clickNextButton() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                showProcessingDialog();
            }
        });

        new Handler().postDelayed(new Runnable(){
            public void run() {
                // Disabled while the check runs. showAlert and onResume enable it again.
                nextButton.setEnabled(false);
                hideKeyboard();
                // Both values are trimmed, so surrounding spaces do not count toward the length
                // limits.
                String pin = pinEditText.getText().toString().trim();
                String confirmPin = confirmEditText.getText().toString().trim();

                if(pin.length() > 0) {

                    // Accepted length is 6 to 8 characters. For example, "12345" gives the short
                    // alert, and "123456789" gives the long alert.
                    if (pin.length() < 6) {
                        cancelProcessingDialog();
                        pinEditText.setText("");
                        confirmEditText.setText("");
                        showAlert(ALERT_PIN_ENTRY_LENGTH_SHORT_ERROR);
                    }
                    else if(pin.length() > 8) {
                        cancelProcessingDialog();
                        pinEditText.setText("");
                        confirmEditText.setText("");
                        showAlert(ALERT_PIN_ENTRY_LENGTH_LONGER_ERROR);
                    }
                    else {

                        // Checked before the confirmation, so reusing the current PIN is reported
                        // even when the two fields differ. Only this branch keeps focus on the
                        // first field and does not clear it first.
                        if(makeHash(pin.getBytes()).equals(extra)) {
                            EzTokenApplication.printLog(">> using current PIN again, no no");
                            cancelProcessingDialog();
                            confirmEditText.setText("");
                            pinEditText.setText("");
                            pinEditText.requestFocus();
                            showAlert(ALERT_CURRENT_PIN_REPEAT_ERROR);
                        }
                        else {

                            if (pin.equals(confirmPin)) {

                                boolean strength = checkPinStrengthAlgo(pin);
                                if (strength) {        // true == pin random enough to pass
                                    EzTokenApplication.printLog(">>> checkPinStrengthAlgo ok...");

                                    // A first PIN passes null as the old value. A change passes
                                    // extra, the stored form of the PIN being replaced.
                                    secureAccountsWithPIN(isPINChange ? extra : null, makeHash(pin.getBytes()));

                                } else {
                                    EzTokenApplication.printLog(">>> checkPinStrengthAlgo not ok...");
                                    cancelProcessingDialog();
                                    pinEditText.setText("");
                                    confirmEditText.setText("");
                                    showAlert(ALERT_PIN_NOT_RANDOM_ENOUGH_ERROR);
                                }
                            } else {
                                cancelProcessingDialog();
                                pinEditText.setText("");
                                confirmEditText.setText("");
                                showAlert(ALERT_PIN_CONFIRM_MISMATCH_ERROR);
                            }
                        }
                    }

                }
                else {
                    cancelProcessingDialog();
                    pinEditText.setText("");
                    confirmEditText.setText("");
                    showAlert(ALERT_PIN_ENTRY_EMPTY_ERROR);
                }
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        nextButton.setEnabled(true);
    }

    /**
     * Every alert re-enables Next and shows one dialog with a single OK button. For error types,
     * OK only closes the dialog and clears builder. For ALERT_PIN_CHANGED, OK also completes the
     * flow.
     */
    private void showAlert(int alertType) {

        nextButton.setEnabled(true);

        builder = new Dialog(this, R.style.MyDialogTheme);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(false);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);

        final Window window = builder.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setContentView(dialogView);

        final TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        final TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        Button btnPositive = dialogView.findViewById(R.id.btnPositive);
        Button btnNegative = dialogView.findViewById(R.id.btnNegative);

        tvTitle.setTypeface(mCodaTypeface);
        tvMessage.setTypeface(mCodaTypeface);
        btnPositive.setTypeface(mCodaTypeface);
        btnNegative.setTypeface(mCodaTypeface);

        tvMessage.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        btnNegative.setVisibility(View.GONE);
        btnPositive.setText(R.string.btn_ok);

        switch(alertType) {

            case ALERT_PIN_ENTRY_LENGTH_SHORT_ERROR :
                tvTitle.setText(R.string.alert_pin_entry_length_short_title);
                tvMessage.setText(R.string.alert_pin_entry_length_short_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.cancel();
                        builder = null;
                    }
                });
                builder.show();
                break;

            case ALERT_PIN_ENTRY_LENGTH_LONGER_ERROR :
                tvTitle.setText(R.string.alert_pin_entry_length_longer_title);
                tvMessage.setText(R.string.alert_pin_entry_length_longer_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.cancel();
                        builder = null;
                    }
                });
                builder.show();
                break;

            case ALERT_PIN_ENTRY_EMPTY_ERROR :
                tvTitle.setText(R.string.alert_pin_entry_empty_title);
                tvMessage.setText(R.string.alert_pin_entry_empty_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.cancel();
                        builder = null;
                    }
                });
                builder.show();
                break;

            case ALERT_PIN_CONFIRM_MISMATCH_ERROR :
                tvTitle.setText(R.string.alert_pin_confirm_mismatch_title);
                tvMessage.setText(R.string.alert_pin_confirm_mismatch_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.cancel();
                        builder = null;
                    }
                });
                builder.show();
                break;

            case ALERT_PIN_NOT_RANDOM_ENOUGH_ERROR :
                tvTitle.setText(R.string.alert_pin_not_random_enough_title);
                tvMessage.setText(R.string.alert_pin_not_random_enough_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.cancel();
                        builder = null;
                    }
                });
                builder.show();
                break;

            case ALERT_CURRENT_PIN_REPEAT_ERROR :
                tvTitle.setText(R.string.pin_used_b4_error_title);
                tvMessage.setText(R.string.pin_used_b4_error_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.cancel();
                        builder = null;
                    }
                });
                builder.show();
                break;

            case ALERT_PIN_CHANGED :
                tvTitle.setText(R.string.alert_pin_changed_title);
                tvMessage.setText(R.string.alert_pin_changed_msg);
                EzTokenApplication.printLog(">>> SetPinActivity justFinishedActivation ? " + justFinishedActivation);
                // The PIN is marked as set as soon as this alert is built, before the user taps
                // OK.
                AppDataManager.getInstance(this).setPinSet(true);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.cancel();
                        builder = null;
                        // A change returns to a new SettingsActivity with pinSet=true. A first set
                        // returns RESULT_OK to the caller.
                        if(isPINChange) {
                            Intent i = new Intent(SetPinActivity.this, SettingsActivity.class);
                            i.putExtra("pinSet", true);
                            startActivity(i);
                        }
                        else {
                            pinSetOnFirstActivation = true;
                            setResult(RESULT_OK);
                            // The PIN owed since activation is set, so the next start no longer
                            // asks for it; a start that asked for it (uid and gid given) goes home.
                            if (justFinishedActivation)
                                getSharedPreferences("appSettings", MODE_PRIVATE).edit().remove("accessCtrlForced").apply();
                            if (uid != null && gid != null)
                                startActivity(new Intent(SetPinActivity.this, HomeActivity.class));
                        }
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                });
                builder.show();
                break;

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the typed PIN text so that the fields survive recreation, for example on rotation.
        if (outState != null) {
            outState.putString(PIN_EDIT_TEXT_VALUE_KEY, pinEditText.getText().toString());
            outState.putString(CONFIRM_EDIT_TEXT_VALUE_KEY, confirmEditText.getText().toString());
         }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // The values are applied after the superclass restore, so they replace whatever the views
        // restored for themselves.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {

            pinEditText.setText(savedInstanceState.getString(PIN_EDIT_TEXT_VALUE_KEY));
            confirmEditText.setText(savedInstanceState.getString(CONFIRM_EDIT_TEXT_VALUE_KEY));
        }

    }

    /**
     * Returns false only for an all-digit PIN whose neighbouring digits all differ by the same
     * absolute amount. For example, "123456" and "111111" fail, and so does "135797", because
     * |9-7| is also 2. "123457" passes because its last step is 2, and "abc123" passes because it
     * contains letters.
     */
    private boolean checkPinStrengthAlgo(String pin){

        // pin may contain alpha characters also
        boolean isdigits = TextUtils.isDigitsOnly(pin);

        if(!isdigits) // alphanumeric pins pass
            return true;

        char secondChar, currentDiff;

        // charAt(1) cannot fail, because clickNextButton only calls this for PINs of length 6 to
        // 8.
        char firstChar = pin.charAt(0);
        char differenceChar = (char)Math.abs(pin.charAt(1)-firstChar);

        // digits-only pins pass unless every neighbouring pair differs by the same amount
        for (int i=1; i < pin.length(); i++) {
            secondChar = pin.charAt(i);
            currentDiff = (char)Math.abs(secondChar - firstChar);
            if (differenceChar != currentDiff)
                return true;
            firstChar = secondChar;
            differenceChar = currentDiff;
        }

        return false;
    }

    /**
     * Builds the task that sets the PIN for all accounts under the keystore alias from
     * R.string.sdkKeystoreAlias. The task runs on a new PinHandlerThread. start() must precede
     * startTask so that the looper exists when the Handler is made.
     */
    private void secureAccountsWithPIN(final String oldpStr, final String pStr) {
        final EzAccountManager accountManager = EzAccountManager.getInstance(this);
        final String alias = getString(R.string.sdkKeystoreAlias);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean success = accountManager.setPINForAccounts(oldpStr, pStr, alias);
                // Turns the boolean result into "success" or null, the two cases postPINSetResult
                // tells apart.
                postPINSetResult(success?"success": null);
            }
        };

        pinHandlerThread = new PinHandlerThread();
        pinHandlerThread.start();
        pinHandlerThread.startTask(r);
    }

    /**
     * Runs on the PIN thread. quit() stops the looper once the current task returns, and the
     * dialog is closed via runOnUiThread.
     */
    private void postPINSetResult(Object result) {

        pinHandlerThread.quit();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProcessingDialog();
            }
        });

        // On failure, a start that carried uid and gid clears accessCtrlForced, uid and gid from
        // preferences and goes to HomeActivity. Any other caller gets RESULT_CANCELED. In both
        // cases the screen then finishes.
        if(result == null) {
            // something went wrong with PIN setting
            if(uid != null && gid != null) {
                SharedPreferences spfs = SetPinActivity.this.getSharedPreferences("appSettings", MODE_PRIVATE);
                spfs.edit().remove("accessCtrlForced").apply();
                spfs.edit().remove("uid").apply();
                spfs.edit().remove("gid").apply();
                Intent i = new Intent(SetPinActivity.this, HomeActivity.class);
                startActivity(i);
            }
            else
                setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        else if(result instanceof String && result.equals("success")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(ALERT_PIN_CHANGED);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only for the post-activation flow: the outcome is saved on every pause. If no PIN is set
        // yet, showSplash is turned off and the service name and gateway URL from the intent are
        // stored in preferences.
        if(justFinishedActivation) {
            SharedPreferences spfs = getSharedPreferences("appSettings", MODE_PRIVATE);
            spfs.edit().putBoolean("pinSetOnFirstActivation", pinSetOnFirstActivation).apply();
            if(!pinSetOnFirstActivation) {
                spfs.edit().putBoolean("showSplash", false).apply();
                spfs.edit().putString("gatewayURL", gatewayURL).apply();
                spfs.edit().putString("serviceName", serviceName).apply();
            }
        }

    }

}
