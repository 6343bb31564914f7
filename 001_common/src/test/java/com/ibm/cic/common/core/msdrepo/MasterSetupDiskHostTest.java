/*
 * Builds master setup disks on disk and reads artifacts back through them. The first test resolves
 * a master setup disk root through a repository group and pulls one artifact from the master
 * repository, one from each disk of a disk set, and then checks that a cancel reaches the copy by
 * disk. The second test drives MasterSetupDiskReader directly. Its first scan fails while copying
 * a disk set to the cache, and it checks that a later scan still finds every set. The disk and
 * artifact helpers come from VolumeRepositoryHostTest.
 */
package com.ibm.cic.common.core.msdrepo;

import static com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest.artifact;
import static com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.base.GetArtifactFiles;
import com.ibm.cic.common.core.artifactrepo.base.GetArtifactFilesByDisk;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.msdrepo.MasterSetupDiskReader;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * Host (the master repository's type is looked up): a master setup disk with a master
 * repository (msd/repo) and a disk set (msd/diskSet1) whose second disk is in an offering folder
 * beside the root (found because the root's name holds "setup"); an artifact of each is read
 * through the "MasterSetupDisk" repository.
 */
@RunWith(Host.class)
public class MasterSetupDiskHostTest {

	/**
	 * Both the root and the sibling "offering" folder are created under this rule's root, so they
	 * sit side by side and are deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsArtifactsOfMasterRepositoryAndDiskSet() throws Exception {
		// The folder name must contain "setup"; that is what lets the reader look for the offering
		// folder beside it.
		File root = tmp.newFolder("product_setup"); //$NON-NLS-1$
		// The root's config selects MasterSetupDiskLP, while msd/repo is a plain DefaultLayout
		// repository whose native zip holds artifact "m".
		write(new File(root, "repository.config"), "LayoutPolicy=MasterSetupDiskLP\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write(new File(root, "msd/repo/repository.config"), "LayoutPolicy=DefaultLayout\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write(new File(root, "msd/repo/native/zip/m_1.0.0.zip"), "in master"); //$NON-NLS-1$ //$NON-NLS-2$
		// Disk 1 of the set under msd/diskSet1 carries artifact "a"; its content is read back
		// below as "on disk 1".
		VolumeRepositoryHostTest.disk(new File(root, "msd/diskSet1"), 1, "a"); //$NON-NLS-1$ //$NON-NLS-2$
		// disk 2 of the set is found in an offering folder beside the root
		VolumeRepositoryHostTest.disk(tmp.newFolder("offering", "disk2"), 2, "b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A private pool and an empty repository list keep this group's repositories apart from
		// any other test in the run.
		RepositoryGroup group = new RepositoryGroup("msd", new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("msd")); //$NON-NLS-1$ //$NON-NLS-2$
		// The MasterSetupDisk type and version constants make the group open the root as a master
		// setup disk repository.
		IRepository repo = group.addExistingRepository(group.createRepositoryInfo("msd", MasterSetupDiskRepository.REPOSITORY_TYPE, //$NON-NLS-1$
				MasterSetupDiskRepository.REPOSITORY_VERSION, new CicFileLocation(root.getPath()), null), false);

		IArtifactGet get = RepoAs.IArtifactGet(repo);
		IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
		// Each id comes from a different source: "m" from the master repository, "a" from disk 1
		// in msd/diskSet1, and "b" from disk 2 in the offering folder. Each is written to out/<id>
		// under the root.
		for (String id : new String[] { "m", "a", "b" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			IStatus status = get.getArtifactFile(session, artifact(id), new Path(new File(root, "out/" + id).getPath()), new NullProgressMonitor()); //$NON-NLS-1$
			assertTrue(status.toString(), status.isOK());
		}
		// a cancel while the disk set works out the disks it needs stops the copy by disk as canceled
		IMultiArtifactOperationArguments args = GetArtifactFiles.INSTANCE.createArguments();
		args.addInput(GetArtifactFiles.createGetRequest(artifact("b"), new Path(new File(root, "out/b2").getPath()))); //$NON-NLS-1$ //$NON-NLS-2$
		// isCanceled answers true only when the current call stack holds a
		// VolumeArtifactRepository frame. Earlier steps of the master setup disk therefore run
		// normally, and the cancel is seen only once the disk set is working.
		GetArtifactFilesByDisk.getArtifactFiles(repo, session, args, new NullProgressMonitor() {
			@Override
			public boolean isCanceled() {
				return Arrays.toString(new Throwable().getStackTrace()).contains("VolumeArtifactRepository"); //$NON-NLS-1$
			}
		});
		// The cancel is recorded on the arguments rather than thrown, so the call above returns
		// normally.
		assertTrue(args.isCanceled());
		session.close();
		// Only the three files from the first loop are checked; the canceled request for out/b2 is
		// not.
		assertEquals("in master", new String(Files.readAllBytes(new File(root, "out/m").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("on disk 1", new String(Files.readAllBytes(new File(root, "out/a").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("on disk 2", new String(Files.readAllBytes(new File(root, "out/b").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A disk set whose copy to the cache fails is not left out: the next call scans all again. */
	@Test
	public void diskSetsScannedAgainAfterFailedCopy() throws Exception {
		// Two disk sets and no master repository or root config, because the reader is used
		// directly instead of through a repository group.
		File root = tmp.newFolder("sets_setup"); //$NON-NLS-1$
		VolumeRepositoryHostTest.disk(new File(root, "msd/diskSet1"), 1, "a"); //$NON-NLS-1$ //$NON-NLS-2$
		VolumeRepositoryHostTest.disk(new File(root, "msd/diskSet2"), 1, "c"); //$NON-NLS-1$ //$NON-NLS-2$
		// a link to a file not there yet fails the copy of diskSet2
		File later = new File(tmp.getRoot(), "later.txt"); //$NON-NLS-1$
		// A symbolic link to a file that does not exist yet makes copying diskSet2 fail. This
		// needs a file system that allows symbolic links.
		Files.createSymbolicLink(new File(root, "msd/diskSet2/later.txt").toPath(), later.toPath()); //$NON-NLS-1$
		// The reader copies disk sets into this unique temporary cache folder, which must exist
		// before the reader is made.
		TempUtil.UniqueTempDir cache = TempUtil.getUniqueTempDir(null, "cicmsdcache"); //$NON-NLS-1$
		cache.create();
		MasterSetupDiskReader reader = new MasterSetupDiskReader(new CicFileLocation(root.getPath()), cache);
		try {
			reader.getDiskSets(new NullProgressMonitor());
			// Reached only if the first scan did not throw, which fails the test.
			fail();
		} catch (IOException e) {
			// expected
		}
		// Once the link's target exists the copy succeeds. The second scan must return both sets,
		// so a count of 1 would mean diskSet2 had been left out after the failure.
		write(later, "x"); //$NON-NLS-1$
		assertEquals(2, reader.getDiskSets(new NullProgressMonitor()).size());
		reader.dispose();
	}
}
