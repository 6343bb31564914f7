/*
 * Holds relative path segments for the master setup disk layout and builds disk-set paths from
 * them.
 */
package com.ibm.cic.common.core.msdrepo;

import java.util.Locale;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class MasterSetupDiskConstants {
    public static final String MSD_PATH = "msd"; //$NON-NLS-1$

    public static final String REPO = "repo"; //$NON-NLS-1$

    /**
     * Joins the two segments with a forward slash, giving "msd/repo".
     */
    public static final String MSD_MASTER_REPO_LOCATION = MSD_PATH + "/" + REPO; //$NON-NLS-1$

    public static final IPath MSD_MASTER_REPO_LOCATION_PATH = new Path(MSD_MASTER_REPO_LOCATION);

    public static final String MD = "md"; //$NON-NLS-1$

    public static final String AD = "ad"; //$NON-NLS-1$
    
    public static final String DISK_SET_PREFIX = "diskSet"; //$NON-NLS-1$
    
    public static final String SETUP_LOWERCASE = "setup";  //$NON-NLS-1$ 
    
    public static String getDiskSetAsString(int diskSetNumber){
		String diskPath = DISK_SET_PREFIX + Integer.toString(diskSetNumber);
		return diskPath;
	}

	public static IPath getDiskSetPath(int diskSetNumber){
		// For disk set 2 the string passed to Path is "msd/diskSet2/", with a trailing slash.
		IPath diskSetPath = new Path(MSD_PATH+ "/" + MasterSetupDiskConstants.getDiskSetAsString(diskSetNumber)+ "/"); 
		return diskSetPath;
	}

	public static boolean isCanFindAvailableDisksFolder(String name){
		if(name== null){
			return false;
		}
		// Lowercasing uses the English locale, so the match does not depend on the default locale.
		// Any name containing "setup" in any case, such as "DiskSetup1", returns true.
		String lowerCaseString = name.toLowerCase(Locale.ENGLISH);
		if(lowerCaseString.indexOf(SETUP_LOWERCASE)!= -1){
			return true;
		}
		return false;
	}
}
