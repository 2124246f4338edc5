/*
 * Handles the ContinueUpload action by uploading one queued folder at a time to Amazon S3. Each
 * intent picks the first folder in the first non-empty queue directory, builds its S3 key, starts
 * a multi-file upload and polls it on the service handler until it is done. Uploaded files and
 * emptied directories are then deleted and another ContinueUpload intent is sent, so folders drain
 * one by one until none remain and the service stops. _currUpload keeps a second upload from
 * starting while one runs, and a single retry timer re-sends the intent once canUpload reports
 * usable connectivity.
 */
package com.veldenia.datalogging.actions;

import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.model.UploadResult;
import com.amazonaws.services.s3.util.Mimetypes;
import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.datalogging.UploadInfo;
import com.veldenia.service.AbstractActionServiceAction;
import com.veldenia.util.FileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ContinueUploadAction extends AbstractActionServiceAction<AbstractDataLoggingService>
{

    /**
     * Delay between progress checks of a running upload.
     */
    protected static final long UPLOAD_POLL_RATE_MS = 1000;
    /**
     * Delay before the first connectivity check, and between later checks, while waiting to retry.
     */
    protected static final long RETRY_POLL_RATE_MS = 10000;

    public ContinueUploadAction(AbstractDataLoggingService parentService)
    {
        super(parentService);
        amendMimeTypes();
    }

    protected void amendMimeTypes()
    {
        // register mime types that are not known yet
        Mimetypes mimetypes = Mimetypes.getInstance();
        // Registers json and yaml only when the shared Mimetypes instance doesn't already map
        // .json, so uploaded files of these kinds get these content types.
        if (!mimetypes.getMimetype("foo.json").equals("application/json"))
        {
            mimetypes.registerMimetype("json", "application/json");
            mimetypes.registerMimetype("yaml", "text/yaml");
        }
    }

    @Override public void onHandleIntent(Intent intent)
    {
        UploadInfo uploadInfo = _parentService.getUploadInfo();

        // Created lazily on the first intent, after the service has filled in UploadInfo.
        if (_xferMgr == null)
            _xferMgr = new TransferManager(uploadInfo.getCredentialsProvider(_parentService));

        // An intent that arrives during an upload is dropped; onUploadDone requests the next
        // folder itself.
        if (isUploading())
        {
            _logger.debug("currently uploading");
            return;
        }

        if (!_parentService.canUpload())
        {
            _logger.debug("can't upload; will try later");
            startRetryTimer();
            return;
        }

        // process pending upload sets
        File folder = getNextUploadFolderFromQueue();  // fully qualified folder
        // Null when the queues directory is missing or every queue is empty.
        if (folder == null)
        {
            _logger.debug("no more files to upload; stopping service");
            _parentService.stopSelf();  // stopSelf() will stop if already stopped
            return;
        }

        File queueFolder = folder.getParentFile();
        LinkedList<File> sortedFiles = FileUtils.getSortedFiles(folder);

        // An empty folder is removed instead of uploaded, and the retry timer later sends a new
        // ContinueUpload for the next folder.
        if (sortedFiles.size() == 0)
        {
            _logger.debug("no files to upload; will try later");
            startRetryTimer();
            org.apache.commons.io.FileUtils.deleteQuietly(folder);
            return;
        }

        // Retrieve parameters
        String bucketName = uploadInfo.getBucketName();

        // if upload was interrupted and then app is relaunched, we may upload the same file twice.  this is b/c
        // we delete the files once we know they uploaded.
        String key = FileUtils.joinPaths(
                new String[]{
                    uploadInfo.getKeyPrefix(),
                    uploadInfo.getUploadQueuePrefix(queueFolder.getName()),
                    folder.getName()
                });

        // The key joins the key prefix, the prefix of the queue named like the folder's parent
        // directory, and the folder name, using FileUtils.joinPaths.
        startUpload(bucketName, key, folder, sortedFiles);
    }

    protected void startUpload(final String bucketName, final String key, final File folder, final LinkedList<File> sortedFiles)
    {
        _logger.debug("uploading {} ({} files) => {}/{}", folder, sortedFiles.size(), bucketName, key);

        // The transfer is stored before polling starts, so isUploading is true from here until
        // onUploadDone clears it.
        _currUpload = _xferMgr.uploadFileList(bucketName, key, folder, sortedFiles);

        // The Runnable reposts itself every UPLOAD_POLL_RATE_MS until the transfer reports done.
        _parentService.getHandler().post(new Runnable()
        {
            @Override public void run()
            {
                _logger.debug("progress {}: done? {}, state={}, progress={}", folder.getName(), _currUpload.isDone(), _currUpload.getState().toString(), _currUpload.getProgress().getPercentTransferred());
                if (_currUpload.isDone())
                    onUploadDone(key, folder);
                else
                    _parentService.getHandler().postDelayed(this, UPLOAD_POLL_RATE_MS);
            }
        });
   }

    protected void onUploadDone(String keyPrefix, File folder)
    {
        // The state is read once, before any file is deleted, and decides between continuing and
        // retrying.
        Transfer.TransferState transferState = _currUpload.getState();

        for (Upload upload : _currUpload.getSubTransfers())
            try
            {
                // the upload result key is the full key name on Amazon S3
                UploadResult result = upload.waitForUploadResult();
                // Removing the folder's key from the S3 key leaves the file's path inside the
                // folder. For example, key "k" and result key "k/a.json" give "/a.json", which new
                // File resolves to folder/a.json.
                String relativePath = result.getKey().replace(keyPrefix, "");
                File uploadedFile = new File(folder, relativePath);
                _logger.debug("deleting {}", uploadedFile);
                uploadedFile.delete();
                // Removes directories left empty by the deletion, which can include the folder
                // itself.
                deleteEmptyParents(uploadedFile.getParentFile());
            }
            catch (Exception e)
            {
            }

        // Only a fully completed transfer moves on to the next folder. Any other state logs the
        // failure and waits for the retry timer.
        if (transferState == Transfer.TransferState.Completed)
            _parentService.continueUpload();
        else
        {
            try
            {
                _logger.error("{}", _currUpload.waitForException());
            }
            catch (InterruptedException ex)
            {
                _logger.error("{}", ex);
            }
            startRetryTimer();
        }

        // Cleared so that a later ContinueUpload intent can start a new transfer.
        _currUpload = null;
    }

    protected boolean isUploading()
    {
        return (_currUpload != null);
    }

    protected File getNextUploadFolderFromQueue()
    {
        // listFiles returns null when the queues directory is missing or can't be listed.
        File[] queueDirs = _parentService.getQueuesDir().listFiles();
        if (queueDirs == null)
            return null;

        for (File queueDir : queueDirs)
        {
            if (!queueDir.isDirectory())
                continue;

            File[] files = queueDir.listFiles();
            if ((files == null) || (files.length == 0))
                continue;

            // Which folder comes first depends on the order listFiles returns, which File does not
            // guarantee.
            return files[0];  // return first folder in this queue
        }

        return null; // no files waiting to be uploaded
    }

    /**
     * Walks upward from dir, deleting each directory that lists no entries, and stops at the first
     * one that still holds something. A null from listFiles also counts as empty.
     */
    protected void deleteEmptyParents(File dir)
    {
        // bottom up to take advantage of previous iterations
        while ((dir.listFiles() == null) || (dir.listFiles().length == 0))
        {
            _logger.debug("deleting {}", dir);
            org.apache.commons.io.FileUtils.deleteQuietly(dir);
            dir = dir.getParentFile();
        }
    }

    protected void startRetryTimer()
    {
        // Keeps at most one timer, so repeated calls while a retry is pending do nothing.
        if (_retryTimer != null)
            return;  // already started, pending retry

        _retryTimer = new Timer();
        // Runs on the Timer's own thread. Once canUpload succeeds, it cancels itself and sends a
        // new ContinueUpload intent.
        _retryTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override public void run()
            {
                _logger.debug("checking connectivity");
                if (_parentService.canUpload())
                {
                    stopRetryTimer();
                    _parentService.continueUpload();
                }
            }
        }, RETRY_POLL_RATE_MS, RETRY_POLL_RATE_MS);
    }

    protected void stopRetryTimer()
    {
        if (_retryTimer == null)
            return;

        _retryTimer.cancel();
        _retryTimer = null;
    }


    /**
     * Null while no transfer is running; isUploading relies on this.
     */
    protected volatile MultipleFileUpload _currUpload;
    protected TransferManager _xferMgr;
    protected Timer _retryTimer;
}
