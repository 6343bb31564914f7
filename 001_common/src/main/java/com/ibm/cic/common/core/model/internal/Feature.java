/*
 * Holds a feature's identity and its link to the selector it turns on. The link is kept twice: as
 * the selector's identity and as the selector object. The two are set independently.
 * setSelectorIdentity does not look up or clear the selector, and setSelector does not change the
 * identity, so a caller that changes one must keep the other consistent itself.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IIdentity;

/**
 * A feature: a node of the feature tree that selects one selector of the offering's assembly.
 */
public class Feature extends AbstractFeatureBase implements IFeature {

	private IIdentity id;
	private IIdentity selectorId;
	private IContentSelector selector;

	public Feature(IIdentity id) {
		super();
		this.id = id;
	}

	public IIdentity getIdentity() {
		return id;
	}

	public void setIdentity(IIdentity id) {
		this.id = id;
	}

	public IIdentity getSelectorIdentity() {
		return selectorId;
	}

	public void setSelectorIdentity(IIdentity selectorId) {
		this.selectorId = selectorId;
	}

	public IContentSelector getSelector() {
		return selector;
	}

	public void setSelector(IContentSelector selector) {
		this.selector = selector;
	}

	protected String getElementImage() {
		return "feature"; //$NON-NLS-1$
	}

	/**
	 * Example: "id='f1' selector='s1'"; the selector is left out when unset.
	 */
	protected String getAdditionalAttributes() {
		StringBuffer sb = new StringBuffer();
		sb.append("id='").append(id).append('\''); //$NON-NLS-1$
		// The output is keyed on the selector identity, not the selector object, so a feature
		// whose selector object is set but whose selector id is null prints only its id.
		if (selectorId != null)
			sb.append(" selector='").append(selectorId).append('\''); //$NON-NLS-1$
		return sb.toString();
	}
}
