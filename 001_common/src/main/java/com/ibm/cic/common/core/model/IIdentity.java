package com.ibm.cic.common.core.model;

/**
 * The identity of a model object. Identities are values: two identities with the same id are
 * equal and hash alike, and toString returns the id, so they serve as map keys.
 */
public interface IIdentity {

	/**
	 * Returns the id string of this identity.
	 * 
	 * @return the id, never null
	 */
	public String getId();
}
