/*
 * Encrypts and decrypts strings and files with a DES key spec, and wraps string ciphertext in
 * Base64. The key bytes and the algorithm name are never used as stored. Each call runs a stored
 * string through getString, a letter-shifting routine, and passes the result to DESKeySpec,
 * SecretKeyFactory and Cipher. Encryption and decryption derive them the same way, so they work
 * together only while those strings and arguments are unchanged.
 */
package com.veltedor.lib.util;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密工具类
 */
public class EncryptUtils {

    /**
     * 密钥
     */
    private static String keyMaterial = "key_placeholder";

    // key to encrypt
    /**
     * 加密
     *
     * @throws Exception
     */
    public static String encrypt(String encryptString) throws Exception {
        // getBytes here and new String in decrypt both use the platform default charset.
        byte[] encryptByte = encryptString.getBytes();
        // 生成一个可信任的随机数源
        SecureRandom sr = new SecureRandom();
        // 从原始密钥数据创建DESKeySpec对象
        byte[] rawKeyData = getString(keyMaterial, -3, -1).getBytes();
        // DESKeySpec uses the first 8 bytes of the derived key and throws InvalidKeyException if
        // there are fewer.
        DESKeySpec dks = new DESKeySpec(rawKeyData);
        // 创建一个密钥工厂，然后用它把DESKeySpec转换成
        // 一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(getString("IJS", -3, -1));
        SecretKey key = keyFactory.generateSecret(dks);
        // Cipher对象实际完成加密操作
        String algorithmName = getString("IJS", -3, -1);
        // A bare algorithm name lets the provider choose its default mode and padding, so both
        // directions must resolve the same name.
        Cipher cipher = Cipher.getInstance(algorithmName);
        // 用密钥初始化Cipher对象
        cipher.init(Cipher.ENCRYPT_MODE, key, sr);
        // 正式执行加密操作
        byte[] encryptedData = cipher.doFinal(encryptByte);
        // 把字节数组编码成字符串
        @SuppressWarnings("restriction")
        BASE64Encoder base64Encoder = new BASE64Encoder();
        // 返回加密后的字符串

        return base64Encoder.encode(encryptedData);
    }

    // key to decrypt
    /**
     * 解密
     *
     * @throws Exception
     */
    public static String decrypt(String decryptString) throws IOException,
            Exception {
        // A null input returns null. Any other input must be Base64 produced by encrypt.
        if (null == decryptString)
            return null;

        @SuppressWarnings("restriction")
        BASE64Decoder base64Decoder = new BASE64Decoder();
        byte[] tempByte = base64Decoder.decodeBuffer(decryptString);
        // 把字节数组解密后转成字符串
        return new String(decrypt(tempByte));
    }

    // key to decrypt
    /**
     * 解密
     *
     * @throws Exception
     */
    public static byte[] decrypt(byte[] decryptData) throws Exception {
        // 生成一个可信任的随机数源
        SecureRandom sr = new SecureRandom();

        // 从原始密钥数据创建DESKeySpec对象
        byte[] rawKeyData = getString(keyMaterial, -3, -1).getBytes();
        DESKeySpec dks = new DESKeySpec(rawKeyData);

        // 创建一个密钥工厂，然后用它把DESKeySpec转换成
        // 一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(getString("IJS", -3, -1));
        SecretKey key = keyFactory.generateSecret(dks);

        // Cipher对象实际完成解密操作
        Cipher cipher = Cipher.getInstance(getString("IJS", -3, -1));

        // 用密钥初始化Cipher对象
        cipher.init(Cipher.DECRYPT_MODE, key, sr);

        // 正式执行解密操作
        return cipher.doFinal(decryptData);

    }

    /**
     * 读取、解密文件文件内容
     *
     * @return 返回Byte[]数组
     * @throws Exception
     */
    public static byte[] decryptFile(File file) throws Exception {
        // The file holds raw ciphertext, not Base64, and is decrypted as a whole.
        InputStream in = new FileInputStream(file);
        byte[] bt = new byte[(int) file.length()];
        in.read(bt);
        in.close();
        return decrypt(bt);
    }

    /**
     * Shifts each ASCII letter within its own case and leaves every other character unchanged. The
     * key starts at keyValue % 26, which keeps its sign, so -3 stays -3, and a zero key returns
     * the input as it is. Indexes are walked from last to first, and indexes 1 to 7 add a step
     * times direction to the running key, so lower indexes inherit all the earlier changes.
     */
    public static String getString(String str, int keyValue, int direction) {
        int key = keyValue % 26;
        if (key == 0) {
            return str;
        }
        char[] ch = str.toCharArray();// 字符串转换成字符数组
        for (int i = ch.length - 1; i >= 0; i--) {
            switch (i) {
                case 1:
                    key += 1 * 5 * direction;
                    break;
                case 2:
                    key -= 1 * 3 * direction;
                    break;
                case 3:
                    key += 1 * 4 * direction;
                    break;
                case 4:
                    key += 1 * 1 * direction;
                    break;
                case 5:
                    key += 1 * 1 * direction;
                    break;
                case 6:
                    key += 1 * 7 * direction;
                    break;
                case 7:
                    key += 1 * 3 * direction;
                    break;
                default:
                    break;
            }
            // The shifted letter is wrapped once. For example, "ab" with -3 and -1: index 1 makes
            // the key -8, so 'b' (98) becomes 90 and wraps to 'z' - 7 + 1 = 't', and index 0 turns
            // 'a' into 's'.
            if (ch[i] >= 'a' && ch[i] <= 'z') {// 如果在a-z之间
                ch[i] += key;
                // 超出范围时回绕一次
                if (ch[i] > 'z') {
                    ch[i] = (char) (ch[i] - 'z' + 'a' - 1);
                } else if (ch[i] < 'a') {
                    ch[i] = (char) ('z' - ('a' - ch[i]) + 1);
                }
            } else if (ch[i] >= 'A' && ch[i] <= 'Z') {
                ch[i] += key;
                if (ch[i] > 'Z') {
                    ch[i] = (char) (ch[i] - 'Z' + 'A' - 1);
                } else if (ch[i] < 'A') {
                    ch[i] = (char) ('Z' - ('A' - ch[i]) + 1);
                }
            }
        }
        return new String(ch);
    }
}
