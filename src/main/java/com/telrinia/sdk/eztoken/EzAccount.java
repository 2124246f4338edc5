package com.telrinia.sdk.eztoken;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One token account: who it belongs to (user id, service group and name, gateway), how it is
 * guarded (access control type, bio hash) and its soft-token Device, serialized and protected by
 * the user's PIN (or the account's default PIN while no PIN is set). EzTokenSDK makes, stores and
 * restores it; the app reads it through the getters.
 */
public class EzAccount
{
    String serialNumber;
    String uid;
    String serviceGID;
    String serviceName;
    String gatewayURL;
    long timeCreated = -1;
    String tokenBioHash;
    boolean offlineToken;
    int accessControlType = -1;
    byte[] device;

    EzAccount()
    {
    }

    public String getAccountSerialNumber()
    {
        return serialNumber;
    }

    /**
     * The user id in lower case, as the app keys its accounts by it.
     */
    public String getUID()
    {
        return uid == null ? null : uid.toLowerCase(Locale.ROOT);
    }

    public String getServiceGID()
    {
        return serviceGID;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getGatewayURL()
    {
        return gatewayURL;
    }

    public void setGatewayURL(String gatewayURL)
    {
        this.gatewayURL = gatewayURL;
    }

    /**
     * @return the creation time in ms, or -1 when unknown
     */
    public long getTimeCreated()
    {
        return timeCreated;
    }

    public String getTokenBioHash()
    {
        return tokenBioHash;
    }

    public void setTokenBioHash(String tokenBioHash)
    {
        this.tokenBioHash = tokenBioHash;
    }

    public boolean isOfflineToken()
    {
        return offlineToken;
    }

    /**
     * @return -1 for the app-wide setting, 0 for none, 1..4 face/voice, 5 fingerprint, 6 PIN
     */
    public int getAccessControlType()
    {
        return accessControlType;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("sn", serialNumber);
        json.put("uid", uid);
        json.put("gid", serviceGID);
        json.put("gnm", serviceName);
        json.put("gw", gatewayURL);
        json.put("created", timeCreated);
        json.put("bio", tokenBioHash);
        json.put("offline", offlineToken);
        json.put("acc", accessControlType);
        json.put("device", Base64.encodeToString(device, Base64.NO_WRAP));
        return json;
    }

    static EzAccount fromJson(JSONObject json) throws JSONException
    {
        EzAccount account = new EzAccount();
        account.serialNumber = json.getString("sn");
        account.uid = json.optString("uid", null);
        account.serviceGID = json.optString("gid", null);
        account.serviceName = json.optString("gnm", null);
        account.gatewayURL = json.optString("gw", null);
        account.timeCreated = json.optLong("created", -1);
        account.tokenBioHash = json.optString("bio", null);
        account.offlineToken = json.optBoolean("offline", false);
        account.accessControlType = json.optInt("acc", -1);
        account.device = Base64.decode(json.getString("device"), Base64.DEFAULT);
        return account;
    }
}
