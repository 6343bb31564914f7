/*
 * Adds selectors, visibility and child presizing to shareable items. CICParser creates selectors
 * while reading selector elements and resolves the internal selections among them once the whole
 * unit is read; assemblies and shareable units build on this type.
 */
package com.ibm.cic.common.core.model;

import java.util.Set;

/**
 * An assembly or a shareable unit: content with selectors that select parts of it.
 */
public interface IShareableEntity extends IShareableItem {

	/**
	 * Returns the selectors of this entity in the order they were added.
	 * 
	 * @return the live set of {@link IContentSelector}s, never null
	 */
	public Set getSelectors();

	/**
	 * Returns the selector with the given identity.
	 * 
	 * @param id the selector identity
	 * @param createIfAbsent create and add the selector when there is none
	 * @return the selector, or null if there is none and none was to be created
	 */
	public IContentSelector getSelector(IIdentity id, boolean createIfAbsent);

	/**
	 * Adds a selector and sets this entity as its owner.
	 * 
	 * @param selector the selector
	 */
	public void addSelector(IContentSelector selector);

	/**
	 * CICParser reads this from the visible attribute of an assembly or shareable unit and
	 * defaults it to true.
	 */
	public boolean isVisible();

	public void setVisible(boolean visible);

	/**
	 * Presizes the storage for the children.
	 * 
	 * @param count the expected number of children
	 */
	public void setChildrenCount(int count);
}
