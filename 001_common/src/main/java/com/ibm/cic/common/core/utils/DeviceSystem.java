/*
 * Answers space and mount questions for a path that may not exist yet, by first walking up to its
 * nearest existing ancestor. Both public queries share that lookup and then differ: one climbs
 * parents while java.nio reports the same FileStore, the other asks the file for its usable space.
 * Neither throws for a missing or unreadable location.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Queries about the device (file system) that holds a location. A location that does not exist yet
 * is answered for its nearest existing parent, so a planned install directory can be checked
 * before it is created.
 */
public class DeviceSystem {

	private static final Logger log = Logger.getLogger(DeviceSystem.class);

	private DeviceSystem() {
		assert false : "no instances"; //$NON-NLS-1$
	}

	/**
	 * Returns the mount point of the file system that holds the location: the topmost directory
	 * on the same file system, such as "/", "/home" or "C:\".
	 * 
	 * @param location a file or directory, which need not exist
	 * @return the mount point, or <code>null</code> if no part of the location exists
	 */
	public static File getMountPoint(File location) {
		// For example, /opt/app/new resolves to /opt/app when only that part exists.
		Path path = getExistingPath(location);
		if (path == null) {
			return null;
		}
		try {
			FileStore store = Files.getFileStore(path);
			Path parent = path.getParent();
			// Climbs while the parent is still on the same file store; the last directory reached
			// is where that file system is mounted.
			while (parent != null && store.equals(Files.getFileStore(parent))) {
				path = parent;
				parent = path.getParent();
			}
		} catch (IOException e) {
			log.debug(e);
		}
		return path.toFile();
	}

	/**
	 * Returns the bytes available to this process on the file system that holds the location.
	 * 
	 * @param location a file or directory, which need not exist
	 * @return the free space in bytes, or 0 if no part of the location exists
	 */
	public static long getFreeSpace(File location) {
		Path path = getExistingPath(location);
		if (path == null) {
			return 0;
		}
		// Usable space counts only the bytes this JVM may write, which can be less than the file
		// system's free space.
		return path.toFile().getUsableSpace();
	}

	/**
	 * Returns the location made absolute, or its nearest existing parent, or <code>null</code> if
	 * none exists.
	 */
	private static Path getExistingPath(File location) {
		// normalize removes "." and ".." first, so the parent walk is purely lexical and cannot
		// climb back through a "..".
		Path path = location.getAbsoluteFile().toPath().normalize();
		while (path != null && !Files.exists(path)) {
			path = path.getParent();
		}
		return path;
	}
}
