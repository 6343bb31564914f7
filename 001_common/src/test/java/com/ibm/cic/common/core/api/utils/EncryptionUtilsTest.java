/*
 * Round-trips one password through the string and char-array encryption helpers, checking that
 * encryption changes the text and that decryption restores it exactly.
 */
package com.ibm.cic.common.core.api.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Password strings encrypted and decrypted again.
 */
public class EncryptionUtilsTest {

	@Test
	public void encryptedPasswordDecryptsToTheSameText() {
		String encrypted = EncryptionUtils.encrypt("s3cret pwd"); //$NON-NLS-1$
		assertFalse("s3cret pwd".equals(encrypted)); //$NON-NLS-1$
		assertEquals("s3cret pwd", EncryptionUtils.decrypt(encrypted)); //$NON-NLS-1$
		// The char-array forms are checked separately and compared element by element.
		char[] chars = EncryptionUtils.encryptChars("s3cret pwd".toCharArray()); //$NON-NLS-1$
		assertArrayEquals("s3cret pwd".toCharArray(), EncryptionUtils.decryptChars(chars)); //$NON-NLS-1$
	}
}
