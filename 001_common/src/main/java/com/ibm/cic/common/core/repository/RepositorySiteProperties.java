package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.preferences.ICicPreferenceHandler;
import com.ibm.cic.common.core.repository.digest.RepositoryDigest;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.downloads.IDownloader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Manager for a repository's site properties file(s).
 */
public class RepositorySiteProperties {

	/**
	 * Site properties: key for the layout policy id.
	 */
	public static final String KEY_ID = "LayoutPolicy";
	/**
	 * Site properties: key for the layout policy version.
	 * The version is used to determine whether the
	 * client can support the repository.
	 */
	public static final String KEY_VERSION = "LayoutPolicyVersion"; 
	/**
	 * Value form "SEVERITY:message". The subclass splits it at the first colon and resolves the
	 * message part.
	 */
	public static final String KEY_REPOSITORY_STATUS="RepositoryStatus";
	/**
	 * Severity names for the part before the colon of a status value.
	 */
	public static final String KEY_REPOSITORY_STATUS_SEVERITY_E="ERROR";
	public static final String KEY_REPOSITORY_STATUS_SEVERITY_I="INFO";
	public static final String KEY_REPOSITORY_STATUS_SEVERITY_W="WARNING";
	public static final String KEY_UNAVAILABLE = "Unavailable";
	public static final String KEY_ENTITLEMENT_HELP_URL = "entitlement.help.url";
	/**
	 * Keys for URLs notified at the start of a download, at the end of a fetch, and after an
	 * install.
	 */
	public static final String KEY_NOTIFY_BEGIN_DOWNLOAD_URL = "iwm.notifyBeginDownload.url";
	public static final String KEY_NOTIFY_FETCH_COMPLETE_URL = "iwm.notifyDownloadComplete.url";
	public static final String KEY_NOTIFY_INSTALL_COMPLETE_URL = "iwm.notifyInstallComplete.url";
	
	/**
	 * The base class is a no-op default. Subclasses override each method with real storage.
	 */
	protected RepositorySiteProperties() {}

	public IStatus exists(boolean reReadProperties, IStatus current_status, IDownloader downloader, IProgressMonitor progressMonitor) {
		// The default reports cannot-access, so a repository without a file-based subclass never
		// appears to exist.
		return new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, getRepository());
	}
	
	public void clear() {
	}
	
	public IStatus save() {
		return Status.OK_STATUS;
	}
	
	public String resolveNL(String a_str) {
		return null;
	}
	
	/**
	 * Remove the specified property.
	 */
	public String removeProperty(String key) {
		return null;
	}
	
	public IStatus load(IDownloader downloader, IProgressMonitor progressMonitor) {
		return Status.OK_STATUS;
	}

	public boolean isInitialized() {
		return false;
	}
	
	public LinkedProperties getProperties() {
		return null;
	}
	
	/**
	 * Set the specified property to the specified value.
	 */
	public void setProperty(String key, String value) {
		// Noop
	}
	
	public String getProperty(String a_key) {
		// Returns "" rather than null, matching the subclass, which callers test with length().
		return "";
	}
	
	/**
	 * Return true if the file is used for the site properties
	 * for this repository.
	 */
	public boolean isSitePropertyFile(String name) {
		return false;
	}
	
	/**
	 * Return the preference handler for the specified id.
	 * Implementations should return null if they are not loaded. 
	 */
	public ICicPreferenceHandler getChildPreferenceHandler(String childHandlerId) {
		return null;
	}
	
	/**
	 * Set the specified child handler id to indicate it is
	 * coming from a different location. 
	 */
	public void setChildPreference(String childHandlerId, String childHandlerFile) {
		return;
	}
	
	public String getChildPreference(String childHandlerId) {
		return "";
	}
	
	IStatus canCreate() {
		// By default a repository cannot be created.
		return RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY;
	}
	
	public RepositoryDigest getRepositoryDigest() {
		return null;
	}
	
	public RepositoryDigestRepositoryData getThisRepositoryDigestData() {
		return null;
	}
	
	public IStatus deleteRepositoryDigest() {
		// The base returns null, not a status.
		return null;
	}
	
	public IStatus saveRepositoryDigest(ICicLocation a_destLocation) {
		return null;
	}
	
	public boolean isRepositoryDigestInUse() {
		return false;
	}

	public IRepository getRepository() {
		return null;
	}
}
