/*
 * Holds one repository's digest data and moves it to and from a repository.xml document. The data
 * object comes lazily from the site properties' repository, or is created empty, and is cached
 * until clear() drops it. saveXML writes it through an inner writer that emits a versioned
 * processing instruction and a repositoryDigest element. load parses XML through
 * RepositoryDigestParser into this same object and turns a failed parse status into an
 * IOException. The offering, fix and update queries all delegate to the cached data object.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.repository.RepositoryPool;
import com.ibm.cic.common.core.model.proxy.IFixReference;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.RepositorySiteProperties;
import com.ibm.cic.common.core.repository.RepositoryStatus;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.utils.XMLWriter;
import com.ibm.cic.common.downloads.FileCacheManager;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;
import org.xml.sax.InputSource;

/**
 * Summary information about repositories.
 */
public class RepositoryDigest {
	/**
	 * Each request constant is a distinct bit (1, 2, 4, 8), so several requests can be combined
	 * with | and tested with &.
	 */
	public static final int REQUEST_GENERATE_CONTENT_INFO = 1 << 0;
	public static final int REQUEST_DELETE_CONTENT_INFO = 1 << 1;
	public static final int REQUEST_VERIFY_CONTENT_INFO = 1 << 2;
	public static final int REQUEST_COLLECT_CONTENT_INFO = 1 << 3;

	private static final Logger log = Logger.getLogger(RepositoryDigest.class);

	/** the name under which the repository index data is deployed */
	public static final String REPOSITORY_DIGEST_NAME = "repository.xml"; //$NON-NLS-1$

	static final Version VERSION_0 = new Version(0, 0, 0);
	private static final Version VERSION_1 = new Version(0, 0, 1);

	/**
	 * Written into the processing instruction of every saved digest.
	 */
	private static final Version VERSION_LATEST = VERSION_1;
	private static final Version VERSION_MAX = new Version(0, 1, 0);


	/** not exported */
	static final VersionRange INSTALL_REPOSITORY_DIGEST_VERSION_TOLERANCE = new VersionRange(VERSION_1, true, VERSION_MAX, false);

	private final FileCacheManager fcm = RepositoryPool.getDefault().getFileCacheManager();


	/**
	 * Filled lazily by getThisRepositoryData; null means it has not been looked up yet.
	 */
	private RepositoryDigestRepositoryData m_thisRepositoryDigestData = null;

	private final RepositorySiteProperties m_siteProperties;

	/**
	 * Constructor
	 * 
	 */
	public RepositoryDigest(RepositorySiteProperties siteProperties)
	{
		m_siteProperties = siteProperties;



	}



	/**
	 * Resolves the location to a local file through the file cache manager and writes it. Any
	 * exception, from the lookup or from the write, becomes error status 6253 naming the location
	 * instead of being thrown.
	 */
	public IStatus saveXML(ICicLocation a_loc) {
		// XML File
		try {

			saveXML( fcm.getFile(a_loc,false,null));
		} catch (Exception e) {
			e.printStackTrace();
			return RepositoryStatus.createErrorStatus(NLS.bind(Messages.RepositoryDigest_Cant_Write_To_File, a_loc.toString()), 6253, log);

		}
		return Status.OK_STATUS;
	}



	/**
	 * Produces the document body: a repositoryDigest element wrapping whatever the current
	 * repository data emits, with false passed as emitXML's flag.
	 */
	private class RepositoryDigestXMLWriter implements IRepositoryDigestXML {

		public XMLWriter.ProcessingInstruction getProcessingInstruction() {
			return new XMLWriter.ProcessingInstruction("repositoryDigest", //$NON-NLS-1$
					MetaInfo.formatVersion(VERSION_LATEST));
		}

		public void write(XMLWriter writer)
		{
			writer.start("repositoryDigest"); //$NON-NLS-1$			
			getThisRepositoryData().emitXML(writer, false);
			writer.end("repositoryDigest"); //$NON-NLS-1$				

		}

	}

	/**
	 * The XML is produced inside the SafeUpdate write callback, so the file is only touched
	 * through that helper.
	 */
	public void saveXML(File a_file) throws IOException {
		log.start(log.debug("Saving {0}", a_file)); //$NON-NLS-1$
		FileUtil.SafeUpdate su = new FileUtil.SafeUpdate(a_file) {


			public void write(FileOutputStream stream) throws IOException {
				RepositoryDigestXMLWriter wr = new RepositoryDigestXMLWriter();

				XMLWriter writer = new XMLWriter(stream,
						wr.getProcessingInstruction());

				wr.write(writer);
				// Order matters: flush pushes the buffered XML into the stream before fdSync
				// forces the descriptor to disk, and close comes last so the descriptor is still
				// valid for the sync.
				writer.flush();
				FileUtil.fdSync(stream.getFD());
				writer.close();
			}
		};
		su.write();
		log.stop();
	}


	/**
	 * Read the repositoryDigest from a file.
	 * 
	 * @param file
	 * @param remotePath
	 * @return status result of the load
	 * @throws java.io.IOException
	 */
	public IStatus load(File file, ICicLocation remotePath)
	throws IOException {
		InputSource inputSource = new InputSource(new FileInputStream(file));
		// The absolute path becomes the SAX system id, so the parser can resolve relative
		// references and report errors against the real file.
		inputSource.setSystemId(file.getAbsolutePath());
		return load(inputSource, remotePath);
	}

	public IStatus load(File file)
	throws IOException {
		InputSource inputSource = new InputSource(new FileInputStream(file));
		inputSource.setSystemId(file.getAbsolutePath());
		return load(inputSource);
	}


	public IStatus load(InputSource inputSource)
	throws IOException {
		// A null remote path is handed on to the parser unchanged.
		return load(inputSource, null /*remotePath*/);
	}

	/**
	 * Read the repositoryDigest from an InputStream.
	 * 
	 * @param inputSource
	 * @param remotePath
	 * @return status result of the load
	 * @throws java.io.IOException
	 */
	public IStatus load(InputSource inputSource, ICicLocation remotePath)
	throws IOException {


		// read the index and contents
		RepositoryDigestParser parser = new RepositoryDigestParser(
				ComIbmCicCommonCorePlugin.getBundleContext(),
				this,
				remotePath);

		log.start(log.debug("Parsing RepositoryDigest from InputStream")); //$NON-NLS-1$
		parser.parse(inputSource);

		log.stop();

		IStatus status = parser.getStatus();

		// A non-OK parse becomes an IOException carrying the status message, so a status returned
		// from here is always OK.
		if (!status.isOK()) {
			throw new IOException(status.getMessage());
		}

		// Resets the cleared flag so isEmpty reflects the freshly loaded data rather than an
		// earlier clearDigestInfo.
		getThisRepositoryData().setDigestDataCleared(false);

		return status;
	}



	/**
	 * Looks up the data only while the cache is null. It prefers the digest data of the site
	 * properties' repository and falls back to a new empty instance if there are no site
	 * properties or that lookup yields null. Both load and saveXML use this object.
	 */
	public RepositoryDigestRepositoryData getThisRepositoryData() {
		if (m_thisRepositoryDigestData == null) {
			if (m_siteProperties != null)
			{
				m_thisRepositoryDigestData = m_siteProperties.getRepository().getRepositoryInfo().getRepositoryDigestData();
			}
			if (m_thisRepositoryDigestData == null)
			{
				m_thisRepositoryDigestData = new RepositoryDigestRepositoryData("",""); //$NON-NLS-1$ //$NON-NLS-1$

			}
		}
		return m_thisRepositoryDigestData;
	}

	public List<IOfferingReference> getAllOfferings() {
		// Defaults to leaving out offerings marked unavailable.
		return getAllOfferings(false);
	}

	public List<IOfferingReference> getAllOfferings(boolean includeUnavailable) {
		return getThisRepositoryData().getOfferingReferences(includeUnavailable);
	}


	public List<IFixReference> getAllFixes() {
		return getAllFixes(false);
	}

	public List<IFixReference> getAllFixes(boolean includeUnavailable) {
		return getThisRepositoryData().getFixReferences(includeUnavailable);
	}


	public List<IOfferingReference> getAllUpdates() {
		return getAllUpdates(false);
	}

	public List<IOfferingReference> getAllUpdates(boolean includeUnavailable) {
		return getThisRepositoryData().getUpdates(includeUnavailable);
	}

	public boolean isEmpty()
	{
		// Counts as empty either when the data holds no properties or when its digest data has
		// been flagged as cleared.
		if (getThisRepositoryData().getProperties().isEmpty() || getThisRepositoryData().isDigestDataCleared()) {
			return true;
		}
		return false;

	}


	/**
	 * Clears the data and then drops the cache, so the next access looks the data up again from
	 * the site properties. clearDigestInfo, by contrast, keeps the same cached object.
	 */
	public void clear() {
		getThisRepositoryData().clear();
		m_thisRepositoryDigestData=null;


	}
	public void clearDigestInfo() {
		getThisRepositoryData().clearDigestInfo();
	}


}
