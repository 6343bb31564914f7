package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.logging.Logger;

import java.lang.reflect.Method;
import java.util.List;

/**
 * This class has the native declarations for various native operations, such
 * as link handling, registry access, umask handling and process queries. The
 * native library is loaded from the location given by the
 * NATIVE_UTILS_FILE_LOCATION system property, or from the library path
 * otherwise.
 */
public class NativeUtils {
	public static final int LINK_TYPE_NO_LINK = 0;
	public static final int LINK_TYPE_SYMBOLIC_LINK = 1;
	public static final int LINK_TYPE_MOUNT_POINT = 2;
	/**
	 * Load failures are logged, not thrown, so the class still initializes and callers check
	 * hasNatives(); a native call made without the library throws UnsatisfiedLinkError.
	 */
	static
	{
		// hasNatives is declared further down with no initializer, so the value set in this block
		// survives. Adding "= false" at the declaration would run after this block and always
		// reset it.
		hasNatives = false;
		try {
			String library_file = System
					.getProperty("NATIVE_UTILS_FILE_LOCATION");	//$NON-NLS-1$
			if (library_file == null || library_file.length() == 0) {
				// loadLibrary resolves the bare name to the platform file name on
				// java.library.path; System.load needs a full file path.
				System.loadLibrary("nativeUtils");	//$NON-NLS-1$
			} else {
				System.load(library_file);
			}
			hasNatives = true;
		} catch (UnsatisfiedLinkError e) {
			Logger.getLogger(NativeUtils.class).error(e);
			hasNatives = false;
		}
	}

	public static final int GET_SUBKEY_INCLUDE_KEYS = 1;
	
	public static final int GET_SUBKEY_INCLUDE_VALUES = 2;
	
	public static final int GET_SUBKEY_INCLUDE_ALL = 3; 

	public static final String REG_SZ = "reg_sz";	//$NON-NLS-1$
	public static final String REG_EXPAND_SZ = "reg_expand_sz";	//$NON-NLS-1$
	public static final String REG_MULTI_SZ = "reg_multi_sz";	//$NON-NLS-1$
	public static final String REG_DWORD = "reg_dword";	//$NON-NLS-1$
	public static final String REG_BINARY = "reg_binary";	//$NON-NLS-1$

	public static String regDataType(String keyOrValueName) {
		// Overloads without an access mask always use the 32-bit registry view.
		return regDataType(keyOrValueName, KEY_WOW64_32KEY);
	}
	
	public static String regDataType(String keyOrValueName, int accessMask){
		String return_value = null;
		return_value = winRegDataType(keyOrValueName, accessMask);
		return return_value;
	}
	
	/**
	 * Returns true if the operation succeeded
	 * 
	 * @param path
	 * @param name
	 * @return
	 */
	public static boolean regDelete(String path, String name) {
		return regDelete(path, name, KEY_WOW64_32KEY);
	}

	public static boolean regDelete(String path, String name, int accessMask){
		boolean return_value=false;
		return_value = winRegNameDelete(path, name, accessMask);
		// A failed native delete still counts as success when the value can no longer be read, so
		// deleting something already absent returns true.
		if(return_value==false){
			return_value=regRead(path, name, false,accessMask)==null;
		}
		return return_value;
	}
	
	/**
	 * Returns true if the operation succeeded
	 * 
	 * @param keyOrValueName
	 * @return
	 */
	public static boolean regDelete(String keyOrValueName) {
		return regDelete(keyOrValueName, KEY_WOW64_32KEY);
	}
	
	public static boolean regDelete(String keyOrValueName, int accessMask){
		boolean return_value=false;
		return_value = winRegDelete(keyOrValueName, accessMask);
		if(return_value==false){
			// A trailing backslash names a key: the delete counts as successful if the key has no
			// subkeys or values left.
			if(keyOrValueName.endsWith("\\")){
				return_value = winRegGetSubkeys(keyOrValueName,GET_SUBKEY_INCLUDE_ALL,accessMask).length==0;
			}
			else{
			//the delete counts as successful if the value can no longer be read
				return_value = winRegRead(keyOrValueName, false,accessMask)==null;
			}
		}
		return return_value;
	}

	public static String regRead(String path, String name, boolean expand) {
	    return regRead(path, name, expand, KEY_WOW64_32KEY);
	}

	public static String regRead(String path, String name, boolean expand, int accessMask){
		String return_value=null;
		return_value = winRegNameRead(path, name, expand, accessMask);
		return return_value;
	}
	public static String regRead(String keyOrValueName, boolean expand) {
		return regRead(keyOrValueName, expand, KEY_WOW64_32KEY);
	}

	public static String regRead(String keyOrValueName, boolean expand, int accessMask){
		String return_value=null;
		return_value = winRegRead(keyOrValueName, expand, accessMask);
		return return_value;
	}
	
	/**
	 * Returns true if the operation succeeded
	 * 
	 * @param path
	 * @param name
	 * @param value
	 * @param valueType
	 * @return
	 */
	public static boolean regWrite(String path, String name, String value, String valueType) {
		return regWrite(path, name, value, valueType, KEY_WOW64_32KEY);
	}

	public static boolean regWrite(String path, String name, String value, String valueType, int accessMask){
		boolean return_value=false;
		// Only REG_MULTI_SZ values are changed; other types are passed to the native write
		// unchanged.
		value = normalizeRegValue(value, valueType);
		return_value = winRegNameWrite(path, name, value, valueType, accessMask);
		return return_value;
	}
	
	/**
	 * Returns true if the operation succeeded
	 * 
	 * @param keyOrValueName
	 * @param value
	 * @param valueType
	 * @return
	 */
	public static boolean regWrite(String keyOrValueName, String value, String valueType) {
		return regWrite(keyOrValueName, value, valueType, KEY_WOW64_32KEY);
	}

	public static boolean regWrite(String keyOrValueName, String value, String valueType, int accessMask){
		boolean return_value=false;
		value = normalizeRegValue(value, valueType);
		return_value = winRegWrite(keyOrValueName, value, valueType, accessMask);
		return return_value;
	}

	public static String[] regGetSubkeys(String key, int option) {
		return regGetSubkeys(key, option, KEY_WOW64_32KEY);
	}
	
	/**
	 * @param key
	 *            the registry key. key must end with '\' to get sub keys and values
	 * @param option
	 *            one of NativeUtils.GET_SUBKEY_INCLUDE_KEYS,
	 *            NativeUtils.GET_SUBKEY_INCLUDE_VALUES,
	 *            NativeUtils.GET_SUBKEY_INCLUDE_ALL
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 * @return sub keys and values depending on option
	 */
	public static String[] regGetSubkeys(String key, int option, int accessMask) {
		return winRegGetSubkeys(key, option, accessMask);
	}

	/**
	 * Returns the target of a symbolic link. If the passed in parameter is not
	 * a link, then the link itself is returned.
	 * 
	 * @param linkName
	 * @return
	 */
	public static native String nativeGetLinkTarget(String linkName);

	/**
	 * Returns the type of a link.
	 * 
	 * @param linkName
	 * @return the link type, or LINK_TYPE_NO_LINK if this is not a link
	 */
	public static native int nativeGetLinkType(String linkName);
	
	/**
	 * Returns the free space in bytes of the file system of the passed in
	 * file. If no error, value will be greater than zero.
	 * 
	 * @param fileName
	 * @return
	 */
	public static native long nativeGetFreeSpace(String fileName);
	
	@Deprecated
	public static native boolean isAdministrator();
	
	/**
	 * Returns true if the effective user has administrative privileges. On
	 * OS/400 the special authorities of the user are checked.
	 * 
	 * @return
	 */
	public static boolean isNativeAdministrator() {
		
		boolean isAdmin = false;
		
		// On OS/400 the authority check comes from a class loaded by name, so this class needs no
		// compile-time dependency on it.
		if(CicCommonSettings.isOS400()) {
			// OS400: the authority check is loaded reflectively
			try {
				ClassLoader loader = NativeUtils.class.getClassLoader();
				Class cls = loader.loadClass("com.ibm.cic.common.core.os400.utils.CheckUserAuthorizations");//$NON-NLS-1$
				Method method = cls.getMethod("checkAllobjSecadmSpecialAuthorities", new Class[] {});//$NON-NLS-1$
				// Static method with no arguments, so the target object is null.
				Object object = method.invoke(null, new Object[] {});
				isAdmin = ((Boolean) object).booleanValue();				
			} catch (Exception e) {
				Logger.getLogger(NativeUtils.class).error(e);
				isAdmin = false;
			}
		} else {
			// uses native methods
			isAdmin = NativeUtils.isAdministrator();
		}
		
		return isAdmin;
	}
	
	/**
	 * Creates a symlink. Assumes the link does not exist.
	 * 
	 * @param linkTarget
	 * @param linkName
	 * @return the OS error code as defined in errno.h, or 0 for success
	 */
	static native int createSymlink(String linkTarget, String linkName);
	
	/**
	 * Gets the default umask for the process
	 * 
	 * @return default umask for the process
	 */
	static native int getUmask();
	
	/**
	 * Sets the default umask for the process
	 * 
	 * @param mask new umask
	 * @return the old umask, useful for setting it back to the old value later
	 */
	static native int setUmask(int mask);
	
	/**
	 * Gets the effective group of the current user
	 *
	 */
	static native String getEffectiveGroup();
	
	/**
	 * Gets the group of the file
	 * 
	 * @param fileName the file
	 * @return the group name, or null if the group can not be retrieved.
	 */
	static native String getFileGroup(String fileName);

	/**
	 * @param valueType
	 *            must be one of NativeUtils.REG_SZ, NativeUtils.REG_EXPAND_SZ,
	 *            NativeUtils.REG_MULTI_SZ, NativeUtils.REG_DWORD, or
	 *            NativeUtils.REG_BINARY
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native boolean winRegWrite(String keyOrValueName, String value, String valueType,int accessMask);

	/**
	 * @param valueType
	 *            must be one of NativeUtils.REG_SZ, NativeUtils.REG_EXPAND_SZ,
	 *            NativeUtils.REG_MULTI_SZ, NativeUtils.REG_DWORD, or
	 *            NativeUtils.REG_BINARY
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native boolean winRegNameWrite(String path, String name, String value, String valueType,int accessMask);

	/**
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native boolean winRegDelete(String keyOrValueName,int accessMask);
	
	/**
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native boolean winRegNameDelete(String path, String name,int accessMask);
	
	/**
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native String winRegRead(String keyOrValueName, boolean expand,int accessMask);
	
	/**
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native String winRegNameRead(String path, String name, boolean expand,int accessMask);

	/**
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native String winRegDataType(String keyOrValueName,int accessMask);
	
	/**
	 * Returns the sub keys and/or values of a key, depending on option.
	 * @param accessMask
	 * 			  registry access mask one of KEY_WOW64_32KEY,
	 * 			  KEY_WOW64_64KEY
	 */
	private static native String[] winRegGetSubkeys(String key, int option,int accessMask);

	static native String winSpecialFolder(String folderName, boolean create);
	static native boolean rebootOs(boolean rebootOSAlways);

	public static boolean hasNatives() {
		return hasNatives;
	}

	private static boolean hasNatives;

	public static native boolean isWindows2000();

	public static native boolean isWindows2000Professional();

	public static native boolean isWindows2000AdvancedServer();

	public static native boolean isWindows2003Server();

	public static native boolean isWindows2008Server();

	public static native boolean isWindows2008ServerR2();

	public static native boolean isWindows2012Server();

	public static native boolean isWindows2016Server();

	public static native boolean isWindowsVista();

	public static native boolean isWindows7();
	
	public static native boolean isWindows8();
	
	public static native boolean isWindows10();
	
	public static native boolean isWindowsXP();

	private static native ProcessesInfo winGetLockingProcesses(String paths);
	
	private static native long winGetCurrentProcId();
	
	private static native int winStopProcess(long procId);

	/**
	 * Windows registry view flags passed as accessMask: 0x0200 selects the 32-bit view, 0x0100 the
	 * 64-bit view.
	 */
	public static final int KEY_WOW64_32KEY = 0x0200;
	public static final int KEY_WOW64_64KEY = 0x0100;

	public static List<ProcessInfo> getLockingProcesses(String paths) {
		ProcessesInfo prInfo = winGetLockingProcesses(paths);
		// A null result from the native call is treated like an empty ProcessesInfo rather than
		// passed on.
		if (prInfo == null){
			prInfo = new ProcessesInfo();
		}
		return prInfo.getProcesses();
	}
	
	public static long getCurrentProcId() {
		long return_value = winGetCurrentProcId();
		return return_value;
	}
	
	/**
	 * @param procId
	 * @return value greater/equal to 0 on success and value less than 0 on failure
	 */
	public static int stopProcess(long procId) {
		int ret = winStopProcess(procId);
		return ret;
	}
	
	/*
	 * Normalize the multi value of the registry.
	 * Empty lines are removed, so the remaining lines are separated by
	 * exactly one '\n' with no leading or trailing line break.
	 */
	private static String normalizeRegValue(String value, String valueType){
		//only applicable for multiValues
		if(!REG_MULTI_SZ.equals(valueType) || value==null || value.length()==0){
			return value;
		}		
		
		StringBuffer normalizedValue = new StringBuffer();
		// lastChar starts as '\n' so the first character is treated as the start of a line;
		// hasValue keeps a separator from being written before the first line. Example:
		// "\na\n\nb\n" becomes "a\nb". Only '\n' is treated as a line break; '\r' is kept.
		char lastChar='\n';
		boolean hasValue=false;
		for(int i=0;i<value.length();i++){
			char c=value.charAt(i);
			
			if(c=='\n'){
				lastChar=c;
				//skip empty lines
				continue;
			}
			
			if(lastChar=='\n'){
				if(hasValue){
					normalizedValue.append('\n');
				}else{
					hasValue=true;
				}
			}
			normalizedValue.append(c);
			lastChar=c;
		}		
		return normalizedValue.toString();
	}
}
