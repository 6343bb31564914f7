/*
 * Holds shared string and character constants for protocols, file extensions, punctuation, simple
 * HTML markup, boolean text, adaptor names and installable-unit IDs. It also has two nested
 * classes that work out service URLs once, when the class is loaded. The host comes from
 * UserOptions.CWA_HOST when that has a value, and from a built-in default otherwise. A system
 * property can replace the entitled repository URL outright.
 */
package com.ibm.cic.common.core.definitions;

import com.ibm.cic.common.core.utils.UserOptions;

public interface CommonDef {

	/**
	 * Upper-case labels. Protocols below has lower-case values for file, http, https and ftp, but
	 * the same upper-case values for SOCKS and HTTP11.
	 */
	interface ProtocolLabels {
		String File = "FILE"; //$NON-NLS-1$
		String Http = "HTTP"; //$NON-NLS-1$
		String Https = "HTTPS"; //$NON-NLS-1$
		String Ftp = "FTP"; //$NON-NLS-1$
		String Socks = "SOCKS"; //$NON-NLS-1$
		String Http11 = "HTTP11"; //$NON-NLS-1$
	}

	interface Protocols {
		String File = "file"; //$NON-NLS-1$
		String Http = "http"; //$NON-NLS-1$
		String Https = "https"; //$NON-NLS-1$
		String Ftp = "ftp"; //$NON-NLS-1$
		/**
		 * Unlike the first four Protocols entries, this one and Http11 are upper case and equal to
		 * their ProtocolLabels counterparts.
		 */
		String Socks = "SOCKS"; //$NON-NLS-1$
		String Http11 = "HTTP11"; //$NON-NLS-1$

	}

	interface Extensions {

		final String Xml = ".xml"; //$NON-NLS-1$
		final String Properties = ".properties"; //$NON-NLS-1$
	}

	String EmptyString = ""; //$NON-NLS-1$
	String SpaceString = " "; //$NON-NLS-1$

	char SpaceChar = ' ';
	String Underscore = "_"; //$NON-NLS-1$
	String Dot = "."; //$NON-NLS-1$
	String DotDot = ".."; //$NON-NLS-1$
	char DotChar = '.';
	String OpenBracket = "["; //$NON-NLS-1$
	String CloseBracket = "]"; //$NON-NLS-1$
	String OpenParenthesis = "("; //$NON-NLS-1$
	String CloseParenthesis = ")"; //$NON-NLS-1$
	String Equal = "="; //$NON-NLS-1$
	String EncodedSpaceString = "%20"; //$NON-NLS-1$
	/**
	 * In Java source "\\\\" is two backslash characters, the prefix of a UNC path.
	 */
	String UncPrefix = "\\\\"; //$NON-NLS-1$
	char ColonChar = ':';
	String Comma = ","; //$NON-NLS-1$
	String Slash = "/"; //$NON-NLS-1$
	String Question = "?"; //$NON-NLS-1$
	String Ampersand = "&"; //$NON-NLS-1$
	char HyphenChar = '-';
	String Hyphen = "-"; //$NON-NLS-1$
	String BackSlash = "\\"; //$NON-NLS-1$
	String SingleQuote = "'"; //$NON-NLS-1$
	String DoubleQuote = "\""; //$NON-NLS-1$
	char BackSlashChar = '\\';
	char SlashChar = '/';
	String Pipe = "|"; //$NON-NLS-1$
	String Semicolon = ";"; //$NON-NLS-1$
	String Colon = ":"; //$NON-NLS-1$
	String Hash = "#"; //$NON-NLS-1$
	/**
	 * Regular-expression form of a literal dot, for String.split or replaceAll, where a bare "."
	 * would match any character.
	 */
	String DotRegex = "\\."; //$NON-NLS-1$
	String Percent = "%"; //$NON-NLS-1$
	String Dollar = "$"; //$NON-NLS-1$
	char DollarChar = '$';
	String Star = "*"; //$NON-NLS-1$

	String BOLD_START = "<b>"; //$NON-NLS-1$
	String BOLD_END = "</b>"; //$NON-NLS-1$

	String PARAGRAPH_START = "<p>"; //$NON-NLS-1$
	String PARAGRAPH_END = "</p>"; //$NON-NLS-1$

	/**
	 * These hold "true" and "false", taken from Boolean so the text matches Boolean.toString.
	 */
	String True = Boolean.TRUE.toString();
	String False = Boolean.FALSE.toString();

	/**
	 * Read once when the interface is initialized, so later changes to line.separator are not seen
	 * here. The value depends on the platform, for example "\n" or "\r\n".
	 */
	String EOL = System.getProperty("line.separator"); //$NON-NLS-1$
	String TAB = "\t"; //$NON-NLS-1$

	String LESS_THAN = "<"; //$NON-NLS-1$

	String NativeAdaptor = "native"; //$NON-NLS-1$
	String EclipseAdaptor = "eclipse"; //$NON-NLS-1$

	/**
	 * A zero-length array has no elements to change, so this one instance can be returned in place
	 * of a new empty array.
	 */
	String[] EmptyStringArray = new String[] {};
	String ECLIPSE_RCP_FEATURE_SU_ID = "org.eclipse.rcp.feature"; //$NON-NLS-1$
	String ECLIPSE_EXECUTABLE_IU_ID = "org.eclipse.executable"; //$NON-NLS-1$
	String ECLIPSE_CONFIGURATION_IU_ID = "org.eclipse.configuration"; //$NON-NLS-1$
	String ECLIPSE_P2_BOOTSTRAP_IU_ID = "org.eclipse.equinox.p2.bootstrap"; //$NON-NLS-1$

	String Utf8Encoding = "UTF-8"; //$NON-NLS-1$

	String P2_ADAPTOR = "p2Eclipse"; //$NON-NLS-1$
	char OpenBraceChar = '{';
	String OpenBrace = "{"; //$NON-NLS-1$
	char CloseBraceChar = '}';
	String CloseBrace = "}"; //$NON-NLS-1$

	/**
	 * These are property names, not values. PassportAdvantage is the key that Urls reads in its
	 * static block.
	 */
	abstract class SystemProperties {

		public static final String PassportAdvantage = "ibm.entitlement.url"; //$NON-NLS-1$

		public static final String ActionUrlPrefix = "actionUrlPrefix"; //$NON-NLS-1$

		public static final String CheckForMyFixes = "checkForMyFixes"; //$NON-NLS-1$

	}

	abstract class Urls {

		/**
		 * Evaluated when Urls is first used. If UserOptions.CWA_HOST has no value, a fixed default
		 * host is used, and both URLs below are built on whichever host is chosen.
		 */
		private static final String CWA_HOST = UserOptions.CWA_HOST.value() == null ? "https://www.vendor.example" : UserOptions.CWA_HOST.value(); //$NON-NLS-1$
		public static final String ServiceRepositoryBaseUrl = CWA_HOST + "/software/repositorymanager/service"; //$NON-NLS-1$

		/**
		 * Public and not final, so code outside can reassign it after the static block has set it.
		 */
		public static String EntitledRepositoryUrl;

		static {

			// The system property wins over the host-based default. Setting
			// -Dibm.entitlement.url=X makes EntitledRepositoryUrl exactly X, with no path added.
			String entitledRepoUrl = System.getProperty(SystemProperties.PassportAdvantage);

			if (entitledRepoUrl != null) {
				EntitledRepositoryUrl = entitledRepoUrl;
			} else {
				EntitledRepositoryUrl = CWA_HOST + "/software/repositorymanager/entitled"; //$NON-NLS-1$
			}
		}

	}

}
