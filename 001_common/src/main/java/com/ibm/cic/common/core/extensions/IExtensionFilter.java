package com.ibm.cic.common.core.extensions;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

/**
 * Allows removing an extension from being processed.
 */
public interface IExtensionFilter {

	/**
	 * @param extension
	 * @return {@code true} if the given extension should be excluded from
	 *         processing
	 */
	public boolean exclude(IExtension extension);

	/**
	 * @param elementToProcess
	 * @return {@code true} if the given configuration element should be
	 *         excluded from processing
	 */
	public boolean exclude(IConfigurationElement elementToProcess);

}
