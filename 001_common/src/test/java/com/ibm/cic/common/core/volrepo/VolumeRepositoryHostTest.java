/*
 * Builds a two-disk volume set in a temporary folder, opens it through a repository group, and
 * checks both disk planning and disk-by-disk extraction. The public static helpers artifact, write
 * and disk build the layout. disk writes each disk's tag, both repository configs and an artifact
 * folder whose single file holds the text "on disk n". Only disk 1 also gets the set-wide table
 * that puts artifact a on disk 1 and b on disk 2. The test opens the set at disk1's path and reads
 * the extracted files back to see which disk each came from.
 */
package com.ibm.cic.common.core.volrepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.base.DetermineDisksNeeded;
import com.ibm.cic.common.core.artifactrepo.base.GetArtifactFiles;
import com.ibm.cic.common.core.artifactrepo.base.GetArtifactFilesByDisk;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractWriteArtifactRepo;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTocModel;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactsOnDisksInfo;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Host (the inner repositories are looked up by type): a disk set in the folders
 * disk1 and disk2 is opened as a "Volume" repository; the disks its artifacts need are worked out
 * and the artifact files are copied out disk by disk, through the artifact folders ("ShortName").
 */
@RunWith(Host.class)
public class VolumeRepositoryHostTest {

	/**
	 * A fresh folder for each test, deleted afterwards; disk1, disk2 and out are all created
	 * inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static IArtifact artifact(String id) {
		// Passes a newly made SimpleContentInfo as the expected content info.
		return artifact(id, new SimpleContentInfo());
	}

	/** The artifact native/zip/id 1.0.0 (.zip) with the content info expected. */
	public static IArtifact artifact(String id, SimpleContentInfo expected) {
		// Path ".zip", "native", "zip" and version 1.0.0 line up with the cset n='native' q='zip'
		// and af v='1.0.0' p='.zip' entries that disk writes, and with the alias id_1.0.0.zip in
		// each toc.xml, so the same id resolves in both tables.
		final IArtifactKey key = new ArtifactKey(new Path(".zip"), "native", "zip", new SimpleIdentity(id), new Version("1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The anonymous table entry overrides only getKey, and getArtifactForToc combines that key
		// with the given content info into an IArtifact.
		return AbstractWriteArtifactRepo.getArtifactForToc(new ArtifactTocModel.Artifact() {
			@Override
			public IArtifactKey getKey() {
				return key;
			}
		}, expected);
	}

	public static void write(File f, String s) throws IOException {
		// mkdirs creates missing parents such as ad/native/zip first, because Files.write does not
		// create directories; an existing file is replaced.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A disk of the set "set_1.0" holding the artifact id under a short name, in the layout read
	 * through a master setup disk too (diskTag.inf, md/, ad/ and on disk 1 toc/datoc.xml).
	 */
	public static void disk(File d, int n, String id) throws IOException {
		// Every disk gets the same set id set_1.0, which the test reads back as PROP_DISK_SET_ID;
		// diskNumber n is what tells the disks apart.
		write(new File(d, "diskTag.inf"), "diskSetId=set_1.0\ndiskNumber=" + n + "\nlayoutVersion=1\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		write(new File(d, "md/repository.config"), "LayoutPolicy=DefaultLayout\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write(new File(d, "ad/repository.config"), "LayoutPolicy=DefaultLayout\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Maps the stored name n.zip to the alias id_1.0.0.zip; for example n=2 with id "b" gives
		// file '2.zip' with alias 'b_1.0.0.zip'.
		write(new File(d, "ad/native/zip/toc.xml"), "<?xml version='1.0'?><?toc version='0.0.1'?><toc><file name='" + n //$NON-NLS-1$
				+ ".zip' alias='" + id + "_1.0.0.zip'/></toc>"); //$NON-NLS-1$ //$NON-NLS-2$
		// This text is what the test finally compares, proving each artifact was copied from its
		// own disk.
		write(new File(d, "ad/native/zip/" + n + ".zip"), "on disk " + n); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only disk 1 carries toc/datoc.xml, and its ids a and b and disks 1 and 2 are fixed,
		// whatever id is passed in.
		if (n == 1)
			write(new File(d, "toc/datoc.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?atoc version='0.0.2'?>\n" //$NON-NLS-1$ //$NON-NLS-2$
					+ "<atoc><cset n='native'><cset q='zip'><af id='a' v='1.0.0' p='.zip' disk='1'/>" //$NON-NLS-1$
					+ "<af id='b' v='1.0.0' p='.zip' disk='2'/></cset></cset></atoc>"); //$NON-NLS-1$
	}

	@Test
	public void opensTwoDiskSetAndCopiesArtifactsDiskByDisk() throws Exception {
		// The disks are siblings under the temporary folder; only disk1's path is handed to the
		// repository info.
		File d1 = tmp.newFolder("disk1"); //$NON-NLS-1$
		disk(d1, 1, "a"); //$NON-NLS-1$
		disk(tmp.newFolder("disk2"), 2, "b"); //$NON-NLS-1$
		// A group with an empty repository list and its own private pool, so the repository is
		// opened only inside this group.
		RepositoryGroup group = new RepositoryGroup("vol", new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("vol")); //$NON-NLS-1$ //$NON-NLS-2$
		IRepositoryInfo info = group.createRepositoryInfo("vol", VolumeRepository.REPOSITORY_TYPE, VolumeRepository.REPOSITORY_VERSION, //$NON-NLS-1$
				new CicFileLocation(d1.getPath()), null);
		// Opening reads disk 1, so the set id from its diskTag.inf is available as a repository
		// property straight away.
		IRepository repo = group.addExistingRepository(info, false);
		assertEquals("set_1.0", repo.getRepositoryInfo().getProperty(VolumeRepository.PROP_DISK_SET_ID)); //$NON-NLS-1$
		assertTrue(repo.getRepositoryReference().containsArtifacts()); // read-only, yet it holds artifacts

		IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
		// b is asked for before a, yet index 1 of the disk list holds b, so the disks come back in
		// disk order rather than request order.
		ArtifactsOnDisksInfo needed = DetermineDisksNeeded.execute(session, RepoAs.IVolumeAccessByDisk(repo),
				Arrays.asList(artifact("b"), artifact("a")), new NullProgressMonitor()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, needed.getDisks().size());
		assertEquals("b", needed.getArtifactsOnDisk(needed.getDisks().get(1)).getArtifacts().get(0).getKey().getId().getId()); //$NON-NLS-1$

		File out = tmp.newFolder("out"); //$NON-NLS-1$
		// One get request per id, each writing to its own file out/<id>.
		IMultiArtifactOperationArguments args = GetArtifactFiles.INSTANCE.createArguments();
		for (String id : new String[] { "a", "b" }) //$NON-NLS-1$ //$NON-NLS-2$
			args.addInput(GetArtifactFiles.createGetRequest(artifact(id), new Path(new File(out, id).getPath())));
		// Copies a from disk 1 and b from disk 2 in a single call.
		GetArtifactFilesByDisk.getArtifactFiles(repo, session, args, new NullProgressMonitor());
		// an artifact on no disk is not got
		assertFalse(RepoAs.IArtifactGet(repo).getArtifactFile(session, artifact("c"), new Path(new File(out, "c").getPath()), //$NON-NLS-1$ //$NON-NLS-2$
				new NullProgressMonitor()).isOK());
		// Closed before the files are read; the copies are already on disk by then.
		session.close();
		assertEquals("on disk 1", new String(Files.readAllBytes(new File(out, "a").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("on disk 2", new String(Files.readAllBytes(new File(out, "b").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
