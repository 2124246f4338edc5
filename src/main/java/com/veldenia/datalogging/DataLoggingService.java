/*
 * Configures the upload service for this app and offers static helpers that queue files for
 * upload. onCreate fills the shared UploadInfo with a key prefix, a bucket, an identity pool and
 * three named queues whose prefixes start with the device id. It then derives the required network
 * type from preferences and keeps listening for changes to it. Callers use moveFileToQueue,
 * copyFileToQueue or addFilesToQueue, which pack the file paths into an AddFolderToQueue intent
 * and start this service.
 */
package com.veldenia.datalogging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.veldenia.encryptor.Encryptor;
import com.veldenia.util.DeviceIdHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class DataLoggingService extends AbstractDataLoggingService implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String QUEUE_AUTH = "authLogs";
    public static final String QUEUE_ENROLL = "enrollLogs";
    public static final String QUEUE_ENROLLMENTS = "enrollments";

    public static final String PREF_ENABLED = DataLoggingService.class.getSimpleName() + "Enabled";
    public static final String PREF_NETWORK_TYPE = DataLoggingService.class.getSimpleName() + "NetworkType";

    @Override public void onCreate()
    {
        // super.onCreate must run first, because it registers the actions that later intents are
        // routed to.
        super.onCreate();

        String devUuid = DeviceIdHelper.getDeviceId(getApplicationContext(), UUID.fromString("0d604169-dc42-450b-ba46-41591e4e62f1"));

        // The key prefix is the package name, a separator, then "debug" or "release" from the
        // debuggable flag, so uploads from the two builds are kept apart.
        _uploadInfo.setKeyPrefix(getPackageName() + File.separatorChar + (isDebug() ? "debug" : "release"));
        _uploadInfo.setBucketName("YOUR_S3_BUCKET_NAME");
        _uploadInfo.setIdentityPool(getAwsIdentityPool(this));
        _uploadInfo.setUploadQueues(new UploadQueue[]{
                new UploadQueue(QUEUE_AUTH, devUuid +  File.separatorChar + "AuthLogs"      ),
                new UploadQueue(QUEUE_ENROLL, devUuid +  File.separatorChar + "EnrollLogs"    ),
                new UploadQueue(QUEUE_ENROLLMENTS, devUuid +  File.separatorChar + "Enrollments" )
        });

        // Runs after the queues are set, so the first canUpload check already sees the preferred
        // network type.
        setRequiredConnectivity();

        // Registered here and unregistered in onDestroy, so preference changes update UploadInfo
        // only while the service exists.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    public static void moveFileToQueue(Context context, String queueName, File file, String toName)
    {
        addFilesToQueue(context, queueName, new File[] { file }, toName, true, null);
    }

    public static void copyFileToQueue(Context context, String queueName, File file, String toName)
    {
        addFilesToQueue(context, queueName, new File[] { file }, toName, false, null);
    }

    /**
     * Converts the files to path strings because the intent carries a String array. Each call
     * sends one intent, so its files go together under one destination name in the given queue.
     */
    public static void addFilesToQueue(Context context, String queueName, File[] fromFiles, String toName, boolean move, Encryptor encryptor)
    {
        String[] filePaths = new String[fromFiles.length];
        for (int i = 0; i < fromFiles.length; i++)
            filePaths[i] = fromFiles[i].toString();

        Intent intent = new Intent(context, DataLoggingService.class);
        intent.setAction(ActionName.AddFolderToQueue.toString());

        intent.putExtra(IntentExtra.UploadQueue.toString(), queueName);
        intent.putExtra(IntentExtra.FilePaths.toString(), filePaths);
        // These helpers always request JPEG as the compression format.
        intent.putExtra(IntentExtra.CompressFormat.toString(), Bitmap.CompressFormat.JPEG);
        // When no name is given, a UTC timestamp from generateIso8601TimeStamp names the
        // destination.
        intent.putExtra(IntentExtra.ToName.toString(), (toName != null) ? toName : generateIso8601TimeStamp());
        intent.putExtra(IntentExtra.Move.toString(), move);
        // The encryptor extra is only present when one is supplied.
        if (encryptor != null)
            intent.putExtra(IntentExtra.Encryptor.toString(), encryptor);

        context.startService(intent);
    }

    public static String generateIso8601TimeStamp()
    {
        // The trailing Z is a literal in the pattern, so the zone is forced to UTC on the next
        // line to make that suffix true.
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeString = iso8601.format(new Date());
        return timeString;
    }

    // Amazon Cognito identity pool; empty when none is configured
    public static String getAwsIdentityPool(Context context)
    {
        // example format:   "us-east-1:11111111-2222-3333-4444-555555555555"

        return "";
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the network type preference changes UploadInfo. The enabled flag is read fresh on
        // each isEnabled call instead.
        if (key.equals(PREF_NETWORK_TYPE))
            setRequiredConnectivity();
    }

    @Override public boolean isEnabled()
    {
        // An unset preference counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_ENABLED, true);
    }

    protected void setRequiredConnectivity()
    {
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        int networkType = networkTypeToEnum(defaultPrefs.getString(PREF_NETWORK_TYPE, ""));
        // A negative result means no restriction: an empty array makes canUpload accept any active
        // connection.
        if (networkType < 0)
            _uploadInfo.setRequiredConnectivityTypes(new int[]{});
        else
            _uploadInfo.setRequiredConnectivityTypes(new int[]{ networkType });
    }

    /**
     * Maps the stored preference string to a ConnectivityManager type. For example, "WIFI" gives
     * TYPE_WIFI, while "" (the default when unset) or any unknown value gives -1.
     */
    protected int networkTypeToEnum(String networkTypePrefValue)
    {
        // determine if the user has specified to only upload when on a certain type of network (ex: WIFI)

        switch (networkTypePrefValue)
        {
            case "MOBILE": return ConnectivityManager.TYPE_MOBILE;
            case "WIFI": return ConnectivityManager.TYPE_WIFI;
            default: return -1;
        }
    }

    protected boolean isDebug()
    {
        // get flags from this app package (as opposed to package of the context this is called from)
        int myFlags = getApplicationInfo().flags;
        // FLAG_DEBUGGABLE is set in debuggable builds, which selects the "debug" key prefix.
        return ((myFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

}
