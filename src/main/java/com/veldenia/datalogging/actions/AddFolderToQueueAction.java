package com.veldenia.datalogging.actions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veldenia.datalogging.AbstractDataLoggingService;
import com.veldenia.datalogging.AbstractDataLoggingService.IntentExtra;
import com.veldenia.service.AbstractActionServiceAction;
import com.veldenia.util.FileUtils;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;

/**
 * Gathers the intent's files in a staging folder named ToName (copied or moved, images compressed
 * to CompressFormat), then moves that folder whole into its upload queue and asks the service to
 * continue uploading. With logging switched off nothing is queued and the session is reported as
 * ignored.
 */
public class AddFolderToQueueAction extends AbstractActionServiceAction<AbstractDataLoggingService>
{
    public AddFolderToQueueAction(AbstractDataLoggingService parentService)
    {
        super(parentService);
    }

    @Override public void onHandleIntent(Intent intent)
    {
        String[] filePaths = intent.getStringArrayExtra(IntentExtra.FilePaths.toString());
        String queueName = intent.getStringExtra(IntentExtra.UploadQueue.toString());
        String toName = intent.getStringExtra(IntentExtra.ToName.toString());
        boolean move = intent.getBooleanExtra(IntentExtra.Move.toString(), false);
        Bitmap.CompressFormat format = (Bitmap.CompressFormat) intent.getSerializableExtra(IntentExtra.CompressFormat.toString());

        if (!_parentService.isEnabled())
        {
            _logger.debug("logging is off; {} not queued", toName);
            _parentService.onSessionIgnored(toName);
            return;
        }

        // The upload only ever sees the finished folder: it is made in the staging dir and then
        // moved into the queue.
        File stagingFolder = new File(_parentService.getStagingDir(), toName);
        File queueFolder = new File(new File(_parentService.getQueuesDir(), queueName), toName);
        try
        {
            for (String filePath : filePaths)
                if (new File(filePath).exists())
                    FileUtils.copyPath(new File(filePath), stagingFolder, move);

            if (format != null)
                compressImages(stagingFolder, format);

            queueFolder.getParentFile().mkdirs();
            FileUtils.copyPath(stagingFolder, queueFolder, true);
        }
        catch (IOException e)
        {
            _logger.error("can't queue {} in {}: {}", toName, queueName, e);
            if (!move)
                org.apache.commons.io.FileUtils.deleteQuietly(stagingFolder);
            return;
        }

        _logger.debug("queued {}", queueFolder);
        _parentService.continueUpload();
    }

    /**
     * Re-encodes each image in folder that is not in format yet; other files stay as they are.
     */
    protected void compressImages(File folder, Bitmap.CompressFormat format) throws IOException
    {
        String extension = FileUtils.compressFormatToExtension(format);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;  // so each image can be decoded into the previous one's bitmap

        for (File file : FileUtils.getSortedFiles(folder))
        {
            if (file.getName().endsWith(extension) || !isImage(file))
                continue;

            File dest = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + extension);
            FileUtils.compressImage(file, dest, format, options);
        }
    }

    protected static boolean isImage(File file)
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return bounds.outWidth > 0;
    }
}
