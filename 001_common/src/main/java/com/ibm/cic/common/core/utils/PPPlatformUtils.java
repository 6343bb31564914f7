package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.logging.ExceptionUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A platform policy factory to centralize the platform specific code for
 * PlatformUtils.
 */
@SuppressWarnings("nls")
class PPPlatformUtils extends AbstractPlatformPolicyFactory {

	/**
	 * The policies are inner classes, so they need this enclosing instance to be created.
	 */
	private final static PPPlatformUtils INSTANCE = new PPPlatformUtils();

	/** (non-Javadoc)
	 * @see com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory#createLinuxPolicy()
	 */
	protected Object createLinuxPolicy() {
		return new PPLinux();
	}

	/** (non-Javadoc)
	 * @see com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory#createSolarisPolicy()
	 */
	protected Object createSolarisPolicy() {
		return new PPSolaris();
	}

	/** (non-Javadoc)
	 * @see com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory#createAixPolicy()
	 */
	protected Object createAixPolicy() {
		return new PPAix();
	}

	/** (non-Javadoc)
	 * @see com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory#createHpuxPolicy()
	 */
	protected Object createHpuxPolicy() {
		return new PPHpux();
	}

	@Override
	protected Object createMacOSXPolicy() {
		return new PPMacOS();
	}

	@Override
	protected Object createWindowsPolicy() {
		return new PPWindows();
	}

	/** (non-Javadoc)
	 * @see com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory#createWindowsVistaPolicy()
	 */
	@Override
	protected Object createWindowsVistaPolicy() {
		return new PPWindowsVista();
	}

	/** (non-Javadoc)
	 * @see com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory#createZOSPolicy()
	 */
	@Override
	protected Object createZOSPolicy() {
		return new PPZOS();
	}

	/** (non-Javadoc)
	 * @see com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory#createOS400Policy()
	 */
	@Override
	protected Object createOS400Policy() {
		return new PPOS400();
	}
	
	/**
	 * Returns the platform specific instance for the current OS.
	 * The type of the returned object depends on the current OS, 
	 * see {@link AbstractPlatformPolicyFactory} for a list of supported OSes.
	 * 
	 * @return the platform specific policy for the current OS
	 */
	static PPCommon getPolicy() {
		// The cast holds because every create method returns a PPCommon subclass.
		return (PPCommon) INSTANCE.getPlatformPolicy();
	}

	/**
	 * Common policy for using PlatformUtils operations.
	 * The abstract methods declared by this class are those that use nontrivial
	 * implementation details that vary by platform.
	 */
	abstract class PPCommon {

		protected Properties environmentVariables = null;

		/** each platform strategy can add a list of invalid names that might be used
		 *  to construct a filename (only used in explicit calls to validateFileName()
		 */
		protected final String[] ALWAYS_INVALID_NAMES = {"", ".", ".."}; //$NON-NLS-1$

		/** Convenience method creating a new set picking up the values
		 *  from two input sets.
		 *
		 * @param names1 set 1
		 * @param names2 set 2
		 *
		 * @return a joint set
		 */
		protected Set createSet(String[] names1, String[] names2) {
			// The set is sized for the default 0.75 load factor so that filling it causes no
			// rehash. The Windows lists hold 3 and 23 names, giving 26 * 4 / 3 = 34. Duplicate
			// names collapse.
			Set result = new HashSet((names1.length + names2.length) * 4 / 3 /* factor */);
			for (String element : names1) {
				result.add(element);
			}
			for (String element : names2) {
				result.add(element);
			}
			return result;
		}

		/**
		 * Retrieves the value of an offering property as an int.
		 * If the property does not exist, cannot be parsed as an int, or the offering
		 * is <code>null</code>, the default value is returned.
		 *
		 * @param offering offering object to query
		 * @param property property to query
		 * @param defaultVal default value
		 *
		 * @return value of property or default value
		 */
		protected int getOfferingPropertyAsInt(IOffering offering, String property, int defaultVal) {
			if (offering != null) {
				String val = offering.getProperties().getProperty(property);
				if (val != null) {
					try {
						// Negative values are returned as given. Unparsable text is logged at
						// debug level and replaced by the default.
						return Integer.parseInt(val);
					} catch (NumberFormatException e) {
						ExceptionUtil.debugLogIllegalArgumentException(e);
						return defaultVal;
					}
				}
			}
			return defaultVal;
		}
		
		/**
		 * Executes the command specified in the cmdArray.
		 * 
		 * @param cmdArray the array of strings as required by ProcessBuilder.
		 * @param out the writer to attach to stdout
		 * @param err the writer to attach to stderr 
		 * @return true if the process exited with a return code of zero, false if not
		 */
		protected boolean executeCommand(String cmdArray[], StringWriter out, StringWriter err) {
			// Only exit code zero counts as success. out and err may be the same writer.
			if (PlatformUtils.runProcess(cmdArray, null, null, out, err) == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the current OS.
		 *
		 * @return the current OS
		 */
		abstract PlatformUtils.OS getOS();

		/**
		 * See {@link PlatformUtils#getEnvironmentVariables()}.
		 *
		 * @return See {@link PlatformUtils#getEnvironmentVariables()}
		 */
		abstract Properties getEnvironmentVariables();

		/**
		 * See {@link PlatformUtils#getEnvironmentVariable(String)}.
		 *
		 * @param key See
		 * {@link PlatformUtils#getEnvironmentVariable(String)}
		 *
		 * @return See
		 * {@link PlatformUtils#getEnvironmentVariable(String)}
		 */
		abstract String getEnvironmentVariable(String key);

		/**
		 * See {@link PlatformUtils#areSameDirectories(String, String)}.
		 *
		 * @param dir1 See {@link PlatformUtils#areSameDirectories(String, String)}
		 * @param dir2 See {@link PlatformUtils#areSameDirectories(String, String)}
		 *
		 * @return See {@link PlatformUtils#areSameDirectories(String, String)}
		 */
		abstract boolean areSameDirectories(String dir1, String dir2);

		/**
		 * See {@link PlatformUtils#getMaxInstallLocationLengthForOffering(IOffering)}.
		 *
		 * @param offering See {@link PlatformUtils#getMaxInstallLocationLengthForOffering(IOffering)}
		 *
		 * @return See {@link PlatformUtils#getMaxInstallLocationLengthForOffering(IOffering)}
		 */
		abstract int getMaxInstallLocationLengthForOffering(IOffering offering);

		/**
		 * See {@link PlatformUtils#getMaxCacheLocationLengthForOffering(IOffering)}.
		 *
		 * @param offering See {@link PlatformUtils#getMaxCacheLocationLengthForOffering(IOffering)}
		 *
		 * @return See {@link PlatformUtils#getMaxCacheLocationLengthForOffering(IOffering)}
		 */
		abstract int getMaxCacheLocationLengthForOffering(IOffering offering);
		

		/**
		 * see {@link PlatformUtils#getConcatCharForPath()}
		 * @return The concatenation character for these platform dependent paths.
		 */
		abstract String getConcatCharForPath();	
				
		/**
		 * See {@link PlatformUtils#validateFileName(String)}.
		 *
		 * @param filename See
		 *            {@link PlatformUtils#validateFileName(String)}
		 * @param isPartOfPath whether the name is a segment of a path
		 *
		 * @return See {@link PlatformUtils#validateFileName(String)}
		 */
		abstract IStatus validateFileName(String filename, boolean isPartOfPath);

		/**
		 * See {@link PlatformUtils#validatePath(String)}.
		 *
		 * @param path See {@link PlatformUtils#validatePath(String)}
		 *
		 * @return See {@link PlatformUtils#validatePath(String)}
		 */
		abstract IStatus validatePath(String path);

		/**
		 * See {@link PlatformUtils#createSymlink()}.
		 *
		 * @param symLinkName See {@link PlatformUtils#createSymlink()}
		 * @param target See {@link PlatformUtils#createSymlink()}
		 *
		 * @return See {@link PlatformUtils#createSymlink()}
		 */
		abstract int createSymlink(String symLinkName, String target);

		/**
		 * See {@link PlatformUtils#getUmask()}.
		 *
		 * @return See {@link PlatformUtils#getUmask()}
		 */
		abstract int getUmask();

		/**
		 * See {@link PlatformUtils#setUmask()}.
		 *
		 * @param newUmask See {@link PlatformUtils#setUmask()}
		 * @param out writer to stdout
		 * @param err writer to stderr
		 *
		 * @return See {@link PlatformUtils#setUmask()}
		 */
		abstract int setUmask(int newUmask, Writer out, Writer err);

		/**
		 * See {@link PlatformUtils#chmod}
		 */
		abstract int chmod(String[] fileLisi, final String perm, final boolean recursive, boolean shellSyntax, Writer out, Writer err);

		/**
		 * See {@link PlatformUtils#getOwningGroupForFile(String)}.
		 *
		 * @param fileName See {@link PlatformUtils#getOwningGroupForFile(String)}
		 * @return See {@link PlatformUtils#getOwningGroupForFile(String, boolean)}
		 */
		abstract String getOwningGroupForFile(String fileName, boolean followLink);

		/**
		 * See {@link PlatformUtils#getEffectiveGroupForProcess()}.
		 *
		 * @return See {@link PlatformUtils#getEffectiveGroupForProcess()}
		 */
		abstract String getEffectiveGroupForProcess();

		/**
		 * See {@link PlatformUtils#reboot()}.
		 *
		 * @return See {@link PlatformUtils#reboot()}
		 */
		abstract boolean reboot();

		/**
		 * See {@link PlatformUtils#getSpecialFolder(String)}.
		 *
		 * @param variableArg See {@link PlatformUtils#getSpecialFolder(String)}
		 * @return the special folder, or <code>null</code> if the requested folder is unknown
		 */
		abstract String getSpecialFolder(String variableArg, boolean for64bit);

		/**
		 * See {@link PlatformUtils#is64bitOS()}.
		 *
		 * @return See {@link PlatformUtils#is64bitOS()}
		 */
		abstract boolean is64bitOS();

		/**
		 * See {@link PlatformUtils#deduceInstallLocation(File)}
		 * @return See {@link PlatformUtils#deduceInstallLocation(File)}
		 */
		File deduceInstallLocation(File launcher) {
			return launcher;
		}
		
		/**
		 * See {@link PlatformUtils#getLauncherLocation(File)}
		 * @return See {@link PlatformUtils#getLauncherLocation(File)}
		 */
		File getLauncherLocation(File installLocation) {
			return installLocation;
		}


		/**
		 * See {@link PlatformUtils#getDefaultDataLocation()}.
		 *
		 * @return See {@link PlatformUtils#getDefaultDataLocation()}
		 */
		String getDefaultDataLocation() {
			// Admin mode uses the shared data folder, or the OS/400 folder on that system. Group
			// and user mode both use the per-user folder.
			if (CicCommonSettings.getAccessRightsMode().isAdminMode()) {
				if (CicCommonSettings.isOS400()) {
					return PlatformUtils.getSpecialFolder("OS400_APPDATA", false); //$NON-NLS-1$
				}
				return PlatformUtils.getSpecialFolder("COMMON_APPDATA", false); //$NON-NLS-1$
			} else if (CicCommonSettings.getAccessRightsMode().isGroupMode()) {
				return PlatformUtils.getSpecialFolder("APPDATA", false); //$NON-NLS-1$
			}
			return PlatformUtils.getSpecialFolder("APPDATA", false); //$NON-NLS-1$
		}
		
		/**
		 * See {@link PlatformUtils#getAdminInstallRootLocation(boolean)}.
		 * 
		 * @param for64bit
		 * @return See {@link PlatformUtils#getAdminInstallRootLocation(boolean)}
		 */
		String getAdminInstallRootLocation(boolean for64bit) {
			return PlatformUtils.getSpecialFolder("PROGRAM_FILES", for64bit); //$NON-NLS-1$
		}

		/**
		 * See {@link PlatformUtils#getUserInstallRootLocation()}.
		 * 
		 * @return See {@link PlatformUtils#getUserInstallRootLocation()}
		 */
		String getUserInstallRootLocation() {
			return System.getProperty("user.home"); //$NON-NLS-1$
		}

		/**
		 * See {@link PlatformUtils#getGroupInstallRootLocation()}.
		 * 
		 * @return See {@link PlatformUtils#getGroupInstallRootLocation()}
		 */
		String getGroupInstallRootLocation() {
			return System.getProperty("user.home"); //$NON-NLS-1$
		}

	}

	/**
	 * Windows policy for PlatformUtils.
	 */
	class PPWindows extends PPCommon {

		private final static String FILE_PATTERN_WIN32 = "[^|/:*?<>\"\\\\]+"; //$NON-NLS-1$
		private final Pattern pattern = Pattern.compile(FILE_PATTERN_WIN32);

		/**
		 * Device names reserved by Windows.
		 */
		private final String[] OS_INVALID_NAMES_LIST = {
		                                                "con", "prn", "aux", "nul", "clock$", "com1", "com2", "com3", "com4", "com5", "com6", "com7", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
		                                                "com8", "com9", "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
		                                                };
		/**
		 * The order of initialization matters here. The superclass field is set before this
		 * initializer runs, and OS_INVALID_NAMES_LIST is declared above, so both arrays are filled
		 * when createSet reads them.
		 */
		private final Set OS_INVALID_NAMES = createSet(ALWAYS_INVALID_NAMES, OS_INVALID_NAMES_LIST);

		private static final int MAX_WIN32_PATH = 256; // do not include space for the terminating null

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getOS()
		 */
		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.WIN32;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getEnvironmentVariables()
		 */
		Properties getEnvironmentVariables() {
			// The table is built on first use and kept. Later changes to the registry or
			// environment are not seen by this instance.
			if (environmentVariables == null) {
				environmentVariables = new Properties();

				Map<String,String> envvars = System.getenv();
				for (Map.Entry<String,String> entry : envvars.entrySet()) {
					// Keys are stored upper-case so lookups ignore case, as Windows does. "Path"
					// and "path" both become "PATH".
					environmentVariables.setProperty(entry.getKey().toUpperCase(), entry.getValue());
				}
				// PATH is rebuilt from the registry, machine value first and then user value. This
				// replaces the value inherited by the process. "C:\A" and "C:\B" give "C:\A;C:\B".
				// No ';' is added if the machine value already ends with one.
				StringBuffer path = new StringBuffer();
				String systemVarPath = NativeUtils.regRead("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\Path", true); //$NON-NLS-1$
				if (systemVarPath != null)
					path.append(systemVarPath);
				String userVarPath = NativeUtils.regRead("HKEY_CURRENT_USER\\Environment\\Path", true); //$NON-NLS-1$
				if (userVarPath != null) {
					if ((path.length() != 0) && (path.charAt(path.length() - 1) != ';')) {
						path.append(';');
					}
					path.append(userVarPath);
				}
				if (path.length() > 0) {
					environmentVariables.setProperty("PATH", path.toString()); //$NON-NLS-1$
				} else
					environmentVariables.remove("PATH"); //$NON-NLS-1$
			}
			return environmentVariables;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getEnvironmentVariable(java.lang.String)
		 */
		String getEnvironmentVariable(String key) {
			return getEnvironmentVariables().getProperty(key.toUpperCase());
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#areSameDirectories(java.lang.String, java.lang.String)
		 */
		boolean areSameDirectories(String dir1, String dir2) {
			// Comparison ignores case and surrounding blanks but not separator style. "C:\a"
			// equals " c:\A", but "C:/a" does not.
			return dir1.trim().equalsIgnoreCase(dir2.trim());
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getMaxInstallLocationLengthForOffering(com.ibm.cic.common.core.model.IOffering)
		 */
		int getMaxInstallLocationLengthForOffering(IOffering offering) {
			return getOfferingPropertyAsInt(offering, "maxInstallLocationPathLength.win32", MAX_WIN32_PATH); //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getMaxCacheLocationLengthForOffering(com.ibm.cic.common.core.model.IOffering)
		 */
		int getMaxCacheLocationLengthForOffering(IOffering offering) {
			return getOfferingPropertyAsInt(offering, "maxCacheLocationPathLength.win32", MAX_WIN32_PATH); //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#validateFileName(java.lang.String, boolean)
		 */
		protected IStatus validateFileName(String filename, boolean isPartOfPath) {
			//on win32 allow dots when this is part of a path
			if (isPartOfPath && (filename.equals(".") || filename.equals(".."))) { //$NON-NLS-1$ //$NON-NLS-2$
				return Status.OK_STATUS;
			}
			// Only empty or all-blank names fail here. Names that merely contain spaces pass.
			if (filename.trim().length() == 0) {
				return Statuses.ERROR.get(Messages.FileName_WhitespacesEntered);
			}

			Matcher matcher = pattern.matcher(filename);
			if (!matcher.matches()) {
				return Statuses.ERROR.get(Messages.FileName_IllegalCharacterWin32);
			}

			// For win32 some names are illegal when used without extension
			// or when followed by an extension.
			String name = filename.toLowerCase();
			// Reserved device names are rejected with or without an extension. "CON.txt" and
			// "com1" fail. ".con" keeps its leading dot, so it is not matched. "." and ".." are
			// not stripped either, and are rejected through ALWAYS_INVALID_NAMES.
			int index = name.indexOf("."); //$NON-NLS-1$
			if (index > 0) {
				name = name.substring(0, index);
			}
			if (OS_INVALID_NAMES.contains(name)) {
				return Statuses.ERROR.get(Messages.FileName_IllegalNameWin32, new Object[] {name});
			}
			return Status.OK_STATUS;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#validatePath(java.lang.String)
		 */
		IStatus validatePath(String path) {
			assert (path != null);
			if (path.length() == 0) {
				return Statuses.ERROR.get(Messages.FileName_ZeroPathLength);
			}
			// The limit is compared against String length, so 256 characters are allowed and 257
			// are rejected.
			if (path.length() > MAX_WIN32_PATH) {
				return Statuses.ERROR.get(Messages.FileName_MaxPathLength, MAX_WIN32_PATH);
			}
			if (!new File(path).isAbsolute()) {
				return Statuses.ERROR.get(Messages.FileName_RelativePath);
			}

			if (path.startsWith("\\\\")) { //$NON-NLS-1$
				return validateWin32UncPath(path);
			} else {
				return validateWin32LocalPath(path);
			}
		}

		/**
		 * Validates a Win32 UNC path.
		 *
		 * @param path the path to validate
		 *
		 * @return a status object representing the outcome of the validation
		 */
		private IStatus validateWin32UncPath(String path) {
			if (path.length() == "\\\\".length()) { //$NON-NLS-1$
				return Statuses.ERROR.get(Messages.FileName_InvalidUncPath);
			}

			// For "\\server\share", machineName is "server" and "share" is validated as a path. A
			// trailing separator with nothing after it, as in "\\server\", is rejected.
			int index = path.indexOf(File.separator, "\\\\".length()); //$NON-NLS-1$
			if (index == -1) {
				return Statuses.ERROR.get(Messages.FileName_InvalidUncPath);
			}

			String machineName = path.substring("\\\\".length(), index); //$NON-NLS-1$
			if ((machineName.length() == 0) || (path.length() == index + 1)) {
				return Statuses.ERROR.get(Messages.FileName_InvalidUncPath);
			}

			return validateWin32RelativePath(path.substring(index + 1));
		}

		/**
		 * Validates a Win32 local path.
		 *
		 * @param path the path to validate
		 *
		 * @return a status object representing the outcome of the validation
		 */
		private IStatus validateWin32LocalPath(String path) {
			if (path.length() < 2) {
				return Statuses.ERROR.get(Messages.FileName_InvalidLocalPath);
			}

			if (!Character.isLetter(path.charAt(0)) || (path.charAt(1) != ':')) {
				return Statuses.ERROR.get(Messages.FileName_InvalidLocalPath);
			}

			// A bare drive such as "C:" is accepted. "C:foo" fails because the third character
			// must be a separator.
			if (path.length() == 2) {
				return Status.OK_STATUS;
			}

			if ((path.charAt(2) != '\\') && (path.charAt(2) != '/')) {
				return Statuses.ERROR.get(Messages.FileName_InvalidLocalPath);
			}

			return validateWin32RelativePath(path.substring(2));
		}

		/**
		 * Validates a Win32 path that is known to start with a slash.
		 *
		 * @param path the path to validate
		 *
		 * @return a status object representing the outcome of the validation
		 */
		private IStatus validateWin32RelativePath(String path) {
			// The path must be non-empty. Both callers guarantee at least one character. A lone
			// separator is a valid root.
			char first = path.charAt(0);
			if ((first == '\\') || (first == '/')) {
				if (path.length() == 1) {
					return Status.OK_STATUS;
				}
				path = path.substring(1);
			}

			// String.split drops trailing empty strings, so "C:\a\" passes. A doubled separator,
			// as in "C:\a\\b", yields an empty segment, which fails the blank check.
			String[] filenames = path.split("[\\\\/]"); //$NON-NLS-1$
			for (String filename : filenames) {
				IStatus status = validateFileName(filename, true);
				if (!status.isOK()) {
					return status;
				}
			}

			return Status.OK_STATUS;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#createSymlink(java.lang.String, java.lang.String)
		 */
		int createSymlink(String symlinkName,String linktoName) {
			PlatformUtils.log.error(Messages.CreateSymLink_NotSupportedOnWindows);
			return -1;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getUmask()
		 */
		int getUmask() {
			PlatformUtils.log.error(Messages.GetUmask_NotSupportedOnWindows);
			return -1;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#setUmask(int, java.io.Writer, java.io.Writer)
		 */
		int setUmask(int newUmask, Writer out, Writer err) {
			PlatformUtils.log.error(Messages.SetUmask_NotSupportedOnWindows);
			return -1;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#chmod(java.lang.String[], java.lang.String, boolean, boolean, java.io.Writer, java.io.Writer)
		 */
		int chmod(String[] fileLisi, final String perm, final boolean recursive, boolean shellSyntax, Writer out, Writer err) {
			// Chmod is not supported on windows, return success.
			PlatformUtils.log.info(Messages.Chmod_NotSupportedOnWindows);
			// On Windows chmod reports success, so callers can run the same code on every
			// platform.
			return 0;
		}


		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getOwningGroupForFile(java.lang.String, boolean)
		 */
		String getOwningGroupForFile(String fileName, boolean followLink) {
			// Windows has no owning group. An empty string is returned rather than null.
			return ""; //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getEffectiveGroupForProcess()
		 */
		String getEffectiveGroupForProcess() {
			return ""; //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#reboot()
		 */
		boolean reboot() {
			PlatformUtils.log.debug("reboot()"); //$NON-NLS-1$
			boolean result = NativeUtils.rebootOs(true);
			PlatformUtils.log.debug("reboot() result: {0}", result); //$NON-NLS-1$
			return result;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getSpecialFolder(java.lang.String, boolean)
		 */
		String getSpecialFolder(String variableArg, boolean for64bit) {

			String folder = NativeUtils.winSpecialFolder(variableArg, for64bit);

			// On a 64-bit OS, a 32-bit request for a program-files folder gets " (x86)" appended
			// once. "C:\Program Files" becomes "C:\Program Files (x86)".
			if (folder != null && UserOptions.CIC_IS_64_BIT_OS.isSet() && !for64bit) {
				if ("PROGRAM_FILES".equals(variableArg) || "PROGRAM_FILES_COMMON".equals(variableArg)) { //$NON-NLS-1$ //$NON-NLS-2$
					final String x86suffix = " (x86)"; //$NON-NLS-1$
					if (!folder.endsWith(x86suffix)) {
						folder = folder.concat(x86suffix);
					}
				}
			}
			return folder;
		}

		String getConcatCharForPath() {
			return " "; //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#is64bitOS()
		 */
		public boolean is64bitOS() {
			String val = NativeUtils.regRead("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0\\Identifier", false); //$NON-NLS-1$
			// Any processor identifier without "x86" counts as 64-bit. An unreadable value counts
			// as 32-bit.
			if (val != null && val.indexOf("x86") == -1) { //$NON-NLS-1$
				return true;
			}
			return false;
		}
	}

	/**
	 * Windows Vista policy for PlatformUtils.
	 */
	class PPWindowsVista extends PPWindows {

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPWindows#getOS()
		 */
		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.WIN32_VISTA;
		}
	}

	/**
	 * Linux policy for PlatformUtils.
	 */
	class PPLinux extends PPCommon {

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getOS()
		 */
		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.LINUX;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getEnvironmentVariables()
		 */
		Properties getEnvironmentVariables() {
			if (environmentVariables == null) {
				environmentVariables = new Properties();
				Map<String,String> envvars = System.getenv();
				for (Map.Entry<String,String> entry : envvars.entrySet()) {
					environmentVariables.setProperty(entry.getKey(), entry.getValue());
				}
			}
			return environmentVariables;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getEnvironmentVariable(java.lang.String)
		 */
		String getEnvironmentVariable(String key) {
			return getEnvironmentVariables().getProperty(key);
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#areSameDirectories(java.lang.String, java.lang.String)
		 */
		boolean areSameDirectories(String dir1, String dir2) {
			return dir1.trim().equals(dir2.trim());
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getMaxInstallLocationLengthForOffering(com.ibm.cic.common.core.model.IOffering)
		 */
		int getMaxInstallLocationLengthForOffering(IOffering offering) {
			return getOfferingPropertyAsInt(offering, "maxInstallLocationPathLength.linux", 1024); //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getMaxCacheLocationLengthForOffering(com.ibm.cic.common.core.model.IOffering)
		 */
		int getMaxCacheLocationLengthForOffering(IOffering offering) {
			return getOfferingPropertyAsInt(offering, "maxCacheLocationPathLength.linux", 1024); //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#createSymlink(java.lang.String, java.lang.String)
		 */
		int createSymlink(String symlinkName,String linktoName) {
			return NativeUtils.createSymlink(symlinkName, linktoName);
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getUmask()
		 */
		int getUmask() {
			return NativeUtils.getUmask();
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#setUmask(int, java.io.Writer, java.io.Writer)
		 */
		int setUmask(int newUmask, Writer out, Writer err) {
			return NativeUtils.setUmask(newUmask);
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getOwningGroupForFile(java.lang.String, boolean)
		 */
		String getOwningGroupForFile(String fileName, boolean followLink) {
			String groupname = null;
			if (fileName != null) {
				File fPath = new File(fileName);
				// The result is null when the name is null or the file is missing. With
				// followLink, the canonical path's group is read, which is the link target's
				// group.
				if (fPath.exists())
					groupname = NativeUtils.getFileGroup(followLink ? FileUtil.getCanonicalPath(fPath) : fPath.getPath());
			}
			return groupname;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getEffectiveGroupForProcess()
		 */
		String getEffectiveGroupForProcess() {
			return NativeUtils.getEffectiveGroup();
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#validateFileName(java.lang.String, boolean)
		 */
		protected IStatus validateFileName(String filename, boolean isPartOfPath) {
			// Only the platform separator, '/', is illegal in a single name.
			if (filename.indexOf(File.separator) > -1) {
				return Statuses.ERROR.get(Messages.FileName_IllegalCharacterLinux);
			}
			//if this is part of a path allow dots
			if (!isPartOfPath) {
				if (filename.trim().length() == 0) {
					return Statuses.ERROR.get(Messages.FileName_WhitespacesEntered);
				}
				if (filename.equals(".") || filename.equals("..")) { //$NON-NLS-1$ //$NON-NLS-2$
					return Statuses.ERROR.get(Messages.FileName_DotDotInvalid);
				}
			}
			return Status.OK_STATUS;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#validatePath(java.lang.String)
		 */
		IStatus validatePath(String path) {
			assert (path != null);
			if (path.length() == 0) {
				return Statuses.ERROR.get(Messages.FileName_ZeroPathLength);
			}
			if (!new File(path).isAbsolute()) {
				return Statuses.ERROR.get(Messages.FileName_RelativePath);
			}

			// Backslash is treated as a separator here too, so "a\b" is checked as two names,
			// although validateFileName alone accepts a backslash.
			String[] filenames = path.split("[\\\\/]"); //$NON-NLS-1$
			for (String filename : filenames) {
				IStatus status = validateFileName(filename, true);
				if (!status.isOK()) {
					return status;
				}
			}

			return Status.OK_STATUS;
		}
		
		boolean validateChmodArgs(String[] fileList, final String perm, Writer out, Writer err) {
			// Missing arguments throw instead of returning false. An empty list counts as missing.
			if (perm == null || fileList == null || fileList.length == 0 ) {
				throw new IllegalArgumentException(Messages.Chmod_IllegalArguments);
			}
			// Get the line separator
			String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
			if (lineSeparator == null || lineSeparator.length() == 0) {
				lineSeparator = "\n"; //$NON-NLS-1$
			}
			boolean isValid = true;
			// Relative paths starting with '~' are rejected
			for (int i=0;i<fileList.length; i++) {
				// "~" is never expanded. ProcessBuilder runs no shell, and quoteForShell escapes
				// '~', so "~/x" would name a literal "~" directory. Every such entry is reported
				// before false is returned.
				if (fileList[i].startsWith("~") && !(new File(fileList[i]).isAbsolute())) { //$NON-NLS-1$
					try {
						err.append(NLS.bind(Messages.Chmod_RequiresAbsolutePaths, fileList[i]));
						err.append(lineSeparator);
					} catch (IOException ioe) {
						//ignore
					}
					isValid = false;
				}
			}
			try {
				err.flush();
			} catch (IOException ioe) {
				//ignore
			}
			return isValid;
		}
		
		
		
		private String quoteForShell(String s) {
			StringBuilder sb = new StringBuilder(s.length() * 2);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (Character.isLetterOrDigit(c) || "*?[]/._-+,=".indexOf(c) >= 0) { //$NON-NLS-1$
					sb.append(c);
				} else if (c == '\n') {
					// A newline cannot be escaped with a backslash, because sh treats
					// backslash-newline as a line continuation and drops both characters. Single
					// quotes keep it literal.
					sb.append("'\n'"); //$NON-NLS-1$
				} else {
					// Every other character is escaped, including spaces, quotes, '$', '~' and
					// ';'. So none of them splits the word or expands in the shell.
					sb.append('\\').append(c);
				}
			}
			return sb.toString();
		}

		private String quoteForBackquotes(String s) {
			// Backslashes must be doubled first. Otherwise the backslashes added before '`' and
			// '$' would be doubled again, and the shell would see a literal backslash followed by
			// a live '`' or '$'.
			return s.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}

		private boolean isSetIdOrStickyPerm(String perm) {
			// Any 's' or 't' letter in a symbolic mode such as "u+s" or "+t" sends the call to the
			// native chmod.
			if (perm.contains("s") || perm.contains("t")) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			try {
				int val = Integer.parseInt(perm, 8);
				// 01000 is octal, 512 decimal, and is the sticky bit. "1755" parses to octal 1755
				// (decimal 1005) and counts as special. "755" (493) and exactly "1000" do not. A
				// mode that is not octal and has no 's' or 't' falls through to false.
				if (val > 01000) { //Octal format - 1000 is sticky bit
					return true;
				}
			} catch (Throwable t) {
				//do nothing
			}
			return false;
		}
		
		private void getExpandedFiles(List<Path> expandedFiles, String file) {
			File currFile = new File(file);
			String pattern = currFile.getName();
			// A name without '*' or '?' is taken as is, even if it does not exist, so that the
			// existence check in chmod can report it.
			if (!pattern.contains("*") && !pattern.contains("?"))   { //$NON-NLS-1$ //$NON-NLS-2$
				expandedFiles.add(currFile.toPath());
				return;
			} 
			File parentFile = currFile.getParentFile();
			// A pattern whose parent directory is missing, or is a file, expands to nothing.
			if (parentFile == null || !parentFile.exists() || parentFile.isFile()) {
				return;
			}
			File children[] = parentFile.listFiles();
			if (children == null || children.length == 0) {
				return;
			}
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern); //$NON-NLS-1$
			for (File child : children ) {
				Path path = child.toPath();
				if (matcher.matches(path.getFileName())) {
					expandedFiles.add(path);
				}
			}
		}
		
		private Path[] getExpandedFiles(String[] fileList) {
			List<Path> expandedFiles = new ArrayList<Path>();
			for (String file : fileList) {
				getExpandedFiles(expandedFiles, file);
			}
			return expandedFiles.toArray(new Path[expandedFiles.size()]);
		}
		
		int chmod(String[] fileList, final String perm, final boolean recursive, boolean shellSyntax, Writer out, Writer err) {
			final int SUCCESS = 0;
			final int FAILURE = -1;
			int status = FAILURE;
			String exceptionStr = ""; //$NON-NLS-1$
			
			// A null writer from the caller is replaced by a local buffer. Its content is then
			// sent to the log instead of being handed back.
			boolean writeOut = out == null;
			if (out == null) {
				out = new StringWriter(); 
			}
			
			boolean writeErr = err == null;
			if (err == null) {
				err = new StringWriter();
			}
			
			if (validateChmodArgs(fileList, perm, out, err)) {
				status = SUCCESS;
				// The NIO engine is used only when native chmod is not forced, the mode sets no
				// setuid, setgid or sticky bit, and the call is not recursive. Every other case
				// goes straight to chmodNative.
				if (!UserOptions.isChmodNativeEnabled() && !isSetIdOrStickyPerm(perm) && !recursive) { //Call nio default security
					NIOChmodEngine chmod = null;
					try {
						chmod = new NIOChmodEngine(perm);
					} catch (Throwable t) {
						exceptionStr = t.getMessage();
						// A failed engine construction leaves chmod null. The status check in the
						// loop condition then stops the loop before chmod.apply is reached, and
						// the failure is retried natively below.
						status = FAILURE;
					}
					// Only the last name segment is glob-expanded. A pattern that matches nothing
					// contributes no paths, so it adds no work and reports no error.
					Path[] files = getExpandedFiles(fileList);
					for (int i=0; i<files.length && status == SUCCESS; i++) {
						Path file = files[i];
						Path fileName = file.getFileName();
						// getFileName() is null for a root path such as "/".
						if (fileName == null) {
							exceptionStr =  Messages.Chmod_IllegalArguments;
							status  = FAILURE;
							break;
						}
						try {
							if (!Files.exists(file)) {
								err.append(NLS.bind(Messages.Chmod_File_Doesnt_Exist, file));
								// A missing file ends the call at once with FAILURE and no native
								// retry. The message is written to err but never logged here.
								return FAILURE;
							}
							chmod.apply(file);
							PlatformUtils.log.debug(Messages.Chmod_Execute_Msg, file, perm);
						} catch(IOException ioe) {
							exceptionStr =  ioe.getMessage();
							status  = FAILURE;
						} catch(NumberFormatException ne) {
							exceptionStr =  ne.getMessage();
							status  = FAILURE;
						} catch(IllegalArgumentException iae) {
							exceptionStr =  iae.getMessage();
							status  = FAILURE;
						} catch(java.lang.UnsupportedOperationException ue) {
							exceptionStr =  ue.getMessage();
							status = FAILURE;
						}
					}
				} else {
					// out and err are already non-null here, so chmodNative treats them as
					// caller-owned and does not log them itself.
					return chmodNative(fileList, perm, recursive, shellSyntax, out, err);
				}
			}
			try {
				if (status == FAILURE) {
					// After any NIO failure the reason is appended to err, and the buffers are
					// logged only if this method created them. The whole list is then rerun
					// through chmodNative, whose status is returned.
					err.append(exceptionStr);
					err.append(CommonDef.EOL);
					err.append(NLS.bind(Messages.Chmod_Error, 1));
					if (writeErr) {
						PlatformUtils.log.error(Messages.Chmod_Msg, err);
					}
					
					if (writeOut &&  out.toString().length() > 0) {
						PlatformUtils.log.info(Messages.Chmod_Msg, out);
					}
					out.append(NLS.bind(Messages.Chmod_Native_Call));
					status = chmodNative(fileList, perm, recursive, shellSyntax, out, err);
				}
			} catch (IOException ioe) {
				PlatformUtils.log.error(Messages.Chmod_Error, ioe);
			}
			return status;

		}
			
		/** (non-Javadoc)
		 * See {@link PlatformUtils#chmod(String[], String, boolean, boolean, Writer, Writer)}
		 */
		int chmodNative(String[] fileList, String perm, boolean recursive, boolean shellSyntax, Writer out, Writer err) {
			int status = -1;
			boolean writeOut = out == null;
			if (out == null) {
				out = new StringWriter(); 
			}
			
			boolean writeErr = err == null;
			if (err == null) {
				err = new StringWriter();
			}
				
			if (validateChmodArgs(fileList,perm, out, err)) {
				status = 0;
				String chmod = null;
				// The system chmod is looked for in /bin, then /usr/bin. If neither exists,
				// nothing runs and -1 is returned.
				if (new File("/bin/chmod").exists()) { //$NON-NLS-1$
					chmod = "/bin/chmod"; //$NON-NLS-1$
				} else if (new File("/usr/bin/chmod").exists()) { //$NON-NLS-1$
					chmod = "/usr/bin/chmod"; //$NON-NLS-1$
				} else {
					PlatformUtils.log.error(Messages.Chmod_NotFound);
					return -1;
				}
				
				List cmdList = new ArrayList();
				if (shellSyntax) {
					if (new File("/bin/sh").exists()) { //$NON-NLS-1$
						cmdList.add("/bin/sh"); //$NON-NLS-1$
					} else {
						cmdList.add("sh"); //$NON-NLS-1$
					}
					cmdList.add("-c"); //$NON-NLS-1$
					if (recursive) {
						// In shell mode, options and mode are collected into one command string
						// rather than separate arguments.
						chmod += " -R"; //$NON-NLS-1$
					}
					chmod += (" " + quoteForShell(perm)); //$NON-NLS-1$
				} else {
					cmdList.add(chmod);
					if (recursive) {
						cmdList.add("-R"); //$NON-NLS-1$
					}
					cmdList.add(perm);
				}
			
				for(String element : fileList) {
					/** We are looping for each file. Copy cmdList to chmodCmdList before adding the filename */
					List chmodCmdList = new ArrayList(cmdList);
					File workingDir = new File (element).getParentFile();									
					if (shellSyntax) {  
						String filename = new File(element).getName();					
						// chmod for this filename has to be executed in the specified working directory.
						// Adding the possible wildcard path to complete the filename
						while(workingDir!=null && workingDir.getAbsolutePath().indexOf("*")>0) { //$NON-NLS-1$
							filename=workingDir.getName()+File.separator+filename;
							workingDir = workingDir.getParentFile();
						}
						// Escape shell special characters in the filename, keeping wildcards
						String chmodCmd = '`' + quoteForBackquotes(chmod + " " + quoteForShell(filename)) + " " + '`'; //$NON-NLS-1$ //$NON-NLS-2$
						chmodCmdList.add(chmodCmd);
					} else {	
						// Only the bare name is passed, and the process runs in the parent
						// directory. No shell runs here, so wildcards are not expanded.
						chmodCmdList.add(new File(element).getName());
					}
					String[] cmd = (String[])chmodCmdList.toArray(new String[0]);
					int returnStatus = PlatformUtils.runProcess(cmd, null, workingDir, out, err);
					if (returnStatus != 0) {
						// One failing file marks the whole call -1, but the remaining files are
						// still processed.
						status = -1;
						try {
							err.append(NLS.bind(Messages.Chmod_Error, returnStatus));
						}catch (IOException e) {
							//do nothing
						}
					}
				}
			}
			// Output is logged only on failure, and only for buffers this method created.
			if (status != 0) {
				if (writeOut &&  out.toString().length() > 0) {
					PlatformUtils.log.info(Messages.Chmod_Msg, out);
				}
				if (writeErr &&  err.toString().length() > 0) {
					PlatformUtils.log.error(Messages.Chmod_Msg, err);
				}
			}
			return status;	
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#reboot()
		 */
		boolean reboot() {
			// Reboot is only supported on Windows. Every other policy inherits this exception.
			throw new java.lang.UnsupportedOperationException(Messages.Reboot_NotSupportedOnThisOS);
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getSpecialFolder(java.lang.String, boolean)
		 */
		String getSpecialFolder(String variableArg, boolean for64bit) {

			if ("PROGRAM_FILES".equals(variableArg)) { //$NON-NLS-1$
				return "/opt"; //$NON-NLS-1$
			} else if ("COMMON_APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return "/var"; //$NON-NLS-1$
			} else if ("APPDATA".equals(variableArg)) { //$NON-NLS-1$
				// The per-user folder is "var" under the home directory.
				return new CicFileLocation(System.getProperty("user.home")).append("/var").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("OS400_APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return "/QIBM/UserData"; //$NON-NLS-1$
			} else if ("OS400_PROGRAM_FILES".equals(variableArg)) { //$NON-NLS-1$
				return new CicFileLocation(System.getProperty("user.home")).toString(); //$NON-NLS-1$
			}
			// return <null> in order to indicate that the requested
			// folder is unknown
			return null;
		}


		/**
		 * Paths are joined with nothing on these platforms, while Windows uses a space.
		 */
		String getConcatCharForPath() {
			return ""; //$NON-NLS-1$
		}
		
		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#is64bitOS()
		 */
		public boolean is64bitOS() {
			// If neither known path exists, "uname" is resolved by the process search path. Only
			// x86_64, ppc64 and s390x in the output count as 64-bit.
			String[] cmdArray = { "uname", "-a" }; //$NON-NLS-1$ //$NON-NLS-2$
			if (new File("/bin/uname").exists()) { //$NON-NLS-1$
				cmdArray[0] = "/bin/uname"; //$NON-NLS-1$
			} else if (new File("/usr/bin/uname").exists()) { //$NON-NLS-1$
				cmdArray[0] = "/usr/bin/uname"; //$NON-NLS-1$
			}
			StringWriter out = new StringWriter(4096);
			if (executeCommand(cmdArray, out, out))  {
				String output = out.toString();
				if (output.indexOf("x86_64") >= 0 || output.indexOf("ppc64") >= 0 || output.indexOf("s390x") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
			}
			return false;
		}
	}


	class PPSolaris extends PPLinux {

		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.SOLARIS;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPLinux#is64bitOS()
		 */
		public boolean is64bitOS() {
			String[] cmdArray = { "isainfo", "-v" }; //$NON-NLS-1$ //$NON-NLS-2$
			if (new File("/bin/isainfo").exists()) { //$NON-NLS-1$
				cmdArray[0] = "/bin/isainfo"; //$NON-NLS-1$
			} else if (new File("/usr/bin/isainfo").exists()) { //$NON-NLS-1$
				cmdArray[0] = "/usr/bin/isainfo"; //$NON-NLS-1$
			}

			StringWriter out = new StringWriter(4096);
			if (executeCommand(cmdArray, out, out) && out.toString().indexOf("64-bit") >= 0) { //$NON-NLS-1$
				return true;
			}
			return false;
		}
	}

	class PPAix extends PPLinux {

		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.AIX;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPLinux#is64bitOS()
		 */
		public boolean is64bitOS() {
			// First try and use the ps -e command to look for
			// the shlap64 module
			String[] psCmd = { "ps", "-e" }; //$NON-NLS-1$ //$NON-NLS-2$
			if (new File("/bin/ps").exists()) { //$NON-NLS-1$
				psCmd[0] = "/bin/ps"; //$NON-NLS-1$
			} else if (new File("/usr/bin/ps").exists()) { //$NON-NLS-1$
				psCmd[0] = "/usr/bin/ps"; //$NON-NLS-1$
			}

			StringWriter psCmdOut = new StringWriter(4096);
			StringWriter psCmdErr = new StringWriter();

			// The first check looks for the shlap64 process. If that fails, the KERNEL_BITMODE
			// from getconf must parse to exactly 64.
			if (executeCommand(psCmd, psCmdOut, psCmdErr)) {
				String output = psCmdOut.toString();
				if (output.indexOf("shlap64") >= 0) { //$NON-NLS-1$
					return true;
				}
			}

			// If that didn't work, use the getconf command to get the
			// KERNEL_BITMODE
			String[] getconfCmd = { "getconf", "KERNEL_BITMODE" }; //$NON-NLS-1$ //$NON-NLS-2$
			if (new File("/usr/bin/getconf").canExecute()) { //$NON-NLS-1$
				getconfCmd[0] = "/usr/bin/getconf"; //$NON-NLS-1$
			}
			StringWriter getconfCmdOut = new StringWriter(128);
			StringWriter getconfCmdErr = new StringWriter(128);
			if (executeCommand(getconfCmd, getconfCmdOut, getconfCmdErr)) {
				try {
					// Output that does not parse is logged, and the method falls through to false.
					int mode = Integer.parseInt(getconfCmdOut.toString().trim());
					if (mode == 64) {
						return true;
					}
				} catch (Exception e) {
					PlatformUtils.log.error(e, "Received '{0}' from {1} {2}. Expected either '32' or '64'.", //$NON-NLS-1$
							getconfCmdOut.toString().trim(), getconfCmd[0], getconfCmd[1]);
				}
			}
			return false;

		}

	}

	class PPHpux extends PPLinux {

		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.HPUX;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPLinux#is64bitOS()
		 */
		public boolean is64bitOS() {
			String[] cmdArray = { "getconf", "KERNEL_BITS" }; //$NON-NLS-1$ //$NON-NLS-2$
			if (new File("/bin/getconf").exists()) { //$NON-NLS-1$
				cmdArray[0] = "/bin/getconf"; //$NON-NLS-1$
			} else if (new File("/usr/bin/getconf").exists()) { //$NON-NLS-1$
				cmdArray[0] = "/usr/bin/getconf"; //$NON-NLS-1$
			}

			StringWriter out = new StringWriter(4096);
			// The output must begin with "64". Both streams go to the same writer, so an error
			// message makes this false.
			if (executeCommand(cmdArray, out, out) && out.toString().startsWith("64")) { //$NON-NLS-1$
				return true;
			}

			return false;
		}
	}

	class PPMacOS extends PPLinux {

		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.MACOSX;
		}

		
		File getLauncherLocation(File installLocation) {
			File[] product = installLocation.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".app");
				}
			});
			// The first ".app" entry is used. If there are several, which one comes first depends
			// on listFiles order. For ".../IM" containing "IM.app" the result is
			// ".../IM/IM.app/Contents/MacOS". With no bundle, the location is returned unchanged.
			return product != null && product.length > 0 ? new File(String.format("%s/Contents/MacOS", product[0])) : installLocation;
			
		}
		
		File deduceInstallLocation(File launcherLocation) {
			// This is the inverse of getLauncherLocation. ".../IM/IM.app/Contents/MacOS" goes up
			// three levels to ".../IM".
			if (launcherLocation.getName().equals("MacOS") && launcherLocation.getParentFile().getName().equals("Contents")) {
				return launcherLocation.getParentFile().getParentFile().getParentFile();
			}
			return launcherLocation;
		}
		
		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPLinux#getSpecialFolder(java.lang.String, boolean)
		 */
		@Override
		String getSpecialFolder(String variableArg, boolean for64bit) {

			if ("PROGRAM_FILES".equals(variableArg)) { //$NON-NLS-1$
				return "/Applications"; //$NON-NLS-1$
			} else if ("COMMON_APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return "/var"; //$NON-NLS-1$
			} else if ("APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return new CicFileLocation(System.getProperty("user.home")).append("/var").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Any key not handled here, such as the OS/400 keys, uses the Linux mapping.
			return super.getSpecialFolder(variableArg, for64bit);
		}

	}


	class PPZOS extends PPLinux {

		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.ZOS;
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPCommon#getDefaultDataLocation()
		 */
		String getDefaultDataLocation() {
			// On z/OS only user mode gets a per-user folder. Group mode shares the common folder,
			// unlike the default policy.
			if (!CicCommonSettings.getAccessRightsMode().isAdminMode() && !CicCommonSettings.getAccessRightsMode().isGroupMode()) {
				return getSpecialFolder("ZOS_APPDATA", false); //$NON-NLS-1$
			}
			return getSpecialFolder("ZOS_COMMON_APPDATA", false); //$NON-NLS-1$
		}

		/** (non-Javadoc)
		 * @see com.ibm.cic.common.core.utils.PPPlatformUtils.PPLinux#getSpecialFolder(java.lang.String, boolean)
		 */
		@Override
		String getSpecialFolder(String variableArg, boolean for64bit) {

			// The z/OS keys and the generic keys map to the same folders. Unknown keys return null
			// without falling back to the Linux mapping.
			if ("ZOS_PROGRAM_FILES".equals(variableArg)) { //$NON-NLS-1$
				return "/InstallationManager/bin"; //$NON-NLS-1$
			} else if ("PROGRAM_FILES".equals(variableArg)) { //$NON-NLS-1$
				return "/InstallationManager/bin"; //$NON-NLS-1$
			} else if ("ZOS_COMMON_APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return "/InstallationManager"; //$NON-NLS-1$
			} else if ("COMMON_APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return "/InstallationManager"; //$NON-NLS-1$
			} else if ("ZOS_APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return new CicFileLocation(System.getProperty("user.home")).append("/InstallationManager").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("APPDATA".equals(variableArg)) { //$NON-NLS-1$
				return new CicFileLocation(System.getProperty("user.home")).append("/InstallationManager").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// return <null> in order to indicate that the requested
			// folder is unknown
			return null;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean is64bitOS() {
			return true;
		}
	}

	class PPOS400 extends PPLinux {

		PlatformUtils.OS getOS() {
			return PlatformUtils.OS.OS400;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean is64bitOS() {
			return true;
		}
	}
}
