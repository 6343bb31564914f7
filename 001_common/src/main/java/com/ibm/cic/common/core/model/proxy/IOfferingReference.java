/*
 * Adds to an offering reference a recommended flag that can be read and overwritten.
 */
package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.model.IOffering;

/**
 * An offering known from a repository digest.
 */
public interface IOfferingReference extends IOffering, IOfferingOrFixReference {

	public boolean isRecommended();

	public void setRecommended(boolean recommended);
}
