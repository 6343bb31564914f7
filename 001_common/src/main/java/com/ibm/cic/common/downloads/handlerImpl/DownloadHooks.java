/*
 * Lets registered hooks wrap each input stream a download handler opens. For both plain and ranged
 * opens, hooks are asked in the order they were added, and the first one that returns a non-null
 * wrapper wraps the stream; later hooks are not asked. With no hooks, or only null answers, the
 * stream comes back unchanged.
 */
package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.downloads.ByteRange;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadHooks {
	public static interface IStreamWrapper {
		public InputStream wrap(InputStream is);
	}

	public static interface IDownloadHook {
		public IStreamWrapper openedStreamAtRange(DownloadHandlerRequest.OpenStreamForRangeRequest streamRequest, ByteRange requestedRange,
				ByteRange servedRange, long actualSize);

		public IStreamWrapper openedStream(DownloadHandlerRequest.OpenStreamRequest request);
	}

	/**
	 * Static, so a hook stays in effect for all downloads until it is removed.
	 */
	private static ArrayList hooks = new ArrayList();

	public static void addDownloadHook(IDownloadHook hook) {
		hooks.add(hook);
	}

	public static void removeDownloadHook(IDownloadHook hook) {
		hooks.remove(hook);
	}

	public static InputStream openedStreamAtRange(InputStream is, DownloadHandlerRequest.OpenStreamForRangeRequest request,
			ByteRange requestedRange, ByteRange servedRange, long actualSize) {
		for (Iterator iterator = hooks.iterator(); iterator.hasNext();) {
			IDownloadHook hook = (IDownloadHook) iterator.next();
			IStreamWrapper wrapper = hook.openedStreamAtRange(request, requestedRange, servedRange, actualSize);
			// Returning here means only one wrapper ever applies; hooks never chain.
			if (wrapper != null)
				return wrapper.wrap(is);
		}
		return is;
	}

	public static InputStream openedStream(InputStream is, DownloadHandlerRequest.OpenStreamRequest request) {
		for (Iterator iterator = hooks.iterator(); iterator.hasNext();) {
			IDownloadHook hook = (IDownloadHook) iterator.next();
			IStreamWrapper wrapper = hook.openedStream(request);
			if (wrapper != null)
				return wrapper.wrap(is);
		}
		return is;
	}
}
