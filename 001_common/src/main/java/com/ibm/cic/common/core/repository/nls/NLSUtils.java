/*
 * Recognizes translatable values and computes the locale suffixes under which language files are
 * searched. ContentResourceManager uses both.
 */
package com.ibm.cic.common.core.repository.nls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Translatable strings of repository content: a value starting with '%' is a key into the
 * language files of the content ("name.properties", "name_fr.properties", "name_fr_CA.properties").
 */
public class NLSUtils {

	/** The first character of a translatable key */
	public static final char NL_KEY_PREFIX = '%';

	private NLSUtils() {
	}

	/**
	 * @return true if the value is a translatable key: it starts with '%' and has more after it
	 */
	public static boolean isNLKey(String value) {
		// The length check rules out a bare "%", which names no key.
		return value != null && value.length() > 1 && value.charAt(0) == NL_KEY_PREFIX;
	}

	/**
	 * Adds the key of the value (without the '%') to the collection if the value is a
	 * translatable key.
	 */
	public static void addKeyToCollectionIfNlKey(String value, Collection collection) {
		if (isNLKey(value)) {
			// The collection is untyped; it receives the key as a String.
			collection.add(value.substring(1));
		}
	}

	/**
	 * The language suffixes of the default locale, most specific first, ending with the given
	 * default name: for the locale fr_CA and "default", "fr_CA", "fr", "default".
	 */
	public static Collection<String> calculateBundleNames(String defaultName) {
		return calculateBundleNames(Locale.getDefault(), defaultName);
	}

	/**
	 * Package-visible so that a locale other than the default can be passed. Empty parts are
	 * skipped, and the variant is used only when there is a country: en_US_x gives "en_US_x",
	 * "en_US", "en" and then defaultName, while plain "de" gives "de" and defaultName.
	 */
	static Collection<String> calculateBundleNames(Locale locale, String defaultName) {
		List<String> names = new ArrayList<String>();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		if (language.length() > 0) {
			if (country.length() > 0) {
				if (variant.length() > 0) {
					names.add(language + '_' + country + '_' + variant);
				}
				names.add(language + '_' + country);
			}
			names.add(language);
		}
		names.add(defaultName);
		return names;
	}
}
