/*
 * Loads, validates, edits and saves a repository's site properties, which live in the property
 * table of this repository's entry inside a RepositoryDigest. load tries the main site files in
 * set order ("repository.xml" first, then "repository.config"), fetches each through the file
 * cache manager, and stops at the first one that yields a status. exists runs load when needed,
 * and on success checkProperties checks the layout policy id and version and records any status
 * the repository reports. A flat properties file is split as it is read: "repository.url." keys go
 * to the digest data, and all other keys go to the table. "CHILD_PREF_" values also join the set
 * of recognized site files. save writes the table back to the file that was last loaded, and child
 * preference handlers are created lazily and cached until clear.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.downloads.FileContentInfo;
import com.ibm.cic.common.core.internal.repository.RepositoryPool;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.preferences.CicDirPreferenceHandler;
import com.ibm.cic.common.core.preferences.CicLocationPreferenceHandler;
import com.ibm.cic.common.core.preferences.ICicPreferenceHandler;
import com.ibm.cic.common.core.repository.digest.RepositoryDigest;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;
import com.ibm.cic.common.core.repository.nls.ContentResourceManager;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.SortedProperties;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.FileCacheManager;
import com.ibm.cic.common.downloads.IDownloader;
import com.ibm.cic.common.downloads.IFileContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;
import org.xml.sax.InputSource;

/**
 * Manager for a repository's site properties file(s).
 * Allows usages with one or more site properties files.
 */
public class RepositoryFileBasedSiteProperties extends RepositorySiteProperties {
	
	/**
	 * Prefix for keys that name a child preference file; the value is a file name that
	 * getChildPreferenceHandler resolves through getLocation.
	 */
	private static final String SUB_PREF_HANDLER = "CHILD_PREF_";//$NON-NLS-1$
	/**
	 * Prefix for child repository location keys; load hands them to the digest data, and save
	 * rebuilds them as repository.url.1, repository.url.2 and so on.
	 */
	private static final String REPOSITORY_URL = "repository.url.";//$NON-NLS-1$
	
	/**
	 * Second in load order, and the default file that save writes.
	 */
	public static final String REP_CONFIG_FILE = "repository.config";//$NON-NLS-1$
	
	/** site properties files */
	public static final Set<String> REP_MAIN_SITE_PROPERTY_FILES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(new String[] {"repository.xml", REP_CONFIG_FILE}))); //$NON-NLS-1$
	
	/** includes sub pref file */
	private final Set<String> m_allSitePropertyFiles;
	
	/**
	 * Keyed by file name rather than handler id, so two ids that point at the same file share one
	 * handler; only valid handlers are stored.
	 */
	private final Map<String, ICicPreferenceHandler> m_childPreferences = new HashMap<String, ICicPreferenceHandler>();
	
	/**
	 * Changed only when a properties file (not the XML digest) loads, so a repository read from a
	 * custom-named config file is saved back under that name.
	 */
	protected String m_outputFileName = REP_CONFIG_FILE;
	private final LayoutPolicy m_layoutPolicy;
	
	protected static final Logger log = Logger.getLogger(RepositoryFileBasedSiteProperties.class);
	protected final FileCacheManager fcm = RepositoryPool.getDefault().getFileCacheManager();
	
	/**
	 * Owns the site property table: getProperties returns this digest's own repository data, so
	 * clearing the digest also empties the properties.
	 */
	protected RepositoryDigest m_repDigest;
	
	public RepositoryFileBasedSiteProperties(LayoutPolicy layoutPolicy) {
		m_layoutPolicy = layoutPolicy;
		// A mutable copy is needed because load adds child preference file names, and the shared
		// constant set is unmodifiable.
		m_allSitePropertyFiles = new HashSet<String>(REP_MAIN_SITE_PROPERTY_FILES);
		m_repDigest = new RepositoryDigest(this);
	}
	
	LayoutPolicy getLayoutPolicy() {
		return m_layoutPolicy;
	}
	
	public RepositoryDigest getRepositoryDigest() {
		return m_repDigest;
	}
	
	public RepositoryDigestRepositoryData getThisRepositoryDigestData() {
		return getRepositoryDigest().getThisRepositoryData();
	}
	
	/*
	 * @see RepositorySiteProperties
	 */
	public IStatus exists(boolean reReadProperties, IStatus current_status, IDownloader downloader, IProgressMonitor progressMonitor) {
		// When no reload is needed, the caller's status is kept and the properties are checked
		// only if that status is OK.
		IStatus return_value = current_status;
		
		if(reReadProperties || !isInitialized()) {
			return_value = load(downloader, progressMonitor);
		}
		
		if(return_value.isOK())
			return_value = checkProperties();
		
		return return_value;
	}
	
	/*
	 * @see RepositorySiteProperties
	 */
	public boolean isInitialized() {
		return !m_repDigest.isEmpty();
	}
	
	private IStatus checkProperties() {
		/*
		 * Make sure we support the reported layout dir policy...
		 */
		String policy = getProperty(KEY_ID);
		// getProperty returns an empty string for an absent key, so a missing id fails this
		// comparison whenever the policy has a non-empty id.
		if (!policy.equals(m_layoutPolicy.getId()))
			return new RepositoryStatus(RepositoryStatus.ST_ERROR_UNSUPPORTED_LAYOUT_POLICY, getRepository());
		
		/*
		 * and the policy version...
		 */
		String version = getProperty(KEY_VERSION);
		// An empty version skips the check. Only a newer site version is rejected: a site at 1.1.0
		// against a client at 1.0.0 gives compare > 0 and an error, while an equal or older
		// version passes.
		if(version.length() > 0) {
			Version siteVersion = new Version(version);
			Version repVersion = new Version(m_layoutPolicy.getVersion());	
			int compare = siteVersion.compareTo(repVersion);

			if(compare > 0)
				return new RepositoryStatus(RepositoryStatus.ST_ERROR_UNSUPPORTED_LAYOUT_POLICY_VERSION, getRepository());
		}
		
		/*
		 * Load repository status if present
		 */
		String repositoryStatus = getProperty(KEY_REPOSITORY_STATUS);
		// The value has the form "status:message" and is split at the first colon, so
		// "WARNING:key:x" gives status "WARNING" and message "key:x", which is resolved through
		// resolveNL. A value with no colon is ignored, and in either case the method still returns
		// OK.
		if (repositoryStatus.length() > 0)
		{
			int index = repositoryStatus.indexOf(':');
			if (index != -1)
			{
				String status = repositoryStatus.substring(0, index);
				String msg = repositoryStatus.substring(index+1);
				getRepository().getRepositoryInfo().setRepositoryReportedStatus(status, resolveNL(msg));
			}
		}
		
		return Status.OK_STATUS;
	}
	
	/*
	 * @see RepositorySiteProperties
	 */
	public boolean isSitePropertyFile(String name) {
		return m_allSitePropertyFiles.contains(name);
	}
	
	/*
	 * @see RepositorySiteProperties
	 */
	public void clear() {
		m_repDigest.clear();
		m_childPreferences.clear();
	}
	
	/**
	 * Loaded values are merged into the existing table: keys are overwritten or added, never
	 * removed.
	 */
	private void load(InputStream in) throws IOException {
		SortedProperties properties = new SortedProperties();
		properties.load(in);
		Enumeration en = properties.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			// Child repository URLs are passed to the digest data instead of being stored as plain
			// properties, which keeps them out of the table that save copies.
			if(key.startsWith(REPOSITORY_URL)) {
				getThisRepositoryDigestData().getRepositoryDigestData(null, properties.getProperty(key));
			}
			else {
				getProperties().setProperty(key,properties.getProperty(key));
				// Child preference entries stay in the table and also make their file name count
				// as a site property file for isSitePropertyFile.
				if(key.startsWith(SUB_PREF_HANDLER)) {
					m_allSitePropertyFiles.add(properties.getProperty(key));
				}
			}
		}
	}
	
	private InputStream getInputStream(File a_file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(a_file));
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public IStatus load(IDownloader downloader, IProgressMonitor progressMonitor) {
		// Null means that no file has produced a result yet, and the loop keeps going while it
		// stays null.
		IStatus return_value = null;
		ICicLocation loc;

		CicMultiStatus reportedStatus = null;
		// When the base path runs through an archive, no file is tried and the method falls
		// through to the can't-access status below.
		if (!CicConstants.hasArchiveInPath(m_layoutPolicy.getFQTopBaseDirPath())) {
			for (Iterator iterator = REP_MAIN_SITE_PROPERTY_FILES.iterator(); iterator.hasNext();) {
				String propName = (String) iterator.next();
				// When settings ignore the digest, only repository.config is tried.
				if ("repository.xml".equals(propName) && CicCommonSettings.ignoreRepositoryDigest()) //$NON-NLS-1$
					continue;
				loc = getLocation(propName);
				try {
					// The helper returns null for a missing, empty or unparsable file, which lets
					// the loop move on to the next file.
					return_value = load( propName, downloader, new FileContentInfo(loc), progressMonitor);
				} catch (FileNotFoundException e) {
					// just log debug
					log.debug(Messages.Repo_CantAccessOrParseRepositoryFile, loc, e);
				} catch (IOException e) {
					// just log debug
					log.debug(Messages.Repo_CantAccessOrParseRepositoryFile, loc, e);
				} catch (CoreException e) {
					// Cancellation ends the loop and is returned as is. Other core errors are
					// gathered into one multi-status, and the next file is tried.
					IStatus stat = e.getStatus();
					if (stat.matches(IStatus.CANCEL)) {
						return_value = e.getStatus();
					} else {
						log.debug(Messages.Repo_CantAccessOrParseRepositoryFile, loc, e);
						if (reportedStatus == null) {
							reportedStatus = Statuses.ST.createMultiStatusFromStatus(stat);
						} else {
							reportedStatus.add(stat);
						}
					}
				} catch (Exception e) {
					// An unexpected exception sets a non-null status, so the loop also stops at
					// this file.
					log.warning(Messages.Repo_CantAccessOrParseRepositoryFile, loc, e);
					return_value =  new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, getRepository());
				} 
				
				if (return_value != null) {
					// stop at the first file that produced a result
					break;
				}
				
			}
		}
		
		// Reached when no file gave a result: the gathered core errors are returned if there are
		// any, otherwise a generic can't-access status.
		if (return_value == null) {
			if (reportedStatus == null) {
				return_value = new RepositoryStatus(RepositoryStatus.ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY, getRepository());
			} else {
				return_value = reportedStatus;
			}
		}
		return return_value;
	}
	
	/**
	 * Returns OK when a file loaded and null when nothing usable was found; exceptions are left
	 * for the caller to sort by type.
	 */
	protected IStatus load(String propName, IDownloader downloader, IFileContentInfo finfo, IProgressMonitor progressMonitor) throws IOException, FileNotFoundException, Exception {
		IStatus return_value = null;
		
		if("repository.xml".equals(propName)) {
			return_value = fcm.getRepositoryDigest(getRepositoryDigest(), finfo, false, true, downloader, progressMonitor);
			// Setting the use flag is what lets isRepositoryDigestInUse route message resolution
			// through the digest.
			if(return_value != null && return_value.isOK()) {
				m_repDigest.getThisRepositoryData().setUseContentData(true);
			}
			else {
				return_value = null;
			}
		}
		else {
			// A missing or empty file leaves the result null, so the caller goes on to the next
			// site file.
			File file = fcm.getFile(finfo, false, true, downloader, progressMonitor);
			if (file != null && file.exists() && file.length() != 0) {
				InputStream in = getInputStream(file);
				load(in);
				in.close();
				m_outputFileName = propName;
				return_value = Status.OK_STATUS;
			}
			// a zero-length file is only logged as a warning
			else if (file != null && file.exists() && file.length() == 0) {
				log.warning(NLS.bind(Messages.Repo_CantReadZeroLengthRepositoryFile, finfo.getFileLocation().toString()));
			}
		}
		return return_value;
	}
	
	/**
	 * Reads from a stream the caller supplies and does not close it. The XML path sets the
	 * location as the SAX system id, which is what relative references in the document resolve
	 * against.
	 */
	protected IStatus load(String location, String propName, InputStream a_inputStream) throws IOException, FileNotFoundException {
		IStatus return_value;
		if("repository.xml".equals(propName)) {
			InputSource inputSource = new InputSource(a_inputStream);
			inputSource.setSystemId(location); // pass in the URL location
			return_value = m_repDigest.load(inputSource);
			// A failed digest parse is turned into null, the same "nothing loaded" signal that the
			// downloader variant uses.
			if(!return_value.isOK()) {
				return_value = null;
			}
			else {
				m_repDigest.getThisRepositoryData().setUseContentData(true);
			}
		}
		else {
			load(a_inputStream); 
			m_outputFileName = propName;
			return_value = Status.OK_STATUS;
		}
		return return_value;
	}

	private ICicLocation getLocation(String filename) {
		String locationStr = m_layoutPolicy.getRepository().getLocationStr();
		// The prefix test also matches "https" locations.
		if (!locationStr.startsWith("http")) {
			return m_layoutPolicy.getFQTopBaseDirPath().append(filename);
		}
		
		StringBuffer buf = new StringBuffer();
		buf.append(locationStr);
		if (!locationStr.endsWith("/")) {
			buf.append("/");
		}
		buf.append(filename);
		
		Map map = getRepository().getRepositoryInfo().getProperties();
		// Counts the parameters appended so far, so that the first one gets "?" and every later
		// one gets "&".
		int i=0;
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry me = (Map.Entry) iterator.next();
			Object key = me.getKey();
			Object obj = me.getValue();
			
			if (obj == null) {
				obj = "";
			}
			
			if (key  instanceof String && obj instanceof String) {
				if (i==0) {
					buf.append("?");
				} else {
					buf.append("&");
				}
				buf.append(key).append("=");
				buf.append(getEncodedString((String) obj));
				i++;
			}
		}
		return new CicFileLocation(buf.toString());
		
	}
	
	private String getEncodedString(String val) {
		if (val != null) {
			try {
				// UTF-8 is a charset every Java platform must support, so the catch branch does
				// not occur in practice.
				return URLEncoder.encode(val, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}
		return "";
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public LinkedProperties getProperties() {
		return m_repDigest.getThisRepositoryData().getProperties();
	}
	
	/**
	 * Remove the specified property.
	 */
	public String removeProperty(String key) {
		return (String) getProperties().remove(key);
	}
	
	/**
	 * Set the specified property to the specified value.
	 */
	public void setProperty(String key, String value) {
		getProperties().setProperty(key, value);
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public String getProperty(String a_id) {
		// The scan ignores case, so "layoutpolicy" finds "LayoutPolicy"; if keys differ only by
		// case, the first one in iteration order wins. An absent key gives an empty string, not
		// null.
		Set<Map.Entry<String,String>> entrySet = getProperties().entrySet();
		for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
			Map.Entry<String,String> entry = (Map.Entry) iterator.next();
			if (entry.getKey().equalsIgnoreCase(a_id)) {
				return entry.getValue();
			}
		}
		return "";
	}
	
	public String resolveNL(String a_str) {
		
		String return_value;
		
		if(isRepositoryDigestInUse()) {
			return_value = getThisRepositoryDigestData().resolveNL(a_str);
		}
		else {
			// Without a digest in use, keys are looked up in a "messages" bundle under the NLS
			// path, and the key itself is returned when it is not found.
			ContentResourceManager crm = new ContentResourceManager(m_layoutPolicy.getFQTopNLSPath().append("messages").toString());//$NON-NLS-1$
			return_value = crm.getString(a_str, a_str);
		}
		
		return return_value;
	}
	
	/**
	 * The stored child URL keys are dropped and renumbered from the digest list starting at 1, so
	 * two children always come out as repository.url.1 and repository.url.2, whatever keys were
	 * read. Properties.store writes entries in hash order, not in insertion order.
	 */
	protected void save(OutputStream out, String header) throws IOException {
		Properties refactoredProperties = new Properties();
		for ( Iterator<String> s = getProperties().getPropertyKeysCollection().iterator(); s.hasNext(); ) {
			String key = s.next();
			if(!key.startsWith(REPOSITORY_URL)) {
			    refactoredProperties.put( key, getProperties().get( key ) );
			}
		}
		
		int i = 1;
		for(RepositoryDigestRepositoryData repData : getThisRepositoryDigestData().getRepositoryDigestList()) {
			refactoredProperties.put(new StringBuilder(REPOSITORY_URL).append(i++).toString(), repData.getLocation());
		}
		
		refactoredProperties.store(out, header); 

	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public IStatus save() {
		// Parent directories are created only when the target file does not exist yet.
		ICicLocation location = m_layoutPolicy.getFQTopBaseDirPath().append(m_outputFileName);
		File file = location.toFile();
		if(!file.exists()) {
			File dir = file.getParentFile();
			if(!dir.exists() && !dir.mkdirs()) {
				return RepositoryStatus.createErrorStatus(NLS.bind(Messages.RepositoryDigest_Cant_Write_To_File, m_outputFileName), 6253, log);
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file.getCanonicalPath());
			save(out, null);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY;
		}
		// The cached copy of the file is dropped after the write, so a later load reads the new
		// content instead of stale data.
		fcm.removeCachedElement(location);
		
		return Status.OK_STATUS;
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	IStatus canCreate() {
		// Fails if any main site file already exists. Otherwise it checks that the directory is
		// writable by creating and deleting each file, and stops at the first problem.
		for (Iterator iterator = REP_MAIN_SITE_PROPERTY_FILES.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			File file = m_layoutPolicy.getFQTopBaseDirPath().append(name).toFile();
			if (file.exists()) {
				return new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_ALREADY_EXISTS, file.getParentFile().getAbsolutePath());
			}
			File dir = file.getParentFile();
			if (!dir.exists() && !dir.mkdirs()) {
				return new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_CANT_CREATE_FILE, getRepository().getLocationStr(), dir.getAbsolutePath());
			} else {
				try {
					if (file.createNewFile()) {
						if (!file.delete()) {
							return new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_CANT_DELETE_FILE, getRepository().getLocationStr(), file.getAbsolutePath());
						}
					} else {
						// A false from createNewFile is reported with the same can't-delete status
						// as a failed delete.
						return new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_CANT_DELETE_FILE, getRepository().getLocationStr(), file.getAbsolutePath());
					}
				} catch (IOException e) {
					RepositoryStatus ret = new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_CREATE_REPOSITORY_BECAUSE, getRepository().getLocationStr(), e.toString());
					ret.setException(e);
					return ret;
				}
			}
		}
		return Status.OK_STATUS;
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public ICicPreferenceHandler getChildPreferenceHandler(String childHandlerId) {
		// With no child entry the base class answers null.
		String fileName = getProperty(SUB_PREF_HANDLER + childHandlerId);
		if(fileName.length() > 0) {
			if(m_childPreferences.containsKey(fileName))
				return m_childPreferences.get(fileName);
			
			ICicLocation location = getLocation(fileName);
			ICicPreferenceHandler return_value;
			
			// A URL location gets a location-based handler, and a local path gets a
			// directory-based one.
			if(FileURLUtil.isURLString(location.toString(), true)) {
				return_value = new CicLocationPreferenceHandler(location.toURL());
			}
			else {
				return_value = new CicDirPreferenceHandler(location.toString()); 
			}

			// Invalid handlers are not cached, so the next call for the same id builds and checks
			// a new handler.
			if (!return_value.isValid()) { 
				
				return_value = null;
			}
			else {
				m_childPreferences.put(fileName, return_value);
			}
			return return_value;
		}
		
		return super.getChildPreferenceHandler(childHandlerId);
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public void setChildPreference(String childHandlerId, String childHandlerFile) {
		setProperty(SUB_PREF_HANDLER + childHandlerId, childHandlerFile);
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public String getChildPreference(String childHandlerId) {
		return getProperty(SUB_PREF_HANDLER + childHandlerId);
	}

	/*
	 * See RepositorySiteProperties
	 */
	public IStatus deleteRepositoryDigest() {
		
		// A digest file that is already absent is not an error; the in-memory digest info is
		// cleared and its use turned off either way.
		ICicLocation location = m_layoutPolicy.getFQTopBaseDirPath().append("repository.xml");
		File file = location.toFile();
		if(file.exists()) {
			if(!file.delete()) {
				return RepositoryStatus.createErrorStatus(NLS.bind(Messages.FileLog_Failed_To_Delete, location.toString()), 6251, log);
			}
		}
		m_repDigest.clearDigestInfo();
		m_repDigest.getThisRepositoryData().setUseContentData(false);
		
		return Status.OK_STATUS;
		
	}

	/*
	 * See RepositorySiteProperties
	 */
	public IStatus saveRepositoryDigest(ICicLocation a_destLocation) {
		// A null destination means the repository's own repository.xml, and only a successful save
		// marks the digest as in use.
		ICicLocation location = a_destLocation == null ? m_layoutPolicy.getFQTopBaseDirPath().append("repository.xml") : a_destLocation;

		IStatus return_value = m_repDigest.saveXML(location);
		if(return_value.isOK()) {
			m_repDigest.getThisRepositoryData().setUseContentData(true);
		}
		
		return return_value;
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public IRepository getRepository() {
		return m_layoutPolicy.getRepository();
	}
	
	/*
	 * See RepositorySiteProperties
	 */
	public boolean isRepositoryDigestInUse() {
		// check if we have a repository digest and should we use it
		if(m_repDigest.getThisRepositoryData().useContentData() && !CicCommonSettings.ignoreRepositoryDigest())
			return true;
		// Reached when no digest was loaded or saved, or when settings ignore it; resolveNL then
		// falls back to the message bundle.
		return false;
	}
}
