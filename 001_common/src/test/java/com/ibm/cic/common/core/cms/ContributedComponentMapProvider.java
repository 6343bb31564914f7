/*
 * A provider with no priority whose entity lookup returns one fixed version, held in
 * "contributed", when the range allows it, and whose container lookups return nothing.
 */
package com.ibm.cic.common.core.cms;

import com.ibm.cic.common.core.model.IIdentity;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * The provider the test bundle contributes on <code>componentMapProviders</code>: it knows one
 * version (1.0.0) of every entity, held in "contributed".
 */
public class ContributedComponentMapProvider implements ComponentMapProvider {

	/**
	 * Package-visible so that ComponentMapServiceTest can build the expected entries from it.
	 */
	static final Version VERSION = new Version(1, 0, 0);

	public ComponentMapProviderPriority getPriority() {
		// No priority is given; the service test expects this provider's answers after those of a
		// provider with priority 1.
		return null;
	}

	public ComponentMapData[] findShareableEntities(IIdentity id, VersionRange tol, IProgressMonitor monitor) {
		// Returns null, not an empty array, when the range excludes 1.0.0; for example, a range
		// starting at 2.0.0 gives null.
		return tol.isIncluded(VERSION) ? new ComponentMapData[] { new ComponentMapData(id, VERSION, "contributed") } : null; //$NON-NLS-1$
	}

	public ComponentMapData[] findShareableEntityContainers(IIdentity compId, VersionRange compTol, IProgressMonitor monitor) {
		return null;
	}

	public ComponentMapData[] findShareableEntityContainers(IIdentity compId, Version compVer, IProgressMonitor monitor) {
		return null;
	}
}
