/*
 * Gives list actions a typed view of their context entry.
 */
package com.ibm.cic.common.core.console.actions;

/**
 * An action working on the list entry it was chosen through.
 * 
 * @param <T>
 *            the type of the list entry
 */
public abstract class AConActionEntry<T> extends AConActionList {

	protected AConActionEntry() {
		super();
	}

	/**
	 * @return the entry the action was chosen through
	 */
	@SuppressWarnings("unchecked")
	protected T getEntry() {
		// The cast is unchecked, so a wrong entry type fails only where the caller uses the
		// result.
		return (T) getContextEntry();
	}
}
