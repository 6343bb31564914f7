package com.ibm.cic.common.downloads;

/**
 * Values that downloads look up by key, such as the download UI and the cancel monitor.
 */
public interface IDownloadContext {

	/**
	 * @param key
	 * @return the value, or null if none
	 */
	public Object get(Object key);

	/**
	 * @param key
	 * @param value
	 * @return the previous value, or null if none
	 */
	public Object put(Object key, Object value);

	/**
	 * @param key
	 * @return whether a value is set for the key
	 */
	public boolean containsKey(Object key);

	/**
	 * @param key
	 */
	public void remove(Object key);
}
