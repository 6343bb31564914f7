/*
 * Encrypts and decrypts strings and char arrays with one shared AES key and returns the ciphertext
 * as Base64 text. The key is held as Base64-encoded bytes in a static field. setPasswordKey can
 * replace its leading bytes, and getAndInitCipher decodes whatever key is current on every call,
 * so a key change applies to all later calls. Security exceptions are logged and reported to the
 * caller as a null result.
 */
package com.ibm.cic.common.core.api.utils;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.Encodings;
import com.ibm.cic.common.logging.Logger;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class EncryptionUtils {
	// Base64 text of the default key (placeholder value).
	private static final byte[] SYMMETRIC_KEY = new byte[] {
				65, 65, 65, 65, 
				65, 65, 65, 65, 
				65, 65, 65, 65, 
				65, 65, 65, 65, 
				65, 65, 65, 65, 
				65, 65, 61, 61
			};
	/**
	 * Current encoded key, shared by every caller and thread; it starts as the default table and
	 * only setPasswordKey replaces it.
	 */
	private static byte [] passwordKey = SYMMETRIC_KEY;
	
	private static final String SYMMETIC_KEY_ALOGRITHM = "aes"; //$NON-NLS-1$
    private static final Base64 b64 = new Base64();
    
	private static final Encodings ENCODING = Encodings.DEFAULT;
	
	private static final Logger log = Logger.getLogger(EncryptionUtils.class, ComIbmCicCommonCorePlugin.getDefault());
	
	/**
	 * Sets the password key used to encrypt passwords.  Only the first 22 bytes
	 *  of the encoded key are used.  Anything more will be ignored.
	 *  
	 * @param newPasswordKey new key to use.  Null is ignored.
	 */
	public static void setPasswordKey(String newPasswordKey) {
		if (newPasswordKey != null){
			// The new key keeps the default's length, which is 24 bytes. It takes at most 22 bytes
			// from the caller, and the remaining positions are always copied from the default key.
			byte [] newKey = new byte[SYMMETRIC_KEY.length];
			byte [] pwdKey = ENCODING.toBytes(newPasswordKey);
			// Example: an encoded password of 5 bytes fills positions 0–4, and positions 5–23 come
			// from the default. A 30-byte password is cut to its first 22 bytes.
			int len = pwdKey.length;
			if (SYMMETRIC_KEY.length - 2 < pwdKey.length)
				len = SYMMETRIC_KEY.length-2;
			int i=0;
			for (int j=0; j<len; j++){
				newKey[i++] = pwdKey[j];
			}
			// fill the rest from the default key
			for (; i<SYMMETRIC_KEY.length; i++){
				newKey[i] = SYMMETRIC_KEY[i];
			}
			// The whole array is swapped in one assignment, so other calls see either the old key
			// or the new one.
			passwordKey = newKey;
		}	
	}
	
	
	public static String encrypt(String standardStr) {
		if (standardStr != null) {
			try {
				// A new cipher is built for each call, so calls share no cipher state, only the
				// key.
				Cipher cipher = getAndInitCipher(Cipher.ENCRYPT_MODE);
				byte[] byteValue = cipher.doFinal(ENCODING.toBytes(standardStr));
				// The ciphertext is Base64-encoded before it is converted to text, so the result
				// can round-trip through decrypt.
				return ENCODING.toString(b64.encode(byteValue));
			} catch (GeneralSecurityException e) {
				log.warning(e);
			}
		}
		return null;
    }
    
	/**
	 * Encrypt the specified input.  The original value is not altered.
	 * @param chars the unencrypted value.
	 * @return the encrypted value.
	 */
    public static char[] encryptChars(char[] chars) {
        if (chars != null) {
			try {
				Cipher cipher = getAndInitCipher(Cipher.ENCRYPT_MODE);
	            // Each intermediate buffer is zeroed once the next form has been produced; the
	            // caller's input array is never modified.
	            byte[] bytes = ENCODING.toBytes(chars);
				byte [] byteValue = cipher.doFinal(bytes);
				Arrays.fill(bytes, (byte) 0);	// clear intermediate value
	            bytes = byteValue;
	            byte[] convertedBytes = b64.encode(bytes);
	            Arrays.fill(bytes, (byte) 0);	// clear intermediate value
	            char[] encryptedChars = ENCODING.toChars(convertedBytes);
	            Arrays.fill(convertedBytes, (byte) 0);	// clear intermediate value
                return encryptedChars;
			} catch (GeneralSecurityException e) {
				log.warning(e);
			}
		}
		return null;
    }
    

	public static String decrypt(String encryptedStr) {
		if (encryptedStr != null) {
			try {
				// Reverses encrypt: decode the Base64 text, then decrypt. Input that does not
				// decrypt under the current key raises a security exception, which is logged, and
				// null is returned.
				byte[] encryptedString = b64.decode(ENCODING.toBytes(encryptedStr));
				
	            byte[] byteValue = getAndInitCipher(Cipher.DECRYPT_MODE).doFinal(encryptedString);
				
				return ENCODING.toString(byteValue);
			} catch (GeneralSecurityException e) {
				log.warning(e);
			}
		}
		return null;
	}
	
	/**
	 * Decrypt the specified input.  The original value is not altered.
	 * @param encryptedChars the encrypted value.
	 * @return the unencrypted value.
	 */
	public static char[] decryptChars(char[] encryptedChars) {
		if (encryptedChars != null) {
			try {
				// Mirrors encryptChars step by step in reverse. Each buffer is cleared as soon as
				// the next one exists.
				byte[] encryptedBytes = ENCODING.toBytes(encryptedChars);
				byte[] convertedBytes = b64.decode(encryptedBytes);
				Arrays.fill(encryptedBytes, (byte) 0);
				byte[] decryptedBytes = getAndInitCipher(Cipher.DECRYPT_MODE).doFinal(convertedBytes);
	            Arrays.fill(convertedBytes, (byte) 0);
	            char[] decryptedChars = ENCODING.toChars(decryptedBytes);
	            Arrays.fill(decryptedBytes, (byte) 0);
				return decryptedChars;
			} catch (GeneralSecurityException e) {
				log.warning(e);
			}
		}
		return null;
	}


	/**
	 * Helper method for getting a Cipher instance and initializing it.
	 * @param cipherMode - integer flag specifying if we should Encrypt or Decrypt
	 * @return A Cipher instance
	 */
	private static Cipher getAndInitCipher(int cipherMode) throws GeneralSecurityException {
	    // The key bytes are decoded from passwordKey on every call, so encryption and decryption
	    // only match while the same key is in place.
	    byte[] rawBytes = b64.decode(passwordKey);
		SecretKey secretKey = new SecretKeySpec(rawBytes, SYMMETIC_KEY_ALOGRITHM);
		// Only the algorithm name is given, so the provider's default mode and padding apply to
		// both directions.
		Cipher cipher = Cipher.getInstance(SYMMETIC_KEY_ALOGRITHM);
		cipher.init(cipherMode, secretKey);
		return cipher;
	}
}
