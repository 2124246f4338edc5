/*
 * Holds shared constants: user-facing enrollment text and error messages, key names for passing
 * options between components, and integer codes that select enrollment and authentication modes.
 */
package com.telrinia.ezbio.android.sdk.constants;

public final class Constants {

	/* constants for text on dialogs, buttons, prompts, etc */
	public final static String ENROLLMENT_PROMPT_01 = "Say %1$s";
	public final static String ENROLLMENT_PROMPT_02 = "Say %1$s again";
	public final static String ENROLLMENT_PHRASE  = "your passphrase";
	
	public final static String ENROLLING_DIALOG_MSG = "Saving \u2026";
	public final static String ENROLLMENT_DIALOG_TITLE = "User Enrollment";
	
	/* keys for extra data */
	public static final String USER_ID = "user_id";

	public static final String USE_LIVENESS = "use_liveness";
	
	public static final String ENROLLMENT_TYPE = "enrollment_type";
	public static final String ENROLL_TIMEOUT = "enroll_timeout";
	
	public static final String AUTH_MODE = "auth_mode";
	public static final String AUTH_TIMEOUT = "auth_timeout";
	
	public static final String ENCRYPTION_ALIAS = "alias";

	public static final String CAMERA_FACING = "camera_facing";

	public static final String START_ENROLLMENT_IMMEDIATELY = "start_enrollment_immediately";
	
	/**
	 * Enrollment type codes; the three values differ, so a value stored under ENROLLMENT_TYPE can
	 * be told apart with a plain == comparison.
	 */
	public static final int ENROLL_FACE_AND_VOICE = 8961;
	public static final int ENROLL_FACE_ONLY = 8960;
	public static final int ENROLL_VOICE_ONLY = 8962;
	
	/**
	 * Authentication mode codes, distinct from each other and from every enrollment code.
	 */
	public static final int AUTH_FACE_AND_VOICE = 12290;
	public static final int AUTH_FACE_OR_VOICE = 12289;
	public static final int AUTH_FACE_ONLY = 12291;
	public static final int AUTH_VOICE_ONLY = 12292;
	
	public static final String AUDIO_RECORD_ERROR = "Unable to open the microphone. Please check running apps or services to see if any are using the microphone.";
	public static final String CAMERA_VIEW_ID = "CAMERA_VIEW_ID";
	
}
