/*
 * Works out default install and shared locations for an offering from per-platform property names,
 * and wraps other platform services: running external processes, umask and group permission
 * handling, environment variables, symlinks, chmod and special folders. Location lookup starts at
 * an OS constant and walks its parent chain until the offering defines a value. The result then
 * gets optional suffixes and is anchored under the default install root variable when not
 * absolute. Most other static methods hand straight off to the policy from
 * PPPlatformUtils.getPolicy(). The one mutable static, defaultInstallRootLocation, overrides the
 * policy's root for the whole process once set.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.preferences.CicCommonSettings.AccessRights;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

@SuppressWarnings("unchecked")
public class PlatformUtils {

  /**
   * Only static use is intended; with assertions enabled, any attempt to instantiate fails here.
   */
  private PlatformUtils() {
    assert false : "no instances"; //$NON-NLS-1$
  }

  /**
   * Each constant maps every AccessRights mode to the name of an offering property, for install
   * and for shared locations, plus a parent constant to fall back to when that property is absent.
   */
  public enum OS {
    /**
     * Ends every parent chain, since its parent is null; its empty name is what toString returns.
     */
    DEFAULT(
        "", //$NON-NLS-1$
        null,
        "default.location", //$NON-NLS-1$
        "default.user.location", //$NON-NLS-1$
        "default.group.location", //$NON-NLS-1$
        "default.commonlocation", //$NON-NLS-1$
        "default.user.commonlocation", //$NON-NLS-1$
        "default.group.commonlocation" //$NON-NLS-1$
    ),
    /**
     * Uses the four-key constructor, so its group-mode keys are null and group-mode lookups fall
     * through to DEFAULT.
     */
    WIN32("win32", DEFAULT, //$NON-NLS-1$
        "default.location.win32", //$NON-NLS-1$
        "default.user.location.win32", //$NON-NLS-1$
        "default.commonlocation.win32", //$NON-NLS-1$
        "default.user.commonlocation.win32"), //$NON-NLS-1$
    /**
     * Lookups run WIN32_VISTA, then WIN32, then DEFAULT.
     */
    WIN32_VISTA("win32_vista", WIN32, //$NON-NLS-1$
        "default.location.win32.vista", //$NON-NLS-1$
        "default.user.location.win32.vista", //$NON-NLS-1$
        "default.commonlocation.win32.vista", //$NON-NLS-1$
        "default.user.commonlocation.win32.vista"), //$NON-NLS-1$
    LINUX("linux", DEFAULT, //$NON-NLS-1$
        "default.location.linux", //$NON-NLS-1$
        "default.user.location.linux", //$NON-NLS-1$
        "default.group.location.linux", //$NON-NLS-1$
        "default.commonlocation.linux", //$NON-NLS-1$
        "default.user.commonlocation.linux", //$NON-NLS-1$
        "default.group.commonlocation.linux"), //$NON-NLS-1$
    /**
     * The Unix-like constants use LINUX as parent, e.g. SOLARIS, then LINUX, then DEFAULT.
     */
    SOLARIS("solaris", LINUX, //$NON-NLS-1$
        "default.location.solaris", //$NON-NLS-1$
        "default.user.location.solaris", //$NON-NLS-1$
        "default.group.location.solaris", //$NON-NLS-1$
        "default.commonlocation.solaris", //$NON-NLS-1$
        "default.user.commonlocation.solaris", //$NON-NLS-1$
        "default.group.commonlocation.solaris"), //$NON-NLS-1$
    AIX("aix", LINUX, //$NON-NLS-1$
        "default.location.aix", //$NON-NLS-1$
        "default.user.location.aix", //$NON-NLS-1$
        "default.group.location.aix", //$NON-NLS-1$
        "default.commonlocation.aix", //$NON-NLS-1$
        "default.user.commonlocation.aix", //$NON-NLS-1$
        "default.group.commonlocation.aix"), //$NON-NLS-1$
    /**
     * Has no group keys, so in group mode its own lookup yields nothing and the LINUX group key is
     * tried next.
     */
    MACOSX("macosx", LINUX, //$NON-NLS-1$
        "default.location.macosx", //$NON-NLS-1$
        "default.user.location.macosx", //$NON-NLS-1$
        "default.commonlocation.macosx", //$NON-NLS-1$
        "default.user.commonlocation.macosx"), //$NON-NLS-1$
    HPUX("hpux", LINUX, //$NON-NLS-1$
        "default.location.hpux", //$NON-NLS-1$
        "default.user.location.hpux", //$NON-NLS-1$
        "default.group.location.hpux", //$NON-NLS-1$
        "default.commonlocation.hpux", //$NON-NLS-1$
        "default.user.commonlocation.hpux", //$NON-NLS-1$
        "default.group.commonlocation.hpux"), //$NON-NLS-1$
    ZOS("zos", LINUX, //$NON-NLS-1$
        "default.location.zos", //$NON-NLS-1$
        "default.user.location.zos", //$NON-NLS-1$
        "default.group.location.zos", //$NON-NLS-1$
        "default.commonlocation.zos", //$NON-NLS-1$
        "default.user.commonlocation.zos", //$NON-NLS-1$
        "default.group.commonlocation.zos"), //$NON-NLS-1$
    OS400("os400", LINUX, //$NON-NLS-1$
        "default.location.os400", //$NON-NLS-1$
        "default.user.location.os400", //$NON-NLS-1$
        "default.commonlocation.os400", //$NON-NLS-1$
        "default.user.commonlocation.os400"); //$NON-NLS-1$

    /**
     * Returns a new list of every constant except DEFAULT, in declaration order.
     */
    public static Iterable<OS> getValues() {
      ArrayList<OS> result = new ArrayList<OS>(values().length);
      for (OS os : values()) {
        if (os != DEFAULT) {
          result.add(os);
        }
      }
      return result;
    }

    private final String name;
    private final OS parentOS;
    /**
     * Values are offering property names, not locations; the group entries are null for constants
     * built with the four-key constructor.
     */
    private final EnumMap<AccessRights, String> installProps =
        new EnumMap<AccessRights, String>(AccessRights.class);
    private final EnumMap<AccessRights, String> sharedProps =
        new EnumMap<AccessRights, String>(AccessRights.class);


    /**
     * Delegates with null for both group-mode keys.
     */
    OS(
        String name,
        OS parentOS,
        String adminInstall,
        String userInstall,
        String adminShared,
        String userShared) {
      this(name, parentOS, adminInstall, userInstall, null, adminShared, userShared, null);
    }

    OS(
        String name,
        OS parentOS,
        String adminInstall,
        String userInstall,
        String groupInstall,
        String adminShared,
        String userShared,
        String groupShared) {
      this.name = name;
      this.parentOS = parentOS;
      installProps.put(AccessRights.ADMIN_MODE, adminInstall);
      installProps.put(AccessRights.GROUP_MODE, groupInstall);
      installProps.put(AccessRights.NON_ADMIN_MODE, userInstall);
      sharedProps.put(AccessRights.ADMIN_MODE, adminShared);
      sharedProps.put(AccessRights.GROUP_MODE, groupShared);
      sharedProps.put(AccessRights.NON_ADMIN_MODE, userShared);
    }

    @Override
    public String toString() {
      return name;
    }

    /**
     * Only the two Windows constants answer true; this picks the absolute-path rules and whether a
     * space comes before the beta suffix.
     */
    public boolean isWindows() {
      if (this == WIN32 || this == WIN32_VISTA) return true;
      return false;
    }

    /**
     * Example for WIN32_VISTA in admin mode: it tries the property "default.location.win32.vista",
     * then "default.location.win32", then "default.location". If all are absent it tries
     * "default.location" again and then "default.profile". A null offering yields "" before any
     * lookup.
     */
    public String getDefaultInstallLocation(IOffering offering) {
      if (offering == null) return ""; //$NON-NLS-1$
      String location = null;
      OS os = this;
      while (os != null && location == null) {
        location = getLocation(offering, os.installProps);
        os = os.parentOS;
      }
      if (location == null) {
        // This reads the admin-mode key whatever the current mode, so in user mode it is a real
        // extra fallback.
        location = offering.getProperty("default.location"); //$NON-NLS-1$
        if (location == null) {
          location = offering.getProperty("default.profile"); //$NON-NLS-1$
        }
      }
      return fixLocation(offering, location, true);
    }

    /**
     * Same parent walk as the install lookup, but over the shared keys, with
     * "default.commonlocation" as the only further fallback.
     */
    public String getDefaultSharedLocation(IOffering offering) {
      if (offering == null) return ""; //$NON-NLS-1$
      String location = null;
      OS os = this;
      while (os != null && location == null) {
        location = getLocation(offering, os.sharedProps);
        os = os.parentOS;
      }
      if (location == null) {
        location = offering.getProperty("default.commonlocation"); //$NON-NLS-1$
      }
      return fixLocation(offering, location, false);
    }

    /**
     * Reads only this constant's own key, with no parent walk and no fallbacks; the offering is
     * dereferenced without a null check.
     */
    public String getOsDefaultInstallLocation(IOffering offering) {
      String location = getLocation(offering, installProps);
      return fixLocation(offering, location, true);
    }

    public String getOsDefaultSharedLocation(IOffering offering) {
      String location = getLocation(offering, sharedProps);
      return fixLocation(offering, location, false);
    }

    /**
     * Returns the property name, not its value; it is null where the constant defines no key for
     * that mode.
     */
    public String getSharedLocationProperty(AccessRights accessRights){
      return sharedProps.get(accessRights);
    }
    
    /**
     * A null location becomes "", but an empty one does not. On LINUX, "" ends as
     * "${defaultInstallRootLocation}/". Likewise "IBM/App" becomes
     * "${defaultInstallRootLocation}/IBM/App".
     */
    private String fixLocation(IOffering offering, String location, boolean isInstall) {
      if (location == null) return ""; //$NON-NLS-1$
      if (CicCommonSettings.isBeta()) {
        location = appendIfIm(offering, location,
            (isWindows() ? " " : "") + CicCommonSettings.getBetaProperty()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // The group suffix goes only on install locations, and never on ZOS.
      if (isInstall && this != ZOS && CicCommonSettings.getAccessRightsMode().isGroupMode()) {
        location = appendIfIm(offering, location, CicCommonSettings.getGroupProperty());
      }
      if (!isAbsolute(location)) {
        location = variableRef(DEFAULT_INSTALL_ROOT_LOCATION_VAR) + '/' + location;
      }
      return location;
    }

    /**
     * Changes paths only for the offering with identity "com.ibm.cic.agent". If PathUtil gives
     * "eclipse" (any case) as the simple name, the suffix goes on the parent instead, recursively.
     * Example: "/opt/IM/eclipse" with suffix "_G" gives "/opt/IM_G/eclipse".
     */
    private String appendIfIm(IOffering offering, String path, String suffix) {
      if (path.isEmpty() || !"com.ibm.cic.agent".equals(offering.getIdentity().getId())) { //$NON-NLS-1$
        return path;
      }
      String simple = PathUtil.getSimpleName(path);
      if (!simple.equalsIgnoreCase("eclipse") && !simple.equalsIgnoreCase("eclipse}")) { //$NON-NLS-1$ //$NON-NLS-2$
        return path + suffix;
      }
      String parent = PathUtil.removeSimpleName(path);
      return appendIfIm(offering, parent, suffix) + '/' + simple;
    }

    /**
     * A leading "${" counts as absolute because it is an unexpanded variable. On Windows, "//" and
     * "\\" prefixes and drive forms like "C:\" or "C:/" count too, but a bare "C:" does not.
     */
    private boolean isAbsolute(String path) {
      if (path.startsWith("${")) return true; //$NON-NLS-1$
      if (!isWindows()) return path.startsWith("/"); //$NON-NLS-1$
      if (path.startsWith("//") || path.startsWith("\\\\")) return true; //$NON-NLS-1$ //$NON-NLS-2$
      if (path.length() < 3) return false;
      if (path.charAt(1) == ':' && (path.charAt(2) == '\\' || path.charAt(2) == '/')) return true;
      return false;
    }

    /**
     * The key depends on the access-rights mode read at call time, so a mode change between calls
     * alters the results.
     */
    private String getLocation(IOffering offering, EnumMap<AccessRights, String> props) {
      String property = props.get(CicCommonSettings.getAccessRightsMode());
      return offering.getProperty(property);
    }

  }

  static final Logger log = Logger.getLogger(PlatformUtils.class);

  /**
   * For a jar URL the file part looks like "file:/x/a.jar!/", and the substring drops "file:" and
   * "!/" to leave "/x/a.jar". Any Throwable is logged and gives null.
   */
  private static IPath resolve(URL url) {
    String path;
    try {
      URL resolved = FileLocator.resolve(url);
      path = resolved.getFile();
      if ("jar".equals(resolved.getProtocol()) && path.startsWith("file:") && path.endsWith(".jar!/")) { //$NON-NLS-1$ //$NON-NLS-2$
        path = path.substring(5, path.length() - 2);
      }
    } catch (Throwable t) {
      log.error(t, url.toString() + ": " + t.toString()); //$NON-NLS-1$
      return null;
    }
    // On Windows a URL path such as "/C:/x" loses its leading slash so Path can parse the device.
    if (File.separatorChar != '/' && path.startsWith("/")) { //$NON-NLS-1$
      path = path.substring(1);
    }
    IPath result = new Path(path);
    String device = result.getDevice();
    // Upper-casing the device makes "c:" and "C:" give equal paths.
    if (device != null) {
      result = result.setDevice(device.toUpperCase());
    }
    return result;
  }

  /**
   * Returns the bundle root as an OS path without a trailing separator, or null if resolving fails
   * or throws.
   */
  public static String getInstallLocation(Bundle bundle) {
    try {
      IPath installPath = resolve(bundle.getEntry("/")); //$NON-NLS-1$
      if (installPath == null) return null;
      String path = installPath.toOSString();
      if (path.endsWith(File.separator)) {
        path = path.substring(0, path.length() - 1);
      }
      return path;
    } catch (Throwable t) {
      log.error(t, bundle.getSymbolicName() + ": " + t.toString()); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Any Throwable, including an IOException from starting the process, is logged and turned into
   * -1.
   */
  public static int runProcess(String[] args, String[] env, File cwd, Writer out, Writer err) {
    try {
      return doRunProcess(args, env, cwd, out, err);
    } catch (Throwable t) {
      log.error(t, t.toString());
      logCurrentStackTraceAtDebug(t);
    }
    return -1;
  }
  
  /**
   * Logs the current thread's stack trace at debug level.
   */
  private static void logCurrentStackTraceAtDebug(Throwable t) {

    // The message holds only the current thread's stack, and it is built only when debug logging
    // is on.
    if (log.isDebugLoggable()) {
      StringBuilder buf = new StringBuilder();
      
      buf.append("Stack trace: Unavailable").append(CommonDef.EOL); //$NON-NLS-1$
      buf.append(getStackTrace("Current stack trace: ")); //$NON-NLS-1$
      
      log.debug(buf.toString());
    }
  }
  
  /**
   * Puts each frame on its own line after the heading, prefixed by a tab and "at".
   */
  private static String getStackTrace(String heading) {
    StringBuilder buf = new StringBuilder();
    buf.append(heading);
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    for (StackTraceElement element : stack) {
      buf.append(CommonDef.EOL).append("\tat").append(" ").append(element); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return buf.toString();
  }
  
  /**
   * Starts the process, closes its stdin, and pumps stdout and stderr into the writers through the
   * two threads. It waits for exit and calls finish on both threads before returning the exit
   * code.
   */
  private static int doRunProcess(
      String[] args,
      String[] env,
      File cwd,
      Writer out,
      Writer err) throws IOException {
    log.debug(toLoggableMessage(args, env, cwd));
    Process p = Runtime.getRuntime().exec(args, env, cwd);
    try {
      // Closing stdin gives a child that reads input an end of stream; a failure here is logged at
      // info level and the run goes on.
      p.getOutputStream().close();
    } catch (IOException e) {
      log.status(Statuses.INFO.get(e, Messages.PlatformUtils_outputStreamCloseException, args[0],
          cwd));
    }
    PassOutputThruThread outThread = new PassOutputThruThread(p.getInputStream(), out);
    PassOutputThruThread errThread = new PassOutputThruThread(p.getErrorStream(), err);
    int status;
    // An interrupt is swallowed and the wait retried, so this returns only once the process has
    // exited.
    while (true) {
      try {
        status = p.waitFor();
        break;
      } catch (InterruptedException e) {
        //ignore
      }
    }
    outThread.finish();
    errThread.finish();
    log.debug("Exit value: {0}", status);
    return status;
  }
  
  /**
   * Returns "" without building anything when debug is off; each argument is followed by a space.
   */
  private static String toLoggableMessage(String[] args, String[] env, File cwd) {
    if (!log.isDebugLoggable()) return "";
    StringBuilder message = new StringBuilder();
    
    message.append("Running command: "); //$NON-NLS-1$
    for (String arg : args) {
      message.append(arg).append(" "); //$NON-NLS-1$
    }
    
    if (env != null) {
      message.append(CommonDef.EOL).append("Environment:"); //$NON-NLS-1$
      for (String envVar : env) {
        message.append(CommonDef.EOL).append("\t").append(envVar); //$NON-NLS-1$
      }
    }

    if (cwd != null) {
      message.append(CommonDef.EOL).append("Working directory: ").append(cwd.getAbsolutePath()); //$NON-NLS-1$
    }
    
    return message.toString();
  }

  /**
   * Returns the mount point holding the location, or "" for a null location or unknown mount.
   * Roots of one character such as "/" are kept as is; otherwise a trailing separator is dropped,
   * e.g. "C:\" becomes "C:".
   */
  public static String getLocationDevice(String location) {
    if (location == null) return ""; //$NON-NLS-1$
    File path = DeviceSystem.getMountPoint(new File(location));
    if (path == null) return ""; //$NON-NLS-1$
    String absolutePath = path.getAbsolutePath();
    if (absolutePath.length() <= 1) return absolutePath;
    if (absolutePath.endsWith(File.separator)) {
      return absolutePath.substring(0, absolutePath.length() - 1);
    }
    return absolutePath;
  }

  public static Properties getEnvironmentVariables() {
    // Properties.clone gives a separate table, so callers can change the result without touching
    // the policy's variables.
    Properties env = (Properties) PPPlatformUtils.getPolicy().getEnvironmentVariables().clone();
    return env;
  }

  /**
   * Produces "NAME=value" entries in the form Runtime.exec expects for env; stringPropertyNames
   * skips non-String entries, and the order is unspecified.
   */
  public static String[] getEnvironmentVariablesArg(Properties envvars) {
    ArrayList<String> result = new ArrayList<String>(envvars.size());
    for (String name : envvars.stringPropertyNames()) {
      String value = envvars.getProperty(name);
      result.add(name + '=' + value);
    }
    return result.toArray(new String[result.size()]);
  }
  
  public static void disableErrorOutput() {
    if (!UserOptions.CIC_ENABLE_LAUNCHER_ERROR_OUTPUT.isSet()) {
      // Runs only when the launcher error output option is not set.
      System.setProperty("eclipse.exitdata", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /*
   * If any group bit of the umask is set, clears the group bits (and opens the group rights of the
   * eclipse configuration folder); a resulting or current umask of 0 is replaced by 0002.
   */
  public static void setGroupBitUmaskForCurrentIMProcess() {
    final int GROUP_BIT_OF_UMASK = 0;
    // 00070 selects the group digit of the umask; 07707 keeps every digit except group.
    final int operand1 = 00070;
    final int operand2 = 07707;
    int umaskToSet = -1;
    int currentUmask = PlatformUtils.getUmask();
    int groupBitOfCurrentUmask = currentUmask & operand1;
    // Examples: 0027 becomes 0007; 0070 becomes 0000 and then 0002; 0 becomes 0002; 0002 is left
    // alone because it has no group bits.
    if (groupBitOfCurrentUmask != 0) {
      setGroupPermsOnEclipseConfigDir();
      umaskToSet = (currentUmask & operand2);
      if (umaskToSet == 00000) {
        umaskToSet |= 00000002;
      }
    } else if (currentUmask == 0) {
      umaskToSet = 00000002;
    }

    // -1 marks no change; a computed value is never 0, because 0 is replaced by 0002.
    if (umaskToSet > 0) {
      PlatformUtils.setUmask(umaskToSet);
      Logger.getGlobalLogger().info(Messages.GroupMode_SettingUmask,
          String.format("%04o", currentUmask), //$NON-NLS-1$ 
          String.format("%04o", umaskToSet)); //$NON-NLS-1$
    }
  }
  
  /*
   * Only update the umask if it's something we know, i.e. oldUmask == current umask
   */
  public static boolean updateUmaskforCurrentIMProcess(int oldUmask, int newUmask) {
    // Values outside 0 to 0777 are rejected with a warning and false. An oldUmask of -1 skips the
    // comparison with the current umask. True means setUmask returned a value above -1.
    boolean result = false;
    // only update umask if we know what it is now, i.e. in case executer or another agent didn't
    // change it
    int currentUmask = PlatformUtils.getUmask();
    if (newUmask < 0 || newUmask > 0777) {
      log.status(Statuses.WARNING.get(Messages.UpdateUmaskBadValue,
          String.format("%04o", newUmask))); //$NON-NLS-1$
      return result;
    }
    
    if (oldUmask == -1 || currentUmask == oldUmask) {
      result = PlatformUtils.setUmask(newUmask) > -1;
      Logger.getGlobalLogger().info(Messages.UpdateUmask, String.format("%04o", currentUmask), //$NON-NLS-1$ 
          String.format("%04o", newUmask)); //$NON-NLS-1$
    }
    return result;
  }
  
  /**
   * Recursive chmod "g=u" on the current Eclipse configuration folder, done only when its OSGi dir
   * is writable; stdout is discarded and stderr is passed as null.
   */
  private static void setGroupPermsOnEclipseConfigDir() {
    if (EclipseUtil.isEclipseConfigOsgiDirWriteable()) {
      // need to ensure that eclipse configuration folder gets group rights 'g=u'
      String eclipseConfigDirPerms = "g=u"; //$NON-NLS-1$
      PlatformUtils.chmod(
          new String[] {EclipseUtil.getCurrentEclipseConfiguration().getAbsolutePath()},
          eclipseConfigDirPerms, true, null, FileUtil.NULL_WRITER);

    }
  }

  /**
   * Same "g=u" recursive chmod for the current workspace, done only when it exists.
   */
  public static void setGroupPermsOnEclipseWorkspaceDir() {
    if (EclipseUtil.getCurrentEclipseWorkspace().exists()) {
      // need to ensure that eclipse workspace folder gets group rights 'g=u'
      String eclipseConfigDirPerms = "g=u"; //$NON-NLS-1$
      PlatformUtils.chmod(
          new String[] {EclipseUtil.getCurrentEclipseWorkspace().getAbsolutePath()},
          eclipseConfigDirPerms, true, null, FileUtil.NULL_WRITER);

    }
  }

  public static String[] getEnvironmentVariablesArg() {
    return getEnvironmentVariablesArg(PPPlatformUtils.getPolicy().getEnvironmentVariables());
  }

  public static String getEnvironmentVariable(String key) {
    return PPPlatformUtils.getPolicy().getEnvironmentVariable(key);
  }

  public static boolean areSameDirectories(String dir1, String dir2) {
    return PPPlatformUtils.getPolicy().areSameDirectories(dir1, dir2);
  }

  public static int getMaxInstallLocationLengthForOffering(IOffering offering) {
    return PPPlatformUtils.getPolicy().getMaxInstallLocationLengthForOffering(offering);
  }

  public static int getMaxCacheLocationLengthForOffering(IOffering offering) {
    return PPPlatformUtils.getPolicy().getMaxCacheLocationLengthForOffering(offering);
  }

  /**
   * Returns true if the native link type of the path is 1 (a symbolic link).
   */
  public static boolean isSymlink(File path) {
    // Any other link type, such as a regular file or directory, gives false.
    if (NativeUtils.nativeGetLinkType(path.getAbsolutePath()) == 1) {
      return true;
    }
    return false;
  }
  
  public static int createSymlink(String file, String linkname) {
    return PPPlatformUtils.getPolicy().createSymlink(file, linkname);
  }

  public static int getUmask() {
    return PPPlatformUtils.getPolicy().getUmask();
  }

  public static int setUmask(int umask) {
    return PPPlatformUtils.getPolicy().setUmask(umask, null, null);
  }

 
  public static String getOwningGroupForFile(String filePath, boolean resolveSymLink) {
    return PPPlatformUtils.getPolicy().getOwningGroupForFile(filePath, resolveSymLink);
  }

  public static String getEffectiveGroupForProcess() {
    return PPPlatformUtils.getPolicy().getEffectiveGroupForProcess();
  }
  


  public static IStatus validateFileName(String fileName) {
    return PPPlatformUtils.getPolicy().validateFileName(fileName, false);
  }

  public static IStatus validatePath(String path) {
    return PPPlatformUtils.getPolicy().validatePath(path);
  }
  

  /**
   * Passes null for both output writers.
   */
  public static int chmod(String[] filenames, String permissions, boolean recursive) {
    return chmod(filenames, permissions, recursive, null, null);
  }

  public static int chmod(
      String[] filenames,
      String permissions,
      boolean recursive,
      Writer out,
      Writer err) {
    // Shell-style permission syntax is the default for overloads that don't take it.
    final boolean SHELL_SYNTAX_DEFAULT = true;
    return chmod(filenames, permissions, recursive, SHELL_SYNTAX_DEFAULT, out, err);
  }


  public static int chmod(
      String[] filenames,
      String permissions,
      boolean recursive,
      boolean shellSyntax,
      Writer out,
      Writer err) {
    return PPPlatformUtils.getPolicy().chmod(filenames, permissions, recursive, shellSyntax, out,
        err);
  }

  public static boolean reboot() {
    return PPPlatformUtils.getPolicy().reboot();
  }

  public static String getDefaultInstallLocation(IOffering offering) {
    String defaultInstallLocation =
        PPPlatformUtils.getPolicy().getOS().getDefaultInstallLocation(offering);
    return defaultInstallLocation;
  }

  public static String getDefaultSharedLocation(IOffering offering) {
    String defaultSharedLocation =
        PPPlatformUtils.getPolicy().getOS().getDefaultSharedLocation(offering);
    return defaultSharedLocation;
  }

  private static String defaultInstallRootLocation = null;

  /**
   * A set override wins for every mode and both bitnesses; otherwise admin mode, then group mode,
   * then user root from the policy.
   */
  public static String getDefaultInstallRootLocation(boolean for64bit) {
    if (defaultInstallRootLocation != null) return defaultInstallRootLocation;
    if (CicCommonSettings.getAccessRightsMode().isAdminMode()) return PPPlatformUtils.getPolicy()
        .getAdminInstallRootLocation(for64bit);
    if (CicCommonSettings.getAccessRightsMode().isGroupMode()) return PPPlatformUtils.getPolicy()
        .getGroupInstallRootLocation();
    return PPPlatformUtils.getPolicy().getUserInstallRootLocation();
  }

  /**
   * Returns the previous override; passing null restores the policy-based roots.
   */
  public static String setDefaultInstallRootLocation(String location) {
    String old = defaultInstallRootLocation;
    defaultInstallRootLocation = location;
    return old;
  }

  /**
   * The relative locations built in OS are anchored under this variable, e.g.
   * "${defaultInstallRootLocation}/IBM/App".
   */
  public static final String DEFAULT_INSTALL_ROOT_LOCATION_VAR = "defaultInstallRootLocation"; //$NON-NLS-1$
  public static final String VARIABLE_PREFIX = "${"; //$NON-NLS-1$
  public static final String VARIABLE_SUFFIX = "}"; //$NON-NLS-1$

  /**
   * variableRef("x") gives "${x}".
   */
  public static String variableRef(String variableName) {
    return VARIABLE_PREFIX + variableName + VARIABLE_SUFFIX;
  }

  public static String getDefaultDataLocation() {
    return PPPlatformUtils.getPolicy().getDefaultDataLocation();
  }

  public static File getLauncherLocation(String installLocation) {
    return PPPlatformUtils.getPolicy().getLauncherLocation(new File(installLocation));
  }

  public static File getLauncherLocation(File installLocation) {
    return PPPlatformUtils.getPolicy().getLauncherLocation(installLocation);
  }

  public static File deduceInstallLocation(File launcherLocation) {
    return PPPlatformUtils.getPolicy().deduceInstallLocation(launcherLocation);
  }

  /**
   * Names for getSpecialFolder, resolved by the platform policy.
   */
  public static final String SPECIAL_FOLDER_PROGRAM_FILES = "PROGRAM_FILES";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_PROGRAM_FILES_COMMON = "PROGRAM_FILES_COMMON";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_COMMON_APPDATA = "COMMON_APPDATA";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_APPDATA = "APPDATA";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_WINDOWS = "WINDOWS";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_OS400_PROGRAM_FILES = "OS400_PROGRAM_FILES";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_OS400_APPDATA = "OS400_APPDATA";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_ZOS_PROGRAM_FILES = "ZOS_PROGRAM_FILES";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_ZOS_COMMON_APPDATA = "ZOS_COMMON_APPDATA";//$NON-NLS-1$
  public static final String SPECIAL_FOLDER_ZOS_APPDATA = "ZOS_APPDATA";//$NON-NLS-1$

  public static String getSpecialFolder(String variableName) {
    return getSpecialFolder(variableName, false);
  }

  public static String getSpecialFolder(String variableName, boolean for64bit) {
    return PPPlatformUtils.getPolicy().getSpecialFolder(variableName, for64bit);
  }

  /**
   * The CIC_IS_64_BIT_OS option forces true without asking the policy.
   */
  public static boolean is64bitOS() {
    if (UserOptions.CIC_IS_64_BIT_OS.isSet()) return true;

    return PPPlatformUtils.getPolicy().is64bitOS();
  }

  public static final String AGENT_RELAUNCHED_PROPERTY = "cic.agentRelaunched"; //$NON-NLS-1$

  public static boolean isJRE6() {
    // "1.6.0_45" gives true; "1.8.0_202" and "11.0.2" give false.
    final String versionProperty = System.getProperty("java.version");
    if (!versionProperty.startsWith("1.6")) return false;
    return true;
  }
}
