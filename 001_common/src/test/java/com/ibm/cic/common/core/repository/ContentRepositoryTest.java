/*
 * Each test builds RepositoryFileBasedSiteProperties over a LayoutPolicyDefaultLayout that wraps a
 * MemoryRepository initialized in place. The round trip writes the digest to a temporary file with
 * one properties object and loads it with another. The HTTP test overrides load so that it records
 * the computed location instead of fetching anything.
 */
package com.ibm.cic.common.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.repository.digest.RepositoryDigest;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestFixData;
import com.ibm.cic.common.downloads.IDownloader;
import com.ibm.cic.common.downloads.IFileContentInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

/**
 * The site properties written to a repository digest and read back, the site property file
 * locations and the digest data of fixes.
 */
public class ContentRepositoryTest {

	/**
	 * Both sides of the round trip get their own instance, so the reader's values come from the
	 * file and not from the writer object.
	 */
	private static MemoryRepository memoryRepository() {
		MemoryRepository repository = new MemoryRepository();
		repository.initializeRepository(new RepositoryInfo("/mem/digest", MemoryRepository.REPOSITORY_TYPE, MemoryRepository.REPOSITORY_VERSION, //$NON-NLS-1$
				new CicFileLocation("/mem/digest"), null), null); //$NON-NLS-1$
		return repository;
	}

	@Test
	public void digestPropertiesRoundTrip() throws Exception {
		// A new temporary directory holds the digest file under its standard name.
		File file = new File(Files.createTempDirectory("digest").toFile(), RepositoryDigest.REPOSITORY_DIGEST_NAME); //$NON-NLS-1$
		RepositoryFileBasedSiteProperties written = new RepositoryFileBasedSiteProperties(new LayoutPolicyDefaultLayout(memoryRepository()));
		written.setProperty(RepositorySiteProperties.KEY_ID, "DefaultLayout"); //$NON-NLS-1$
		// A severity prefix with a %-key text; the assertion below expects it back verbatim, so
		// neither save nor load resolves it.
		written.setProperty(RepositorySiteProperties.KEY_REPOSITORY_STATUS, "WARNING:%old"); //$NON-NLS-1$
		written.getRepositoryDigest().saveXML(file);

		RepositoryFileBasedSiteProperties read = new RepositoryFileBasedSiteProperties(new LayoutPolicyDefaultLayout(memoryRepository()));
		assertTrue(read.getRepositoryDigest().load(file).isOK());
		assertEquals("DefaultLayout", read.getProperty(RepositorySiteProperties.KEY_ID)); //$NON-NLS-1$
		assertEquals("WARNING:%old", read.getProperty(RepositorySiteProperties.KEY_REPOSITORY_STATUS)); //$NON-NLS-1$
	}

	@Test
	public void nullFixIsEnhancedWithoutOffering() {
		// The NULL fix data counts as an enhanced fix and carries no offering id.
		assertTrue(RepositoryDigestFixData.NULL.isEnhancedFix());
		assertNull(RepositoryDigestFixData.NULL.getOfferingId());
	}

	@Test
	public void httpSitePropertiesQuerySkipsNonStringInfoProperties() {
		MemoryRepository repository = new MemoryRepository();
		repository.initializeRepository(new RepositoryInfo("http://host/repo", MemoryRepository.REPOSITORY_TYPE, MemoryRepository.REPOSITORY_VERSION, //$NON-NLS-1$
				new CicFileLocation("http://host/repo"), null), null); //$NON-NLS-1$
		// One Integer info property and one String info property; the expected location shows only
		// the String one.
		repository.getRepositoryInfo().setProperty("count", Integer.valueOf(1)); //$NON-NLS-1$
		repository.getRepositoryInfo().setProperty("k", "v"); //$NON-NLS-1$ //$NON-NLS-2$
		final List<String> locations = new ArrayList<String>();
		// This anonymous subclass replaces load so the file location is captured, and the null
		// downloader below is never used.
		RepositoryFileBasedSiteProperties properties = new RepositoryFileBasedSiteProperties(new LayoutPolicyDefaultLayout(repository)) {
			protected IStatus load(String propName, IDownloader downloader, IFileContentInfo finfo, IProgressMonitor progressMonitor) {
				locations.add(finfo.getFileLocation().toString());
				return Status.OK_STATUS;
			}
		};
		properties.load(null, new NullProgressMonitor());
		// Expected value: repository.xml is appended to the location, k=v becomes the query, and
		// count=1 is left out because its value is not a String.
		assertEquals("http://host/repo/repository.xml?k=v", locations.get(0)); //$NON-NLS-1$
	}
}
