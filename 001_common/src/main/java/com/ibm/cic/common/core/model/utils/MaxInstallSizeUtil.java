package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.artifactrepo.impl.ArtifactFormatterUtil;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.IInstallSizeInfo;
import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.downloads.SizeInfo;
import com.ibm.cic.common.logging.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utilities for calculating download and install sizes, taking into account profile install and max install sizes.
 *
 */
public class MaxInstallSizeUtil {

    private static final Logger log = Logger.getLogger(MaxInstallSizeUtil.class, ComIbmCicCommonCorePlugin.getDefault());

	/**
	 * Calculates download and install sizes.
	 *
	 * Size will be stored in an instance of a MaxInstallSizeInfo object.
	 *
	 * @param ius array of installable units for which to count size
	 * @return instance of MaxInstallSizeInfo containing the combined profile and cache sizes
	 */
	public static MaxInstallSizeInfo getMaxInstallSizeInfo(IInstallableUnit[] ius) {
		SizeInfo profileSize = new SizeInfo();
		// Starts at Long.MIN_VALUE, but getSizeInfo resets both totals to 0 before counting.
		MaxInstallSizeInfo cacheSize = new MaxInstallSizeInfo();
		getSizeInfo(Arrays.asList(ius), profileSize, cacheSize);
		// get total install size
		MaxInstallSizeInfo totalSize = new MaxInstallSizeInfo(profileSize);
		// Resolves to add(MaxInstallSizeInfo). The total max combines the profile install size
		// with the cache max, while the download and install sizes combine both parts.
		totalSize.add(cacheSize);
		return totalSize;
    }

    public static void getSizeInfo(Collection ius, SizeInfo profileSize, MaxInstallSizeInfo cacheSize) {
        // With no prior artifacts, each artifact's download is counted only at its first
        // occurrence.
        getSizeInfo(Collections.EMPTY_LIST, ius, profileSize, cacheSize);
    }

	/**
	 * Calculates download and install sizes.
	 *
	 * @param haveArtifacts list of IArtifact objects whose download sizes are not counted again.
	 *		Not updated in this method
	 * @param ius collection of installable units for which to count sizes
	 * @param profileSize object to be populated with profile sizes.
	 * @param cacheSize object to be populated with cache sizes.
	 */
    public static void getSizeInfo(List haveArtifacts, Collection ius, SizeInfo profileSize, MaxInstallSizeInfo cacheSize) {
	    // build up table of artifacts that we've seen before
	    Set keys = new HashSet(haveArtifacts.size()+50);
	    // Keys from haveArtifacts are seeded so their downloads are never counted. The extra 50 in
	    // the set size leaves room for keys added in the loop.
	    for (Iterator i = haveArtifacts.iterator(); i.hasNext();) {
	        IArtifact artifact = (IArtifact)i.next();
	        keys.add(artifact.getKey());
	    }
	    // Only the largest such size is added to the max, once, after the loop.
	    long extraActive = 0; // largest download size of an active exploded artifact
        // initialize download and install size totals
	    profileSize.setSizes(0, 0);
	    // Both outputs are overwritten, not accumulated.
	    cacheSize.setSizes(0, 0, 0);
	    // Created after the reset, so its zero baseline matches the starting totals.
	    TraceSizes traceSizes = new TraceSizes(profileSize, cacheSize);
        // loop through IUs
        for (Iterator iterIU = ius.iterator(); iterIU.hasNext(); ) {
            IInstallableUnit iu = (IInstallableUnit) iterIU.next();
            IAdapterData adapterData = iu.getAdapterData();
            for (Iterator iterInstallSize = adapterData.getInstallSizes().iterator(); iterInstallSize.hasNext(); ) {
                IInstallSizeInfo installSizeInfo = (IInstallSizeInfo) iterInstallSize.next();
                IArtifact artifact = installSizeInfo.getArtifact();
                long installSize = checkAndFixInstallSize(adapterData, iu, installSizeInfo);
                // Entries without an artifact have no download size and no key, so they are
                // neither deduplicated nor traced.
                if (artifact == null) {
                    if (!adapterData.isActive(installSizeInfo))
                        profileSize.addInstallSize(installSize);
                    else
                        cacheSize.addInstallSize(installSize);
                } else {
                    IArtifactKey key = artifact.getKey();
                    long downloadSize = artifact.getContentInfo().getSizeInfo().getDownloadSize();
            	    // An active entry whose IU has order dependencies is counted like an inactive
            	    // one, in the profile totals.
            	    if (adapterData.isActive(installSizeInfo) && (InstallableUnitUtil.getOrderDependencies(iu).size() <= 0)) {
            	        // A repeated active artifact adds nothing at all. A repeated inactive one,
            	        // below, still adds its install size and skips only the download. Every
            	        // key is recorded after its entry, so repeats within ius are caught as
            	        // well.
            	        if (!keys.contains(key)) {
            	            cacheSize.addInstallSize(installSize);
            	            cacheSize.addDownloadSize(downloadSize);
            	            // Active entries raise the max by their install size; inactive ones
            	            // raise it by their download size.
            	            cacheSize.addMaxSize(installSize);
            	            if (adapterData.isExploded(installSizeInfo) && downloadSize > extraActive)
            	                extraActive = downloadSize;
            	        }
            	    } else {
            	        profileSize.addInstallSize(installSize);
                        if (!keys.contains(key)) {
                            profileSize.addDownloadSize(downloadSize);
                            cacheSize.addMaxSize(downloadSize);
                        }
            	    }
                    // add the artifact to the list of those that we've seen for download size and max size processing
                    keys.add(key);
                    // Logged once per artifact entry, after its sizes were added, so the deltas
                    // show what this entry contributed.
                    traceSizes.logDeltas(key);
                }
            }
        }
        cacheSize.addMaxSize(extraActive);
        traceSizes.logTotals(extraActive);
    }


    /**
     * Subtracts the install sizes of the inactive install size entries of a collection of IUs
     * from the install size in <code>sizeInfo</code>
     *
     * @param allFromIUs - IUs whose inactive install sizes will be subtracted from the install size in <code>sizeInfo</code>.
     * @param sizeInfo - an initial install size. Inactive install sizes in <code>allFromIUs</code> will be subtracted from this value.
     *
     */
    public static void subtractSizeInfo(List<IInstallableUnit> allFromIUs, SizeInfo sizeInfo) {
    	// loop through IUs
    	for (IInstallableUnit iu : allFromIUs) {
    		IAdapterData adapterData = iu.getAdapterData();
    		for (Iterator j = adapterData.getInstallSizes().iterator(); j.hasNext();) {
    			IInstallSizeInfo installSizeInfo = (IInstallSizeInfo) j.next();
                long installSize = checkAndFixInstallSize(adapterData, iu, installSizeInfo);
                // Only inactive entries are subtracted. The download size is left unchanged.
                if (!adapterData.isActive(installSizeInfo))
                	sizeInfo.subtractInstallSize(installSize);
    		}
    	}
    	// set <0 values to 0 - could result in negative total size
    	if (sizeInfo.getInstallSize()<0) sizeInfo.setInstallSize(0);
    }

    /**
     * An install size of 0 or Long.MIN_VALUE counts as missing. It falls back to the artifact's
     * download size, or to 0 when there is no artifact, with a warning either way. Other values,
     * negatives included, pass through unchanged.
     */
    private static long checkAndFixInstallSize(IAdapterData adapterData, IInstallableUnit iu, IInstallSizeInfo installSizeInfo) {
        long installSize = installSizeInfo.getInstallSize();
        if ((installSize == 0) || (installSize == Long.MIN_VALUE)) {
            IArtifact artifact = installSizeInfo.getArtifact();
            if (artifact == null) {
                log.warning(Messages.NoInternalSize2, iu, adapterData.installSizeIndexOf(installSizeInfo));
                installSize = 0;
            } else {
                IArtifactKey key = artifact.getKey();
            	log.warning(Messages.NoInternalSize1, ArtifactFormatterUtil.toUserString(key));
            	installSize = artifact.getContentInfo().getSizeInfo().getDownloadSize();
            }
        }
        return installSize;
    }

    /**
     * Debug trace of per-artifact size changes. The previous-value snapshots exist only if debug
     * logging was enabled at construction, and every use is guarded by isDebugLoggable.
     */
    private static class TraceSizes {

        private final SizeInfo profileSize;
        private final MaxInstallSizeInfo cacheSize;
        private final SizeInfo profileSizePrev;
        private final MaxInstallSizeInfo cacheSizePrev;

        /**
         * Sets the size info that will be changed by the main method, and allocates size info to do the calculations of
         * deltas if tracing.
         *
         * @param profileSize
         * @param cacheSize
         */
        public TraceSizes(SizeInfo profileSize, MaxInstallSizeInfo cacheSize) {
            this.profileSize = profileSize;
            this.cacheSize = cacheSize;
            if (log.isDebugLoggable()) {
                this.profileSizePrev = new SizeInfo(0, 0);
                this.cacheSizePrev = new MaxInstallSizeInfo(0, 0, 0);
            } else {
                this.profileSizePrev = null;
                this.cacheSizePrev = null;
            }
        }

        /**
         * Logs the deltas in the profile and cache sizes, if size info was allocated.
         *
         * @param artifactKey
         */
        public void logDeltas(IArtifactKey artifactKey) {
            if (log.isDebugLoggable()) {
                // The header is logged while both previous download totals are still 0, that is,
                // for each entry until some download size has been counted.
                if (profileSizePrev.getDownloadSize() == 0 && cacheSizePrev.getDownloadSize() == 0) {
                    log.debug("Artifact sizes: profile(download, install), cache(download, install, max)"); //$NON-NLS-1$
                }
                logSizes("Artifact " + ArtifactFormatterUtil.toUserString(artifactKey)); //$NON-NLS-1$
            }
        }

        /**
         * Logs the total profile and cache sizes, if size info was allocated.
         */
        public void logTotals(long extraActive) {
            if (log.isDebugLoggable()) {
                if (extraActive > 0) {
                    log.debug("Extra active: {0}", Long.toString(extraActive)); //$NON-NLS-1$
                }
                // Zeroing the snapshots makes the Totals line show the full totals rather than the
                // last delta.
                profileSizePrev.setSizes(0, 0);
                cacheSizePrev.setSizes(0, 0, 0);
                logSizes("Totals"); //$NON-NLS-1$
            }
        }

        /**
         * Logs the sizes of a profile size and a cache size
         * @param name the name to associate with these values
         */
        private void logSizes(String name) {
            // Each getter updates its snapshot, so each must be called exactly once per line.
            log.debug(
                    "profile({1}, {2}), cache({3}, {4}, {5}) - {0}", //$NON-NLS-1$
                    name, getProfileDownloadDelta(), getProfileInstallDelta(), getCacheDownloadDelta(), getCacheInstallDelta(), getCacheMaxDelta()
            );
        }

        /**
         * Returns current minus previous, and sets previous to current
         */
        private long getProfileDownloadDelta() {
            // Has a side effect: a second call returns 0. For example, previous 100 and current
            // 250 returns 150 and stores 250.
            long current = profileSize.getDownloadSize();
            long result = current - profileSizePrev.getDownloadSize();
            profileSizePrev.setDownloadSize(current);
            return result;
        }

        /**
         * Returns current minus previous, and sets previous to current
         */
        private long getProfileInstallDelta() {
            long current = profileSize.getInstallSize();
            long result = current - profileSizePrev.getInstallSize();
            profileSizePrev.setInstallSize(current);
            return result;
        }

        /**
         * Returns current minus previous, and sets previous to current
         */
        private long getCacheDownloadDelta() {
            long current = cacheSize.getDownloadSize();
            long result = current - cacheSizePrev.getDownloadSize();
            cacheSizePrev.setDownloadSize(current);
            return result;
        }

        /**
         * Returns current minus previous, and sets previous to current
         */
        private long getCacheInstallDelta() {
            long current = cacheSize.getInstallSize();
            long result = current - cacheSizePrev.getInstallSize();
            cacheSizePrev.setInstallSize(current);
            return result;
        }

        /**
         * Returns current minus previous, and sets previous to current
         */
        private long getCacheMaxDelta() {
            long current = cacheSize.getMaxSize();
            long result = current - cacheSizePrev.getMaxSize();
            cacheSizePrev.setMaxSize(current);
            return result;
        }
    }

	/**
	 * Holds static methods only.
	 */
	private MaxInstallSizeUtil() {
	}

}
