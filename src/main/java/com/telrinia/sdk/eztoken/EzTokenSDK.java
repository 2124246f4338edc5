package com.telrinia.sdk.eztoken;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoding.HexCodec;
import com.telrinia.sdk.eztoken.database.EzAccountStore;
import com.telrinia.sdk.eztoken.exception.EzException;
import com.telrinia.sdk.eztoken.log.EzTokenLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The EzToken SDK: it activates soft tokens (gateway QR + actmp reply, offline QR, otpauth:// QR),
 * keeps each account's Device under the user's PIN, gives OTPs, builds the gateway requests for
 * transactions (in the enc{...} envelope of the gateway certificate) and reads the gateway's
 * transaction documents. Account strings handed to the app are sealed with an AES key that is
 * wrapped under the SDK's RSA key pair in AndroidKeyStore. Registered accounts are kept by serial,
 * in memory and in the SDK's account database.
 */
public class EzTokenSDK
{
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String ENVELOPE_IV = "ZGE5NGJlZjQ2MzOW";
    /** PinPolicy settings of every Device: mode 0 keeps a PIN checksum, so a wrong PIN is detected. */
    private static final String PIN_SETTINGS = "mode=0;pinRequired=0";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Context context;
    private static String keyAlias;
    private static final HashMap<String, EzAccount> accounts = new HashMap<>();
    private static HashMap<String, String> pendingActivation;

    private interface DeviceJob
    {
        String run(Device device) throws Exception;
    }

    /**
     * Keeps the context and makes the SDK's RSA key pair under the alias if it is not there yet.
     */
    public static synchronized void init(Context ctx, String alias, int keySize) throws EzException
    {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        keyAlias = alias;
        try
        {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            if (!keyStore.containsAlias(alias))
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
                generator.initialize(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setKeySize(keySize)
                        .build());
                generator.generateKeyPair();
                log(">> SDK key pair made");
            }
        }
        catch (Exception e)
        {
            throw new EzException("SDK key pair: " + e.getMessage());
        }
    }

    public static void setLoggingEnabled(boolean enabled)
    {
        EzTokenLogger.enabled = enabled;
    }

    public static void log(String message)
    {
        if (EzTokenLogger.enabled && context != null)
        {
            EzTokenLogger.getInstance(context).log(message);
        }
    }

    public static String generatePushID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * @return a new serial of 16 random digits
     */
    public static String generateSerialNumber()
    {
        StringBuilder serial = new StringBuilder();
        for (int i = 0; i < 16; i++)
        {
            serial.append(RANDOM.nextInt(10));
        }
        return serial.toString();
    }

    // ---------------------------------------------------------------- activation

    /**
     * Reads an activation QR (Base64 of a JSON object) into the keys the app uses: gid, uid, gnm,
     * gatewayUrl (null when absent), accessControlType, tac and numOfTokens.
     */
    public static HashMap<String, String> getActivationDetails(String qrData) throws EzException
    {
        JSONObject qr = document(qrData, true);
        HashMap<String, String> details = new HashMap<>();
        details.put("gid", required(qr, "gid"));
        details.put("uid", required(qr, "uid"));
        details.put("tac", required(qr, "tac"));
        details.put("gnm", qr.optString("gnm", ""));
        details.put("gatewayUrl", qr.optString("gatewayUrl", null));
        details.put("accessControlType", String.valueOf(qr.optInt("accessControlType", 0)));
        details.put("numOfTokens", String.valueOf(qr.optInt("numOfTokens", 1)));
        return details;
    }

    /**
     * Builds the actmp request for an activation QR and remembers the activation for
     * getActivationTSN.
     */
    public static synchronized String processActivationScan(String pushId, String qrData, InputStream certificate) throws EzException
    {
        HashMap<String, String> details = getActivationDetails(qrData);
        try
        {
            JSONObject request = new JSONObject();
            request.put("uid", details.get("uid"));
            request.put("gid", details.get("gid"));
            request.put("tac", details.get("tac"));
            request.put("did", pushId);
            request.put("numOfTokens", Integer.parseInt(details.get("numOfTokens")));
            KeyStore.PrivateKeyEntry entry = keyEntry(keyAlias);
            request.put("pubKey", Base64.encodeToString(entry.getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP));
            String payload = envelope(request, certificate);
            pendingActivation = details;
            return payload;
        }
        catch (EzException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EzException("activation request: " + e.getMessage());
        }
    }

    public static String getActivationTSN(String response) throws EzException
    {
        return getActivationTSN(response, 1)[0];
    }

    /**
     * Reads the actmp reply, makes and registers the first n of its tokens for the pending
     * activation and gives their serials.
     */
    public static synchronized String[] getActivationTSN(String response, int n) throws EzException
    {
        HashMap<String, String> pending = pendingActivation;
        if (pending == null)
        {
            throw new EzException("no activation in progress");
        }
        try
        {
            JSONObject reply = new JSONObject(response.trim());
            if (reply.optInt("rc", 0) != 0)
            {
                throw new EzException("activation refused, rc " + reply.optInt("rc"));
            }
            JSONArray tokens = reply.getJSONArray("tokens");
            if (tokens.length() < n)
            {
                throw new EzException("activation reply holds " + tokens.length() + " of " + n + " tokens");
            }
            Cipher rsa = rsa(Cipher.DECRYPT_MODE, keyAlias);
            String[] serials = new String[n];
            for (int i = 0; i < n; i++)
            {
                JSONObject token = tokens.getJSONObject(i);
                byte[] seed = rsa.doFinal(Base64.decode(token.getString("seed"), Base64.DEFAULT));
                EzAccount account = newAccount(token.getString("sno"), pending.get("uid"), pending.get("gid"),
                        pending.get("gnm"), pending.get("gatewayUrl"), Integer.parseInt(pending.get("accessControlType")),
                        false, seed, token.optString("type", "totp"), token.optString("algorithm", "SHA1"),
                        token.optInt("digits", 6), token.optInt("period", 30), token.optLong("counter", 0));
                register(account);
                serials[i] = account.serialNumber;
            }
            pendingActivation = null;
            log(">> activated " + n + " token(s)");
            return serials;
        }
        catch (EzException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EzException("activation reply: " + e.getMessage());
        }
    }

    /**
     * Makes an offline token under the serial tsn. Its seed is HMAC-SHA256(tac, "tsn:uid:gid") with
     * the uid in lower case; it is an HOTP-SHA1 token of 6 digits. The registration code that the
     * user gives the bank is its first OTP (counter 0).
     */
    public static synchronized String activateOfflineToken(String tsn, String tac, String gid, String uid, String serviceName, int accessType) throws EzException
    {
        if (tsn == null || tac == null || uid == null)
        {
            throw new EzException("offline activation needs serial, activation code and user id");
        }
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tac.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] seed = mac.doFinal((tsn + ":" + uid.toLowerCase(Locale.ROOT) + ":" + gid).getBytes(StandardCharsets.UTF_8));
            EzAccount account = newAccount(tsn, uid, gid, serviceName, null, accessType, true, seed, "hotp", "SHA1", 6, 30, 0);
            return withDevice(account, null, Device::generateOtp);
        }
        catch (EzException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EzException("offline activation: " + e.getMessage());
        }
    }

    /**
     * Makes a token from an otpauth:// URI (given in Base64, as scanned): totp or hotp, secret in
     * Base32, issuer, digits, period, counter, algorithm SHA1 or SHA256 (totp only). Its user id
     * is the label's account name, its service name the issuer and its group "-1".
     */
    public static synchronized EzAccount activateOATHToken(String qrData) throws EzException
    {
        try
        {
            Uri uri = Uri.parse(new String(Base64.decode(qrData, Base64.DEFAULT), StandardCharsets.UTF_8).trim());
            if (!"otpauth".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null)
            {
                throw new EzException("not an otpauth URI");
            }
            String label = uri.getPath().replaceFirst("^/", "");
            String issuer = uri.getQueryParameter("issuer");
            String name = label;
            int colon = label.indexOf(':');
            if (colon >= 0)
            {
                name = label.substring(colon + 1).trim();
                if (issuer == null)
                {
                    issuer = label.substring(0, colon).trim();
                }
            }
            if (name.length() == 0)
            {
                throw new EzException("otpauth URI without account name");
            }
            String algorithm = uri.getQueryParameter("algorithm");
            return newAccount(generateSerialNumber(), name, "-1", issuer == null ? "" : issuer, null, -1, false,
                    base32(uri.getQueryParameter("secret")), String.valueOf(uri.getHost()), algorithm == null ? "SHA1" : algorithm,
                    intParameter(uri, "digits", 6), intParameter(uri, "period", 30), intParameter(uri, "counter", 0));
        }
        catch (EzException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EzException("otpauth QR: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- accounts

    /**
     * @return the registered account of that serial, sealed under the alias's key
     */
    public static synchronized String getEzTokenAccount(String serial, String alias) throws EzException
    {
        EzAccount account = accounts.get(serial);
        if (account == null && context != null && serial != null)
        {
            String stored = EzAccountStore.getInstance(context).getDevice(serial);
            if (stored != null)
            {
                account = open(stored, keyAlias);
                accounts.put(serial, account);
            }
        }
        if (account == null)
        {
            throw new EzException("no account " + serial);
        }
        return seal(account, alias);
    }

    /**
     * Opens a sealed account string and registers the account by its serial.
     */
    public static synchronized EzAccount loadEncryptedEzTokenAccount(String encrypted, String alias) throws EzException
    {
        EzAccount account = open(encrypted, alias);
        accounts.put(account.serialNumber, account);
        return account;
    }

    public static synchronized void setEzAccount(EzAccount account) throws EzException
    {
        if (account != null)
        {
            register(account);
        }
    }

    /**
     * Puts the account's token under its first PIN.
     *
     * @return the account, sealed under the alias's key
     */
    public static String setEzAccountPIN(EzAccount account, String newPin, String alias) throws EzException
    {
        return changeEzAccountPIN(account, null, newPin, alias);
    }

    /**
     * Moves the account's token from the old PIN (null: the account's default PIN) to the new one.
     *
     * @return the account, sealed under the alias's key
     */
    public static synchronized String changeEzAccountPIN(EzAccount account, String oldPin, String newPin, String alias) throws EzException
    {
        if (account == null || newPin == null)
        {
            throw new EzException("no account or PIN");
        }
        Device device = restore(account, oldPin);
        device.clearKeyMaterial();
        try
        {
            account.device = device.serialize(newPin);
        }
        catch (Exception e)
        {
            throw new EzException("token PIN: " + e.getMessage());
        }
        register(account);
        return seal(account, alias);
    }

    // ---------------------------------------------------------------- OTP and transactions

    public static String getOTP(EzAccount account) throws EzException
    {
        return withDevice(account, null, Device::generateOtp);
    }

    public static String getOTP(EzAccount account, String pin) throws EzException
    {
        return withDevice(account, pin, Device::generateOtp);
    }

    public static String pullTransactionDetails(EzAccount account, String pin, String txRef, InputStream certificate) throws EzException
    {
        return request(account, pin, txRef, -1, null, proofOf(txRef), certificate);
    }

    public static String pullTransactionDetails(EzAccount account, String txRef, InputStream certificate) throws EzException
    {
        return pullTransactionDetails(account, null, txRef, certificate);
    }

    public static String signTransaction(EzAccount account, String pin, String txRef,
            ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form, int status, InputStream certificate) throws EzException
    {
        return signTransactionWithData(account, pin, txRef, form, status, null, certificate);
    }

    public static String signTransaction(EzAccount account, String txRef,
            ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form, int status, InputStream certificate) throws EzException
    {
        return signTransactionWithData(account, null, txRef, form, status, null, certificate);
    }

    public static String signTransactionWithData(EzAccount account, String txRef,
            ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form, int status, String bioHash, InputStream certificate) throws EzException
    {
        return signTransactionWithData(account, null, txRef, form, status, bioHash, certificate);
    }

    /**
     * Builds the secapproval request: status 1 approves, 2 rejects. Its OCRA proof covers
     * "ref|status|label=value|...".
     */
    public static String signTransactionWithData(EzAccount account, String pin, String txRef,
            ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form, int status, String bioHash, InputStream certificate) throws EzException
    {
        ArrayList<String> parts = new ArrayList<>();
        parts.add(txRef);
        parts.add(String.valueOf(status));
        parts.addAll(rows(form));
        return request(account, pin, txRef, status, bioHash, proofOf(TextUtils.join("|", parts)), certificate);
    }

    public static String signOfflineTransaction(EzAccount account, String pin,
            ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form) throws EzException
    {
        return signOfflineTransactionWithData(account, pin, null, form);
    }

    public static String signOfflineTransaction(EzAccount account,
            ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form) throws EzException
    {
        return signOfflineTransactionWithData(account, null, null, form);
    }

    /**
     * @return the OTP for an offline transaction: the OCRA proof over "label=value|..." (and
     *         "|bioHash" when given)
     */
    public static String signOfflineTransactionWithData(EzAccount account, String pin, String bioHash,
            ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form) throws EzException
    {
        ArrayList<String> parts = rows(form);
        if (bioHash != null && bioHash.length() > 0)
        {
            parts.add(bioHash);
        }
        return withDevice(account, pin, proofOf(TextUtils.join("|", parts)));
    }

    public static String getTransactionPullUid(String message, boolean lowerCase) throws EzException
    {
        return lower(required(document(message, false), "uid"), lowerCase);
    }

    public static String getTransactionPullGid(String message) throws EzException
    {
        return required(document(message, false), "gid");
    }

    public static String getTransactionPullRef(String message) throws EzException
    {
        return required(document(message, false), "ref");
    }

    public static String[] getTransactionPullSnos(String message) throws EzException
    {
        JSONArray snos = document(message, false).optJSONArray("sno");
        if (snos == null)
        {
            throw new EzException("no serial numbers in message");
        }
        String[] serials = new String[snos.length()];
        for (int i = 0; i < serials.length; i++)
        {
            serials[i] = snos.optString(i);
        }
        return serials;
    }

    public static String getOfflineTransactionUid(String qrData) throws EzException
    {
        return getOfflineTransactionUid(qrData, false);
    }

    public static String getOfflineTransactionUid(String qrData, boolean lowerCase) throws EzException
    {
        return lower(required(document(qrData, true), "uid"), lowerCase);
    }

    public static String getOfflineTransactionGid(String qrData) throws EzException
    {
        return required(document(qrData, true), "gid");
    }

    public static String getOfflineTransactionRef(String qrData) throws EzException
    {
        return required(document(qrData, true), "ref");
    }

    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getTransactionDetails(String data, boolean qr) throws EzException
    {
        return details(document(data, qr));
    }

    public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getOfflineTransactionDetails(String qrData, boolean qr) throws EzException
    {
        return details(document(qrData, qr));
    }

    /**
     * @return -1/0 none, 1..4 face/voice, 5 fingerprint, 6 PIN
     */
    public static int getTxAuthSecurityType(String data) throws EzException
    {
        return document(data, false).optInt("authType", 0);
    }

    public static int getOfflineTxAuthSecurityType(String qrData) throws EzException
    {
        return document(qrData, true).optInt("authType", 0);
    }

    /**
     * @return 1 login, 2 transaction, -1 unknown (the document or an offline QR)
     */
    public static int getTransactionType(String data) throws EzException
    {
        return document(data, true).optInt("type", -1);
    }

    // ---------------------------------------------------------------- fingerprint

    /**
     * Hears the end of a fingerprint check: 0 recognised, -1 rejected (the check goes on), 1
     * cancelled or stopped by an error, 3 locked out after too many tries.
     */
    public static abstract class AbsFingerprint
    {
        private final Context context;
        private CancellationSignal signal;

        public AbsFingerprint(Context context)
        {
            this.context = context;
        }

        public abstract void fingerprintAuthenticated(int status, String message);
    }

    public static boolean isFingerprintSupported(Context ctx)
    {
        FingerprintManager manager = fingerprintManager(ctx);
        return manager != null && manager.isHardwareDetected();
    }

    public static boolean isFingerprintRegistered(Context ctx)
    {
        FingerprintManager manager = fingerprintManager(ctx);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Starts the sensor, wires the dialog's cancel button (its layout is set if the dialog has none)
     * and shows the dialog.
     */
    public static void doFingerprintAuth(Dialog dialog, int layoutId, int cancelButtonId, final AbsFingerprint callback) throws EzException
    {
        FingerprintManager manager = fingerprintManager(callback.context);
        if (manager == null)
        {
            throw new EzException("no fingerprint sensor");
        }
        if (dialog.findViewById(cancelButtonId) == null)
        {
            dialog.setContentView(layoutId);
        }
        stopFingerprintAuth(callback);
        final CancellationSignal signal = new CancellationSignal();
        callback.signal = signal;
        View cancel = dialog.findViewById(cancelButtonId);
        if (cancel != null)
        {
            cancel.setOnClickListener(v -> {
                stopFingerprintAuth(callback);
                callback.fingerprintAuthenticated(1, "cancelled");
            });
        }
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                if (!signal.isCanceled())
                {
                    callback.fingerprintAuthenticated(0, null);
                }
            }

            @Override
            public void onAuthenticationFailed()
            {
                if (!signal.isCanceled())
                {
                    callback.fingerprintAuthenticated(-1, "not recognised");
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence message)
            {
                if (!signal.isCanceled())
                {
                    boolean lockout = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                            || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
                    callback.fingerprintAuthenticated(lockout ? 3 : 1, String.valueOf(message));
                }
            }
        }, null);
        dialog.show();
    }

    public static void stopFingerprintAuth(AbsFingerprint callback)
    {
        if (callback != null && callback.signal != null)
        {
            callback.signal.cancel();
            callback.signal = null;
        }
    }

    private static FingerprintManager fingerprintManager(Context ctx)
    {
        return ctx == null ? null : (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    // ---------------------------------------------------------------- helpers

    private static EzAccount newAccount(String serial, String uid, String gid, String serviceName, String gatewayURL, int accessType,
            boolean offline, byte[] seed, String type, String algorithm, int digits, int period, long counter) throws Exception
    {
        int tokenMode = "hotp".equalsIgnoreCase(type) ? 0 : "totp".equalsIgnoreCase(type) ? 1 : -1;
        String hash = algorithm.replace("-", "").toUpperCase(Locale.ROOT);
        if (tokenMode < 0 || !(hash.equals("SHA1") || hash.equals("SHA256") && tokenMode == 1) || seed.length > 32)
        {
            throw new EzException("unsupported token: " + type + ", " + algorithm + ", " + seed.length + " byte seed");
        }
        // HMAC pads short keys with zeros, so a padded seed gives the same OTPs; Device keeps 20 or 32 bytes.
        byte[] fitted = new byte[seed.length <= 20 ? 20 : 32];
        System.arraycopy(seed, 0, fitted, 0, seed.length);
        // the Device's initial counter is the HOTP counter, or T0 (0, the Unix epoch) for TOTP
        Device device = Device.create(generateSerialNumber(), fitted, digits, tokenMode == 0 ? counter : 0, period, tokenMode,
                hash.equals("SHA1") ? "SHA1" : "SHA-256");
        EzAccount account = new EzAccount();
        account.serialNumber = serial;
        account.uid = uid;
        account.serviceGID = gid;
        account.serviceName = serviceName;
        account.gatewayURL = gatewayURL;
        // 1..6 is the access control the gateway asks for; anything else leaves it to the app
        account.accessControlType = accessType >= 1 && accessType <= 6 ? accessType : -1;
        account.offlineToken = offline;
        account.timeCreated = System.currentTimeMillis();
        account.device = device.serialize(defaultPin(account));
        return account;
    }

    /** The PIN of an account's Device while the user has set none. */
    private static String defaultPin(EzAccount account)
    {
        return account.serialNumber;
    }

    private static Device restore(EzAccount account, String pin) throws EzException
    {
        Device device = new Device();
        int result;
        try
        {
            result = device.restore(account.device, pin == null ? defaultPin(account) : pin, PIN_SETTINGS);
        }
        catch (IOException e)
        {
            throw new EzException("token data: " + e.getMessage());
        }
        if (result == 1)
        {
            throw new EzException("wrong PIN");
        }
        if (result != 0)
        {
            throw new EzException("token settings");
        }
        return device;
    }

    /**
     * Restores the account's Device with the PIN (null: the default PIN), runs the job, saves the
     * moved Device under the same PIN and registers the account.
     */
    private static synchronized String withDevice(EzAccount account, String pin, DeviceJob job) throws EzException
    {
        if (account == null)
        {
            throw new EzException("no account");
        }
        Device device = restore(account, pin);
        String result;
        try
        {
            result = job.run(device);
            account.device = device.serialize(pin == null ? defaultPin(account) : pin);
        }
        catch (Exception e)
        {
            throw new EzException("token: " + e.getMessage());
        }
        register(account);
        return result;
    }

    /**
     * The proof a gateway can check with the token's seed: OCRA (RFC 6287, the Device's suite) with
     * the question = lower-case hex SHA-256 of the text.
     */
    private static DeviceJob proofOf(String text)
    {
        return device -> {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return device.generateOtpFromParts(new String[] { new String(HexCodec.encode(hash), StandardCharsets.US_ASCII) });
        };
    }

    /** The pull (status -1) or sign request, in the gateway's envelope. */
    private static String request(EzAccount account, String pin, String txRef, int status, String bioHash, DeviceJob proof,
            InputStream certificate) throws EzException
    {
        if (txRef == null)
        {
            throw new EzException("no transaction reference");
        }
        String otp = withDevice(account, pin, proof);
        try
        {
            JSONObject request = new JSONObject();
            request.put("sno", account.serialNumber);
            request.put("uid", account.uid);
            request.put("gid", account.serviceGID);
            request.put("ref", txRef);
            if (status >= 0)
            {
                request.put("status", status);
            }
            if (bioHash != null && bioHash.length() > 0)
            {
                request.put("bio", bioHash);
            }
            request.put("otp", otp);
            return envelope(request, certificate);
        }
        catch (EzException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EzException("transaction request: " + e.getMessage());
        }
    }

    private static ArrayList<String> rows(ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> form)
    {
        ArrayList<String> rows = new ArrayList<>();
        if (form != null)
        {
            for (LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> transaction : form)
            {
                for (LinkedHashMap<String, String> values : transaction.values())
                {
                    for (Map.Entry<String, String> row : values.entrySet())
                    {
                        rows.add(row.getKey() + "=" + row.getValue());
                    }
                }
            }
        }
        return rows;
    }

    /**
     * One entry per transaction of "details": the key {"tx": number}, the value its label → value
     * rows in document order.
     */
    private static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details(JSONObject document) throws EzException
    {
        JSONArray transactions = document.optJSONArray("details");
        if (transactions == null)
        {
            throw new EzException("no transaction details");
        }
        ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details = new ArrayList<>();
        for (int i = 0; i < transactions.length(); i++)
        {
            JSONObject transaction = transactions.optJSONObject(i);
            if (transaction == null)
            {
                throw new EzException("bad transaction " + (i + 1));
            }
            LinkedHashMap<String, String> key = new LinkedHashMap<>();
            key.put("tx", String.valueOf(i + 1));
            LinkedHashMap<String, String> rows = new LinkedHashMap<>();
            for (Iterator<String> labels = transaction.keys(); labels.hasNext();)
            {
                String label = labels.next();
                rows.put(label, transaction.optString(label));
            }
            LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> entry = new LinkedHashMap<>();
            entry.put(key, rows);
            details.add(entry);
        }
        return details;
    }

    /**
     * Parses a JSON object; QR text (qr true) may be its Base64.
     */
    private static JSONObject document(String text, boolean qr) throws EzException
    {
        if (text == null)
        {
            throw new EzException("no data");
        }
        try
        {
            String json = text.trim();
            if (qr && !json.startsWith("{"))
            {
                json = new String(Base64.decode(json, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            }
            return new JSONObject(json);
        }
        catch (Exception e)
        {
            throw new EzException("unreadable data: " + e.getMessage());
        }
    }

    private static String required(JSONObject json, String key) throws EzException
    {
        String value = json.optString(key, "");
        if (value.length() == 0)
        {
            throw new EzException("missing " + key);
        }
        return value;
    }

    private static String lower(String value, boolean lowerCase)
    {
        return lowerCase ? value.toLowerCase(Locale.ROOT) : value;
    }

    private static int intParameter(Uri uri, String name, int fallback)
    {
        String value = uri.getQueryParameter(name);
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    private static byte[] base32(String text) throws EzException
    {
        if (text == null)
        {
            throw new EzException("otpauth URI without secret");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray())
        {
            if (c == '=' || c == ' ' || c == '-')
            {
                continue;
            }
            int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (value < 0)
            {
                throw new EzException("secret is not Base32");
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8)
            {
                bits -= 8;
                out.write(buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        if (out.size() == 0)
        {
            throw new EzException("empty secret");
        }
        return out.toByteArray();
    }

    /** Registers the account by serial, in memory and (sealed) in the SDK's account database. */
    private static synchronized void register(EzAccount account) throws EzException
    {
        accounts.put(account.serialNumber, account);
        if (context != null)
        {
            String sealed = seal(account, keyAlias);
            EzAccountStore store = EzAccountStore.getInstance(context);
            String gid = account.serviceGID == null ? "" : account.serviceGID;
            if (store.getDevice(account.serialNumber) == null)
            {
                store.addEzAccount(sealed, account.serialNumber, account.serialNumber, gid);
            }
            else
            {
                store.updateEzAccount(account.serialNumber, sealed);
            }
        }
    }

    /**
     * Base64 of: 2-byte length, the random AES-256 key wrapped (RSA-OAEP) under the alias's public
     * key, 12-byte IV, AES-GCM of the account's JSON.
     */
    private static String seal(EzAccount account, String alias) throws EzException
    {
        try
        {
            byte[] key = new byte[32];
            byte[] iv = new byte[12];
            RANDOM.nextBytes(key);
            RANDOM.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] body = aes.doFinal(account.toJson().toString().getBytes(StandardCharsets.UTF_8));
            byte[] wrapped = rsa(Cipher.ENCRYPT_MODE, alias).doFinal(key);
            ByteBuffer sealed = ByteBuffer.allocate(2 + wrapped.length + iv.length + body.length);
            sealed.putShort((short) wrapped.length).put(wrapped).put(iv).put(body);
            return Base64.encodeToString(sealed.array(), Base64.NO_WRAP);
        }
        catch (EzException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EzException("account sealing: " + e.getMessage());
        }
    }

    private static EzAccount open(String sealedAccount, String alias) throws EzException
    {
        if (sealedAccount == null)
        {
            throw new EzException("no account data");
        }
        try
        {
            ByteBuffer sealed = ByteBuffer.wrap(Base64.decode(sealedAccount, Base64.DEFAULT));
            byte[] wrapped = new byte[sealed.getShort() & 0xffff];
            byte[] iv = new byte[12];
            sealed.get(wrapped).get(iv);
            byte[] body = new byte[sealed.remaining()];
            sealed.get(body);
            byte[] key = rsa(Cipher.DECRYPT_MODE, alias).doFinal(wrapped);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return EzAccount.fromJson(new JSONObject(new String(aes.doFinal(body), StandardCharsets.UTF_8)));
        }
        catch (EzException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new EzException("account data: " + e.getMessage());
        }
    }

    private static KeyStore.PrivateKeyEntry keyEntry(String alias) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        KeyStore.Entry entry = alias == null ? null : keyStore.getEntry(alias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry))
        {
            throw new EzException("no SDK key pair under " + alias);
        }
        return (KeyStore.PrivateKeyEntry) entry;
    }

    /** RSA-OAEP (SHA-256, MGF1 SHA-1) with the public (encrypt) or private (decrypt) key of the alias. */
    private static Cipher rsa(int mode, String alias) throws Exception
    {
        KeyStore.PrivateKeyEntry entry = keyEntry(alias);
        Cipher cipher = Cipher.getInstance(RSA_OAEP);
        cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? entry.getCertificate().getPublicKey() : entry.getPrivateKey(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return cipher;
    }

    /**
     * The gateway envelope: enc{Base64(AES-CBC(json)),Base64(RSA-PKCS1(key))} with a key of 32
     * random hex characters (their ASCII bytes), the fixed IV, and the certificate's public key.
     */
    private static String envelope(JSONObject payload, InputStream certificate) throws EzException
    {
        if (certificate == null)
        {
            throw new EzException("no gateway certificate");
        }
        try
        {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(certificate);
            byte[] raw = new byte[16];
            RANDOM.nextBytes(raw);
            byte[] key = HexCodec.encode(raw);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(ENVELOPE_IV.getBytes(StandardCharsets.US_ASCII)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            return "enc{" + Base64.encodeToString(aes.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)
                    + "," + Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP) + "}";
        }
        catch (Exception e)
        {
            throw new EzException("gateway envelope: " + e.getMessage());
        }
        finally
        {
            try
            {
                certificate.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
