/*
 * Holds the folder names, file names and relative paths that make up a volume layout, plus the
 * layout version strings. Numbered disk folders are built on demand from the disk prefix rather
 * than stored.
 */
package com.ibm.cic.common.core.volrepo;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class VolumeBase {
	public static final String LAYOUT_WRITE_VERSION = "1"; //$NON-NLS-1$
    public static final String LAYOUT_VERSION_INITIAL = "0"; //$NON-NLS-1$
	
	public static final String DISK_PATH_PREFIX  = "disk";     //$NON-NLS-1$
	public static final String DISK_1 = DISK_PATH_PREFIX+  "1";           //$NON-NLS-1$
	public static final String MD_PATH = "md";          //$NON-NLS-1$
	public static final String DISK_DATOC_XML = "datoc.xml"; //$NON-NLS-1$
	public static final String DISK_DATOC_DIR = "toc/"; //$NON-NLS-1$
	public static final IPath PATH_DATOC_FOLDER  = new Path("toc"); //$NON-NLS-1$
	/**
	 * Resolves to the relative path toc/datoc.xml, the same file that DISK_DATOC_DIR and
	 * DISK_DATOC_XML spell out as strings.
	 */
	public static final IPath PATH_DATOC_FILE  = PATH_DATOC_FOLDER.append(DISK_DATOC_XML);
	public static final String AD_PATH = "ad";         //$NON-NLS-1$

	/**
	 * The number is appended as is, so 2 gives "disk2"; negative values are not rejected.
	 */
	public static String getDiskPathAsString(int i) {
		return DISK_PATH_PREFIX+Integer.toString(i);
	}
	
	public static IPath getDiskPath(int i) {
		return new Path(getDiskPathAsString(i));
	}
}
