/*
 * Keeps a repository's artifact table of contents: an XML file under the repository folder.
 * Artifacts are grouped into a namespace set and, below it, a qualifier set, and sets may instead
 * be references to other files read on demand. Reading goes through getToc, which validates the
 * file against expected content info while parsing. Updates go through readForUpdate, which
 * inlines every referenced set so the whole tree is written back as one file; they then edit the
 * qualifier set of each key and call save. save recomputes the count, size and digest summaries of
 * every set before writing through a locked file and telling the IOnAtocSaved callback.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IArtifactSession;
import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.downloads.TransferUtils;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.utils.AdvisoryLockedFile;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.ContentInfo;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.Attributes;

/**
 * Reads and writes the artifact table of contents (aTOC) of a repository: an XML file listing the
 * artifacts by namespace and qualifier, with their sizes and digests.
 */
public class ArtifactTableOfContents {

	/**
	 * Names of the XML model.
	 */
	public interface XMLConstants {
		/**
		 * The attributes of a contained set that are shared by everything below it, in the order
		 * they are looked for: the namespace and the qualifier of the artifact keys.
		 */
		public static final String[] CONTAINED_SET_CAPTURED_ATTRIBUTES = new String[] { "n", "q" }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * How a table of contents is kept: where its file is, whether it carries digests and summaries,
	 * and which extra artifact attributes it has.
	 */
	public static class Parameters {

		/** The file of the table of contents of a repository, relative to the repository. */
		public static final String ATOC_FILE_PATH = "atoc/atoc.xml"; //$NON-NLS-1$

		/**
		 * When false, addOrUpdateTocArtifacts records sizes only and leaves out the digests of
		 * added artifacts.
		 */
		private final boolean supportDigests;
		private final boolean useSummary;
		/**
		 * This path is relative to the repository folder; TocHolder appends it to its base path to
		 * get the file.
		 */
		private final String atocFilePath;

		public Parameters(boolean supportDigests, boolean useSummary, String atocFilePath) {
			this.supportDigests = supportDigests;
			this.useSummary = useSummary;
			this.atocFilePath = atocFilePath;
		}

		public boolean supportDigests() {
			return supportDigests;
		}

		public boolean useSummary() {
			return useSummary;
		}

		public String getAtocFilePathAsString() {
			return atocFilePath;
		}

		/**
		 * Writes the extra attributes of an artifact element; none by default.
		 */
		public void printExtraArtifactAttr(PrintWriter writer, boolean singleQuote, ArtifactTocModel.Artifact artifact) {
			// none
		}

		/**
		 * Writes the extra content of an artifact element; none by default.
		 */
		public void printExtraArtifactContent(PrintWriter writer, ArtifactTocModel.Artifact artifact) {
			// none
		}

		/**
		 * Reads the extra attributes of an artifact element; none by default.
		 */
		public void readExtraAttributes(Attributes attributes, ArtifactTocModel.Artifact artifact) {
			// none
		}

		/**
		 * Copies the extra attributes of an artifact added to the table of contents; none by
		 * default.
		 */
		protected void initExtraAttributes(IArtifact from, ArtifactTocModel.Artifact to) {
			// none
		}
	}

	/**
	 * Told of each table of contents file saved.
	 */
	public interface IOnAtocSaved {
		/**
		 * @param basePath the folder of the repository
		 * @param fullPath the file saved
		 * @param contentInfo size and digest of the file saved
		 * @param monitor
		 */
		public void onSave(IPath basePath, IPath fullPath, IContentInfo contentInfo, IProgressMonitor monitor);
	}

	/**
	 * A table of contents read from (or to be written to) a file.
	 */
	public static class TocHolder implements IReadArtifactRepo.IArtifactToc {
		private final Parameters params;
		private final IPath basePath;
		/**
		 * The model starts empty, so a holder made for a repository with no file saves as an empty
		 * table of contents.
		 */
		private final ArtifactTocModel.Toc toc = new ArtifactTocModel.Toc();

		TocHolder(Parameters params, IPath basePath) {
			this.params = params;
			this.basePath = basePath;
		}

		public ArtifactTocModel.Toc getToc() {
			return toc;
		}

		public String getLocation() {
			// getContents uses this as the location in its read error, so the message names the
			// main file.
			return getFullPath().toOSString();
		}

		IPath getFullPath() {
			return basePath.append(params.getAtocFilePathAsString());
		}

		public IReadArtifactRepo.ISummary getSummary() {
			return toc.getSummary();
		}

		public Collection getContainedCategories() {
			// The top-level elements of the model serve as categories; getTocContentInfo walks
			// them one by one and casts each to ICategory.
			return toc.getContents();
		}

		/**
		 * @return the artifacts ({@link ArtifactTocModel.Artifact}) of a category, read from the
		 *         files of the referenced contained sets as needed
		 */
		public List getContents(IArtifactSession session, IReadArtifactRepo.ICategory category, IProgressMonitor monitor)
				throws CoreException {
			// The walk is depth-first, so artifacts come in file order. References are read from
			// their files on every call; nothing here caches them.
			List result = new ArrayList();
			try {
				collect(category, result);
			} catch (IOException e) {
				// An I/O failure while reading a referenced file becomes a CoreException naming
				// the main file's location.
				throw new CoreException(com.ibm.cic.common.core.utils.Statuses.ERROR.get(120, e,
						Messages.read_artifact_toc_failed, getLocation()));
			}
			return result;
		}

		private void collect(Object element, List result) throws IOException {
			// A reference is replaced by the set read from its file and then walked like any set.
			// Elements of any other type are skipped.
			if (element instanceof ArtifactTocModel.ContainedSetReference) {
				collect(resolve((ArtifactTocModel.ContainedSetReference) element), result);
			} else if (element instanceof ArtifactTocModel.ContainedSet) {
				for (Object o : ((ArtifactTocModel.ContainedSet) element).getContained()) {
					collect(o, result);
				}
			} else if (element instanceof ArtifactTocModel.Artifact) {
				result.add(element);
			}
		}

		/**
		 * Reads the contained set that a reference names.
		 */
		ArtifactTocModel.ContainedSet resolve(ArtifactTocModel.ContainedSetReference ref) throws IOException {
			// The reference's href is resolved against the repository folder, not the folder of
			// the file that holds the reference.
			ContainedSetHolder holder = new ContainedSetHolder(ref, basePath.append(ref.getHREF()).toOSString());
			InputStream in = new FileInputStream(holder.getLocation());
			try {
				// The stream is closed in the finally, whether parsing succeeds or throws.
				ArtifactTocReader.parseContainedSet(params, ref, holder, holder.getLocation(), in);
			} finally {
				in.close();
			}
			ArtifactTocModel.ContainedSet cs = holder.getContainedSet();
			// When parsing leaves no set in the holder, an empty set tied to the holder is
			// returned, so callers always get a set.
			if (cs == null) {
				cs = new ArtifactTocModel.ContainedSet();
				cs.initContainer(holder);
			}
			return cs;
		}
	}

	/**
	 * Holds the contained set read from the file of a reference.
	 */
	public static class ContainedSetHolder {
		private final ArtifactTocModel.ContainedSetReference reference;
		private final String location;
		/**
		 * This stays null until parsing stores the set read; resolve checks for that.
		 */
		private ArtifactTocModel.ContainedSet containedSet;

		ContainedSetHolder(ArtifactTocModel.ContainedSetReference reference, String location) {
			this.reference = reference;
			this.location = location;
		}

		public String getLocation() {
			return location;
		}

		public ArtifactTocModel.ContainedSetReference getReference() {
			return reference;
		}

		public void setContainedSet(ArtifactTocModel.ContainedSet containedSet) {
			this.containedSet = containedSet;
		}

		public ArtifactTocModel.ContainedSet getContainedSet() {
			return containedSet;
		}
	}

	/**
	 * A table of contents being saved.
	 */
	public static class TocUpdate {
		private final TocHolder tocHolder;
		private final IOnAtocSaved onSaved;

		TocUpdate(TocHolder tocHolder, IOnAtocSaved onSaved) {
			this.tocHolder = tocHolder;
			this.onSaved = onSaved;
		}

		public TocHolder getTocHolder() {
			return tocHolder;
		}

		/**
		 * @param contentInfo size and digest of the file written
		 * @param monitor
		 */
		public void onSaved(SimpleContentInfo contentInfo, IProgressMonitor monitor) {
			// A null callback is allowed, and then nothing is told.
			if (onSaved != null) {
				// The callback gets the repository folder, the full file path and the content info
				// of the file written.
				onSaved.onSave(tocHolder.basePath, tocHolder.getFullPath(), contentInfo, monitor);
			}
		}
	}

	/**
	 * Reads the table of contents of a repository.
	 * 
	 * @param session
	 * @param params
	 * @param basePath the folder of the repository
	 * @param contentInfo what the file is expected to be, from the digest table of contents
	 * @param monitor
	 * @return the table of contents, null if the repository has none
	 * @throws CoreException if the file is not what the content info tells
	 * @throws IOException
	 */
	public static TocHolder getToc(IArtifactSession session, Parameters params, IPath basePath,
			IContentInfo contentInfo, IProgressMonitor monitor) throws CoreException, IOException {
		TocHolder holder = new TocHolder(params, basePath);
		File file = holder.getFullPath().toFile();
		// A missing file means the repository has no table of contents: the result is null, not an
		// error.
		if (!file.exists()) {
			return null;
		}
		// A null content info is replaced by ContentInfo.EMPTY_CONTENT_INFO, so the validating
		// stream always gets one.
		ContentInfoComputation.IValidatingInputStream in = TransferUtils.validateInputStreamContentInfo(file,
				new FileInputStream(file), contentInfo == null ? ContentInfo.EMPTY_CONTENT_INFO : contentInfo);
		ArtifactTocReader.parseToc(params, holder, in.getInputStream());
		// Validity is checked only after the whole file is parsed. On a mismatch the filled holder
		// is dropped and the status is thrown.
		IStatus status = in.getValidityStatus();
		if (!status.isOK()) {
			throw new CoreException(status);
		}
		return holder;
	}

	/**
	 * Writes an empty table of contents unless there is one.
	 */
	public static void createToc(Parameters params, IPath basePath, IOnAtocSaved onSaved) throws IOException {
		TocHolder holder = new TocHolder(params, basePath);
		// An existing file is left untouched, whatever it contains.
		if (holder.getFullPath().toFile().exists()) {
			return;
		}
		// The holder's model is empty, so the saved file carries a summary with count 0 and total
		// size 0.
		save(params, holder, onSaved, new NullProgressMonitor());
	}

	/**
	 * Removes the file of a table of contents.
	 */
	public static void removeEmptyToc(Parameters params, IPath basePath) {
		TocHolder holder = new TocHolder(params, basePath);
		File file = holder.getFullPath().toFile();
		// Only the main file is removed; files of referenced contained sets are not touched.
		if (file.exists()) {
			FileUtil.rm(file);
		}
	}

	/**
	 * Adds the artifacts to the table of contents, replacing the entries with the same key.
	 */
	public static void addOrUpdateTocArtifacts(IArtifactSession session, Parameters params, IPath basePath,
			IArtifact[] artifacts, IOnAtocSaved onSaved, IProgressMonitor monitor) throws IOException, CoreException {
		// All referenced sets are inlined first, so edits land in one in-memory tree and the save
		// writes it as a single file.
		TocHolder holder = readForUpdate(session, params, basePath, monitor);
		for (IArtifact artifact : artifacts) {
			IArtifactKey key = artifact.getKey();
			// The namespace and qualifier sets are created when missing, so every added key has a
			// set to go into.
			ArtifactTocModel.ContainedSet cs = getContainedSet(holder, key, true);
			// Any entry with the same key is dropped first, so adding an artifact twice leaves one
			// entry holding the latest data.
			removeArtifact(cs, key);
			ArtifactTocModel.Artifact entry = new ArtifactTocModel.Artifact();
			// The id, the version string and the path come from the key; the exploded flag comes
			// from the artifact.
			entry.setIdString(key.getId().getId());
			entry.setVersion(key.getVersion().toString());
			entry.setPath(key.getPath());
			entry.setExploded(Boolean.valueOf(artifact.isExploded()));
			IContentInfo ci = artifact.getContentInfo();
			if (ci != null) {
				long size = ci.getSizeInfo().getDownloadSize();
				// An unknown size, Long.MIN_VALUE, is left unset rather than written.
				if (size != Long.MIN_VALUE) {
					entry.setContentSize(size);
				}
				if (params.supportDigests()) {
					for (Object dv : ci.getDigests()) {
						entry.setContentDigest((DigestValue) dv);
					}
				}
			}
			// Subclass parameters copy their extra attributes onto the entry before it is linked
			// into the set.
			params.initExtraAttributes(artifact, entry);
			// The entry is pointed at its set and appended, so artifacts added in one call keep
			// their array order within a set.
			entry.initContainer(cs);
			cs.getContained().add(entry);
		}
		// There is one save after all artifacts, so a batch writes the file once.
		save(params, holder, onSaved, monitor);
	}

	/**
	 * Removes the entries with the keys of the artifacts from the table of contents.
	 */
	public static void removeTocEntries(IArtifactSession session, Parameters params, IPath basePath,
			IArtifact[] artifacts, IOnAtocSaved onSaved, IProgressMonitor monitor) throws IOException, CoreException {
		TocHolder holder = readForUpdate(session, params, basePath, monitor);
		for (IArtifact artifact : artifacts) {
			// create is false here: a key whose namespace or qualifier set does not exist is
			// skipped, and no empty sets are made.
			ArtifactTocModel.ContainedSet cs = getContainedSet(holder, artifact.getKey(), false);
			if (cs != null) {
				removeArtifact(cs, artifact.getKey());
			}
		}
		// The file is written even when nothing was removed, with the summaries recomputed.
		save(params, holder, onSaved, monitor);
	}

	/**
	 * Reads the table of contents with the contained sets of other files read in, so that it is
	 * written back as one file.
	 */
	private static TocHolder readForUpdate(IArtifactSession session, Parameters params, IPath basePath,
			IProgressMonitor monitor) throws IOException, CoreException {
		TocHolder holder = getToc(session, params, basePath, null, monitor);
		if (holder == null) {
			// With no file, edits start from an empty holder, so the first save creates the file.
			return new TocHolder(params, basePath);
		}
		inline(holder, holder.getToc().getContents());
		return holder;
	}

	private static void inline(TocHolder holder, List contents) throws IOException {
		// An index loop is used so a reference can be replaced in place with contents.set during
		// the walk.
		for (int i = 0; i < contents.size(); i++) {
			Object o = contents.get(i);
			if (o instanceof ArtifactTocModel.ContainedSetReference) {
				ArtifactTocModel.ContainedSetReference ref = (ArtifactTocModel.ContainedSetReference) o;
				ArtifactTocModel.ContainedSet cs = holder.resolve(ref);
				// The reference's attribute, n or q with its value, is copied onto the resolved
				// set so findSet can match the set after inlining.
				cs.setAttr(ref.getAttrName(), ref.getAttrValue());
				// The set takes the reference's place under the reference's container. Its direct
				// children, sets and artifacts alike, are then re-pointed to it.
				cs.initContainer(ref.getContainer());
				for (Object c : cs.getContained()) {
					if (c instanceof ArtifactTocModel.AbstractContainedSet)
						((ArtifactTocModel.AbstractContainedSet) c).initContainer(cs);
					else if (c instanceof ArtifactTocModel.Artifact)
						((ArtifactTocModel.Artifact) c).initContainer(cs);
				}
				contents.set(i, cs);
				// o now points to the set, so the check below recurses into it and inlines
				// references nested in the file just read.
				o = cs;
			}
			if (o instanceof ArtifactTocModel.ContainedSet) {
				inline(holder, ((ArtifactTocModel.ContainedSet) o).getContained());
			}
		}
	}

	/**
	 * @return the contained set of the key's namespace and qualifier
	 */
	private static ArtifactTocModel.ContainedSet getContainedSet(TocHolder holder, IArtifactKey key, boolean create) {
		ArtifactTocModel.Toc toc = holder.getToc();
		// Keys are grouped in two levels: a set with attribute n for the namespace, and inside it
		// a set with attribute q for the qualifier.
		ArtifactTocModel.ContainedSet nsSet = findSet(toc.getContents(), "n", key.getNamespace()); //$NON-NLS-1$
		if (nsSet == null) {
			// With create false, a missing set returns null so removal touches nothing. Otherwise
			// a new set is appended at the end.
			if (!create)
				return null;
			nsSet = new ArtifactTocModel.ContainedSet();
			nsSet.setAttr("n", key.getNamespace()); //$NON-NLS-1$
			nsSet.initContainer(toc);
			toc.getContents().add(nsSet);
		}
		ArtifactTocModel.ContainedSet qSet = findSet(nsSet.getContained(), "q", key.getQualifier()); //$NON-NLS-1$
		if (qSet == null) {
			if (!create)
				return null;
			qSet = new ArtifactTocModel.ContainedSet();
			qSet.setAttr("q", key.getQualifier()); //$NON-NLS-1$
			qSet.initContainer(nsSet);
			nsSet.getContained().add(qSet);
		}
		return qSet;
	}

	/**
	 * The first match wins, and only ContainedSet elements can match. An un-inlined reference is
	 * therefore not found and a second set would be made beside it, which is why readForUpdate
	 * inlines first.
	 */
	private static ArtifactTocModel.ContainedSet findSet(List contents, String attr, String value) {
		for (Object o : contents) {
			if (o instanceof ArtifactTocModel.ContainedSet) {
				ArtifactTocModel.ContainedSet cs = (ArtifactTocModel.ContainedSet) o;
				if (attr.equals(cs.getAttrName()) && value.equals(cs.getAttrValue()))
					return cs;
			}
		}
		return null;
	}

	private static void removeArtifact(ArtifactTocModel.ContainedSet cs, IArtifactKey key) {
		// Every entry with an equal key is removed, not just the first; other elements are kept.
		for (Iterator i = cs.getContained().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof ArtifactTocModel.Artifact && key.equals(((ArtifactTocModel.Artifact) o).getKey())) {
				i.remove();
			}
		}
	}

	/**
	 * Works out the summaries and writes the file.
	 */
	private static void save(Parameters params, TocHolder holder, IOnAtocSaved onSaved, IProgressMonitor monitor)
			throws IOException {
		// Summaries are recomputed from scratch on each save, so earlier summary values are never
		// carried over.
		ArtifactTocModel.Toc toc = holder.getToc();
		ArtifactTocModel.Summary summary = new ArtifactTocModel.Summary();
		List all = new ArrayList();
		for (Object o : toc.getContents()) {
			// summarize sets each nested set's summary and returns its artifacts, which also feed
			// the overall summary. Elements that are not sets add nothing.
			all.addAll(summarize(o));
		}
		fillSummary(summary, all);
		toc.setSummary(summary);

		File file = holder.getFullPath().toFile();
		File parent = file.getParentFile();
		// Missing parent folders are created, such as the atoc folder for atoc/atoc.xml. A failed
		// mkdirs raises an IOException naming the folder.
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("Failed to mkdirs directory:" + parent.toString()); //$NON-NLS-1$
		}
		AdvisoryLockedFile lockedFile = AdvisoryLockedFile.lockCloseIfFails(new AdvisoryLockedFile(file, false,
				UserOptions.CIC_REPO_LOCKING.isSet()));
		TocUpdate update = new TocUpdate(holder, onSaved);
		// The compatibility option picks the version 1 writer; otherwise version 2 is written.
		if (UserOptions.maintainAtocCompatibility()) {
			ArtifactTocWriter.writeTocFile_version1(params, lockedFile, update, monitor);
		} else {
			ArtifactTocWriter.writeTocFile_version2(params, lockedFile, update, monitor);
		}
	}

	/**
	 * Sets the summaries of a contained set and those below it.
	 * 
	 * @return the artifacts below the element
	 */
	private static List summarize(Object element) {
		List artifacts = new ArrayList();
		if (element instanceof ArtifactTocModel.ContainedSet) {
			ArtifactTocModel.ContainedSet cs = (ArtifactTocModel.ContainedSet) element;
			for (Object o : cs.getContained()) {
				// Artifacts directly in the set are taken as they are, and any other element is
				// summarized recursively. Nested sets thus get their own summaries before this
				// one, and references contribute nothing.
				if (o instanceof ArtifactTocModel.Artifact)
					artifacts.add(o);
				else
					artifacts.addAll(summarize(o));
			}
			ArtifactTocModel.Summary summary = new ArtifactTocModel.Summary();
			fillSummary(summary, artifacts);
			cs.setSummary(summary);
		}
		return artifacts;
	}

	private static void fillSummary(ArtifactTocModel.Summary summary, List artifacts) {
		// For example, three artifacts of size 100, unknown and 50, two of them with a sha1
		// digest, give count 3, total 150 and a SHA1 count of 2.
		long total = 0;
		java.util.Map<String, Integer> counts = new java.util.TreeMap<String, Integer>();
		for (Object o : artifacts) {
			IContentInfo ci = ((ArtifactTocModel.Artifact) o).getContentInfo();
			long size = ci.getSizeInfo().getDownloadSize();
			// Sizes of zero or below, including Long.MIN_VALUE for unknown, are left out of the
			// total.
			if (size > 0)
				total += size;
			for (Object d : ci.getDigests()) {
				// Upper-casing makes sha1 and SHA1 count as one algorithm.
				String alg = ((DigestValue) d).getAlgorithm().toUpperCase();
				Integer n = counts.get(alg);
				counts.put(alg, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
			}
		}
		// The count includes artifacts whose size is unknown.
		summary.setCount(artifacts.size());
		summary.setTotalSize(total);
		// The TreeMap gives the digest counts in algorithm-name order.
		for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
			summary.setDigestCount(e.getKey(), e.getValue().intValue());
		}
	}
}
