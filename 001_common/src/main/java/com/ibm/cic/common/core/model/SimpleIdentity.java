/*
 * CICParser wraps every id attribute it reads in one of these, so lookups such as its selector
 * search compare ids by value.
 */
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.Assert;

/**
 * The plain implementation of {@link IIdentity}: an id string compared by value.
 */
public class SimpleIdentity implements IIdentity {

	private final String id;

	/**
	 * @param id the id, must not be null
	 */
	public SimpleIdentity(String id) {
		// Assert.isNotNull throws at once on null, so equals and hashCode never meet a null id.
		Assert.isNotNull(id);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Equal to any identity with the same id string.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any IIdentity implementation with the same getId string counts as equal, not only
		// SimpleIdentity.
		if (obj instanceof IIdentity)
			return id.equals(((IIdentity) obj).getId());
		return false;
	}

	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * Returns the id, so an identity prints as its id.
	 */
	public String toString() {
		return id;
	}
}
