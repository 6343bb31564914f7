package com.ibm.cic.common.core.internal.volrepo;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Cache of mounted disks in insertion order; every method is synchronized on the instance, so
 * iteration and removal never interleave across threads.
 */
public class CachedDiskLocations {

	//use a linked hash set as we want to keep the order; also in the case we have
	//multiple disks with the same disk set id and index
	private final LinkedHashSet fCacheDiskLocations = new LinkedHashSet(); // IDiskMounter.IMountedDisk

	public CachedDiskLocations(){
	}

	/**
	 * Returns the first cached disk, in insertion order, whose index and set id both match, or
	 * null if none does; diskSetId must match exactly, so a null id never matches.
	 */
	public synchronized IDiskMounter.IMountedDisk getCachedAutoDetectedDisk(String diskSetId, int diskIndex) {
		
		for (Iterator i = fCacheDiskLocations.iterator(); i.hasNext();) {
			IDiskMounter.IMountedDisk mountedDisk = (IDiskMounter.IMountedDisk) i.next();
			if (mountedDisk.getDiskIndex() == diskIndex) {
				if (mountedDisk.getDiskSetId().equals(diskSetId)) {
					return mountedDisk;
				}
			}
		}
		return null;
	}

	public synchronized void invalidate(IDiskMounter.IMountedDisk cachedMountedDisk) {
		fCacheDiskLocations.remove(cachedMountedDisk);		
	}
	
	public synchronized void cacheAutoDetectedDisk(IDiskMounter.IMountedDisk mountedDisk) {
		// note remove method returns true if element was already in the set
		if (fCacheDiskLocations.remove(mountedDisk)) {
			//log this to understand for which path this has happened
			DiskMountUtil.log.debug("Caching more than once should never occur {0}.", mountedDisk);  //$NON-NLS-1$			
		}
		fCacheDiskLocations.add(mountedDisk);
		
	}

	public synchronized void refresh(String diskSetId) {
		// Removal goes through the iterator because removing from the set directly while iterating
		// would throw ConcurrentModificationException.
		for (Iterator i = fCacheDiskLocations.iterator(); i.hasNext();) {
			IDiskMounter.IMountedDisk mountedDisk = (IDiskMounter.IMountedDisk) i.next();
			if (mountedDisk.getDiskSetId().equals(diskSetId)) {
				i.remove();
			}
		}
	}

	public synchronized void clear() {
		fCacheDiskLocations.clear();
		
	}
}
