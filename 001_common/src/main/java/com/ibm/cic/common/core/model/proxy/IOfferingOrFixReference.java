package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.RepositorySiteProperties;

/**
 * An offering or fix known from a repository digest. It answers from the digest until the full
 * model is needed, and then loads it.
 */
public interface IOfferingOrFixReference extends IOfferingOrFix {

	/**
	 * @return true once the full model has been loaded
	 */
	public boolean hasModelAttached();

	/**
	 * Records the digest data of this reference that the repository keeps in its site properties.
	 */
	public void addToSiteProperties(RepositorySiteProperties siteProperties);

	/**
	 * Removes what addToSiteProperties recorded.
	 */
	public void removeFromSiteProperties(RepositorySiteProperties siteProperties);
}
