/*
 * Declares one operation that opens a download stream over a requested byte range and reports
 * content information through a caller-supplied array. An unsatisfiable range, I/O and URL errors,
 * and interruption surface as checked exceptions.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.DownloadRangeNotSatisfiableException;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.ITransferMonitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * The returned IDownloadStream exposes both the requested range and the range actually served, so
 * callers can compare them.
 */
public interface ICanOpenStreamAtRange {

	/**
	 * Open a stream at the specified range.
	 * 
	 * @param request
	 * @param transferPerformance
	 * @param outContentInfo outInputStreams contentInfo
	 */
	public abstract IDownloadStream openStreamAtRange(DownloadHandlerRequest.OpenStreamForRangeRequest request, ITransferMonitor transferPerformance, IContentInfo[] outContentInfo) 
		throws MalformedURLException, DownloadRangeNotSatisfiableException, DownloadException, IOException, InterruptedException, FileNotFoundException, UnknownHostException, URISyntaxException;

}
