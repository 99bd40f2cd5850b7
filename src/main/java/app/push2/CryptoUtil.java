package app.push2;

import io.boxcar.push.rest.BXCServerException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Dates for request expiry, digests, and the signature every push server request carries.
 */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    public static Date expiryDate(long millis) {
        return futureDate(millis);
    }

    public static Date expirationDate(long millis) {
        return futureDate(millis);
    }

    /**
     * Now plus the given milliseconds.
     */
    public static Date futureDate(long millis) {
        return new Date(System.currentTimeMillis() + millis);
    }

    /**
     * MD5 of the text as lower-case hex.
     */
    public static String hash(String text) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * SHA-1 of the text as lower-case hex.
     */
    public static String hashSha(String text) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * HMAC-SHA1, keyed with the secret, of method, host, path and body joined by newlines, as
     * lower-case hex (safe in a URL as it is).
     */
    public static String sign(String method, String host, String path, String body, String secret)
            throws BXCServerException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String text = method + "\n" + host + "\n" + path + "\n" + body;
            return toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new BXCServerException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
