/*
 * Builds volume sets as folders in a temporary directory, each with a diskTag.inf naming its set
 * and disk number, and checks that DiskMounter mounts the first disk, finds the next disk in a
 * sibling folder and refuses disks of another set. The last test reads a disk table of contents
 * from the first disk and checks which disk each artifact is on. The Host runner supplies the
 * framework, since the tag files are read through the download handlers.
 */
package com.ibm.cic.common.core.volrepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTableOfContents;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTocModel;
import com.ibm.cic.common.core.internal.volrepo.DiskMounter;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.tests.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * A two-disk volume set in folders; mount, identify and find its disks, and read
 * on which disk each artifact is. Host: disk tag files are read through the download handlers.
 */
@RunWith(Host.class)
public class DiskMounterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each disk folder is named disk<n>; the tag holds the set id, the disk number counted from 1,
	 * and the layout version.
	 */
	private File disk(int n, String setId) throws IOException {
		File d = tmp.newFolder("disk" + n); //$NON-NLS-1$
		write(new File(d, "diskTag.inf"), "diskSetId=" + setId + "\ndiskNumber=" + n + "\nlayoutVersion=1\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return d;
	}

	private static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(s.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	@Test
	public void mountsDiskOneThenFindsDiskTwoBesideIt() throws Exception {
		File d1 = disk(1, "set_1.0"); //$NON-NLS-1$
		disk(2, "set_1.0"); //$NON-NLS-1$
		// Mounts disk1 and requires set set_1.0; disk indexes count from 0, so disk 1 has index 0.
		DiskMounter m = new DiskMounter(false, new CicFileLocation(d1.toString()), null, "set_1.0", 0); //$NON-NLS-1$
		assertEquals(0, m.getMountedDisk().getDiskIndex());
		// Index 1 is disk 2; it is looked for without asking the user and is found in the sibling
		// folder disk2.
		IStatus status = m.ensureInsertedDiskNoPrompting(1, new NullProgressMonitor());
		assertTrue(status.toString(), status.isOK());
		assertEquals(1, m.getMountedDisk().getDiskIndex());
		assertEquals("set_1.0", m.getMountedDisk().getDiskSetId()); //$NON-NLS-1$
	}

	@Test
	public void refusesDiskOfAnotherSetOrMissingDisk() throws Exception {
		File d1 = disk(1, "other_2.0"); //$NON-NLS-1$
		try {
			// The tag names a different set than the one required, so the constructor fails with
			// status code 15.
			new DiskMounter(false, new CicFileLocation(d1.toString()), null, "set_1.0", 0); //$NON-NLS-1$
			assertTrue(false);
		} catch (CoreException e) {
			assertEquals(15, e.getStatus().getCode());
		}
		// A null set id accepts the disk, but disk 2 was never created, so looking for it fails.
		DiskMounter m = new DiskMounter(false, new CicFileLocation(d1.toString()), null, null, 0);
		assertFalse(m.ensureInsertedDiskNoPrompting(2, new NullProgressMonitor()).isOK());
	}

	@Test
	public void readsDiskOfEachArtifactFromDatoc() throws Exception {
		File d1 = disk(1, "set_1.0"); //$NON-NLS-1$
		// A table of contents in disk 1's toc folder lists artifact a on disk 1 and artifact b on
		// disk 2, inside a native category that holds a nested zip category.
		write(new File(d1, "toc/datoc.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?atoc version='0.0.2'?>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<atoc><cset n='native'><cset q='zip'>" //$NON-NLS-1$
				+ "<af id='a' v='1.0.0' p='.zip' disk='1' sz='3'/><af id='b' v='1.0.0' p='.zip' disk='2'/>" //$NON-NLS-1$
				+ "</cset></cset></atoc>"); //$NON-NLS-1$
		// The table of contents is read from disk 1's folder; the category and its contents are
		// then taken from the returned holder.
		ArtifactTableOfContents.TocHolder holder = VolumesArtifactTableOfContents.getToc(
				VolumesArtifactTableOfContents.getVtocParameters(true), null, new Path(d1.getAbsolutePath()), null,
				new NullProgressMonitor());
		// The first category listed by the holder is the one whose contents are listed next.
		Object category = holder.getContainedCategories().iterator().next();
		java.util.List contents = holder.getContents(null,
				(com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo.ICategory) category, new NullProgressMonitor());
		assertEquals(2, contents.size());
		// Contents follow document order, so index 1 is artifact b.
		ArtifactTocModel.Artifact b = (ArtifactTocModel.Artifact) contents.get(1);
		assertEquals("native", b.getKey().getNamespace()); //$NON-NLS-1$
		// The disk attribute 2 comes back as the disk number exactly as written, counting from 1.
		assertEquals(Integer.valueOf(2), VolumesArtifactTableOfContents.getDiskInfo(b).getDiskNum());
	}
}
