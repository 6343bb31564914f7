/*
 * Holds state shared by the downloads of one session: a temp directory for files in progress, the
 * validation policy, a progress formatter, and a pool of ContentInfoComputation objects. Callers
 * borrow from the pool with getContentInfoComputer and give back with releaseContentInfoComputer.
 * The pool methods and close are synchronized, so threads can share one session's pool.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.artifactrepo.ValidationPolicy;
import com.ibm.cic.common.core.artifactrepo.impl.ContentInfoComputation;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.downloads.IDownloadSession;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;

public class DownloadSession implements IDownloadSession {
	
	private TempUtil.UniqueTempDir downloadInProgressDir;
	
	private final ArrayList cics = new ArrayList();
	
	private ValidationPolicy vp = ValidationPolicy.VP_SILENT;
	
	private IDownloadProgressMonitorFormatter progressFormatter = IDownloadProgressMonitorFormatter.DEFAULT_PROGRESS_FORMATTER;
	
	public void log(IStatus status) {
		log.debug(status);
	}
	
	/**
	 * Empties the pool and, if a temp directory was set, asks it to clean its empty directories.
	 */
	public synchronized void close() {
		cics.clear();
		if (downloadInProgressDir != null) {
			downloadInProgressDir.cleanEmptyDirsLogIOE();
		}
	}
	
	public TempUtil.UniqueTempDir getDownloadInProgressDir() {
		return downloadInProgressDir;
	}
	
	public void setDownloadInProgressDir(TempUtil.UniqueTempDir tempDir) {
		this.downloadInProgressDir = tempDir;
	}

	public ValidationPolicy getValidationPolicy() {
		return vp;
	}
	
	public void setValidationPolicy(ValidationPolicy value) {
		if (value == null)
			throw new NullPointerException();
		this.vp = value;
	}

	/**
	 * Hands out the most recently released instance; with an empty pool it builds a new one over a
	 * fresh 4096-byte array.
	 */
	public synchronized ContentInfoComputation getContentInfoComputer() {
		if (cics.isEmpty()) {
			return new ContentInfoComputation(new byte[4096]);
		}
		
		ContentInfoComputation cic = (ContentInfoComputation)cics.remove(cics.size() - 1);
		return cic;
	}

	/**
	 * Callers must release each instance once: the pool keeps duplicates, so a double release
	 * hands the same instance out twice.
	 */
	public synchronized void releaseContentInfoComputer(ContentInfoComputation cic) {
		if (cic == null)
			throw new NullPointerException();
		cics.add(cic);
	}
	
	public IDownloadProgressMonitorFormatter getProgressFormatter() {
		return progressFormatter;
	}

	public void setProgressFormatter(IDownloadProgressMonitorFormatter formatter) {
		this.progressFormatter = formatter;
	}
}
