package com.ibm.cic.common.core.model.adapterdata;

public interface IXMLConstants {
	/**
	 * (Element <code>&lt;mkdir&gt;</code>) The element that creates a directory.
	 */
	public static final String MKDIR_ELEMENT_NAME = "mkdir";
	/**
	 * Attribute of the mkdir element that holds the directory.
	 */
	public static final String MKDIR_DIR_NAME = "dir";

	public static final String SIZEINFO_ELEMENT_NAME = "sizeInfo";
	/**
	 * Attribute of sizeInfo that holds the size as a decimal long.
	 */
	public static final String SIZEINFO_INSTALL_SIZE = "installSize";
}
