package com.ibm.cic.common.core.model.validation;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.internal.validation.Messages;

import org.eclipse.osgi.util.NLS;

/**
 * Check used by both artifact and key.
 */
public class ArtifactCheck {
	private static final int STATE_TOKEN_EXPECTED = 1;

	private static final int STATE_TOKEN_OR_DOT_EXPECTED = 2;

	/** The Constant INVALID_ID_REASON_MUST_NOT_BE_EMPTY. */
	public static final String INVALID_ID_REASON_MUST_NOT_BE_EMPTY = "INVALID_EMPTY"; //$NON-NLS-1$

	/** The Constant INVALID_ID_REASON_BAD_DOT. */
	public static final String INVALID_ID_REASON_BAD_DOT = "INVALID_BAD_DOT"; //$NON-NLS-1$

	/** The Constant INVALID_ID_REASON_BAD_TOKEN_CHARS. */
	public static final String INVALID_ID_REASON_BAD_TOKEN_CHARS = "INVALID_BAD_TOKEN"; //$NON-NLS-1$

	/**
	 * Gets the message for an invalid id.
	 *
	 * @param iu the artifact
	 * @param reason the reason
	 * @return the string
	 */
	public static String getInvalidIdMessage(IArtifact iu, String reason) {
		if(reason.equals(INVALID_ID_REASON_MUST_NOT_BE_EMPTY))
			return NLS.bind(Messages.ArtifactCheck_EmptyId, iu.toUserString());
		else if(reason.equals(INVALID_ID_REASON_BAD_DOT))
			return NLS.bind(Messages.ArtifactCheck_BadDot, iu.toUserString());
		else {
			// Any reason other than the two above falls through to the bad-token message; the
			// assert only fires when assertions are enabled.
			assert(reason.equals(INVALID_ID_REASON_BAD_TOKEN_CHARS));
			return NLS.bind(Messages.ArtifactCheck_InvalidTokenCharacter, iu.toUserString());
		}
	}

	public static final String VALID_ID_TIP = Messages.ArtifactCheck_ValidUsage;

	/**
	 * Checks if is invalid iu id.
	 * 
	 * Following are the requirements of IDs: ID must contain at least one token
	 * separated by dots. Each token must contain at least one character. Tokens
	 * may not contain whitespace. Characters in tokens are within the ANSII
	 * range a-zA-Z0-9 and _ (underscore) and the specials - (hyphen). Case is
	 * significant. ID is not a file name or URL.
	 * 
	 * @param iuKey the key
	 * @return null if id is valid, or reason code if invalid.
	 */
	public static String getInvalidIdReason(IArtifactKey iuKey) {
		return getInvalidIdReason(iuKey.getId().getId());
	}

	/**
	 * Checks if is invalid iu id.
	 * 
	 * Following are the requirements of IDs: ID must contain at least one token
	 * separated by dots. Each token must contain at least one character. Tokens
	 * may not contain whitespace. Characters in tokens are within the ANSII
	 * range a-zA-Z0-9 and _ (underscore) and the specials - (hyphen). Case is
	 * significant. ID is not a file name or URL.
	 * 
	 * @param art the art
	 * @return null if id is valid, or reason code if invalid.
	 */
	public static String getInvalidIdReason(IArtifact art) {
		return getInvalidIdReason(art.getKey());
	}

	/**
	 * Checks if is invalid iu id.
	 * 
	 * Following are the requirements of IDs: ID must contain at least one token
	 * separated by dots. Each token must contain at least one character. Tokens
	 * may not contain whitespace. Characters in tokens are within the ANSII
	 * range a-zA-Z0-9 and _ (underscore) and the specials - (hyphen). Case is
	 * significant. ID is not a file name or URL.
	 * 
	 * @param id the id
	 * @return null if id is valid, or reason code if invalid.
	 */
	public static String getInvalidIdReason(String id) {
		assert (id != null);
		final int len = id.length();
		// An empty id is rejected before the scan, so the loop always runs at least once and c
		// always holds a real character afterwards.
		if(len <= 0)
			return INVALID_ID_REASON_MUST_NOT_BE_EMPTY;
		int state = STATE_TOKEN_EXPECTED;
		char c = ' ';
		for(int i = 0; i < len; i++) {
			c = id.charAt(i);
			switch (state) {
				case STATE_TOKEN_EXPECTED:
					if(isTokenChar(c)) {
						state = STATE_TOKEN_OR_DOT_EXPECTED;
						continue;
					}
					// A dot where a token must start means a leading dot or two dots in a row, as
					// in ".a" or "a..b".
					if(c == '.')
						return INVALID_ID_REASON_BAD_DOT;
					return INVALID_ID_REASON_BAD_TOKEN_CHARS;
				case STATE_TOKEN_OR_DOT_EXPECTED:
					if(isTokenChar(c))
						continue;
					if(c == '.') {
						state = STATE_TOKEN_EXPECTED;
						continue;
					} else {
						return INVALID_ID_REASON_BAD_TOKEN_CHARS;
					}
			}
		}
		// A trailing dot leaves the state at TOKEN_EXPECTED with c as '.', so "a.b." is reported
		// as a bad dot rather than accepted.
		if((state == STATE_TOKEN_EXPECTED) && (c == '.')) {
			return INVALID_ID_REASON_BAD_DOT;
		} else {
			return null;
		}
	}

	/**
	 * Checks if is token char.
	 *
	 * @param c the c
	 * @return true, if is token char
	 */
	private static boolean isTokenChar(char c) {
		// Only ASCII letters A-Z and a-z, digits 0-9, underscore and hyphen count; any other
		// character, including whitespace and non-ASCII letters, ends a token.
		if(((c >= 0x41) && (c <= 0x5a)) || ((c >= 0x61) && (c <= 0x7a)) || ((c >= 0x30) && (c <= 0x39)) || (c == '_') || (c == '-')) {
			return true;
		}
		return false;
	}

}
