/*
 * Wraps one extension element and creates its provider lazily, keeping the result for later calls.
 */
package com.ibm.cic.common.core.cms.internal;

import com.ibm.cic.common.core.cms.ComponentMapProvider;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A "stub" for one contribution on the <code>componentMapProviders</code>
 * extension point: the provider class (attribute <code>class</code>) is only
 * loaded and instantiated by {@link #getProvider()}.
 */
public class ComponentMapDescriptor {

	private static final Logger log = Logger.getLogger(ComponentMapDescriptor.class, ComIbmCicCommonCorePlugin.getDefault());

	private static final String CLASS_ATTR = "class"; //$NON-NLS-1$

	private final IConfigurationElement element;

	private ComponentMapProvider provider;

	public ComponentMapDescriptor(IConfigurationElement element) {
		this.element = element;
	}

	/**
	 * Creates the contributed provider the first time it is asked for.
	 * 
	 * @return the provider, or <code>null</code> if it cannot be created or is
	 *         not a {@link ComponentMapProvider}
	 */
	public ComponentMapProvider getProvider() {
		// Only a successful creation is kept. After a failure, provider stays null, so each later
		// call tries to create the class again and logs again.
		if (provider == null) {
			try {
				Object o = element.createExecutableExtension(CLASS_ATTR);
				if (o instanceof ComponentMapProvider) {
					provider = (ComponentMapProvider) o;
				} else {
					// An object of the wrong type is logged with the contributor's name and its
					// class name, then dropped.
					log.error(element.getContributor().getName() + ": " + o.getClass().getName() //$NON-NLS-1$
							+ " is not a " + ComponentMapProvider.class.getName()); //$NON-NLS-1$
				}
			} catch (CoreException e) {
				// A creation failure is logged with its exception, and null is returned.
				log.error(e.toString(), e);
			}
		}
		return provider;
	}
}
