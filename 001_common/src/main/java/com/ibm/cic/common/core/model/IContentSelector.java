/*
 * Describes a selector inside a shareable entity: its identity, the entity that owns it, display
 * information, the selectors selected along with it and the entities it requires. It also carries
 * three flags: private, restricted and internal. The collections are returned live, so callers add
 * and remove entries directly instead of through setters. Code that holds one of these sets sees
 * later changes to it.
 */
package com.ibm.cic.common.core.model;

import java.util.Set;

/**
 * A selector of a shareable entity. Selecting it selects the entity's installable units and
 * included entities whose expressions name it, its internal selections and its required
 * shareable entities.
 */
public interface IContentSelector extends ISelectionExpressionManipulator, IBuilderDataOwner {

	public IIdentity getIdentity();

	public void setIdentity(IIdentity id);

	public IShareableEntity getShareableEntity();

	public void setShareableEntity(IShareableEntity shareableEntity);

	public Information getInformation();

	public void setInformation(Information information);

	/**
	 * @return the live Set of {@link IContentSelector}s selected together with this one
	 */
	public Set getInternalSelections();

	/**
	 * @return the live Set of {@link IRequiredShareableEntity}s
	 */
	public Set getRequiredShareableEntities();

	/**
	 * A private selector can only be selected from inside its entity.
	 */
	public boolean isPrivate();

	public void setKeepPrivate(boolean isPrivate);

	/**
	 * The restricted and internal flags are separate from the private one, and each has its own
	 * setter.
	 */
	public boolean isRestricted();

	public void setRestricted(boolean value);

	public boolean isInternal();

	public void setInternal(boolean value);
}
