/*
 * Holds shared string, location and collection constants, plus small helpers that map model
 * element types to metadata file extensions, test file names against those extensions, and detect
 * jar or zip archives in a location path. The extension helpers read DEFAULT_EXTENSIONS and the
 * private archive suffixes, and hasArchiveInPath builds on isArchiveName by walking a location's
 * file path upward. All members are static.
 */
package com.ibm.cic.common.core.internal.utils;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.FileURLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class contains some "global" self-closed constants.
 * 
 */
public class CicConstants {

	
	public static final String SPACE = " ";
	public static final String EMPTY_STR = "";
	public static final String[] EMPTY_STR_ARRAY = new String[0];
	public static final ICicLocation EMPTY_LOCATION = new CicFileLocation(EMPTY_STR);
	public static final List	 EMPTY_LIST = new ArrayList();

	public static final String COLON = ":";

	public static final char SEMICOLON_CHAR = ';';		//$NON-NLS-1$
	public static final String SEMICOLON_STR = ";";		//$NON-NLS-1$
	
	public static final String NEW_LINE = "\n";			//$NON-NLS-1$
	public static final String NEW_LINE2 = "\n\n";		//$NON-NLS-1$
	
	public static final String FWD_SLASH = "/";
	
	public static final String TRUE   = "true";		//$NON-NLS-1$
	public static final String FALSE  = "false";	//$NON-NLS-1$
	
	public static final String DEFAULT_IU_EXT  = "iu";		
	public static final String DEFAULT_SU_EXT  = "su";
	public static final String DEFAULT_SU_FRAGMENT_EXT  = "suFragment";
	public static final String DEFAULT_ASSEMBLY_EXT  = "assembly";
	public static final String DEFAULT_OFFERING_EXT  = "offering";
	public static final String DEFAULT_FIX_EXT  = "fix";
	/**
	 * Holds the six metadata extensions above without leading dots; the set is wrapped read-only,
	 * so callers cannot add to it.
	 */
	public static final Set<String> DEFAULT_EXTENSIONS =
		Collections.unmodifiableSet(new HashSet(
				Arrays.asList(new String[] {
						DEFAULT_IU_EXT, DEFAULT_SU_EXT, DEFAULT_SU_FRAGMENT_EXT,
						DEFAULT_ASSEMBLY_EXT, DEFAULT_OFFERING_EXT, DEFAULT_FIX_EXT })));
	/**
	 * Compares the text after the last dot with DEFAULT_EXTENSIONS, case-sensitively: "a.offering"
	 * matches and "a.Offering" does not. A name with no dot is compared whole, because lastIndexOf
	 * gives -1 and the substring starts at 0, so a bare "fix" also matches.
	 */
	public static boolean fileMatchesDEFAULT_EXTENSIONS(String fileName) {
		return DEFAULT_EXTENSIONS.contains(
					fileName.substring(fileName.lastIndexOf('.') + 1));
	}
	
	/**
	 * Get the default file extension for the given metadata kind
	 * @param elementClass One of the metadata classes in
	 *     {@link com.ibm.cic.common.core.model}
	 * @return a file extension or null if unknown
	 */
	public static String getFileExt(Class elementClass) {
		// Checks run in this fixed order and return on the first match, so a class assignable to
		// several of these types gets the earliest one; IInstallableUnit is tried last, and a
		// class matching none gives null.
		if (IOffering.class.isAssignableFrom(elementClass))
			return DEFAULT_OFFERING_EXT;
		if (IShareableUnit.class.isAssignableFrom(elementClass))
			return DEFAULT_SU_EXT;
		if (ISuFragment.class.isAssignableFrom(elementClass))
			return DEFAULT_SU_FRAGMENT_EXT;
		if (IAssembly.class.isAssignableFrom(elementClass))
			return DEFAULT_ASSEMBLY_EXT;
		if (IFix.class.isAssignableFrom(elementClass))
			return DEFAULT_FIX_EXT;
		if (IInstallableUnit.class.isAssignableFrom(elementClass))
			return DEFAULT_IU_EXT;
		return null;
	}
	
	/**
	 * These getters return the private archive suffixes declared below; the Dot variants include
	 * the leading period.
	 */
	public static final String getZipFileExt() {
		return ZIP_FILE_EXT;
	}
	public static final String getZipFileDotExt() {
		return ZIP_FILE_DOT_EXT;
	}

	public static final String getJarFileExt() {
		return JAR_FILE_EXT;
	}
	public static final String getJarFileDotExt() {
		return JAR_FILE_DOT_EXT;
	}
	
	private static final String JAR_FILE_DOT_EXT = ".jar";
	private static final String JAR_FILE_EXT     = "jar";
	private static final String ZIP_FILE_DOT_EXT = ".zip";
	private static final String ZIP_FILE_EXT     = "zip";
	
	/**
	 * True only when the name ends exactly with ".jar" or ".zip", case-sensitively, so "lib.JAR"
	 * and a bare "jar" both give false.
	 */
	public static boolean isArchiveName(String a_fileName) {
		if ((!a_fileName.endsWith(JAR_FILE_DOT_EXT)) && 
			(!a_fileName.endsWith(ZIP_FILE_DOT_EXT))) {
			return false;
		}
		return true;
	}
	/**
	 * Walks from the location's own file up through each parent, so "/a/b.zip/c" is found through
	 * its "b.zip" segment. A name match counts only if the location's string is a URL per
	 * FileURLUtil or that path is a regular file, which rules out directories named like archives;
	 * reaching the root with no match gives false.
	 */
	public static boolean hasArchiveInPath(ICicLocation a_loc) {
		File locFile = a_loc.toFile();
		do{
			if (isArchiveName(locFile.getName())) {
				//make sure its not a directory we found named similarly
				if (FileURLUtil.isURLString(a_loc.toString(), true) || locFile.isFile()) {
					return true;
				}
			}
		}while ((locFile = locFile.getParentFile()) != null);
		return false;
	}
	
	
	//this should be set to where the running platforms native utilities reside.
	public static final String NATIVE_UTILS_FILE_LOCATION_SYSTEM_PROPERTY = "NATIVE_UTILS_FILE_LOCATION"; //$NON-NLS-1$
	
	
	public static final String RUN_AS_ADMIN_PATH = "HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers"; //$NON-NLS-1$
	public static final String NESTED_IM_FOLDER = ".ibmim"; //$NON-NLS-1$
	/**
	 * The shared and data folders are both built under NESTED_IM_FOLDER with a forward slash, e.g.
	 * ".ibmim/shared".
	 */
	public static final String NESTED_SHARED_FOLDER = NESTED_IM_FOLDER + "/shared"; //$NON-NLS-1$ 
	public static final String NESTED_DATA_FOLDER = NESTED_IM_FOLDER + "/data";		//$NON-NLS-1$
	// Property to override portableFilter from being enabled by default
	// in portable mode
	public static final String DISABLE_PORTABLE_FILTER = "DisablePortableFilter";
	
	public static final String ECLIPSE_IDE_LOCATION	= "eclipseIdeLocation"; //$NON-NLS-1$
	public static final String ECLIPSE_JRE_LOCATION			= "eclipseJreLocation"; //$NON-NLS-1$
	public static final String ECLIPSE_LAUNCHER				= "eclipseLauncher";    //$NON-NLS-1$
	public static final String BUNDLE_LOCATION				= "bundleLocation";     //$NON-NLS-1$
	
}
