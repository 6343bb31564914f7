/*
 * Keeps a static, ordered list of registered hooks and lets them put a wrapper around a download
 * stream as it is opened, with or without a byte range.
 */
package com.ibm.cic.common.core.internal.downloads;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Hooks that may wrap the streams opened for downloads; the first hook returning a wrapper wins.
 */
public class DownloadHooks {

	/**
	 * Hooks are consulted in the order they were added; the same hook may be added twice, and
	 * removal drops only its first occurrence.
	 */
	private static ArrayList hooks = new ArrayList();

	public static void addDownloadHook(IDownloadHook hook) {
		hooks.add(hook);
	}

	public static void removeDownloadHook(IDownloadHook hook) {
		hooks.remove(hook);
	}

	public static InputStream openedStreamAtRange(InputStream is, DownloadHandlerRequest.OpenStreamForRangeRequest request, ByteRange requestedRange, ByteRange servedRange, long actualSize) {

		for (Iterator iterator = hooks.iterator(); iterator.hasNext();) {
			IDownloadHook hook = (IDownloadHook)iterator.next();
			IStreamWrapper wrapper = hook.openedStreamAtRange(request, requestedRange, servedRange, actualSize);
			// A null wrapper passes to the next hook; with no hooks, or none accepting, the stream
			// is returned unchanged.
			if (wrapper != null) {
				return wrapper.wrap(is);
			}
		}
		return is;
	}

	public static InputStream openedStream(InputStream is, DownloadHandlerRequest.OpenStreamRequest request) {

		for (Iterator iterator = hooks.iterator(); iterator.hasNext();) {
			IDownloadHook hook = (IDownloadHook)iterator.next();
			IStreamWrapper wrapper = hook.openedStream(request);
			if (wrapper != null) {
				return wrapper.wrap(is);
			}
		}
		return is;
	}

	public static interface IStreamWrapper {
		public InputStream wrap(InputStream is);
	}

	public static interface IDownloadHook {

		/**
		 * Receives both the range asked for and the range actually served, plus the total size as
		 * the caller passes it.
		 */
		IStreamWrapper openedStreamAtRange(DownloadHandlerRequest.OpenStreamForRangeRequest request, ByteRange requestedRange, ByteRange servedRange, long actualSize);

		IStreamWrapper openedStream(DownloadHandlerRequest.OpenStreamRequest request);
	}

}
