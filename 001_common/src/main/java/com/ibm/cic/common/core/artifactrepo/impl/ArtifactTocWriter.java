/*
 * Serializes an in-memory artifact table-of-contents model as XML into advisory-locked files. Each
 * static entry point does the same steps. It seeks the locked file to its start and wraps its
 * output stream in a UTF-8 PrintWriter. It writes the XML declaration and, where required, a
 * processing instruction. It then builds a private instance that recursively prints summaries,
 * contained sets, set references and artifacts. Afterwards it flushes, truncates the file to the
 * current pointer, syncs the descriptor and closes the locked file in a finally block. The
 * version-2 writer differs in three ways: it quotes attributes with single quotes, digests every
 * byte written, and reports that digest to the update.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.utils.CicCommonCorePluginTrace;
import com.ibm.cic.common.core.utils.AdvisoryLockedFile;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.core.utils.XMLWriter;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * class to export ArtifactTableOfContents metadatamodel to an xml file.
 * 
 *
 */
class ArtifactTocWriter implements 
		ArtifactTableOfContents.XMLConstants,
		AtocVersionInfo
{
	
	private static final CicCommonCorePluginTrace trace = ComIbmCicCommonCorePlugin.getTrace();
	/**
	 * The version-1 instruction is written by the contained-set writer and the version-1 writer,
	 * and only when the compatibility option is off. The version-2 instruction is always written
	 * by the version-2 writer.
	 */
	private static final XMLWriter.ProcessingInstruction atocPI_Version1 = 
		new XMLWriter.ProcessingInstruction("atoc", "version='0.0.1'"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final XMLWriter.ProcessingInstruction atocPI_Version2 = 
		new XMLWriter.ProcessingInstruction("atoc", "version='0.0.2'"); //$NON-NLS-1$ //$NON-NLS-2$
	
	@SuppressWarnings("serial")
	static class ContainedSetFile extends AdvisoryLockedFile {

		private ContainedSetFile(File file, boolean forReadingOnly) throws IOException {
			super(file, forReadingOnly, UserOptions.CIC_REPO_LOCKING.isSet());
		}

		/**
		 * Resolves href against base. When opening for writing, it creates missing parent
		 * directories and throws IOException if mkdirs fails. Read-only opens leave the filesystem
		 * untouched. The new file goes through lockCloseIfFails, and the result is cast back to
		 * this type.
		 */
		public static ContainedSetFile create(IPath base, String href, boolean forReadingOnly) throws IOException {
			File file = base.append(href).toFile();
			if (!forReadingOnly) {
				File parent = file.getParentFile();
				if (!parent.exists()) {
					if (!parent.mkdirs()) {
						throw new IOException("Failed to mkdirs directory:" + parent.toString()); //$NON-NLS-1$
					}
				}
			}
			ContainedSetFile csFile = new ContainedSetFile(file, forReadingOnly);
			return (ContainedSetFile) lockCloseIfFails(csFile);
		}
	}
	
	/**
	 * Writes a standalone cset document without a surrounding atoc element. When digests are
	 * supported, the bytes go through a stream that computes the first preferred algorithm into
	 * sci. Both the stream and the locked file are closed in the finally block, even when writing
	 * fails.
	 */
	public static void writeContainedSetFile(ArtifactTableOfContents.Parameters params, AdvisoryLockedFile lockedFile, ArtifactTocModel.ContainedSet cs) throws IOException
	{
		trace.entering(lockedFile.getLocation());

		
		OutputStream os = null;
		try {
			
			// Rewrites from offset 0; together with the truncation after the flush, this replaces
			// the old content instead of appending to it.
			lockedFile.seek(0);
			
			SimpleContentInfo sci = null;
			if (params.supportDigests()) {
				String algorithm =  ContentInfoComputation.getPreferredAlgorithms()[0];
				sci = new SimpleContentInfo();
				os = new ContentInfoComputation.ComputeContentInfoOutputStream(
						Collections.singletonList(algorithm),
						sci,
						lockedFile.getOutputStream());
			} else {
				os = lockedFile.getOutputStream();
			}
			PrintWriter writer = new PrintWriter(new BufferedWriter (new OutputStreamWriter(os, "UTF-8"))); //$NON-NLS-1$
			
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
			// Unlike the version-1 TOC writer, this uses print, so the root cset starts on the
			// line after the instruction only because printContainedSet begins with println.
			if (! UserOptions.maintainAtocCompatibility() ) {
				writer.print(atocPI_Version1.toString());
			}
			
			
			ArtifactTocWriter atw = new ArtifactTocWriter(false, params, writer);
			
			atw.printContainedSet(cs);
			
			writer.flush();
			// The flush must come first so every buffered character reaches the file before its
			// pointer is read. Example: old file 500 bytes, new content 300 bytes; the pointer is
			// at 300, and truncating drops the 200 stale bytes that would otherwise follow the
			// closing tag.
			lockedFile.setLength(lockedFile.getFilePointer());
			FileUtil.fdSync(lockedFile.getFD());
			if (params.supportDigests()) {
				// The content info is stored on cs only after the whole document has been written
				// and synced, so cs never receives a digest of a partial write.
				cs.setContentInfo(sci);
			}
			
			trace.exiting();
			
		} finally {
			if (os != null) os.close();
			lockedFile.close();
		}
	}
	
	/**
	 * Writes the full TOC with double-quoted attributes and no digest. The order is: declaration,
	 * optional instruction, atoc start tag with optional etag, top-level summary, each top-level
	 * contained set, closing tag.
	 */
	public static void writeTocFile_version1(ArtifactTableOfContents.Parameters params, AdvisoryLockedFile lockedFile, ArtifactTableOfContents.TocUpdate tocUpdate, IProgressMonitor monitor) throws IOException
	{
		trace.entering(lockedFile.getLocation());

		
		try {
			lockedFile.seek(0);
			OutputStream os = lockedFile.getOutputStream();
			
			PrintWriter writer = new PrintWriter(new BufferedWriter (new OutputStreamWriter(os, "UTF-8"))); //$NON-NLS-1$
			
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
			if (! UserOptions.maintainAtocCompatibility()) {
				writer.println(atocPI_Version1.toString());
			}
			
			ArtifactTocModel.Toc toc = tocUpdate.getTocHolder().getToc();
			
			writer.print("<atoc"); //$NON-NLS-1$
			if (toc.getETag() != null) {
				printAttr(writer, "etag", toc.getETag()); //$NON-NLS-1$
			}
			writer.print(">"); //$NON-NLS-1$
			
			ArtifactTocWriter atw = new ArtifactTocWriter(false, params, writer);
			
			atw.printSummary(toc.getSummary());
			// The count is formatted only when entering-tracing is on, so tracing costs nothing
			// otherwise.
			if (trace.traceEntering) trace.println(".. written toc summary count = {0}", Integer.toString(toc.getSummary().getCount())); //$NON-NLS-1$
			
			for (Iterator i = toc.getContents().iterator(); i.hasNext();) {
				ArtifactTocModel.ContainedSet cs = (ArtifactTocModel.ContainedSet) i.next();
				atw.printContainedSet(cs);
			}
			writer.print("</atoc>"); //$NON-NLS-1$
			writer.flush();
			lockedFile.setLength(lockedFile.getFilePointer());
			FileUtil.fdSync(lockedFile.getFD());
			// The stream is closed only on success; the locked file itself is always closed by the
			// finally block.
			os.close();
			
			
			trace.exiting();
		} finally {
			lockedFile.close();
		}
	}

	/**
	 * Writes the full TOC with single-quoted attributes, including the root etag. It always
	 * digests the output with the first preferred algorithm.
	 */
	public static void writeTocFile_version2(ArtifactTableOfContents.Parameters params, AdvisoryLockedFile lockedFile, ArtifactTableOfContents.TocUpdate tocUpdate, IProgressMonitor monitor) throws IOException
	{
		trace.entering(lockedFile.getLocation());
		
		try {
			lockedFile.seek(0);
			
			SimpleContentInfo digests = new SimpleContentInfo();
			String algorithm = ContentInfoComputation.getPreferredAlgorithms()[0];
			OutputStream os = new ContentInfoComputation.ComputeContentInfoOutputStream(
					Collections.singletonList(algorithm), digests, lockedFile.getOutputStream());

			PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))); //$NON-NLS-1$
			
			writer.println("<?xml version='1.0' encoding='UTF-8'?>"); //$NON-NLS-1$
			{
				writer.println(atocPI_Version2.toString());
			}
			
			ArtifactTocModel.Toc toc = tocUpdate.getTocHolder().getToc();
			
			writer.print("<atoc"); //$NON-NLS-1$
			if (toc.getETag() != null) {
				// Uses the single-quote form directly because no instance exists yet at this
				// point.
				printAttrSingleQuote(writer, "etag", toc.getETag()); //$NON-NLS-1$
			}
			writer.print(">"); //$NON-NLS-1$
			
			ArtifactTocWriter atw = new ArtifactTocWriter(true, params, writer);
			
			atw.printSummary(toc.getSummary());
			if (trace.traceEntering) trace.println(".. written toc summary count = {0}", Integer.toString(toc.getSummary().getCount())); //$NON-NLS-1$
			
			
			for (Iterator i = toc.getContents().iterator(); i.hasNext();) {
				ArtifactTocModel.ContainedSet cs = (ArtifactTocModel.ContainedSet) i.next();
				atw.printContainedSet(cs);
			}
			writer.print("</atoc>"); //$NON-NLS-1$
			writer.flush();
			lockedFile.setLength(lockedFile.getFilePointer());
			FileUtil.fdSync(lockedFile.getFD());
			os.close();
			// Called only after the stream is closed and the file synced, so the digests passed on
			// cover the complete saved file.
			tocUpdate.onSaved(digests, monitor);
			
			
			trace.exiting();
		} finally {
			lockedFile.close();
		}
	}
	
	/**
	 * Chooses the quote style for every attribute this instance prints; it is also handed to
	 * params for its extra artifact attributes.
	 */
	private final boolean singleQuote;
	private final PrintWriter writer;
	private final ArtifactTableOfContents.Parameters params;
	private ArtifactTocWriter(boolean singleQuote, ArtifactTableOfContents.Parameters params, PrintWriter writer) {
		this.singleQuote = singleQuote;
		this.params = params;
		this.writer = writer;
	}

	/**
	 * Prints the set's own attributes and summary, then its children in model order. Nested sets
	 * recurse, so the XML nesting mirrors the model depth. Children that are not a set, a
	 * reference or an artifact produce no output.
	 */
	private void printContainedSet(ArtifactTocModel.ContainedSet cs) {
		writer.println();
		writer.print("<cset"); //$NON-NLS-1$
		printAttr(cs.getAttrName(), cs.getAttrValue());
		if (cs.getETag() != null) {
			printAttr("etag", cs.getETag()); //$NON-NLS-1$
		}
		writer.print('>');
		
		printSummary(cs.getSummary());
		for (Iterator i = cs.getContained().iterator(); i.hasNext();) {
			Object contained = i.next();
			if (contained instanceof ArtifactTocModel.ContainedSet) {
				ArtifactTocModel.ContainedSet csContained = (ArtifactTocModel.ContainedSet) contained;
				printContainedSet(csContained);
			} else if (contained instanceof ArtifactTocModel.ContainedSetReference) {
				ArtifactTocModel.ContainedSetReference csrContained = (ArtifactTocModel.ContainedSetReference) contained;
				printContainedSetRef(csrContained);
			} else if (contained instanceof ArtifactTocModel.Artifact) {
				ArtifactTocModel.Artifact artifact = (ArtifactTocModel.Artifact) contained;
				printArtifact(artifact);
			}
		}
		writer.println();
		writer.print("</cset>"); //$NON-NLS-1$
	}

	/**
	 * A reference becomes a cset element with an href and no children, only its summary. Size and
	 * digest attributes are added only when digests are supported and the reference has content
	 * info.
	 */
	private void printContainedSetRef(ArtifactTocModel.ContainedSetReference csr) {
		writer.println();
		writer.print("<cset"); //$NON-NLS-1$
		printAttr(csr.getAttrName(), csr.getAttrValue());
		if (csr.getETag() != null) {
			printAttr("etag", csr.getETag()); //$NON-NLS-1$
		}
		printAttr("href", csr.getHREF()); //$NON-NLS-1$
		if (params.supportDigests() && csr.getContentInfo() != null) {
			StringBuffer sb = new StringBuffer();
			IContentInfo contentInfo = csr.getContentInfo();
			long downloadSize = contentInfo.getSizeInfo().getDownloadSize();
			// Long.MIN_VALUE marks an unknown size
			if (downloadSize != Long.MIN_VALUE) {
				sb.append(" size='").append(downloadSize).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			com.ibm.cic.common.downloads.ContentInfoUtil.appendMessageDigestsXML(sb, csr.getContentInfo());
			writer.print(sb);
		}
		writer.print('>');
		
		printSummary(csr.getSummary());
		
		writer.println();
		writer.print("</cset>"); //$NON-NLS-1$
	}
	
	/**
	 * Writes nothing when params disables summaries. Count is always written; totalSize only when
	 * positive, so a zero or negative total is omitted. One digs element follows for each
	 * available digest algorithm, with its count.
	 */
	private void printSummary(IReadArtifactRepo.ISummary summary)
	{
		
		if (params.useSummary()) {
			writer.println();
			writer.print("<summary"); //$NON-NLS-1$

			writer.print(' ');
			printAttr("count", Integer.toString(summary.getCount())); //$NON-NLS-1$
			if (summary.getTotalSize() > 0) {
				printAttr("totalSize", Long.toString(summary.getTotalSize())); //$NON-NLS-1$
			}

			List digests = summary.getAvailableDigests();
			writer.print('>');
			for (int i = 0; i < digests.size(); i++) {
				String digest = (String) digests.get(i);
				printDigestSummary(digest, summary.getAvailableDigestsCount(digest));
			}
			writer.println();
			writer.print("</summary>"); //$NON-NLS-1$
		}
		
	}
	private void printDigestSummary(String algorithm, int count)
	{
		writer.println();
		writer.print("<digs"); //$NON-NLS-1$
		
		// The algorithm name is upper-cased, as in the per-artifact dig elements.
		printAttr("da", algorithm.toUpperCase()); //$NON-NLS-1$
		printAttr("count", Integer.toString(count)); //$NON-NLS-1$
		
		writer.print("/>"); //$NON-NLS-1$
	}
	
	/**
	 * The ex attribute is written only when the compatibility option is off, and sz is left out
	 * when the size is Long.MIN_VALUE. With no digests, the element closes itself, and the extra
	 * content is written just before the closing slash. Otherwise each digest becomes a dig child,
	 * followed by the extra content and the end tag.
	 */
	private void printArtifact(ArtifactTocModel.Artifact artifact) {
		writer.println();
		writer.print("<af"); //$NON-NLS-1$
		
		printAttr("id", artifact.getIdString()); //$NON-NLS-1$
		printAttr("v", artifact.getVersionString()); //$NON-NLS-1$
		printAttr("p", artifact.getPath().toString()); //$NON-NLS-1$
		if (! UserOptions.maintainAtocCompatibility() ) {
			printAttr("ex", Boolean.toString(artifact.isExploded())); //$NON-NLS-1$
		}
		params.printExtraArtifactAttr(writer, singleQuote, artifact);
		
		IContentInfo ci = artifact.getContentInfo(); 
		if (ci.getSizeInfo().getDownloadSize() != Long.MIN_VALUE) {
			printAttr("sz", Long.toString(ci.getSizeInfo().getDownloadSize())); //$NON-NLS-1$
		}
		if (ci.getAvailableDigestsCount() == 0) {
			params.printExtraArtifactContent(writer, artifact);
			writer.print("/>"); //$NON-NLS-1$
		} else {
			writer.print(">"); //$NON-NLS-1$
			for (Iterator i = ci.getDigests().iterator(); i.hasNext();) {
				DigestValue dv = (DigestValue) i.next();
				printDigest(dv.getAlgorithm().toUpperCase(), dv.getDigestAsString());				
			}
			writer.println();
			params.printExtraArtifactContent(writer, artifact);
			writer.print("</af>"); //$NON-NLS-1$
		}
	}

	private void printDigest(String algorithm, String value) {
		writer.println();
		writer.print("<dig"); //$NON-NLS-1$
		printAttr("da", algorithm); //$NON-NLS-1$
		printAttr("dv", value); //$NON-NLS-1$
		writer.println("/>"); //$NON-NLS-1$
	}
	
	private void printAttr(String name, String value)
	{
		printAttr(writer, this.singleQuote, name, value);
	}
	
	/**
	 * Package-visible so code outside this class can follow the same quote style.
	 */
	static void printAttr(PrintWriter writer, boolean singleQuote, String name, String value) {
		if (singleQuote) {
			printAttrSingleQuote(writer, name, value);
		} else {
			printAttr(writer, name, value);
		}
	}
	
	/**
	 * Example: name v, value 1.0 prints ` v="1.0" ` with a space on each side, which separates
	 * consecutive attributes.
	 */
	private static void printAttr(PrintWriter writer, String name, String value)
	{
		writer.print(' ');
		writer.print(name);
		writer.print("=\""); //$NON-NLS-1$
		writer.print(value);
		writer.print("\" "); //$NON-NLS-1$
	}

	private static void printAttrSingleQuote(PrintWriter writer, String name, String value)
	{
		writer.print(' ');
		writer.print(name);
		writer.print("='"); //$NON-NLS-1$
		writer.print(value);
		writer.print("' "); //$NON-NLS-1$
	}
}
