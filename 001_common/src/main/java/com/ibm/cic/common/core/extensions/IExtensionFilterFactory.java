package com.ibm.cic.common.core.extensions;

/**
 * Factory for creating a filter class.
 */
public interface IExtensionFilterFactory {

	/**
	 * Returns an IExtensionFilter.
	 * 
	 * @return extension filter
	 */
	public IExtensionFilter getExtensionFilter();

}
