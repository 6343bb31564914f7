package com.ibm.cic.common.core.cms;

import com.ibm.cic.common.core.model.IIdentity;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * A source of information about where shareable entities can be found and
 * which containers hold them. Providers are contributed on the
 * <code>componentMapProviders</code> extension point (attribute
 * <code>class</code>) or added to the {@link ComponentMapService}; the service
 * asks them in the order of their {@link ComponentMapProviderPriority}.
 * 
 * @see ComponentMapService
 */
public interface ComponentMapProvider {

	/**
	 * @return the priority of this provider; <code>null</code> counts as
	 *         {@link ComponentMapProviderPriority#NONE}
	 */
	ComponentMapProviderPriority getPriority();

	/**
	 * Finds the shareable entities with the given id whose version is within
	 * the given tolerance.
	 * 
	 * @param id the shareable entity id
	 * @param tol the tolerated versions
	 * @param monitor the progress monitor
	 * @return the entities found, or <code>null</code>
	 */
	ComponentMapData[] findShareableEntities(IIdentity id, VersionRange tol, IProgressMonitor monitor);

	/**
	 * Finds the containers holding a shareable entity with the given id whose
	 * version is within the given tolerance.
	 * 
	 * @param compId the shareable entity id
	 * @param compTol the tolerated versions
	 * @param monitor the progress monitor
	 * @return the containers found, or <code>null</code>
	 */
	ComponentMapData[] findShareableEntityContainers(IIdentity compId, VersionRange compTol, IProgressMonitor monitor);

	/**
	 * Finds the containers holding the given version of a shareable entity.
	 * 
	 * @param compId the shareable entity id
	 * @param compVer the version
	 * @param monitor the progress monitor
	 * @return the containers found, or <code>null</code>
	 */
	ComponentMapData[] findShareableEntityContainers(IIdentity compId, Version compVer, IProgressMonitor monitor);
}
