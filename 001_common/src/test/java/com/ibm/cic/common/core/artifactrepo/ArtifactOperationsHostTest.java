/*
 * Drives the repository operations of a Dir repository built in a temporary folder, checking both
 * the stored files and the artifact table of contents. The add helper writes one source file per
 * id, queues one add request for each and runs the add operation with break-on-error options and
 * the requested number of connections. It returns its arguments so a test can inspect the
 * per-input records. tocCount reads the table of contents through RepoAs and returns the summary
 * count. The last test opens an existing ShortName repository whose table of contents is broken
 * XML.
 */
package com.ibm.cic.common.core.artifactrepo;

import static com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest.artifact;
import static com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.artifactrepo.base.AbstractModifyArtifactsAndUpdateToc;
import com.ibm.cic.common.core.artifactrepo.base.AddArtifacts;
import com.ibm.cic.common.core.artifactrepo.base.AddArtifactsProgress;
import com.ibm.cic.common.core.artifactrepo.base.GetArtifactFiles;
import com.ibm.cic.common.core.artifactrepo.base.GetArtifactFilesByDisk;
import com.ibm.cic.common.core.artifactrepo.base.IArtifactOperation;
import com.ibm.cic.common.core.artifactrepo.base.IMultiArtifactOperationArguments;
import com.ibm.cic.common.core.artifactrepo.base.MultiArtifactOperationOptions;
import com.ibm.cic.common.core.artifactrepo.base.OperationGetArtifactLocator;
import com.ibm.cic.common.core.artifactrepo.base.RemoveArtifacts;
import com.ibm.cic.common.core.artifactrepo.impl.RepoAs;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactRecord;
import com.ibm.cic.common.core.internal.repository.DigestTableOfContents;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.PrivateRepositoryPools;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * On a directory repository (host: its type is looked up), artifacts are added on one
 * thread and on several, located, copied out and removed; the artifact table of contents follows.
 */
@RunWith(Host.class)
public class ArtifactOperationsHostTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each source holds "content of <id>" so later asserts can compare bytes;
	 * TemporaryFolder.newFile fails if the same id is repeated within one test.
	 */
	private IMultiArtifactOperationArguments add(IArtifactSession session, IRepository repo, int connections, String... ids) throws Exception {
		AddArtifacts op = MultiArtifactOperationOptions.getAddOperation(connections);
		IMultiArtifactOperationArguments args = op.createArguments();
		for (String id : ids) {
			File source = tmp.newFile(id);
			write(source, "content of " + id); //$NON-NLS-1$
			args.addInput(AddArtifacts.createGetRequest(artifact(id), new FileContentLocator(source, new SimpleContentInfo())));
		}
		// Runs against the modify-and-update-TOC target; tocCount later confirms that the table of
		// contents grew.
		op.execute(session, AbstractModifyArtifactsAndUpdateToc.createOperationTarget(repo), MultiArtifactOperationOptions.newBreakOnErrorOptions(), args,
				new NullProgressMonitor());
		return args;
	}

	private static int tocCount(IRepository repo, IArtifactSession session) throws Exception {
		return RepoAs.IArtifactTocRead(repo).readArtifactToc(session, new NullProgressMonitor()).getSummary().getCount();
	}

	@Test
	public void addLocateCopyOutAndRemove() throws Exception {
		File dir = tmp.newFolder("repo"); //$NON-NLS-1$
		RepositoryGroup group = new RepositoryGroup("ops", new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("ops")); //$NON-NLS-1$ //$NON-NLS-2$
		IRepository repo = group.createRepository(group.createRepositoryInfo("ops", "Dir", "0.0.0.1", new CicFileLocation(dir.getPath()), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();

		// One artifact on a single connection, then three over three connections, giving 1 + 3 = 4
		// entries.
		add(session, repo, 1, "a"); //$NON-NLS-1$
		IMultiArtifactOperationArguments added = add(session, repo, 3, "b", "c", "d"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Every per-input record of the concurrent add must be OK; its status text becomes the
		// failure message.
		for (IArtifactOperation.IArtifactOperationRecord r : added.getRecords())
			assertTrue(r.getTotalStatus().toString(), r.getTotalStatus().isOK());
		// The stored path shows the layout native/zip/<id>_1.0.0.zip, with the source bytes
		// unchanged.
		assertEquals("content of c", new String(Files.readAllBytes(new File(dir, "native/zip/c_1.0.0.zip").toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(4, tocCount(repo, session));
		// the aTOC is recorded in the repository's digests by its path inside the repository
		assertTrue(DigestTableOfContents.getDigestToc(new CicFileLocation(dir.getPath()), new NullProgressMonitor()).getEntry("atoc/atoc.xml") != null); //$NON-NLS-1$

		// The locator is obtained by running the get-locator operation on a single record and
		// reading its typed Result.
		ArtifactRecord get = new ArtifactRecord(OperationGetArtifactLocator.createOperationInput(artifact("b"))); //$NON-NLS-1$
		OperationGetArtifactLocator.INSTANCE.execute(session, OperationGetArtifactLocator.createOperationTarget(repo), get, new NullProgressMonitor());
		IArtifactLocator locator = ((OperationGetArtifactLocator.Result) get.getResult()).getArtifactLocator();
		// revealFile gives the file inside the repository, at the same layout path as above.
		assertEquals(new File(dir, "native/zip/b_1.0.0.zip"), locator.revealFile()); //$NON-NLS-1$

		// Parent out does not exist yet; the copy is expected to create it.
		File out = new File(tmp.getRoot(), "out/a"); //$NON-NLS-1$
		IMultiArtifactOperationArguments copy = GetArtifactFiles.INSTANCE.createArguments();
		copy.addInput(GetArtifactFiles.createGetRequest(artifact("a"), new Path(out.getPath()))); //$NON-NLS-1$
		GetArtifactFilesByDisk.getArtifactFiles(repo, session, copy, new NullProgressMonitor());
		assertEquals("content of a", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$

		IMultiArtifactOperationArguments remove = RemoveArtifacts.INSTANCE.createArguments();
		// Removal is requested through the locator of b found earlier, not by key.
		remove.addInput(RemoveArtifacts.createRemoveRequest(locator));
		RemoveArtifacts.INSTANCE.execute(session, AbstractModifyArtifactsAndUpdateToc.createOperationTarget(repo), MultiArtifactOperationOptions.newBreakOnErrorOptions(),
				remove, new NullProgressMonitor());
		assertFalse(locator.revealFile().exists());
		// 4 - 1 = 3 entries remain after b is removed.
		assertEquals(3, tocCount(repo, session));
		session.close();
	}

	/** The progress of an add reads 0% while nothing is fetched. */
	@Test
	public void addProgressStartsAtNothingFetched() throws Exception {
		File dir = tmp.newFolder("repo"); //$NON-NLS-1$
		RepositoryGroup group = new RepositoryGroup("pr", new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("pr")); //$NON-NLS-1$ //$NON-NLS-2$
		IRepository repo = group.createRepository(group.createRepositoryInfo("pr", "Dir", "0.0.0.1", new CicFileLocation(dir.getPath()), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File source = tmp.newFile("p"); //$NON-NLS-1$
		write(source, "0123456789"); //$NON-NLS-1$
		SimpleContentInfo ci = new SimpleContentInfo();
		// Size 10 shows up as the total in the expected progress text.
		ci.setSize(10);
		IMultiArtifactOperationArguments args = AddArtifacts.INSTANCE.createArguments();
		args.addInput(AddArtifacts.createGetRequest(artifact("p", ci), new FileContentLocator(source, ci))); //$NON-NLS-1$
		final List<String> texts = new ArrayList<String>();
		// Only subTask is overridden, to record every progress text in order.
		NullProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				texts.add(name);
			}
		};
		MultiArtifactOperationOptions options = MultiArtifactOperationOptions.newBreakOnErrorOptions();
		AddArtifactsProgress progress = new AddArtifactsProgress();
		// Totals are taken from the repository and the inputs before begin, so the very first text
		// already knows about the 10 bytes.
		progress.addRepositoryToTotals(repo, args);
		progress.begin(options, monitor);
		// Executed with a null session; the progress object is separate and is told only begin and
		// done.
		AddArtifacts.INSTANCE.execute(null, AbstractModifyArtifactsAndUpdateToc.createOperationTarget(repo), options, args, monitor);
		progress.done(options);
		// The first text is the one from begin: 0 of 10 bytes fetched, 0 / 10 = 0%.
		assertEquals("Fetched 0 bytes of 10 bytes (0%)", texts.get(0)); //$NON-NLS-1$
	}

	/** A folder's table of contents that cannot be read fails each lookup of an alias there with a status. */
	@Test
	public void unreadableShortNameTableFailsEveryLookup() throws Exception {
		File dir = tmp.newFolder("ad"); //$NON-NLS-1$
		write(new File(dir, "repository.config"), "LayoutPolicy=DefaultLayout\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Truncated XML, so the table of contents of this folder cannot be parsed.
		write(new File(dir, "native/zip/toc.xml"), "<toc><file"); //$NON-NLS-1$ //$NON-NLS-2$
		RepositoryGroup group = new RepositoryGroup("sn", new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool("sn")); //$NON-NLS-1$ //$NON-NLS-2$
		// Opened as an existing repository whose config names the default layout.
		IRepository repo = group.addExistingRepository(group.createRepositoryInfo("sn", "ShortName", "0.0.0.1", new CicFileLocation(dir.getPath()), null), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IArtifactSession session = IArtifactSessionFactory.INSTANCE.createArtifactSession();
		for (String id : new String[] { "a", "b" }) { //$NON-NLS-1$ //$NON-NLS-2$
			ArtifactRecord get = new ArtifactRecord(OperationGetArtifactLocator.createOperationInput(artifact(id)));
			OperationGetArtifactLocator.INSTANCE.execute(session, OperationGetArtifactLocator.createOperationTarget(repo), get, new NullProgressMonitor());
			// Both ids must fail, not only the first lookup.
			assertTrue(get.getTotalStatus().matches(IStatus.ERROR));
		}
		session.close();
	}
}
