/*
 * A requirement belongs to its containing selector and names the required entity by id, together
 * with a version tolerance and the ids of its selectors to select. The selector id set is live,
 * and addSelectorId adds to it. A flag can also limit the required entity to installation
 * contexts.
 */
package com.ibm.cic.common.core.model;

import java.util.Set;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * A requirement of a selector on another shareable entity: its id, the versions allowed and the
 * selectors of it to select.
 */
public interface IRequiredShareableEntity extends IBuilderDataOwner {

	public IIdentity getShareableId();

	public VersionRange getTolerance();

	public void setTolerance(VersionRange tolerance);

	/**
	 * @return the live Set of selector {@link IIdentity}s
	 */
	public Set getSelectorIds();

	public void addSelectorId(IIdentity selectorId);

	/**
	 * @return true if the required entity must be an installation context
	 */
	public boolean requiresInstallationContext();

	public void setRequiresInstallationContext(boolean requiresInstallationContext);

	public IContentSelector getContainingSelector();
}
