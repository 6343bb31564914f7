/*
 * Refers to its selector in two steps: the selector id is set from metadata, and setSelector fills
 * in the selector object once the offering is resolved. Code must not rely on getSelector before
 * resolution.
 */
package com.ibm.cic.common.core.model;

/**
 * A feature of an offering: a user choice that selects one selector of the offering's assembly.
 */
public interface IFeature extends IFeatureBase {

	public IIdentity getIdentity();

	public void setIdentity(IIdentity id);

	/**
	 * @return the id of the assembly selector this feature selects
	 */
	public IIdentity getSelectorIdentity();

	public void setSelectorIdentity(IIdentity selectorId);

	/**
	 * @return the selector once the offering is resolved, otherwise null
	 */
	public IContentSelector getSelector();

	public void setSelector(IContentSelector selector);
}
