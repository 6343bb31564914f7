/*
 * Joins a set of language codes into one comma-separated string through Util.toString, in the
 * set's iteration order.
 */
package com.ibm.cic.common.core.definitions;

import com.ibm.cic.common.core.utils.Util;

import java.util.Set;

/**
 * Helpers for the languages of a profile.
 */
public class ProfileLanguageUtils {

	/**
	 * Joins language codes in the order of the set, separated by commas, for example "en,fr,pt_BR".
	 */
	public static String convertCodeSetToString(Set<String> a_codes) {
		return Util.toString(a_codes, ',');
	}
}
