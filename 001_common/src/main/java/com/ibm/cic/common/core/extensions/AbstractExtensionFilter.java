/*
 * Gives extension filters a default that excludes no extension and no configuration element, so a
 * subclass overrides only the check it needs.
 */
package com.ibm.cic.common.core.extensions;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

/**
 * Base of extension filters: excludes nothing; subclasses override what they filter.
 */
public abstract class AbstractExtensionFilter implements IExtensionFilter {

	public boolean exclude(IExtension extension) {
		return false;
	}

	public boolean exclude(IConfigurationElement elementToProcess) {
		return false;
	}
}
