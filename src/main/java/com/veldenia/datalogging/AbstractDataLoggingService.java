package com.veldenia.datalogging;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.veldenia.datalogging.actions.AddFolderToQueueAction;
import com.veldenia.datalogging.actions.ContinueUploadAction;
import com.veldenia.service.ActionService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs AddFolderToQueue and ContinueUpload intents against a shared UploadInfo. Subclasses fill in
 * the upload settings and may override isEnabled.
 */
public abstract class AbstractDataLoggingService extends ActionService
{
    // Folders are added to upload queues, and the folders in the queues are
    // uploaded to Amazon S3 one after the other.  Uploaded files are deleted.

    public enum IntentExtra
    {
            FilePaths,          // String[]: full paths of files to copy or move
            CompressFormat,     // Serializable of android.graphics.Bitmap.CompressFormat
            UploadQueue,        // String: upload queue name
            ToName,             // String: name of destination
            Move,               // boolean
            Encryptor           // Encryptor
    }

    public enum ActionName
    {
        ContinueUpload,         // when current upload has completed, continue uploading to Amazon S3
        AddFolderToQueue        // when a directory is ready to go into an upload queue
    }

    private static final String ACTION_SERVICE_NAME = "DataLoggingService";


    private Logger _logger = LoggerFactory.getLogger(getClass());

    @Override public Logger getLogger()
    {
        return _logger;
    }

    protected UploadInfo _uploadInfo = new UploadInfo();

    public UploadInfo getUploadInfo()
    {
        return _uploadInfo;
    }

    public static File getQueuesDir(Context context)
    {
        // Static so callers without a service instance find the same queue root. Queue and staging
        // dirs both sit in the app cache dir.
        return new File(context.getCacheDir(), "DataLoggingServiceQueues");
    }

    public File getQueuesDir()
    {
        return getQueuesDir(this);
    }

    public File getStagingDir()
    {
        return new File(getCacheDir(), "DataLoggingServiceStaging");
    }


    public AbstractDataLoggingService()
    {
        super(ACTION_SERVICE_NAME);
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Map keys are the enum names, so an intent's action must equal ActionName.toString() to
        // reach an action.
        _actionMap.put(ActionName.AddFolderToQueue.toString(), new AddFolderToQueueAction(this));
        _actionMap.put(ActionName.ContinueUpload.toString(), new ContinueUploadAction(this));
    }

    public void continueUpload()
    {
        // This is sent as a service intent rather than run inline, so the upload step goes through
        // the normal action dispatch. getClass() targets the concrete subclass.
        Intent intent = new Intent(this, getClass());
        intent.setAction(ActionName.ContinueUpload.toString());
        startService(intent);
    }

    // tells if there is connectivity for all network types, or any of the ones specified

    public boolean canUpload()
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        // With no active network, or one that is not even connecting, uploads are blocked whatever
        // types are required.
        if ((activeNetInfo == null) || !activeNetInfo.isConnectedOrConnecting())
            return false;

        int[] reqdTypes = _uploadInfo.getRequiredConnectivityTypes();
        if (reqdTypes.length == 0)
            return true;  // always happy as long as there is connectivity

        // Any one required type that is connected or connecting is enough.
        for (int reqdType : reqdTypes)
        {
            NetworkInfo netInfo = connManager.getNetworkInfo(reqdType);
            if ((netInfo != null) && netInfo.isConnectedOrConnecting())
                return true;
        }

        // if we got here, we have connectivity but not on a suitable network
        return false;
    }

    public void onSessionIgnored(String sessionName)
    {
        // lets any interested parties know that a session was ignored
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.veldenia.smma.logging.ignored").putExtra("sessionName", sessionName));
    }

    public boolean isEnabled()
    {
        return true;  // base class does not tell if enabled; derived class does
    }
}
