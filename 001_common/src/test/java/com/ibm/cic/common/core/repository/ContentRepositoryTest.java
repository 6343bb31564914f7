package com.ibm.cic.common.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.repository.RepositoryInfo;
import com.ibm.cic.common.core.repository.digest.RepositoryDigest;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestFixData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The site properties written to a repository digest and read back.
 */
public class ContentRepositoryTest {

	private static MemoryRepository memoryRepository() {
		MemoryRepository repository = new MemoryRepository();
		repository.initializeRepository(new RepositoryInfo("/mem/digest", MemoryRepository.REPOSITORY_TYPE, MemoryRepository.REPOSITORY_VERSION, //$NON-NLS-1$
				new CicFileLocation("/mem/digest"), null), null); //$NON-NLS-1$
		return repository;
	}

	@Test
	public void digestPropertiesRoundTrip() throws Exception {
		File file = new File(Files.createTempDirectory("digest").toFile(), RepositoryDigest.REPOSITORY_DIGEST_NAME); //$NON-NLS-1$
		RepositoryFileBasedSiteProperties written = new RepositoryFileBasedSiteProperties(new LayoutPolicyDefaultLayout(memoryRepository()));
		written.setProperty(RepositorySiteProperties.KEY_ID, "DefaultLayout"); //$NON-NLS-1$
		written.setProperty(RepositorySiteProperties.KEY_REPOSITORY_STATUS, "WARNING:%old"); //$NON-NLS-1$
		written.getRepositoryDigest().saveXML(file);

		RepositoryFileBasedSiteProperties read = new RepositoryFileBasedSiteProperties(new LayoutPolicyDefaultLayout(memoryRepository()));
		assertTrue(read.getRepositoryDigest().load(file).isOK());
		assertEquals("DefaultLayout", read.getProperty(RepositorySiteProperties.KEY_ID)); //$NON-NLS-1$
		assertEquals("WARNING:%old", read.getProperty(RepositorySiteProperties.KEY_REPOSITORY_STATUS)); //$NON-NLS-1$
	}

	@Test
	public void nullFixIsEnhancedWithoutOffering() {
		assertTrue(RepositoryDigestFixData.NULL.isEnhancedFix());
		assertNull(RepositoryDigestFixData.NULL.getOfferingId());
	}
}
