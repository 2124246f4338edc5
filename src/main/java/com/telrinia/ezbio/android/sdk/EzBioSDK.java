/*
 * Static entry point for an on-device biometric engine. It prepares the engine's native library
 * and model folders, answers enrollment queries, deletes enrollments, verifies a face image
 * against a stored enrollment, hashes enrollment data and builds an encrypted data payload.
 * Initialization takes one of three routes. init(Context) extracts bundled models synchronously.
 * The url overloads download the ABI-specific libsmma.so and then model.zip through chained
 * AsyncTasks. initFromAssets unpacks both from the assets folder. All state lives in static
 * fields, chiefly context, initialized, enrollmentDir and modelAssetPaths, so an init must come
 * first. Enrollment checks and deletions hand their answer back through the shared userEnrolled
 * flag, and log zipping hands its result back through logsReady, biometricLogFile and
 * zipException.
 */
package com.telrinia.ezbio.android.sdk;

import com.telrinia.ezbio.android.sdk.constants.Constants;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.Predicate;
import com.telrinia.ezbio.android.sdk.utils.AesCbcWithIntegrity;
import com.telrinia.ezbio.android.sdk.utils.AndroidBmpUtil;
import com.telrinia.ezbio.android.sdk.utils.Encryptor;
import com.telrinia.ezbio.android.sdk.utils.ImageUtil;
import com.veldenia.smma.ImageContainer;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.smma;
import com.veldenia.util.AssetHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EzBioSDK {
	
	/**
	 * Receives the progress and final status of the asynchronous init routes. Statuses produced in
	 * this class are 0, -1 and -99. bytesDownloaded is called from onProgressUpdate, which
	 * AsyncTask runs on the main thread, so implementations may touch the UI directly.
	 */
	public interface EzBioLibraryInitCallback{
		/**
		 * Called with the initialization status. A status of 0 means success, a negative
		 * status means the SDK could not be initialized.
		 */
		public void initializationStatus(int status, String errorMessage);
		
		/**
		 * Called as the file downloads. Bytes downloaded are reported along
		 * with a percentage
		 * @param numOfBytesDownloaded
		 * @param percent
		 */
		public void bytesDownloaded(long numOfBytesDownloaded, float percent);
	}
	
	/**
	 * Called once per deleteUser request with null on success or with the exception that stopped
	 * the deletion. deleteUser also calls it synchronously, before any background work, when no
	 * context has been stored yet.
	 */
	public interface DeleteUICallback{
		public void updateUI(Exception e);
	}
	
	/**
	 * Receives the verification outcome. The string is the requested user id when the engine ran
	 * to completion, and the exception message when verification failed, in which case
	 * authenticated is false.
	 */
	public interface ImageVerifierCallback{
		public void OnImageVerificationDone(boolean authenticated, String userIdOrMsg);
	}
	
	/**
	 * Log levels used by log(LOG, String).
	 */
	public enum LOG{
		INFO,
		ERROR
	}
	
	/**
	 * Set true at the end of each init route. The url init clears it before downloading, so it
	 * stays false for as long as the download chain is running or after a failed download.
	 * isUserEnrolled, the hash methods, getEnrollmentImage and verifyEnrollmentWithImage read it.
	 */
	private static boolean initialized;
	/**
	 * Application context stored by the init routes and used by almost every file, asset and
	 * engine call below. Several public methods, such as clearCache and getNumOfUsersEnrolled,
	 * read it without a null check, so they require a prior init.
	 */
	private static Context context;
	/**
	 * Path reported by SmmaParams.getDynamicLibPath. Only its parent folder is used: libsmma.so is
	 * looked for, downloaded or copied there.
	 */
	private static File dynamicLibFile;
	private static final String versionName = "7.0.0";
	/**
	 * Set together with securityFrr by verifyEnrollmentWithImageFRR. It is cleared by
	 * verifyImageAsync right after the value is passed to the authenticator, so one override
	 * reaches one verification.
	 */
	private static boolean securityFrrOverride;
	private static float securityFrr;
	private static String voiceInstruction  ="Speak your passphrase and repeat it as instructed.";
	private static final String TAG = "MD5";

	/**
	 * Root of the engine's enrollment data, taken from the engine's default enroll path by each
	 * init route. The folder hash and status methods list it, and zipUserEnrollment expects a
	 * per-user folder inside it.
	 */
	private static File enrollmentDir;
	
	private static boolean enrollmentEncryptionEnabled = true;
	
	/**
	 * List of {ABI, MD5} tables describing earlier library builds. The url init fills it with
	 * archHashesA only. checkPreviousVersion uses it to decide whether a leftover libsmma.so must
	 * be deleted rather than resumed.
	 */
	private static ArrayList<String[][]> archTables;
	private static ArrayList<String[][]> pendingArchTables;
	
	/**
	 * Alias carried from the five-argument url init to applyInitState. There it is passed to
	 * Encryptor.initEncryptor once initialization has succeeded, and then cleared.
	 */
	private static String pendingEncryptionAlias;
	/**
	 * Shared between verifyImageAsync's background work, feedAuthenticator and onPostExecute.
	 * verifyEnrollmentWithImage clears it and each verification task creates a new instance, so
	 * the result read in onPostExecute comes from whichever instance was created last.
	 */
	private static MultiAuthenticator authenticator;
    
    /**
     * Relative paths of log files, rebuilt by each zipping task. collectLogFiles fills it and the
     * same task then reads it.
     */
    private static ArrayList<String> logFileNames;
    
    //zipping variables
    private static Exception zipException;
    
    /*
     * Expected sizes and MD5 digests of the dynamic library per ABI.
     */
    private final static String[][] archSizesA = {{"arm64-v8a", "16006400"}, {"armeabi-v7a", "11383560"}, {"x86", "12894640"}, {"x86_64","15976224"}};
    /**
     * Each row pairs an ABI with a value, and lookups match the first column against the ABI
     * string. MD5 strings are compared with equalsIgnoreCase, so the upper-case digests here and
     * the lower-case ones in libHashes are both accepted.
     */
    private final static String[][] archHashesA = {{"arm64-v8a", "D2F7E5FDC7775B733C361EC1722A84BD"}, {"armeabi-v7a", "C262EC557480889AA50DD631256AED69"}, {"x86", "3C096C3149A5D3EDF9BC1E5B12799F9B"}, {"x86_64","B68FA8676090E50264835646509D93F3"}};
    
    private final static String[][] archSizesB = {{"arm64-v8a", "14764848"}, {"armeabi-v7a", "11007044"}, {"x86", "13382324"}, {"x86_64","14792848"}};
    private final static String[][] archHashesB = {{"arm64-v8a", "01BD3E17A37407E4AFE6249D5D3DBA3B"}, {"armeabi-v7a", "5A7530C7D9BF68258EF9C949CB4CF6BA"}, {"x86", "00389273049964283EDD9F5B0E257735"}, {"x86_64","FEB07293CD448562D4531D807A17CA8A"}};
    
    /**
     * Expected byte size and MD5 of the current libsmma.so for each ABI. The tables are parallel:
     * downloadLibrary and extractAndInit find the row index in libSizes and read the digest from
     * libHashes at that same index, so row i of both tables must name the same ABI.
     */
    private final static String[][] libSizes =  { {"arm64-v8a", "15565464"}, {"armeabi-v7a", "11609724"}, {"x86", "14298124"}, {"x86_64", "15663224"}};
    private final static String[][] libHashes = { {"arm64-v8a", "e267d21f766097633382c36667538963"}, {"armeabi-v7a", "70ab237f3919c9d7e8e38df41a552afb"}, {"x86", "104459bf8cb4e0cce6e1ca4406fac2f8"}, {"x86_64", "ba96e911afd02ce32f80422a7aea54aa"} };
	
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. It is computed in int arithmetic before widening
	 * to long, and it fits below the int limit of about 2.147 billion.
	 */
	private static long weekMillis = 7 * 24 * 60 * 60 * 1000;
	private static boolean loggingEnabled = false;
	/**
	 * Only read and written by its accessors. The setter stores any int without a range check.
	 */
	private static int numOfAllowedEnrollments = 1;
	
	/**
	 * Absolute paths of the model folders handed to the engine. Null means no extracted folders
	 * are known, in which case getModelAssetsForMode lists the bundled smma/model assets instead.
	 */
	private static String[] modelAssetPaths = null;
	
	/**
	 * Parsed from libSizes when a row matches the ABI. While it is -1, no real file size can equal
	 * it, so a library cannot pass the size check.
	 */
	private static long expectedLibSize = -1;
	/**
	 * Accumulator shared between hashFolderRecursive and getEnrollmentFolderHash.
	 * hashFolderRecursive sets it to null after an unreadable file. getEnrollmentFolderHash resets
	 * it to null after appending each folder, so the next folder starts with a new buffer.
	 */
	private static StringBuffer folderDigest = null;
	
	private static boolean useLiveness = false;
	private static boolean useLivenessChallenge = false;
	
	private static int authenticationLevel = 2;
	
	private static int audioQualityLevel = 0;

	private static boolean enrollmentForIdProofing = false;
	
	private static boolean enrollmentLiveness = true;
	
	private static boolean showLivenessChallengeUI = false;
	
	/**
	 * Out-parameter of isUserEnrolledInner and deleteUserMode. Callers set it to false, run the
	 * inner method, then read it. deleteUser's background task reads it after deleteUserMode to
	 * tell a completed deletion from files that remain.
	 */
	private static boolean userEnrolled = false;
	
	/**
	 * Result of the log zipping task: smmaLogs.zip in the files directory, or null after a
	 * failure. generateBiometricLogs returns it once logsReady is true.
	 */
	private static File biometricLogFile = null;
	
	/**
	 * Polled every 500 ms by generateBiometricLogs. The zipping task sets it true at the end of
	 * doInBackground, once the zip stream has closed, whether or not an error was recorded.
	 */
	private static boolean logsReady = false;
	
	/**
	 * Private, so callers use the class only through its static members.
	 */
	private EzBioSDK()
	{
		//do nothing
	}
	
	/**
	 * Writes a message to the SDK log file when logging is enabled. The file can be retrieved via getLogFile.
	 * @param level
	 * @param message
	 */
	public static void log(LOG level, String message)
	{
		// Nothing is written while logging is off. The url init switches logging on before
		// validating its arguments so those errors are recorded, and init(Context) and
		// extractAndInit switch it off when they finish.
		if (loggingEnabled)
		{
			String levelStr = (level == LOG.INFO) ? "INFO" : "ERROR";
		
			Logger logger = Logger.getInstance(context);
			logger.log(levelStr, message);
		}
	}

	/**
	 * Returns the SDK log file.
	 * @return
	 */
	public static File getLogFile()
	{
		// Works whether or not logging is enabled, returning the file that the Logger instance for
		// the stored context reports.
		Logger logger = Logger.getInstance(context);
		return logger.getLogFile();
	}
	
	/**
	 * Initializes the SDK and sets the encryption alias used for enrollments.
	 * 
	 * @param context
	 * @param enrollmentEncryptionAlias
	 * @throws IllegalArgumentException
	 */
	public static void init(Context context, String enrollmentEncryptionAlias) throws Exception
	{
		// The alias is checked before any initialization, so a null or empty alias throws and
		// leaves the SDK state untouched.
		if (enrollmentEncryptionAlias == null || enrollmentEncryptionAlias.length() == 0)
		{
			throw new IllegalArgumentException("enrollmentEncryptionAlias argument cannot be null or empty.");
		}
		
		//initialize SDK
		init(context);
		
		// Runs only after init(context) has returned normally. An exception from init skips it, so
		// the encryptor is keyed only for an initialized engine.
		Encryptor.getInstance(context).initEncryptor(enrollmentEncryptionAlias);
	}
	
	/**
	 * Initializes the SDK without an enrollment encryption alias.
	 * @param context
	 * @throws IllegalArgumentException
	 */
	public static void init(Context context) throws Exception
	{
		// Logging ends disabled after a synchronous init, even if setLoggingEnabled(true) was
		// called before it.
		initCore(context);
		setLoggingEnabled(false);
	}
	
	/**
	 * Performs core initialization required in all init methods
	 * @param context
	 * @throws Exception
	 */
	private static void initCore(Context context) throws Exception
	{
		if (context == null)
		{
			throw new Exception("Context argument is null.");
		}
		
		// The expiry check comes before smma.init and before context and initialized are stored.
		// An expired engine therefore leaves the SDK uninitialized and surfaces as an exception to
		// the caller of init.
		AuthParams params = new AuthParams(context);
		boolean expired = params.isSmmaExpired();
		if (expired)
		{
			log(LOG.ERROR, "EzBioSDK not initialized as it has has expired. Please contact the vendor.");
			throw new Exception("EzBioSDK not initialized as it has has expired. Please contact the vendor.");
		}
		
		smma.init(context);
		
		EzBioSDK.context = context;
		EzBioSDK.initialized = true;
		
		log(LOG.INFO, "EzBioSDK initialized");
		
		new EnrollParams(context);
		EzBioSDK.enrollmentDir = EnrollParams.getDefaultEnrollPath(context);
		
		// If extraction below throws, the paths stay null. Later mode lookups then fall back to
		// listing the bundled smma/model assets.
		EzBioSDK.modelAssetPaths = null;
		
		String[] modelDirs = context.getAssets().list("smma/model");

		File primaryModelFolder = context.getDir("model", Context.MODE_PRIVATE);
		
		//extract models from assets and use them
		if (!primaryModelFolder.exists() || primaryModelFolder.isDirectory())
		{
			// mkdir returns false when the folder already exists, and the copy goes ahead either
			// way. Each synchronous init therefore rewrites the extracted model files over the
			// existing ones.
			primaryModelFolder.mkdir();
				
			for (String model : modelDirs)
			{
				File primaryModelChildFolder = new File(primaryModelFolder, model);
				
				if (!primaryModelChildFolder.exists() || primaryModelChildFolder.isDirectory())
				{
					primaryModelChildFolder.mkdir();					
					String[] modelChildFiles = context.getAssets().list("smma/model/" + model);
					for (String modelFile : modelChildFiles)
					{
						InputStream in = context.getAssets().open("smma/model/" + model + "/" + modelFile);
						File modelFileFile = new File(primaryModelChildFolder, modelFile);
						FileOutputStream out = new FileOutputStream(modelFileFile);

						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) != -1) {
						    out.write(buf, 0, len);
						}
						out.flush();
						out.close();
					}
				}
			}
		}
		
		//use the primary model for this call
		setModelAssetPaths(primaryModelFolder);
		
		//set the appropriate image keystore alias
		String imgKsAlias = context.getPackageName() + "_image_keystore";
		// The alias is the package name plus a fixed suffix, so package com.example.app gives
		// com.example.app_image_keystore. loadEnrollmentImage builds the same alias to decrypt
		// stored images.
		Encryptor.getInstance(context).initEnrollmentImageKeyStore(imgKsAlias);
		
		System.out.println(">>smma version:" + smma.getSmmaVersion());
	}
	
	/**
	 * Final step of the asynchronous init routes. An expired engine is reported to the delegate as
	 * status -99. The method then marks the SDK initialized, prepares the image keystore, applies
	 * a pending enrollment alias and reports status 0. context and enrollmentDir are stored after
	 * that callback.
	 */
	private static void applyInitState(Context context, EzBioLibraryInitCallback dlDelegate)
	{
		AuthParams params = new AuthParams(context);
		boolean expired = params.isSmmaExpired();
		if (expired)
		{
			log(LOG.ERROR, "EzBioSDK not initialized as it has has expired. Please contact the vendor.");
			
			dlDelegate.initializationStatus(-99, "EzBioSDK not initialized as it has has expired. Please contact the vendor.");
		}
		
		// These settings return to their defaults on every asynchronous init. Values set through
		// the setters before the download or asset init finishes are therefore overwritten.
		useLiveness = false;
		useLivenessChallenge = false;
		authenticationLevel = 2;
		audioQualityLevel = 0;
		enrollmentForIdProofing = false;
		enrollmentLiveness = true;
		initialized = true;
		
		log(LOG.INFO, "EzBioSDK initialized");
		
		System.out.println(">>smma version:" + smma.getSmmaVersion());
		log(LOG.INFO, "SMMA version:" + smma.getSmmaVersion());
		
		// Turns off the logging that the url init switched on for its own diagnostics.
		EzBioSDK.loggingEnabled = false;
		
		String imgKsAlias = context.getPackageName() + "_image_keystore";
		Encryptor.getInstance(context).initEnrollmentImageKeyStore(imgKsAlias);
		
		// The alias was stored by the five-argument url init. Clearing it stops a later init
		// without an alias from reapplying it.
		if (EzBioSDK.pendingEncryptionAlias != null && EzBioSDK.pendingEncryptionAlias.length() > 0)
		{
			Encryptor.getInstance(context).initEncryptor(EzBioSDK.pendingEncryptionAlias);
			EzBioSDK.pendingEncryptionAlias = null;
		}
		
		dlDelegate.initializationStatus(0, "EzBioSDK initialized.");
		
		EzBioSDK.context = context;
		EzBioSDK.enrollmentDir = SmmaParams.getDefaultEnrollPath(context);
	}
	
	/**
	 * Whether log (below) should be written to file or ignored.
	 * @param loggingSetting
	 */
	public static void setLoggingEnabled(boolean loggingSetting)
	{
		EzBioSDK.loggingEnabled = loggingSetting;
		
		// The confirmation line is written only when the new setting is true, because log checks
		// the flag that was just set.
		log(LOG.INFO, "EzBioSDK logging set to [" + loggingEnabled + "]");
	}
	
	/**
	 * Whether log (below) is writing to file
	 * @return
	 */
	public static boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}
	
	/**
	 * Initializes the SDK by downloading the dynamic library for the device ABI and the models
	 * from the given url, asynchronously. The encryption alias is applied once initialization completes.
	 * 
	 * @param context
	 * @param url
	 * @param dlDelegate
	 * @throws IllegalArgumentException
	 */
	public static void init(Context context, String url, EzBioLibraryInitCallback dlDelegate, boolean doNotClearLibAndModels, String enrollmentEncryptionAlias) throws Exception
	{
		//set before all else so we can log all we want
		EzBioSDK.loggingEnabled = true;
		
		if (context == null)
		{
			log(LOG.ERROR, "Null context argument sent to EzBioSDK init.");
			throw new IllegalArgumentException("Null context argument sent to EzBioSDK init.");
		}
		
		if (url == null || url.length() == 0)
		{
			log(LOG.ERROR, "Null or empty url argument sent to EzBioSDK init.");
			throw new IllegalArgumentException("Null or empty url argument sent to EzBioSDK init.");
		}
				
		if (dlDelegate == null)
		{
			log(LOG.ERROR, "Null dlDelegate argument sent to EzBioSDK init.");
			throw new IllegalArgumentException("Null dlDelegate argument sent to EzBioSDK init.");
		}
		
		// Validation failures in this overload throw IllegalArgumentException, while the
		// four-argument overload throws plain Exception for the same checks, which it runs again.
		if (enrollmentEncryptionAlias == null || enrollmentEncryptionAlias.length() == 0)
		{
			throw new IllegalArgumentException("enrollmentEncryption parameter cannot be null or empty");
		}
		
		// Stored rather than applied now, because the encryptor is set up by applyInitState once
		// the asynchronous download has succeeded.
		EzBioSDK.pendingEncryptionAlias = enrollmentEncryptionAlias;
		init(context, url, dlDelegate, doNotClearLibAndModels); 
	}

	/**
	 * Initializes the SDK by downloading the dynamic library for the device ABI and the models
	 * from the given url, asynchronously.
	 * 
	 * @param context
	 * @param url
	 * @param dlDelegate
	 * @throws IllegalArgumentException
	 */
	public static void init(Context context, String url, EzBioLibraryInitCallback dlDelegate, boolean doNotClearLibAndModels) throws Exception
	{
		//set before all else so we can log all we want
		EzBioSDK.loggingEnabled = true;
		
		if (context == null)
		{
			log(LOG.ERROR, "Null context argument sent to EzBioSDK init.");
			throw new Exception("Null context argument sent to EzBioSDK init.");
		}
		
		if (url == null || url.length() == 0)
		{
			log(LOG.ERROR, "Null or empty url argument sent to EzBioSDK init.");
			throw new Exception("Null or empty url argument sent to EzBioSDK init.");
		}
		
		if (dlDelegate == null)
		{
			log(LOG.ERROR, "Null dlDelegate argument sent to EzBioSDK init.");
			throw new Exception("Null dlDelegate argument sent to EzBioSDK init.");
		}
		
		// Unless doNotClearLibAndModels is true, clearDynamicLibrary runs before the reuse checks
		// in downloadLibrary and downloadModels. Its boolean result is not checked.
		if (!doNotClearLibAndModels)
		{
			clearDynamicLibrary(context);
		}
		
		EzBioSDK.context = context;
		// initialized stays false until applyInitState runs at the end of the download chain, so
		// isSDKInitialized reports false throughout the download.
		EzBioSDK.initialized = false;
		
		String cpu = null;

		// Below API 21 the single CPU_ABI string is used. From API 21 the SUPPORTED_ABIS field is
		// read by reflection and cast to String, and any exception in that lookup falls back to
		// CPU_ABI.
		if (Build.VERSION.SDK_INT < 21)
		{
			cpu = Build.CPU_ABI;
		}
		else
		{
			try
			{
			    Field SUPPORTED_ABIS_FIELD = android.os.Build.class.getDeclaredField("SUPPORTED_ABIS");
			    if (SUPPORTED_ABIS_FIELD != null)
			    {
			        cpu = (String)SUPPORTED_ABIS_FIELD.get(null);
			    }
			    else
			    {
			        cpu = Build.CPU_ABI;
			    }
			}
			catch (Exception e)
			{
			    cpu = Build.CPU_ABI;
			}
		}
		
		// Registers archHashesA as the only earlier build. checkPreviousVersion reads nothing but
		// this list.
		archTables = new ArrayList<String[][]>();
		archTables.add(archHashesA);
		
		log(LOG.INFO, "EzBioSDK detected CPU is [" + cpu + "]");
		
		//build a version of the url with the arch subfolder
		String urlWithCPUArch = "";
		// The ABI becomes a subfolder of the url whether or not the input ends with a slash: base
		// and base/ both give base/arm64-v8a/ for ABI arm64-v8a. downloadLibrary later cuts this
		// url at the ABI to find the folder holding model.zip.
		if (url.endsWith("/"))
		{
			urlWithCPUArch = url + cpu + "/";
		}
		else
		{
			urlWithCPUArch = url + "/" + cpu + "/";
		}
		
		log(LOG.INFO, "EzBioSDK connecting to [" + urlWithCPUArch + "] to download dynamic library.");
		downloadLibrary(context, urlWithCPUArch, cpu, dlDelegate);
	} 
	
	/**
	 * Use after initializing to determine whether a user is enrolled with a specific mode
	 * (voice=8962, face=8960, face+voice=8961).
	 * @param userId
	 * @param enrollMode
	 * @return
	 */
	public static boolean isUserEnrolled(String userId, int enrollMode) throws Exception
	{
		if (userId == null || userId.length() == 0)
		{
			log(LOG.ERROR, "Null or empty userId passed to isUserEnrolled.");
			throw new Exception("Null or empty userId passed to isUserEnrolled.");
		}
		
		// Only the three public mode constants pass. They are mapped below to the engine's
		// internal mode numbers 1 (voice), 2 (face) and 3 (face plus voice), which also end the
		// enrollment file names, e.g. alice2 for a face enrollment of alice.
		if (enrollMode != Constants.ENROLL_VOICE_ONLY &&
				enrollMode != Constants.ENROLL_FACE_ONLY &&
				enrollMode != Constants.ENROLL_FACE_AND_VOICE)
		{
			log(LOG.ERROR, "Invalid enrollment mode argument passed to isUserEnrolled.");
			throw new IllegalArgumentException("Invalid enrollment mode argument passed to isUserEnrolled.");
		}
		
		int mode = -1;
		if (enrollMode == Constants.ENROLL_VOICE_ONLY)
		{
			mode = 1;
		}	
		else if (enrollMode == Constants.ENROLL_FACE_ONLY)
		{
			mode = 2;
		}
		else if (enrollMode == Constants.ENROLL_FACE_AND_VOICE)
		{
			mode = 3;
		}
		
		// as getBiometricHash: an SDK that is not initialised (an expired engine) knows no enrolment
		if (!initialized)
		{
			return false;
		}
		
		// The reset is needed because isUserEnrolledInner sets the flag only on some paths. With
		// recursion off, only this mode's enrollment file is consulted.
		userEnrolled = false;
		isUserEnrolledInner(userId, mode, false);
		System.out.println("### " + userId + " enrolled ? " + userEnrolled);
		log(LOG.ERROR, userId  +" enrolled ? " + userEnrolled);
		return userEnrolled;
	}
	
	/**
	 * Counts distinct user ids among the enrollment file names by dropping each name's last
	 * character, the mode digit. For example, alice1, alice3 and bob2 reduce to alice and bob,
	 * giving 2. A missing or empty folder gives 0.
	 */
	public static int getNumOfUsersEnrolled()
	{
		File enrollPath = SmmaParams.getDefaultEnrollPath(context);
		File enrollments = new File(enrollPath, "enrollments");
		
		String[] list = enrollments.list();
		if (list == null || list.length == 0)
		{
			return 0;
		}
		else
		{
			Set<String> uniqueUsers = new HashSet<String>();
			for (int i = 0; i < list.length; i++)
			{
				String userId = list[i].substring(0, list[i].length() - 1);
				uniqueUsers.add(userId);
			}
			
			return uniqueUsers.size();
		}
	}

	/**
	 * Removes a user's enrollment for a specific mode in the background and reports the result
	 * through the delegate.
	 * @param userId
	 * @param enrollMode
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	public static void deleteUser(final String userId, final int enrollMode, final DeleteUICallback delegate) throws IllegalArgumentException, Exception
	{
		log(LOG.INFO, "deleteUser called with userID [" + userId +"] and mode [" + enrollMode + "] (voice=8962, face=8960, face+voice=8961)");
		
		if (userId == null || userId.length() == 0)
		{
			log(LOG.ERROR, "Null or empty userId passed to deleteUser.");
			throw new IllegalArgumentException("Null or empty userId passed to deleteUser.");
		}
		
		if (enrollMode != Constants.ENROLL_VOICE_ONLY &&
				enrollMode != Constants.ENROLL_FACE_ONLY &&
				enrollMode != Constants.ENROLL_FACE_AND_VOICE)
		{
			log(LOG.ERROR, "Invalid enrollment mode argument passed to deleteUser.");
			throw new IllegalArgumentException("Invalid enrollment mode argument passed to deleteUser.");
		}
		
		if (delegate == null)
		{
			log(LOG.ERROR, "Null DeleteDelgateUICallback passed to deleteUser");
			throw new IllegalArgumentException("Null DeleteUIDelegate arg");
		}
		
		// A null context means no init has stored one. This failure goes to the delegate instead
		// of being thrown, unlike the argument checks above.
		if (context == null)
		{
			log(LOG.ERROR, "Calling deleteUser when EzBioSDK has not been initialized");
			delegate.updateUI(new Exception("EzBioSDK not initialized"));
			return;
		}
		
		// Deletion runs off the main thread. doInBackground returns null on success or the
		// exception to report, and onPostExecute hands it to the delegate on the main thread.
		new AsyncTask<Void, Void, Exception>(){

			@Override
			protected Exception doInBackground(Void... params) 
			{
				try {
					int mode = -1;
					if (enrollMode == Constants.ENROLL_VOICE_ONLY)
					{
						mode = 1;
					}	
					else if (enrollMode == Constants.ENROLL_FACE_ONLY)
					{
						mode = 2;
					}
					else if (enrollMode == Constants.ENROLL_FACE_AND_VOICE)
					{
						mode = 3;
					}
					
					// Called with recursion off, so only the requested mode is touched.
					// deleteUserMode leaves userEnrolled true when files for this mode still exist
					// afterwards.
					deleteUserMode(userId, mode, false);
					if (userEnrolled == false)
					{
						// A voice-only deletion keeps the stored enrollment image. Every mode that
						// includes face also removes it.
						if (mode != 1)
						{
							deleteEnrollmentImage(userId);
						}
						
						return null;
					}
					else
					{
						return new Exception("Unable to delete enrollment files");
					}
				} catch (Exception e) {
					log(LOG.ERROR, "Exception deleting user " + e.getMessage());
					System.out.println("::========= exception deleting user " + e.getMessage());
					e.printStackTrace();
					return e;
				}
			}
			
			@Override
			protected void onPostExecute(Exception result)
			{
				// The success and failure checks are separate, and exactly one of them matches for
				// a given result, so the delegate is called once.
				if (result == null)
				{
					log(LOG.INFO, "User [" + userId + "] deleted successfully.");
					delegate.updateUI(null);
				}
				
				if (delegate != null && result != null)
				{
					result.printStackTrace();
					log(LOG.ERROR, "Got exception [" + result.getMessage() + "] while trying to delete user [" + userId + "]");
					delegate.updateUI(result);
				}
			}
		}.execute(new Void[0]);
	}
	
	/**
	 * Depth-first delete: children go first because File.delete fails on a non-empty directory.
	 * The return value reflects only the top-level path. A path that is neither a file nor a
	 * directory, such as a missing one, returns false.
	 */
	private static boolean deleteRecursively(File fs) {
		boolean deleted = false;
		if (fs.isFile())
		{
			String fileName = fs.getName();
			deleted = fs.delete();
			System.out.println("======== doDeepDelete deleted file " + fileName + " ?" + deleted);
		}
		else if (fs.isDirectory())
		{
			System.out.println("======== doDeepDelete detected a folder.. processing");
			String folderName = fs.getName();
			File[] files = fs.listFiles();
			
			for (File child : files)
			{
				deleteRecursively(child);
			}
			
			deleted = fs.delete();
			System.out.println("======== doDeepDelete deleted folder " + folderName + " ?" + deleted);
		}
		return deleted;
	}
	
	/**
	 * Each add inserts at index 0, so the array comes out in the reverse of the call order: combo,
	 * face-lr, voice-tssv-udp_enUS.
	 */
	private static String[] getAvailableModelAssets()
	{
		ArrayList<String> assets = new ArrayList<String>();
		assets.add(0, "smma/model/voice-tssv-udp_enUS");
		assets.add(0, "smma/model/face-lr");
		assets.add(0, "smma/model/combo");
		return assets.toArray(new String[assets.size()]);
	}
	
	/**
	 * Takes the first model path ending with the voice folder name and stops there. Otherwise it
	 * returns the first model path, so at least one model path must be set.
	 */
	private static String findVoiceAsset()
	{
		String[] modelDirs = getModelAssetPaths();
	    String assetToUse = modelDirs[0];
	    for (String modelDir : modelDirs)
	    {
	    	if (modelDir.endsWith("voice-tssv-udp_enUS"))
	        	{
	        		assetToUse = modelDir;
	        		break;
	        	}
	    }
	    
	    return assetToUse;
	}

	/**
	 * Unlike findVoiceAsset, it keeps scanning after a match, so the last matching path wins. With
	 * no match it returns the first model path.
	 */
	private static String findFaceAsset()
	{
		String[] modelDirs = getModelAssetPaths();
	    String assetToUse = modelDirs[0];
	    for (String modelDir : modelDirs)
	    {
	    	if (modelDir.endsWith("face-lr_pnn"))
	        	{
	        		assetToUse = modelDir;
	        	}
	    }
	    
	    return assetToUse;
	}
	
	/**
	 * Same pattern as findFaceAsset: the last path ending in combiner wins, otherwise the first
	 * model path is returned.
	 */
	private static String findCombinerAsset()
	{
		String[] modelDirs = getModelAssetPaths();
	    String assetToUse = modelDirs[0];
	    for (String modelDir : modelDirs)
	    {
	    	if (modelDir.endsWith("combiner"))
	        	{
	        		assetToUse = modelDir;
	        	}
	    }
	    
	    return assetToUse;
	}
	
	/**
	 * Downloads the dynamic library for the given ABI unless a valid copy already exists,
	 * then continues with the models.
	 */
	private static void downloadLibrary(final Context context, final String url, final String cpu, final EzBioLibraryInitCallback dlDelegate)
	{
		// libsmma.so lives in the parent folder of the engine's dynamic library path, found by
		// cutting at the last slash: /data/x/lib/libsmma.so gives /data/x/lib.
		dynamicLibFile = SmmaParams.getDynamicLibPath(context);
		String absolutePath = dynamicLibFile.getAbsolutePath();
		String libPath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
		
		String digest = "";
		// Looks up the expected size and digest for the ABI. An ABI missing from libSizes leaves
		// the digest empty, and verifyChecksum returns false for an empty digest, so no local file
		// is reused for such an ABI.
		for (int i = 0; i < libSizes.length; i++)
		{
			if (libSizes[i][0].equals(cpu))
			{
				System.out.println("++++++ found arch [" + libSizes[i][0] + ", expected size is [" + libSizes[i][1] + "]");
				log(LOG.ERROR, "++++++ found arch [" + libSizes[i][0] + ", expected size is [" + libSizes[i][1] + "]");
				expectedLibSize = Long.parseLong(libSizes[i][1]);
				digest = libHashes[i][1];
				break;
			}
		}
		final String expectedDigest = digest;
		final File libFolder = new File(libPath);
		
		boolean shouldDownload = true;
		// A local library is reused only when both its size and its MD5 match. Only the first file
		// whose name ends in smma.so is examined.
		if (libFolder.exists() && libFolder.isDirectory())
		{
			File[] files = libFolder.listFiles();
			if (files != null && files.length > 0)
			{
				for (File file : files)
				{
					if (file.getName().endsWith("smma.so"))
					{
						System.out.println("=========== found smma.so file =============");
						int fileSize = (int) file.length();
						boolean digestMatches = verifyChecksum(expectedDigest, file);
						if (fileSize == expectedLibSize && digestMatches)
						{
							shouldDownload = false;
						}
						break;
					}
				}
			}
		}
		
		if (!shouldDownload)
		{
			System.out.println("=========== no need to download ===========");
			log(LOG.INFO, "Dynamic library already exists, no need to download.");
			// The models are fetched from the folder above the ABI subfolder: base/arm64-v8a/ is
			// cut at the index of the ABI to base/, and model.zip is requested there.
			downloadModels(context, url.substring(0, url.indexOf(cpu)), dlDelegate);
			return;
		}
		
		System.out.println("========== starting asynctask to download file =========");
		log(LOG.INFO, "Dynamic library not detected, need to download.");
		// Background download. doInBackground returns null on success or an Exception, and
		// publishes the running byte total after each chunk of up to 1 KB. onPostExecute either
		// reports status -1 or continues with downloadModels.
		new AsyncTask<Object, Long, Object>() {
			File libFile = null;

			@Override
			protected Object doInBackground(Object... params)
			{
				System.out.println("============= starting download in doInBackground =============");
				HttpURLConnection connection = null;
				BufferedInputStream in = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				int downloaded = 0;
				try
				{
					connection = (HttpURLConnection) new URL(url + "libsmma.so").openConnection();
					connection.setReadTimeout(15000);
					connection.setConnectTimeout(15000);
					connection.setDoInput(true);
					
					// There are three starting states. With no folder, it is created and a fresh
					// file is used. With an existing smma.so file, that file is either an older
					// build to delete or a partial download to resume. With a folder but no such
					// file, a fresh libsmma.so is used.
					if (!libFolder.exists() || !libFolder.isDirectory())
					{
						System.out.println("========== folder doesn't exist ========");
						libFolder.mkdir();
						libFile = new File(libFolder, "libsmma.so");
					}
					else
					{
						boolean found = false;
						File[] files = libFolder.listFiles();
						if (files != null && files.length > 0)
						{
							for (File file : files)
							{
								if (file.getName().endsWith("smma.so"))
								{
									int existingSize = (int) file.length();
									libFile = file;
									found = true;
									// A match against a registered earlier build's MD5 means the
									// file is outdated rather than partial. It is cleared instead
									// of resumed, downloaded stays 0, and the new file is
									// therefore written from the start at libFile.
									if (checkPreviousVersion(file, cpu))
									{
										log(LOG.INFO, "Older version of dynamic library detected, deleting file.");
										clearDynamicLibrary(context);
									}
									else
									{
										// resume the partial download from where it stopped
										connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
										log(LOG.INFO, "Dynamic library exists but is partially downloaded, attempt to resume download.");
										// The byte count starts at the existing size, so the total
										// and the progress percentage include what is already on
										// disk. For example, 4,000,000 bytes present plus
										// 7,609,724 received reaches the armeabi-v7a size of
										// 11,609,724.
										downloaded = existingSize;
									}
									break;
								}
							}
						}
						
						if (!found)
						{
							System.out.println("========= file not found, creating it =========");
							libFile = new File(libFolder, "libsmma.so");
						}
					}
					
					in = new BufferedInputStream(connection.getInputStream());
					// Appends when resuming, because downloaded is then non-zero, and truncates
					// otherwise. This keeps the file on disk and the downloaded counter in step.
					fos = new FileOutputStream(libFile, downloaded != 0);
					bos = new BufferedOutputStream(fos, 1024);
					
					byte[] buffer = new byte[1024];
					int read;
					// read returns -1 at the end of the stream. A result of 0 would still pass the
					// >= 0 test and simply add nothing.
					while ((read = in.read(buffer, 0, 1024)) >= 0)
					{
						bos.write(buffer, 0, read);
						downloaded += read;
						publishProgress((long) downloaded);
					}
					bos.flush();
					bos.close();
					bos = null;
					fos.flush();
					fos.close();
					fos = null;
					
					System.out.println("========= downloaded [" + downloaded + "] bytes ==========");
					log(LOG.INFO, "downloaded [" + downloaded + "] bytes");
					System.out.println("========= expected [" + expectedLibSize + "] bytes ==========");
					log(LOG.INFO, "expected [" + expectedLibSize + "] bytes");
					
					Exception result = null;
					// Size is compared before the MD5 is computed. Either mismatch becomes the
					// result, which onPostExecute reports as status -1 with the exception's
					// message.
					if (downloaded != expectedLibSize)
					{
						log(LOG.ERROR, "File size mismatch. corrupted download perhaps.");
						result = new Exception("File size mismatch.");
					}
					else if (!verifyChecksum(expectedDigest, libFile))
					{
						log(LOG.ERROR, "Invalid dynamic library checksum. Corrupted download perhaps.");
						result = new Exception("Invalid dynamic library checksum.");
					}
					else
					{
						log(LOG.INFO, "Dynamic library checksum test passed.");
					}
					
					// The input is closed and the connection dropped after the verdict, so a
					// failure while closing replaces the verdict with its own exception.
					try
					{
						in.close();
						if (connection != null)
						{
							connection.disconnect();
						}
						return result;
					}
					catch (Exception e)
					{
						return e;
					}
				}
				catch (MalformedURLException e)
				{
					log(LOG.ERROR, "Received a malformed url exception while trying to download the dynamic library, [" + e.getMessage() + "]");
					System.out.println("=========== malformedurlexception ===========");
					e.printStackTrace();
					// Output is closed before input and connection. A failure while closing is
					// returned in place of the malformed-url exception.
					if (bos != null)
					{
						try
						{
							bos.flush();
							bos.close();
						}
						catch (Exception ex)
						{
							return ex;
						}
					}
					try
					{
						if (fos != null)
						{
							fos.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.disconnect();
						}
						return e;
					}
					catch (Exception ex)
					{
						return ex;
					}
				}
				catch (IOException e)
				{
					// The output streams are closed before the checksum below, so the MD5 is
					// computed over the flushed file rather than a file with bytes still buffered.
					log(LOG.ERROR, "Received an io exception while trying to download the dynamic library, [" + e.getMessage() + "]");
					System.out.println("=========== ioexception ===========");
					e.printStackTrace();
					if (bos != null)
					{
						try
						{
							bos.flush();
							bos.close();
						}
						catch (Exception ex)
						{
							return ex;
						}
					}
					try
					{
						if (fos != null)
						{
							fos.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.disconnect();
						}
						// a complete file with the expected checksum counts as a successful download
						return downloaded != expectedLibSize ? e : verifyChecksum(expectedDigest, libFile) ? null : new Exception("Invalid dynamic library checksum.");
					}
					catch (Exception ex)
					{
						return ex;
					}
				}
				catch (RuntimeException e)
				{
					// Resources are closed and the runtime exception is rethrown, so it leaves
					// doInBackground instead of reaching onPostExecute as a result.
					try
					{
						if (bos != null)
						{
							bos.flush();
							bos.close();
						}
						if (fos != null)
						{
							fos.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.disconnect();
						}
					}
					catch (Exception ex)
					{
						return ex;
					}
					throw e;
				}
			}

			@Override
			protected void onProgressUpdate(Long... progress)
			{
				// Percent of the expected size: 5,804,862 of 11,609,724 bytes gives 50.0. A
				// resumed download starts from the bytes already on disk, so the first value is
				// already above zero.
				float percent = (float) progress[0].longValue() / expectedLibSize * 100.0F;
				dlDelegate.bytesDownloaded(progress[0], percent);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result instanceof Exception)
				{
					Exception e = (Exception) result;
					System.out.println("============= got an exception from doInBackground  [" + e.getMessage() + "]=========");
					log(LOG.ERROR, "Received an exception while trying to download the dynamic library, [" + e.getMessage() + "]");
					dlDelegate.initializationStatus(-1, e.getMessage());
				}
				else
				{
					// The chain continues to the model download only after a verified library,
					// cutting the url at the ABI in the same way as the reuse path does.
					downloadModels(context, url.substring(0, url.indexOf(cpu)), dlDelegate);
				}
			}
		}.execute(null, null, null);
		System.out.println("=========== downloadSO exits =============");
	}
	
	/**
	 * Downloads and unpacks the model zip unless a valid copy already exists, then completes initialization.
	 */
	private static void downloadModels(final Context context, final String url, final EzBioLibraryInitCallback dlDelegate)
	{
		System.out.println("=========== downloadModels enters =============");
		// model.zip is kept in the app-private zip folder and unpacked into the private model
		// folder. A zip already there is reused when it is 10,551,942 bytes long and its MD5
		// matches the literal below.
		final File zipFolder = context.getDir("zip", Context.MODE_PRIVATE);
		
		boolean shouldDownload = true;
		if (zipFolder.exists() && zipFolder.isDirectory())
		{
			File[] files = zipFolder.listFiles();
			if (files != null && files.length > 0)
			{
				for (File file : files)
				{
					if (file.getName().endsWith("model.zip"))
					{
						System.out.println("=========== found model.zip file =============");
						int fileSize = (int) file.length();
						boolean digestMatches = verifyChecksum("48933bfd1504c34155ffa5f5b47321fd", file);
						if (fileSize == 10551942L && digestMatches)
						{
							shouldDownload = false;
						}
						break;
					}
				}
			}
		}
		
		if (!shouldDownload)
		{
			System.out.println("=========== no need to download zip ===========");
			log(LOG.INFO, "zip file already exists, no need to download.");
			// With a valid zip present, the extracted model folders are reused as they are when
			// the model folder is non-empty. An empty model folder triggers unpacking of the zip
			// already on disk.
			File[] files = context.getDir("model", Context.MODE_PRIVATE).listFiles();
			if (files != null && files.length != 0)
			{
				for (File file : files)
				{
					System.out.println("init::got files in model folder " + file.getName());
				}
				
				// modelAssetPaths is rebuilt from the direct children of the model folder, one
				// absolute path per child.
				modelAssetPaths = new String[files.length];
				for (int i = 0; i < files.length; i++)
				{
					modelAssetPaths[i] = files[i].getAbsolutePath();
				}
				applyInitState(context, dlDelegate);
				return;
			}
			
			System.out.println("=========== modelDirs is empty?? ===========");
			Exception e = unzipModels(context);
			if (e != null)
			{
				dlDelegate.initializationStatus(-1, e.getMessage());
			}
			else
			{
				applyInitState(context, dlDelegate);
			}
			return;
		}
		
		System.out.println("========== starting asynctask to download zip file =========");
		log(LOG.INFO, "Dynamic library not detected, need to download.");
		// Follows the library download but always starts a fresh file. An existing model.zip is
		// deleted, no Range header is sent, and verification and unpacking run in the background
		// before onPostExecute calls applyInitState.
		new AsyncTask<Object, Long, Object>() {
			File zipFile = null;

			@Override
			protected Object doInBackground(Object... params)
			{
				System.out.println("============= starting zip download in doInBackground =============");
				int downloaded = 0;
				HttpURLConnection connection = null;
				BufferedInputStream in = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				try
				{
					connection = (HttpURLConnection) new URL(url + "model.zip").openConnection();
					connection.setReadTimeout(15000);
					connection.setConnectTimeout(15000);
					connection.setDoInput(true);
					
					if (zipFolder.exists() && zipFolder.isDirectory())
					{
						File[] files = zipFolder.listFiles();
						if (files != null && files.length > 0)
						{
							for (File file : files)
							{
								if (file.getName().endsWith("model.zip"))
								{
									// The old zip is removed. Whether or not one was found,
									// zipFile is then set to model.zip in the zip folder.
									deleteRecursively(file);
									zipFile = file;
									break;
								}
							}
						}
						System.out.println("========= file not found, creating it =========");
						zipFile = new File(zipFolder, "model.zip");
					}
					else
					{
						System.out.println("========== model folder doesn't exist ========");
						zipFolder.mkdir();
						zipFile = new File(zipFolder, "model.zip");
					}
					
					in = new BufferedInputStream(connection.getInputStream());
					fos = new FileOutputStream(zipFile, false);
					bos = new BufferedOutputStream(fos, 1024);
					
					byte[] buffer = new byte[1024];
					downloaded = 0;
					int read;
					while ((read = in.read(buffer, 0, 1024)) >= 0)
					{
						bos.write(buffer, 0, read);
						downloaded += read;
						publishProgress((long) downloaded);
					}
					bos.flush();
					bos.close();
					bos = null;
					fos.flush();
					fos.close();
					fos = null;
					
					System.out.println("========= downloaded zip [" + downloaded + "] bytes ==========");
					System.out.println("========= expected zip [10551942] bytes ==========");
					
					Exception result;
					// Uses the same size literal as the reuse check above. A zip that passes both
					// checks is unpacked right here on the background thread, and any unpacking
					// error becomes the result.
					if (downloaded != 10551942L)
					{
						log(LOG.ERROR, "Zip file size mismatch. corrupted download perhaps.");
						result = new Exception("Zip file size mismatch.");
					}
					else if (!verifyChecksum("48933bfd1504c34155ffa5f5b47321fd", zipFile))
					{
						log(LOG.ERROR, "Invalid zip model file checksum. Corrupted download perhaps.");
						result = new Exception("Invalid zip model checksum.");
					}
					else
					{
						log(LOG.INFO, "Zip model checksum test passed.");
						result = unzipModels(context);
					}
					
					try
					{
						in.close();
						if (connection != null)
						{
							connection.disconnect();
						}
						return result;
					}
					catch (Exception e)
					{
						return e;
					}
				}
				catch (MalformedURLException e)
				{
					log(LOG.ERROR, "Received a malformed url exception while trying to download the dynamic library, [" + e.getMessage() + "]");
					System.out.println("=========== malformedurlexception ===========");
					e.printStackTrace();
					try
					{
						if (bos != null)
						{
							bos.flush();
							bos.close();
						}
						if (fos != null)
						{
							fos.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.disconnect();
						}
						return e;
					}
					catch (Exception ex)
					{
						return ex;
					}
				}
				catch (IOException e)
				{
					log(LOG.ERROR, "Received an io exception while trying to download the dynamic library, [" + e.getMessage() + "]");
					System.out.println("=========== ioexception ===========");
					e.printStackTrace();
					
					// For an IOException, the HTTP status and message are preferred as the
					// reported error, e.g. Errorcode [404], error message[Not Found]. If
					// getResponseCode itself throws, errorMessage stays null.
					String errorMessage = null;
					if (connection != null)
					{
						try
						{
							errorMessage = "Errorcode [" + connection.getResponseCode() + "], error message[" + connection.getResponseMessage() + "]";
							System.out.println("=========== " + errorMessage + " ===========");
						}
						catch (Exception ex)
						{
							System.out.println("=========== couldn't get responseCode ===========");
						}
					}
					
					// Order of precedence: a complete byte count first, then the HTTP status text,
					// then the original exception.
					Exception result;
					if (downloaded == 10551942L)
					{
						result = null; // checked and unzipped below, once the file is closed
					}
					else if (errorMessage != null)
					{
						result = new Exception(errorMessage);
					}
					else
					{
						result = e;
					}
					
					try
					{
						if (bos != null)
						{
							bos.flush();
							bos.close();
						}
						if (fos != null)
						{
							fos.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.disconnect();
						}
					}
					catch (Exception ex)
					{
						return ex;
					}
					// Runs only after the streams are closed, so the MD5 covers the flushed file.
					// A checksum mismatch or an unpacking error becomes the result.
					if (result == null)
					{
						result = verifyChecksum("48933bfd1504c34155ffa5f5b47321fd", zipFile) ? unzipModels(context) : new Exception("Invalid zip model checksum.");
					}
					return result;
				}
				catch (RuntimeException e)
				{
					try
					{
						if (bos != null)
						{
							bos.flush();
							bos.close();
						}
						if (fos != null)
						{
							fos.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.disconnect();
						}
					}
					catch (Exception ex)
					{
						return ex;
					}
					throw e;
				}
			}

			@Override
			protected void onProgressUpdate(Long... progress)
			{
				// Percent of 10,551,942 bytes: 5,275,971 bytes gives 50.0.
				float percent = progress[0].longValue() / 1.0551942E07F * 100.0F;
				dlDelegate.bytesDownloaded(progress[0], percent);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (result instanceof Exception)
				{
					Exception e = (Exception) result;
					System.out.println("============= got an exception from doInBackground  [" + e.getMessage() + "]=========");
					log(LOG.ERROR, "Received an exception while trying to download the dynamic library, [" + e.getMessage() + "]");
					dlDelegate.initializationStatus(-1, e.getMessage());
				}
				else
				{
					// applyInitState runs on the main thread here. Any exception it throws is
					// reported as status -1 instead of propagating.
					try
					{
						applyInitState(context, dlDelegate);
					}
					catch (Exception e)
					{
						dlDelegate.initializationStatus(-1, e.getMessage());
					}
				}
			}
		}.execute(null, null, null);
		System.out.println("=========== downloadModels exits =============");
	}
	
	private static String fileMd5(File file)
	{
		return computeMd5(file);
	}
	
	/**
	 * Returns true when EzBio has successfully been initialized.
	 * @return
	 */
	public static boolean isSDKInitialized()
	{
		return EzBioSDK.initialized;
	}
	
	/**
	 * Compares an expected MD5 hex string with the file's digest, ignoring case. An empty expected
	 * value, a null file or a file that cannot be opened gives false. A read error after opening
	 * propagates as the RuntimeException thrown by computeMd5.
	 */
	private static boolean verifyChecksum(String internalMd5, File file)
	{
		if (TextUtils.isEmpty(internalMd5) || file == null) {
			return false;
		}
		String calculatedDigest = null;
		
		calculatedDigest = computeMd5(file);

		if (calculatedDigest == null) {
			return false;
		}

		System.out.println("Calculated digest: " + calculatedDigest);
		System.out.println("Provided digest: " + internalMd5);
		log(LOG.INFO, "Calculated digest for downloaded file is [" + calculatedDigest + "]");
		
		if (!calculatedDigest.equalsIgnoreCase(internalMd5))
		{
			log(LOG.ERROR, "Calculated digest for downloaded file did not match expected digest.");
		}
		return calculatedDigest.equalsIgnoreCase(internalMd5);
	}

	/**
	 * Streams the file through MD5 in 8 KB blocks and renders the 128-bit digest as lowercase hex.
	 * Returns null when MD5 is unavailable or the file cannot be opened.
	 */
	private static String computeMd5(File file) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while getting digest " + e);
			return null;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			System.out.println("Exception while getting FileInputStream "	+ e);
			return null;
		}

		byte[] buffer = new byte[8192];
		int read;
		try {
			// Stopping on 0 as well as -1 changes nothing here: a FileInputStream returns 0 only
			// for a zero-length buffer, and this buffer holds 8192 bytes.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			BigInteger bigInt = new BigInteger(1, md5sum);
			
			// BigInteger drops leading zero digits, so a digest whose hex starts with 0a prints as
			// 31 characters. %32s pads it with a space on the left, and the replace turns that
			// space back into the lost 0.
			String output = String.format("%32s", bigInt.toString(16));
			output = output.replace(' ', '0');
			
			return output;
		} catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				System.out.println(
						"Exception on closing MD5 input stream" + e);
			}
		}
	}
	
	/**
	 * Deletes only the direct children of the cache directory and ignores each result; File.delete
	 * on a non-empty subfolder fails. Returns false only when the listing itself fails. A missing
	 * cache directory returns true.
	 */
	public static boolean clearCache()
	{
		File cacheDir = context.getCacheDir();
		
		if (cacheDir != null && cacheDir.isDirectory())
		{
			File[] cachedFiles = cacheDir.listFiles();
			if (cachedFiles == null)
			{
				return false;
			}
			for (int i = 0; i < cachedFiles.length; i++)
			{
				cachedFiles[i].delete();
			}
			
			return true;
		}
		
		return true;
	}
	
	/**
	 * Deletes the first existing log location found (legacy log folders, the zipped
	 * biometric logs or the smma log folder).
	 * @return
	 */
	public static boolean clearLogs()
	{
		// Checks four locations in a fixed order and deletes only the first one that exists,
		// returning that deletion's result, so clearing several locations takes repeated calls.
		// Any exception, such as one caused by a null context, gives false.
		try
		{
			File legacyLog = new File(EzBioSDK.context.getFilesDir(), "logz");
			if (legacyLog.exists() && legacyLog.isDirectory())
			{
				return deleteRecursively(legacyLog);
			}
			File legacyLog2 = new File(EzBioSDK.context.getFilesDir(), "ezbiosdklogs");
			if (legacyLog2.exists() && legacyLog2.isDirectory())
			{
				return deleteRecursively(legacyLog2);
			}
			File legacyLog3 = new File(EzBioSDK.context.getFilesDir(), "smmaLogs.zip");
			if (legacyLog3.exists() )
			{
				return deleteRecursively(legacyLog3);
			}
			File logsDir = SmmaParams.getDefaultLogDir(EzBioSDK.context);
			if (logsDir.exists() && logsDir.isDirectory())
			{
				return deleteRecursively(logsDir);
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/**
	 * Context.deleteFile is given only the names of the library file and the model folder. The
	 * result is true when both calls report success, and a model folder that does not exist counts
	 * as success.
	 */
	private static boolean clearDynamicLibrary(Context context)
	{
		System.out.println("============== clearDynamicLibrary enters -------------");
		File dynlib = SmmaParams.getDynamicLibPath(context);
		
		log(LOG.INFO, "Deleting dynamic library file at [" + dynlib.getAbsolutePath() + "]");
		File modelFolder = context.getDir("model", Context.MODE_PRIVATE);
		boolean deleted = context.deleteFile(dynlib.getName());
		
		boolean modelDeleted = true;
		if (modelFolder.exists())
		{
			modelDeleted = context.deleteFile(modelFolder.getName());
		}
		
		boolean retVal = deleted && modelDeleted;
		System.out.println(new StringBuilder("============== clearDynamicLibrary exits with (")
		.append(retVal).append(") -------------").toString());
		return retVal;
	}
	
	/**
	 * Sets the number of allowed enrollments.
	 * @param number
	 */
	public static void setnumOfAllowedEnrollments(int number)
	{
		numOfAllowedEnrollments = number;
	}
	
	public static int getNumOfAllowedEnrollments()
	{
		return numOfAllowedEnrollments;
	}
	
	/**
	 * Replaces the model folder with the contents of model.zip from the zip folder, then rebuilds
	 * modelAssetPaths from the new folder's children. Returns null on success or the exception to
	 * report, which callers turn into status -1.
	 */
	private static Exception unzipModels(Context context)
	{
		File folder = context.getDir("model", Context.MODE_PRIVATE);
		File cache = context.getDir("zip", Context.MODE_PRIVATE);
		
		// an existing model folder is replaced by the contents of model.zip
		boolean deleted = true;
		if (folder.exists())
		{
			System.out.println("===model.zip already exists, deleting...");
			deleted = deleteRecursively(folder);
			if (!deleted)
			{
				return new Exception("Unable to update existing models.");
			}
			// getDir recreates the folder that the recursive delete has just removed.
			folder = context.getDir("model", Context.MODE_PRIVATE);
		}
		int BUFFER = 1024;
	      ZipEntry entry;
	      ZipInputStream zipfile = null;
	      try
	        { 
	    	  zipfile = new ZipInputStream(new FileInputStream(new File(cache, "model.zip")));
		      while((entry = zipfile.getNextEntry()) != null)
		      { 
				  File destFile = new File(folder, entry.getName());
				  // An entry whose canonical target lies outside the model folder, such as ../x,
				  // aborts the whole unpack with an IOException.
				  if (!isInsideFolder(folder, destFile))
				  {
					  throw new IOException("Invalid entry in model.zip: " + entry.getName());
				  }
				  if (entry.isDirectory() && !destFile.exists())
				  {
					  destFile.mkdir();
				  }
				  else
				  {
					 // Parent folders are not created for file entries, so each folder's directory
					 // entry must come before its files. Every file entry is buffered fully in
					 // memory before it is written.
					 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		             int count;
		             byte data[] = new byte[BUFFER];
		             // write the current file to disk
		             while ((count = zipfile.read(data)) != -1) 
		             {
		                bos.write(data, 0, count);
		             }
		             
		             byte[] bytes = bos.toByteArray();
		             
		             FileOutputStream fos = new FileOutputStream(destFile);
		             fos.write(bytes, 0, bytes.length);
		             fos.flush();
		             fos.close();
				  }
		      }
	       
		     zipfile.close();
		     
		     File[] files = context.getDir("model", Context.MODE_PRIVATE).listFiles();
			 
			 for (File file : files)
			 {
				 System.out.println("unzip::got files in model folder " + file.getName());
			 }
			 
			 modelAssetPaths = new String[files.length];
			 for (int i = 0; i < files.length; i++)
			 {
				 modelAssetPaths[i] = files[i].getAbsolutePath();
			 }
			 
		      return null;
	        } 
	        catch(IOException e) 
	        {
	        	System.out.println("IOEXception unzipping model.zip " + e.getMessage());
	        	log(LOG.ERROR, "IOEXception unzipping model.zip " + e.getMessage());
	           e.printStackTrace();
	           return e;
	        }
	        finally
	        {
	        	// This close also runs after the close in the try block. A return from this
	        	// finally block replaces the method's result when close throws.
	        	try 
	        	{
					zipfile.close();
				} catch (IOException e) 
				{
					System.out.println("IOEXception closing zipinputstream " + e.getMessage());
					log(LOG.ERROR, "IOEXception closing zipinputstream " + e.getMessage());
					e.printStackTrace();
					return e;
				}
	        }
       }
	
	/**
	 * Canonical paths resolve .. and symbolic links, so base/a/../../x is compared in its resolved
	 * form. Adding the separator keeps a sibling folder such as /m2 from matching base /m.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String basePath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	
	public static String[] getModelAssetPaths()
	{
		return  EzBioSDK.modelAssetPaths;
	}

	/**
	 * Publishes one absolute path per direct child of the folder, files included. The folder must
	 * exist and be listable, because listFiles returns null otherwise.
	 */
	public static void setModelAssetPaths(File baseModelFolder) throws Exception
	{
		File[] files = baseModelFolder.listFiles();
		 
		 for (File file : files)
		 {
			 System.out.println(">>got files in [" + baseModelFolder + "] folder " + file.getName());
		 }
		 
		 String[] assets = new String[files.length];
		 
		 for (int i = 0; i < files.length; i++)
		 {
			 assets[i] = files[i].getAbsolutePath();
		 }
		 
		 modelAssetPaths = assets;
	}

	/**
	 * Builds a JSON-like object mapping each file name in enrollmentDir to its Base64 SHA-256,
	 * e.g. {"a":"<hash>","b":"<hash>"}. Base64.DEFAULT ends each value with a newline inside the
	 * quotes. Returns null when uninitialized, when the folder is missing or on any exception.
	 */
	private static String buildFileHashJson()
	{
		String fileHashes = null;
		
		if (!EzBioSDK.initialized)
		{
			return null;
		}

		try
		{
			File enrollDir = EzBioSDK.enrollmentDir;
			if (enrollDir == null || !enrollDir.isDirectory())
			{
				return null;
			}
			
			File[] fileList = enrollDir.listFiles();
			System.out.println("========= listing files in [" + enrollDir + "] ===========");
			
			// With an empty folder, no comma is appended, so lastIndexOf returns -1. The substring
			// call then throws and the method returns null.
			StringBuffer hashes =  new StringBuffer("{");
			
			for (File file : fileList)
			{
				System.out.println("========= found [" + file.getName() + "], size = " + file.length() + " ===========");
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
		
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				int result = 0;
				byte[] buf = new byte[512];
				
				while (result != -1)
				{
					result = bis.read(buf);
					
					if(result != -1){
						bos.write(buf, 0, result); 
					}
				}
						
				fis.close();
				
				byte[] fileBytes = bos.toByteArray();
				
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(fileBytes, 0, fileBytes.length);
				byte[] digest = md.digest();
				
				String hashString = android.util.Base64.encodeToString(digest, android.util.Base64.DEFAULT);
				
				String hash = "\"" + file.getName() + "\":" + "\"" + hashString + "\"";
				
				hashes.append(hash);
				hashes.append(",");
			}
			
			//trim off the trailing comma
			String trimmed = hashes.substring(0, hashes.lastIndexOf(","));
			
			fileHashes = trimmed + "}";
		}
		catch(Exception e)
		{
			return null;
		}
		
		return fileHashes;
	}
	
	/**
	 * Hashes each file in name order, joins the Base64 strings with their newlines and hashes the
	 * joined string again. The result changes when any file's content, the set of files or their
	 * sort order changes. The names themselves are not hashed.
	 */
	private static String hashEnrollmentFolder()
	{
		String fileHashes = null;
		
		if (!EzBioSDK.initialized)
		{
			return null;
		}

		try
		{
			File enrollDir = EzBioSDK.enrollmentDir;
			if (enrollDir == null || !enrollDir.isDirectory())
			{
				return null;
			}
			
			File[] fileList = enrollDir.listFiles();
			
			// Sorting by name makes the result independent of listFiles order, which java.io.File
			// does not guarantee.
			Arrays.sort(fileList, new Comparator<File>()
			{
				@Override
			    public int compare (File a, File b)
			    {
			        return a.getName().compareTo(b.getName());
			    }
			});
			System.out.println("========= listing files in [" + enrollDir + "] ===========");
			
			StringBuffer hashes =  new StringBuffer();
			
			for (File file : fileList)
			{
				System.out.println("========= found [" + file.getName() + "], size = " + file.length() + " ===========");
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
		
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				int result = 0;
				byte[] buf = new byte[512];
				
				while (result != -1)
				{
					result = bis.read(buf);
					
					if(result != -1){
						bos.write(buf, 0, result); 
					}
				}
						
				fis.close();
				
				byte[] fileBytes = bos.toByteArray();
				
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(fileBytes, 0, fileBytes.length);
				byte[] digest = md.digest();
				
				String hashString = android.util.Base64.encodeToString(digest, android.util.Base64.DEFAULT);
				
				hashes.append(hashString);
			}
			
			// getBytes uses the platform default charset, which does not matter here because
			// Base64 text is ASCII.
			byte[] fileBytes = hashes.toString().getBytes();
			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(fileBytes, 0, fileBytes.length);
			byte[] digest = md.digest();
			
			String hashString = android.util.Base64.encodeToString(digest, android.util.Base64.DEFAULT);
			fileHashes = hashString;
		}
		catch(Exception e)
		{
			return null;
		}
		
		return fileHashes;
	}
	
	/**
	 * Returns a SHA-256 hash of the user's enrollment data. A mode of -1 combines the hashes of all modes.
	 * @param userId
	 * @param enrollMode
	 * @return
	 * @throws Exception
	 */
	public static String getBiometricHash(String userId, int enrollMode) throws Exception
	{
		// -1 is accepted only here, as the request for a combined hash over all enrolled modes.
		if (enrollMode != Constants.ENROLL_VOICE_ONLY && enrollMode != Constants.ENROLL_FACE_ONLY && enrollMode != Constants.ENROLL_FACE_AND_VOICE && enrollMode != -1)
		{
			throw new IllegalArgumentException("Invalid enrollment mode argument passed to getBiometricHash.");
		}
		
		if (enrollMode != -1)
		{
			try
			{
				return getEnrollmentFileHash(userId, enrollMode);
			}
			catch (Exception e)
			{
				System.out.println("EzBioSDK::getBiometricHash" + e.getMessage());
				e.printStackTrace();
				throw e;
			}
		}
		
		String combinedHashes = "";
		// Modes are visited in a fixed order (voice, face, face plus voice), so the same
		// enrollments always give the same combined string. Modes the user is not enrolled in are
		// skipped.
		int[] enrollModes = { Constants.ENROLL_VOICE_ONLY, Constants.ENROLL_FACE_ONLY, Constants.ENROLL_FACE_AND_VOICE };
		for (int mode = 1; mode <= 3; mode++)
		{
			try
			{
				if (isUserEnrolled(userId, enrollModes[mode - 1]))
				{
					String modeHash = getEnrollmentFileHash(userId, enrollModes[mode - 1]);
					System.out.println(">> Got hash for mode " + mode + " as " + modeHash);
					combinedHashes = combinedHashes + modeHash;
				}
			}
			catch (Exception e)
			{
				System.out.println("EzBioSDK::getBiometricHash" + e.getMessage());
				e.printStackTrace();
				throw new Exception("Error calculating biometric hash: " + e.getMessage());
			}
		}
		
		// When no mode is enrolled at all, the method throws instead of returning the hash of an
		// empty string.
		if (combinedHashes == null || combinedHashes.length() <= 0)
		{
			throw new Exception("Error calculating biometric hash");
		}
		
		byte[] bytes = combinedHashes.getBytes();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(bytes, 0, bytes.length);
		return android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT);
	}
	
	/**
	 * Returns null when the SDK is uninitialized. Otherwise it hashes the enrollment file named
	 * after the user id plus the mode digit, falling back to the same name with .dat. When neither
	 * file exists, opening it throws FileNotFoundException to the caller.
	 */
	private static String getEnrollmentFileHash(String userId, int enrollMode) throws Exception
	{
		if (!initialized)
		{
			return null;
		}
		
		if (userId == null || userId.length() == 0)
		{
			throw new Exception("Null or empty userId");
		}
		
		if (!isUserEnrolled(userId, enrollMode))
		{
			throw new Exception("User [" + userId + "] is not enrolled");
		}
		
		int mode;
		if (enrollMode == Constants.ENROLL_VOICE_ONLY)
		{
			mode = 1;
		}
		else if (enrollMode == Constants.ENROLL_FACE_ONLY)
		{
			mode = 2;
		}
		else if (enrollMode == Constants.ENROLL_FACE_AND_VOICE)
		{
			mode = 3;
		}
		else
		{
			mode = 0;
		}
		
		// For user alice and face mode, the file tried first is enrollments/alice2 and then
		// enrollments/alice2.dat.
		File enrollmentsFolder = new File(SmmaParams.getDefaultEnrollPath(context), "enrollments");
		File enrollFile = new File(enrollmentsFolder, userId + mode);
		if (!enrollFile.exists())
		{
			System.out.println(">>enrollment file not found, confirm?");
			enrollFile = new File(enrollmentsFolder, userId + mode + ".dat");
			if (!enrollFile.exists())
			{
				System.out.println(">>enrollment file not found, confirmed.");
			}
		}
		
		FileInputStream fis = new FileInputStream(enrollFile);
		BufferedInputStream bis = new BufferedInputStream(fis);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		int result = 0;
		byte[] buf = new byte[512];
		
		while (result != -1)
		{
			result = bis.read(buf);
			
			if (result != -1)
			{
				bos.write(buf, 0, result);
			}
		}
		
		fis.close();
		
		byte[] fileBytes = bos.toByteArray();
		
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(fileBytes, 0, fileBytes.length);
		return android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT);
	}
	
	/**
	 * Hashes the files directly inside enrollmentDir and, through hashFolderRecursive, the files
	 * in its subfolders. Top-level entries are taken in name order and auth_state is skipped. The
	 * joined Base64 strings are hashed once more, and the trailing newline is trimmed. Returns
	 * null when the folder is missing.
	 */
	private static String getEnrollmentFolderHash(String userId) throws Exception
	{
		System.out.println("EzBioSDK::getEnrollmentFolderHashNew enters");
		File enrollDir = EzBioSDK.enrollmentDir;
		if (enrollDir != null && enrollDir.isDirectory())
		{
			File[] fileList = enrollDir.listFiles();
			
			Arrays.sort(fileList, new Comparator<File>()
			{
				@Override
			    public int compare (File a, File b)
			    {
			        return a.getName().compareTo(b.getName());
			    }
			});
			
			StringBuffer hashes = new StringBuffer();
			
			for (File file : fileList)
			{
				if (file.getName().equalsIgnoreCase("auth_state"))
				{
					continue;
				}
				
				if (!file.isDirectory())
				{
					FileInputStream fis = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(fis);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					
					int result = 0;
					byte[] buf = new byte[512];
					
					while (result != -1)
					{
						result = bis.read(buf);
						
						if (result != -1)
						{
							bos.write(buf, 0, result);
						}
					}
					
					fis.close();
					
					byte[] fileBytes = bos.toByteArray();
					
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					md.update(fileBytes, 0, fileBytes.length);
					String hashString = android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT);
					System.out.println("+++ hash for [" + file.getName() + "],[" + hashString + "]");
					hashes.append(hashString);
					continue;
				}
				
				// hashFolderRecursive appends into the shared folderDigest. A null value
				// afterwards means an unreadable file and becomes an exception.
				hashFolderRecursive(file);
				if (folderDigest == null)
				{
					throw new Exception("Unable to calculate hash, invalid enrollment folder.");
				}
				hashes.append(folderDigest.toString());
				folderDigest = null;
			}
			
			byte[] bytes = hashes.toString().getBytes();
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(bytes, 0, bytes.length);
			return android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT).trim();
		}
		
		System.out.println("EzBioSDK::getEnrollmentFolderHashNew return null");
		return null;
	}

	/**
	 * Returns -1 when enrollmentDir cannot be listed, 2 when auth_state, enroll_media, enrollments
	 * and enrollments.key are all present, and 1 otherwise.
	 */
	private static int getEnrollmentStatus(final String userId)
	{
		String[] contentArray = EzBioSDK.enrollmentDir.list();
		if (contentArray == null)
		{
			return -1;
		}
			List<String> contents = Arrays.asList(contentArray);
		
			if (contents.contains("auth_state") && contents.contains("enroll_media") && contents.contains("enrollments") && contents.contains("enrollments.key"))
			{
				return 2;
			}								
			else
			{
				return 1;
			}
	}
	
	public static String getBiometricDataPayload(String appId, String deviceId, String[] serialNumbers, String bioDataType, String bioDataValue) throws Exception
	{
		return encryptBiometricPayload(appId, deviceId, serialNumbers, bioDataType, bioDataValue);
	}
	
	/**
	 * Validates the inputs, builds a JSON payload and encrypts it with a new random AES key, which
	 * is in turn encrypted with the public key of the embedded X.509 certificate. The result has
	 * the form enc{<Base64 AES ciphertext>,<Base64 RSA ciphertext of the key>}.
	 */
	private static String encryptBiometricPayload(String appId, String deviceId, String[] serialNumbers, String bioDataType, String bioDataValue) throws Exception
	{
		if (deviceId == null || deviceId.length() == 0)
		{
			throw new Exception("DeviceId parameter is null");
		}
		
		if (serialNumbers == null || serialNumbers.length == 0)
		{
			throw new Exception("Invalid serial numbers array parameter");
		}
		
		if (appId == null || appId.length() == 0)
		{
			throw new Exception("Invalid appId parameter");
		}
		
		// bioDataType must be F, V, FV, T or N, in any letter case. N needs a null or empty value,
		// T accepts null, empty or non-empty, and F, V and FV need a non-empty value.
		if (bioDataType == null || 
				bioDataType.length() == 0 || 
				(
				bioDataType.equalsIgnoreCase("F") == false && 
				bioDataType.equalsIgnoreCase("V") == false && 
				bioDataType.equalsIgnoreCase("FV") == false &&
				bioDataType.equalsIgnoreCase("T") == false && 
				bioDataType.equalsIgnoreCase("N") == false )
				)
		{
			throw new Exception("Invalid bioDataType parameter");
		}
					
		if (bioDataValue == null)
		{
			if (bioDataType.equalsIgnoreCase("N") || bioDataType.equalsIgnoreCase("T"))
			{
				//good to go
			}
			else
			{
				throw new Exception("Invalid bioDataVal parameter");
			}
		}
		else
		{
			if (bioDataValue.length() == 0)
			{
				if (bioDataType.equalsIgnoreCase("N") || bioDataType.equalsIgnoreCase("T"))
				{
					//this is valid
				}
				else
				{
					throw new Exception("Invalid data value encountered for data type [" + bioDataType + "]. Value cannot be null or empyty for this type.");
				}
			}
			else
			{
				if (bioDataType.equalsIgnoreCase("N"))
				{
					throw new Exception("Invalid data value encountered for data type [" + bioDataType + "]. Value must be empty for this type.");
				}
				else
				{
					//good to go
				}
			}
		}	
			
		// The payload pairs the app id with the biometric value. For app id A, type F and value X
		// it reads {"did":...,"sno":[...],"datatype":["APP_ID","F"],"dataval":["A","X"]}, with the
		// serial numbers in their given order.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("did", deviceId);
		JSONArray jsonSslArray = new JSONArray();
		for (int i = 0; i < serialNumbers.length; i++)
		{
			jsonSslArray.put(serialNumbers[i]);
		}
		
		jsonObject.put("sno",jsonSslArray);
		
		JSONArray dataTypeArray = new JSONArray();
		dataTypeArray.put("APP_ID");
		dataTypeArray.put(bioDataType);
		
		jsonObject.put("datatype",dataTypeArray);
		
		JSONArray valuesArray = new JSONArray();
		valuesArray.put(appId);
		valuesArray.put(bioDataValue);
		
		jsonObject.put("dataval",valuesArray);
		
		String payLoad = jsonObject.toString();
		
		String pemEncodedCertificate = "MIIDgTCCAmmgAwIBAgIEWLnvXjANBgkqhkiG9w0BAQ0FADBwMQswCQYDVQQGEwJVUzELMAkGA1UECBMCQ0ExEzARBgNVBAcTClN1bm55dmFsbGUxEzARBgNVBAoTClRlY2hub2xvZ3kxFDASBgNVBAsTC0VaTUNPTSBJbmMuMRQwEgYDVQQDEwtFWk1DT00gSW5jLjAgFw0xNDA5MTEwNTE5MjVaGA82ODg4MDMwMjA1MTkyNVowcDELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAkNBMRMwEQYDVQQHEwpTdW5ueXZhbGxlMRMwEQYDVQQKEwpUZWNobm9sb2d5MRQwEgYDVQQLEwtFWk1DT00gSW5jLjEUMBIGA1UEAxMLRVpNQ09NIEluYy4wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCbKng0kna5kDIXOUAOEa1l+//bt8MZoSZ43IntkuhABsvVD1t+8As6zY47VD4LlEtGbko7fCru49zBXoxcIgn3ENcTFeQja9c2u9lVFl4dm4CuNrrv2JFHu2j3H5Gh+iD4WHWqi3qJ3L5pzRQZBOa9IDXXUUQTP2QNkg0eBNMpZCIW/4+0g6YKuBdYsyWphEKXcdN6f5k67RdK8YIY0l8DcYjymVg8JWizhfIbjdklZRfFcGwQlmYYDueX6bJrWq8ECLTwH0KEVtvY+JaXhVQuEGXdrvnwSYq/ljSKG/3XF3owgEa4UkljJVW50t5gzQp4kphyvoKIcfC/eg5JPD5nAgMBAAGjITAfMB0GA1UdDgQWBBQEsnGKtp84WTJZnQlicetp4JT/JTANBgkqhkiG9w0BAQ0FAAOCAQEAhDweI8kgV9Xeqi55PzZjT6naoGALMqtaPVbo/VGe6SNOkjOtkFJEB+O6llJlkoRaKzPodfraaPtdQmH38Ite02tk80WhiDP3sXKd2N/I/c+RqoWREW4j48+SYOuE82Dyq9aSrr1r3k9UfvS3YDsMNKBe0ntd8gR/ZtAE+zYNfhEvNKbqYBzl6qUqwLHNAw5rXoXnjVbcVWt3kR7/1/qwU/IGqbSdVSbenBpk55K3csnqPsXQvpNhASvsWbZw7ipSZin5Cd+8KS0OAIdYJQMFS6MGIt3uUjkjghuXUTIcuXxa0OH3XKBZ8dzx9pykKEIaAfdUy+gOdCnZ7muCKueKkw==";	
		
		byte[] encodedCert = Base64.decode(pemEncodedCertificate);
		
		ByteArrayInputStream stream = new ByteArrayInputStream(encodedCert);
		
		try 
		{
			//get a random set of 16 bytes
			AesCbcWithIntegrity.PrngFixes.apply();
			byte[] rawkey = AesCbcWithIntegrity.generateRandomBytes(16);
	    
			//hex encode them into the symmetric key
			StringBuffer keyStringBuf = new StringBuffer();
			// The 16 random bytes become 32 hex characters, and those 32 ASCII bytes, not the raw
			// bytes, form the AES key, which is therefore 256 bits long. The same hex string is
			// what the RSA step encrypts.
			for (int i = 0; i < 16; i++) 
			{
				keyStringBuf.append(String.format("%02x", rawkey[i]));
			}
			String keyString = keyStringBuf.toString();
			SecretKeySpec key = new SecretKeySpec(keyString.trim().getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			String hexStringEnc = "ZGE5NGJlZjQ2MzOW";
			// The IV is the UTF-8 bytes of the fixed 16-character literal, which matches the
			// 16-byte block size that CBC requires.
			byte[] ivBytes = hexStringEnc.getBytes("UTF-8");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
			// Base64.DEFAULT wraps its output with newlines. These stay in the payload part, while
			// only the key part has them removed below.
			String payLoadEncoded = android.util.Base64.encodeToString(cipher.doFinal(payLoad.getBytes()), android.util.Base64.DEFAULT);
	      
			CertificateFactory cf = null;
			cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(stream);
			stream.close();
 
			//encrypt the symmetric key with the certificate's public key
			PublicKey pk = cert.getPublicKey();
			Cipher cipherInput = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipherInput.init(Cipher.ENCRYPT_MODE,pk);
			// The RSA step encrypts the 32 hex characters of the key rather than the 16 raw bytes.
			byte[] symmetricKeyEncrypted = cipherInput.doFinal(keyString.getBytes()); 
			
			String symmetricKeyEncoded = new String(Base64.encode(symmetricKeyEncrypted));
			symmetricKeyEncoded = symmetricKeyEncoded.replace("\n", "");
		
			StringBuffer encryptedValueBuff = new StringBuffer();
			encryptedValueBuff.append("enc{");
			encryptedValueBuff.append(payLoadEncoded);
			encryptedValueBuff.append(",");
			encryptedValueBuff.append(symmetricKeyEncoded);
			encryptedValueBuff.append("}");
			return encryptedValueBuff.toString();
		} 
		catch (CertificateException e) 
		{
			// Each checked failure inside the try is rethrown as a plain Exception carrying the
			// original message. JSON errors raised earlier, outside the try, reach the caller
			// unchanged.
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		} 
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		} 
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
			throw(new Exception("Error performing encryption. [" + e.getMessage()  + "]"));
		}
	}
	
	/**
	 * Depth-first walk that appends each file's Base64 SHA-256 to folderDigest in listFiles order,
	 * which is not sorted at this level. A failure to read or hash a file sets folderDigest to
	 * null.
	 */
	private static void hashFolderRecursive(File folder)
	{
		if (folderDigest == null)
		{
			folderDigest = new StringBuffer();
		}
		if (folder.isDirectory())
		{
			File[] children = folder.listFiles();
			for (File child : children)
			{
				hashFolderRecursive(child);
			}	
		}
		else
		{
			try
			{
				FileInputStream fis = new FileInputStream(folder);
				BufferedInputStream bis = new BufferedInputStream(fis);
		
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				int result = 0;
				byte[] buf = new byte[512];
				
				while (result != -1)
				{
					result = bis.read(buf);
					
					if(result != -1){
						bos.write(buf, 0, result); 
					}
				}
						
				fis.close();
				
				byte[] fileBytes = bos.toByteArray();
				
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(fileBytes, 0, fileBytes.length);
				byte[] digest = md.digest();
				
				String hashString = android.util.Base64.encodeToString(digest, android.util.Base64.DEFAULT);
				folderDigest.append(hashString);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				folderDigest = null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				folderDigest = null;
			}
			catch(NoSuchAlgorithmException e)
			{
				e.printStackTrace();
				folderDigest = null;
			}
		}
	}
	
	/**
	 * Writes each file under folder into <cache>/<folder name>.zip. Files directly in the folder
	 * are added here and deeper files through zipSubfolder.
	 */
	private File zipFolder(File folder) throws Exception
	{
		if (folder == null || folder.exists() == false || folder.isDirectory() == false)
		{
			throw new Exception("Invalid folder argument");
		}
		try
		{
			File zipFile = new File(context.getCacheDir(), folder.getName() + ".zip");
			FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fos));
			
			// Only the parent path's length is cut, so entry names keep a leading separator:
			// parent /c and file /c/f/a give the entry /f/a.
			final int parentLength = folder.getParent().length();
			
			for (File childFile : folder.listFiles())
			{
				if (!childFile.isDirectory())
				{
					byte data[] = new byte[2048];
			        
			        String unmodifiedFilePath = childFile.getPath();
			        
			        String relativePath = unmodifiedFilePath.substring(parentLength);
			       
			        System.out.println("ZIP FOLDER Relative Path : " + relativePath);
			        
			        FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				    BufferedInputStream buf = new BufferedInputStream(fi, 2048);
				    ZipEntry entry = new ZipEntry(relativePath);
				    zipOutputStream.putNextEntry(entry);
				    
				    int count;				    
				    while((count = buf.read(data, 0, 2048)) != -1) 
				    {
				        zipOutputStream.write(data, 0, count);
				    }
				    
				    buf.close();
				}
				else
				{
					zipSubfolder(zipOutputStream, childFile, parentLength);
				}
	        }
			
			return zipFile;
		}
		catch(IOException e) 
		{
			throw(e);
		}
	}
	
	/**
	 * Zips enrollmentDir/<userId> into <cache>/<userId>.zip and returns that file. A missing or
	 * non-folder user path throws before anything is written.
	 */
	private File zipUserEnrollment(String userId) throws Exception
	{
		if (userId == null || userId.length() == 0)
		{
			throw new Exception("Invalid userId argument");
		}
		
		File folder = new File(enrollmentDir ,userId);
		
		if (folder.exists() == false || folder.isDirectory() == false)
		{
			throw new Exception("User enrollment does not exist");
		}
		try
		{
			File zipFile = new File(context.getCacheDir(), folder.getName() + ".zip");
			FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fos));
			
			// The +1 also removes the separator, so for enrollmentDir /e the file /e/alice/data
			// becomes the entry alice/data. Files in subfolders keep their path below
			// enrollmentDir in the same way.
			final int parentLength = folder.getParent().length() + 1;
			
			for (File childFile : folder.listFiles())
			{
				if (!childFile.isDirectory())
				{
					byte data[] = new byte[2048];
			        
			        String unmodifiedFilePath = childFile.getPath();
			        
			        String relativePath = unmodifiedFilePath.substring(parentLength);
			       
			        System.out.println("ZIP FOLDER Relative Path : " + relativePath);
			        
			        FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				    BufferedInputStream buf = new BufferedInputStream(fi, 2048);
				    ZipEntry entry = new ZipEntry(relativePath);
				    zipOutputStream.putNextEntry(entry);
				    
				    int count;				    
				    while((count = buf.read(data, 0, 2048)) != -1) 
				    {
				        zipOutputStream.write(data, 0, count);
				    }
				    
				    buf.close();
				    zipOutputStream.closeEntry();
				}
				else
				{
					zipSubfolder(zipOutputStream, childFile, parentLength);
				}
	        }
			
            zipOutputStream.close();
			
			return zipFile;
		}
		catch(IOException e) 
		{
			throw(e);
		}
	}
	
	/**
	 * Recursive helper that writes files at any depth, naming each entry after the path with its
	 * first basePathLength characters removed, and closing each entry after its data.
	 */
	private void zipSubfolder(ZipOutputStream zipOutputStream, File folder, int basePathLength) throws Exception
	{
		try{
			for (File childFile : folder.listFiles())
			{
				if (!childFile.isDirectory())
				{
					byte data[] = new byte[2048];
			        
			        String unmodifiedFilePath = childFile.getPath();
			        
			        String relativePath = unmodifiedFilePath.substring(basePathLength);
			       
			        System.out.println("ZIP SUBFOLDER relative Path : " + relativePath);
			        
			        FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				    BufferedInputStream buf = new BufferedInputStream(fi, 2048);
				    ZipEntry entry = new ZipEntry(relativePath);
				    zipOutputStream.putNextEntry(entry);
				    
				    int count;				    
				    while((count = buf.read(data, 0, 2048)) != -1) 
				    {
				        zipOutputStream.write(data, 0, count);
				    }
				    
				    buf.close();
				    zipOutputStream.closeEntry();
				}
				else
				{
					zipSubfolder(zipOutputStream, childFile, basePathLength);
				}
	        }
	    }
		catch(IOException e) 
		{
			throw(e);
		}
	}

	/**
	 * Checks whether the file matches a known digest for the given arch
	 * @param file
	 * @param arch
	 * @return
	 */
	private static boolean checkPreviousVersion(File file, String arch)
	{
		// Returns true when the file's MD5 equals the digest of any registered earlier build for
		// this ABI. downloadLibrary then deletes the file instead of resuming it.
		for (String[][] array : archTables)
		{
			for (int i = 0; i < array.length; i++)
			{
				if (array[i][0].equals(arch))
				{
					System.out.println("++++++ checkPreviousVersion::found arch [" + array[i][0] +   ", expected size is [" + array[i][1] + "]");
					if (verifyChecksum(array[i][1], file))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * The override is stored before the call and picked up by verifyImageAsync. If validation in
	 * the called method throws first, it stays set until a later verification reaches that point.
	 */
	public static void verifyEnrollmentWithImageFRR(ImageVerifierCallback imageVerifierCallback, String userId, String base64ImageString, boolean isPassportImage, String encodingMIMEType, int securityLevel, float securityFrr) throws Exception
	{
		EzBioSDK.securityFrr = securityFrr;
		EzBioSDK.securityFrrOverride = true;
		verifyEnrollmentWithImage(imageVerifierCallback, userId, base64ImageString, isPassportImage, encodingMIMEType, securityLevel);
	}
	
	public static void verifyEnrollmentWithImage(ImageVerifierCallback imageVerifierCallback, String userId, String base64ImageString, boolean isPassportImage, String encodingMIMEType) throws Exception
	{
		// Security level 2 is used when none is given. The value set through
		// setAuthenticationLevel is not read here.
		verifyEnrollmentWithImage(imageVerifierCallback, userId, base64ImageString, isPassportImage, encodingMIMEType, 2);
	}
	
	public static void verifyEnrollmentWithImage(ImageVerifierCallback imageVerifierCallback, String userId, String base64ImageString, boolean isPassportImage, String encodingMIMEType, int securityLevel) throws Exception
	{
		Log.d("VERIFYENROLLMENTIMAGE", "verifyEnrollmentWithImage enters...");
		
		if (!EzBioSDK.initialized)
		{
			throw new Exception("EzBioSDK has not been initialized.");
		}
		
		if (imageVerifierCallback == null)
		{
			throw new Exception("ImageVeriferDelegate is null");
		}
		
		if (userId == null || userId.length() == 0)
		{
			throw new Exception("Invalid userId argument");
		}
		
		if (base64ImageString == null || base64ImageString.length() == 0)
		{
			throw new Exception("Invalid base64ImageString argument");
		}
		
		// Only a face-only enrollment can be verified, because verifyImageAsync loads the
		// enrollment file named after the user id plus 2.
		if ((isUserEnrolled(userId, Constants.ENROLL_FACE_ONLY)) == false)
		{
			throw new Exception("User " + userId + " does not have a face only enrollment.");
		}
		
		authenticator = null;
		
		// android.util.Base64.decode throws IllegalArgumentException on malformed input, which
		// reaches the caller before any task starts.
		byte[] decodedBytes = android.util.Base64.decode(base64ImageString, android.util.Base64.DEFAULT);
		
		if (decodedBytes == null || decodedBytes.length == 0)
		{
			throw new Exception("Unable to decode image string.");
		}
		
		Bitmap decodedBitmap;
		
		if (isPassportImage)
		{
			Log.d("VERIFYENROLLMENTIMAGE", "Got an image that's from a passport");
			if (encodingMIMEType == null || encodingMIMEType .equals(""))
			{
				throw new Exception("Invalid mime type for passport image.");
			}
			else
			{
				// Two streams read the same bytes. One is drained only to count them, giving
				// decodedBytes.length, and the other is passed to ImageUtil together with that
				// count.
				ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes, 0, decodedBytes.length);
				InputStream inputStream = new ByteArrayInputStream(decodedBytes, 0, decodedBytes.length);
				
				int byteCount = 0;
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = inputStream.read(buffer)) != -1)
				{
					byteCount += bytesRead;
				}
				
				decodedBitmap = ImageUtil.decodeImage(context, encodingMIMEType, byteCount, bais);
				
				if (decodedBitmap == null)
				{
					throw new Exception("Unable to decode passport bitmap image.");
				}
			}
		}
		else
		{
			Log.d("VERIFYENROLLMENTIMAGE", "Got a compressed image (jpg?) that's not from a passport");
			// Non-passport input must be a format BitmapFactory can decode, such as JPEG or PNG. A
			// null result means the bytes were not a decodable image.
			decodedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedBytes));
			
			if (decodedBitmap == null)
			{
				throw new Exception("Unable to decode bitmap image.");
			}
		}
		
		Log.d("VERIFYENROLLMENTIMAGE", "image converted to android bitmap...");
		
		Log.d("VERIFYENROLLMENTIMAGE", "bitmap image width:"+decodedBitmap.getWidth()
                + ", height:" + decodedBitmap.getHeight());
		
		//write 5 bmp copies of the bitmap to the verification folder
		File imgVerificationFolder = new File (context.getFilesDir(), "verificationImages");
		imgVerificationFolder.mkdir();
		AndroidBmpUtil bmpUtils = new AndroidBmpUtil();

		// Writes five files, img00.bmp to img04.bmp, holding the same image, which
		// feedAuthenticator later feeds as separate frames. An image larger than 240×320 in either
		// dimension is scaled to exactly 240×320 without keeping the aspect ratio, so 480×480
		// becomes 240×320. Smaller images keep their size.
		for(int i=0; i<5; i++) {
			Log.d("VERIFYENROLLMENTIMAGE", "Iteration #" + i);
			int resW = 240;
			int resH = 320;

			File verificationImage = new File(imgVerificationFolder, "img0" + i + ".bmp");
			boolean res = true;
			if(decodedBitmap.getWidth() > resW || decodedBitmap.getHeight() > resH) {
				//save resized image
				Bitmap imgResized = Bitmap.createScaledBitmap(decodedBitmap, resW, resH, false);
				res = bmpUtils.save(imgResized, verificationImage.getAbsolutePath());
			}else{
				//save original image
				res = bmpUtils.save(decodedBitmap, verificationImage.getAbsolutePath());
			}
			if(res == false) {
				throw new Exception("Unable to replicate images for verification.");
			}
		}

		// Validation and image preparation run on the calling thread. The engine work and the
		// callback follow asynchronously.
		verifyImageAsync(imageVerifierCallback, userId, securityLevel);
	}
	
	/**
	 * Loads a face model and the user's face enrollment into a new MultiAuthenticator, configures
	 * it and feeds the prepared images. On the main thread it then reports whether the recognized
	 * user equals the requested id.
	 */
	private static void verifyImageAsync(final ImageVerifierCallback imageVerifierCallback, final String userIdToUse, final int securityLevel) throws Exception
	{		
		new AsyncTask<Void, Void, Exception>(){

			@Override
			protected java.lang.Exception doInBackground(Void... params) 
			{
				try 
				{ 
					authenticator = new MultiAuthenticator();

					String[] modelAssets;
					String assets[] = null;
					
					try 
					{
						// Bundled models under smma/model take precedence: the first asset path
						// containing face-pnn is used, and assets[0] stays null when none matches.
						// Without bundled models, findFaceAsset picks the face model from the
						// extracted folders.
						modelAssets = AssetHelper.listAssetPaths(context, "smma/model");
					} 
					catch (IOException e) 
					{
						throw new Exception(e);
					}
					
					assets = new String[1];
					if (modelAssets == null || modelAssets.length == 0)
					{
						//fall back to the extracted model folders
						EnrollParams enrollParams = new EnrollParams(context);
						enrollParams.getModelAssets();
	
						assets[0] = findFaceAsset();
						System.out.println("==> assigned asset[0] as " + assets[0]);
					}
					else
					{
						System.out.println("==> Got assets " + modelAssets.length);
						log(LOG.INFO, "==> Got assets " + modelAssets.length);
						for (String asset : modelAssets)
						{
							if (asset.contains("face-pnn"))
							{
								assets[0] = asset;
								System.out.println("===> added [" + asset + "] to asset =====");
								log(LOG.INFO, "===> added [" + asset + "] to asset =====");
								break;
							}
						}
					}
					
					for (String asset : assets)
					{
						System.out.println("======= going to use asset [" + asset + "]");
						log(LOG.INFO, "======= going to use asset [" + asset + "]");
					}
					
					File enrollmentsFolder = new File(SmmaParams.getDefaultEnrollPath(context), "enrollments");
					// The enrollment path is the user id followed by 2, the face-only mode suffix,
					// e.g. enrollments/alice2.
					File userEnroll = new File(enrollmentsFolder, userIdToUse + 2);
					authenticator.load(assets, userEnroll.toString());
					System.out.println("=========== authFromFiles doInBackground after auther.load [" + userEnroll.getAbsolutePath() + "]==========");
					
					System.out.println(">> current securityFAR is " + authenticator.getSecurityFAR(2));
					log(LOG.INFO, ">> current securityFAR is " + authenticator.getSecurityFAR(2));

					// Combination method 0, the security level and an empty auth state path are
					// set before feeding. The log path points at the engine's log folder only
					// while SDK logging is on.
					authenticator.setCombinationMethod(0);
					authenticator.setSecurityLevel(securityLevel);
					authenticator.setAuthStatePath("");
					
					String logPath = isLoggingEnabled() ? SmmaParams.getDefaultLogDir(context).getAbsolutePath() : "";
					authenticator.setLogPath(logPath);
					if (securityFrrOverride == true)
					{
						authenticator.setSecurityFRR(2, securityFrr);
						securityFrrOverride = false; // the override serves this verification only
					}
					// Feeding stops as soon as the authenticator reports a non-empty user, or when
					// the images run out.
					feedAuthenticator(context.getFilesDir(), new Predicate<MultiAuthenticator>() {
					
					@Override
					public boolean apply(MultiAuthenticator auther)
					{
						return hasUser(auther);
					}
				
					public boolean hasUser(MultiAuthenticator auther)
					{
							return !auther.getAuthenticationResult().getUser().isEmpty();
					}
				});
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					
					return e;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Exception result)
			{				
				if (result == null)
				{
					// A different recognized user, or none, counts as not authenticated. The
					// callback still receives the requested id.
					boolean authenticated = authenticator.getAuthenticationResult().getUser().equals(userIdToUse);
					
					System.out.println("====> image verification authenticated ? " + authenticated + " <=======");
					log(LOG.INFO, "====> image verification authenticated ? " + authenticated + " <=======");
					
					notifyImageVerification(imageVerifierCallback, authenticated, userIdToUse);
				}
				else
				{
					// On failure, the exception message takes the place of the user id in the
					// callback.
					String msg = result.getMessage();
					
					notifyImageVerification(imageVerifierCallback, false, msg);
					log(LOG.ERROR, "Image verification failed " + result.getMessage());
					result.printStackTrace();
				}
			}
		}.execute(new Void[0]);
	}
	
	/**
	 * Same feeding loop as feedAuthenticator, but for a MultiRecognizer. The frames come from the
	 * verificationImages folder under the files directory.
	 */
	private static void feedRecognizer(MultiRecognizer recognizer, File specFile, Predicate canStopFeed) 
	{
		recognizer.start();
		long currentSpecMS = System.currentTimeMillis();
		
		ImageContainer spec;
		
		File folder = new File(context.getFilesDir(), "verificationImages");
		File[] list = folder.listFiles();

		int i = 0;

		int LENGTH = list.length;

		// The first image's descriptor configures mode 2 before any data is processed. The loop
		// then feeds that same image again as the first frame.
		if(LENGTH > 0){
			spec = smma.readImage(list[0].toString());

			recognizer.setModeDescriptor(2, spec.getImageDescriptor());
			currentSpecMS = spec.getImageDescriptor().getTimestampMS();
		}

		// The stop predicate is checked before each frame, so no frame is fed after it turns true.
		while(!canStopFeed.apply(recognizer) && i < LENGTH) {
			if(i < LENGTH ) {
				spec = smma.readImage(list[i].toString());
				currentSpecMS = spec.getImageDescriptor().getTimestampMS();

				recognizer.processData(2, currentSpecMS, spec.getData());
				i++;
			}
		}

		recognizer.stop();
	}

	/**
	 * Feeds the verification images to the shared authenticator, in listFiles order, between start
	 * and stop. An empty folder still starts and stops it without data. The folder must exist,
	 * because listFiles returns null for a missing one.
	 */
	private static void feedAuthenticator(File specFile, Predicate<MultiAuthenticator> canStopFeed)
	{
		authenticator.start();
		long currentSpecMS = System.currentTimeMillis();

		ImageContainer spec;

		File folder = new File(context.getFilesDir(), "verificationImages");
		File[] list = folder.listFiles();

		int i = 0;

		int LENGTH = list.length;

		if(LENGTH > 0){
			spec = smma.readImage(list[0].toString());

			authenticator.setModeDescriptor(2, spec.getImageDescriptor());
			currentSpecMS = spec.getImageDescriptor().getTimestampMS();
		}

		while(!canStopFeed.apply(authenticator) && i < LENGTH) {
			log(LOG.INFO, "feedData while loop idxImage " + i);
			if(i < LENGTH) {
				File imgFile = list[i];

				spec = smma.readImage(imgFile.toString());
				currentSpecMS = spec.getImageDescriptor().getTimestampMS();

				authenticator.processData(2, currentSpecMS, spec.getData());
				log(LOG.INFO, ">>feedData auther processData imageFile: [" + imgFile.toString() +"]");

				i++;
			}
		}

		authenticator.stop();
	}
	
	/**
	 * Private folder that Context.getDir names app_enrollments. The enrollment lookups in this
	 * class use SmmaParams.getDefaultEnrollPath instead.
	 */
	private static File getEnrollmentsDir()
	{
		File file = context.getDir("enrollments", Context.MODE_PRIVATE);
		return file;
	}
	
	/**
	 * smmaLogs folder under the cache directory. Log zipping reads SmmaParams.getDefaultLogDir
	 * instead.
	 */
	private static File getLogDir()
	{
		File file = new File(context.getCacheDir(), "smmaLogs");
		return file;
	}
	
	private static void notifyImageVerification(ImageVerifierCallback delegate, boolean authenticated, String userIdOrMsg)
	{
		delegate.OnImageVerificationDone(authenticated, userIdOrMsg);
	}
	
	/**
	 * Initializes the SDK from the library bundled in the assets folder (ezbiosdklibs.zip).
	 * 
	 * @param context
	 * @param dlDelegate
	 * @param loadModelFromAssets when TRUE, model.zip from the assets folder is unpacked and used as the models.
	 * @throws Exception
	 */
	public static void initFromAssets(Context context, EzBioLibraryInitCallback dlDelegate, boolean loadModelFromAssets) throws Exception
	{
		extractAndInit(context, dlDelegate, loadModelFromAssets);
	}
	
	/**
	 * Initializes from bundled files. It copies the ABI's libsmma.so out of ezbiosdklibs.zip
	 * unless a matching copy exists. It then either unpacks model.zip into the model folder and
	 * finishes through applyInitState, or marks the SDK initialized with no model folders. Every
	 * failure is reported through the delegate with status -1.
	 */
	private static void extractAndInit(Context context, EzBioLibraryInitCallback dlDelegate, boolean loadModelFromAssets) throws Exception
	{
		if (context == null)
		{
			log(LOG.ERROR, "Null context argument sent to EzBioSDK init.");
			throw new Exception("Null context argument sent to EzBioSDK init.");
		}
						
		if (dlDelegate == null)
		{
			log(LOG.ERROR, "Null dlDelegate argument sent to EzBioSDK init.");
			throw new Exception("Null dlDelegate argument sent to EzBioSDK init.");
		}
		
	  // The device ABI is found the same way as in the url init, then reduced to a library folder
	  // name below.
	  String impactedModels = null;
	  if (Build.VERSION.SDK_INT < 21)
	  {
		  impactedModels = Build.CPU_ABI;
	  }
	  else
	  {
			try
			{
			    Field SUPPORTED_ABIS_FIELD = android.os.Build.class.getDeclaredField("SUPPORTED_ABIS");
			    if (SUPPORTED_ABIS_FIELD != null)
			    {
			    	impactedModels = (String)SUPPORTED_ABIS_FIELD.get(null);
			    }
			    else
			    {
			        impactedModels = Build.CPU_ABI;
			    }
			}
			catch (Exception e)
			{
			    impactedModels = Build.CPU_ABI;
			}
	  }
		
		boolean supportedArchitecture = false;
		
			// Every arm ABI maps to armeabi-v7a, and every x86 ABI, x86_64 included, maps to x86.
			// The arm64-v8a and x86_64 rows of libSizes are therefore not used here. Any other ABI
			// ends with status -1.
			if (impactedModels.startsWith("arm"))
			{
				//all versions of arm use the armeabi-v7a library
				supportedArchitecture = true;
				impactedModels = "armeabi-v7a";
			}
			else if (impactedModels.startsWith("x86"))
			{
				supportedArchitecture = true;
				impactedModels = "x86";
			}
		
			if (supportedArchitecture == false)
			{
				dlDelegate.initializationStatus(-1, "EzBioSDK not initialized, cpu architecture not supported");
				return;
			}
		
		System.out.println("initFromAsssets:: using abi [" + impactedModels + "]");
		
		boolean shouldCopy = true;
		
		String expectedDigest = "";
		// Size and digest come from the row for the reduced ABI, e.g. 11,609,724 bytes for
		// armeabi-v7a.
		for (int i = 0; i < libSizes.length; i++)
		{
			if (libSizes[i][0].equals(impactedModels))
			{
				expectedLibSize = Long.parseLong(libSizes[i][1]);
				expectedDigest = libHashes[i][1];
				break;
			}
		}
		
		try {
			dynamicLibFile = SmmaParams.getDynamicLibPath(context);
			
			String absolutePath = dynamicLibFile.getAbsolutePath();
			String libPath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
				
			File libFolder = new File(libPath);
			System.out.println("initFromAsssets:: using libFolder [" + libFolder.getAbsolutePath() + "]");
		
			if (libFolder.exists() && libFolder.isDirectory())
			{
				File[] files = libFolder.listFiles();
				if (files != null && files.length > 0)
				{
					for (File file : files)
					{
						if (file.getName().endsWith("smma.so"))
						{
							int fileSize = (int)file.length();
							
							boolean digestMatches = verifyChecksum(expectedDigest, file);
							
							if (fileSize == expectedLibSize && digestMatches)
							{
								shouldCopy = false;
							}
							System.out.println("initFromAsssets::.so file [" + file.getAbsolutePath() + "] exists");
							
							break;
						}
					}
				}
			}
			else
			{
				libFolder.mkdir();
			}
			
		if (shouldCopy)
		{
			System.out.println("initFromAsssets::shouldCopy ["+ shouldCopy + "]");
			try 
			{
				// The bundled zip may hold libraries for several ABIs. Only entries whose names
				// contain the reduced ABI and end in smma.so are written, flattened by file name
				// into the tmplibs folder.
				InputStream in = context.getAssets().open("ezbiosdklibs.zip");
				ZipInputStream zis = new ZipInputStream(in);
				File tmpCopy = context.getDir("tmplibs", Context.MODE_PRIVATE);
				
				ZipEntry entry;
				System.out.println("initFromAsssets::unzipping ezbiosdklibs.zip ");
			      while((entry = zis.getNextEntry()) != null)
			      { 
			         System.out.println("initFromAsssets::lib unzip processing entry.. " + entry.getName());
					  File destFile = new File(tmpCopy, entry.getName());
					  // Directory entries for the ABI are only logged. Files are written flat, so
					  // no folders are created.
					  if (entry.isDirectory() && entry.getName().contains(impactedModels) && !destFile.exists())
					  {
						  System.out.println("initFromAsssets::got folder.. " + entry.getName());
					  }
					  else if (entry.getName().endsWith("smma.so") && entry.getName().contains(impactedModels))
					  {
						  String fileName = entry.getName();
						  fileName = fileName.substring(fileName.lastIndexOf("/") +1);
						  File unzipDest = new File(tmpCopy, fileName);
							 ByteArrayOutputStream bos = new ByteArrayOutputStream();
				             int count;
				             byte data[] = new byte[1024];
				             // write the current file to disk
				             while ((count = zis.read(data)) != -1) 
				             {
				                bos.write(data, 0, count);
				             }
				             
				             byte[] bytes = bos.toByteArray();
				             
				             FileOutputStream fos = new FileOutputStream(unzipDest);
				             fos.write(bytes, 0, bytes.length);
				             fos.flush();
				             fos.close();
				             System.out.println("initFromAsssets::wrote file " + unzipDest.getAbsolutePath() + ", " + unzipDest.length());
					  }
			      }
			      
			      zis.close();

			      File[] libFiles = tmpCopy.listFiles();
			      
			      for (File tmpSo : libFiles)
			      {
			    	  System.out.println("initFromAsssets::after unzip->tmpCopy, " + tmpSo.getName());
			      }
			      
			      // Each .so file in tmplibs is copied to <lib folder>/libsmma.so, after which
			      // tmplibs is deleted. A file without the .so suffix there ends initialization
			      // with status -1.
			      for (File tmpSo : libFiles)
			      {
			       if (tmpSo.getName().endsWith(".so"))
			       {
			    	  System.out.println("found file " + tmpSo.getAbsolutePath());
			    	  System.out.println("found the lib file, size is" + tmpSo.length());
			    	  
			    	  File finalDest = new File(libFolder, "libsmma.so");
			    	  FileOutputStream fos = new FileOutputStream(finalDest);
	    		      FileInputStream fis = new FileInputStream(tmpSo);
	    		      byte[] buf = new byte[1024];
	    		      int i2 = 0;
	    		      int totalReadBytes = 0;
	    		      while((i2=fis.read(buf))!=-1)
	    		      {
	    		        fos.write(buf, 0, i2);
	    		        totalReadBytes += i2;
	    		      }
	    		      
	    		      System.out.println("Copied " + totalReadBytes + " bytes");
	    		      
	    		      fos.flush();
	    		      fos.close();
	    		      fis.close();
	    		      deleteRecursively(tmpCopy);
			       }
			       else
			       {
			    	   System.out.println(".so file not found");
			    	   dlDelegate.initializationStatus(-1, "EzBioSDK not initialized, unable to extract library file.");
			    	   return;
			       }
			      }
			} 
			catch (Exception e) 
			{
				System.out.println("initFromAsssets::exception unzipping " + e.getMessage());
				dlDelegate.initializationStatus(-1, "Unable to extract library files, " + e.getMessage());
				e.printStackTrace();
				return;
			}			
		}
		
		if (supportedArchitecture == false)
		{
			return;
		}
		
		if (loadModelFromAssets)
		{
			//first, unzip the models if they don't exist
			try 
			{
				InputStream in = context.getAssets().open("model.zip");
				ZipInputStream zis = new ZipInputStream(in);
				
					File folder = context.getDir("model", Context.MODE_PRIVATE);
					
					System.out.println("modelFolder exists? " + folder.exists());
					System.out.println("modelFolder isDirectory? " + folder.isDirectory());
					System.out.println("modelFolder listFiles null? " + (folder.listFiles() == null));
					if (folder.listFiles() != null)
					{
						System.out.println("modelFolder listFiles count? " + folder.listFiles().length);
					}
					
					// Unpacking runs only when the model folder is missing, cannot be listed or
					// does not hold exactly four entries. Otherwise the folder is reused as it is.
					if (!folder.exists() || !folder.isDirectory() || folder.listFiles() == null || folder.listFiles().length != 4)
					{
						System.out.println("initFromAsssets::unzipping model.zip ");
						ZipEntry entry;
						while((entry = zis.getNextEntry()) != null)
						{	
							File destFile = new File(folder, entry.getName());
							System.out.println("--model unzipping, processing ze " + entry.getName());
							System.out.println("--model unzipping, processing entryFile " + destFile.getName());
							if (entry.isDirectory() && !destFile.exists())
							{
								// A top-level model/ prefix in the archive is dropped. The model/
								// entry itself is skipped, folder entries lose their first path
								// segment, and file paths containing /model/ are rebuilt from the
								// part after it, so model/face-pnn/x is written as <model
								// dir>/face-pnn/x.
								if (entry.getName().equals("model/"))
								{
									continue;
								}
								
								File destFile2 = new File(folder, entry.getName().substring(entry.getName().indexOf("/") + 1));
								System.out.println("--model unzipping, creating folder" + destFile2.getAbsolutePath());
								destFile2.mkdir();
							}
							else
							{
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								int count;
								byte data[] = new byte[1024];
								// write the current file to disk
								while ((count = zis.read(data)) != -1) 
								{
									bos.write(data, 0, count);
								}

								byte[] bytes = bos.toByteArray();

								if (destFile.getAbsolutePath().contains("/model/"))
								{
									String[] pathParts = destFile.getAbsolutePath().split("/model/");
									destFile = new File(folder, pathParts[1]);
								}
								System.out.println("writing model file " + destFile.getAbsolutePath());
								FileOutputStream fos = new FileOutputStream(destFile);
								fos.write(bytes, 0, bytes.length);
								fos.flush();
								fos.close();
							}
						}

						zis.close();
					}
					else
					{
						System.out.println("initFromAsssets::modelFolder [" + folder.getAbsolutePath() + "] exists");
					}
			} 
			catch (Exception e) 
			{
				System.out.println("initFromAsssets::exception unzipping " + e.getMessage());
				dlDelegate.initializationStatus(-1, "Unable to set model path, " + e.getMessage());
				e.printStackTrace();
				return;
			}
			
			if (supportedArchitecture == false)
			{
				dlDelegate.initializationStatus(-1, "Error setting model path, ensure model.zip is in the assets folder.");
				return;
			}
			
			File[] files = context.getDir("model", Context.MODE_PRIVATE).listFiles();
			
			// An empty model folder after unpacking ends with status -1 instead of initializing.
			if (files == null || files.length == 0)
			{
				dlDelegate.initializationStatus(-1, "Model folders not found,  ensure model.zip is in the assets folder.");
				return;
			}
			
			for (File file : files)
			{
				System.out.println("got files in model folder " + file.getName());
			}
			
			modelAssetPaths = new String[files.length];
			for (int i = 0; i < files.length; i++)
			{
				modelAssetPaths[i] = files[i].getAbsolutePath();
			}
			
			// applyInitState reports status 0 and stores context and the enrollment path. Logging
			// is switched off after the enclosing try.
			applyInitState(context, dlDelegate);
		}
		else
		{
			System.out.println("==> loading models from assets folder");
			// Without unpacking, the engine is marked initialized with modelAssetPaths null, so
			// mode lookups list the bundled smma/model assets. An expired engine throws here, and
			// the enclosing catch turns that into status -1.
			AuthParams params = new AuthParams(context);
			boolean expired = params.isSmmaExpired();
			if (expired)
			{
				log(LOG.ERROR, "EzBioSDK not initialized as it has has expired. Please contact the vendor.");
				throw new Exception("EzBioSDK not initialized as it has has expired. Please contact the vendor.");
			}
			
			EzBioSDK.context = context;
			EzBioSDK.initialized = true;
			
			log(LOG.INFO, "EzBioSDK initialized");
			
			enrollmentDir = SmmaParams.getDefaultEnrollPath(context);
			modelAssetPaths = null;
			
			dlDelegate.initializationStatus(0, "EzBioSDK initialized.");
		}
				
		} catch (Exception e) {
			System.out.println("initFromAsssets::exception copying .so " + e.getMessage());
			e.printStackTrace();
			dlDelegate.initializationStatus(-1, "EzBioSDK not initialized, " + e.getMessage());
			return;
		}
		
		// Reached only after status 0 was reported, since every failure branch above returns
		// first.
		setLoggingEnabled(false);
		System.out.println("==>initFromAssets completed... " + supportedArchitecture);
	}
	
	/**
	 * Set the security level for face authentication done by EzBioSDK.
	 * @param authenticationLevel Values from 0 to 4, other values fall back to 2.
	 */
	public static void setAuthenticationLevel(int authenticationLevel)
	{
		// Out-of-range values become 2, so 7 or -1 both give 2. applyInitState also resets the
		// level to 2, and getSecurityLevel returns this value.
		if (authenticationLevel < 0 || authenticationLevel > 4)
		{
			EzBioSDK.authenticationLevel = 2;
		}
		else
		{
			EzBioSDK.authenticationLevel = authenticationLevel;
		}
	}
	
	/**
	 * Set the audio quality level used by EzBioSDK.
	 * @param qualityLevel Values from 0 to 4, other values fall back to 2.
	 */
	public static void setAudioQualityLevel(int qualityLevel)
	{
		// Out-of-range values become 2 here, while applyInitState resets the level to 0.
		if (qualityLevel < 0 || qualityLevel > 4)
		{
			audioQualityLevel = 2;
		}
		else
		{
			audioQualityLevel = qualityLevel;
		}
	}
	
	public static int getAudioQualityLevel()
	{
		return audioQualityLevel;
	}
	
	/**
	 * Returns the level from setAuthenticationLevel. Image verification takes its level as an
	 * argument and does not read this value.
	 */
	public static int getSecurityLevel()
	{
		return authenticationLevel;
	}
	
	/**
	 * Sets whether enrollment is done for ID proofing.
	 * @param enrollmentForIdProofing
	 */
	public static void setEnrollmentForIdProofing(boolean enrollmentForIdProofing)
	{
		EzBioSDK.enrollmentForIdProofing = enrollmentForIdProofing;
	}
	
	/**
	 * Turns liveness detection on or off. Defaults to false.
	 * 
	 * @param useLiveness
	 */
	public static void setUseLiveness(boolean useLiveness)
	{
		EzBioSDK.useLiveness = useLiveness;
	}
	
	public static boolean isUseLiveness()
	{
		return useLiveness;
	}
	
	/**
	 * Turns the liveness challenge on or off.
	 * @param mode
	 */
	public static void setUseLivenessChallenge(boolean mode)
	{
		EzBioSDK.useLivenessChallenge = mode;
	}
	
	/**
	 * Whether a liveness challenge UI is shown.
	 */
	public static boolean isShowLivenessChallengeUI()
	{
		return showLivenessChallengeUI;
	}
	
	/**
	 * Sets whether a liveness challenge UI is shown.
	 * @param mode
	 */
	public static void showLivenessChallengeUI(boolean mode)
	{
		EzBioSDK.showLivenessChallengeUI = mode;
	}

	public static boolean getEnrollmentLiveness()
	{
		return enrollmentLiveness;
	}

	public static void setEnrollmentLiveness(boolean value)
	{
		EzBioSDK.enrollmentLiveness = value;
	}
	
	public static boolean isUseLivenessChallenge()
	{
		return useLivenessChallenge;
	}
	
	public static boolean isEnrollmentForIdProofing()
	{
		return enrollmentForIdProofing;
	}
	
	/**
	 * Loads the engine's enrollment data for a mode from an app-private folder and returns the
	 * trimmed Base64 SHA-256 of its bytes. Returns null when the data is empty or loading throws;
	 * in that case it first calls itself for the next mode, up to 3.
	 */
	private static String getModeHash(String user, int mode) throws Exception
	{
		EnrollParams params = new EnrollParams(context);
		
		params.setModes(mode);
		params.setEncryptor(null);
		
		byte[] data = null;
		
		boolean caughtException = false;
		MultiEnroller enroller = null;
		try
		{
			enroller = params.newRecognizer();
			String[] modelAssets = getModelAssetsForMode(mode);
			File cacheDir = context.getDir("trulysecure", Context.MODE_PRIVATE);
			File enrollFile = new File(cacheDir.toString() + "/enrollments"); 
			enroller.load(modelAssets, enrollFile.toString());
			data = enroller.getEnrollment();
		}
		catch (RuntimeException e)
		{
			System.out.println("caught exception for mode [" + mode + "] " + e.getMessage());
			e.printStackTrace();
			caughtException = true;
		}
		
		if (caughtException)
		{
			if (mode < 3)
			{
				getModeHash(user, mode + 1);
			}
			
			return null;
		}
		else
		{
			if (data == null || data.length == 0)
			{
				return null;
			}
			else
			{
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					md.update(data, 0, data.length);
					byte[] digest = md.digest();
					
					String hash = android.util.Base64.encodeToString(digest, android.util.Base64.DEFAULT);
				
				return hash.trim();
			}
		}
	}
	
	/**
	 * Deletes one mode's enrollment for a user and leaves the outcome in userEnrolled. A .dat file
	 * for the mode is deleted directly and ends the call. Otherwise the enrollment is loaded, the
	 * user is unenrolled, and the enroller, enrollment store and media store are deleted. If that
	 * throws, the enrollment file is deleted directly. A final check then sets userEnrolled.
	 */
	private static void deleteUserMode(String userId, int mode, boolean recursive) throws Exception
	{
		EnrollParams enrollParams = new EnrollParams(context);
		enrollParams.setModes(mode);
		enrollParams.setEncryptor(null);
		
		enrollParams.setUserId(userId);
		boolean caughtException = false;
		MultiEnroller enroller = null;
		String[] modelAssets = null;
		try
		{
			enroller = enrollParams.newRecognizer();
			modelAssets = getModelAssetsForMode(mode);
			
			File enrollmentsFolder = new File(SmmaParams.getDefaultEnrollPath(context), "enrollments");
			File userEnroll = new File(enrollmentsFolder, userId + mode);
			// The store wraps the file enrollments/<userId><mode>, e.g. enrollments/alice3, and
			// its bytes are loaded into the enroller.
			enrollParams.setEnrollmentStore(new FileEnrollmentStore(userEnroll));
			enroller.load(modelAssets, enrollParams.getEnrollmentStore().getBytes());
			System.out.println("==> loaded enrollment store");
		}
		catch (RuntimeException e)
		{
			System.out.println("caught exception for mode [" + mode + "] " + e.getMessage());
			e.printStackTrace();
			caughtException = true;
		}
		//a full size .dat enrollment file is removed directly
		try
		{
			// This check runs whether or not loading above failed.
			File enrollmentsFolder = new File(SmmaParams.getDefaultEnrollPath(context), "enrollments");
			File fullSizeEnrollFile = new File(enrollmentsFolder, userId + mode + ".dat");
			if (fullSizeEnrollFile.exists() && fullSizeEnrollFile.isFile())
			{
				deleteRecursively(fullSizeEnrollFile);
				userEnrolled = false;
				return;
			}
		}
		catch (Exception e)
		{
			System.out.println("<==> delete dat file exception " + e.getMessage());
		}
		
		if (caughtException)
		{
			// With recursion on, the next mode number is tried instead, and nothing is recorded
			// for this mode.
			if (recursive)
			{
				if (mode < 3)
				{
					//there may be an enrollment for another mode
					deleteUserMode(userId, mode + 1, recursive);
				}
			}
			else
			{
				//signals to the caller that enrollment files still exist
				userEnrolled = true;
			}
			
			return;
		}
		
		System.out.println("+==> caughtException is false for mode " + mode);
		enroller.setCurrUser(userId);
		System.out.println("$$$$$$$$$$$$$ -2");
		enrollParams.setModelAssets(modelAssets);
		System.out.println("$$$$$$$$$$$$$ -1");
		try
		{
			// loadRecognizer relies on the current user and model assets set just above. The
			// enroller it returns is the one that unenrolls and deletes.
			MultiEnroller loadedEnroller = enrollParams.loadRecognizer(enroller);
			System.out.println("$$$$$$$$$$$$$ 0");
			byte[] media = loadedEnroller.getMedia();
			if (media != null)
			{
				System.out.println("## enroller2 loaded media " + media.length);
			}
			loadedEnroller.unEnrollUser(userId);
			System.out.println("$$$$$$$$$$$$$ 1");
			loadedEnroller.delete();
			System.out.println("$$$$$$$$$$$$$ 2");
			enrollParams.getEnrollmentStore().delete();
			System.out.println("$$$$$$$$$$$$$ 3");
			enrollParams.getMediaStore().delete();
			System.out.println("$$$$$$$$$$$$$ 4");
		}
		catch (RuntimeException e)
		{
			// Any runtime failure during unenrollment falls back to deleting the enrollment file
			// itself. The media store is left as it is on this path.
			File enrollmentsFolder = new File(SmmaParams.getDefaultEnrollPath(context), "enrollments");
			File userEnroll = new File(enrollmentsFolder, userId + mode);
			
			System.out.println("##Force removing the profile...");
			boolean result = userEnroll.delete();
			System.out.println("##Forcefully removed profile? " + result);
		}
		
		// userEnrolled is reset and worked out again from what remains on disk, so the caller sees
		// the actual state after deletion.
		userEnrolled = false;
		isUserEnrolledInner(userId, mode, recursive);
		System.out.println("after deletion and unenroll, user exists? " + userEnrolled);
	}
	
	/**
	 * Chooses model paths for an internal mode. Mode 3 gets the paths other than a face-liveness
	 * one, mode 2 the first path whose file name starts with face-pnn, and any other mode the
	 * first path starting with voice-. Returns null when no path matches. For /m/face-pnn,
	 * /m/face-liveness and /m/voice-x, mode 1 gives [/m/voice-x] and mode 3 gives [/m/face-pnn,
	 * /m/voice-x].
	 */
	private static String[] getModelAssetsForMode(int mode)
	{
		System.out.println(">>getModelAssetsForModes [" + mode +"] enters");
		String[] originalAssets = getModelAssetPaths();
		if (originalAssets == null)
		{
			// initialised without model folders: the models are read from the assets folder
			try
			{
				originalAssets = AssetHelper.listAssetPaths(context, "smma/model");
			}
			catch (IOException e)
			{
				// A failed asset listing gives no models rather than an exception. Mode 3 then
				// yields an empty array, and modes 1 and 2 yield null.
				originalAssets = new String[0];
			}
		}
		if (mode == 3)
		{
			int skip = 0;
			//strip out the liveness asset
			for (String asset : originalAssets)
			{
				if (asset.contains("face-liveness"))
				{
					System.out.println("found liveness in assets, skipping..");
					skip += 1;
					break;
				}
			}
			
			String[] newAssets = new String[originalAssets.length - skip];
			int i = 0;
			for (String asset : originalAssets)
			{
				if (asset.contains("face-liveness"))
				{
					System.out.println("skipping livenes model...");
				}
				else
				{
					newAssets[i] = asset;
					i += 1;
				}
			}
			
			System.out.println("mode is face|voice, returning assets");
			for (String a : newAssets)
			{
				System.out.println(">>face|voice, using asset " + a);
			}
			return newAssets;
		}
		else
		{
			String prefix = "";
			if (mode == 2)
			{
				prefix = "face-pnn";
			}
			else
			{
				prefix = "voice-";
			}
			
			for (String asset : originalAssets)
			{
				File assetFile = new File(asset);
				String fileName = assetFile.getName();
				if (fileName.startsWith(prefix))
				{
					System.out.println(">> using model " + fileName + ", " + asset);
					return new String[] { asset };
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Loads the file enrollments/<userId><mode> with the mode's models and sets userEnrolled true
	 * when the stored users include userId, ignoring case. Some paths, such as a loaded file
	 * without the user, leave the flag untouched, so callers reset it first.
	 */
	private static void isUserEnrolledInner(String userId, int mode, boolean recursive)
	{
		System.out.println("isUserEnrolledInner for mode " + mode);
		EnrollParams enrollParams = new EnrollParams(context);
		enrollParams.setUserId(userId);
		enrollParams.setEncryptor(null);
		
		MultiRecognizer enroller = enrollParams.newRecognizer();
		if (enroller != null)
		{
			String[] modelAssets = getModelAssetsForMode(mode);
			boolean caughtException = false;
			try {
				File enrollmentsFolder = new File(SmmaParams.getDefaultEnrollPath(context), "enrollments");
				enroller.load(modelAssets, new StringBuilder(String.valueOf(enrollmentsFolder.toString())).append("/").append(userId).append(mode).toString());
			} 
			catch (Exception e) {
				// These two model-combination messages are rethrown to the caller instead of
				// counting as not enrolled.
				if (e.getMessage().contains("Could not find combination [face-lr_pnn, face-pnn, voice-tssv-udp_enUS]") || 
						e.getMessage().contains("Model [voice-tssv-udp_enUS:1.11.1] not found in enrollment."))
				{
					throw e;
				}
				else if (e.getMessage().contains("java.io.FileNotFoundException"))
				{
					//the mode is not enrolled unless a .dat enrollment file exists
					System.out.println(">> its a file not found exception ...");
					
					// For user alice and mode 2, the file checked is enrollments/alice2.dat.
					boolean found = false;
					File enrollmentsFolder = new File(SmmaParams.getDefaultEnrollPath(context), "enrollments");
					File samplesFile = new File(enrollmentsFolder, userId + mode + ".dat");
					if (samplesFile.exists() && samplesFile.isFile())
	            	{
	            		found = true;
	            	}
					
					if (found)
					{
						userEnrolled = true;
					}
					else
					{
						userEnrolled = false;
					}
					
					return;
				}
				else
				{
					System.out.println("caught exception " + e.getMessage());
					caughtException = true;
				} 
			}
			if (!caughtException)
			{
				System.out.println(">>isuserEnrolledInner::recognizer loaded...");
				String[] users = enroller.getUsers();
				System.out.println(">>>users count: " + users.length);
				for (String user : users)
				{
					System.out.println(">>got user " + user);
					if (user.equalsIgnoreCase(userId))
					{
						userEnrolled = true;
						System.out.println("##isUserEnrolled returning true");
						return;
					}
				}
			}
			else
			{
				// With recursion on, the next mode is tried and its result stands. At mode 3,
				// nothing is set and the caller's reset value remains.
				if (recursive)
				{
					if (mode < 3)
					{
						isUserEnrolledInner(userId, mode + 1, recursive);
					}
				}
				else
				{
					userEnrolled = false;
					return;
				}
			}
		}
		
		System.out.println("@@@ returning false");
	}

	public static String getVoiceInstruction() {
		return voiceInstruction;
	}
	
	/**
	 * sets the voice challenge instruction string for UI speech.
	 * @param voiceInstruction
	 */
	public static void setVoiceInstruction(String voiceInstruction) {
		EzBioSDK.voiceInstruction = voiceInstruction;
	}
	
	/**
	 * Zips the smma log folder and returns the zip file.
	 * @throws Exception 
	 */
	public static File getBiometricLogs() throws Exception
	{
		// Blocks the calling thread until the log zip is written, because generateBiometricLogs
		// polls for the background result.
		if (!isSDKInitialized()) {
			log(LOG.ERROR, "EzBioSDK is not initialized.");
			throw new Exception("EzBioSDK is not initialized.");
		}
		
		//generate zip from "logs" folder
		log(LOG.INFO, "Generating biometric logs");
		return generateBiometricLogs();
	}
	
	/**
	 * Starts one zipping task and sleeps in 500 ms steps until logsReady turns true. It then
	 * throws the task's exception or returns smmaLogs.zip in the files directory. The three fields
	 * are cleared first so results from an earlier run are not reused.
	 */
	private static File generateBiometricLogs() throws Exception
	{
		biometricLogFile = null;
		zipException = null;
		logsReady = false;
		boolean asyncInProgress = false;
		// wait for the zipping task to finish
		while (logsReady == false)
			{
			try
			{
				if (asyncInProgress == false)
				{
					asyncInProgress = true;
					zipLogsAsync();
				}
				// The loop ends when the background task sets logsReady, which doInBackground does
				// itself at its end.
				Thread.sleep(500);
			}
			catch (Exception e)
			{
				System.out.println("Exception testZip " + e.getMessage());
			}
			}
		if (zipException != null)
		{
			log(LOG.ERROR, "Exception generating biometric logs " + zipException.getMessage());
			throw zipException;
		}
		else
		{
			log(LOG.INFO, "Generated biometric log file " + biometricLogFile.getAbsolutePath());
			return biometricLogFile;
		}
	}
	
	private static void zipLogsAsync()
	{
		new AsyncTask<Void, Void, Exception>(){

			@Override
			public Exception doInBackground(Void... params) 
			{	
		    		byte[] buffer = new byte[1024];
		    		// Rebuilt on each run before collectLogFiles fills it.
		    		logFileNames = new ArrayList<String>();
		    		
		    		ZipOutputStream zos = null;
		    		
			        try {
			        	File logDir = SmmaParams.getDefaultLogDir(context);
			        	collectLogFiles(logDir);
			        	
			          File logFolder = logDir;
			          if (logFolder.exists() && logFolder.isDirectory())
			          {
			        	  biometricLogFile = new File(context.getFilesDir(), "smmaLogs.zip");
			        	  FileOutputStream fos = new FileOutputStream(biometricLogFile);
			        	  zos = new ZipOutputStream(fos);
			        	  
			        	  for (String logFileName : logFileNames)
			        	  {
				        	  // Entry names keep the log folder's name as the top level: folder
				        	  // logs and file a/b.txt give logs/a/b.txt. putNextEntry closes the
				        	  // previous entry, so only the last entry is closed explicitly.
				        	  ZipEntry ze= new ZipEntry(logDir.getName()+File.separator+logFileName);
				          		zos.putNextEntry(ze);
				          		FileInputStream in = null;
				          		try
				          		{
					          		File file = new File(logDir, logFileName);
					          		in = new FileInputStream(file);
					          		int len;
					        		while ((len = in.read(buffer)) > 0) {
					        			zos.write(buffer, 0, len);
					        		}
				          		}
				          		finally
				          		{
				          			if (in != null)
				          			{
				          				in.close();
				          			}
				          		}
			        	  }
			        	  
			        	  zos.closeEntry();
			          }
			          else
			          {
			        	  // A missing log folder is reported through zipException without creating
			        	  // a zip.
			        	  zipException = new Exception("Biometric log folder not found.");
			          }
		    		} 
			        catch(Exception ex)
			        {
			           ex.printStackTrace();
			           zipException = ex;
			           logsReady = false;
			           biometricLogFile = null;			      	  
			        }
			        
			        // Runs after the try or catch above. It closes the zip, sets logsReady and
			        // returns any recorded exception. When the close itself throws, logsReady
			        // stays false and the close error is returned.
			        try 
			        {
			        	if (zos != null)
			        	{
			        		zos.close();
			        	}
			        	System.out.println(">>doInbackground end...");
			        	logsReady = true;
			        	return zipException;
			        } 
			        catch (IOException e) 
			        {
			        	System.out.println("IOException " + e.getMessage());
			        	e.printStackTrace();
			        	
			        	logsReady = false;
			        	biometricLogFile = null;			      	  
			        	return e;
			        }
			}
			
			@Override
			public void onPostExecute(Exception result)
			{
				// Runs on the main thread after doInBackground has set logsReady. It sets both
				// fields again from the same outcome.
				zipException = result;
				if (result == null)
				{
					logsReady = true;
				}
				else
				{
					logsReady = false;
				}
			}
		}.execute(new Void[0]);
	}
	
	/**
	 * Recursively records each file's path relative to the engine's log folder: <log dir>/a/b.txt
	 * becomes a/b.txt, and the +1 removes the separator after the folder path.
	 */
	private static void collectLogFiles(File fileOrFolder)
	{
		if (fileOrFolder.isFile())
		{
			String fullPath = fileOrFolder.toString();
			String str1 = fullPath.substring(SmmaParams.getDefaultLogDir(context).getAbsolutePath().length() + 1, fullPath.length());
            logFileNames.add(str1);
		}
		if (fileOrFolder.isDirectory())
		{
			String[] list = fileOrFolder.list();
			for (String listItem : list)
			{
				collectLogFiles(new File(fileOrFolder, listItem));
			}
		}
		else
		{
			return;
		}
	}
	
	/**
	 * Returns the stored enrollment image of the user, or null when it is not available.
	 * @return
	 */
	public static Bitmap getEnrollmentImage(String userId) throws Exception
	{
		if (!initialized)
		{
			log(LOG.ERROR, "EzBioSDK is not initialized.");
			throw new Exception("EzBioSDK is not initialized.");
		}
		
		log(LOG.INFO, "Fetching enrollment image file.");

		return loadEnrollmentImage(userId);
	}
	
	/**
	 * Load the image file, decrypt it, and return as bitmap
	 * @param userId
	 * @return 
	 */
	private static Bitmap loadEnrollmentImage(String userId)
	{
		// Reads files/enrollmentImage/<userId>_image.bmp, e.g. alice_image.bmp, and decrypts it
		// using the image keystore alias built during init and the literal imgid2. When decryption
		// returns null, the raw bytes are decoded instead. A missing folder, a missing file or any
		// exception gives null.
		String userImageLoc = userId + "_image.bmp";
		File baseCacheDir = context.getFilesDir();
		
		try
		{
			File imageFileDir = new File(baseCacheDir, "enrollmentImage"); 
		
			if (!imageFileDir.exists())
			{
				return null;
			}
			
			File userImage = new File(imageFileDir, userImageLoc);
			
			byte[] buffer = new byte[1024];
			FileInputStream fis = new FileInputStream(userImage);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readBytes;
			while ((readBytes = fis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, readBytes);
			}
			fis.close();
			
			byte[] image = bos.toByteArray();
			byte[] decBytes = Encryptor.getInstance(context).decrypt(image, context.getPackageName() + "_image_keystore", "imgid2");
			
			Bitmap imageBitmap;
			if (decBytes != null)
			{
				imageBitmap =  BitmapFactory.decodeByteArray(decBytes, 0, decBytes.length);
			}
			else
			{
				imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
			
			System.out.println(new StringBuilder(">> getEnrollmentImage :: ").append(imageBitmap == null).toString());
			return imageBitmap;
		}
		catch (Exception e)
		{
			System.out.println(">> getEnrollmentImage exception " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Removes the same file that loadEnrollmentImage reads. A missing folder or file is not an
	 * error, and failures are only logged.
	 */
	private static void deleteEnrollmentImage(String userId)
	{
		try
		{
			String userImageLoc = userId + "_image.bmp";
			File baseDir = context.getFilesDir();
			File imageFileDir = new File(baseDir, "enrollmentImage");
			if (imageFileDir.exists())
			{
				File userImage = new File(imageFileDir, userImageLoc);
				if (userImage.exists() && userImage.isFile())
				{
					userImage.delete();
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Error deleting enrollment image " + e.getMessage());
			log(LOG.ERROR, "Error deleting enrollment image " + e.getMessage());
		}
	}

	/**
	 * Uses the context stored by an init. Before any init, it passes null to
	 * Encryptor.getInstance.
	 */
	public static void setEncryptionAlias(String encryptionAlias)
	{
		Encryptor.getInstance(context).initEncryptor(encryptionAlias);
	}
	
	public static boolean isEnrollmentEcryptionEnabled()
	{
		return enrollmentEncryptionEnabled;
	}

	public static void setEnrollmentEcryptionEnabled(boolean enrollmentEncryptionEnabled)
	{
		EzBioSDK.enrollmentEncryptionEnabled = enrollmentEncryptionEnabled;
	}
	
	public static String getVersion()
	{		
		return versionName;
	}
}
