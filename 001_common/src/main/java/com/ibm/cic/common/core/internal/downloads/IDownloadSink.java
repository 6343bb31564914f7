package com.ibm.cic.common.core.internal.downloads;

import java.io.IOException;
import java.io.OutputStream;

public interface IDownloadSink {
	
	public String toString();
	
	/**
	 * Get the length of this entire object (not the disk file).
	 */
	public long getLength();
	
	/**
	 * Destroy the underlying object.
	 */
	public void delete() throws IOException;
	
	/**
	 * Open an output stream that continues writing at the end.
	 * 
	 * @return
	 * @throws IOException
	 */
	public OutputStream openContinuationStream() throws IOException;
	
	/**
	 * Open an output stream that overwrites (ie. starts at the beginning).
	 * 
	 * @return
	 * @throws IOException
	 */
	public OutputStream openOverwriteStream() throws IOException;

}
