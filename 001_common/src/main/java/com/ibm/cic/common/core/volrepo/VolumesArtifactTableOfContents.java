/*
 * Extends the generic artifact table of contents with one extra attribute per artifact entry, the
 * disk number. SetParameters hooks into reading and writing, so the attribute is copied from the
 * XML into the entry's extra attributes and written back out from there. getToc reads a table with
 * those parameters, and the getDiskInfo methods look up an artifact in it and parse its disk
 * number.
 */
package com.ibm.cic.common.core.volrepo;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTableOfContents;
import com.ibm.cic.common.core.artifactrepo.impl.ArtifactTocModel;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.downloads.IContentInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;

/**
 * The table of contents of a disk set ({@code toc/datoc.xml} on each disk): an artifact table of
 * contents whose artifact entries also tell on which disk the artifact is (attribute
 * {@code disk}, from 1).
 */
public class VolumesArtifactTableOfContents {

	/** The attribute of an artifact entry giving the number of its disk. */
	public static final String ATTR_DISK = "disk"; //$NON-NLS-1$

	/**
	 * The parameters of the table of contents of a disk set.
	 */
	public static class SetParameters extends ArtifactTableOfContents.Parameters {

		SetParameters(boolean supportDigests) {
			// Fixes the file path to the datoc path and passes supportDigests through to the base
			// parameters.
			super(supportDigests, true, VolumeBase.PATH_DATOC_FILE.toString());
		}

		@Override
		public void printExtraArtifactAttr(PrintWriter writer, boolean singleQuote, ArtifactTocModel.Artifact artifact) {
			String disk = artifact.getExtraAttribute(ATTR_DISK);
			if (disk != null) {
				char q = singleQuote ? '\'' : '"';
				// Writes the attribute with a space on each side and with the quote character the
				// caller uses, for example disk='2' with single quotes; entries without a disk get
				// nothing.
				writer.print(' ' + ATTR_DISK + '=' + q + disk + q + ' ');
			}
		}

		@Override
		public void readExtraAttributes(Attributes attributes, ArtifactTocModel.Artifact artifact) {
			// Keeps the value read from the XML on the entry, where getDiskInfo and
			// printExtraArtifactAttr find it; entries without the attribute are left unchanged.
			String disk = attributes.getValue(ATTR_DISK);
			if (disk != null) {
				artifact.setExtraAttribute(ATTR_DISK, disk);
			}
		}
	}

	/**
	 * Where an artifact is in a disk set.
	 */
	public static class DiskInfo {
		/**
		 * Boxed, so it can come straight from Integer.valueOf.
		 */
		private final Integer diskNum;

		DiskInfo(Integer diskNum) {
			this.diskNum = diskNum;
		}

		/**
		 * @return the number of the disk, from 1
		 */
		public Integer getDiskNum() {
			return diskNum;
		}
	}

	public static SetParameters getVtocParameters(boolean supportDigests) {
		return new SetParameters(supportDigests);
	}

	/**
	 * Reads the table of contents of a disk set.
	 * 
	 * @param basePath the folder holding {@code toc/datoc.xml}
	 * @return the table of contents, null if there is none
	 */
	public static ArtifactTableOfContents.TocHolder getToc(SetParameters params, IArtifactSession session, IPath basePath,
			IContentInfo contentInfo, IProgressMonitor monitor) throws CoreException, IOException {
		return ArtifactTableOfContents.getToc(session, params, basePath, contentInfo, monitor);
	}

	/**
	 * @return on which disk the artifact is, null if the table of contents does not list it
	 */
	public static DiskInfo getDiskInfo(IArtifactSession session, ArtifactTableOfContents.TocHolder tocHolder,
			IArtifact artifact, IProgressMonitor monitor) throws CoreException, IOException {
		// Scans every category and all of its contents one by one; the first entry whose key
		// equals the artifact's key decides the result, and the rest are not read.
		for (Iterator i = tocHolder.getContainedCategories().iterator(); i.hasNext();) {
			ArtifactTocModel.AbstractContainedSet category = (ArtifactTocModel.AbstractContainedSet) i.next();
			for (Object o : tocHolder.getContents(session, category, monitor)) {
				ArtifactTocModel.Artifact listed = (ArtifactTocModel.Artifact) o;
				if (listed.getKey().equals(artifact.getKey())) {
					// A listed entry without a usable disk attribute also gives null, so a null
					// result does not prove the artifact is absent.
					return getDiskInfo(listed);
				}
			}
		}
		return null;
	}

	/**
	 * @return on which disk the artifact entry is, null if the entry does not tell
	 */
	public static DiskInfo getDiskInfo(ArtifactTocModel.Artifact artifact) {
		String disk = artifact.getExtraAttribute(ATTR_DISK);
		if (disk == null) {
			return null;
		}
		try {
			// Spaces are trimmed, so " 3" gives disk 3; a value such as "x" gives null instead of
			// an exception.
			return new DiskInfo(Integer.valueOf(disk.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
