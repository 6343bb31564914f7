/*
 * Declares tuning switches that are read from Java system properties. Each Option holds only a
 * property name and an optional default, and it calls System.getProperty on every check. Nothing
 * is cached, so a property set while running is seen by the next check. ScopeOption adds
 * case-insensitive tests for three fixed values. The static getters at the end are shortcuts to
 * isSet or value of single options.
 */
package com.ibm.cic.common.core.utils;

/**
 * Options a user sets as Java system properties (<code>-Dname=value</code>) to change the
 * behaviour of this plug-in, mostly to work around problems. A boolean option is set when its
 * value is "true", ignoring case.
 */
public class UserOptions {

	/**
	 * An option read from the system property of its name each time it is asked, so a change of
	 * the property takes effect at once.
	 */
	public static class Option {
		/**
		 * The system property key, which toString also returns.
		 */
		private final String name;
		/**
		 * What value() returns when the property is unset; it is null for plain switches, so they
		 * read as off.
		 */
		private final String defaultValue;

		/**
		 * The constructors are package-private, so only code in this package can define new
		 * options.
		 */
		Option(String name) {
			this(name, null);
		}

		Option(String name, String defaultValue) {
			this.name = name;
			this.defaultValue = defaultValue;
		}

		/**
		 * @return the name of the system property
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the value of the system property, or the option's default when it is not set
		 */
		public String value() {
			// Only a missing property falls back to the default; any value that is set, even one
			// that reads as false, is returned as it is.
			return System.getProperty(name, defaultValue);
		}

		/**
		 * @return true if the value is "true", ignoring case
		 */
		public boolean isSet() {
			// Examples: "true" and "TRUE" give true; "yes", "1" and an unset option without a
			// default give false.
			return Boolean.parseBoolean(value());
		}

		/**
		 * The name, so the option can be bound into messages as <code>-D{0}</code>.
		 */
		@Override
		public String toString() {
			// Lets messages build the command-line flag by putting the option where -D{0} expects
			// the name.
			return name;
		}
	}

	/**
	 * An option whose value is one of "all", "entitled" or "none".
	 */
	public static class ScopeOption extends Option {
		public static final String ALL = "all"; //$NON-NLS-1$
		public static final String ENTITLED = "entitled"; //$NON-NLS-1$
		public static final String NONE = "none"; //$NON-NLS-1$

		/**
		 * A scope option always takes a default; CIC_IGNORE_BAD_FIXES passes ENTITLED, so with the
		 * property unset isValueEntitled is true and the other two tests are false.
		 */
		ScopeOption(String name, String defaultValue) {
			super(name, defaultValue);
		}

		public boolean isValueAll() {
			// The three tests compare ignoring case, so "ALL" matches; a value other than the
			// three names makes all three tests false.
			return ALL.equalsIgnoreCase(value());
		}

		public boolean isValueEntitled() {
			return ENTITLED.equalsIgnoreCase(value());
		}

		public boolean isValueNone() {
			return NONE.equalsIgnoreCase(value());
		}
	}

	/** Report expansion errors of selectors as warnings, so expansion does not fail. */
	public static final Option CIC_EXPANDER_ALLOW_ERRORS = new Option("cic.expander.allowErrors"); //$NON-NLS-1$

	/** Widen the include tolerances of offerings made for old agents. */
	public static final Option CIC_TOLERANCE_WORKAROUND = new Option("cic.toleranceWorkaround"); //$NON-NLS-1$

	/**
	 * Which repositories' fixes with bad digest data are dropped: "all", "entitled" (the
	 * entitled service repositories only, the default) or "none".
	 */
	public static final ScopeOption CIC_IGNORE_BAD_FIXES = new ScopeOption("cic.ignoreBadFixes", ScopeOption.ENTITLED); //$NON-NLS-1$

	/** Skip the required-context checks of repositories. */
	public static final Option CIC_REPO_DISABLE_REQUIRECONTEXT = new Option("cic.repo.disableRequireContext"); //$NON-NLS-1$

	/** Ignore the download size recorded for an artifact known to have been built with a wrong size. */
	public static final Option CIC_REPO_ATOC_IGNORE_DOWNLOADSIZE_FOR_KNOWN_BUILD_ISSUE = new Option("cic.repo.atoc.ignoreDownloadSizeForKnownBuildIssue"); //$NON-NLS-1$

	/** Take advisory locks on artifact table of contents files while they are read or written. */
	public static final Option CIC_REPO_LOCKING = new Option("cic.repo.locking"); //$NON-NLS-1$

	/** The host of the entitled service repositories; null for the built-in one. */
	public static final Option CWA_HOST = new Option("cic.cwa.host"); //$NON-NLS-1$

	/** Treat the operating system as 64-bit. */
	public static final Option CIC_IS_64_BIT_OS = new Option("cic.is64bitOS"); //$NON-NLS-1$

	/** Let the launcher show its error output. */
	public static final Option CIC_ENABLE_LAUNCHER_ERROR_OUTPUT = new Option("cic.enableLauncherErrorOutput"); //$NON-NLS-1$

	/** Log a warning when a download starts that no listener expected. */
	public static final Option CIC_DOWNLOAD_WARN_ABOUT_UNEXPECTED_CONCURRENCY = new Option("cic.download.warnAboutUnexpectedConcurrency"); //$NON-NLS-1$

	/** Keep downloads in progress in the temporary directory, whatever directory is asked for. */
	public static final Option CIC_DOWNLOAD_ALWAYS_TEMP_FOR_DIP = new Option("cic.download.alwaysTempForDip"); //$NON-NLS-1$

	/** Sync downloaded files to the disk when they are closed. */
	public static final Option CIC_DOWNLOAD_SYNC_ON_CLOSE = new Option("cic.download.syncOnClose"); //$NON-NLS-1$

	/** Accept downloaded content whose digest differs from the expected one. */
	public static final Option CIC_IGNORE_UNEXPECTED_DIGEST = new Option("cic.ignoreUnexpectedDigest"); //$NON-NLS-1$

	/** Write artifact tables of contents that older readers understand. */
	public static final Option CIC_MAINTAIN_ATOC_COMPATIBILITY = new Option("cic.maintainAtocCompatibility"); //$NON-NLS-1$

	/** Do not write artifact tables of contents. */
	public static final Option CIC_DONT_WRITE_ATOC = new Option("cic.dontWriteAtoc"); //$NON-NLS-1$

	/** Do not read artifact tables of contents. */
	public static final Option CIC_IGNORE_ATOC = new Option("cic.ignoreAtoc"); //$NON-NLS-1$

	/** Run chmod through the native command instead of the Java file permissions. */
	public static final Option CIC_CHMOD_NATIVE = new Option("cic.chmod.native"); //$NON-NLS-1$

	/** A directory that is treated as a removable mount point, to test disk-set handling. */
	public static final Option CIC_SIMULATED_MOUNT_PATH = new Option("cic.simulatedMountPath"); //$NON-NLS-1$

	/**
	 * Each getter below reads its property anew on every call, so two calls can disagree if the
	 * property changes between them.
	 */
	public static boolean getDownloadAlwaysUseTempForDip() {
		return CIC_DOWNLOAD_ALWAYS_TEMP_FOR_DIP.isSet();
	}

	public static boolean getDownloadSyncOnClose() {
		return CIC_DOWNLOAD_SYNC_ON_CLOSE.isSet();
	}

	public static boolean getIgnoreUnexpectedDigest() {
		return CIC_IGNORE_UNEXPECTED_DIGEST.isSet();
	}

	public static boolean maintainAtocCompatibility() {
		return CIC_MAINTAIN_ATOC_COMPATIBILITY.isSet();
	}

	public static boolean getDontWriteAtoc() {
		return CIC_DONT_WRITE_ATOC.isSet();
	}

	/**
	 * Reading and writing the table of contents are separate switches, so getDontWriteAtoc and
	 * getIgnoreAtoc can be set independently.
	 */
	public static boolean getIgnoreAtoc() {
		return CIC_IGNORE_ATOC.isSet();
	}

	public static boolean isChmodNativeEnabled() {
		return CIC_CHMOD_NATIVE.isSet();
	}

	/**
	 * @return the simulated mount path, or null when the option is not set
	 */
	public static String getSimulatedMountPath() {
		// Returns the raw property value, not a boolean; it is null when unset because this option
		// has no default.
		return CIC_SIMULATED_MOUNT_PATH.value();
	}
}
