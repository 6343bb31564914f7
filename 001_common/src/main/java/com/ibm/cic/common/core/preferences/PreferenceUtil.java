package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Convenience methods for preferences
 */
public class PreferenceUtil {
	
	/**
	 * Error code that tags unknown-preference statuses; isUnknownPreference tests for it together
	 * with the plug-in id.
	 */
	public static final int ERRROR_CODE_UNKNOWN_PREFERENCE = 10;
	
	/**
	 * Returns a status that represents an unknown preference error. Use {@link #isUnknownPreference(IStatus)} to test if the status is of this type.
	 * @param key preference that is unknown.
	 * @return error that represents an unknown preference.
	 */
	public static IStatus getUnknownPreferenceError( String key){
		// Puts the key into the message arguments so the error names the preference that was
		// rejected.
		return Statuses.ERROR.get( ERRROR_CODE_UNKNOWN_PREFERENCE, Messages.PreferenceUtil_unknownPreference, new Object[] { key });
	}
	
	/**
	 * Test whether the status contains an unknown preference error.
	 * @param status to test
	 * @return whether the status contains an unknown preference error.
	 */
	public static boolean isUnknownPreference( IStatus status){
		// All three must hold: the code alone could collide with another plug-in's statuses, and a
		// warning with this code does not count.
		if (status.getCode() == ERRROR_CODE_UNKNOWN_PREFERENCE && Statuses.pluginId.equals( status.getPlugin() ) && status.matches( IStatus.ERROR )){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Validates a value by the tag's type: 1 needs no check, 2 goes through checkBoolean, and any
	 * other type is accepted as is.
	 */
	public static IStatus checkValue(ICicPreferenceConstants.PreferenceTag pt, String newValue) {
		if (pt.type() == 1) {
			return Status.OK_STATUS;
		} else if (pt.type() == 2) {
			return checkBoolean(pt.key(), newValue);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Checks that the value parses as a decimal int. NumberFormatException is an
	 * IllegalArgumentException, so "12" passes while "12a", "" and a null value all give an error.
	 */
	public static IStatus checkInteger(String key, String value) {
		try {
			Integer.valueOf(value);
		} catch (IllegalArgumentException e) {
			return Statuses.ERROR.get(Messages.PreferenceUtil_valueNotInteger, new Object[] {key, value});
		}
		return Status.OK_STATUS;
	}

	
	public static IStatus checkBoolean(String key, String value) {
		return Status.OK_STATUS;
	}
	
	/**
	 * The error lists the allowed literals so the message can show the valid choices.
	 */
	public static IStatus checkEnumLiterals(Collection<String> values, String key, String newValue) {
		if (isValidEnumValue(values, newValue)) {
			return Status.OK_STATUS;
		} else {
			return Statuses.ERROR.get(Messages.PreferenceUtil_valueNotEnum, new Object[] {key, newValue, values});
		}
	}
	
	private static boolean isValidEnumValue(Collection<String> values, String newValue) {
		for (String value : values) {
			// The match ignores case, so "TRUE" is accepted when "true" is a literal.
			if (newValue.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isKey(String key, ICicPreferenceConstants.PreferenceTag pt) {
		return isKey(key, pt.key());
	}
	
	public static boolean isKey(String key, String keyToCompare) {
		// Called on keyToCompare, so a null key just yields false.
		return keyToCompare.equals(key);
	}

}
