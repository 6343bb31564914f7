/*
 * Exception for a requested byte range lying outside the resource's known size; both constructors
 * hand the size and cause to the superclass.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.downloads.DownloadRangeNotSatisfiableException;

public class DownloadByteRangeOutOfBoundsException extends DownloadRangeNotSatisfiableException {

	public DownloadByteRangeOutOfBoundsException(long actualSize, Exception causedBy) {
		super(actualSize, causedBy);
	}

	public DownloadByteRangeOutOfBoundsException(String msg, long actualSize, Exception causedBy) {
		super(msg, actualSize, causedBy);
	}
	
}
