/*
 * Encrypts strings with AES/CBC/PKCS5Padding and hex-encodes the result; decrypt reverses both
 * steps. The key and IV both come from Rc4Cipher.transform applied to fixed bytes, so decrypt can
 * read back what encrypt produced. Failures in either direction return null instead of throwing.
 */
package app.sdk.core.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {
    /**
     * getBytes here and new String in decrypt both use the platform default charset. A null input
     * throws inside the try and ends as a null return.
     */
    public static String encrypt(String string) {
        byte[] encryption = null;
        try {
            encryption = encryptAes(getKey(), string.getBytes());
        } catch (Exception e) {
        }
        if (encryption != null) {
            return bytesToHex(encryption);
        }
        return null;
    }

    public static String decrypt(String string) {
        try {
            byte[] decryption = decryptAes(getKey(), hexToBytes(string));
            return new String(decryption);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The 16-byte input yields a 16-byte key, which selects AES-128.
     */
    private static byte[] getKey() throws Exception {
        return Rc4Cipher.transform(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private static byte[] decryptAes(byte[] key, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(getIv()));
        return cipher.doFinal(encrypted);
    }

    private static byte[] encryptAes(byte[] key, byte[] message) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(getIv()));
        return cipher.doFinal(message);
    }

    /**
     * If decoding or the transform fails, a new 16-byte array is used, so the IV always has the 16
     * bytes CBC needs.
     */
    private static byte[] getIv() {
        try {
            byte[] iv = Base64Util.decode("IUQSvE6r1TfFPdPEjfklLw==".getBytes("UTF-8"), 2);
            if (iv != null) {
                return Rc4Cipher.transform(iv);
            }
        } catch (Exception e) {
        }
        return new byte[16];
    }

    /**
     * Expects an even length; a trailing odd character is dropped. Example: "FF" parses to 255,
     * and byteValue gives -1. Non-hex text throws, which decrypt catches.
     */
    private static byte[] hexToBytes(String keyStr) {
        int byteCount = keyStr.length() / 2;
        byte[] byteArray = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            int start = i * 2;
            byteArray[i] = Integer.valueOf(keyStr.substring(start, start + 2), 16).byteValue();
        }
        return byteArray;
    }

    private static String bytesToHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(buf.length * 2);
        for (byte aBuf : buf) {
            appendHexByte(result, aBuf);
        }
        return result.toString();
    }

    /**
     * The mask is needed because >> sign-extends: for b = -1, (b >> 4) & 15 = 15 and b & 15 = 15,
     * giving "FF".
     */
    private static void appendHexByte(StringBuffer buffer, byte b) {
        buffer.append("0123456789ABCDEF".charAt((b >> 4) & 15));
        buffer.append("0123456789ABCDEF".charAt(b & 15));
    }
}
