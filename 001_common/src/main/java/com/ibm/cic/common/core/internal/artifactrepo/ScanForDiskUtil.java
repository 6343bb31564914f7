/*
 * Searches for the folder of one disk of a multi-disk set, either directly inside a directory
 * (findDiskFolder) or one level deeper inside each subdirectory, such as an offering folder
 * (findOfferingThenDiskFolder). A candidate must be a directory whose name equals
 * VolumeBase.getDiskPathAsString of the wanted disk number; it is then mounted with DiskMounter,
 * and the first one whose disk tag properties hold a diskSetId is returned. Skipped entries and
 * mount failures are only logged at debug level, and null is returned when nothing matches.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.internal.volrepo.DiskMounter;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.volrepo.DiskTagFile;
import com.ibm.cic.common.core.volrepo.VolumeBase;
import com.ibm.cic.common.logging.Logger;

import java.io.File;

import org.eclipse.core.runtime.CoreException;

/**
 * Contains code that handles the offering/diskNN(/atocs/installer) and
 * diskNN(/atocs/installer) directory structures
 */
public class ScanForDiskUtil {

  /**
   * Private so the class serves only its static methods.
   */
  private ScanForDiskUtil() {
  }

  private static final Logger log = Logger.getLogger(ScanForDiskUtil.class);

  /**
   * Given a directory, searches the offering directories in it for the diskNNN directory
   * 
   * @param dir top-level directory of repository (skipped)
   * @param wantedDiskSetId
   * @param wantedDiskNumber
   * @return null or the diskInfo.
   */
  public static DiskMounter findOfferingThenDiskFolder(File dir, String wantedDiskSetId,
      int wantedDiskNumber) {

    // File.list returns null when dir is not a directory or cannot be read.
    String[] names = dir.list();
    if (names == null) {
      log.debug("dir.list() returns no files for dir ''{0}''", dir); //$NON-NLS-1$
      return null;
    }

    // The first subdirectory that contains a matching disk folder wins; the order is that of
    // File.list, which is not specified.
    for (String name : names) {
      File f = new File(dir, name);
      if (!f.isDirectory()) {
        log.debug("Skipping ''{0}'': not a directory", name); //$NON-NLS-1$
        continue;
      }
      log.debug("Scanning directory ''{0}''", f); //$NON-NLS-1$
      DiskMounter disk = findDiskFolder(f, wantedDiskSetId, wantedDiskNumber);
      if (disk != null) {
        return disk;
      }
    }

    return null;
  }
  
  public static boolean isDiskFolderCandidate(File diskDir, String wantedDiskSetId, int wantedDiskNumber) {
    return isDiskFolderCandidate(diskDir.getName(), wantedDiskSetId, wantedDiskNumber);
  }

  public static boolean isDiskFolderCandidate(String name, String wantedDiskSetId, int wantedDiskNumber) {
    String requiredName = VolumeBase.getDiskPathAsString(wantedDiskNumber);
    // An exact, case-sensitive comparison with the name built from the wanted disk number.
    if (!requiredName.equals(name)) {
      log.debug("''{0}'': name is not ''{1}''", name, requiredName); //$NON-NLS-1$
      return false;
    }
    
    return true;
}

  public static DiskMounter findDiskFolder(File dir, String wantedDiskSetId, int wantedDiskNumber) {
    // Null from File.list means dir is not a directory or could not be read.
    String[] names = dir.list();
    if (names == null) {
      log.debug("No entries found in ''{0}''", dir); //$NON-NLS-1$
      return null;
    }

    for (String name : names) {
      File f = new File(dir, name);
      if (!f.isDirectory()) {
        log.debug("Skipping ''{0}'': not a directory", name); //$NON-NLS-1$
        continue;
      }

      if (!isDiskFolderCandidate(name, wantedDiskSetId, wantedDiskNumber)) {
        continue;
      }
      
      DiskMounter canMountDisk = null;
      try {
        boolean askForDisk = false;
        String diskLabel = null;
        // No prompting and no label; the disk number is passed reduced by one, so a request for
        // disk 2 passes 1.
        canMountDisk = new DiskMounter(askForDisk, new CicFileLocation(f.toString()), diskLabel,
            wantedDiskSetId, wantedDiskNumber - 1); 
      } catch (CoreException e) {
        log.debug("Skipping ''{0}'': mount as disk failed", name); //$NON-NLS-1$
        // The full failure status is logged only when debug logging is on.
        if (log.isDebugLoggable()) {
          log.status(e.getStatus());
        }
        continue;
      }

      assert canMountDisk != null;
      DiskTagFile.DiskTagProperties foundProperties = canMountDisk.getMountedDisk()
          .getDiskTagProperties();
      String foundId = foundProperties.getProperty("diskSetId"); //$NON-NLS-1$
      // The first mounted folder whose tag properties contain a diskSetId is accepted; one without
      // it is skipped and the scan goes on.
      if (foundId != null) {
        log.debug("Found ''{0}'': disk {1} of disk set id {2}.", f.toString(), //$NON-NLS-1$
                Integer.valueOf(foundProperties.getDiskNumber()), foundId);
        return canMountDisk;
      }
      log.debug("Skipping ''{0}'': no disk set id found", name); //$NON-NLS-1$
      
    }

    return null;
  }

}
