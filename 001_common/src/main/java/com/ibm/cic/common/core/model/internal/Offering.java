/*
 * Adds to the shared offering-or-fix state a root feature group and the offerings this offering
 * includes. Feature lookup walks the group tree depth first and keeps only the leaf features that
 * the filter accepts; groups themselves never appear in the result.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingIncludes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Version;

/**
 * An offering with its feature tree and included offerings.
 */
public class Offering extends OfferingOrFix implements IOffering {

	private IFeatureGroup featureGroup;
	private final List<IOfferingIncludes> includes = new ArrayList<IOfferingIncludes>(1);

	public Offering(IIdentity id, Version version) {
		super(id, version);
	}

	/**
	 * An offering is resolved once its assembly is set, or when it names no assembly.
	 */
	public boolean isResolved() {
		// Assembly set gives true; no assembly but an assembly id gives false; neither set gives
		// true.
		return getAssembly() != null || getAssemblyId() == null;
	}

	public IFeatureGroup getFeatureGroup() {
		return featureGroup;
	}

	public void setFeatureGroup(IFeatureGroup group) {
		this.featureGroup = group;
	}

	public List getFilteredFeatures(FeatureFilter filter) {
		List result = new ArrayList();
		// Without a feature group the result is a new empty list, never null.
		if (featureGroup != null)
			collect(featureGroup, filter, result);
		return result;
	}

	private static void collect(IFeatureGroup group, FeatureFilter filter, List result) {
		for (Iterator i = group.getChildren().iterator(); i.hasNext();) {
			IFeatureBase child = (IFeatureBase) i.next();
			if (child instanceof IFeature) {
				if (filter.canAccept((IFeature) child))
					result.add(child);
			} else if (child instanceof IFeatureGroup) {
				// Recursing in place keeps the tree's order: the features of a nested group appear
				// where the group stood. Children that are neither features nor groups are
				// skipped.
				collect((IFeatureGroup) child, filter, result);
			}
		}
	}

	public Iterable<IOfferingIncludes> getIncludes() {
		return includes;
	}

	public void addIncludes(IOfferingIncludes include) {
		includes.add(include);
	}
}
