/*
 * A selector of a shareable unit fragment that carries its identity, its fragment, descriptive
 * information, an optional selection expression and a set of internal selections. Equality and
 * hashing use only the identity, so a set of these selectors keeps at most one per id. Calling
 * setIdentity changes where an instance hashes.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.ISuFragmentSelector;
import com.ibm.cic.common.core.model.Information;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A selector of a fragment. Like ContentSelector it is equal to another selector of the same
 * identity.
 */
public class ShareableUnitFragmentSelector extends BuilderDataContainer implements ISuFragmentSelector {

	private IIdentity id;
	private ISuFragment fragment;
	private Information information;
	private ISelectionExpression expression;
	/**
	 * Created lazily on first access; a LinkedHashSet keeps the order in which selections were
	 * added.
	 */
	private Set internalSelections;

	public ShareableUnitFragmentSelector(IIdentity id) {
		this.id = id;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public void setIdentity(IIdentity id) {
		this.id = id;
	}

	public Information getInformation() {
		return information;
	}

	public void setInformation(Information information) {
		this.information = information;
	}

	public ISuFragment getSuFragment() {
		return fragment;
	}

	public void setSuFragment(ISuFragment fragment) {
		this.fragment = fragment;
	}

	public Set getInternalSelections() {
		if (internalSelections == null)
			internalSelections = new LinkedHashSet(2);
		return internalSelections;
	}

	/**
	 * The set uses identity-based equals, so adding a selector whose id is already present leaves
	 * the earlier one in place.
	 */
	public void addInternalSelection(ISuFragmentSelector selection) {
		getInternalSelections().add(selection);
	}

	public ISelectionExpression getExpression() {
		return expression;
	}

	public void setExpression(ISelectionExpression expression) {
		this.expression = expression;
	}

	/**
	 * Delegates to SelExprHelper, passing this selector as the holder of the expression to search.
	 */
	public boolean isExpressionReferencing(IContentSelector selector) {
		return SelExprHelper.isExpressionReferencing(this, selector);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any ISuFragmentSelector implementation with the same identity is equal, not only this
		// class; id must be non-null or this call throws.
		if (obj instanceof ISuFragmentSelector)
			return id.equals(((ISuFragmentSelector) obj).getIdentity());
		return false;
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return "<selector id='" + id + "'>"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
