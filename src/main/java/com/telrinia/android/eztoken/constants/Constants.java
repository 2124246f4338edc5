/*
 * Shared compile-time constants: endpoint paths, a "::" delimiter, numeric alert codes, action
 * codes for the enrollment, PIN and authentication flows, and a fingerprint attempt limit. The
 * class holds only static final values and has no behaviour, so changing a value changes it for
 * every caller that reads the constant.
 */
package com.telrinia.android.eztoken.constants;

public class Constants {

    // URL
    public final static String ACTIVATION_URL = "/ezwsrest/rest/engine/softtk/m/actmp";
    /**
     * Each path starts with "/" and carries no host, so a base URL has to be joined in front of it
     * before a request can be made.
     */
    public final static String SEND_BIO_HASH_URL = "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
    public final static String DEL_BIO_HASH_URL = "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
    public final static String SEND_PUSH_ID_URL = "/ezcommsgr-app/rest/engine/push/amazon/regPushAppDevOpen";
    public final static String AUTHORIZATION_URL = "/ezwsrest/rest/engine/auth/tx/secapproval";
    public final static String PULL_DETAIL_URL = "/ezwsrest/rest/engine/auth/tx/secpulldetail";

    // DELIMETER
    public final static String DELIMETER = "::";

    // ALERTS
    public final static int ALERT_ALL_GOOD = 0;
    /**
     * Alert codes use 0 and 5 to 8; the only other 5 in this class is WRONG_FINGERPRINT_COUNT,
     * which is a limit rather than an alert code.
     */
    public final static int ALERT_SERVER_GENERAL_ERROR = 5;
    public final static int ALERT_SERVER_RESPONSE_ERROR = 6;
    public final static int ALERT_HTTP_GENERAL_ERROR = 7;
    public final static int ALERT_UNABLE_TO_PROCESS_ERROR = 8;

    // ACTIONS
    public final static int ENROLL_ACTION = 10001;
    /**
     * Action codes use 10001 to 10005, PIN actions 8001 to 8004 and authentication actions 4015 to
     * 4018, so a value from one group is never equal to a value from another.
     */
    public final static int DISABLE_FINGER_ACTION = 10002;
    public final static int DISABLE_FACE_VOICE_ACTION = 10003;
    public final static int ENABLE_FACE_VOICE_ACTION = 10004;
    public final static int DELETE_FACE_VOICE_ACTION = 10005;


    // PIN Action
    public final static int PIN_ACTION_SET = 8001;
    public final static int PIN_ACTION_CHANGE = 8002;
    public final static int PIN_ACTION_UNSET = 8003;
    public final static int PIN_ACTION_AUTHENTICATE = 8004;

    // Authentication Action
    public final static int AUTH_ACTION_OTP = 4015;
    public final static int AUTH_ACTION_SIGN_TX = 4016;
    public final static int AUTH_ACTION_DISABLE_FACE_VOICE = 4017;
    public final static int AUTH_ACTION_DELETE_FACE_VOICE = 4018;

    // Fingerprint Config
    public final static int WRONG_FINGERPRINT_COUNT = 5;
}
