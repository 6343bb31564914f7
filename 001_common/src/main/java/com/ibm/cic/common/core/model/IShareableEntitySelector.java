/*
 * Selectors link to each other here; CICParser makes these links only when the root unit ends.
 */
package com.ibm.cic.common.core.model;

/**
 * The selector of a shareable entity, which can select other selectors of the same entity.
 */
public interface IShareableEntitySelector extends IContentSelector {

	public void addInternalSelection(IShareableEntitySelector selection);
}
