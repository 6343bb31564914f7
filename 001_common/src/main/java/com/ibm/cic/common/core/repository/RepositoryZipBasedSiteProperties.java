/*
 * Keeps the site property files and the repository digest of a zip repository as entries inside
 * its archive, reached through the archive handler of the owning ZipRepository. Reads go through
 * the handler's input streams, and writes go through its add and delete calls. load tries the
 * candidate property entries in order and stops at the first one that yields a status. save and
 * saveRepositoryDigest write entries back, deleteRepositoryDigest removes the digest entry, and
 * canCreate looks for the config entry. exists, load and canCreate allow for a missing handler;
 * the other methods expect one to be there.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.downloads.IDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * The site properties of a zip repository: the files "repository.xml" and "repository.config"
 * are entries of the repository's archive.
 */
public class RepositoryZipBasedSiteProperties extends RepositoryFileBasedSiteProperties {

	/**
	 * Name of the archive entry that holds the digest; it is also the file name shown in the write
	 * and delete error messages.
	 */
	private static final String REP_DIGEST_FILE = "repository.xml"; //$NON-NLS-1$

	public RepositoryZipBasedSiteProperties(LayoutPolicy layoutPolicy) {
		super(layoutPolicy);
	}

	private IZipFileHandler getArcHandler() {
		// The cast requires the owning repository to be a ZipRepository, or it throws
		// ClassCastException; the handler may be null until the repository has opened its archive.
		return ((ZipRepository) getRepository()).getArcHandler();
	}

	/**
	 * Until the repository has opened its archive there is nothing to read: the status stays as it is.
	 */
	public IStatus exists(boolean reReadProperties, IStatus current_status, IDownloader downloader, IProgressMonitor progressMonitor) {
		return getArcHandler() == null ? current_status : super.exists(reReadProperties, current_status, downloader, progressMonitor);
	}

	/**
	 * Reads the first of the site property entries the archive holds.
	 */
	public IStatus load(IDownloader downloader, IProgressMonitor progressMonitor) {
		IZipFileHandler handler = getArcHandler();
		if (handler != null && handler.exists()) {
			// The order of REP_MAIN_SITE_PROPERTY_FILES decides which entry is used when the
			// archive holds more than one.
			for (Iterator iterator = REP_MAIN_SITE_PROPERTY_FILES.iterator(); iterator.hasNext();) {
				String propName = (String) iterator.next();
				if (!handler.containsFile(propName)) {
					continue;
				}
				InputStream in = null;
				try {
					in = handler.getInputStream(propName);
					// A null status means this entry gave nothing usable, so the loop goes on to
					// the next name; any non-null status ends the search.
					IStatus status = load(getRepository().getLocationStr(), propName, in);
					if (status != null) {
						return status;
					}
				} catch (IOException e) {
					// An entry that cannot be read is logged at debug level and skipped, and the
					// next name is tried.
					log.debug(e);
				} finally {
					FileUtil.close(in);
				}
			}
		}
		// Reached when there is no handler, the archive is missing, no entry is present, or every
		// entry failed or gave null.
		return new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, getRepository());
	}

	/**
	 * Writes the site properties into the archive.
	 */
	public IStatus save() {
		IZipFileHandler handler = getArcHandler();
		try {
			// When the handler does not open for changes, nothing is written and OK is still
			// returned.
			if (handler.openToAddOrDeleteFiles()) {
				try {
					ZipOutputStream zout = handler.startAddingFile(m_outputFileName);
					save(zout, null);
					// The entry is completed before close in the finally block, so the written
					// properties end up as a finished entry.
					handler.completeAddingFile();
				} finally {
					// Runs even when writing throws, so the handler is not left open for changes.
					handler.close();
				}
			}
		} catch (IOException e) {
			log.debug(e);
			return RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Writes the digest as the entry "repository.xml" of the archive, unless another destination is given.
	 */
	public IStatus saveRepositoryDigest(ICicLocation a_destLocation) {
		if (a_destLocation != null) {
			return super.saveRepositoryDigest(a_destLocation);
		}
		try {
			// The digest is serialized to a temporary file because addFile takes a File; the
			// finally block deletes the copy whether or not adding succeeded.
			File temp = File.createTempFile("repository", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				m_repDigest.saveXML(temp);
				getArcHandler().addFile(REP_DIGEST_FILE, temp);
			} finally {
				temp.delete();
			}
		} catch (IOException e) {
			return RepositoryStatus.createErrorStatus(NLS.bind(Messages.RepositoryDigest_Cant_Write_To_File, REP_DIGEST_FILE), 6253, log);
		}
		// Only set once the digest is in the archive; deleteRepositoryDigest sets it back to
		// false.
		m_repDigest.getThisRepositoryData().setUseContentData(true);
		return Status.OK_STATUS;
	}

	/**
	 * Deletes the entry "repository.xml" from the archive.
	 */
	public IStatus deleteRepositoryDigest() {
		// A missing entry counts as already deleted; only a failed delete of an existing entry is
		// an error, and then the digest info is left untouched.
		if (getArcHandler().containsFile(REP_DIGEST_FILE) && !getArcHandler().deleteFile(REP_DIGEST_FILE)) {
			return RepositoryStatus.createErrorStatus(NLS.bind(Messages.FileLog_Failed_To_Delete, REP_DIGEST_FILE), 6251, log);
		}
		m_repDigest.clearDigestInfo();
		m_repDigest.getThisRepositoryData().setUseContentData(false);
		return Status.OK_STATUS;
	}

	/**
	 * A new archive can be created where no file is.
	 */
	IStatus canCreate() {
		IZipFileHandler handler = getArcHandler();
		// Only an existing archive that already has REP_CONFIG_FILE blocks creation; no handler,
		// no archive, or an archive without that entry gives OK.
		if (handler != null && handler.exists() && handler.containsFile(REP_CONFIG_FILE)) {
			return new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_ALREADY_EXISTS, getRepository().getLocationStr());
		}
		return Status.OK_STATUS;
	}
}
