/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, using the key string's
 * raw bytes as the key and Base64 as the text form of the ciphertext. Both methods return null on
 * any exception.
 */
package com.ZaldaTo.rec.utils;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	private static final String AESTYPE = "AES/ECB/PKCS5Padding";

	public static String decrypt(String key, String content) {

		byte[] result = null;
		try {

			Key aeskey = generateKey(key);

			Cipher cipher = Cipher.getInstance(AESTYPE);
			cipher.init(Cipher.DECRYPT_MODE, aeskey);
			result = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Trimming strips leading and trailing whitespace from the decrypted text.
		return new String(result).trim();
	}

	public static String encrypt(String key, String content) {

		byte[] result = null;
		try {
			Key aeskey = generateKey(key);
			Cipher cipher = Cipher.getInstance(AESTYPE);
			cipher.init(Cipher.ENCRYPT_MODE, aeskey);
			result = cipher.doFinal(content.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return new String(Base64.encode(result, Base64.DEFAULT));
	}

	private static Key generateKey(String key) throws Exception {

		try {
			// A key string whose byte length is not 16, 24 or 32 makes cipher.init throw, so the
			// caller returns null.
			return new SecretKeySpec(key.getBytes(), "AES");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

}
