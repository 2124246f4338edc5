/*
 * Base activity that the app's screens extend. onCreate picks the theme and builds a custom action
 * bar from static flags, which a subclass sets before calling super.onCreate, and then starts
 * crash reporting and Firebase. The class also offers shared helpers: alert dialogs chosen by an
 * integer id, a processing dialog, a progress overlay driven by a background HandlerThread,
 * fingerprint prompts, an OTP dialog and counting of wrong PIN attempts. For push registration,
 * preRegisterGCM waits for connectivity, RegisterGCMTask fetches an FCM token and stores it, and
 * SendGCMTokenTask posts it to a gateway. handlePostGCMTokenSuccess then records that gateway and
 * may call sendBiometricDataPayload, which posts one payload per gateway in parallel. State passes
 * between these steps through the shared `builder` dialog field and the "appSettings",
 * "pushDataPrefs", "sendBioHashStatus" and "activationData" preference files.
 */
package com.telrinia.android.eztoken.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.android.eztoken.utils.HttpURLConnectionUtil;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.android.eztoken.widgets.OTPProgressDialog;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.icicibank.icicidigitaltoken.R;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import static com.telrinia.android.eztoken.EzTokenApplication.printLog;

/**
 * Several fields below are static, so a value set by one screen stays in force for every activity
 * created after it, until some code changes it again.
 */
public class SuperActivity extends AppCompatActivity {

    public static boolean IS_FINGERPRINT_DEVICE = false;
    public static boolean HAS_REGISTERED_PRINTS = false;
    /**
     * Both _6_0 flags are refreshed on every onResume by checkHasFingerPrintSensor from
     * EzTokenSDK. If either SDK call throws, both flags are forced to false together.
     */
    public static boolean IS_FINGERPRINT_DEVICE_6_0 = false;
    public static boolean HAS_REGISTERED_PRINTS_6_0 = false;

    /**
     * onCreate reads this flag, hasActionBar, menuButtonEnabled and hasBackButtonEnabled while it
     * builds the action bar. A subclass must assign them before calling super.onCreate, and
     * because they are static the values carry over to the next activity unless it resets them.
     */
    public static boolean EditActionEnabled = false;
    public static boolean hasActionBar = true;

    public static boolean menuButtonEnabled = false;
    public static boolean hasBackButtonEnabled = false;
    /**
     * This is static and is reassigned in every onCreate that builds an action bar. It therefore
     * refers to the menu button of the most recently created such activity, which may not be this
     * instance.
     */
    public static ImageView menuButton = null;
    /**
     * Set only when hasActionBar is true, so changeEditActionState needs an activity whose action
     * bar was built. Otherwise this is still null when that method dereferences it.
     */
    public View editAction = null;
    /**
     * onCreate writes this text into the action bar title. A subclass that wants a different
     * initial title assigns it before super.onCreate; updateWindowTitle changes only the view, not
     * this field.
     */
    protected String currentWindowTitle = "EzToken";

    /**
     * Alert ids are passed to showAlert(int, ...), whose switch picks the title, the message and
     * what the OK button does. An id without a case falls to default, and no dialog is shown.
     */
    protected static final int ALERT_HTTP_GENERAL_ERROR = 7;
    /**
     * Created by displayOTPDialog, with a cancel delegate that clears otpBtnPressed.
     */
    protected OTPProgressDialog otpDialog;
    protected static final int ALERT_SERVER_GENERAL_ERROR = 5;
    protected static final int ALERT_SERVER_RESPONSE_ERROR = 6;
    protected static final int ALERT_ACTIVATION_ERROR = 2;
    protected static final int ALERT_INVALID_PUSH_MESSAGE = 15;
    protected static final int ALERT_CONNECTION_ERROR = 10;
    private static final int ALERT_CONNECTION_ERROR_ACT_PUSH = 12;
    protected static final int ALERT_ACCOUNT_EXISTS_ERROR = 13;
    protected static final int ALERT_PUSH_REGISTRATION_WELCOME = 19;
    protected static final int ALERT_UNABLE_TO_PULL_TX = 20;
    protected static final int ALERT_UNABLE_TO_PROCESS_TX = 21;
    protected static final int ALERT_UNABLE_TO_PROCESS_TX_AUTH_FAIL = 23;
    protected static final int ALERT_NO_FINGERPRINTS_6_0_ENROLLED = 24;
    private static final int ALERT_ERROR_INITIALIZING_FINGERPRINT_SCAN = 25;
    protected static final int ALERT_NO_FINGERPRINTS_ENROLLED = 27;
    private static final int ALERT_TOO_MANY_FINGER_AUTH_FAILS = 28;
    private static final int ALERT_SEND_PUSHID_FAIL = 29;
    protected static final int ALERT_DEL_BIO_HASH_FAIL = 31;
    protected static final int ALERT_SEND_BIO_HASH_FAIL = 30;
    protected static final int ALERT_NO_ACCTS_ERROR = 32;
    protected static final int ALERT_ERROR_WRONG_PIN = 33;
    protected static final int ALERT_INVALID_GATEWAY_URL = 34;
    protected static final int ALERT_SAMSUNG_DEX_ERROR = 35;
    /**
     * Remembered by preRegisterGCM so that the Retry button of the ALERT_SEND_PUSHID_FAIL dialog
     * can resend the token to the same gateway. If it is null or empty, SendGCMTokenTask falls
     * back to the gateway that AppDataManager has stored.
     */
    private String mGatewayURL;
    /**
     * Created on first use by displayProgressOverlay and quit and cleared in onDestroy. While it
     * is null, dismissProgressOverlay does nothing.
     */
    private OverlayHandlerThread overlayHandlerThread;

    /**
     * A background looper thread whose handler takes what=1 to build and show the overlay dialog
     * and what=2 to cancel it. Messages run one at a time in the order they were sent, and that
     * ordering is what lets displayProgressOverlay clear the old overlay before it shows a new
     * one.
     */
    private class OverlayHandlerThread extends HandlerThread {

        Handler mHandler;

        OverlayHandlerThread() {
            super("OverlayHandlerThread");
        }

        /**
         * Must run after start(). HandlerThread.getLooper() blocks until the looper exists and
         * returns null if the thread is not alive. The null check on mHandler means the handler is
         * created only once per thread.
         */
        void prepHandlerThread() {
            if (mHandler == null) {
                mHandler = new Handler(getLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        // Both cases run on the overlay thread, not the main thread, and both read
                        // and write the static overlayDialog field.
                        switch (msg.what) {
                            case 1:
                                printLog(">> displaying dialog...");
                                // Each show message overwrites overlayDialog with a new Dialog, so
                                // any earlier one can no longer be reached for dismissal. This is
                                // why callers queue a dismiss message first.
                                overlayDialog = new Dialog(SuperActivity.this, R.style.MyDialogTheme);
                                Window overlayDialogWindow = overlayDialog.getWindow();
                                if (overlayDialogWindow != null)
                                    overlayDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                View layoutView = LayoutInflater.from(SuperActivity.this).inflate(R.layout.progress_overlay, null);
                                overlayDialog.setContentView(layoutView);
                                ProgressBar pb = (ProgressBar) layoutView.findViewById(com.google.android.gms.R.id.progressBar);
                                // The drawable is mutated before it is tinted so the colour filter
                                // applies only to this progress bar. Without it, the tint would
                                // leak to other views that share the same drawable state.
                                Drawable drawable = pb.getIndeterminateDrawable().mutate();
                                drawable.setColorFilter(SuperActivity.this.getResources().getColor(R.color.statusbar), PorterDuff.Mode.MULTIPLY);
                                pb.setIndeterminateDrawable(drawable);
                                if (overlayDialog != null)
                                    overlayDialog.show();
                                break;
                            case 2:
                                printLog(">> dismissing dialog...");
                                // A dismiss with no overlay, or with one that is not showing, is a
                                // no-op, so sending message 2 repeatedly does nothing more.
                                if (overlayDialog != null && overlayDialog.isShowing()) {
                                    overlayDialog.cancel();
                                    overlayDialog = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
        }
    }

    /**
     * Static, so the count covers consecutive wrong-finger responses across every fingerprint
     * dialog and activity. It returns to 0 on response codes 0 to 3, and from the fifth miss
     * onward the dialog shows the red final warning.
     */
    private static int failedFingerPrintAuthCount = 0;
    protected Typeface mCodaTypeface;
    /**
     * `builder` is shared by every showAlert variant. Each call replaces it, so cancelDialog and
     * the OK handlers reach only the most recent alert. `processingDialog` is handled separately
     * by showProcessingDialog and cancelProcessingDialog.
     */
    private Dialog builder, processingDialog;
    /**
     * Non-null exactly while a connectivity receiver registered by preRegisterGCM is active. It is
     * cleared when the receiver unregisters itself after the network connects, or in onDestroy.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Static, so every instance shares one overlay dialog, which the overlay thread's handler
     * creates and cancels.
     */
    private static Dialog overlayDialog;

    private static final int ALERT_ABOUT = 1;
    /**
     * Cleared when the OTP dialog's cancel delegate fires.
     */
    protected boolean otpBtnPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is inflated, since a theme
        // applied later does not change the window decor or the action bar.
        if (!hasActionBar) {
            setTheme(R.style.AppTheme_NoTitleBar);
        } else {
            setTheme(R.style.AppTheme_TitleBar);
        }

        // Loaded first because the title, the buttons and every dialog below use mCodaTypeface.
        loadTypeface();

        if (hasActionBar) {
            // Set up action bar
            ActionBar mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                // All built-in title, home and logo parts are turned off so that only the custom
                // view inflated below is visible in the bar.
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayUseLogoEnabled(false);
                mActionBar.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.actionbarbkgrnd));
            }
            LayoutInflater li = LayoutInflater.from(this);
            View customView = li.inflate(R.layout.custom_actionbar, null);
            // MATCH_PARENT in both directions lets the custom layout fill the whole action bar
            // area.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            TextView title = (TextView) customView.findViewById(R.id.title_text);
            title.setTypeface(mCodaTypeface);
            if (mActionBar != null) {
                mActionBar.setCustomView(customView, params);
                mActionBar.setDisplayShowCustomEnabled(true);
                // getCustomView returns the view just installed, so the font and
                // currentWindowTitle land on the same title_text view that was inflated above.
                if (mActionBar.getCustomView() != null) {
                    ((TextView) mActionBar.getCustomView().findViewById(R.id.title_text)).setTypeface(mCodaTypeface);
                    ((TextView) mActionBar.getCustomView().
                            findViewById(R.id.title_text)).setText(currentWindowTitle);
                }
            }

            editAction = customView.findViewById(R.id.editBtn);
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the title does
            // not move when changeEditActionState toggles it later.
            if (EditActionEnabled)
                editAction.setVisibility(View.VISIBLE);
            else
                editAction.setVisibility(View.INVISIBLE);

            // With the back button enabled, the edit button is reused as the back control: its
            // text is cleared and an arrow drawable is placed to the left.
            if (hasBackButtonEnabled) {
                ((Button) editAction).setText("");
                BitmapDrawable drawable;
                // getDrawable(id, theme) exists only from API 21, so older versions use the
                // deprecated single-argument form.
                if (Build.VERSION.SDK_INT >= 21)
                    drawable = (BitmapDrawable) getResources().getDrawable(
                            R.drawable.back_arrow4, null);
                else
                    drawable = (BitmapDrawable) getResources().getDrawable(
                            R.drawable.back_arrow4);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to the bitmap's own pixel size.
                drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
                ((Button) editAction).setCompoundDrawables(drawable, null, null, null);
            }

            menuButton = (ImageView) customView.findViewById(R.id.menuBtn);
            if (menuButtonEnabled) {
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setVisibility(View.INVISIBLE);
            }
        }
        // super.onCreate comes after the action bar setup, so the theme chosen above is already
        // applied when the framework creates the window.
        super.onCreate(savedInstanceState);

        // Crash reporting and Firebase are initialised in every subclass's onCreate, not once per
        // process.
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);
    }

    /**
     * Toggles between VISIBLE and INVISIBLE, for the layout reason given in onCreate. This needs
     * editAction to be non-null, which holds only when hasActionBar was true during onCreate.
     */
    public void changeEditActionState(boolean show) {
        if (show)
            editAction.setVisibility(View.VISIBLE);
        else
            editAction.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing when the action bar is off, when there is no custom view, or when windowTitle
     * is null. currentWindowTitle is not updated, so a recreated activity shows the field's value
     * again.
     */
    public void updateWindowTitle(String windowTitle) {
        if (hasActionBar) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View titleView = actionBar.getCustomView();
                if (titleView != null && windowTitle != null)
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title_text))
                            .setText(windowTitle);
            }
        }
    }

    /**
     * mCodaTypeface stays null if getAssets returns null. setTypeface(null) on a TextView then
     * falls back to the default font.
     */
    private void loadTypeface() {
        AssetManager am = getAssets();
        if (am != null) {
            mCodaTypeface = Typeface.createFromAsset(am, "fonts/OpenSans-Regular.ttf");
        }
    }

    /**
     * Passes a null activity. Any case whose OK handler calls activity.finish() needs a non-null
     * activity, and only ALERT_SERVER_RESPONSE_ERROR checks for null.
     */
    protected void showAlert(final int alertId, final int errorCode) {
        showAlert(alertId, errorCode, null);
    }

    /**
     * Passes errorCode 0, which only the HTTP and server error cases put into their titles.
     */
    protected void showAlert(final int alertId, Activity activity) {
        showAlert(alertId, 0, activity);
    }

    /**
     * Each case inflates dlog_generic into the shared `builder` with a transparent window, applies
     * the font, fills in the title and message, and usually hides the negative button. OK always
     * cancels and clears `builder`. Some cases also finish `activity` and open HomeActivity with
     * showSplash=false, or send the user elsewhere. Any exception in building is swallowed by the
     * outer catch, and in that case no dialog appears.
     */
    protected void showAlert(final int alertId, final int errorCode, final Activity activity) {
        try {
            builder = new Dialog(this, R.style.MyDialogTheme);
            // Not cancelable, so the back key cannot close these alerts and only the buttons wired
            // below can.
            builder.setCancelable(false);
            switch (alertId) {
                case ALERT_HTTP_GENERAL_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    // The HTTP code is formatted into the title string. For example, errorCode 404
                    // puts 404 in the title.
                    title.setText(getString(R.string.alert_http_error_title, errorCode));
                    message.setText(R.string.alert_http_general_error_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }
                case ALERT_SERVER_GENERAL_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    // The code is negated before it is formatted. For example, errorCode -3 shows
                    // 3 and errorCode 3 shows -3.
                    title.setText(getString(R.string.alert_server_error_title, -(errorCode)));
                    message.setText(R.string.alert_server_general_error_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                            activity.finish();
                            Intent intent = null;
                            // When ProcessingActivity.processingAction is 101, the user goes back
                            // to TransactionDetailsActivity with previous_fail=true unless
                            // errorCode is 75. For example, action 101 with code 12 reopens the
                            // details, and action 101 with code 75 goes Home.
                            if ((ProcessingActivity.processingAction == 101)
                                    && (errorCode != 75)) {
                                intent = new Intent(getApplicationContext(),
                                        TransactionDetailsActivity.class);
                                intent.putExtra("previous_fail", true);
                            } else {
                                intent = new Intent(getApplicationContext(),
                                        HomeActivity.class);
                                intent.putExtra("showSplash", false);
                            }
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_SERVER_RESPONSE_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_connection_error_title);
                    message.setText(R.string.alert_connection_error_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                            // The only case that checks activity for null before finishing it.
                            if (activity != null)
                                activity.finish();

                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_CONNECTION_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_internet_connection_error_title);
                    message.setText(R.string.alert_internet_connection_error_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    // The OK button only closes the dialog and leaves the user on the current
                    // screen, unlike the other error cases, which navigate Home.
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_ACTIVATION_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.activation_failed_title);
                    message.setText(R.string.activation_failed_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_INVALID_PUSH_MESSAGE: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_invalid_push_title);
                    message.setText(R.string.alert_invalid_push_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_CONNECTION_ERROR_ACT_PUSH: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_connection_error_title);
                    message.setText(R.string.alert_connection_error_act_push_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_ACCOUNT_EXISTS_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_account_exits_title);
                    message.setText(R.string.alert_account_exits_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_PUSH_REGISTRATION_WELCOME: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_reg_welcome_title);
                    message.setText(R.string.alert_reg_welcome_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_UNABLE_TO_PULL_TX: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_cannot_pull_tx_title);
                    message.setText(R.string.alert_cannot_pull_tx_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(),
                                    HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    break;
                }

                // The OK button only closes the dialog, so the transaction screen stays open.
                case ALERT_UNABLE_TO_PROCESS_TX: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_cannot_process_tx_title);
                    message.setText(R.string.alert_cannot_process_tx_msg);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_UNABLE_TO_PROCESS_TX_AUTH_FAIL: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_cannot_process_tx_title);
                    message.setText(R.string.alert_cannot_process_tx_msg_auth_fail);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                // This case reuses the account-exists title string with the wrong-PIN message. OK
                // only closes the dialog.
                case ALERT_ERROR_WRONG_PIN: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_account_exits_title);
                    message.setText(R.string.alert_wrong_pin);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                // This case and ALERT_NO_FINGERPRINTS_ENROLLED build the same dialog.
                // doFingerprintAuthentication raises one when fingerprints are not supported and
                // the other when none are registered.
                case ALERT_NO_FINGERPRINTS_6_0_ENROLLED: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.action_finger_scanner_enable);
                    message.setText(R.string.no_enrolled_fingerprints);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_NO_FINGERPRINTS_ENROLLED: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.action_finger_scanner_enable);
                    message.setText(R.string.no_enrolled_fingerprints);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_TOO_MANY_FINGER_AUTH_FAILS: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.action_finger_scanner_enable);
                    message.setText(R.string.no_enrolled_fingerprints);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    // falls through to the fingerprint scan error dialog
                }

                case ALERT_ERROR_INITIALIZING_FINGERPRINT_SCAN: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_account_exits_title);
                    message.setText(R.string.error_finger_scan);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                // The bio-hash delete and send failures reuse the activation-failed title. OK only
                // closes the dialog.
                case ALERT_DEL_BIO_HASH_FAIL: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.activation_failed_title);
                    message.setText(getString(R.string.alert_del_bio_hash_fail_msg));
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_SEND_BIO_HASH_FAIL: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.activation_failed_title);
                    message.setText(getString(R.string.alert_send_bio_hash_fail_msg));
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                // The only case with two buttons. OK gives up and marks the token as unregistered,
                // and the negative button is relabelled Retry and resends the stored token.
                case ALERT_SEND_PUSHID_FAIL: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.activation_failed_title);
                    message.setText(getString(R.string.alert_send_pushid_fail_msg));
                    message.setGravity(Gravity.CENTER);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;

                            // Setting gcmTokenAlreadyRegistered to false records that the token
                            // did not reach the gateway, so later flows treat push registration as
                            // not done.
                            SharedPreferences appSettings = getSharedPreferences("appSettings", MODE_PRIVATE);
                            appSettings.edit().putBoolean("gcmTokenAlreadyRegistered", false).apply();
                        }
                    });
                    negativeBtn.setText(R.string.btn_retry);
                    negativeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }

                            builder = null;
                            SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
                            // Reads the token saved by RegisterGCMTask, or an empty string if none
                            // was saved. The resend goes to mGatewayURL, and SendGCMTokenTask
                            // falls back to the stored gateway if that is null or empty.
                            String registeredToken = prefs.getString("gcmToken", "");
                            sendGCMToken(registeredToken, activity, mGatewayURL);
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_NO_ACCTS_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.activation_failed_title);
                    message.setText(getString(R.string.alert_no_accounts_err_msg));
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                case ALERT_INVALID_GATEWAY_URL: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.alert_invalid_gateway_url_title);
                    message.setText(R.string.alert_invalid_gateway_url_msg_txt);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                        }
                    });
                    builder.show();
                    break;
                }

                // OK closes the dialog and finishes the passed activity without opening another
                // screen, so this case needs a non-null activity.
                case ALERT_SAMSUNG_DEX_ERROR: {
                    View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window dialogWindow = builder.getWindow();
                    if (dialogWindow != null)
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    builder.setContentView(layoutView);
                    TextView title = (TextView) layoutView.findViewById(R.id.tvTitle);
                    TextView message = (TextView) layoutView.findViewById(R.id.tvMessage);
                    Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                    Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                    title.setTypeface(mCodaTypeface);
                    message.setTypeface(mCodaTypeface);
                    positiveBtn.setTypeface(mCodaTypeface);
                    negativeBtn.setTypeface(mCodaTypeface);
                    title.setText(R.string.error_title);
                    message.setText(R.string.samsumg_dex_error);
                    message.setGravity(Gravity.CENTER);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.setText(R.string.btn_ok);
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (builder != null) {
                                builder.cancel();
                            }
                            builder = null;
                            activity.finish();
                        }
                    });
                    builder.show();
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            // Fail silently; just don't show the dialog
        }
    }

    /**
     * Returns false when there is no ConnectivityManager, when there is no active network, or when
     * the active network is not yet connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager mgr = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = null;
        if (mgr != null)
            info = mgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered here so it does not outlive the activity.
        // HandlerThread.quit drops any overlay messages still queued, so a pending show or dismiss
        // is discarded.
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (overlayHandlerThread != null) {
            overlayHandlerThread.quit();
            overlayHandlerThread = null;
        }
    }

    /**
     * Any exception from the SDK, not just a "false" answer, leaves both flags false, so callers
     * cannot tell a query failure from a device without fingerprint support.
     */
    private void checkHasFingerPrintSensor() {
        try {
            IS_FINGERPRINT_DEVICE_6_0 = EzTokenSDK.isFingerprintSupported(this);
            HAS_REGISTERED_PRINTS_6_0 = EzTokenSDK.isFingerprintRegistered(this);
        } catch (Exception e) {
            IS_FINGERPRINT_DEVICE_6_0 = false;
            HAS_REGISTERED_PRINTS_6_0 = false;
        }
    }

    /**
     * When online, registration starts at once. When offline, a one-shot connectivity receiver
     * runs registerGCM on the first connected broadcast. Because of the mReceiver check, only one
     * receiver waits at a time: a second offline call updates mGatewayURL but leaves the first
     * receiver, with its first activity and gateway, in place.
     */
    protected void preRegisterGCM(final Activity activity, String projectNumber, final String gatewayURL) {
        printLog(">> preRegisterGCM gatwayURL " + gatewayURL);
        mGatewayURL = gatewayURL;
        if (!isNetworkAvailable()) {
            if (mReceiver == null) {
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ConnectivityManager mgr = ((ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE));
                        NetworkInfo info = null;
                        if (mgr != null)
                            info = mgr.getActiveNetworkInfo();
                        // A connectivity broadcast also arrives when the network is lost, so
                        // registration starts only once a connected network is reported.
                        if (info != null && info.isConnected()) {
                            registerGCM(activity, gatewayURL);
                            if (mReceiver != null) {
                                // The receiver unregisters itself after the first connected event,
                                // so the token is requested once per preRegisterGCM call, not on
                                // every later network change.
                                unregisterReceiver(this);
                                mReceiver = null;
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(
                        "android.net.conn.CONNECTIVITY_CHANGE");
                mReceiver = receiver;
                registerReceiver(receiver, filter);
            }
        } else {
            registerGCM(activity, gatewayURL);
        }
    }

    private void registerGCM(Activity activity, String gatewayURL) {
        new RegisterGCMTask(this, activity, gatewayURL).execute();
    }

    private void sendGCMToken(final String token, final Activity activity, final String gatewayURL) {
        new SendGCMTokenTask(this, token, activity, gatewayURL).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume, so fingerprint enrolment changed in system settings while the
        // screen was paused shows up in the static flags.
        checkHasFingerPrintSensor();
    }

    /**
     * Reuses the generic dialog layout with the spinner shown and both buttons gone. The dialog
     * cannot be cancelled, so only cancelProcessingDialog closes it. A second call overwrites
     * processingDialog, leaving the earlier dialog without a reference.
     */
    protected void showProcessingDialog(String title, String message) {
        processingDialog = new Dialog(this, R.style.MyDialogTheme);
        processingDialog.setCancelable(false);
        View layoutView = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
        Window dialogWindow = processingDialog.getWindow();
        if (dialogWindow != null)
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        processingDialog.setContentView(layoutView);
        ProgressBar pb = (ProgressBar) layoutView.findViewById(R.id.processing);
        Drawable drawable = pb.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(getResources().getColor(R.color.statusbar), PorterDuff.Mode.MULTIPLY);
        pb.setIndeterminateDrawable(drawable);
        pb.setVisibility(View.VISIBLE);
        TextView tvTitle = (TextView) layoutView.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) layoutView.findViewById(R.id.tvMessage);
        Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
        Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
        tvTitle.setTypeface(mCodaTypeface);
        tvMessage.setTypeface(mCodaTypeface);
        positiveBtn.setTypeface(mCodaTypeface);
        negativeBtn.setTypeface(mCodaTypeface);
        tvTitle.setText(title);
        tvMessage.setText(message);
        tvMessage.setGravity(Gravity.CENTER);
        positiveBtn.setVisibility(View.GONE);
        negativeBtn.setVisibility(View.GONE);
        processingDialog.show();
    }

    protected void showProcessingDialog() {
        showProcessingDialog(getString(R.string.set_pin_process_title),
                getString(R.string.set_pin_process_message));
    }

    /**
     * The reference is cleared only when the dialog was showing. Otherwise it is kept, and the
     * next showProcessingDialog replaces it.
     */
    protected void cancelProcessingDialog() {
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.cancel();
            processingDialog = null;
        }
    }

    /**
     * Runs UpdateGCMInfoTask, which fetches the current FCM token off the main thread and then
     * writes a short digest of the stored token, or of both tokens, into the given TextView.
     */
    protected void updateGCMTokenInfo(String projectNumber,
                                      TextView settings_gcmregtoken_txt) {
        printLog(">> calling updateGCMTokenInfo in super...");
        new UpdateGCMInfoTask(this, projectNumber, settings_gcmregtoken_txt,
                mCodaTypeface).execute();
    }

    private String getRegisteredGCMToken() {
        SharedPreferences prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
        // Returns an empty string when no token has been stored yet. UpdateGCMInfoTask treats that
        // as "not available".
        return prefs.getString("gcmToken", "");
    }

    /**
     * Returns the MD5 of the token's bytes in the platform default charset as 32 lowercase hex
     * characters, or null if MD5 is unavailable.
     */
    private String convertToMD5Hash(String token) {
        try {
            String str = token;
            String MD5 = "MD5";
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(str.getBytes());
            byte[] messageDigest = digest.digest();
            // The signum of 1 keeps the number non-negative. toString(16) drops leading zeros, so
            // a digest whose first byte is 0x0a yields 31 characters, and the padding below
            // restores the leading 0 to make 32.
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);
            // %32s left-pads with spaces to width 32 and the spaces become zeros. This is why
            // callers can always take substring(0, 16) of a non-null result.
            md5 = String.format("%32s", md5).replace(' ', '0');
            return md5;
        } catch (NoSuchAlgorithmException e) {
            printLog("Exception while getting digest " + e);
            e.printStackTrace();
            return null;
        }
    }

    protected String getSecuredPIN() {
        return KeystoreUtil.getInstance(this).getSecuredPIN(this);
    }

    /**
     * Returns the SHA-256 of addedData encoded as Base64 on one line, or null only if SHA-256 is
     * unavailable. A 32-byte digest always encodes to 44 characters, ending in one '=' of padding.
     */
    protected String makeHash(byte[] addedData) {
        String encodedBytes = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (digest != null) {
            digest.reset();
            byte[] buffer = digest.digest(addedData);
            encodedBytes = Base64.encodeToString(buffer, Base64.NO_WRAP);
        }
        return encodedBytes;
    }

    /**
     * Counts one more wrong PIN. The stored attempt count plus one is written back through
     * setTiltAttempts, and remaining = max - attempts. For example, with max 5 and 3 stored, 4 is
     * saved and remaining is 1, which shows the final-warning text. With 4 stored, remaining is 0
     * and the reset alert appears instead.
     */
    protected void showPINErrorDialog(final Activity activity) {
        AppDataManager mgr = AppDataManager.getInstance(this);
        int attempts = mgr.getPinAttempts();
        int max = mgr.getMaxPINAttempts();
        attempts++;
        final int remaining = (max - attempts);
        mgr.setTiltAttempts(attempts);

        final Dialog pinErrorDialog = new Dialog(this, R.style.MyDialogTheme);
        Window dialogWindow = pinErrorDialog.getWindow();
        if (dialogWindow != null)
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pinErrorDialog.setContentView(R.layout.dlog_generic);
        pinErrorDialog.setCancelable(false);
        TextView txtTitle = (TextView) pinErrorDialog.findViewById(R.id.tvTitle);
        TextView txtMessage = (TextView) pinErrorDialog.findViewById(R.id.tvMessage);
        Button positiveBtn = (Button) pinErrorDialog.findViewById(R.id.btnPositive);
        Button negativeBtn = (Button) pinErrorDialog.findViewById(R.id.btnNegative);
        // OK only dismisses this dialog and does nothing else.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinErrorDialog.dismiss();
            }
        });
        positiveBtn.setText(R.string.btn_ok);
        positiveBtn.setTypeface(mCodaTypeface);
        negativeBtn.setVisibility(View.GONE);
        txtMessage.setTextColor(Color.BLACK);
        txtMessage.setGravity(Gravity.CENTER);

        // At zero the error dialog built above is dropped without being shown, and the reset alert
        // replaces it.
        if (remaining == 0) {
            showResetAppAlert(activity);
            return;
        }

        txtTitle.setText(R.string.pin_error_title);

        // Any remaining value other than 0 and above 1, including a negative one once attempts
        // pass max, shows the final-warning message.
        txtMessage.setText(
                (remaining > 1) ? getString(R.string.pin_error_msg, remaining)
                        : getString(R.string.pin_error_final_msg));

        pinErrorDialog.show();

        txtTitle.setTypeface(mCodaTypeface);
        txtMessage.setTypeface(mCodaTypeface);
    }

    /**
     * Cannot be cancelled. Its only button dismisses the dialog and starts resetApp, so once shown
     * the only way forward is a full app reset.
     */
    private void showResetAppAlert(final Activity activity) {
        final Dialog otpErrorDialog = new Dialog(this, R.style.MyDialogTheme);
        Window dialogWindow = otpErrorDialog.getWindow();
        if (dialogWindow != null)
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        otpErrorDialog.setContentView(R.layout.dlog_generic);
        otpErrorDialog.setCancelable(false);
        TextView txtTitle = (TextView) otpErrorDialog.findViewById(R.id.tvTitle);
        TextView txtMessage = (TextView) otpErrorDialog.findViewById(R.id.tvMessage);
        Button positiveBtn = (Button) otpErrorDialog.findViewById(R.id.btnPositive);
        Button negativeBtn = (Button) otpErrorDialog.findViewById(R.id.btnNegative);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpErrorDialog.dismiss();
                resetApp(activity);
            }
        });
        positiveBtn.setText(R.string.btn_ok);
        positiveBtn.setTypeface(mCodaTypeface);
        negativeBtn.setVisibility(View.GONE);
        txtMessage.setTextColor(Color.BLACK);
        txtMessage.setGravity(Gravity.CENTER);

        txtMessage.setText(getString(R.string.app_reset_msg));
        txtTitle.setText(R.string.app_reset_title);
        otpErrorDialog.show();
        txtTitle.setTypeface(mCodaTypeface);
        txtMessage.setTypeface(mCodaTypeface);
    }

    /**
     * Posts the FCM token to the push-registration endpoint on a gateway. Weak references keep the
     * task from holding the activities alive, so every use rechecks get(), which can turn null
     * between calls.
     */
    private static class SendGCMTokenTask extends AsyncTask<String, Void, String> {
        private final WeakReference<SuperActivity> superActivityRef;
        private final WeakReference<Activity> activityRef;
        private final String token;
        private final String gatewayURL;

        SendGCMTokenTask(SuperActivity activity, String token, Activity activity2, String gatewayURL) {
            superActivityRef = new WeakReference<>(activity);
            activityRef = new WeakReference<>(activity2);
            this.token = token;
            this.gatewayURL = gatewayURL;
        }

        @Override
        protected String doInBackground(String... params) {
            // If the activity is already gone, the task returns null, which onPostExecute treats
            // as failure, though it shows nothing when the activity is gone.
            if (superActivityRef.get() == null)
                return null;
            // A non-empty gatewayURL wins. Null or "" falls back to the gateway AppDataManager has
            // stored.
            String hostName = (gatewayURL != null) && (gatewayURL.length() != 0) ? gatewayURL : AppDataManager.getInstance(superActivityRef.get()).getGatewayURL();
            String url = hostName + "/ezcommsgr-app/rest/engine/push/amazon/regPushAppDevOpen";
            // Hand-built JSON with the OS release, model and manufacturer, sent as the Device-Info
            // header. The biometric upload builds the same header.
            String deviceInfo = "{\"os\":{\"name\":\"Android\",\"version\":\""
                    + Build.VERSION.RELEASE + "\"},\"model\":\"" + Build.MODEL
                    + "\",\"manufacturer\":{\"name\":\"" + Build.MANUFACTURER + "\"}}";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Device-Info", deviceInfo);
            try {
                // The body carries the app's push id from AppDataManager, the FCM token and a
                // fixed device type.
                JSONObject postParams = new JSONObject();
                postParams.put("appPushId", AppDataManager.getInstance(superActivityRef.get()).getPushID());
                postParams.put("deviceToken", token);
                postParams.put("deviceType", "Android");
                String data = postParams.toString();
                HttpURLConnectionUtil helper = HttpURLConnectionUtil.getInstance(superActivityRef.get());
                return helper.makeHttpRequest(superActivityRef.get(), url, headers, data);
            } catch (JSONException e) {
                e.printStackTrace();
                // Prefixed with "Error" so onPostExecute takes the failure branch.
                return "Error\nJSONException making activation http call: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            printLog(">>> SendGCMTokenTask onPostExecute " + result);
            SuperActivity activity = superActivityRef.get();
            // There are three outcomes: null or an "Error" prefix shows the push-id failure alert,
            // a "CertPathValidatorException" prefix goes to testSendGCMToken, and anything else is
            // parsed as the server's JSON reply.
            if ((result == null) || (result.startsWith("Error"))) {
                if (activity != null)
                    activity.showAlert(ALERT_SEND_PUSHID_FAIL, 0, activityRef.get());
            } else {
                if (result.startsWith("CertPathValidatorException")) {
                    if (activity != null)
                        activity.testSendGCMToken(token);
                } else {
                    if (superActivityRef.get() != null) {
                        // The host is resolved again by the same rule as doInBackground, so the
                        // gateway recorded in registeredPushGateways is the one that was actually
                        // posted to.
                        String hostName = (gatewayURL != null) && (gatewayURL.length() != 0) ? gatewayURL : AppDataManager.getInstance(superActivityRef.get()).getGatewayURL();
                        superActivityRef.get().handlePostGCMTokenSuccess(result, superActivityRef.get(), hostName);
                    }
                }
            }
        }
    }

    private void testSendGCMToken(String token) {

    }

    /**
     * Walks the view tree depth-first. Every TextView, including subclasses such as Button, gets
     * mCodaTypeface, and its current style such as bold or italic is kept. A view with no typeface
     * gets the plain font.
     */
    protected void setTypeface(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setTypeface(child);
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface typeFace = textView.getTypeface();
            if (typeFace != null) {
                int typeface_style = typeFace.getStyle();
                textView.setTypeface(mCodaTypeface, typeface_style);
            } else {
                textView.setTypeface(mCodaTypeface);
            }
        }
    }

    /**
     * The reset runs on a fresh cached thread pool, so the data wipe and activity.finish() happen
     * off the main thread. The completion listener runs whether the callable succeeded or threw,
     * so HomeActivity is started with justFinishedActivation=true even after a failed reset.
     */
    private void resetApp(final Activity activity) {
        final AppDataManager appData = AppDataManager.getInstance(this);
        final EzAccountManager acctMgr = EzAccountManager.getInstance(this);
        Tasks.call(Executors.newCachedThreadPool(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                appData.resetAppData();
                acctMgr.clearEzAccounts();
                activity.finish();
                printLog(">>> app reset...");
                return null;
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                printLog(">>> re-starting home activity...");
                Intent intent = new Intent(SuperActivity.this, HomeActivity.class);
                intent.putExtra("justFinishedActivation", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Success requires a JSON reply whose "code" is exactly "SUCCESS_OK". A different code shows
     * the push-id failure alert, and so does any exception, such as a reply that is not JSON or
     * has no "code" key.
     */
    private void handlePostGCMTokenSuccess(String result, SuperActivity activity, String gatewayURL) {
        try {
            JSONObject jObj = new JSONObject(result);
            String mwOwapCode = jObj.getString("code");
            if (!(mwOwapCode.equals("SUCCESS_OK"))) {
                if (activity != null) {
                    activity.showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
                }
            } else {
                // The temporary activation preferences are cleared only after the gateway confirms
                // registration.
                clearActivationData();
                if (activity != null) {
                    SharedPreferences prefs = activity.getSharedPreferences("appSettings",
                            MODE_PRIVATE);
                    prefs.edit().putBoolean("gcmTokenAlreadyRegistered", true).apply();
                    // Entries are appended without checking for an existing one, so registering
                    // twice with g1 stores "g1;g1;".
                    String registeredPushGateways = prefs.getString("registeredPushGateways", "");
                    // The list is one string with each entry followed by ";". For example, ""
                    // becomes "g1;" and then "g1;g2;". The entry is the gateway the token was sent
                    // to, which SendGCMTokenTask has already resolved into gatewayURL.
                    registeredPushGateways = registeredPushGateways + gatewayURL + ";";
                    prefs.edit().putString("registeredPushGateways", registeredPushGateways).apply();
                    // Send biohash as well
                    String userBioHash = AppDataManager.getInstance(activity).getUserBioHash();
                    // Only a non-empty stored bio hash triggers an upload. It is a full-verify
                    // upload to this one gateway, and its outcome is ignored because the delegate
                    // does nothing.
                    if ((userBioHash != null) && (userBioHash.length() > 0) && !(userBioHash.equalsIgnoreCase(""))) {
                        sendBiometricDataPayload(true, gatewayURL, false, new SendBioHashDelegate() {
                            @Override
                            public void onBioHashSent(int bioHashErrorCode) {
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            if (activity != null) {
                activity.showAlert(ALERT_SEND_PUSHID_FAIL, 0, activity);
            }
        }
    }

    /**
     * Stored push data counts only if it was saved within the last 30 seconds. For example, saved
     * 12000 ms ago gives delta 12000, under 30000, so goAuthTxScreen runs. Saved 45000 ms ago
     * returns false and leaves the data in the preferences.
     */
    protected boolean checkIfPushDataExists() {
        SharedPreferences pushPrefs = getSharedPreferences("pushDataPrefs", MODE_PRIVATE);
        if (pushPrefs.contains("txTimeStamp")) {
            long now = System.currentTimeMillis();
            long txTimeStamp = pushPrefs.getLong("txTimeStamp", -1L);
            printLog(">> found txTimeStamp " + txTimeStamp);
            long delta = now - txTimeStamp;
            printLog(">> time delta " + delta);
            // Stored push data is only used within 30 seconds of being saved
            if (txTimeStamp != -1L && delta < 30000L) {
                goAuthTxScreen();
                return true;
            }
        }
        return false;
    }

    protected void goAuthTxScreen() {
        // All three values are read before the preferences are cleared, so a stored transaction is
        // used at most once. The file is cleared even when txDetails is missing, and then no
        // screen is opened.
        SharedPreferences pushPrefs = getSharedPreferences("pushDataPrefs", MODE_PRIVATE);
        String txDetails = pushPrefs.getString("txDetails", null);
        String gatewayUrl = pushPrefs.getString("gatewayUrl", null);
        String txSno = pushPrefs.getString("txSno", null);
        pushPrefs.edit().clear().apply();
        if (txDetails != null) {
            Intent intent = new Intent(this, TransactionDetailsActivity.class);
            Bundle extras = new Bundle();
            extras.putString("com.parse.Data", txDetails);
            extras.putBoolean("isFromService", true);
            extras.putString("gatewayUrl", gatewayUrl);
            extras.putString("txSno", txSno);
            intent.putExtras(extras);
            // The details screen opens with a slide animation, and this screen finishes so that
            // back does not return to it.
            startActivity(intent,
                    ActivityOptions.makeCustomAnimation(this, R.anim.right_in, R.anim.left_out).toBundle());
            finish();
        }
    }

    /**
     * Fetches an FCM token in the background. A missing token shows the push-id failure alert, and
     * a token that is present is saved and handed on to SendGCMTokenTask.
     */
    private static class RegisterGCMTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<SuperActivity> activityReference;
        private final WeakReference<Activity> activityRef;
        private final String gatewayURL;

        RegisterGCMTask(SuperActivity activity, Activity activity2, String gatewayURL) {
            activityReference = new WeakReference<>(activity);
            activityRef = new WeakReference<>(activity2);
            this.gatewayURL = gatewayURL;
        }

        @Override
        protected String doInBackground(Void... params) {
            SuperActivity activity = activityReference.get();
            if (activity == null)
                return null;
            String gcmProjectNumber = activity.
                    getString(R.string.gcm_project_number);
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            String token = null;
            try {
                // An IOException leaves token null, which onPostExecute reports as a registration
                // failure.
                token = instanceID.getToken(gcmProjectNumber, "FCM");
            } catch (IOException e) {
                printLog(">>> RegisterGCMTask doInBackground exception " + e.getMessage());
                e.printStackTrace();
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            printLog(">>> RegisterGCMTask onPostExecute " + token);
            final SuperActivity activity = activityReference.get();
            if (activity == null)
                return;
            if (token == null || token.length() <= 0) {
                // onPostExecute already runs on the main thread, so runOnUiThread runs this at
                // once rather than queueing it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showAlert(
                                ALERT_SEND_PUSHID_FAIL, 0, activityRef.get());
                    }
                });
            } else {
                SharedPreferences prefs = activity.getSharedPreferences(
                        "appSettings", MODE_PRIVATE);
                // The token is saved before it is sent, so the Retry button on the failure alert
                // can resend it from appSettings.
                prefs.edit().putString("gcmToken", token).apply();
                activity.sendGCMToken(token, activityRef.get(), gatewayURL);
            }
        }
    }

    /**
     * Holds the target TextView weakly so a closed settings screen is not kept alive. The typeface
     * is held strongly and applied to that view on completion.
     */
    private static class UpdateGCMInfoTask extends AsyncTask<Object, Void, String> {

        private final WeakReference<SuperActivity> superActivityRef;
        private final String projectNumber;
        private String token;
        private final WeakReference<TextView> settings_gcmregtoken_txtRef;
        private final Typeface mCodaTypeface;

        UpdateGCMInfoTask(SuperActivity activity, String projectNumber,
                          TextView settings_gcmregtoken_txt, Typeface mCodaTypefaceRef) {
            superActivityRef = new WeakReference<>(activity);
            this.projectNumber = projectNumber;
            settings_gcmregtoken_txtRef = new WeakReference<>(settings_gcmregtoken_txt);
            mCodaTypeface = mCodaTypefaceRef;
        }

        @Override
        protected String doInBackground(Object... params) {
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            instanceID.getId();
            String token = null;
            try {
                token = instanceID.getToken(projectNumber, "FCM");
                printLog(">> got token " + token);
            } catch (IOException e) {
                printLog(">> firebaseInstanceId exception " + e.getMessage());
                e.printStackTrace();
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            printLog(">> UpdateGCMInfoTask in onPostExecute...");
            if ((superActivityRef.get() != null)) {
                TextView localNativeTxtView = settings_gcmregtoken_txtRef.get();
                if (mCodaTypeface != null && localNativeTxtView != null)
                    localNativeTxtView.setTypeface(mCodaTypeface);
                String registeredToken = superActivityRef.get().getRegisteredGCMToken();
                String registeredTokenInMD5Format = superActivityRef.get().convertToMD5Hash(registeredToken);
                // If either the stored token or the current token is missing, the view shows the
                // not-available string. If the two differ, the first 16 hex characters of both
                // digests appear on two lines, stored first. If they match, only the first 16 of
                // the stored digest are shown.
                if ((registeredToken == null) || (registeredToken.equals("")) || (token == null)) {
                    if (localNativeTxtView != null)
                        localNativeTxtView.setText(superActivityRef.get().getString(R.string.gcmRegTokenNA));
                } else {
                    if (!(registeredToken.equals(token))) {
                        String latestTokenInMD5Format = superActivityRef.get().convertToMD5Hash(token);
                        String formattedToken = null;
                        if ((registeredTokenInMD5Format != null) && (latestTokenInMD5Format != null)) {
                            // Both digests are always 32 characters when non-null, so substring(0,
                            // 16) cannot go out of range. If either digest is null, the text is
                            // set to null.
                            formattedToken = registeredTokenInMD5Format.substring(0, 16) + "\n" + latestTokenInMD5Format.substring(0, 16);
                        }
                        if (localNativeTxtView != null)
                            localNativeTxtView.setText(formattedToken);
                    } else {
                        if (registeredTokenInMD5Format != null)
                            if (localNativeTxtView != null)
                                localNativeTxtView.setText(registeredTokenInMD5Format.substring(0, 16));
                    }
                }
            }
        }
    }

    /**
     * Reads a static constant and an instance field from Configuration by reflection and reports
     * true when their values are equal. getInt ignores its argument for a static field. On devices
     * where these fields do not exist, NoSuchFieldException leads to false.
     */
    protected boolean checkDeXEnabled() {
        printLog(">> checkDeXEnabled enters...");
        boolean enable = false;
        Configuration config = getResources().getConfiguration();
        try {
            // Samsung DeX reports desktop mode through these Configuration fields
            Class<?> configClass = config.getClass();
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass)
                    == configClass.getField("semDesktopModeEnabled").getInt(config)) {
                enable = true;
            }
            printLog(">> is Dex detected ? " + enable);
            return enable;
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            printLog(">> dex not detected ");
            return false;
        }
    }

    /**
     * Safe to call from a background thread: the Dialog object is created on the calling thread,
     * but the layout is built and shown inside runOnUiThread. A null `negative` hides that button
     * and a null `postive` uses the OK label. Nothing dismisses the dialog by default, so
     * positiveListener must close it, usually through cancelDialog.
     */
    protected void showAlert(final String title, final String msg, final String postive,
                             final View.OnClickListener positiveListener, final String negative,
                             final View.OnClickListener negativeListener) {
        builder = new Dialog(this, R.style.MyDialogTheme);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layoutView = LayoutInflater.from(SuperActivity.this)
                        .inflate(R.layout.dlog_generic, null);
                builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                builder.setContentView(layoutView);
                TextView tvTitle = (TextView) layoutView.findViewById(R.id.tvTitle);
                TextView tvMessage = (TextView) layoutView.findViewById(R.id.tvMessage);
                Button positiveBtn = (Button) layoutView.findViewById(R.id.btnPositive);
                Button negativeBtn = (Button) layoutView.findViewById(R.id.btnNegative);
                tvTitle.setTypeface(mCodaTypeface);
                tvMessage.setTypeface(mCodaTypeface);
                // The button font is loaded again from the same asset file instead of reusing
                // mCodaTypeface.
                Typeface mTypeface = Typeface.createFromAsset(getAssets(),
                        "fonts/OpenSans-Regular.ttf");
                positiveBtn.setTypeface(mTypeface);
                negativeBtn.setTypeface(mTypeface);
                tvTitle.setText(title);
                tvMessage.setText(msg);
                tvMessage.setGravity(Gravity.CENTER);
                if (negative == null) {
                    negativeBtn.setVisibility(View.GONE);
                } else
                    negativeBtn.setText(negative);

                if (postive == null)
                    positiveBtn.setText(R.string.btn_ok);
                else
                    positiveBtn.setText(postive);

                positiveBtn.setOnClickListener(positiveListener);
                if (negativeListener != null)
                    negativeBtn.setOnClickListener(negativeListener);
                builder.show();
            }
        });
    }

    /**
     * Cancels only the alert currently held in `builder` and leaves the reference in place. An
     * earlier alert that has since been replaced cannot be reached from here.
     */
    protected void cancelDialog() {
        if (builder != null && builder.isShowing())
            builder.cancel();
    }

    /**
     * Checks support and enrolment first and shows the matching alert if either is missing. Then
     * it builds a non-cancelable fingerprint dialog and starts SDK authentication with a wrapper
     * callback. The wrapper updates the dialog and forwards only final outcomes to `delegate`. Any
     * SDK exception, during the checks or at start, shows the generic fingerprint error alert
     * instead.
     */
    protected void doFingerprintAuthentication(final EzTokenSDK.AbsFingerprint delegate) {
        try {
            if (!EzTokenSDK.isFingerprintSupported(SuperActivity.this)) {
                showAlert(SuperActivity.ALERT_NO_FINGERPRINTS_ENROLLED, SuperActivity.this);
                return;
            }
            if (!EzTokenSDK.isFingerprintRegistered(SuperActivity.this)) {
                showAlert(SuperActivity.ALERT_NO_FINGERPRINTS_6_0_ENROLLED, SuperActivity.this);
                return;
            }
        } catch (Exception ex) {
            printLog(">> Exception ex " + ex.getMessage());
            showAlert(getString(R.string.error_title),
                    getString(R.string.error_finger_scan), getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    }, null, null);
            return;
        }
        final Dialog dialog = new Dialog(SuperActivity.this, R.style.MyDialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        LayoutInflater li = LayoutInflater.from(SuperActivity.this);
        View inflatedView = li.inflate(R.layout.fingerprint_dlg, null);
        Button viewById = (Button) inflatedView.findViewById(R.id.btnCancel);
        viewById.setTypeface(mCodaTypeface);
        dialog.setContentView(inflatedView);
        final TextView dlgTxtView = (TextView) inflatedView.findViewById(R.id.dlgTitle);
        final ImageView fingerprintImg = (ImageView) inflatedView.findViewById(R.id.fingerprintimg);
        // Codes 0, 1 and 2 end the scan: authentication stops, the dialog closes, the miss counter
        // resets and the delegate is told. Code 3 resets the counter, shows the red final message
        // and tells the delegate, but leaves the dialog open. Code -1 counts a miss and is not
        // forwarded. Other codes are ignored.
        final EzTokenSDK.AbsFingerprint fingerPrintCallback = new EzTokenSDK.AbsFingerprint(this) {

            @Override
            public void fingerprintAuthenticated(int responseCode, String errorMsg) {
                printLog(">> fingerprintAuthenticated [" + responseCode + "]");
                if (responseCode == 0
                        || responseCode == 2
                        || responseCode == 1) {
                    printLog(">> stopping fingerprint auth");
                    try {
                        EzTokenSDK.stopFingerprintAuth(this);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        printLog(">> Exception e " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                switch (responseCode) {
                    case 0:
                    case 1:
                    case 2:
                        failedFingerPrintAuthCount = 0;
                        delegate.fingerprintAuthenticated(responseCode, errorMsg);
                        break;
                    case 3: {
                        failedFingerPrintAuthCount = 0;
                        if (dlgTxtView != null) {
                            dlgTxtView.setTextColor(Color.RED);
                            dlgTxtView.setText(R.string.wrong_finger_scanned_max_msg);
                        }

                        delegate.fingerprintAuthenticated(responseCode, errorMsg);
                        return;
                    }
                    case -1:
                        ++failedFingerPrintAuthCount;
                        if (dlgTxtView != null) {
                            // For example, the fourth consecutive miss, with the count at 4, shows
                            // the normal retry text. The fifth and every later miss show the red
                            // final message. Each miss also shakes the fingerprint image.
                            if (failedFingerPrintAuthCount < 5) {
                                dlgTxtView.setText(R.string.wrong_finger_scanned_msg);
                            } else {
                                dlgTxtView.setTextColor(Color.RED);
                                dlgTxtView.setText(R.string.wrong_finger_scanned_max_msg);
                            }
                            Animation shake = AnimationUtils.loadAnimation(SuperActivity.this, R.anim.shake);
                            fingerprintImg.startAnimation(shake);
                        }
                        break;
                    default:
                        break;

                }
            }
        };
        try {
            // The SDK is given the dialog, its layout and the cancel button id. The window is then
            // widened to 90 percent of the screen and keeps its height, so a 1080-pixel-wide
            // display gives a 972-pixel dialog.
            EzTokenSDK.doFingerprintAuth(dialog, R.layout.fingerprint_dlg, R.id.btnCancel,
                    fingerPrintCallback);
            WindowManager w = getWindowManager();
            Display d = w.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            dialog.getWindow().setLayout((int)((float)metrics.widthPixels * 0.9f), dialog.getWindow().getAttributes().height);

        } catch (Exception ex) {
            printLog(">> Exception ex2 " + ex.getMessage());
            showAlert(getString(R.string.error_title),
                    getString(R.string.error_finger_scan), getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    }, null, null);
        }
    }

    protected void displayOTPDialog(String code) {
        // Any progress overlay is dismissed first so it does not cover the OTP dialog.
        dismissProgressOverlay();
        otpDialog = new OTPProgressDialog(this, this.getString(R.string.otp_dlg_title), code,
                new OTPProgressDialog.CancelDelegate() {
                    @Override
                    public void onCancel() {
                        printLog(">> onCancel otpBtnPressed " + otpBtnPressed);
                        otpBtnPressed = false;
                    }
                });
        Window dialogWindow = otpDialog.getWindow();
        if (dialogWindow != null)
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The countdown is set to 30 before it starts. If startCountDown throws, a generic OTP
        // error alert is shown instead.
        otpDialog.setDuration(30);
        try {
            otpDialog.startCountDown();
        } catch (Exception e) {
            showAlert(getString(R.string.error_title),
                    getString(R.string.generate_otp_error_message), getString(R.string.button_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                        }
                    }, null, null);
        }
    }

    /**
     * The result codes are -1 when nothing could be sent or every gateway failed, 0 when at least
     * one gateway succeeded and the call came from settings, and 2 when at least one succeeded
     * otherwise.
     */
    protected interface SendBioHashDelegate {
        void onBioHashSent(int bioHashCallbackResult);
    }

    /**
     * Builds one biometric payload per gateway, posts them all in parallel and reports a combined
     * result through the delegate. A null gatewayURL collects gateways from every stored online
     * account; a non-null one sends only to that gateway. If no gateway has serial numbers to
     * send, no task starts and the delegate is never called.
     */
    protected void sendBiometricDataPayload(boolean isFullVerify, String gatewayURL, final boolean isSendingFromSettings, final SendBioHashDelegate sendBioHashDelegate) {
        printLog(">> sendBiometricDataPayload enters....");
        EzAccountManager manager = EzAccountManager.getInstance(this);
        final ArrayList<String> keyAliases = manager.fetchTokenDataAsList();
        HashMap<String, String> payloadMap = new HashMap<>();
        boolean exceptionOccurred = false;
        final AppDataManager appData = AppDataManager.getInstance(this);
        final SharedPreferences hashStatusPref = getSharedPreferences("sendBioHashStatus", MODE_PRIVATE);
        // The status file is cleared at the start so the final check counts only the gateways sent
        // in this run.
        hashStatusPref.edit().clear().apply();
        if (gatewayURL == null) {
            for (final String ezAccAlias : keyAliases) {
                String ezAcctData = manager.fetchEzAccount(ezAccAlias);
                try {
                    TokenUtil tokenUtil = TokenUtil.getInstance(this);
                    EzAccount ezAccount = tokenUtil.loadEzAccount(ezAcctData, getString(R.string.sdkKeystoreAlias));
                    // Offline tokens have no gateway to upload to, so they are skipped.
                    if (ezAccount.isOfflineToken())
                        continue;
                    String gateway = ezAccount.getGatewayURL();
                    // An account without its own gateway is grouped under the app-level gateway.
                    if (gateway == null)
                        gateway = AppDataManager.getInstance(this).getGatewayURL();
                    Set<String> modifiedKeys = payloadMap.keySet();
                    // Only the first account seen for a gateway builds its payload, because
                    // fetchSavedTokensSNsForURL already returns every serial number saved for that
                    // URL. Later accounts with the same gateway are skipped.
                    if (!modifiedKeys.contains(gateway)) {
                        ArrayList<String> serialNos = manager.fetchSavedTokensSNsForURL(gateway, getString(R.string.sdkKeystoreAlias));
                        printLog(">> got serialNos for gateway " + gateway + ", " + serialNos);
                        // A gateway with no saved serial numbers gets no entry, so nothing is sent
                        // to it.
                        if (serialNos.size() == 0)
                            continue;
                        String[] serialNosArray = serialNos.toArray(new String[0]);
                        // "FV" marks a full-verify upload that carries the stored bio hash, and
                        // "N" marks one that does not.
                        String verifyFlag = (isFullVerify) ? "FV" : "N";
                        String bioHash = AppDataManager.getInstance(this).getUserBioHash();
                        for (String sno : serialNosArray)
                            printLog(">> gateway " + gateway + ": " + sno);
                        printLog(">> appBioHash " + bioHash);
                        // For "N", an empty bio hash is sent in the payload
                        String payload = EzBioSDK.getBiometricDataPayload(getString(R.string.app_name),
                                AppDataManager.getInstance(this).getPushID(), serialNosArray,
                                verifyFlag, ((isFullVerify) ? bioHash : "")).replace("\n", "");
                        // Newlines have been stripped from the payload, and the map key is the
                        // bare gateway host, to which the endpoint path is added when sending.
                        payloadMap.put(gateway, payload);
                    }
                } catch (Exception e) {
                    printLog(">> exception gathering gateways to send hashes " + e.getMessage());
                    e.printStackTrace();
                    // One failing account stops the loop and blocks every upload, including those
                    // for gateways already collected, and the delegate then receives -1.
                    exceptionOccurred = true;
                    break;
                }
            }
        } else {
            ArrayList<String> serialNos = manager.fetchSavedTokensSNsForURL(gatewayURL, getString(R.string.sdkKeystoreAlias));
            printLog(">> got serialNos for gateway " + gatewayURL + ", " + serialNos);
            if (serialNos.size() > 0) {
                String[] serialNosArray = serialNos.toArray(new String[0]);
                String verifyFlag = (isFullVerify) ? "FV" : "N";
                String bioHash = AppDataManager.getInstance(this).getUserBioHash();
                for (String sno : serialNosArray)
                    printLog(">> gateway " + gatewayURL + ": " + sno);
                printLog(">> appBioHash " + bioHash);
                try {
                    // For "N", an empty bio hash is sent in the payload
                    String payload = EzBioSDK.getBiometricDataPayload(getString(R.string.app_name),
                            AppDataManager.getInstance(this).getPushID(), serialNosArray,
                            verifyFlag, ((isFullVerify) ? bioHash : "")).replace("\n", "");
                    payloadMap.put(gatewayURL, payload);
                } catch (Exception e) {
                    e.printStackTrace();
                    exceptionOccurred = true;
                }
            }
        }

        printLog(">> sending hash ? " + !exceptionOccurred);
        printLog(">> gateways to send biohash.. " + payloadMap);

        if (!exceptionOccurred) {
            final String DATA = "data";
            Iterator<String> itr = payloadMap.keySet().iterator();
            ArrayList<Task<?>> taskArr = new ArrayList<>();
            while (itr.hasNext()) {
                final String eachGateway = itr.next();
                // The endpoint path is appended to each gateway host. The full URL is both the
                // request target and the key in the task result and the status file.
                final String gateway = eachGateway + "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
                String payload = payloadMap.get(eachGateway);
                printLog(">> sending payload " + payload);
                final String finalPayload = payload;
                // Each gateway gets its own task on a new cached thread pool, so the requests run
                // concurrently and finish in any order.
                Task task = Tasks.call(Executors.newCachedThreadPool(), new Callable<HashMap<String, String>>() {
                    @Override
                    public HashMap<String, String> call() throws Exception {
                        String deviceInfo = "{\"os\":{\"name\":\"Android\",\"version\":\""
                                + Build.VERSION.RELEASE + "\"},\"model\":\"" + Build.MODEL
                                + "\",\"manufacturer\":{\"name\":\"" + Build.MANUFACTURER + "\"}}";
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Device-Info", deviceInfo);

                        HashMap<String, String> map = new HashMap<>();
                        HttpURLConnectionUtil connectionUtil = HttpURLConnectionUtil.getInstance(SuperActivity.this);
                        // The body is form-encoded as data=<URL-encoded payload>, with the key and
                        // the value each encoded as UTF-8.
                        String httpResult = connectionUtil.makeHttpRequest(SuperActivity.this, gateway, headers, URLEncoder.encode(DATA, "UTF-8") + "=" + URLEncoder.encode(finalPayload, "UTF-8"));
                        map.put(gateway, httpResult);
                        printLog(">> task result " + map);
                        return map;
                    }
                });

                // The listeners are registered with this activity, so they are scoped to its
                // lifecycle and run on the main thread.
                task.addOnSuccessListener(this, new OnSuccessListener<HashMap<String, String>>() {
                    @Override
                    public void onSuccess(HashMap<String, String> stringStringHashMap) {
                        printLog(">> onSuccess " + stringStringHashMap);
                        try {
                            String result = stringStringHashMap.get(gateway);
                            JSONObject json = new JSONObject(result);
                            int returnCode = json.getInt("returnCode");
                            // returnCode 0 updates the matching accounts with the stored bio hash
                            // and status 2 and records success. Any other code, a missing
                            // returnCode or a reply that is not JSON updates them with a null hash
                            // and status 3 and records failure.
                            if (returnCode == 0) {
                                printLog(">> got returncode 0");
                                EzAccountManager.getInstance(SuperActivity.this).
                                        updateBioHashValueforEzAccounts(gateway, appData.getUserBioHash(), 2, getString(R.string.sdkKeystoreAlias));
                                hashStatusPref.edit().putBoolean(gateway, true).apply();
                            } else {
                                printLog(">> got returncode " + returnCode);
                                EzAccountManager.getInstance(SuperActivity.this).
                                        updateBioHashValueforEzAccounts(gateway, null, 3, getString(R.string.sdkKeystoreAlias));
                                hashStatusPref.edit().putBoolean(gateway, false).apply();
                            }

                        } catch (Exception e) {
                            printLog(">> exception in onSuccess " + e.getMessage());
                            EzAccountManager.getInstance(SuperActivity.this).
                                    updateBioHashValueforEzAccounts(gateway, null, 3, getString(R.string.sdkKeystoreAlias));
                            hashStatusPref.edit().putBoolean(gateway, false).apply();
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        printLog(">> onFailure " + e.getMessage());
                        // A task that threw, for example on a network error, is recorded the same
                        // way as a non-zero returnCode.
                        EzAccountManager.getInstance(SuperActivity.this).
                                updateBioHashValueforEzAccounts(gateway, null, 3, getString(R.string.sdkKeystoreAlias));
                        hashStatusPref.edit().putBoolean(gateway, false).apply();
                    }
                });

                taskArr.add(task);
            }

            if (taskArr.size() > 0) {
                // whenAllComplete succeeds after every task has finished, whether or not each one
                // succeeded, so this runs once per call after all gateways have answered.
                Tasks.whenAllComplete(taskArr).addOnSuccessListener(this, new OnSuccessListener<List<Task<?>>>() {
                    @Override
                    public void onSuccess(List<Task<?>> tasks) {
                        printLog(">> All completed callback.." + tasks.size());
                        // One recorded success is enough. For example, g1 true and g2 false gives
                        // isAllFailed false, and the delegate receives 0 from settings or 2
                        // otherwise. An empty status file counts as all failed, giving -1.
                        boolean isAllFailed = true;
                        Map<String, ?> statusMap = hashStatusPref.getAll();
                        Iterator<String> iterator = statusMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            boolean success = hashStatusPref.getBoolean(key, false);
                            printLog(">> bio hash sent successfully for " + key + "? " + success);
                            if (success) {
                                isAllFailed = false;
                                break;
                            }
                        }

                        if (isAllFailed) {
                            printLog(">> all failed...");
                            sendBioHashDelegate.onBioHashSent(-1);
                        } else {
                            if (isSendingFromSettings) {
                                printLog(">> not all failed and user set from settings screen");
                                sendBioHashDelegate.onBioHashSent(0);
                            } else {
                                printLog(">> not all failed and not set from settings screen");
                                sendBioHashDelegate.onBioHashSent(2);
                            }
                        }
                    }
                });
            }
        } else {
            // exception occurred and bio hash/pushId could not be sent.
            sendBioHashDelegate.onBioHashSent(-1);
        }
    }

    /**
     * Drops all temporary activation preferences. This runs only after a gateway confirms push
     * registration.
     */
    private void clearActivationData() {
        SharedPreferences tempPrefs = getSharedPreferences("activationData", MODE_PRIVATE);
        tempPrefs.edit().clear().apply();
    }

    /**
     * The first call starts the overlay thread and later calls reuse it. An overlay still showing
     * is dismissed before the new one is shown.
     */
    protected void displayProgressOverlay() {
        if (overlayHandlerThread == null) {
            overlayHandlerThread = new OverlayHandlerThread();
            overlayHandlerThread.start();
            overlayHandlerThread.prepHandlerThread();
        }
        // Both messages go to the same looper and run in send order, so the dismiss always
        // completes before the new overlay is created.
        overlayHandlerThread.mHandler.sendMessage(Message.obtain(overlayHandlerThread.mHandler, 2));
        overlayHandlerThread.mHandler.sendMessage(Message.obtain(overlayHandlerThread.mHandler, 1));
    }

    /**
     * Does nothing before the first displayProgressOverlay and after onDestroy has cleared the
     * thread.
     */
    protected void dismissProgressOverlay() {
        if (overlayHandlerThread != null)
            overlayHandlerThread.mHandler.sendMessage(Message.obtain(overlayHandlerThread.mHandler, 2));
    }
}
