package com.ibm.cic.common.downloads;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A download handler that can open a stream on a URL, so the content need not be stored in a file
 * first.
 */
public interface ICanOpenStream {

	/**
	 * @param request
	 * @param transferMonitor receives progress and tells about cancellation
	 * @param outContentInfo if not null, receives in its first element what the server told about
	 *            the content
	 * @return the stream; the caller closes it
	 * @throws FileNotFoundException if the URL does not exist
	 * @throws DownloadCanceledException
	 * @throws IOException
	 */
	public InputStream openStream(DownloadHandlerRequest.OpenStreamRequest request, ITransferMonitor transferMonitor,
			IContentInfo[] outContentInfo) throws FileNotFoundException, DownloadCanceledException, IOException;
}
