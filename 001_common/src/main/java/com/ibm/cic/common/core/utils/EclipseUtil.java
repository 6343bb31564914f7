/*
 * Locates the configuration and workspace areas, either from the running OSGi Platform or, when it
 * is not running, from the osgi.* system properties. Both sources end in one private conversion
 * that turns a URL or a path string into a File. isEclipseRunning probes another configuration
 * area by trying to lock the instance files its storage managers keep. The writable check builds
 * on the configuration lookup.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Facts about the Eclipse (Equinox) configuration and workspace areas, of the running platform or
 * of another installation.
 */
public class EclipseUtil {

	private static final Logger log = Logger.getLogger(EclipseUtil.class);

	/** Property that holds the configuration area URL of a platform. */
	private static final String CONFIGURATION_AREA = "osgi.configuration.area"; //$NON-NLS-1$

	/** Property that holds the instance (workspace) area URL of a platform. */
	private static final String INSTANCE_AREA = "osgi.instance.area"; //$NON-NLS-1$

	/** The framework's folder in a configuration area. */
	private static final String OSGI_DIR = "org.eclipse.osgi"; //$NON-NLS-1$

	/** The folder of a storage manager in a bundle's directory of the configuration area. */
	private static final String MANAGER_DIR = ".manager"; //$NON-NLS-1$

	/** Suffix of the file an open storage manager creates and keeps locked. */
	private static final String INSTANCE_FILE_SUFFIX = ".instance"; //$NON-NLS-1$

	private EclipseUtil() {
		assert false : "no instances"; //$NON-NLS-1$
	}

	/**
	 * Checks whether an Eclipse runs with the given configuration area. While a platform runs, the
	 * storage managers of its bundles (for example the extension registry's in
	 * <code>org.eclipse.core.runtime/.manager</code>) each hold a lock on an instance file in the
	 * <code>.manager</code> folder of their directory in the configuration area; the area is in use
	 * when one of these files cannot be locked.
	 * 
	 * @param configurationLocation the eclipse configuration directory
	 * @return true if an Eclipse runs with this configuration area
	 */
	public static boolean isEclipseRunning(File configurationLocation) {
		// listFiles returns null for a missing or unreadable area, which counts as not running.
		File[] dirs = configurationLocation.listFiles();
		if (dirs == null) {
			return false;
		}
		for (File dir : dirs) {
			// Plain files in the area also pass through here; their ".manager" child does not
			// exist, so listFiles returns null and they are skipped.
			File[] files = new File(dir, MANAGER_DIR).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				// The suffix test comes first, so other files in .manager are never opened.
				if (file.getName().endsWith(INSTANCE_FILE_SUFFIX) && isLocked(file)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isLocked(File file) {
		RandomAccessFile raf = null;
		try {
			// The file was just listed, so opening it "rw" does not normally create it; read-write
			// mode is needed because tryLock takes an exclusive lock.
			raf = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			// tryLock does not block: it either returns a lock or null at once.
			FileLock lock = raf.getChannel().tryLock();
			if (lock == null) {
				// held by another process
				return true;
			}
			// The lock was only a probe, so it is released at once; otherwise this call would
			// itself hold the area.
			lock.release();
			return false;
		} catch (OverlappingFileLockException e) {
			// held by this process
			return true;
		} catch (IOException e) {
			// a file that cannot be opened for locking is not taken as a lock
			log.debug(e);
			return false;
		} finally {
			FileUtil.close(raf);
		}
	}

	/**
	 * Returns the configuration area of the running platform, or of the configuration named by the
	 * <code>osgi.configuration.area</code> property when the platform is not running.
	 * 
	 * @return the configuration directory, or <code>null</code> if no configuration area is set
	 */
	public static File getCurrentEclipseConfiguration() {
		// When the platform runs, its Location takes precedence over the property, because the
		// running framework knows the area in effect.
		if (Platform.isRunning()) {
			return toFile(Platform.getConfigurationLocation());
		}
		return toFile(System.getProperty(CONFIGURATION_AREA));
	}

	/**
	 * Returns the workspace (instance area) of the running platform, or the one named by the
	 * <code>osgi.instance.area</code> property when the platform is not running. When no instance
	 * area is set, this is the framework's default, "workspace" in the working directory.
	 * 
	 * @return the workspace directory
	 */
	public static File getCurrentEclipseWorkspace() {
		// Both branches return null when no area is set, and the fallback below covers that case.
		File workspace = Platform.isRunning() ? toFile(Platform.getInstanceLocation()) : toFile(System.getProperty(INSTANCE_AREA));
		if (workspace == null) {
			// This resolves against the JVM's working directory at call time, so the answer
			// depends on where the process was started.
			workspace = new File(System.getProperty("user.dir"), "workspace"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return workspace;
	}

	/**
	 * Checks whether the framework folder (<code>org.eclipse.osgi</code>) of the running
	 * configuration area exists and can be written.
	 * 
	 * @return true if the folder is writable
	 */
	public static boolean isEclipseConfigOsgiDirWriteable() {
		File config = getCurrentEclipseConfiguration();
		if (config == null) {
			return false;
		}
		File osgiDir = new File(config, OSGI_DIR);
		// A missing folder counts as not writable, the same as a read-only one.
		return osgiDir.isDirectory() && osgiDir.canWrite();
	}

	/**
	 * Returns the directory of a platform location, or <code>null</code> if it is not set.
	 */
	private static File toFile(Location location) {
		// A Location object can exist before its URL is set, so both are checked.
		if (location == null || location.getURL() == null) {
			return null;
		}
		return toFile(location.getURL().toString());
	}

	/**
	 * Turns an area property value, a file URL such as "file:/home/u/configuration/" or a plain
	 * path, into a file.
	 */
	private static File toFile(String area) {
		if (area == null || area.length() == 0) {
			return null;
		}
		// Example: "file:/home/u/configuration/" gives the path "/home/u/configuration/". A value
		// without the scheme is taken as a plain path below.
		if (area.startsWith("file:")) { //$NON-NLS-1$
			try {
				// Equinox writes these URLs unescaped, so the path is taken as it stands.
				return new File(new URL(area).getPath());
			} catch (MalformedURLException e) {
				log.debug(e);
			}
		}
		// This line is also reached by a malformed file: value, which then becomes a File of the
		// whole string, scheme included.
		return new File(area);
	}
}
