/*
 * Keeps arbitrary key-value pairs for one download in a HashMap, with every access synchronized on
 * the context itself.
 */
package com.ibm.cic.common.downloads;

import java.util.HashMap;
import java.util.Map;

/**
 * A download context holding its values in a map. Each operation locks the context, and callers
 * may lock it themselves to combine several operations.
 */
public class DownloadContext implements IDownloadContext {

	private final Map<Object, Object> values = new HashMap<Object, Object>();

	public DownloadContext() {
	}

	public synchronized Object get(Object key) {
		return values.get(key);
	}

	public synchronized Object put(Object key, Object value) {
		// Returns the previous value; since null keys and values are allowed, a null result does
		// not prove the key was absent, which containsKey tells.
		return values.put(key, value);
	}

	public synchronized boolean containsKey(Object key) {
		return values.containsKey(key);
	}

	public synchronized void remove(Object key) {
		values.remove(key);
	}

	public synchronized String toString() {
		return "DownloadContext" + values; //$NON-NLS-1$
	}
}
