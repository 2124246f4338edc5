/*
 * Shows a one-time code in a progress-style dialog with a circular timer, a button that copies the
 * code to the clipboard and a button that cancels. The dialog window is marked secure.
 * startCountDown resets the done flag, records startTime, starts UpdateTask on the thread pool and
 * shows the dialog; only then does it build the views in init and start the circle timer.
 * setDuration must therefore run before startCountDown, or both the timer and the task see a zero
 * duration. UpdateTask polls the elapsed time every 10 ms and sets done once the duration passes.
 * Its onPostExecute then calls resetProgressBar, which dismisses the dialog and calls the
 * CancelDelegate. The done flag and the updateTask field are shared by the button handlers, the
 * cancel listener and the background task.
 */
package com.telrinia.android.eztoken.widgets;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.icicibank.icicidigitaltoken.R;

import java.util.Locale;

/**
 * This dialog shows an OTP for a configurable number of seconds and then executes a callback.
 */
public class OTPProgressDialog extends ProgressDialog {
    /**
     * Context passed to the constructor: the constructors use it for assets, init uses it to
     * create views and resolve colors, and the copy button uses it to reach the clipboard service.
     */
    private Context ctx;
    private String title;
    private String message;
    private Typeface mCodaTypeface;
    private CustomProgressBar progressBar;
    private UpdateTask updateTask;
    private long startTime;
    /**
     * Countdown length in seconds, written only by setDuration. It stays 0 unless setDuration runs
     * first, and both the circle timer and UpdateTask read it.
     */
    private int OTP_DURATION;
    /**
     * Stop flag for UpdateTask's loop. startCountDown sets it false; the cancel button,
     * resetProgressBar and the task itself set it true once the time is up.
     */
    private boolean done = false;
    /**
     * Elapsed share of the duration in thousandths, from 0 to 1000. UpdateTask writes it and
     * resetProgressBar sets it back to 0.
     */
    private int count;
    private CircularCountDownTimer circleTimer;
    /**
     * Optional listener. The two constructors without it leave it null, and both places that call
     * it check for null first.
     */
    private CancelDelegate cancelDelegate;

    public OTPProgressDialog(Context ctx, int themeId, String title, String message) {
        super(ctx, themeId);
        this.ctx = ctx;
        this.title = title;
        this.message = message;
        this.cancelDelegate = null;
        this.loadTypeFace();
    }
    public OTPProgressDialog(Context ctx, String title, String message) {
        super(ctx);
        this.ctx = ctx;
        this.title = title;
        this.message = message;
        this.cancelDelegate = null;
        this.loadTypeFace();
    }

    public OTPProgressDialog(Context ctx, String title, String message, CancelDelegate cancelDelegate) {
        super(ctx);
        this.ctx = ctx;
        this.title = title;
        this.message = message;
        this.cancelDelegate = cancelDelegate;
        this.loadTypeFace();
    }

    /**
     * Builds the dialog contents and is called by startCountDown after show(). FLAG_SECURE keeps
     * the shown code out of screenshots and non-secure displays.
     */
    private void init() {
        Window window = this.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.dlog_otp);
        progressBar = (CustomProgressBar) findViewById(com.google.android.gms.R.id.progressBar);
        // With this false, the back key and outside touches do not cancel the dialog, so the
        // OnCancelListener set at the end runs only through an explicit cancel() call.
        setCancelable(false);

        LinearLayout txtLayout = (LinearLayout) findViewById(R.id.txtLayout);
        FrameLayout topLayout = (FrameLayout) findViewById(R.id.topLayout);
        TextView titleTV = new TextView(ctx);
        FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LP.gravity = Gravity.CENTER;
        titleTV.setLayoutParams(LP);
        titleTV.setText(title);
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTypeface(mCodaTypeface);
        titleTV.setTextSize(20.0f);
        // Context.getColor exists from API 23 onward; older releases fall back to the Resources
        // method.
        if (Build.VERSION.SDK_INT < 23) {
            titleTV.setTextColor(ctx.getResources().getColor(R.color.otp_text));
        } else {
            titleTV.setTextColor(ctx.getColor(R.color.otp_text));
        }

        topLayout.addView(titleTV);
        // The cast to long happens before the multiplication, so seconds become milliseconds
        // without int overflow.
        circleTimer = new CircularCountDownTimer(ctx, ((long) OTP_DURATION) * 1000);

        // timer size in pixels, chosen by screen density
        int dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        int size;
        // Size steps follow the density buckets. For example, a 420 dpi screen fails the 640 and
        // 480 tests and passes 320, giving a 50 pixel timer.
        if(dpi>=640){
            size = 80;
        }else if(dpi>=480){
            size = 60;
        }else if(dpi>=320){
            size = 50;
        }else{
            size = 30;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = 5;
        circleTimer.setBackgroundResource(R.drawable.rounddrawable);
        circleTimer.setLayoutParams(params);
        circleTimer.setRotation(-90);
        topLayout.addView(circleTimer);

        TextView tv = new TextView(ctx);
        tv.setText(message);
        if (Build.VERSION.SDK_INT < 23) {
            tv.setTextColor(ctx.getResources().getColor(R.color.otp_text));
        } else {
            tv.setTextColor(ctx.getColor(R.color.otp_text));
        }
        tv.setTypeface(mCodaTypeface);
        tv.setTextSize(32.0f);
        tv.setGravity(Gravity.CENTER);
        txtLayout.addView(tv);

        Button negBtn = (Button) findViewById(R.id.btnNegative);
        negBtn.setTypeface(mCodaTypeface);
        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting done and cancelling the task stops the background loop. AsyncTask skips
                // onPostExecute for a cancelled task, so resetProgressBar will not run and the
                // delegate is called here directly.
                done = true;
                if (updateTask != null) {
                    updateTask.cancel(true);
                    updateTask = null;
                }
                if (cancelDelegate!=null){
                    cancelDelegate.onCancel();
                }
                dismiss();
            }
        });

        Button posBtn = (Button) findViewById(R.id.btnPositive);
        posBtn.setTypeface(mCodaTypeface);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the code on the clipboard, using the code itself as the label. The update
                // task keeps running, so when the duration ends its onPostExecute still calls
                // resetProgressBar and, through it, the cancel delegate.
                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(message, message);
                clipboard.setPrimaryClip(clip);
                dismiss();
            }
        });

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Runs on cancel(), not on dismiss(); resetProgressBar then stops the task and
                // calls the delegate.
                cancelled();
                resetProgressBar();
            }
        });
    }

    /**
     * Set the OTP duration on this dialog and after these many seconds the callback will be given.
     *
     * @param seconds number of seconds to go until the callback is sent back
     */
    public void setDuration(int seconds) {
        this.OTP_DURATION = seconds;
    }


    /**
     * Every constructor calls this, so the typeface is set before init applies it to the title,
     * code and buttons.
     */
    private void loadTypeFace() {
        AssetManager mngr = ctx.getAssets();
        if (mngr != null) {
            Locale currentLocale = ctx.getResources().getConfiguration().locale;
            String currentLanguage = Locale.getDefault().getLanguage();
            mCodaTypeface = Typeface.createFromAsset(mngr, "fonts/Zurich-BT-Regular.ttf");
        }
    }

    /**
     * Start the countdown timer and show the dialog.
     *
     * @throws Exception Exception will propagate back to the caller.
     */
    public void startCountDown() throws Exception {
        // Resetting done lets a new task run its loop after an earlier stop. startTime is recorded
        // before the task starts, so its first elapsed reading is near zero.
        done = false;
        updateTask = new UpdateTask();
        startTime = System.currentTimeMillis();
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.show();
        init();
        // circleTimer is created by init, so this call has to follow init().
        circleTimer.startCountDown();
    }

    /**
     * Reset the progress bar, cancel the UpdateTask, dismiss the dialog and notify the cancel delegate.
     */
    private void resetProgressBar() {
        // Reached from onPostExecute when time runs out and from the cancel listener. Any
        // exception is logged and dropped, so neither caller fails.
        try {
            count = 0;
            done = true;
            if (updateTask != null){
                updateTask.cancel(true);
                updateTask = null;
            }
            // The isShowing check skips dismiss when the copy button has already closed the
            // dialog.
            if (isShowing()) {
                dismiss();
            }
            if (cancelDelegate != null){
                cancelDelegate.onCancel();
            } else {
                Log.d("EzToken", "=== cancelDelegate is null...");
            }
        } catch (Exception ex){
            Log.d("EzToken", "============= OTPProgressDialog resetProgressBar caught an exception =============");
        }
    }

    /**
     * Called when this dialog is cancelled, before resetProgressBar is called by the OnCancelListener.
     * Does nothing.
     */
    private void cancelled() {
    }


    /**
     * Receives onCancel from the cancel button, and from resetProgressBar when the countdown ends
     * or the dialog is cancelled.
     */
    public interface CancelDelegate{
        public void onCancel();
    }

    /**
     * This task tracks the elapsed time in the background and resets the dialog
     * once the OTP duration has passed.
     */
    private class UpdateTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Polls until done or cancelled. For example, with OTP_DURATION 30 and 15000 ms
            // elapsed, fraction is 15000 / 30000 * 1000 = 500.
            while (!done && !isCancelled()) {
                long diff = System.currentTimeMillis() - startTime;
               if (diff <= OTP_DURATION*1000) {
                    float fraction = ((float) diff / (float) (OTP_DURATION*1000)) * 1000; // to get the value, will be a no between 0 - 1000
                    count = (int) fraction;
                    publishProgress(count);
                } else {
                    // Once the elapsed time passes the duration, the loop ends; returning from
                    // doInBackground then leads to onPostExecute on the main thread.
                    done = true;
                }
                try {
                    // cancel(true) interrupts this sleep. The exception is printed, and the next
                    // isCancelled() check ends the loop.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask calls this only when the task ends without being cancelled, so it handles
            // the time-out path.
            resetProgressBar();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
