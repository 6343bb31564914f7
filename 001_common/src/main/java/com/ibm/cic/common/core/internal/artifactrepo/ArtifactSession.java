/*
 * Implements an artifact session by delegating its parts. The download-in-progress directory, the
 * validation policy and the progress formatter live in the settings object. Digest computers are
 * borrowed from, and handed back to, a DownloadSession. The tables of contents of each repository
 * sit in a synchronized map. close shuts the download session first and then tidies empty folders
 * under the in-progress directory.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.ArtifactProgressFormatter;
import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionSettings;
import com.ibm.cic.common.core.artifactrepo.IContentLocator;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.ValidationPolicy;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactSessionAtoc;
import com.ibm.cic.common.core.artifactrepo.impl.ContentInfoComputation;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.DownloadSession;
import com.ibm.cic.common.core.utils.TempUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;

/**
 * The artifact session: the download state comes from the session settings, the digest computers
 * from a download session, and the tables of contents read during the session are kept per
 * repository.
 */
public class ArtifactSession implements IArtifactSession {

	/**
	 * Created with the session and never replaced, so getSettings always returns the same object.
	 */
	private final IArtifactSessionSettings settings = new ArtifactSessionSettings();
	private final DownloadSession downloadSession = new DownloadSession();
	private final SessionAtoc sessionAtoc = new SessionAtoc();

	/**
	 * A map keyed by repository; both accessors lock the store, so all threads of one session
	 * share it.
	 */
	private static class SessionAtoc implements IArtifactSessionAtoc {
		private final Map<IReadArtifactRepo, IReadArtifactRepo.IArtifactToc> atocs = new HashMap<IReadArtifactRepo, IReadArtifactRepo.IArtifactToc>();

		public synchronized IReadArtifactRepo.IArtifactToc getArtifactToc(IReadArtifactRepo repo) {
			return atocs.get(repo);
		}

		public synchronized void setArtifactToc(IReadArtifactRepo repo, IReadArtifactRepo.IArtifactToc dataAtoc) {
			// A null table removes the repository's entry rather than storing null; getArtifactToc
			// then returns null either way.
			if (dataAtoc == null)
				atocs.remove(repo);
			else
				atocs.put(repo, dataAtoc);
		}
	}

	/**
	 * @param session
	 * @return the tables of contents kept by the session; a session of another kind keeps none, so
	 *         it gets a store of its own for this call
	 */
	public static IArtifactSessionAtoc asSessionAtoc(IArtifactSession session) {
		// A new store is made on each call, so tables set through it are lost once the caller
		// drops it; only an ArtifactSession keeps them across calls.
		if (session instanceof ArtifactSession)
			return ((ArtifactSession) session).sessionAtoc;
		return new SessionAtoc();
	}

	public IArtifactSessionSettings getSettings() {
		return settings;
	}

	public void log(IStatus status) {
		log.debug(status);
	}

	public void addLogListener(ILogListener listener) {
		// statuses go to the logger of the download sessions
	}

	public void removeLogListener(ILogListener listener) {
		// statuses go to the logger of the download sessions
	}

	public Bundle getBundle() {
		ComIbmCicCommonCorePlugin plugin = ComIbmCicCommonCorePlugin.getDefault();
		// Returns null when no default plug-in instance is set.
		return plugin == null ? null : plugin.getBundle();
	}

	/**
	 * Synchronized so that concurrent close calls run one at a time. The download session is
	 * closed before the in-progress directory is tidied.
	 */
	public synchronized void close() {
		downloadSession.close();
		TempUtil.UniqueTempDir dip = getDownloadInProgressDir();
		// Nothing is cleaned when no in-progress directory was set.
		if (dip != null) {
			dip.cleanEmptyDirsLogIOE();
		}
	}

	public TempUtil.UniqueTempDir getDownloadInProgressDir() {
		return settings.getDownloadInProgressDir();
	}

	public void setDownloadInProgressDir(TempUtil.UniqueTempDir tempDir) {
		settings.setDownloadInProgressDir(tempDir);
	}

	public ValidationPolicy getValidationPolicy() {
		return settings.getValidationPolicy();
	}

	public ContentInfoComputation getContentInfoComputer() {
		return downloadSession.getContentInfoComputer();
	}

	public void releaseContentInfoComputer(ContentInfoComputation cic) {
		// Pairs with getContentInfoComputer: the computer borrowed there is handed back to the
		// same download session.
		downloadSession.releaseContentInfoComputer(cic);
	}

	public IDownloadProgressMonitorFormatter getProgressFormatter() {
		return settings.getProgressFormatter();
	}

	public void setProgressFormatter(final IDownloadProgressMonitorFormatter formatter) {
		// Null, and formatters that are already of the artifact kind, are stored as they are;
		// casting null is allowed.
		if (formatter == null || formatter instanceof ArtifactProgressFormatter.IArtifactProgressMonitorFormatter) {
			settings.setProgressFormatter((ArtifactProgressFormatter.IArtifactProgressMonitorFormatter) formatter);
		} else {
			// Any other formatter is wrapped in an adapter that forwards format calls, so
			// getProgressFormatter then returns the wrapper, not the object passed in.
			settings.setProgressFormatter(new ArtifactProgressFormatter.IArtifactProgressMonitorFormatter() {
				public String format(IContentLocator locator) {
					return formatter.format(locator);
				}
			});
		}
	}
}
