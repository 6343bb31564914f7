/*
 * Stand-in for the licensing library's interface com.ibm.cic.licensing.common.core.ILicenseCheckProvider, which
 * no registry serves.
 */
package com.ibm.cic.licensing.common.core;

import com.ibm.cic.licensing.common.util.LicenseStatus;
import com.ibm.cic.licensing.common.util.ProductInformation;

/**
 * Asks a licence manager for the licence status of a product.
 */
public interface ILicenseCheckProvider {

	/**
	 * Returns the licence status of a product.
	 * 
	 * @param product
	 *            the product and its licence ids
	 * @param licenseLocation
	 *            where the licence manager looks for licences, or null
	 * @return the status, never null
	 */
	LicenseStatus checkStatus(ProductInformation product, String licenseLocation);
}
