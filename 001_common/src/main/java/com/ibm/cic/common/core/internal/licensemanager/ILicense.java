package com.ibm.cic.common.core.internal.licensemanager;

/**
 * A license that a license manager applies to an offering or revokes from it.
 */
public interface ILicense {
}
