/*
 * Builds a Remote repository over a local folder that holds one three-byte artifact, then
 * downloads it twice through the artifact's locator, each time expecting a different MD5 digest.
 * The helper opens its own session for each download, resolves the locator, downloads to the given
 * file and closes the session before returning the result, so the two downloads are independent. A
 * matching digest must give an OK status carrying the validation code. A mismatching one must give
 * an error and leave no file behind.
 */
package com.ibm.cic.common.core.artifactrepo;

import static com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest.artifact;
import static com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RemoteRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.core.utils.IStatusCodes;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * Host (the repository type and the download handler of the URL are contributed): the
 * locator of an artifact of a "Remote" repository downloads it from its URL and checks it against
 * the size and digest expected.
 */
@RunWith(Host.class)
public class DownloadValidateHostTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static IDownloadedFile download(IRepository repo, String md5, File dest) {
		SimpleContentInfo expected = new SimpleContentInfo();
		// Size 3 matches the three bytes written as the artifact content.
		expected.setSize(3);
		expected.setDigestValue(new DigestValue("MD5", md5)); //$NON-NLS-1$
		IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
		// Single-slot array that getArtifactLocator fills as an out parameter; its status must be
		// OK before the slot is used.
		IArtifactLocator[] locator = new IArtifactLocator[1];
		assertTrue(RepoAs.IArtifactGet(repo).getArtifactLocator(session, artifact("a", expected), new NullProgressMonitor(), locator).isOK()); //$NON-NLS-1$
		IDownloadedFile downloaded = locator[0].downloadToFile(session, new Path(dest.getPath()), new NullProgressMonitor());
		session.close();
		return downloaded;
	}

	@Test
	public void downloadIsCheckedAgainstExpectedDigest() throws Exception {
		File dir = tmp.newFolder("remote"); //$NON-NLS-1$
		// The config selects the default layout, under which artifact a at version 1.0.0 is read
		// from native/zip/a_1.0.0.zip.
		write(new File(dir, "repository.config"), "LayoutPolicy=DefaultLayout\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write(new File(dir, "native/zip/a_1.0.0.zip"), "abc"); //$NON-NLS-1$ //$NON-NLS-2$
		RepositoryGroup group = new RepositoryGroup("remote", new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("remote")); //$NON-NLS-1$ //$NON-NLS-2$
		IRepository repo = group.addExistingRepository(group.createRepositoryInfo("remote", RemoteRepository.REPOSITORY_TYPE, //$NON-NLS-1$
				RemoteRepository.REPOSITORY_VERSION, new CicFileLocation(dir.getPath()), null), false);

		File good = new File(tmp.getRoot(), "good"); //$NON-NLS-1$
		// The test treats this digest as the one that matches the content.
		IDownloadedFile downloaded = download(repo, "900150983cd24fb0d6963f7d28e17f72", good); //$NON-NLS-1$
		assertTrue(downloaded.getStatus().toString(), downloaded.getStatus().isOK());
		// Three bytes written; the status code checked next must show that the expected digest was
		// actually compared, not merely that the download succeeded.
		assertEquals(3, good.length());
		// checked against the digest expected
		assertEquals(IStatusCodes.STATUS_OK_VALIDATION_EXPECTED_VS_DOWNLOADED.getCode(), downloaded.getStatus().getCode());

		File bad = new File(tmp.getRoot(), "bad"); //$NON-NLS-1$
		downloaded = download(repo, "00112233445566778899aabbccddeeff", bad); //$NON-NLS-1$
		assertTrue(downloaded.getStatus().toString(), downloaded.getStatus().matches(IStatus.ERROR));
		// A failed check must not leave the destination file on disk.
		assertFalse(bad.exists());
	}
}
