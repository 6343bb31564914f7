package com.ibm.cic.common.core.artifactrepo;

import static com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest.artifact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.artifactrepo.base.AbstractModifyArtifactsAndUpdateToc;
import com.ibm.cic.common.core.artifactrepo.base.AddArtifacts;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RemoteRepository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.HandlerContributions;
import com.ibm.cic.common.downloads.LocalHttpServer;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * Host: an artifact of a "Remote" repository served on localhost is
 * added to a directory repository, downloaded through the contributed http handler and checked
 * against the digest expected.
 */
@RunWith(Host.class)
public class AddFromUrlTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void artifactAddedFromUrl() throws Exception {
		HandlerContributions.ensureHttp();
		LocalHttpServer server = new LocalHttpServer();
		server.put("/remote/repository.config", "LayoutPolicy=DefaultLayout\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		server.put("/remote/native/zip/a_1.0.0.zip", "abc".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			RepositoryGroup group = new RepositoryGroup("url", new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("url")); //$NON-NLS-1$ //$NON-NLS-2$
			IRepository remote = group.addExistingRepository(group.createRepositoryInfo("remote", RemoteRepository.REPOSITORY_TYPE, //$NON-NLS-1$
					RemoteRepository.REPOSITORY_VERSION, new CicFileLocation(server.url("/remote")), null), false); //$NON-NLS-1$
			File dir = tmp.newFolder("repo"); //$NON-NLS-1$
			IRepository target = group.createRepository(group.createRepositoryInfo("dir", "Dir", "0.0.0.1", new CicFileLocation(dir.getPath()), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			SimpleContentInfo expected = new SimpleContentInfo();
			expected.setSize(3);
			expected.setDigestValue(new DigestValue("MD5", "900150983cd24fb0d6963f7d28e17f72")); //$NON-NLS-1$ //$NON-NLS-2$
			IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
			IArtifactLocator[] locator = new IArtifactLocator[1];
			assertTrue(RepoAs.IArtifactGet(remote).getArtifactLocator(session, artifact("a", expected), new NullProgressMonitor(), locator).isOK()); //$NON-NLS-1$
			AddArtifacts add = MultiArtifactOperationOptions.getAddOperation(1);
			IMultiArtifactOperationArguments args = add.createArguments();
			args.addInput(AddArtifacts.createGetRequest(artifact("a", expected), locator[0])); //$NON-NLS-1$
			add.execute(session, AbstractModifyArtifactsAndUpdateToc.createOperationTarget(target), MultiArtifactOperationOptions.newBreakOnErrorOptions(),
					args, new NullProgressMonitor());
			session.close();
			assertTrue(args.getRecords().get(0).getTotalStatus().toString(), args.getRecords().get(0).getTotalStatus().isOK());
			assertEquals("abc", new String(Files.readAllBytes(new File(dir, "native/zip/a_1.0.0.zip").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(server.countGets("/remote/native/zip/a_1.0.0.zip") > 0); //$NON-NLS-1$
		} finally {
			server.stop();
		}
	}
}
