package com.veldenia.datalogging;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * Where the queued folders go on Amazon S3: the bucket, the key prefix, each queue's prefix, the
 * Cognito identity pool that grants the upload and the network types uploads may use.
 */
public class UploadInfo
{
    protected String _keyPrefix;
    protected String _bucketName;
    protected String _identityPool;
    protected UploadQueue[] _uploadQueues = new UploadQueue[0];
    protected int[] _requiredConnectivityTypes = new int[0];

    public String getKeyPrefix()
    {
        return _keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix)
    {
        _keyPrefix = keyPrefix;
    }

    public String getBucketName()
    {
        return _bucketName;
    }

    public void setBucketName(String bucketName)
    {
        _bucketName = bucketName;
    }

    public void setIdentityPool(String identityPool)
    {
        _identityPool = identityPool;
    }

    public void setUploadQueues(UploadQueue[] uploadQueues)
    {
        _uploadQueues = uploadQueues;
    }

    /**
     * The key prefix of the named queue, or null for a queue that is not configured.
     */
    public String getUploadQueuePrefix(String queueName)
    {
        for (UploadQueue queue : _uploadQueues)
            if (queue.name.equals(queueName))
                return queue.prefix;
        return null;
    }

    public int[] getRequiredConnectivityTypes()
    {
        return _requiredConnectivityTypes;
    }

    public void setRequiredConnectivityTypes(int[] requiredConnectivityTypes)
    {
        _requiredConnectivityTypes = requiredConnectivityTypes;
    }

    /**
     * Cognito credentials from the identity pool ("region:uuid"). Without a pool the provider
     * refuses to give credentials, so an upload fails before any request is sent.
     */
    public AWSCredentialsProvider getCredentialsProvider(Context context)
    {
        if ((_identityPool == null) || _identityPool.isEmpty())
        {
            return new AWSCredentialsProvider()
            {
                @Override public AWSCredentials getCredentials()
                {
                    throw new AmazonClientException("no Amazon Cognito identity pool configured");
                }

                @Override public void refresh()
                {
                }
            };
        }

        Regions region = Regions.fromName(_identityPool.split(":")[0]);
        return new CognitoCachingCredentialsProvider(context.getApplicationContext(), _identityPool, region);
    }
}
