/*
 * Maps the string form of a location to a FileCacheInfo, which obtains the local file when it is
 * constructed. getFileCacheInfo is the one place where entries are created and checked; getFile
 * and getRepositoryDigest build on it. removeCachedElement and resetPathTree evict entries and
 * delete their files. All map access is synchronized on this manager, and the FileCacheInfo
 * constructor runs while the lock is held, so requests for other files wait on it.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.downloads.FileCacheInfo;
import com.ibm.cic.common.core.internal.downloads.FileCacheManagerEvents;
import com.ibm.cic.common.core.internal.downloads.IFileCacheManagerEventListener;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.digest.RepositoryDigest;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Local copies of repository files (site properties, digests, archives), by remote location. A
 * remote file is downloaded once into a temporary file; a local file is used where it is. A copy
 * taken with a timeout is fetched again once the timeout has expired.
 */
public class FileCacheManager {

	public static final Logger log = Logger.getLogger(FileCacheManager.class);

	/** How long a copy taken with a timeout stays valid, in milliseconds */
	public static final long TIMEOUT = 5 * 60 * 1000;

	/**
	 * Keyed by location.toString() in every method; resetPathTree matches these keys by string
	 * prefix.
	 */
	private final Map<String, FileCacheInfo> m_cache = new HashMap<String, FileCacheInfo>();

	/**
	 * @param forceRefresh true to fetch the file again even if a valid copy is cached
	 * @param useTimeout true to fetch the file again once the timeout has expired
	 * @return the local copy of the file, or null if it cannot be had
	 */
	public File getFile(IFileContentInfo fileContentInfo, boolean forceRefresh, boolean useTimeout, IDownloader downloader,
			IProgressMonitor progressMonitor) {
		// getFileCacheInfo always returns an entry, so a null result here comes from an entry that
		// has no file.
		FileCacheInfo info = getFileCacheInfo(fileContentInfo, forceRefresh, useTimeout, downloader, progressMonitor);
		return info.getFile();
	}

	private synchronized FileCacheInfo getFileCacheInfo(IFileContentInfo fileContentInfo, boolean forceRefresh, boolean useTimeout,
			IDownloader downloader, IProgressMonitor progressMonitor) {
		// The event fires on every request, before the cache is consulted, so listeners see hits
		// as well as new fetches.
		FileCacheManagerEvents.FIRE.onEvent(new IFileCacheManagerEventListener.GetFileEvent(this, fileContentInfo, forceRefresh, useTimeout));
		String key = fileContentInfo.getFileLocation().toString();
		FileCacheInfo info = m_cache.get(key);
		// An entry is dropped and its file deleted when a refresh is forced, when FileCacheInfo
		// reports TIMEOUT expired, when its status is not OK, or when its file is missing.
		if (info != null && (forceRefresh || info.timeoutExpired(TIMEOUT) || !info.getStatus().isOK() || info.getFile() == null
				|| !info.getFile().exists())) {
			m_cache.remove(key);
			info.delete();
			info = null;
		}
		if (info == null) {
			info = new FileCacheInfo(fileContentInfo, useTimeout, downloader, progressMonitor);
			if (info.getStatus().isOK()) {
				// A failed entry is returned but not cached, so the next request for that location
				// tries again.
				m_cache.put(key, info);
			}
		}
		return info;
	}

	/**
	 * @return the local file to write the given location to: the cached copy of it if there is one,
	 *         otherwise the local file of the location
	 */
	public synchronized File getFile(ICicLocation location, boolean forceRefresh, IProgressMonitor progressMonitor) {
		// Only looks up the cache and never fetches; a location not yet cached resolves to
		// location.toFile().
		FileCacheInfo info = m_cache.get(location.toString());
		// forceRefresh here only bypasses the cached copy; it neither evicts nor deletes it.
		if (info != null && !forceRefresh && info.getFile() != null) {
			return info.getFile();
		}
		return location.toFile();
	}

	/**
	 * Loads the repository digest from the local copy of the digest file.
	 * @return the load status, or the status of fetching the file if it cannot be had
	 */
	public IStatus getRepositoryDigest(RepositoryDigest repositoryDigest, IFileContentInfo fileContentInfo, boolean forceRefresh,
			boolean useTimeout, IDownloader downloader, IProgressMonitor progressMonitor) {
		FileCacheInfo info = getFileCacheInfo(fileContentInfo, forceRefresh, useTimeout, downloader, progressMonitor);
		File file = info.getFile();
		// A missing file with an OK status still gives an error (code 6251) naming the location,
		// so OK is returned only after a digest has loaded.
		if (file == null || !file.exists()) {
			IStatus status = info.getStatus();
			if (status.isOK()) {
				status = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 6251, NLS.bind(
						Messages.Downloader_File_Does_Not_Exist, fileContentInfo.getFileLocation().toString()), null);
			}
			return status;
		}
		IStatus status;
		try {
			status = repositoryDigest.load(file, fileContentInfo.getFileLocation());
		} catch (IOException e) {
			status = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, e.toString(), e);
		}
		// The digest is stored on the entry only when the load succeeded.
		if (status.isOK()) {
			info.setRepDigest(repositoryDigest);
		}
		return status;
	}

	/**
	 * Drops the cached copy of the location.
	 */
	public synchronized void removeCachedElement(ICicLocation location) {
		FileCacheInfo info = m_cache.remove(location.toString());
		if (info != null) {
			info.delete();
		}
	}

	/**
	 * Drops the copies taken with a timeout of the files at or under the location.
	 */
	public void resetPathTree(ICicLocation location) {
		resetPathTree(location, false);
	}

	/**
	 * Drops all the copies of the files at or under the location, also those taken without a
	 * timeout.
	 */
	public void resetPathTreeWithNoTimout(ICicLocation location) {
		resetPathTree(location, true);
	}

	private synchronized void resetPathTree(ICicLocation location, boolean includeNoTimeout) {
		if (location == null) {
			return;
		}
		String prefix = location.toString();
		List<FileCacheInfo> removed = new ArrayList<FileCacheInfo>();
		// Entries are removed through the iterator, because removing from the map while iterating
		// over it would throw ConcurrentModificationException.
		for (Iterator<Map.Entry<String, FileCacheInfo>> it = m_cache.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, FileCacheInfo> entry = it.next();
			// Plain string prefix test on the keys; without includeNoTimeout, only entries whose
			// hasTimeoutSet is true are dropped.
			if (entry.getKey().startsWith(prefix) && (includeNoTimeout || entry.getValue().hasTimeoutSet())) {
				it.remove();
				removed.add(entry.getValue());
			}
		}
		// Files are deleted after the walk, once their entries are already out of the map.
		for (FileCacheInfo info : removed) {
			info.delete();
		}
	}
}
