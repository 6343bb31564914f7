/*
 * Contract for a download destination that has a length, can be deleted, and offers separate
 * continuation and overwrite output streams.
 */
package com.ibm.cic.common.downloads;

import java.io.IOException;
import java.io.OutputStream;

public interface IDownloadSink {

	public String toString();

	public long getLength();

	public void delete() throws IOException;

	public OutputStream openContinuationStream() throws IOException;

	public OutputStream openOverwriteStream() throws IOException;

}
