package com.telrinia.sdk.eztoken;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.util.Base64;

import com.telrinia.host.AndroidKeyStoreProvider;
import com.telrinia.sdk.eztoken.exception.EzException;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * The SDK's own rules that the activation, OTP, PIN and approval jobs rest on, with the RFC 4226
 * seed "12345678901234567890" and a gateway key pair made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EzTokenSDKTest
{
    private static final String ALIAS = "sdkTestKey";
    private static final String SEED = "12345678901234567890";
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"; // SEED in Base32

    private KeyPair gateway;
    private byte[] gatewayCertificate;

    @Before
    public void setUp() throws Exception
    {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        EzTokenSDK.init(RuntimeEnvironment.getApplication(), ALIAS, 2048);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        gateway = generator.generateKeyPair();
        X509V1CertificateGenerator certificate = new X509V1CertificateGenerator();
        certificate.setSerialNumber(BigInteger.ONE);
        certificate.setIssuerDN(new X500Principal("CN=gateway"));
        certificate.setSubjectDN(new X500Principal("CN=gateway"));
        certificate.setNotBefore(new Date());
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificate.setPublicKey(gateway.getPublic());
        certificate.setSignatureAlgorithm("SHA256withRSA");
        gatewayCertificate = certificate.generate(gateway.getPrivate()).getEncoded();
    }

    @Test
    public void oathTokenGivesRfc4226ValuesThroughItsAccountString() throws Exception
    {
        EzAccount account = EzTokenSDK.activateOATHToken(base64("otpauth://hotp/Bank:Alice?secret=" + SECRET + "&issuer=Bank&counter=0"));
        assertEquals("alice", account.getUID());
        assertEquals("Bank", account.getServiceName());
        EzTokenSDK.setEzAccount(account);
        String serial = account.getAccountSerialNumber();
        assertEquals("755224", EzTokenSDK.getOTP(EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.getEzTokenAccount(serial, ALIAS), ALIAS)));
        assertEquals("287082", EzTokenSDK.getOTP(EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.getEzTokenAccount(serial, ALIAS), ALIAS)));
    }

    @Test
    public void tokenUnderAPinGivesOtpsOnlyWithThatPin() throws Exception
    {
        EzAccount account = EzTokenSDK.activateOATHToken(base64("otpauth://hotp/Alice?secret=" + SECRET));
        EzAccount locked = EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.setEzAccountPIN(account, "pin-1", ALIAS), ALIAS);
        assertThrows(EzException.class, () -> EzTokenSDK.getOTP(locked, "pin-2"));
        assertThrows(EzException.class, () -> EzTokenSDK.getOTP(locked));
        assertEquals("755224", EzTokenSDK.getOTP(locked, "pin-1"));
    }

    @Test
    public void actmpReplyMakesTheTokenAndApprovalCarriesItsOcraProof() throws Exception
    {
        String qr = base64("{\"uid\":\"Alice\",\"gid\":\"G1\",\"gnm\":\"Bank\",\"tac\":\"T1\",\"gatewayUrl\":\"http://127.0.0.1:8080\"}");
        assertEquals("1", EzTokenSDK.getActivationDetails(qr).get("numOfTokens"));
        JSONObject request = new JSONObject(openEnvelope(EzTokenSDK.processActivationScan("push-1", qr, certificate())));
        assertEquals("T1", request.getString("tac"));
        Cipher toDevice = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        toDevice.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(request.getString("pubKey"), 0))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        String seed = Base64.encodeToString(toDevice.doFinal(SEED.getBytes(US_ASCII)), Base64.NO_WRAP);

        String serial = EzTokenSDK.getActivationTSN("{\"tokens\":[{\"sno\":\"1234567890123456\",\"seed\":\"" + seed + "\",\"type\":\"hotp\"}]}");
        EzAccount account = EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.getEzTokenAccount(serial, ALIAS), ALIAS);
        assertEquals("http://127.0.0.1:8080", account.getGatewayURL());
        assertEquals("755224", EzTokenSDK.getOTP(account));

        String document = "{\"uid\":\"alice\",\"gid\":\"G1\",\"ref\":\"TX1\",\"details\":[{\"Amount\":\"10.00\",\"To\":\"Bob\"}]}";
        JSONObject approval = new JSONObject(openEnvelope(EzTokenSDK.signTransaction(account, "TX1",
                EzTokenSDK.getTransactionDetails(document, false), 1, certificate())));
        assertEquals(1, approval.getInt("status"));
        assertEquals(ocra(1, "TX1|1|Amount=10.00|To=Bob"), approval.getString("otp"));
    }

    private InputStream certificate()
    {
        return new ByteArrayInputStream(gatewayCertificate);
    }

    private static String base64(String text)
    {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /** What the gateway does with enc{AES part,RSA part}. */
    private String openEnvelope(String envelope) throws Exception
    {
        String[] parts = envelope.substring(4, envelope.length() - 1).split(",");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, gateway.getPrivate());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.decode(parts[1], 0)), "AES"),
                new IvParameterSpec("ZGE5NGJlZjQ2MzOW".getBytes(US_ASCII)));
        return new String(aes.doFinal(Base64.decode(parts[0], 0)), UTF_8);
    }

    /** RFC 6287 OCRA-1:HOTP-SHA1-6:C-QA64 over the hex SHA-256 of the text, as a gateway checks it. */
    private static String ocra(long counter, String text) throws Exception
    {
        String suite = "OCRA-1:HOTP-SHA1-6:C-QA64";
        StringBuilder question = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)))
        {
            question.append(String.format("%02x", b));
        }
        ByteBuffer message = ByteBuffer.allocate(suite.length() + 1 + 8 + 128);
        message.put(suite.getBytes(US_ASCII)).put((byte) 0).putLong(counter).put(question.toString().getBytes(US_ASCII));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SEED.getBytes(US_ASCII), "RAW"));
        byte[] hash = mac.doFinal(message.array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }
}
