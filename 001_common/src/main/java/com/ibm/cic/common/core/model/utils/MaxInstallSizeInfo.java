/*
 * Adds a third running total, maxSize, to the inherited download and install sizes, and sets,
 * copies and adds it alongside them. The no-argument constructor starts all three at
 * Long.MIN_VALUE; the copy constructors take maxSize from the source's maximum or, for a plain
 * SizeInfo, from its install size.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.downloads.SizeInfo;

/**
 * install sizes, plus a max size
 *
 */
public class MaxInstallSizeInfo extends SizeInfo{

    private long maxSize;

    public MaxInstallSizeInfo() {
        this(Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE);
    }
    public MaxInstallSizeInfo(SizeInfo sizeInfo) {
        // A plain SizeInfo has no maximum, so its install size is used as the starting maxSize.
        this(sizeInfo.getDownloadSize(), sizeInfo.getInstallSize(), sizeInfo.getInstallSize());
    }
    public MaxInstallSizeInfo(MaxInstallSizeInfo maxSizeInfo) {
        this(maxSizeInfo.getDownloadSize(), maxSizeInfo.getInstallSize(), maxSizeInfo.getMaxSize());
    }
    public MaxInstallSizeInfo(long downloadSize, long installSize, long maxSize) {
        super(downloadSize, installSize);
        this.maxSize = maxSize;
    }

    public String toString() {
        return super.toString() + ", maxSize=" + toString(maxSize);
    }

    public void setSizes(long downloadSize, long installSize, long maxSize) {
        super.setSizes(downloadSize, installSize);
        this.maxSize = maxSize;
    }

    public void setSizes(MaxInstallSizeInfo that) {
        super.setSizes(that);
        this.maxSize = that.getMaxSize();
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public void add(MaxInstallSizeInfo that) {
        super.add(that);
        addMaxSize(that.getMaxSize());
    }

    /**
     * With no maximum to read, the other object's install size is what gets added to maxSize.
     */
    public void add(SizeInfo that) {
        super.add(that);
        addMaxSize(that.getInstallSize());
    }

    public void addMaxSize(long maximumSize) {
        // Goes through the inherited two-argument add helper, so maxSize is combined by the same
        // rule as the other two totals.
        this.maxSize = add(maxSize, maximumSize);
    }

}
