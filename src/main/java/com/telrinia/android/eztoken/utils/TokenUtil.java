/*
 * Wraps EzTokenSDK calls for token activation, OTP generation and transaction signing, and pairs
 * them with account records kept by EzAccountManager. The activation methods pass QR data straight
 * to the SDK, adding the push ID and the bundled certificate stream where needed. The OTP, pull
 * and signing methods share one sequence: fetch the stored record, split it on "::" into a serial
 * number and an encrypted account, and decrypt the account with a PIN. If the decrypted serial
 * differs from the stored one they return null; otherwise they call the SDK and write the SDK's
 * re-encrypted account back to storage. A single shared instance is reached through getInstance.
 */
package com.telrinia.android.eztoken.utils;

import android.content.Context;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.manager.AppDataManager;
import com.telrinia.android.eztoken.manager.EzAccountManager;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TokenUtil {

    private TokenUtil() {
    }

    /**
     * Returns the one instance held by the enum inside the holder class; the JVM creates it once,
     * when the enum is first touched, with no explicit locking. The Context argument is not used.
     */
    public static TokenUtil getInstance(Context ctx) {
        return SingletonClass.InnerEnum.INSTANCE.getInstance();
    }

    private static class SingletonClass {
        private enum InnerEnum{
            INSTANCE;
            private final TokenUtil instance = new TokenUtil();
            public TokenUtil getInstance(){
                return instance;
            }
        }
    }

    public HashMap<String, String> getActivationDetails(String qrData) throws EzException {
        return EzTokenSDK.getActivationDetails(qrData);
    }

    public String processActivationQRCode(Context ctx, String qrData) throws EzException {
        // Combines the push ID from AppDataManager with the certificate stream; if the asset
        // cannot be opened, the SDK receives null for the stream.
        return EzTokenSDK.processActivationScan(AppDataManager.getInstance(ctx).getPushID(), qrData, getCertInputStream(ctx));
    }

    public String activateOfflineToken(String qrData, String userName, String pin, String cardNumber, String cvv, int cardType) throws EzException {
        return EzTokenSDK.activateOfflineToken(qrData, userName, pin, cardNumber, cvv, cardType);
    }

    /**
     * Opens the bundled asset ezm.cer, opening a fresh stream on each call; an IOException is
     * swallowed and null is returned instead.
     */
    private InputStream getCertInputStream(Context ctx){
        InputStream is = null;
        try {
            is = ctx.getAssets().open("ezm.cer");
        } catch (IOException e) {
        }
        return is;
    }

    public String getActivationSN(String qrData) throws EzException {
        return EzTokenSDK.getActivationTSN(qrData);
    }

    public String[] getActivationSN(String qrData, int offlinePasscodeCount) throws EzException {
        return EzTokenSDK.getActivationTSN(qrData, offlinePasscodeCount);
    }

    public String getActivatedEzAccount(String qrData, String pin) throws EzException {
        return EzTokenSDK.getEzTokenAccount(qrData, pin);
    }

    public EzAccount loadEzAccount(String encryptedEzAccount, String pin) throws Exception{
        EzAccount ezAccount = null;
        EzTokenApplication.printLog(">> loadEzAccount " + encryptedEzAccount);
        // Stored records take the form serial::encrypted. For example, "SN1::ABCD" splits into
        // ["SN1","ABCD"] and only "ABCD" is decrypted, while input with no "::" is decrypted
        // whole. If the encrypted part itself contained "::", only the piece between the first and
        // second separators would be used.
        String[] splitData = encryptedEzAccount.split("::");
        if(splitData.length > 1){
            ezAccount =  EzTokenSDK.loadEncryptedEzTokenAccount(splitData[1], pin);
        }else{
            ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encryptedEzAccount, pin);
        }
        return ezAccount;
    }

    public String generateOTP(Context ctx, String encryptedEzAccount, String sn, String pin) throws Exception{
        String otp = null;
        //retrieve the ezAccount from preference
        String storedPref = EzAccountManager.getInstance(ctx).fetchEzAccount(encryptedEzAccount);
        // Index 0 is the stored serial number, compared below with the decrypted account;
        // loadEzAccount re-splits the full record on its own.
        String[] splitData = storedPref.split("::");
        //load ezAccount using the pin.
        EzAccount ezAccount = loadEzAccount(storedPref, pin);
        //check if SN matches.
        String serialNumber = ezAccount.getAccountSerialNumber();
        // A serial mismatch means the record does not belong to the decrypted account, so null is
        // returned and nothing is written back.
        if(!serialNumber.equals(splitData[0])){
            return otp;
        }
        //generate OTP
        if(sn != null){
            // The sn overload is chosen only when sn is non-null.
            otp = EzTokenSDK.getOTP(ezAccount, sn);
        }else{
            otp = EzTokenSDK.getOTP(ezAccount);
        }

        //if OTP is not null, update ezTokenAccount to preference
        if(otp != null){
            // Re-exports the account by serial number and PIN so storage holds the SDK's current
            // encrypted form. The record is keyed by the encryptedEzAccount argument, not by
            // getAccountPrefKey as in the methods below.
            String encryptedEzTokenAccount = EzTokenSDK.getEzTokenAccount(serialNumber, pin);
            EzAccountManager.getInstance(ctx).updateEzAccount(encryptedEzAccount, serialNumber, encryptedEzTokenAccount);
        }
        return otp;
    }

    public String getPullTxPayload(Context ctx, String encryptedEzAccount, String newPin, String[] subSN, String preSNSeq, String nxtSNSeq, String oldPin) throws Exception {
        String payload = null;
        //retrieve the ezAccount from preference
        String storedPref = (subSN == null) ? EzAccountManager.getInstance(ctx).fetchEzAccount(encryptedEzAccount, newPin) : EzAccountManager.getInstance(ctx).fetchEzAccount(encryptedEzAccount, newPin, subSN);
        // The record is looked up with newPin, plus subSN when it is given. It must contain "::",
        // otherwise splitData[1] throws ArrayIndexOutOfBoundsException.
        String[] splitData = storedPref.split("::");
        //load ezAccount using oldPin.
        EzAccount ezAccount = loadEzAccount(splitData[1], oldPin);
        //retrieve the preference key.
        String keyPref = EzAccountManager.getInstance(ctx).getAccountPrefKey(ezAccount);
        //check if SN matches.
        String serialNumber = ezAccount.getAccountSerialNumber();
        if(!serialNumber.equals(splitData[0])){
            return payload;
        }
        //generate Payload
        if(nxtSNSeq != null){
            // Both sequence values go to the SDK when nxtSNSeq is present; otherwise only preSNSeq
            // is sent.
            payload = EzTokenSDK.pullTransactionDetails(ezAccount, nxtSNSeq, preSNSeq, getCertInputStream(ctx));
        } else{
            payload = EzTokenSDK.pullTransactionDetails(ezAccount, preSNSeq, getCertInputStream(ctx));
        }
        //save new ezAccount & if Payload is not null, update the entry to preference
        String encryptedEzTokenAccount = EzTokenSDK.getEzTokenAccount(serialNumber, oldPin);
        // The account is re-exported with oldPin whatever the outcome, but it is written back
        // under keyPref only when a payload came back.
        if(payload != null){
            EzAccountManager.getInstance(ctx).updateEzAccount(keyPref, serialNumber, encryptedEzTokenAccount);
        }
        return payload;
    }

    public String getSignTxDataPayload(Context ctx, String encryptedEzAccount, String newPin, String txSigningSN, String preSNSeq, String nxtSNSeq, String oldPin, ArrayList<LinkedHashMap<LinkedHashMap<String, String>,LinkedHashMap<String, String>>> formData, String txSigData, int sigType) throws Exception {
        String signTxPayload = null;
        //retrieve the ezAccount from preference
        String storedPref = (txSigningSN == null || txSigningSN.length() == 0) ? EzAccountManager.getInstance(ctx).fetchEzAccount(encryptedEzAccount, newPin) : EzAccountManager.getInstance(ctx).fetchEzAccount(encryptedEzAccount, newPin, txSigningSN);
        // An empty txSigningSN counts as absent, so the lookup falls back to the fetch that uses
        // newPin alone.
        String[] splitData = storedPref.split("::");
        //load ezAccount using oldPin.
        EzAccount ezAccount = loadEzAccount(splitData[1], oldPin);
        //retrieve the preference key.
        String keyPref = EzAccountManager.getInstance(ctx).getAccountPrefKey(ezAccount);
        //check if SN matches.
        String serialNumber = ezAccount.getAccountSerialNumber();
        if(!serialNumber.equals(splitData[0])){
            return signTxPayload;
        }

        //generate signTxPayload
        if(nxtSNSeq != null){
            // There are four SDK paths: nxtSNSeq decides whether both sequence values are sent,
            // and a non-empty txSigData selects the WithData variant, which also carries it.
            EzTokenApplication.printLog(">> using pin");
            if(txSigData != null && txSigData.length() != 0){
                EzTokenApplication.printLog(">> using txSigData " + txSigData);
                signTxPayload = EzTokenSDK.signTransactionWithData(ezAccount, nxtSNSeq, preSNSeq, formData, sigType, txSigData, getCertInputStream(ctx));
            } else {
                signTxPayload = EzTokenSDK.signTransaction(ezAccount, nxtSNSeq, preSNSeq, formData, sigType, getCertInputStream(ctx));
            }
        } else{
            EzTokenApplication.printLog(">> not using pin");
            if(txSigData != null && txSigData.length() != 0){
                EzTokenApplication.printLog(">> using txSigData " + txSigData);
                signTxPayload = EzTokenSDK.signTransactionWithData(ezAccount, preSNSeq, formData, sigType, txSigData, getCertInputStream(ctx));
            } else {
                signTxPayload = EzTokenSDK.signTransaction(ezAccount, preSNSeq, formData, sigType, getCertInputStream(ctx));
            }
        }
        //save new ezAccount & if Payload is not null, update the entry to preference
        EzTokenApplication.printLog(">> signTxPayload " + signTxPayload);
        EzTokenApplication.printLog(">> sn " + serialNumber);
        // Unlike getPullTxPayload, the re-export happens only after a non-null payload, and
        // storage is updated only if the re-export itself is non-null.
        if(signTxPayload != null){
            String encryptedEzTokenAccount = EzTokenSDK.getEzTokenAccount(serialNumber, oldPin);
            if(encryptedEzTokenAccount != null){
                EzAccountManager.getInstance(ctx).updateEzAccount(keyPref, serialNumber, encryptedEzTokenAccount);
            }
        }
        return signTxPayload;
    }

    public String getOfflineTxOTP(Context ctx, String encryptedEzAccount, String newPin, String txData, String oldPin, ArrayList<LinkedHashMap<LinkedHashMap<String, String>,LinkedHashMap<String, String>>> formData, String txSigData) throws Exception {
        String otp = null;

        // Uses the transaction-signing record lookup, which has the same serial::encrypted layout
        // and throws the same ArrayIndexOutOfBoundsException when "::" is absent.
        String storedPref = EzAccountManager.getInstance(ctx).fetchTxSigningEzAccount(encryptedEzAccount, newPin);
        String[] splitData = storedPref.split("::");
        //load ezAccount using the pin.
        EzAccount ezAccount = loadEzAccount(splitData[1], oldPin);
        //retrieve the preference key.
        String keyPref = EzAccountManager.getInstance(ctx).getAccountPrefKey(ezAccount);
        //check if SN matches.
        String serialNumber = ezAccount.getAccountSerialNumber();
        if(!serialNumber.equals(splitData[0])){
            return otp;
        }

        //generate OTP
        if(txData != null) {
            // There are four offline variants: txData present or not, crossed with whether
            // txSigData is non-empty. When txData is null, a non-empty txSigData goes through the
            // same three-argument overload, in the position txData takes in the branch above.
            EzTokenApplication.printLog(">> pin is not null...");
            if (txSigData != null && txSigData.length() != 0) {
                otp = EzTokenSDK.signOfflineTransactionWithData(ezAccount, txData, txSigData, formData);
            } else {
                otp = EzTokenSDK.signOfflineTransaction(ezAccount, txData, formData);
            }
        } else {
            EzTokenApplication.printLog(">> pin is null...");
            if (txSigData != null && txSigData.length() != 0) {
                otp = EzTokenSDK.signOfflineTransaction(ezAccount, txSigData, formData);
            } else {
                otp = EzTokenSDK.signOfflineTransaction(ezAccount, formData);
            }
        }

        //save new ezAccount & if OTP is not null, update the entry to preference
        String encryptedEzTokenAccount = EzTokenSDK.getEzTokenAccount(serialNumber, oldPin);
        // As in getPullTxPayload, the re-export runs every time, but storage changes only for a
        // non-null OTP.
        if(otp != null){
            EzAccountManager.getInstance(ctx).updateEzAccount(keyPref, serialNumber, encryptedEzTokenAccount);
        }
        return otp;
    }

    /**
     * Fetches the record by its encrypted-account key and decrypts it with pin; unlike the OTP and
     * signing methods, it makes no serial check.
     */
    public EzAccount getEzAccount(Context ctx, String encryptedEzAccount, String pin) throws Exception {
        //retrieve the ezAccount from preference
        String storedPref = EzAccountManager.getInstance(ctx).fetchEzAccount(encryptedEzAccount);
        EzTokenApplication.printLog(">> getEzAccount retrieved [" + storedPref + "]");
        return loadEzAccount(storedPref, pin);
    }
}
