/*
 * Carries metadata about a download, namely its content info and its last-modified time. A new
 * instance starts with empty content info and an unknown time.
 */
package com.ibm.cic.common.downloads;

public class DownloadProperties {
	private IContentInfo contentInfo;

	/**
	 * Last modification time. Zero indicates unknown. (See UNKNOWN_LAST_MODIFIED.)
	 */
	private long lastModified;

	/**
	 * A single instance shared by every caller that uses this constant.
	 */
	public static final DownloadProperties EMPTY_DOWNLOAD_PROPERTIES = new DownloadProperties();

	public static final long UNKNOWN_LAST_MODIFIED = 0;

	public DownloadProperties() {
		this.contentInfo = ContentInfo.EMPTY_CONTENT_INFO;
		this.lastModified = UNKNOWN_LAST_MODIFIED;
	}
	
	public IContentInfo getContentInfo() {
		return contentInfo;
	}
	
	public void setContentInfo(IContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * Produces "lastModified=<millis or 0>;" followed by the content info's own toString.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("lastModified="); //$NON-NLS-1$
		sb.append(lastModified);
		sb.append(";"); //$NON-NLS-1$
		sb.append(contentInfo);
		return sb.toString();
	}
}
