/*
 * Encrypts and decrypts strings and byte arrays with one DESede key shared by the whole process.
 * On first use initialize() loads the key from a key store file in the application's files
 * directory, or generates and stores a new one if the file is missing, then prepares one
 * encrypting and one decrypting Cipher. Each doFinal call holds that Cipher's lock because a
 * Cipher object is not thread-safe. Strings travel as UTF-8 bytes, hex-encoded through
 * StringUtils, and any failure is logged and becomes a null result rather than an exception.
 */
package com.prinetor.util;

import com.prinetor.PrineTorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptoUtils {

	
		private static final String tag = "CryptoUtils";
		private static final String KEY_ALIAS = "prinetor";
		private static final String KEY_FILE_NAME = "prinetor01.cache";
		private static final String TRANSFORMATION = "DESede";//internal standard transformation.
		private static final String ENCODING = "UTF-8";
		/**
		 * Used both to open the key store and to protect the key entry inside it.
		 */
		private static final String PASSWORD = "<KEYSTORE_PASSWORD>";
		/**
		 * Stays null until a key is loaded or generated, and initialize() tries again on every
		 * call while it is null.
		 */
		private static SecretKey secretKey;
		private static Cipher encrypCipher;
		private static Cipher decrypCipher;
		
		/**
		 * @param input  Encrypt the input String.
		 * @return hexcoded byte array or null for any exception.
		 */
		public static String encryption(String input){
			// Null and empty input are returned unchanged and never encrypted.
			if (StringUtils.isEmpty(input)) return input;
			try {
				byte[] byteSource = encryption(input.getBytes(ENCODING));
				return StringUtils.toHex(byteSource);//hexcodes
			} catch (UnsupportedEncodingException e) {
				// must not be here!
				Log.e(tag, e.getMessage(), e);
			}
			return null;
		}
		/**
		 * Encrypt an byte array.
		 * @param input
		 * @return null if any
		 */
		public static byte[] encryption(byte[] input) {
			if (input == null) return null;
			byte[] ret = null;
			initialize();
			try {
				if (encrypCipher != null)
					synchronized (encrypCipher) {
						// doFinal leaves the cipher reset for its next use, so one instance serves
						// every caller in turn.
						ret = encrypCipher.doFinal(input);
					}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
			return ret;
		}
		
		public static String decryption(String input){
			if (StringUtils.isEmpty(input)) return input;
			try {
				// The input is expected to be the hex text that encryption(String) produces.
				byte[] byteSource = decryption(StringUtils.toBytes(input));
				if (byteSource == null) return null;
				return new String(byteSource,ENCODING);
			} catch (UnsupportedEncodingException e) {
				// Should not be here!
				Log.e(tag, e.getMessage(), e);
			}
			return null;
		}
		
		public static byte[] decryption(byte[] input){
			if (input == null) return null;
			byte[] ret = null;
			initialize();
			try {
				if(decrypCipher != null)
					synchronized (decrypCipher) {
						ret = decrypCipher.doFinal(input);
					}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			} 
			return ret;
		}

		/**
		 * Class-level synchronization makes concurrent first calls set up the key and ciphers only
		 * once.
		 */
		private synchronized static void initialize() {
			if (secretKey == null) {
				File sdCardFolder = PrineTorApplication.getInstance().getFilesDir();
				File keyFile = new File(sdCardFolder, KEY_FILE_NAME);
				// Reusing the stored key lets data encrypted in earlier runs be decrypted now; a
				// new key is made only when the file is absent.
				if (keyFile.exists()) {
					secretKey = loadKeyFromFile(keyFile);
				} else {
					secretKey = generateKey(keyFile);
				}
				try {
					encrypCipher = Cipher.getInstance(TRANSFORMATION);
					encrypCipher.init(Cipher.ENCRYPT_MODE, secretKey);
					decrypCipher = Cipher.getInstance(TRANSFORMATION);
					decrypCipher.init(Cipher.DECRYPT_MODE, secretKey);
				} catch (Exception ex) {
					Log.e(tag, ex.getMessage(), ex);

				}
			}
		}

		private static SecretKey generateKey(File fileName) {
			FileOutputStream fos = null;
			SecretKey secretKey = null;
			try {
				KeyStore keyStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				char[] password = PASSWORD.toCharArray();
				// Loading from a null stream creates an empty key store to hold the new entry.
				keyStore.load(null, password);
				KeyGenerator kg = KeyGenerator.getInstance(TRANSFORMATION);
				secretKey = kg.generateKey();
				KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(
						secretKey);
				keyStore.setEntry(KEY_ALIAS, skEntry,
						new KeyStore.PasswordProtection(password));
				fos = new FileOutputStream(fileName);
				keyStore.store(fos, password);
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage(), ex);
				secretKey = null;
				// Deleting the file on failure means the next initialization generates a key again
				// instead of loading an incomplete store.
				fileName.delete();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e(tag, e.getMessage(), e);
					}
				}
			}
			return secretKey;
		}

		private static SecretKey loadKeyFromFile(File fileName) {
			FileInputStream fis = null;
			SecretKey secretKey = null;
			try {
				KeyStore keyStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				char[] password = PASSWORD.toCharArray();
				fis = new FileInputStream(fileName);
				keyStore.load(fis, password);
				KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) keyStore
						.getEntry(KEY_ALIAS, new KeyStore.PasswordProtection(
								password));
				// If the store has no entry under KEY_ALIAS, getEntry returns null and the
				// resulting NullPointerException is caught, leaving the key null.
				secretKey = ske.getSecretKey();
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage(), ex);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(tag, e.getMessage(), e);
					}
				}
			}
			return secretKey;
		}

	
}
