package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Convenience methods for the manipulation of fields for purposes of reading/constructing
 * entity contents.
 *  
 */
public class ParserUtil {
	
	public static class IdValidator {
		public IStatus validate(String id) {
			// The assert only runs with -ea. Otherwise a null id fails with NullPointerException
			// at length().
			assert id != null;
			int len = id.length();
			if (len <= 0) {
				return StatusUtil.getError(Messages.ParserUtil_emptyNotValid);
			}
			for (int i = 0; i < len; i++) {
				char c = id.charAt(i);
				IStatus status = checkValidChar(id, i, c);
				// Only ERROR stops validation. A subclass returning a warning or info status lets
				// the scan continue, and the result is still OK.
				if (status.matches(IStatus.ERROR)) {
					return status;
				}
			}
			return Status.OK_STATUS;
		}

		/**
		 * Override point for subclasses to change the allowed characters. The position in the
		 * message is 1-based.
		 */
		protected IStatus checkValidChar(String id, int i, char c) {
			if (!ParserUtil.isTokenChar(c)) {
				return StatusUtil.getError(NLS.bind(Messages.ParserUtil_invalidCharAtPos, 
						new Object[]{id, new Character(c), Integer.toString(i+1)}));
			}
			return Status.OK_STATUS;
		}		
	}
	
	public static IStatus validateId(String id) {
		IdValidator v = new IdValidator();
		return v.validate(id);
	}

	/**
	 * Check to see if this char is a token char. ALPHA / DIGIT / "_" / "-"
	 * 
	 * @param c char to check
	 * @return whether this was a value token char
	 */
	static public boolean isTokenChar(char c) {
		// ASCII only: letters outside A-Z and a-z, such as accented ones, are rejected.
		if ((c >= 'A' && c <= 'Z')
				|| (c >= 'a' && c <= 'z')
				|| (c >= '0' && c <= '9') || c == '_'
				|| c == '-') {
			return true;
		}
		return false;
	}

	/**
	 * Check to see if this char is a letter char. ALPHA
	 * 
	 * @param c char to check
	 * @return whether this was a letter char
	 */
	static public boolean isLetterChar(char c) {
		if ((c >= 'A' && c <= 'Z')
				|| (c >= 'a' && c <= 'z')) {
			return true;
		}
		return false;
	}

	
	/**
	 * Check to see if this char is a number char. DIGIT
	 * 
	 * @param c char to check
	 * @return whether this was a number char
	 */
	static public boolean isNumberChar(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		}
		return false;
	}

	/**
	 * Check to see if this char is a '_' or '-' char. 
	 * 
	 * @param c char to check
	 * @return whether this was a underscore or dash char
	 */
	static public boolean isUnderScoreOrDashChar(char c) {
		if (c == '_'
				|| c == '-') {
			return true;
		}
		return false;
	}

}
