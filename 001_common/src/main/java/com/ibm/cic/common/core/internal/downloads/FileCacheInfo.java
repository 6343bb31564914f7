package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.digest.RepositoryDigest;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.IStatusCodes;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.downloads.FileCacheManager;
import com.ibm.cic.common.downloads.IDownloader;
import com.ibm.cic.common.downloads.IFileContentInfo;

import java.io.File;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An entry of the FileCacheManager. Entry info consists of the remote file,
 * the local file, the status associated with the file, and the last access
 * time.
 */
public class FileCacheInfo implements IStatusCodes {

	private boolean m_shouldBeCached;

	/**
	 * the info of the remote file, does not change.
	 */
	private final IFileContentInfo m_remoteFileContentInfo;

	/**
	 * the local file; a cached temp copy is deleted by delete().
	 */
	private File m_tmpLocalFile = null;

	/**
	 * If lastAccessTime is null, the entry has no timeout. Otherwise it holds
	 * the time the timeout was last set.
	 */
	private Date m_lastAccessTime = null;

	/**
	 * the digest of the repository this entry belongs to.
	 */
	private RepositoryDigest m_repDigest = null;

	/**
	 * the status associated with the local tmp file after download.
	 */
	private IStatus m_status = Status.OK_STATUS;

	/**
	 * Never throws: every failure is recorded in the status, and the file is then null.
	 */
	public FileCacheInfo(IFileContentInfo fileContentInfo, boolean a_useTimeout, IDownloader downloader,
			IProgressMonitor progressMonitor) {
		this.m_remoteFileContentInfo = fileContentInfo;

		try {
			m_shouldBeCached = downloader.locationShouldBeCached(m_remoteFileContentInfo.getFileLocation());
			if (m_shouldBeCached) {
				// The temp file is named "FCM_" followed by the remote file name.
				m_tmpLocalFile = TempUtil.createTempFile("FCM_" + fileContentInfo.getFileName().getName(), ""); //$NON-NLS-1$ //$NON-NLS-2$
				m_status = downloader.downloadToFile(fileContentInfo, m_tmpLocalFile, progressMonitor);
				// A timeout is started only for downloaded copies; local files never expire.
				if (a_useTimeout) {
					setTimeout();
				}
			} else {
				// local, don't copy
				m_tmpLocalFile = FileURLUtil.locationToFile(fileContentInfo.getFileLocation().toString());
			}
		} catch (CoreException ce) {
			m_status = ce.getStatus();
		} catch (Exception ex) {
			m_status = new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin.getPluginId(), 0, "", ex);
		}
		if (!m_status.isOK()) {
			FileCacheManager.log.debug("Bad status creating FileCacheInfo {0}", m_status);
			// Deletes only a downloaded temporary copy; a local original is never removed.
			delete();
			m_tmpLocalFile = null;
		}
	}

	boolean shouldBeCached() {
		return m_shouldBeCached;
	}

	public ICicLocation getRemotePath() {
		return m_remoteFileContentInfo.getFileLocation();
	}

	/**
	 * True only when more than timeOut milliseconds have passed since setTimeout; for example,
	 * with timeOut 1000 and 1500 ms elapsed it returns true.
	 */
	public boolean timeoutExpired(long timeOut) {
		if (hasTimeoutSet() == false) {
			return false;
		}

		Date currentTime = new Date();

		if (timeOut < (currentTime.getTime() - m_lastAccessTime.getTime())) {
			return true;
		}
		return false;
	}

	public boolean hasTimeoutSet() {
		return m_lastAccessTime != null;
	}

	public void setTimeout() {
		m_lastAccessTime = new Date();
	}

	public IStatus getStatus() {
		return m_status;
	}

	public File getFile() {
		return m_tmpLocalFile;
	}

	/**
	 * Takes no action for local files that were not copied, so that user files are not deleted.
	 */
	public void delete() {
		if (shouldBeCached()) {
			if (!FileUtil.delete(m_tmpLocalFile)) {
				FileCacheManager.log.warning("Can't delete temp file {0}", m_tmpLocalFile);
			}
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		if (m_remoteFileContentInfo != null) {
			buf.append(m_remoteFileContentInfo.getFileLocation().toString());
		} else {
			buf.append("null"); //$NON-NLS-1$
		}

		buf.append(" ->"); //$NON-NLS-1$
		if (m_tmpLocalFile != null) {
			buf.append(m_tmpLocalFile.getAbsolutePath());
		} else {
			buf.append("null"); //$NON-NLS-1$
		}
		if (hasTimeoutSet()) {
			buf.append(m_lastAccessTime.toString());
		} else {
			buf.append(" NoTimeout"); //$NON-NLS-1$
		}

		buf.append(m_status.toString());

		return buf.toString();
	}

	public IFileContentInfo getRemoteFileInfo() {
		return m_remoteFileContentInfo;
	}

	public RepositoryDigest getRepDigest() {
		return m_repDigest;
	}

	public void setRepDigest(RepositoryDigest repDig) {
		this.m_repDigest = repDig;
	}

}
