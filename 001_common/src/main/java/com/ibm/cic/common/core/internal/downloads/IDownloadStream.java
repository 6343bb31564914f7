package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.ByteRange;
import java.io.InputStream;

/**
 * Represents a (continuous) input stream from the content at a connected from the server.
 * It returns the data at that location as well as explaining the range.
 */
public interface IDownloadStream {
	
	/**
	 * Get the range as originally requested.
	 */
	public ByteRange getRequestedRange();
	
	/**
	 * Get the range that the server actually served.
	 */
	public ByteRange getServedRange();
	
	/**
	 * Get the stream.
	 */
	public InputStream getInputStream();
}
