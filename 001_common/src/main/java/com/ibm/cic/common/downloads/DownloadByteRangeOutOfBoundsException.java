/*
 * A more specific range-not-satisfiable download failure; both constructors pass every argument
 * unchanged to the superclass.
 */
package com.ibm.cic.common.downloads;

public class DownloadByteRangeOutOfBoundsException extends DownloadRangeNotSatisfiableException {

    public DownloadByteRangeOutOfBoundsException(long actualSize, Exception cause) {
        super(actualSize, cause);
    }

    public DownloadByteRangeOutOfBoundsException(String msg, long actualSize, Exception cause) {
        super(msg, actualSize, cause);
    }
}
