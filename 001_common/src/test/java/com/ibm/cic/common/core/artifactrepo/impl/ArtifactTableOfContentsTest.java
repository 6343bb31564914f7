/*
 * Writes an artifact table of contents into a temporary folder, reads it back with and without a
 * digest check, and removes entries from it. Artifacts are built by a helper that goes through
 * AbstractWriteArtifactRepo.getArtifactForToc. The read helper walks every category of the loaded
 * holder to collect its artifacts. The save callback hands back the written path and its content
 * info, which the later read uses as the expected value.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;

/**
 * Write an artifact table of contents, read it back, remove entries.
 */
public class ArtifactTableOfContentsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The version is fixed at 1.0.0; a null md5 leaves the content info with only a size.
	 */
	private static IArtifact artifact(String ns, String q, String id, String ext, long size, String md5) {
		IArtifactKey key = new ArtifactKey(new Path(ext), ns, q, new SimpleIdentity(id), new Version("1.0.0")); //$NON-NLS-1$
		SimpleContentInfo ci = new SimpleContentInfo();
		ci.setSize(size);
		if (md5 != null)
			ci.setDigestValue(new DigestValue("MD5", md5)); //$NON-NLS-1$
		// The anonymous model artifact overrides only getKey; size and digest come from ci.
		return AbstractWriteArtifactRepo.getArtifactForToc(new ArtifactTocModel.Artifact() {
			@Override
			public IArtifactKey getKey() {
				return key;
			}
		}, ci);
	}

	private static List<IArtifact> read(ArtifactTableOfContents.TocHolder holder) throws Exception {
		List<IArtifact> all = new ArrayList<IArtifact>();
		// Collects the contents of every category into one flat list, using a null session.
		for (Object c : holder.getContainedCategories()) {
			for (Object a : holder.getContents(null, (IReadArtifactRepo.ICategory) c, new NullProgressMonitor()))
				all.add((IArtifact) a);
		}
		return all;
	}

	@Test
	public void writeReadBackAndRemove() throws Exception {
		IPath base = new Path(tmp.getRoot().getAbsolutePath());
		ArtifactTableOfContents.Parameters params = AbstractReadArtifactRepo.getAtocParameters(null);
		IArtifact plugin = artifact("eclipse", "plugin", "org.x", ".jar", 42, "0123456789abcdef0123456789abcdef"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		IArtifact nat = artifact("native", "zip", "n.y", ".zip", 7, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		final IPath[] saved = new IPath[1];
		final com.ibm.cic.common.downloads.IContentInfo[] recorded = new com.ibm.cic.common.downloads.IContentInfo[1];
		ArtifactTableOfContents.addOrUpdateTocArtifacts(null, params, base, new IArtifact[] { plugin, nat },
				new ArtifactTableOfContents.IOnAtocSaved() {
					public void onSave(IPath b, IPath full, com.ibm.cic.common.downloads.IContentInfo ci,
							org.eclipse.core.runtime.IProgressMonitor m) {
						saved[0] = full;
						recorded[0] = ci;
						// The saved file must be described by at least one digest so that a later
						// read can check it.
						assertTrue(ci.getAvailableDigestsCount() > 0);
					}
				}, new NullProgressMonitor());
		assertTrue(new File(saved[0].toOSString()).isFile());

		// read back checked against the digest recorded when it was saved; a wrong one fails
		ArtifactTableOfContents.TocHolder holder = ArtifactTableOfContents.getToc(null, params, base, recorded[0],
				new NullProgressMonitor());
		SimpleContentInfo wrong = new SimpleContentInfo();
		wrong.setDigestValue(new DigestValue("MD5", "00112233445566778899aabbccddeeff")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			ArtifactTableOfContents.getToc(null, params, base, wrong, new NullProgressMonitor());
			fail();
		} catch (CoreException e) {
			// The code a digest mismatch on read must produce, as asserted here.
			assertEquals(26, e.getStatus().getCode());
		}
		assertEquals(2, holder.getSummary().getCount());
		// 42 + 7 = 49 bytes over the two entries.
		assertEquals(49, holder.getSummary().getTotalSize());
		List<IArtifact> back = read(holder);
		assertEquals(2, back.size());
		// Read order is not relied on, so the plugin entry is picked by its key.
		IArtifact p = back.get(0).getKey().equals(plugin.getKey()) ? back.get(0) : back.get(1);
		assertEquals(plugin.getKey(), p.getKey());
		assertEquals(42, p.getContentInfo().getSizeInfo().getDownloadSize());
		assertEquals("0123456789abcdef0123456789abcdef", p.getContentInfo().getDigestValue("MD5").getDigestAsString()); //$NON-NLS-1$ //$NON-NLS-2$
		// Entries added this way are read back as not exploded.
		assertFalse(p.isExploded());

		ArtifactTableOfContents.removeTocEntries(null, params, base, new IArtifact[] { plugin }, null,
				new NullProgressMonitor());
		// Read again with no expected content info, after the plugin entry was removed.
		back = read(ArtifactTableOfContents.getToc(null, params, base, null, new NullProgressMonitor()));
		assertEquals(1, back.size());
		assertEquals(nat.getKey(), back.get(0).getKey());
	}

	@Test
	public void noTocFileReadsAsNone() throws Exception {
		// An empty folder has no table of contents, which reads as null instead of an exception.
		assertNull(ArtifactTableOfContents.getToc(null, AbstractReadArtifactRepo.getAtocParameters(null),
				new Path(tmp.getRoot().getAbsolutePath()), null, new NullProgressMonitor()));
	}
}
