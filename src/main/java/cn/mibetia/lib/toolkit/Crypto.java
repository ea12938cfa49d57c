/*
 * Provides string-level DES encryption in CBC mode with PKCS5 padding: plaintext is encoded as
 * UTF-8 and the ciphertext is returned as an uppercase hex string, and decryption reverses both
 * steps. DESEncrypt and DESDecrypt both delegate to doDES, which uses the hex helpers on the
 * ciphertext side.
 */
package cn.mibetia.lib.toolkit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Crypto {
    private static final String KEY_DES = "DES";
    private static final String defaultCharset = "UTF-8";

    /**
     * 二进制转字符串
     */
    public static String parseByte2HexStr(byte buf[]) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF turns the signed byte into 0–255, so byte -1 becomes "ff" and is
            // emitted as "FF"; a single digit such as "a" for 10 is padded to "0A".
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 字符串转二进制
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        // Reads two hex digits per byte, so "0AFF" yields {10, -1}; the last digit of an
        // odd-length string is ignored.
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * DES加密与解密
     *
     * @param source  源
     * @param key     秘钥长度必须是8位,否则抛异常
     * @param cryMode Cipher.ENCRYPT_MODE 加密 ，Cipher.DECRYPT_MODE 解密
     */
    private static String doDES(String source, String key, int cryMode) {
        try {
            // Blank source or key returns null, the same value returned when any later step
            // throws, so callers cannot tell the two cases apart.
            if (isBlank(source)) return null;
            if (isBlank(key)) return null;

            boolean isEncrypt = cryMode == Cipher.ENCRYPT_MODE;
            byte sourceBytes[] = isEncrypt ? source.getBytes(defaultCharset) : parseHexStr2Byte(source);
            // 创建一个DESKeySpec对象
            DESKeySpec desKS = new DESKeySpec(key.getBytes(defaultCharset));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_DES);
            // 用密匙工厂把DESKeySpec转换成SecretKey
            SecretKey secretKey = keyFactory.generateSecret(desKS);
            // 用密匙初始化Cipher对象
            Cipher cipher = Cipher.getInstance(KEY_DES + "/CBC/PKCS5Padding");
            // The same key bytes serve as both the DES key and the CBC IV, and a DES IV must be
            // exactly 8 bytes long.
            cipher.init(cryMode, secretKey, new IvParameterSpec(key.getBytes(defaultCharset)));
            // 处理数据
            byte[] bytes = cipher.doFinal(sourceBytes);
            return (isEncrypt) ? parseByte2HexStr(bytes) : new String(bytes, defaultCharset);
        } catch (Throwable e) {
            Logger.i("DES 密文处理异常:" + e.getMessage());
            return null;
        }
    }

    /**
     * DES加密
     */
    public static String DESEncrypt(String source, String key) {
        return doDES(source, key, Cipher.ENCRYPT_MODE);
    }

    /**
     * DES解密
     */
    public static String DESDecrypt(String source, String key) {
        return doDES(source, key, Cipher.DECRYPT_MODE);
    }

    private static boolean isBlank(String v) {
        return (v == null || v.isEmpty());
    }

}
