/*
 * Builds lookup tables that map a recognizer status code 0–3 to a FeedbackInfo, one table each for
 * noise, light and face feedback. Every table resolves resource ids by name in the calling app's
 * package through ResourceUtil, repeating those lookups on each call. The constructor resolves the
 * two shared color ids once. Entries are built as FeedbackInfo(message string id, drawable id,
 * color id, integer), with 0 as the message id where an entry carries no message.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.content.res.Resources;

import com.veldenia.util.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

public class FeedbackInfoFactory {

    private Context ctx;
    Resources res;

    String pkgName;
    /**
     * These hold color resource ids, not resolved colors; FaceFeedbackFrameView converts them with
     * ContextCompat.getColor.
     */
    int okColor;
    int errorColor;

    public FeedbackInfoFactory(Resources res, Context ctx) {
        this.ctx = ctx;
        this.res = res;
        this.pkgName = this.ctx.getPackageName();

        int ok = ResourceUtil.getResourceID(res, pkgName,
                "vvutils_primary", "color");
        int error = ResourceUtil.getResourceID(res, pkgName,
                "vvutils_error", "color");
        this.okColor = ok;
        this.errorColor = error;

    }

    public Map<Integer, FeedbackInfo> makeNoiseFeedbackInfo() {
        Map<Integer, FeedbackInfo> m = new HashMap<>();

        int ok = ResourceUtil.getResourceID(res, pkgName,
                "ok_ic", "drawable");
        int move = ResourceUtil.getResourceID(res, pkgName,
                "noise_move_to_quiter", "string");
        int speak = ResourceUtil.getResourceID(res, pkgName,
                "noise_speak_louder", "string");
        int error = ResourceUtil.getResourceID(res, pkgName,
                "error_ic", "drawable");

        // Keys 0 and 1 share the ok icon and color with no message and differ only in the last
        // integer (2 versus 3). Key 3 is the only entry using the error color, while key 2 pairs
        // the error icon with the ok color.
        m.put(0,
                new FeedbackInfo(0, ok, okColor, 2));

        m.put(3,
                new FeedbackInfo(move, error, errorColor, 1));

        m.put(2,
                new FeedbackInfo(speak, error, okColor, 2));

        m.put(1,
                new FeedbackInfo(0, ok, okColor, 3));

        return m;
    }

    public Map<Integer, FeedbackInfo> makeLightFeedbackInfo() {
        Map<Integer, FeedbackInfo> m = new HashMap<>();

        int ok = ResourceUtil.getResourceID(res, pkgName,
                "ok_ic", "drawable");
        int move = ResourceUtil.getResourceID(res, pkgName,
                "light_move_to_lit", "string");
        int error = ResourceUtil.getResourceID(res, pkgName,
                "error_ic", "drawable");

        m.put(0,
                new FeedbackInfo(0, ok, okColor, 2));

        m.put(3,
                new FeedbackInfo(move, error, errorColor, 1));

        // Unlike the noise table, keys 3 and 2 here share the same message.
        m.put(2,
                new FeedbackInfo(move, error, okColor, 2));

        m.put(1,
                new FeedbackInfo(0, ok, okColor, 3));

        return m;
    }


    public Map<Integer, FeedbackInfo> makeFaceFeedbackInfo() {
        Map<Integer, FeedbackInfo> m = new HashMap<>();

        int ok = ResourceUtil.getResourceID(res, pkgName,
                "ok_ic", "drawable");
        int dont = ResourceUtil.getResourceID(res, pkgName,
                "face_dont_see", "string");
        int poor = ResourceUtil.getResourceID(res, pkgName,
                "face_poor", "string");
        int error = ResourceUtil.getResourceID(res, pkgName,
                "error_ic", "drawable");


        // Same layout as the other tables: key 3 shows face_dont_see in the error color, and key 2
        // shows face_poor with the ok color.
        m.put(0,
                new FeedbackInfo(0, ok, okColor, 2));

        m.put(3,
                new FeedbackInfo(dont, error, errorColor, 1));
        m.put(2,
                new FeedbackInfo(poor, error, okColor, 2));
        m.put(1,
                new FeedbackInfo(0, ok, okColor, 3));

        return m;
    }

}
