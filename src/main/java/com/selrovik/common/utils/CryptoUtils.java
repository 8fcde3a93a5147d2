/*
 * Encrypts and decrypts bytes and strings with one DESede key, which is kept in a
 * password-protected key store file in the app's private files directory, and hashes strings with
 * SHA-256. initialize must run first: it loads the key file or creates one, then builds one shared
 * encrypt cipher and one shared decrypt cipher. The string methods convert text to UTF-8 bytes and
 * pass them through the byte methods, using StringUtils.toHex and StringUtils.toBytes to move
 * between bytes and text. Failures are logged and returned as null, except for calls made before a
 * key exists.
 */
package com.selrovik.common.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptoUtils
{
    private static final String tag = "CryptoUtils";

    private static final String KEY_ALIAS = "prinetor";

    private static final String KEY_FILE_NAME = "prinetor01.cache";

    private static final String PASSWORD = "<KEYSTORE_PASSWORD>";

    private static final String ENCODING = "UTF-8";

    private static final String TRANSFORMATION = "DESede";

    /**
     * Stays null until initialize succeeds, and encryption and string decryption treat it as the
     * initialized flag.
     */
    private static SecretKey secretKey;
    /**
     * Shared by all callers, and each use is synchronized on the cipher object because a Cipher
     * holds per-operation state. If cipher setup failed, both stay null and the byte methods
     * return null.
     */
    private static Cipher encrypCipher;
    private static Cipher decrypCipher;

    public static String encryption(String plaintext)
    {
        String result = plaintext;

        if (!TextUtils.isEmpty(plaintext)) {
            try {
                byte[] content = plaintext.getBytes(ENCODING);
                byte[] bytesResult = encryption(content);
                result = StringUtils.toHex(bytesResult);
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, e.getMessage(), e);
                result = null;
            }
        }

        return result;
    }

    public static byte[] encryption(byte[] source)
    {
        if (secretKey == null) {
            // Throws instead of logging, so a call made before initialize fails at once rather
            // than returning null.
            throw new RuntimeException("Uninitialize!");
        }

        byte[] result = null;

        if (source == null) {
            return result;
        }

        try {
            if (encrypCipher != null) {
                synchronized (encrypCipher) {
                    // doFinal both processes the data and resets the cipher for the next call,
                    // which is why one shared instance can be reused.
                    result = encrypCipher.doFinal(source);
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        return result;
    }

    /**
     * 密文解密，将字符串转化为byte[]，解密，再将byte[]转化为字符串
     */
    public static String decryption(String ciphertext)
    {
        if (secretKey == null) {
            throw new RuntimeException("Uninitialize!");
        }

        String result = ciphertext;

        if (!TextUtils.isEmpty(ciphertext)) {

            try {
                byte[] content = decryption(StringUtils.toBytes(ciphertext));
                // Input that cannot be decrypted gives null rather than the original ciphertext.
                result = content == null ? null : new String(content, ENCODING);
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, e.getMessage(), e);
                result = null;
            }
        }

        return result;
    }

    public static byte[] decryption(byte[] source)
    {
        byte[] result = null;

        if (source == null) {
            return result;
        }

        try {
            if (decrypCipher != null) {
                synchronized (decrypCipher) {
                    result = decrypCipher.doFinal(source);
                }
            }
        } catch (Exception e) {
            // Failures such as bad padding from a wrong key or corrupt input end up here and give
            // null.
            Log.e(tag, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Synchronized so that concurrent first calls cannot both generate a key and overwrite the
     * file. Later calls return at once because secretKey is already set.
     */
    public synchronized static void initialize(Context context)
    {
        if (secretKey == null) {
            File appFileDir = context.getFilesDir();
            File keyFile = new File(appFileDir, KEY_FILE_NAME);
            // Reusing the stored key keeps data encrypted in earlier runs decryptable. If loading
            // fails, secretKey stays null and the next initialize call tries again.
            if (keyFile.exists()) {
                secretKey = loadKeyFromFile(keyFile);
            } else {
                secretKey = generateKey(keyFile);
            }

            // If secretKey is null here, init throws and the error is logged, which leaves both
            // ciphers null.
            try {
                encrypCipher = Cipher.getInstance(TRANSFORMATION);
                encrypCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                
                decrypCipher = Cipher.getInstance(TRANSFORMATION);
                decrypCipher.init(Cipher.DECRYPT_MODE, secretKey);
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    }

    private static SecretKey generateKey(File keyFile)
    {
        SecretKey result = null;

        FileOutputStream outputStream = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = PASSWORD.toCharArray();
            // Loading with a null stream creates an empty key store to fill.
            keyStore.load(null, password);

            KeyGenerator kg = KeyGenerator.getInstance(TRANSFORMATION);
            result = kg.generateKey();

            KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(result);
            KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(password);
            keyStore.setEntry(KEY_ALIAS, skEntry, protectionParam);

            // save key to file
            outputStream = new FileOutputStream(keyFile);
            // The same password protects both the store and the entry, and loadKeyFromFile relies
            // on that to read the key back.
            keyStore.store(outputStream, password);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            result = null;
            // A partly written file is deleted so the next initialize generates a new key instead
            // of failing to load a broken file.
            keyFile.delete();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        }
        return result;
    }

    private static SecretKey loadKeyFromFile(File keyFile)
    {
        SecretKey result = null;

        FileInputStream inputStream = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = PASSWORD.toCharArray();

            // load key from file
            inputStream = new FileInputStream(keyFile);
            keyStore.load(inputStream, password);

            KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(password);
            // The entry is looked up by KEY_ALIAS. A missing entry, or an entry of another type,
            // ends in an exception that is logged, and the method returns null.
            KeyStore.SecretKeyEntry skEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, protectionParam);
            result = skEntry.getSecretKey();

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    public static String getSHADigestString(String str) {
        String ret = str;
        if(!TextUtils.isEmpty(str)) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256"); //step 1
                InputStream is;

                is = new ByteArrayInputStream(str.getBytes(ENCODING));

                byte[] dataBytes = new byte[1024];
                int nread = 0;
                // The string is already in memory, so this loop only feeds its UTF-8 bytes to the
                // digest in 1024-byte chunks. The result equals a single update call.
                while((nread = is.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread); //step 2
                }
                byte[] mdbytes = md.digest(); //step 3

                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mdbytes.length; i++) {
                    // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two,
                    // including a leading zero. For byte 0x0A this gives 266, then "10a", then
                    // "0a", and the whole digest becomes 64 lowercase hex characters.
                    sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
                }
                ret = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                Log.e(tag, e.getMessage(), e);
                ret = null;
            } catch (IOException e) {
                Log.e(tag, e.getMessage(), e);
                ret = null;
            }

        }
        return ret;
    }
}
