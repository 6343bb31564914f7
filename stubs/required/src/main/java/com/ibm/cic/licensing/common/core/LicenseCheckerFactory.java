/*
 * Stand-in for the licensing library's class com.ibm.cic.licensing.common.core.LicenseCheckerFactory, which no
 * registry serves. It stands for a licence server that holds no licence: the checker it gives refuses every product.
 */
package com.ibm.cic.licensing.common.core;

import com.ibm.cic.licensing.common.util.LicenseStatus;
import com.ibm.cic.licensing.common.util.ProductInformation;

/**
 * Gives the licence checker of a licence manager type.
 */
public class LicenseCheckerFactory {

	private static final ILicenseCheckProvider NO_LICENSE = new ILicenseCheckProvider() {
		@Override
		public LicenseStatus checkStatus(ProductInformation product, String licenseLocation) {
			return new LicenseStatus(product);
		}
	};

	private LicenseCheckerFactory() {
	}

	/**
	 * Returns the licence checker of a licence manager type. Whatever the type, the checker finds no licence.
	 * 
	 * @param licenseType
	 *            the licence manager type, for example "LUM"
	 * @return a checker whose every status is "no licence found"
	 */
	public static ILicenseCheckProvider getLicenseChecker(String licenseType) {
		return NO_LICENSE;
	}
}
