/*
 * Hashes text with MD5 and returns the digest as 32 uppercase hex characters.
 */
package net.fennono.android.mdk.system;

import java.security.MessageDigest;

public class Utils {

    public static String md5(String plainText) {
        // If hashing throws, the plaintext is returned unchanged.
        String md5Str = plainText;
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(plainText.getBytes());
            // 每个字节转换成两位大写十六进制字符
            byte[] digestBytes = md.digest();
            StringBuffer sb = new StringBuffer(digestBytes.length * 2);
            for (byte digByte : digestBytes) {
                // Masking with 0xFF maps a signed byte to 0..255, so byte -1 becomes 255 and
                // prints as "FF".
                sb.append(String.format("%02X", new Integer(digByte & 0x00FF)));
            }
            md5Str = sb.toString();
        } catch (Exception e) {
        }
        return md5Str;
    }
}
