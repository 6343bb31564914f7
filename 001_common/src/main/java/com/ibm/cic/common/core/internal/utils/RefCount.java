/*
 * Pairs an object with a use count that starts at one. Callers raise the count for each extra user
 * and lower it on each release, and isZeroRefCount reports when the last user is gone.
 */
package com.ibm.cic.common.core.internal.utils;

/**
 * An object with the count of its users; a new instance has one user. Not synchronized.
 */
public class RefCount {

	private final Object object;

	private int refCount = 1;

	public RefCount(Object object) {
		this.object = object;
	}

	public void incrRefCount() {
		refCount++;
	}

	public void decrRefCount() {
		// No lower bound is kept, so decrements must match the increments plus the initial one.
		refCount--;
	}

	public boolean isZeroRefCount() {
		return refCount == 0;
	}

	public int getRefCount() {
		return refCount;
	}

	public Object getObject() {
		return object;
	}

	public String toString() {
		return object + " (" + refCount + ')'; //$NON-NLS-1$
	}
}
