package com.ibm.cic.common.downloads;

/**
 * A POJO for download and install sizes
 */
public class SizeInfo {
	/**
	 * Value for undefined size
	 */
	public static final long UNDEFINED = Long.MIN_VALUE;

	private long downloadSize;
	private long installSize;

	/**
	 * Create new unknown sizes
	 */
	public SizeInfo() {
		this(UNDEFINED, UNDEFINED);
	}

	/**
	 * Like a copy constructor
	 * 
	 * @param rhs
	 */
	public SizeInfo(SizeInfo rhs) {
		// Goes through the getters rather than the fields, so a subclass override of the getters
		// decides what is copied.
		this(rhs.getDownloadSize(), rhs.getInstallSize());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof SizeInfo) {
			SizeInfo rhs = (SizeInfo) obj;
			if (downloadSize == rhs.downloadSize && installSize == rhs.installSize) {
				return true;
			}
			return false;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Equal objects have equal fields and therefore equal hashes. The long result is truncated
		// to int, e.g. download 2 and install 3 give 37.
		return (int) (downloadSize * 17 + installSize);
	}

	public SizeInfo(long downloadSize, long installSize) {
		setDownloadSize(downloadSize);
		setInstallSize(installSize);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new StringBuilder().append("downloadSize=").append(toString(downloadSize)).append(", installSize=")
				.append(toString(installSize)).toString();
	}

	/**
	 * @return download size
	 */
	public long getDownloadSize() {
		return downloadSize;
	}

	/**
	 * @param downloadSize
	 */
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	/**
	 * @return install size
	 */
	public long getInstallSize() {
		return installSize;
	}

	/**
	 * @param installSize
	 */
	public void setInstallSize(long installSize) {
		this.installSize = installSize;
	}

	/**
	 * @param downloadSize
	 * @param installSize
	 */
	public void setSizes(long downloadSize, long installSize) {
		setDownloadSize(downloadSize);
		setInstallSize(installSize);
	}

	/**
	 * @param that
	 */
	public void setSizes(SizeInfo that) {
		setDownloadSize(that.getDownloadSize());
		setInstallSize(that.getInstallSize());
	}

	/**
	 * @param that
	 */
	public void add(SizeInfo that) {
		addDownloadSize(that.downloadSize);
		addInstallSize(that.installSize);
	}

	/**
	 * @param size
	 */
	public void addDownloadSize(long size) {
		setDownloadSize(add(downloadSize, size));
	}

	/**
	 * @param size
	 */
	public void addInstallSize(long size) {
		setInstallSize(add(installSize, size));
	}

	/**
	 * @param size
	 */
	public void subtractInstallSize(long size) {
		setInstallSize(subtract(installSize, size));
	}

	/**
	 * @param x one size
	 * @param y other size
	 * @return total
	 */
	protected static long add(long x, long y) {
		// UNDEFINED acts as an identity: undefined plus 5 gives 5, and two undefined values stay
		// undefined. Only two defined values are summed, with no overflow check.
		return (x == UNDEFINED) ? y : (y == UNDEFINED) ? x : (x + y);
	}

	/**
	 * @param x one size
	 * @param y other size
	 * @return difference
	 */
	protected static long subtract(long x, long y) {
		// An undefined minuend is treated as zero, so undefined minus 5 gives -5, while
		// subtracting an undefined value leaves x unchanged.
		return (x == UNDEFINED) ? -y : (y == UNDEFINED) ? x : (x - y);
	}

	protected static String toString(long x) {
		return (x == UNDEFINED) ? "undefined" : Long.toString(x);
	}
}
