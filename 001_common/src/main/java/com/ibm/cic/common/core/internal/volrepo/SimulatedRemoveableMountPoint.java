/*
 * Lets the directory named by a user option stand in for a removable mount point. getCallback
 * lazily installs a callback that matches exactly that directory's location, and
 * DiskMountUtil.isSimulatedMountPoint consults it. setCallback can install or replace the callback
 * directly.
 */
package com.ibm.cic.common.core.internal.volrepo;

import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.UserOptions;

import java.io.File;

public class SimulatedRemoveableMountPoint {

	private static ISimulatedRemoveableMountPoint simulatedMountPointCallback = null;

	private SimulatedRemoveableMountPoint() {
		// hide the constructor
	}

	/**
	 * This runs on every getCallback while no callback is set, so the option and directory are
	 * checked again on each call until a directory is found.
	 */
	private static void initialize() {
		if (simulatedMountPointCallback == null) {
			String simulatedMountPath;

			simulatedMountPath = UserOptions.getSimulatedMountPath();
			if (simulatedMountPath != null) {
				File dir = new File(simulatedMountPath);
				if (dir.exists() && dir.isDirectory()) {
					final ICicLocation dirLocation = new CicFileLocation(dir.toString());

					setCallback(new ISimulatedRemoveableMountPoint() {
						public boolean isSimultatedRemoveableMountPoint(ICicLocation crootDir) {
							// A match needs location equality with the configured directory, so
							// subdirectories of it do not count.
							return dirLocation.equals(crootDir);
						}
					});
				}
			}
		}
	}

	public static ISimulatedRemoveableMountPoint getCallback() {
		initialize();
		return simulatedMountPointCallback;
	}

	public static void setCallback(ISimulatedRemoveableMountPoint callback) {
		simulatedMountPointCallback = callback;
	}

	public interface ISimulatedRemoveableMountPoint {
		boolean isSimultatedRemoveableMountPoint(ICicLocation crootDir);
	}
}
