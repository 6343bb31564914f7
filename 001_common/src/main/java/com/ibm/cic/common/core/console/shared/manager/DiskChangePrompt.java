/*
 * Carries the root directory where the user is asked to put the next disk, in one final field.
 */
package com.ibm.cic.common.core.console.shared.manager;

import java.io.File;

/**
 * A request to the user to change the disk: the disk is expected at the root directory.
 */
public class DiskChangePrompt {

	/**
	 * Where the disk is expected; never null.
	 */
	public final File rootDir;

	public DiskChangePrompt(File a_rootDir) {
		rootDir = a_rootDir;
	}
}
