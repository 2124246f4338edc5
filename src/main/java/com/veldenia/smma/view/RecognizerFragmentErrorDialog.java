/*
 * Prepares an alert dialog that explains why a recognizer session ended. The constructor inflates
 * a custom title view, then picks the icon, title and body from the ExitReason and from the modes
 * reported by SmmaParams.usesMode. It only configures the builder and adds no buttons, so the
 * caller adds any buttons and calls create or show. The dialog cannot be cancelled.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.vvutils.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RecognizerFragmentErrorDialog extends AlertDialog.Builder {

    protected ExitReason _exitReason;
    protected SmmaParams _params;
    public RecognizerFragmentErrorDialog(Context context, SmmaParams params, ExitReason reason) {
        // A theme id of 0 makes the builder use the context's default alert dialog theme.
        this(context, 0, params, reason);
    }

    public RecognizerFragmentErrorDialog(Context context, int themeResId, SmmaParams params, ExitReason reason) {
        super(context, themeResId);

        _params = params;
        _exitReason = reason;
        Context ctx = getContext();

        View dialogView;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent because it is handed to setCustomTitle. Each branch below
        // fills its icon and text; branches that set no icon keep whatever the layout provides.
        View titleView = inflater.inflate(R.layout.view_enroll_error_title, null);
        ImageView titleIcon = (ImageView)titleView.findViewById(R.id.title_icon);
        TextView titleText = (TextView)titleView.findViewById(R.id.title_text);
        setCustomTitle(titleView);

        // Back presses and outside taps cannot dismiss the dialog.
        setCancelable(false);

        if (_exitReason == ExitReason.SilenceTimedOut) {
            titleIcon.setImageResource(R.drawable.error_voice_ic);
            titleText.setText(R.string.error_voice_title);
            if (_params.usesMode(2)) {
                setMessage(R.string.silence_timeout_facevoice);
            } else {
                setMessage(R.string.silence_timeout_voice);
            }
        } else if (_exitReason == ExitReason.TimedOut) {
            // Only the timeout case replaces the plain message with a two-line body view.
            dialogView = inflater.inflate(R.layout.view_enroll_error, null);
            TextView txt1 = (TextView)dialogView.findViewById(android.R.id.text1);
            TextView txt2 = (TextView)dialogView.findViewById(android.R.id.text2);
            // Modes are tested in the order 3, 2, 1, and the first match wins; if none matches,
            // both text lines and the icon keep their layout defaults.
            if (_params.usesMode(3)) {
                titleIcon.setImageResource(R.drawable.error_facevoice_ic);
                txt1.setText(R.string.suggestion_move_facevoice);
                txt2.setText(R.string.suggestion_make_sure_face_vis);
            } else if (_params.usesMode(2)) {
                titleIcon.setImageResource(R.drawable.error_ic);
                txt1.setText(R.string.suggestion_move_face);
                txt2.setText(R.string.suggestion_make_sure_face_vis);
            } else if (_params.usesMode(1)) {
                titleIcon.setImageResource(R.drawable.error_voice_ic);
                txt1.setText(R.string.suggestion_move_voice);
                txt2.setText(R.string.suggestion_clearly_say_voice);
            }
            titleText.setText(R.string.enrollment_couldnt_be_completed);
            setView(dialogView);
        } else if (_exitReason == ExitReason.DiskSpace) {
            titleText.setText(R.string.bad_error_title);
            setMessage(R.string.disk_space_error);
        } else if (_exitReason == ExitReason.Perms) {
            titleText.setText(R.string.bad_error_title);

            // Mode 2 adds the camera string and mode 1 the mic string. With both, the join gives
            // "camera, mic" in resource text; with neither, the joined text is empty.
            List<String> modes = new ArrayList<>();
            if (_params.usesMode(2)) {
                modes.add(ctx.getString(R.string.perms_camera));
            }
            if (_params.usesMode(1)) {
                modes.add(ctx.getString(R.string.perms_mic));
            }

            String appName;
            try {
                // The app's label is used in the message; if the package lookup fails, the generic
                // this_app string is used instead.
                PackageManager pm = ctx.getPackageManager();
                appName = (String)pm.getApplicationLabel(
                        pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException ex) {
                appName = ctx.getString(R.string.this_app);
            }

            // perms_error is formatted with two arguments: the app name, then the joined
            // permission list.
            setMessage(String.format(ctx.getString(R.string.perms_error), appName, StringUtils.join(modes, ", ")));
        } else {
            // Any other exit reason gets the generic title and message.
            titleText.setText(R.string.bad_error_title);
            setMessage(R.string.misc_error);
        }
    }
}
