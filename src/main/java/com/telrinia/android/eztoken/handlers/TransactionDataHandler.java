/*
 * Static pass-throughs to EzTokenSDK that read fields from a transaction QR payload, in two
 * families: pull transactions and offline transactions. The class keeps no state; each method
 * forwards the string unchanged and lets EzException from the SDK propagate to the caller.
 */
package com.telrinia.android.eztoken.handlers;

import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TransactionDataHandler {

    public static String getTxUid(String qrContent) throws EzException {
        // Passes true as the extra argument, as getOfflineTxUid does; the gid and ref readers take
        // no such flag.
        return EzTokenSDK.getTransactionPullUid(qrContent, true);
    }

    public static String getTxGid(String qrContent) throws EzException {
        return EzTokenSDK.getTransactionPullGid(qrContent);
    }

    public static String getTxRef(String qrContent) throws EzException {
        return EzTokenSDK.getTransactionPullRef(qrContent);
    }

    public static String getOfflineTxUid(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionUid(qrContent, true);
    }

    public static String getOfflineTxGid(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionGid(qrContent);
    }

    public static String getOfflineTxRef(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionRef(qrContent);
    }

    /**
     * The SDK's array is returned as is, with no null or length check here.
     */
    public static String[] getTxSnos(String qrContent) throws EzException {
        return EzTokenSDK.getTransactionPullSnos(qrContent);
    }

    /**
     * Each list entry maps a map of strings to another map of strings. The pull variant passes
     * false as the second argument, whereas getOfflineTransactionDetails passes true.
     */
    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getTransactionDetails(String qrContent) throws EzException {
        return EzTokenSDK.getTransactionDetails(qrContent, false);
    }

    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getOfflineTransactionDetails(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTransactionDetails(qrContent, true);
    }

    public static int getTransactionAuthSecurityType(String qrContent) throws EzException {
        return EzTokenSDK.getTxAuthSecurityType(qrContent);
    }

    public static int getOfflineTransactionAuthSecurityType(String qrContent) throws EzException {
        return EzTokenSDK.getOfflineTxAuthSecurityType(qrContent);
    }

    public static int getTransactionType(String qrContent) throws EzException {
        return EzTokenSDK.getTransactionType(qrContent);
    }

}
