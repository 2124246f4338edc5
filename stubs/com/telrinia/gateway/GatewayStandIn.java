/*
 * Stand-in for the token gateway server (the bank's EzToken gateway, which cannot be reached from
 * here): a small HTTP server on 127.0.0.1 that does the gateway's work for what the app calls when
 * it adds a token. It issues activation QR texts (which carry its own URL as gatewayUrl); actmp
 * opens the enc{...} envelope with the private key of src/main/assets/ezm.cer, checks the
 * activation code and issues serials and TOTP seeds; regPushAppDevOpen records the device's push
 * token. secsavetkbinddata is not served: its payload is encrypted to the certificate fixed in
 * EzBioSDK, whose key nobody here holds, and no run reaches it while the engine's licence is expired.
 *
 * Transactions, as the bank asks its users to approve them: createTransaction queues the push
 * message for the push token of the device that activated the user's tokens (the host delivers
 * it, as Google's push service would); secpulldetail answers with the transaction document;
 * secapproval checks the OCRA proof against the seed issued at actmp and records the answer. An
 * offline-transaction QR text is checked by the OTP the user reads from the app.
 */
package com.telrinia.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class GatewayStandIn {

    /** PKCS#8 of the private key whose certificate the app ships as assets/ezm.cer. */
    private static final String PRIVATE_KEY = ""
            + "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDNIoFrvRr6DaL9L6E1kgju+3DcF582lSULGTNO6rlSw4BlCTlX"
            + "6fxCaJVMIWsCdIcI/TcE1rW3ZhEswXIy8cLRT/4DVQiwsMQd/e0jWjF/ue7nSq+928icjdesUUB3cahUTOGKw/VKJU6Tlq+FHncg"
            + "tYo3QY1XF90RYHogmy0tnRds/nzIKHLCSYRjT+APU12T6xOKLF1/W/cx8ddPox4TgHpVv825Rz2u7lgq95Ih/MieEcKcoh8ppzPE"
            + "I+pGffZPeJbYStvtHjgut2yM9KTMLt2fVejuFLOjwVK974X+4w1nK1VEfvxBsrWyEjJCur8EkT0uxAmY3m/Nj+m9IL0FAgMBAAEC"
            + "ggEARwPLCiFNVYOjCUOT65fCv/kL+SW0WJEJYe43dPqNbbmAmXm4AFdgnRzXkqN/CDqPBO2kPmiWQAd1qqjNgBVx/ERVC5JEj+ah"
            + "/kAJ+FMhD7auniOc831C1e/E2kLGrpMKUyTKb9+m6yQ/L5ja6prBYvF2B+sJozz/qyRbIy6VVVSN/k1f28RxHip3GsW7mwwLQodk"
            + "iQQ/Ww0ClN1ZvR8nEltNnvg7ot8KKj0Hvc/wIwsWIaHFGlIfqXVyEhqQof+RGNNrCvkGC+yCib5I5Uij0VqU1X0WYki6AJZbg0bf"
            + "kUTm8jq8Y6feWRCTRsdMu20PeT8MEdX9hOd6Tt117hYXgQKBgQDyPL7ff+YRK+Pu/FkTulwB/iv9li1c4JoOgnips1Acp7wazubQ"
            + "/CiQy5M52MgAgmcFKrO/MfD8iKzRROXmV9CHDkcJxqQdLalL0sXs43yq61M0X3IY6C/aerMufqHYwY7fWSDmjmU4Lmkuv9umwgC3"
            + "s0RqEQDuvnXO6u5bv+uqmwKBgQDYyh4OMdMGkWRCqFqQBiqPDcXdzUMmimXcv7jsUamdkUqxMZGOTlSwZOZKEaXX0XeCrN56nVdL"
            + "10MCulDCnfnEMUFlAhRRpfjplJ9TNbpPhSnxpMmuc08LmvgpA1ar4knL8X9BPAKifDDVweQAGStIPUb8z2Li8dJucbVcB+dg3wKB"
            + "gQC7w0g0V6AOaVXpVeL5/rb4uHqCuph46IOhgZJj/+C2BXIx2XRiQ0JyUcnRye3lLy8JezsOlXh1Vr+WCnClZiX1uaRouHdXQqB6"
            + "bGsMnpxwo62/58e59Ke7Eua2wGNVb1r+VsjAzVk5/gd7vC1XCgOiYKtEB+AQLsOEWufdaFsUxwKBgGHDzIgUOhmFKdTRvX2j+j9n"
            + "M6tSLQ1NbqB9qbSRI0/WvPtp4j1t381ow1311XedlCrPMMnU+RBPtH2fblpGCeRLXjViGa20jqswBiXtXecMo5zA9t8AS05thaph"
            + "Qg3jz+n0L7JIkNub7B4KAXt13koGsGPEVtEHwyFhkCs/uT27AoGAWABFit/13Z3xh4qdl2KDX/Zhk3/3oSeWvgd0uDitghCV3XFA"
            + "rfll3lnoJzPVmEu4HRL4W2AcenGxhKMzzZAmCf7w/CBc+sqFW86LtkRYjFpz5dtGpUTvTroqSC+IAUW55L23QiywtgVXy334PEdz"
            + "5lr65d1Qr0W2jIFfh3219Ks=";
    private static final String ENVELOPE_IV = "ZGE5NGJlZjQ2MzOW";
    private static final int DIGITS = 6;
    private static final int PERIOD = 30;

    private final HttpServer server;
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();
    /** Activation codes issued and not used yet, by "uid:gid" (uid in lower case). */
    private final Map<String, String> activationCodes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> seeds = new ConcurrentHashMap<>();
    private final Map<String, List<String>> serialsByUser = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** The device (app push id) that activated each user, by "uid:gid" (uid in lower case). */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<String, Queue<String>> pushQueues = new ConcurrentHashMap<>();

    private GatewayStandIn() throws IOException, GeneralSecurityException {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/ezwsrest/rest/engine/softtk/m/actmp", this::actmp);
        server.createContext("/ezcommsgr-app/rest/engine/push/amazon/regPushAppDevOpen", this::regPushAppDevOpen);
        server.createContext("/ezwsrest/rest/engine/auth/tx/secpulldetail", this::secpulldetail);
        server.createContext("/ezwsrest/rest/engine/auth/tx/secapproval", this::secapproval);
        server.start();
    }

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static GatewayStandIn start() throws IOException, GeneralSecurityException {
        return new GatewayStandIn();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An activation QR text for a user: Base64 of the JSON the token SDK reads. Its activation code
     * replaces any earlier one of the same user and group.
     */
    public String activationQr(String uid, String gid, String serviceName, int accessControlType, int numOfTokens) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(random.nextInt(10));
        activationCodes.put(uid.toLowerCase(Locale.ROOT) + ":" + gid, code.toString());
        try {
            JSONObject qr = new JSONObject().put("uid", uid).put("gid", gid).put("gnm", serviceName)
                    .put("gatewayUrl", url()).put("accessControlType", accessControlType)
                    .put("tac", code.toString()).put("numOfTokens", numOfTokens);
            return Base64.getEncoder().encodeToString(qr.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The serials issued to a user, oldest first. */
    public List<String> serials(String uid) {
        List<String> serials = serialsByUser.get(uid.toLowerCase(Locale.ROOT));
        return serials == null ? new ArrayList<String>() : new ArrayList<>(serials);
    }

    /** The OTP the token of that serial shows at that time (RFC 6238, HMAC-SHA1). */
    public String otp(String serial, long timeMillis) throws GeneralSecurityException {
        return hotp(seeds.get(serial), ByteBuffer.allocate(8).putLong(timeMillis / 1000 / PERIOD).array());
    }

    /** HOTP (RFC 4226) of a message: HMAC-SHA1 with the seed, dynamically truncated to 6 digits. */
    private static String hotp(byte[] seed, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed, "HmacSHA1"));
        byte[] hash = mac.doFinal(message);
        int offset = hash[hash.length - 1] & 0xf;
        int value = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
        return String.format("%06d", value);
    }

    /** The push token registered for the app's push id, or null. */
    public String pushToken(String appPushId) {
        return pushTokens.get(appPushId);
    }

    /**
     * Checks the activation code of the request and issues the tokens: each seed is encrypted with
     * RSA-OAEP (SHA-256, MGF1 SHA-1) to the public key the device sent. A wrong or used code gets
     * rc -1.
     */
    private void actmp(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(openEnvelope(formData(exchange)));
            String user = request.getString("uid").toLowerCase(Locale.ROOT) + ":" + request.getString("gid");
            if (!request.getString("tac").equals(activationCodes.get(user))) {
                reply(exchange, 200, "{\"rc\":-1}");
                return;
            }
            activationCodes.remove(user);
            devices.put(user, request.getString("did"));
            PublicKey devicePublicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(request.getString("pubKey"))));
            Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            oaep.init(Cipher.ENCRYPT_MODE, devicePublicKey,
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            JSONArray tokens = new JSONArray();
            for (int i = 0; i < request.optInt("numOfTokens", 1); i++) {
                StringBuilder serial = new StringBuilder();
                for (int d = 0; d < 16; d++) serial.append(random.nextInt(10));
                byte[] seed = new byte[20];
                random.nextBytes(seed);
                seeds.put(serial.toString(), seed);
                serialsByUser.computeIfAbsent(request.getString("uid").toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(serial.toString());
                tokens.put(new JSONObject().put("sno", serial.toString())
                        .put("seed", Base64.getEncoder().encodeToString(oaep.doFinal(seed)))
                        .put("type", "totp").put("algorithm", "SHA1").put("digits", DIGITS).put("period", PERIOD));
            }
            reply(exchange, 200, new JSONObject().put("rc", 0).put("tokens", tokens).toString());
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            reply(exchange, 400, "{\"rc\":-2}");
        }
    }

    private void regPushAppDevOpen(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
            pushTokens.put(request.getString("appPushId"), request.getString("deviceToken"));
            reply(exchange, 200, "{\"code\":\"SUCCESS_OK\"}");
        } catch (JSONException e) {
            reply(exchange, 400, "{\"code\":\"BAD_REQUEST\"}");
        }
    }

    /**
     * enc{Base64(AES-CBC(json)),Base64(RSA-PKCS1(key))}: the AES key is the ASCII of 32 hex
     * characters, the IV fixed.
     */
    private String openEnvelope(String payload) throws GeneralSecurityException {
        if (!payload.startsWith("enc{") || !payload.endsWith("}") || payload.indexOf(',') < 0) {
            throw new IllegalArgumentException("not an enc{...} envelope");
        }
        String[] parts = payload.substring(4, payload.length() - 1).split(",");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] key = rsa.doFinal(Base64.getMimeDecoder().decode(parts[1]));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(ENVELOPE_IV.getBytes(StandardCharsets.US_ASCII)));
        return new String(aes.doFinal(Base64.getMimeDecoder().decode(parts[0])), StandardCharsets.UTF_8);
    }

    /** The app posts data=... form fields, long payloads split over several; they are joined. */
    private static String formData(HttpExchange exchange) throws IOException {
        StringBuilder data = new StringBuilder();
        for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("data=")) data.append(URLDecoder.decode(pair.substring(5), "UTF-8").trim());
        }
        return data.toString();
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- transactions

    private static final int OCRA_QUESTION_BYTES = 128;
    /** Time steps a proof may lag behind (or run one ahead of) the gateway's clock. */
    private static final int PROOF_WINDOW = 2;

    /** A login (type 1) or transaction (type 2) a user is asked to approve. */
    private static class Transaction {
        final String uid;
        final String gid;
        final int type;
        final int authType;
        final List<Map<String, String>> details;
        final boolean offline;
        /** 0 open, 1 approved, 2 rejected. */
        volatile int status;

        Transaction(String uid, String gid, int type, int authType, List<Map<String, String>> details, boolean offline) {
            this.uid = uid;
            this.gid = gid;
            this.type = type;
            this.authType = authType;
            this.details = details;
            this.offline = offline;
        }
    }

    /**
     * Asks a user to approve a login (type 1) or a transaction (type 2) of these details (label to
     * value, one map per transaction), with the verification authType (0 none or the app's own,
     * 1..4 face/voice, 5 fingerprint, 6 PIN). The push message is queued for the push token of the
     * device that activated the user.
     *
     * @return the transaction's reference
     */
    @SafeVarargs
    public final String createTransaction(String uid, String gid, int type, int authType, Map<String, String>... details) {
        String user = uid.toLowerCase(Locale.ROOT) + ":" + gid;
        String token = devices.containsKey(user) ? pushTokens.get(devices.get(user)) : null;
        if (token == null) throw new IllegalStateException("no push token for the device of " + user);
        String ref = newTransaction(new Transaction(uid, gid, type, authType, Arrays.asList(details), false));
        try {
            String message = new JSONObject().put("uid", uid).put("gid", gid).put("ref", ref)
                    .put("sno", new JSONArray(serials(uid))).toString();
            pushQueues.computeIfAbsent(token, k -> new ConcurrentLinkedQueue<>()).add(message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ref;
    }

    /** The oldest push message not yet taken for that push token, or null. */
    public String takePush(String pushToken) {
        Queue<String> queue = pushQueues.get(pushToken);
        return queue == null ? null : queue.poll();
    }

    /** A transaction the user signs offline: its QR text comes from offlineTransactionQr. */
    @SafeVarargs
    public final String createOfflineTransaction(String uid, String gid, int authType, Map<String, String>... details) {
        return newTransaction(new Transaction(uid, gid, 2, authType, Arrays.asList(details), true));
    }

    /** The QR text of an offline transaction: Base64 of its transaction document. */
    public String offlineTransactionQr(String ref) {
        return Base64.getEncoder().encodeToString(document(ref).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the OTP the user read from the app for an offline transaction: the proof of one of
     * the user's tokens over its details. A match approves it.
     */
    public boolean checkOfflineOtp(String ref, String otp) throws GeneralSecurityException {
        Transaction tx = transactions.get(ref);
        for (String serial : serials(tx.uid)) {
            if (tx.status == 0 && proofMatches(serial, rows(tx), otp)) {
                tx.status = 1;
                return true;
            }
        }
        return false;
    }

    /** 0 open, 1 approved, 2 rejected; null for an unknown reference. */
    public Integer status(String ref) {
        Transaction tx = transactions.get(ref);
        return tx == null ? null : tx.status;
    }

    /** The bank revokes a token: its seed is dropped, so no proof of it is accepted any more. */
    public void revoke(String serial) {
        seeds.remove(serial);
    }

    private String newTransaction(Transaction tx) {
        StringBuilder ref = new StringBuilder("TX");
        for (int i = 0; i < 10; i++) ref.append(random.nextInt(10));
        transactions.put(ref.toString(), tx);
        return ref.toString();
    }

    /** The transaction document the token SDK reads: uid, gid, ref, type, authType, details. */
    private String document(String ref) {
        Transaction tx = transactions.get(ref);
        try {
            JSONArray details = new JSONArray();
            for (Map<String, String> rows : tx.details) {
                JSONObject transaction = new JSONObject();
                for (Map.Entry<String, String> row : rows.entrySet()) transaction.put(row.getKey(), row.getValue());
                details.put(transaction);
            }
            return new JSONObject().put("uid", tx.uid).put("gid", tx.gid).put("ref", ref).put("type", tx.type)
                    .put("authType", tx.authType).put("details", details).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The open online transaction a pull or sign request names, for that user; or null. */
    private Transaction requested(JSONObject request) throws JSONException {
        Transaction tx = transactions.get(request.getString("ref"));
        boolean sameUser = tx != null && tx.uid.equalsIgnoreCase(request.getString("uid")) && tx.gid.equals(request.getString("gid"));
        return sameUser && !tx.offline && tx.status == 0 ? tx : null;
    }

    /** Answers a token's pull with the transaction document; rc -1 for no such open transaction. */
    private void secpulldetail(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(openEnvelope(formData(exchange)));
            reply(exchange, 200, requested(request) == null ? "{\"rc\":-1}" : document(request.getString("ref")));
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            reply(exchange, 400, "{\"rc\":-2}");
        }
    }

    /**
     * Records the approval (status 1) or rejection (2) of a transaction when the token's proof
     * over "ref|status|label=value|..." checks out with the seed issued to it: rc 0. No such open
     * transaction: rc -1; a bad status: rc -2; a proof that fails (or a token whose seed the
     * gateway does not hold): rc -3.
     */
    private void secapproval(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(openEnvelope(formData(exchange)));
            Transaction tx = requested(request);
            int status = request.optInt("status");
            String serial = request.getString("sno");
            int rc;
            if (tx == null) {
                rc = -1;
            } else if (status != 1 && status != 2) {
                rc = -2;
            } else if (!serials(tx.uid).contains(serial)
                    || !proofMatches(serial, request.getString("ref") + "|" + status + "|" + rows(tx), request.getString("otp"))) {
                rc = -3;
            } else {
                tx.status = status;
                rc = 0;
            }
            reply(exchange, 200, "{\"rc\":" + rc + "}");
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            reply(exchange, 400, "{\"rc\":-2}");
        }
    }

    private static String rows(Transaction tx) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> transaction : tx.details) {
            for (Map.Entry<String, String> row : transaction.entrySet()) rows.add(row.getKey() + "=" + row.getValue());
        }
        return String.join("|", rows);
    }

    /**
     * The token SDK's proof of a text: OCRA (RFC 6287) of the token's seed, suite
     * OCRA-1:HOTP-SHA1-6:QAnn-T30S, the question being the lower-case hex SHA-256 of the text.
     * The time step may lag by PROOF_WINDOW steps or run one ahead.
     */
    private boolean proofMatches(String serial, String text, String otp) throws GeneralSecurityException {
        byte[] seed = seeds.get(serial);
        if (seed == null || otp == null) return false;
        StringBuilder question = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            question.append(String.format("%02x", b));
        }
        String suite = "OCRA-1:HOTP-SHA1-" + DIGITS + ":QA" + question.length() + "-T" + PERIOD + "S";
        long step = System.currentTimeMillis() / 1000 / PERIOD;
        for (long t = step - PROOF_WINDOW; t <= step + 1; t++) {
            ByteBuffer message = ByteBuffer.allocate(suite.length() + 1 + OCRA_QUESTION_BYTES + 8);
            message.put(suite.getBytes(StandardCharsets.US_ASCII)).put((byte) 0)
                    .put(Arrays.copyOf(question.toString().getBytes(StandardCharsets.US_ASCII), OCRA_QUESTION_BYTES)).putLong(t);
            if (hotp(seed, message.array()).equals(otp)) return true;
        }
        return false;
    }
}
