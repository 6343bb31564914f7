package com.ibm.cic.common.core.internal.licensemanager;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.repository.IRepository;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public interface ILicenseManager {

	/**
	 * Register the new repository within license manager
	 *
	 * @param repository repository to be registered
	 */
	public void registerRepository(IRepository repository);

	/**
	 * Counterpart of registerRepository.
	 */
	public void unregisterRepository(IRepository repository);

	/**
	 * Returns the licenses known for the given offering.
	 */
	public List findLicensesByComponent(IOffering offering);

	/**
	 * Apply license. user must provide valid license for the offering
	 *
	 * @return status 
	 */
	public Status applyLicense(IOffering offeringId, ILicense license, Map licenseOptions);

	/**
	 * Revoke existing license
	 *
	 * @return status
	 */
	public Status revokeLicense(IOffering offeringId, ILicense license);
}
