/*
 * Holds process-wide settings in static fields: the application data location with the preference
 * and credential store paths built on it, the access rights mode, beta and portable flags, and
 * operating system facts. Lookups are lazy and cached. getApplicationDataLocation takes the system
 * property first and the default location second, and the preference and credential store getters
 * build on its result, which is why setApplicationDataLocation clears those two caches. Operating
 * system, windowing system, architecture and locale values, and the flags derived from them, are
 * fixed once at class load, with osgi.* system properties taking priority over the Platform
 * values. setInstanceArea validates the data location and points the OSGi instance area at a
 * folder beneath it.
 */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.NativeUtils;
import com.ibm.cic.common.core.utils.PlatformUtils;
import com.ibm.cic.common.core.utils.Statuses;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

/**
 * Non UI settings: application data location, access rights mode and
 * platform detection.
 *
 */
public class CicCommonSettings {
    /**
     * Each constant carries the string form that toString returns and toMode matches; the
     * isXxxMode helpers compare by identity.
     */
    public enum AccessRights {
        ADMIN_MODE ("admin"), //$NON-NLS-1$  
        NON_ADMIN_MODE ("nonAdmin"),  //$NON-NLS-1$
        GROUP_MODE("group"); //$NON-NLS-1$


        private AccessRights(String accessRightsMode) {
              mode = accessRightsMode;
        }
        
        private final String mode;
               
        /**
         * 
         * @return true if input is same as enum values
         */
        public boolean isMode(String a_accessRightsMode) {
           // The comparison is case-sensitive, and a null argument gives false because every
           // constant is built from a non-null literal.
           return mode.equals(a_accessRightsMode);
        }
        
        /**
         * 
         * @return true if enum value is ADMIN_MODE
         */
        public boolean isAdminMode()
        {
            if (this == ADMIN_MODE)
                return true;
            else
                return false;
        }
        /**
         * 
         * @return true if enum value is NON_ADMIN_MODE
         */
        public boolean isNonAdminMode()
        {
            if (this == NON_ADMIN_MODE)
                return true;
            else
                return false;
        }
        
        /**
         * 
         * @return true if enum value is GROUP_MODE
         */
        public boolean isGroupMode()
        {
            if (this == GROUP_MODE)
                return true;
            else
                return false;
        }
        
        /**
         * @return access rights mode string
         */
        public String toString() {
            return mode;
        }
        
        /**
         * Get access rights mode enum from string
         * @return AccessRights, returns null if string does not match any access rights
         */
        public static AccessRights toMode(String a_accessRightsMode) {
            // Linear search over the three constants. For example, "nonAdmin" returns
            // NON_ADMIN_MODE, while "NonAdmin" or null matches none and falls through to null.
            for (AccessRights ar: values()) {
                if (ar.isMode(a_accessRightsMode)) {
                    return ar;
                }
            }
            return null;
        }
    }

    
    /**
     * Cached data location; null or empty means getApplicationDataLocation computes it again on
     * its next call.
     */
    private static String m_applicationDataLocation;
    private static IPath m_applicationPreferencesLocation;
    /**
     * Boxed so that null can mean the native check has not run yet.
     */
    private static Boolean m_isNativeAdministrator;
    private static IPath m_applicationCredentionalStoreLocation;
    private static boolean m_ignoreRepositoryDigest = false;
    
    public static final String USERHOME = "user.home"; //$NON-NLS-1$
    
    protected static final String COMPANY = "IBM"; //$NON-NLS-1$
    protected static final String DOT_COMPANY = ".ibm"; //$NON-NLS-1$
    protected static final String PRODUCT = "Installation Manager"; //$NON-NLS-1$
    public static final String GROUP_FOLDER = "Group"; //$NON-NLS-1$
    protected static final String PRODUCT_NO_SPACE = "InstallationManager"; //$NON-NLS-1$
    protected static final String SETTINGS = ".settings"; //$NON-NLS-1$
    
    //system property that can be used to override the application data location
    public static final String APPLICATION_DATA_KEY = "cic.appDataLocation"; //$NON-NLS-1$
    
    //system property that marks the product as beta
    public static final String BETA_PROPERTY_KEY = "cic.beta"; //$NON-NLS-1$
    
    public static final String OVERRIDE_DISK_SPACE_KEY = "cic.override.disk.space"; //$NON-NLS-1$
    
    private static boolean m_portable = false;
    
    /**
     * Null until it is set or until getAccessRightsMode computes a default.
     */
    private static AccessRights accessRightsMode;

    public static String getApplicationDataLocation() {
        // An empty cached value counts as unset, so an empty string passed to
        // setApplicationDataLocation is replaced on the next call.
        if (m_applicationDataLocation == null || m_applicationDataLocation.length() == 0) {
            //System property must override everything
            m_applicationDataLocation = System.getProperty(APPLICATION_DATA_KEY);
            // The property is read only while the cache is empty, so setting it after a successful
            // lookup has no effect until the cache is cleared.
            if (m_applicationDataLocation == null || m_applicationDataLocation.length() == 0) {
                m_applicationDataLocation = getDefaultApplicationDataLocation();
            }
        }
        return m_applicationDataLocation;
    }    
    
    public static String getDefaultApplicationDataLocation() {
        return PPSettings.getDefaultIMCacheLocation();
    }
   
    public static String getBetaProperty() {
        String betaProperty = System.getProperty(BETA_PROPERTY_KEY);
        if (betaProperty == null) {
            betaProperty = ""; //$NON-NLS-1$
        }
        // Trimmed so that a value made only of spaces counts as not set in isBeta.
        return betaProperty.trim();
    }
    
    /**
     *  Beta flag
     * @return true if a non-empty string is set as the {@link #BETA_PROPERTY_KEY}
     */
    public static boolean isBeta() {
        String betaProperty = getBetaProperty();
        // For example, -Dcic.beta=true gives "true" and so true, while a value of two spaces trims
        // to empty and gives false.
        if (betaProperty != null && betaProperty.length() != 0) {
        	return true; 
        }
        return false;
    }
    
    public static boolean isBetaOverride() {
        // Reads the raw, untrimmed property, so this is true only when the property exists with an
        // empty value; two spaces give false here and also false from isBeta.
        String betaProperty = System.getProperty(BETA_PROPERTY_KEY);
        if (betaProperty != null && betaProperty.length() == 0) {
        	return true; 
        }
        return false;
    }

    /**
     * The cached preferences and credential store locations are cleared so that the next calls
     * derive them from the new data location.
     */
    public static void setApplicationDataLocation(String a_newLocation) {
        m_applicationDataLocation = a_newLocation;
        m_applicationPreferencesLocation = null;
        m_applicationCredentionalStoreLocation = null;
    }
    
    
    public static boolean isNativeAdministrator()
    {
        // The native check runs at most once, and not at all if setIsNativeAdministrator has
        // already stored a value.
        if (m_isNativeAdministrator == null)
        {
            m_isNativeAdministrator = NativeUtils.isNativeAdministrator();
        }
        return m_isNativeAdministrator.booleanValue();
    }
    
    public static String getGroupProperty()
    {
      return "_Group"; //$NON-NLS-1$
    }

    public static void setIsNativeAdministrator(boolean a_nativeAdmin)
    {
        m_isNativeAdministrator = a_nativeAdmin;
    }

    public static void setAccessRightsMode(String a_accessRightsMode) {
        // An unrecognized string becomes null through toMode, which clears any earlier mode so
        // that getAccessRightsMode recomputes the default; only a null argument leaves the current
        // mode untouched.
        if (a_accessRightsMode == null)
            return;        //leave it to default
        
        setAccessRightsMode(AccessRights.toMode(a_accessRightsMode));
    }
    
    public static void setAccessRightsMode(AccessRights a_accessRightsMode) {
        accessRightsMode = a_accessRightsMode;
    }
    
    public static AccessRights getAccessRightsMode() {
        if (accessRightsMode == null) {
            // Queries NativeUtils directly rather than the cached isNativeAdministrator value, so
            // setIsNativeAdministrator does not steer this default.
            if (NativeUtils.isNativeAdministrator()) {
                setAccessRightsMode(AccessRights.ADMIN_MODE);
            }
            else {
                setAccessRightsMode(AccessRights.NON_ADMIN_MODE);
            }
        }
        return accessRightsMode;
    }
    
	/**
	 * These static finals initialize in textual order, so m_os and its siblings must stay above
	 * the flags that read them. A null or empty osgi.* property falls back to the Platform value.
	 */
	private static final String osgi_os = System.getProperty("osgi.os"); //$NON-NLS-1$
	private static final String m_os = osgi_os!= null && !osgi_os.equals("") ? osgi_os : Platform.getOS(); //$NON-NLS-1$
	
	private static final String osgi_ws = System.getProperty("osgi.ws"); //$NON-NLS-1$
    private static final String m_ws = osgi_ws!= null && !osgi_ws.equals("")? osgi_ws : Platform.getWS(); //$NON-NLS-1$

    private static final String osgi_arch = System.getProperty("osgi.arch"); //$NON-NLS-1$
	private static final String m_arch =  osgi_arch!= null && !osgi_arch.equals("")? osgi_arch : Platform.getOSArch(); //$NON-NLS-1$
	
	private static final String osgi_nl = System.getProperty("osgi.nl"); //$NON-NLS-1$
	private static final String m_nl =  osgi_nl!= null && !osgi_nl.equals("")? osgi_nl : Platform.getNL(); //$NON-NLS-1$
	
    
    private static final boolean m_isWindows = "win32".equals(m_os); //$NON-NLS-1$
    private static final boolean m_isLinux = "linux".equals(m_os); //$NON-NLS-1$
    private static final boolean m_isAix = "aix".equals(m_os); //$NON-NLS-1$
    private static final boolean m_isSolaris = "solaris".equals(m_os); //$NON-NLS-1$
    private static final boolean m_isHpux = "hpux".equals(m_os); //$NON-NLS-1$
    private static final boolean m_isMacOSX = "macosx".equals(m_os); //$NON-NLS-1$
    private static final boolean m_isZOS = "zos".equals(m_os); //$NON-NLS-1$
    private static final boolean m_isOS400 = "os400".equals(m_os); //$NON-NLS-1$
    /**
     * The && short-circuits, so each native version check runs only on Windows, and only once, at
     * class load.
     */
    private static final boolean m_isWindowsVista = m_isWindows && NativeUtils.isWindowsVista();
    private static final boolean m_isWindows7 = m_isWindows && NativeUtils.isWindows7();
    private static final boolean m_isWindows8 = m_isWindows && NativeUtils.isWindows8();
    private static final boolean m_isWindows10 = m_isWindows && NativeUtils.isWindows10();
    private static final boolean m_isWindowsXP = m_isWindows && NativeUtils.isWindowsXP();
    private static final boolean m_isWindows2000 = m_isWindows && NativeUtils.isWindows2000();
    private static final boolean m_isWindows2000Professional = m_isWindows && NativeUtils.isWindows2000Professional();
    private static final boolean m_isWindows2000AdvancedServer = m_isWindows && NativeUtils.isWindows2000AdvancedServer();
    private static final boolean m_isWindows2003Server = m_isWindows && NativeUtils.isWindows2003Server();
    private static final boolean m_isWindows2008Server = m_isWindows && NativeUtils.isWindows2008Server();
    private static final boolean m_isWindows2008ServerR2 = m_isWindows && NativeUtils.isWindows2008ServerR2();
    private static final boolean m_isWindows2012Server = m_isWindows && NativeUtils.isWindows2012Server();
    private static final boolean m_isWindows2016Server = m_isWindows && NativeUtils.isWindows2016Server();

    /**
     * Runs an external process during class initialization, but only when the operating system is
     * Linux.
     */
    private static final boolean m_isUbuntu = m_isLinux && checkForUbuntu();
    
    /**
     * Not final, because the deprecated setter below can replace the detected value.
     */
    private static boolean m_is64BitOs = PlatformUtils.is64bitOS();

    private static final String CREDENTIAL_STORE = ".cstore"; //$NON-NLS-1$

	public static boolean isWindows()  {return m_isWindows;}
    public static boolean is64BitOs()  {return m_is64BitOs;}
    @Deprecated
    public static void setIs64BitOs(boolean is64BitOs)  { m_is64BitOs = is64BitOs; }
    
    public static boolean isWindowsXP() {return m_isWindowsXP;}
    public static boolean isWindows2000() {return m_isWindows2000;}
    public static boolean isWindows2000AdvancedServer() {return m_isWindows2000AdvancedServer;}
    public static boolean isWindows2000Professional() {return m_isWindows2000Professional;}
    public static boolean isWindows2003Server() {return m_isWindows2003Server;}
    public static boolean isWindows2008Server() {return m_isWindows2008Server;}
    public static boolean isWindows2008ServerR2() {return m_isWindows2008ServerR2;}
    public static boolean isWindows2012Server() {return m_isWindows2012Server;}
    public static boolean isWindows2016Server() {return m_isWindows2016Server;}

    public static boolean isWindowsVista() {return m_isWindowsVista;}
    public static boolean isWindows7() {return m_isWindows7;}
    public static boolean isWindows8() {return m_isWindows8;}
    public static boolean isWindows10() {return m_isWindows10;}
    
    public static boolean isWindowsVistaOrSimilar()
    {
        // True for Vista, 7, 8 and 10 and for Server 2008, 2008 R2, 2012 and 2016; false for XP,
        // 2000 and Server 2003.
        return isWindowsVista() || isWindows2008Server() || isWindows2008ServerR2() || isWindows2012Server() || isWindows2016Server() || isWindows7() || isWindows8() || isWindows10();
    }
    
    public static boolean isLinux() {return m_isLinux;}
    public static boolean isUbuntu() {return m_isUbuntu;}
	
    public static boolean isAix() {return m_isAix;}
    public static boolean isSolaris() {return m_isSolaris;}
    public static boolean isHpux() {return m_isHpux;}
    public static boolean isMacOSX() {return m_isMacOSX;}
    public static boolean isZOS() {return m_isZOS;}
    public static boolean isOS400() {return m_isOS400;}
    
	public static String getOs() {return m_os;}
	public static String getWs() {return m_ws;}
	public static String getArch() {return m_arch;}
	public static String getNl() {return m_nl;}
	
	public static IPath getApplicationPreferenceLocation()  {
        if (m_applicationPreferencesLocation == null) {
            // Cached until setApplicationDataLocation clears it.
            m_applicationPreferencesLocation = getApplicationPreferenceLocation(getApplicationDataLocation()); 
        }
         
        return m_applicationPreferencesLocation;
    }
    public static IPath getApplicationPreferenceLocation(String dataLocation) {
        // For example, a data location of /opt/data gives /opt/data/.settings.
        return new Path(dataLocation).append(SETTINGS);
    }
	
    /**
     * The result is cached until setApplicationDataLocation is called.
     */
    public static IPath getApplicationCredentialStoreLocation()  {
       if (m_applicationCredentionalStoreLocation == null) {
            m_applicationCredentionalStoreLocation = new Path(getApplicationDataLocation()).append(CREDENTIAL_STORE);
       }
       return m_applicationCredentionalStoreLocation;
    }
    
    public static boolean ignoreRepositoryDigest() {
        return m_ignoreRepositoryDigest;
    }

    /**
     * Ignore the digest check when installing components from a repository 
     * @param repositoryManifest
     */
    public static void setIgnoreRepositoryDigest(boolean repositoryManifest) {
        m_ignoreRepositoryDigest = repositoryManifest;
    }
    
    // the application data location can't contain #
    public static IStatus validateApplicationDataLocation() {
        // Checks the canonical path. For example, /opt/a#b/data gives an error status naming that
        // path, while /opt/ab/data gives OK.
        String appDataPath = FileUtil.getCanonicalPath(CicCommonSettings.getApplicationDataLocation()); 
        if (appDataPath.contains("#")) { //$NON-NLS-1$
        return Statuses.ERROR.get(Messages.CicCommonSettings_invalidDataLocation, new Object[] {appDataPath});
        }
        return Status.OK_STATUS;
    }
    
    /**
     * Initialize the data area.
     * @return a status
     */
    public static IStatus setInstanceArea() {
        // Computed before validation but used only after validation has passed.
        File appDataLoc = new File(FileUtil.getCanonicalPath(CicCommonSettings.getApplicationDataLocation()));
        
    	IStatus appDataValidationStatus = CicCommonSettings.validateApplicationDataLocation();
        if(!appDataValidationStatus.isOK()){
            	return appDataValidationStatus;
        }

        File pluginState = new File(appDataLoc, "pluginState"); //$NON-NLS-1$
        Location location = Platform.getInstanceLocation();
        // No instance location is available; the error names the osgi.instance.area property and
        // the pluginState folder that would have been used.
        if (location == null) {
            return new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0,
            NLS.bind(Messages.CicCommonSettings_badInstanceArea, "osgi.instance.area", pluginState.getPath()), null); //$NON-NLS-1$
        }
        // An instance area that already has a URL is kept, and the data location is not applied to
        // it.
        if (location.getURL() != null) {
            return Status.OK_STATUS;
        }
        try {
            URL url = FileURLUtil.toUnescapedFileURL(pluginState);
            // The false argument sets the location without locking it; any exception here is
            // returned as an error status rather than thrown.
            location.set(url, false);
        } catch (Exception e) {
            return new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), e);
        }
        return Status.OK_STATUS;
    }
    
	private static boolean checkForUbuntu()
	{
		// Uses cat from the search path unless /bin/cat exists, in which case the absolute path is
		// used.
		String[] cmdArray = {"cat", "/etc/lsb-release" }; //$NON-NLS-1$ //$NON-NLS-2$
        
		//Check if CAT is available
		File catFile = new File("/bin/cat");  //$NON-NLS-1$
		if (catFile.exists())
		{
			cmdArray[0] = "/bin/cat"; //$NON-NLS-1$
		}
		
		StringWriter out = new StringWriter(4 * 1024);
		
        // The same writer is passed for both output arguments, so all text the process writes
        // lands in one buffer that is searched below.
        int rc = PlatformUtils.runProcess(cmdArray, null, null, out, out);
        // A non-zero exit code, as cat gives when /etc/lsb-release is missing, leaves the result
        // false.
        if (rc==0) 
        { 
        	String output = out.toString();
        	int usc = output.indexOf("Ubuntu"); //$NON-NLS-1$
        	if (usc > 0)
        	{
        		//we have Ubuntu
        		return true;
        	}
        }
        //return the default 
        return false;
	}
    /**
     * Mark the CIC process as portable.
     * @param portable
     */
    public static void setPortable(boolean portable) {
        m_portable = portable;
    }

    /**
     * @return if the CIC is running in a portable mode.
     */
    public static boolean isPortable() {
        return m_portable;
    }
}
