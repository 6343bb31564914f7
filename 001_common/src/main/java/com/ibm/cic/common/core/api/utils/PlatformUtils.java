/*
 * Public static facade over platform services: launching processes, reading environment variables,
 * validating paths, free space, symbolic links, umask, file permissions and group ownership. Most
 * calls forward unchanged to the internal PlatformUtils of the same name. Free space goes to
 * DeviceSystem and link reading to NativeUtils. Where the internal call returns a native integer
 * code, this class turns it into a boolean in which only zero means success.
 */
package com.ibm.cic.common.core.api.utils;

import com.ibm.cic.common.core.utils.DeviceSystem;
import com.ibm.cic.common.core.utils.NativeUtils;

import java.io.File;
import java.io.Writer;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;

public class PlatformUtils {

	/**
	 * Blocks instantiation; the assertion fires only when assertions are enabled.
	 */
	private PlatformUtils() {
		assert false : "no instances";
	}
	
	/**
	 * All arguments and the return code pass through unchanged; the two writers receive the
	 * process's output and error streams.
	 */
	public static int runProcess(String [] args, String[] env, File workingDirectory, Writer out, Writer err){
		return com.ibm.cic.common.core.utils.PlatformUtils.runProcess(args, env, workingDirectory, out, err);
	}

	/**
	 * Returns the environment variables, as provided by the OS, as Properties
	 * 
	 * @return the environment variables as Properties
	 */
	public static Properties getEnvironmentVariables() {
		return com.ibm.cic.common.core.utils.PlatformUtils.getEnvironmentVariables();
	}
	
	/**
	 * Returns the environment variables as an argument
	 * suitable for passing on to java.lang.Runtime.exec();
	 * 
	 * @param envvars The source of the environment variables.
	 * @return An array of strings
	 */
	public static String[] getEnvironmentVariablesArg(Properties envvars) {
		// Builds the array from the supplied Properties rather than from the live environment, so
		// callers can add or drop entries before launching.
		return com.ibm.cic.common.core.utils.PlatformUtils.getEnvironmentVariablesArg(envvars);
	}	
	
	/**
	 * Get the named environment variable.
	 * 
	 * @param name The name of the environment variable to get.
	 * @return The value of the variable if it exists, null if it does not exist.
	 */
	public static String getEnvironmentVariable(String name) {
		return com.ibm.cic.common.core.utils.PlatformUtils.getEnvironmentVariable(name);
	}

	/**
	 * Validates the given pathname.
	 * @return an OK status if the path is valid. Otherwise an error status.
	 */
	public static IStatus validatePath(String path) {
		return com.ibm.cic.common.core.utils.PlatformUtils.validatePath(path);
	}
	
	/**
	 * 
	 * @param location location to check.
	 * @return the free space available at the location
	 */
	public static long getFreeSpace(String location){
		// The string is wrapped in a File with no check that it exists, and DeviceSystem computes
		// the free space for that File.
		return DeviceSystem.getFreeSpace(new File(location));
	}
	
	/**
	 * Tests whether the path is a symbolic link.
	 * 
	 * @param filePath the file pathname to test.
	 * @return true if the path is a symbolic link, false otherwise.
	 */
	public static boolean isSymlink(String filePath) {
		// The string is turned into a File before the internal check runs.
		return com.ibm.cic.common.core.utils.PlatformUtils.isSymlink(new File(filePath));
	}

	/**
	 * Create a symbolic link.
	 * 
	 * @param target The full pathname of the file being linked to.
	 * @param link The full pathname of the file link to be created.
	 * @return true if the link was successfully created, false otherwise.
	 */
	public static boolean createSymlink(String target, String link){
		// The internal call returns an integer code. Only 0 maps to true; any other code, such as
		// 1 or -1, becomes false and the code itself is dropped.
		int ret = com.ibm.cic.common.core.utils.PlatformUtils.createSymlink(target, link);
		if (ret == 0){
			return true;
		}
		return false;
	}

	/**
	 * Read a symlink.
	 * 
	 * @param filePath full pathname of the file link.
	 * @return If successful, the file pathname that filePath links to. If unsuccessful, null.
	 */
	public static String readSymlink(String filePath){
		// Reads the link target straight from NativeUtils rather than through the internal
		// PlatformUtils.
		return NativeUtils.nativeGetLinkTarget(filePath);
	}

	/**
	 * Returns the current umask.
	 * 
	 * @return the current file mode creation mask.
	 */
	public static int getUmask(){
		return com.ibm.cic.common.core.utils.PlatformUtils.getUmask();
	}
	
	/**
	 * Set the current umask.
	 * 
	 * @param mask The new mask value to set.
	 * @return The previous mask value.
	 */
	public static int setUmask(int mask){
		// The umask belongs to the whole process; keep the returned previous mask so it can be
		// restored afterwards.
		return com.ibm.cic.common.core.utils.PlatformUtils.setUmask(mask);
	}

	/**
	 * Sets file permissions.
	 * 
	 * @param filePathList A list of pathnames to change permissions of.
	 * @param permVal The permissions to set.
	 * @param includeDirs Pass true to process directories and their contents as well.
	 * @return true if the permissions were set successfully
	 */
	public static boolean chmod(String[] filePathList, String permVal, boolean includeDirs){
		// Same zero-means-success mapping as createSymlink. A nonzero code gives false without
		// saying which path failed.
		int ret = com.ibm.cic.common.core.utils.PlatformUtils.chmod(filePathList, permVal, includeDirs);
		if (ret == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Sets file permissions.
	 * 
	 * @param filePathList A list of pathnames to change permissions of.
	 * @param permVal The permissions to set.
	 * @param includeDirs Pass true to process directories and their contents as well.
	 * @param shellSyntax Whether permVal uses shell syntax.
	 * @return true if the permissions were set successfully
	 */
	public static boolean chmod(String[] filePathList, String permVal, boolean includeDirs, boolean shellSyntax){
		// Calls the six-argument internal overload and passes null for its last two arguments.
		int ret = com.ibm.cic.common.core.utils.PlatformUtils.chmod(filePathList, permVal, includeDirs, shellSyntax, null, null);
		if (ret == 0){
			return true;
		}
		return false;
	}
	
	public static String getLocationDevice(String location){
		// Forwards the location string unchanged and returns the internal result as is.
		return com.ibm.cic.common.core.utils.PlatformUtils.getLocationDevice(location);
	}

	/**
	 * @param filePath
	 * @param followLinks True if you want the destination file's group name. Pass false
	 *            to retrieve the group name of the link file itself.
	 * @return group name
	 */
	public static String getOwningGroupForFile(String filePath, boolean followLinks){
		return com.ibm.cic.common.core.utils.PlatformUtils.getOwningGroupForFile(filePath, followLinks);
	}

	/**
	 * Forwards with no arguments and returns the internal result unchanged.
	 */
	public static String getEffectiveGroupForProcess(){
		return com.ibm.cic.common.core.utils.PlatformUtils.getEffectiveGroupForProcess();
	}

}
