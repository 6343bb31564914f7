/*
 * Contract for the session object that several downloads share. FACTORY creates DownloadSession
 * instances. NO_SESSION is simply null, so a test for it is a null test. Digest computers are
 * borrowed with getContentInfoComputer and handed back with releaseContentInfoComputer. The nested
 * formatter turns a content locator into the label shown in its progress.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.ValidationPolicy;
import com.ibm.cic.common.core.artifactrepo.impl.ContentInfoComputation;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.DownloadSession;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.IStatus;

/**
 * State shared by several downloads: the directory of downloads in progress, the validation
 * policy, the progress formatter and reusable digest computers. A session is closed once its
 * downloads are over.
 */
public interface IDownloadSession {

	/**
	 * Log of the download sessions.
	 */
	public static final Logger log = Logger.getLogger(IDownloadSession.class, ComIbmCicCommonCorePlugin.getDefault());

	/**
	 * No session: a method given this value creates a session for the one call and closes it
	 * afterwards.
	 */
	public static final IDownloadSession NO_SESSION = null;

	/**
	 * Creates sessions.
	 */
	public interface Factory {
		public IDownloadSession createDownloadSession();
	}

	/**
	 * Each call builds a new DownloadSession, so no instance is shared between callers.
	 */
	public static final Factory FACTORY = new Factory() {
		public IDownloadSession createDownloadSession() {
			return new DownloadSession();
		}
	};

	/**
	 * Names a locator in the progress shown while its content is downloaded.
	 */
	public interface IDownloadProgressMonitorFormatter {

		/**
		 * Shows the logical name of the locator.
		 */
		public static final IDownloadProgressMonitorFormatter DEFAULT_PROGRESS_FORMATTER = new IDownloadProgressMonitorFormatter() {
			public String format(IContentLocator locator) {
				// Dereferences both the locator and its getUserNames() result.
				return locator.getUserNames().getLogicalName();
			}
		};

		/**
		 * @param locator
		 * @return the text naming the locator
		 */
		public String format(IContentLocator locator);
	}

	/**
	 * @param status logged for the downloads of this session
	 */
	public void log(IStatus status);

	/**
	 * Releases what the session holds.
	 */
	public void close();

	public TempUtil.UniqueTempDir getDownloadInProgressDir();

	public void setDownloadInProgressDir(TempUtil.UniqueTempDir tempDir);

	public ValidationPolicy getValidationPolicy();

	/**
	 * @return a digest computer, to be given back with
	 *         {@link #releaseContentInfoComputer(ContentInfoComputation)}
	 */
	public ContentInfoComputation getContentInfoComputer();

	/**
	 * Hands back a computer taken from getContentInfoComputer; each borrowed computer goes back
	 * once.
	 */
	public void releaseContentInfoComputer(ContentInfoComputation cic);

	/**
	 * @return the formatter, null if no progress is shown
	 */
	public IDownloadProgressMonitorFormatter getProgressFormatter();

	/**
	 * @param formatter null to show no progress
	 */
	public void setProgressFormatter(IDownloadProgressMonitorFormatter formatter);
}
