/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64 text and returns the ciphertext
 * as unwrapped Base64. Both methods decode the key, build it through KeyFactory and run one PKCS#1
 * v1.5 encryption. They differ in what they return on failure (null versus empty string), in how
 * the key text is decoded, in the provider choice by API level, and in whether the output is
 * URL-encoded. Only constants are shared.
 */
package com.calnefen.rydrawing.util;

import android.os.Build;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encrypt utilities.
 */
public final class EncryptUtils {

    private static final String TAG = "EncryptUtils";

    private EncryptUtils() {
        // Throwing here also blocks instantiation through reflection, since the constructor is
        // already private.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCO7rveTbaamH7p1Bhllcg"
            + "+7RaYoMT9485vfPhw1XFtwxrjSc+m9r6RXP9R2cm4JES/yhbe1ErsCheb5cNA"
            + "/S+czUuGE77/bgyk1MvtxOVkNR8WBvFYT3bd1lOzAS3MTPKpWhRNim9wd1PbC"
            + "GOk8TwbsH2oAp++YQTq+ULmcETLRQIDAQAB";

    /**
     * RSA encrypt.
     *
     * @param content   content to encrypt
     * @param publicKey public key
     * @return the encrypted string
     */
    public static String encryptRsa(String content, String publicKey) {
        try {
            byte[] publicKeyBytes = publicKey.getBytes("UTF-8");
            byte[] publicKeyBuffer = Base64.decode(publicKeyBytes, Base64.NO_WRAP);
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBuffer);
            KeyFactory keyFactory;
            if (Build.VERSION.SDK_INT >= 28) {
                keyFactory = KeyFactory.getInstance("RSA");
            } else {
                keyFactory = KeyFactory.getInstance("RSA", "BC");
            }

            PublicKey rsaPublicKey = keyFactory.generatePublic(pubKeySpec);

            // RSA with ECB encrypts a single block, so content must fit in the key size minus 11
            // padding bytes; for example, a 1024-bit key allows at most 117 UTF-8 bytes. Longer
            // input throws and ends in the catch below.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            byte[] resultBytes = cipher.doFinal(content.getBytes("UTF-8"));
            return Base64.encodeToString(resultBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(TAG, "encryptRsa: " + e.getMessage());
            return null;
        }
    }

    /**
     * RSA encrypt, then URL-encode the Base64 result.
     *
     * @param content   content to encrypt
     * @param publicKey public key
     * @return the encrypted string
     */
    public static String encryptRsaUrlEncoded(String content, String publicKey) {
        // Starts empty so that any failure returns "" rather than null, unlike encryptRsa.
        String resultStr = "";

        try {
            byte[] publicKeyBuffer = Base64.decode(publicKey, Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBuffer);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            byte[] resultBytes = cipher.doFinal(content.getBytes("UTF-8"));
            resultStr = Base64.encodeToString(resultBytes, Base64.NO_WRAP);

            // URL-encoding turns the Base64 characters '+', '/' and '=' into %2B, %2F and %3D, so
            // the result can be placed in a query string.
            resultStr = URLEncoder.encode(resultStr, "UTF-8");
        } catch (Exception e) {
            Logger.logInfo(TAG, "encryptRsa1: error = " + e.getMessage());
        }

        return resultStr;
    }
}
