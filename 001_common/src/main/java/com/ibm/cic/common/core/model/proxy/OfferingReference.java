/*
 * An offering reference that adds the recommended flag, an optional base offering it updates, and
 * offering-only members that read or write the loaded model. The recommended flag is computed once
 * from the properties at construction. For a digest reference it therefore reflects the digest
 * properties, and afterwards it changes only through setRecommended.
 */
package com.ibm.cic.common.core.model.proxy;

import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingIncludes;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestBaseOfferingData;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestOfferingData;

import java.util.Collections;
import java.util.List;

/**
 * A reference to an offering, made from the offering or from its repository digest data. An
 * offering is recommended unless its "recommended" property is "false".
 */
public class OfferingReference extends OfferingOrFixReference implements IOfferingReference {

	private boolean recommended;
	private RepositoryDigestBaseOfferingData update;

	public OfferingReference(IOffering offering) {
		super(offering);
		this.recommended = isRecommendedByProperty();
	}

	public OfferingReference(RepositoryDigestOfferingData data) {
		super(data);
		this.recommended = isRecommendedByProperty();
	}

	private boolean isRecommendedByProperty() {
		// A case-insensitive test against "false": a missing property, "true" or any other text
		// such as "no" gives true, while "FALSE" gives false.
		return !Boolean.FALSE.toString().equalsIgnoreCase(getProperties().getProperty("recommended")); //$NON-NLS-1$
	}

	/**
	 * Marks this offering as an update of the base offering the data names.
	 */
	public void setUpdate(RepositoryDigestBaseOfferingData baseOffering) {
		this.update = baseOffering;
	}

	/**
	 * @return the base offering this offering updates, or null
	 */
	public RepositoryDigestBaseOfferingData getUpdate() {
		return update;
	}

	protected IOfferingOrFix findModel(IRepository repository) {
		// Looks the offering up by identity and version in the repository set on this reference.
		return repository.findOffering(getIdentity(), getVersion(), monitor());
	}

	private IOffering getOffering() {
		return (IOffering) getModel();
	}

	public boolean isRecommended() {
		return recommended;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

	public IFeatureGroup getFeatureGroup() {
		IOffering offering = getOffering();
		// Without a loaded offering the feature group is null and the lists are empty; the setters
		// below call the offering without such a check.
		return offering != null ? offering.getFeatureGroup() : null;
	}

	public void setFeatureGroup(IFeatureGroup group) {
		getOffering().setFeatureGroup(group);
	}

	public List getFilteredFeatures(FeatureFilter filter) {
		IOffering offering = getOffering();
		return offering != null ? offering.getFilteredFeatures(filter) : Collections.EMPTY_LIST;
	}

	public Iterable<IOfferingIncludes> getIncludes() {
		IOffering offering = getOffering();
		return offering != null ? offering.getIncludes() : Collections.<IOfferingIncludes> emptyList();
	}

	public void addIncludes(IOfferingIncludes includes) {
		getOffering().addIncludes(includes);
	}
}
