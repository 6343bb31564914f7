/*
 * Base for content selectors. Each holds an identity, and that identity alone decides equality and
 * hashing. It also holds private, restricted and internal flags, an optional selection expression,
 * display information and a shareable entity. Two sets, internal selections and required shareable
 * entities, are created on first access and keep insertion order. Adding a required entity also
 * points that entity back at this selector.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.Information;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * ContentSelector.
 * 
 */
public abstract class ContentSelector extends BuilderDataContainer implements IContentSelector {

	/**
	 * setIdentity can replace this, and equals and hashCode depend on it, so changing it while the
	 * selector sits in a hash set or map leaves it under the old hash.
	 */
	private IIdentity id;
	private IShareableEntity shareableEntity;
	private boolean isPrivate = false;
	private boolean isRestricted;
	private boolean isInternal = false;
	private ISelectionExpression expr;
	private Information information;
	protected Set/*<ISelectedEntity>*/internalSelections;
	protected Set/*<INeededEntity>*/requiredShareableEntities;

	/**
	 * @param id
	 */
	public ContentSelector(IIdentity id) {
		super();
		this.id = id;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any IContentSelector with an equal identity matches, not only instances of this class,
		// so selectors of different subclasses with one id compare equal.
		if (obj instanceof IContentSelector) {
			IContentSelector that = (IContentSelector) obj;
			return this.getIdentity().equals(that.getIdentity());
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Flags are written only when true, so a default selector prints as <selector id='x'>, an
		// opening tag with no closing slash.
		sb.append("<selector id='").append(id).append("'");
		if (isPrivate) {
			sb.append(" private='").append(isPrivate).append("'");
		}
		if (isRestricted) {
			sb.append(" restricted='").append(isRestricted).append("'");
		}
		if (isInternal) {
			sb.append(" internal='").append(isInternal).append("'");
		}
		
		sb.append(">");
		return sb.toString();
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#getShareableEntity()
	 */
	public IShareableEntity getShareableEntity() {
		return shareableEntity;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#setShareableEntity(com.ibm.cic.common.core.model.IShareableEntity);
	 */
	public void setShareableEntity(IShareableEntity shareableEntity) {
		this.shareableEntity = shareableEntity;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#isPrivate()
	 */
	public boolean isPrivate() {
		return isPrivate;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#getInformation()
	 */
	public Information getInformation() {
		return information;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#setInformation(com.ibm.cic.common.core.model.Information)
	 */
	public void setInformation(Information information) {
		this.information = information;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#getExpression()
	 */
	public ISelectionExpression getExpression() {
		return expr;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#setExpression(com.ibm.cic.common.core.model.ISelectionExpression)
	 */
	public void setExpression(ISelectionExpression expr) {
		this.expr = expr;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#isExpressionReferencing(com.ibm.cic.common.core.model.IContentSelector)
	 */
	public boolean isExpressionReferencing(IContentSelector selector) {
		return SelExprHelper.isExpressionReferencing(this, selector);
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#setKeepPrivate(boolean)
	 */
	public void setKeepPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#getIdentity()
	 */
	public IIdentity getIdentity() {
		return this.id;
	}

	/**
	 * @see com.ibm.cic.common.core.model.IContentSelector#setIdentity(com.ibm.cic.common.core.model.IIdentity)
	 */
	public void setIdentity(IIdentity id) {
		this.id = id;
	}

	/**
	 * Created with a LinkedHashSet on first call, so iteration follows insertion order and entries
	 * equal to one already present are not added again. The live field is returned, so callers add
	 * to it directly.
	 */
	public Set/*<ISelectedEntity>*/getInternalSelections() {
		if (internalSelections == null) {
			internalSelections = new LinkedHashSet(2);
		}
		return internalSelections;
	}

	public Set/*<INeededEntity>*/getRequiredShareableEntities() {
		if (requiredShareableEntities == null) {
			requiredShareableEntities = new LinkedHashSet(2);
		}
		return requiredShareableEntities;
	}

	/**
	 * The getter is used so the set exists before adding. The back link is set even when an equal
	 * entity was already in the set and this add changed nothing.
	 */
	public void addRequiredShareableEntity(RequiredShareableEntity nee) {
		getRequiredShareableEntities().add(nee);
		nee.setContainingSelector(this); //set current object as back link
	}

	public boolean isRestricted() {
		return isRestricted;
	}

	public void setRestricted(boolean value) {
		this.isRestricted = value;
	}

	public boolean isInternal() {
		return isInternal;
	}

	public void setInternal(boolean value) {
		this.isInternal = value;
	}

}
