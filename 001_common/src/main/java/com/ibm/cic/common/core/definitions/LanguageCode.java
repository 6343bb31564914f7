/*
 * Lists the languages the program knows. Each one has a locale-style ID, a display label from
 * Messages and four flags. Static helpers filter values() by those flags into LinkedHashSets,
 * which keep declaration order, and turn the sets into ID lists or strings. main prints the
 * comma-joined locale list so it can be used from a command line.
 */
package com.ibm.cic.common.core.definitions;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum LanguageCode {

	/**
	 * After the label, the arguments are isCicTranslation, isCicLicenseTextTranslation and
	 * isProfileLanguageCode. Five-argument entries get isInternalLanguageCode set to false through
	 * the second constructor.
	 */
	ARABIC("ar", Messages.Environment_language_arabic, true, false, true), //$NON-NLS-1$
	PORTUGUESE_BRAZILIAN("pt_BR", Messages.Environment_language_brazilian_portuguese, true, true, true), //$NON-NLS-1$
	CATALAN("ca", Messages.Environment_language_catalan, false, false, true), //$NON-NLS-1$
	CROATIAN("hr", Messages.Environment_language_croatian, true, false, true), //$NON-NLS-1$
	CZECH("cs", Messages.Environment_language_czech, true, true, true), //$NON-NLS-1$
	DANISH("da", Messages.Environment_language_danish, true, false, true), //$NON-NLS-1$
	DUTCH("nl", Messages.Environment_language_dutch, true, false, true), //$NON-NLS-1$
	ENGLISH("en", Messages.Environment_language_english, true, true, true), //$NON-NLS-1$
	FINNISH("fi", Messages.Environment_language_finnish, true, false, true), //$NON-NLS-1$
	FRENCH("fr", Messages.Environment_language_french, true, true, true), //$NON-NLS-1$
	GERMAN("de", Messages.Environment_language_german, true, true, true), //$NON-NLS-1$
	GREEK("el", Messages.Environment_language_greek, true, true, true), //$NON-NLS-1$
	HEBREW("iw", Messages.Environment_language_hebrew, true, false, true), //$NON-NLS-1$
	HUNGARIAN("hu", Messages.Environment_language_hungarian, true, false, true), //$NON-NLS-1$
	INDONESIAN("in", Messages.Environment_language_indonesian, false, true, false), //$NON-NLS-1$
	ITALIAN("it", Messages.Environment_language_italian, true, true, true), //$NON-NLS-1$
	JAPANESE("ja", Messages.Environment_language_japanese, true, true, true), //$NON-NLS-1$
	KOREAN("ko", Messages.Environment_language_korean, true, true, true), //$NON-NLS-1$
	LITHUANIAN("lt", Messages.Environment_language_lithuanian, false, true, false), //$NON-NLS-1$
	NORWEGIAN("no", Messages.Environment_language_norwegian, true, false, true), //$NON-NLS-1$
	POLISH("pl", Messages.Environment_language_polish, true, true, true), //$NON-NLS-1$
	PORTUGUESE("pt", Messages.Environment_language_portuguese, false, false, true), //$NON-NLS-1$
	/**
	 * The six-argument form marks this code as internal, as it also does for TAGGED_ENGLISH. The
	 * set builders leave internal codes out unless they are asked to include them.
	 */
	PSEUDO_TRANSLATION("en_ZZ", Messages.Environment_language_pseudoTranslation, true, false, true, true), //$NON-NLS-1$
	ROMANIAN("ro", Messages.Environment_language_romanian, false, false, true), //$NON-NLS-1$
	RUSSIAN("ru", Messages.Environment_language_russian, true, true, true), //$NON-NLS-1$
	SIMPLIFIED_CHINESE("zh", Messages.Environment_language_simpliedChinese, true, true, true), //$NON-NLS-1$
	SLOVAK("sk", Messages.Environment_language_slovak, true, false, true), //$NON-NLS-1$
	SLOVENIAN("sl", Messages.Environment_language_slovenian, true, true, true), //$NON-NLS-1$
	SPANISH("es", Messages.Environment_language_spanish, true, true, true), //$NON-NLS-1$
	SWEDISH("sv", Messages.Environment_language_swedish, true, false, true), //$NON-NLS-1$
	TAGGED_ENGLISH("en_AA", Messages.Environment_language_taggedEnglish, true, false, true, true), //$NON-NLS-1$
	THAI("th", Messages.Environment_language_thai, true, false, true), //$NON-NLS-1$
	/**
	 * These two constants share one label and differ only in ID, so labels are not unique. Look
	 * codes up by ID with value().
	 */
	TRADITIONAL_CHINESE_1("zh_TW", Messages.Environment_language_tranditionalChinese, true, true, true), //$NON-NLS-1$
	TRADITIONAL_CHINESE_2("zh_HK", Messages.Environment_language_tranditionalChinese, true, true, true), //$NON-NLS-1$
	TURKISH("tr", Messages.Environment_language_turkish, true, true, true), //$NON-NLS-1$

	;

	/**
	 * Only the enum constants call this. Each flag is stored as given and never changed
	 * afterwards.
	 */
	private LanguageCode(String id, String label, boolean isCicTranslation, boolean isCicLicenseTextTranslation, boolean isProfileLanguageCode, boolean isInternalLanguageCode) {
		this.id = id;
		this.label = label;
		this.isCicTranslation = isCicTranslation;
		this.isCicLicenseTextTranslation = isCicLicenseTextTranslation;
		this.isProfileLanguageCode = isProfileLanguageCode;
		this.isInternalLanguageCode = isInternalLanguageCode;
	}

	private LanguageCode(String id, String label, boolean isCicTranslation, boolean isCicLicenseTextTranslation, boolean isProfileLanguageCode) {
		this(id, label, isCicTranslation, isCicLicenseTextTranslation, isProfileLanguageCode, false);
	}

	private String id;
	private String label;
	private boolean isCicTranslation;
	private boolean isCicLicenseTextTranslation;

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public boolean isCicTranslation() {
		return isCicTranslation;
	}

	public boolean isCicLicenseTextTranslation() {
		return isCicLicenseTextTranslation;
	}

	private boolean isProfileLanguageCode;

	public boolean isProfileLanguageCode() {
		return isProfileLanguageCode;
	}

	private boolean isInternalLanguageCode;

	public boolean isInternalLanguageCode() {
		return isInternalLanguageCode;
	}

	@Override
	public String toString() {
		return getLabel() + " (" + getId() + ')'; //$NON-NLS-1$
	}

	/**
	 * Scans all constants in declaration order and compares IDs exactly, with case. For example,
	 * "pt-BR" or "PT_BR" throws IllegalArgumentException. A null ID throws NullPointerException
	 * before the loop starts.
	 */
	public static LanguageCode value(String id) {
		if (id == null)
			throw new NullPointerException("null language ID"); //$NON-NLS-1$
		for (LanguageCode langCode : values()) {
			if (langCode.getId().equals(id))
				return langCode;
		}
		throw new IllegalArgumentException("invalid language ID: " + id); //$NON-NLS-1$
	}

	/**
	 * Keeps profile codes, and keeps internal ones only when asked. With false, PSEUDO_TRANSLATION
	 * and TAGGED_ENGLISH are dropped. INDONESIAN and LITHUANIAN never appear, whatever the
	 * argument, because their profile flag is false.
	 */
	public static Set<LanguageCode> getProfileLanguagesSet(boolean includeInternalCodes) {
		Set<LanguageCode> result = new LinkedHashSet<LanguageCode>();
		for (LanguageCode code : values()) {
			if (code.isProfileLanguageCode() && (!code.isInternalLanguageCode() || includeInternalCodes)) {
				result.add(code);
			}
		}
		return result;
	}

	/**
	 * A code qualifies if either translation flag is set, and internal codes are always left out.
	 * For example, INDONESIAN (false, true) is included here but not in getCicLocaleLanguagesSet.
	 * CATALAN, PORTUGUESE and ROMANIAN, which have neither flag, are excluded.
	 */
	public static Set<LanguageCode> getCicNlLanguagesSet() {
		Set<LanguageCode> result = new LinkedHashSet<LanguageCode>();
		for (LanguageCode code : values()) {
			if ((code.isCicTranslation() || code.isCicLicenseTextTranslation()) && !code.isInternalLanguageCode()) {
				result.add(code);
			}
		}
		return result;
	}

	/**
	 * Only isCicTranslation counts here. CATALAN, INDONESIAN, LITHUANIAN, PORTUGUESE and ROMANIAN
	 * are never included. The two internal codes join only when includeInternalCodes is true.
	 */
	public static Set<LanguageCode> getCicLocaleLanguagesSet(boolean includeInternalCodes) {
		Set<LanguageCode> result = new LinkedHashSet<LanguageCode>();
		for (LanguageCode code : values()) {
			if (code.isCicTranslation() && (!code.isInternalLanguageCode() || includeInternalCodes)) {
				result.add(code);
			}
		}
		return result;
	}

	/**
	 * Keeps the iteration order of the input set. All constants have distinct IDs, so the result
	 * has as many entries as the input. Passing null fails at codes.size().
	 */
	public static Set<String> toIds(Set<LanguageCode> codes) {
		Set<String> result = new LinkedHashSet<String>(codes.size());
		for (LanguageCode code : codes) {
			result.add(code.getId());
		}
		return result;
	}

	public static String getCicLocaleLanguages(boolean includeInternalIds) {
		Set<LanguageCode> codes = getCicLocaleLanguagesSet(includeInternalIds);
		// Util.toString receives the IDs in declaration order, with ',' as the separator argument.
		return Util.toString(toIds(codes), ',');
	}

	/**
	 * Repeated arguments collapse to one ID because locales is a set. Calling with no arguments
	 * passes an empty set. The string format is left to
	 * ProfileLanguageUtils.convertCodeSetToString.
	 */
	public static String toString(LanguageCode... codes) {
		Set<String> locales = new LinkedHashSet<String>(codes.length);
		for (LanguageCode code : codes) {
			locales.add(code.getId());
		}
		return ProfileLanguageUtils.convertCodeSetToString(locales);
	}

	/**
	 * Returns the printed string as well as printing it, so Java callers get the same text without
	 * capturing standard output.
	 */
	public static String main(String[] args) {
		boolean includeInternalIds = false;
		// Accepts either no arguments or exactly "-internal". Anything else, such as "-Internal"
		// or two arguments, throws IllegalArgumentException that lists the arguments.
		if (args.length == 1 && "-internal".equals(args[0])) //$NON-NLS-1$
			includeInternalIds = true;
		else if (args.length != 0)
			throw new IllegalArgumentException("invalid arguments: " + Arrays.asList(args)); //$NON-NLS-1$
		String result = getCicLocaleLanguages(includeInternalIds);
		System.out.println(result);
		return result;
	}

}
