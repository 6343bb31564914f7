/*
 * Stand-in for the licensing library's class com.ibm.cic.licensing.common.util.ProductInformation, which no
 * registry serves.
 */
package com.ibm.cic.licensing.common.util;

import org.osgi.framework.Version;

/**
 * The product whose licence is asked for, with its licence manager ids.
 */
public class ProductInformation {

	private String productId;
	private Version productVersion;
	private String productName;
	private String lumProductId;
	private String lumVersionId;
	private String flexFeatureId;
	private String flexVersionId;

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProductVersion(Version productVersion) {
		this.productVersion = productVersion;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setLumProductId(String lumProductId) {
		this.lumProductId = lumProductId;
	}

	public void setLumVersionId(String lumVersionId) {
		this.lumVersionId = lumVersionId;
	}

	public void setFlexFeatureId(String flexFeatureId) {
		this.flexFeatureId = flexFeatureId;
	}

	public void setFlexVersionId(String flexVersionId) {
		this.flexVersionId = flexVersionId;
	}
}
