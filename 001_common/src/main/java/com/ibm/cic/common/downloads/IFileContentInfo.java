package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.repository.ICicLocation;

/**
 * The content info of a file at a location.
 */
public interface IFileContentInfo extends IContentInfo {

	/**
	 * @return the location of the file
	 */
	public ICicLocation getFileLocation();

	/**
	 * @return the location of the file, as it is named
	 */
	public ICicLocation getFileName();
}
