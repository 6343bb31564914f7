/*
 * Holds the formatter type kept in artifact session settings, with a default that labels a content
 * locator in download progress by the logical name from its user names.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.downloads.IDownloadSession;

/**
 * Names artifact locators in the progress shown while they are downloaded.
 */
public class ArtifactProgressFormatter {

	/**
	 * A download progress formatter kept in the artifact session settings.
	 */
	public interface IArtifactProgressMonitorFormatter extends IDownloadSession.IDownloadProgressMonitorFormatter {

		/**
		 * Shows the logical name of the locator.
		 */
		public static final IArtifactProgressMonitorFormatter DEFAULT_PROGRESS_FORMATTER = new IArtifactProgressMonitorFormatter() {
			public String format(IContentLocator locator) {
				// The label is taken from the locator's user names at each call.
				return locator.getUserNames().getLogicalName();
			}
		};
	}
}
