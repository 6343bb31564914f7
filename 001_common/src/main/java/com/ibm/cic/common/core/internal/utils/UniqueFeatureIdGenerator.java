package com.ibm.cic.common.core.internal.utils;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IOffering;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides a mechanism to generate a feature id from a given string, ensuring
 * that the feature id generated is not a duplicate of any other existing
 * features' id'.
 * 
 */
public class UniqueFeatureIdGenerator {
	/**
	 * Counts how many times each id has been handed out; the count picks the numeric suffix.
	 */
	private final Map fidMap = new HashMap(4);	

	/**
	 * Creates a new UniqueFeatureIdGenerator for the specified offering.
	 * Collects each feature id in the offering, so that it can determine
	 * duplicates later on.
	 * 
	 * @param offering
	 */
	public UniqueFeatureIdGenerator(IOffering offering) {
		// A null offering leaves the map empty, so every id comes back unchanged the first time.
		if (offering != null) {
			collectFeatureIds(offering.getFeatureGroup());
		}
	}

	/**
	 * Collects each of the feature ids in the specified group, iterating each
	 * of the group's children, and recording each of the ids found,
	 * keeping track of any duplicates found in the process.
	 * 
	 * @param group
	 */
	private void collectFeatureIds(IFeatureGroup group) {
		if (group == null) {
			return;
		}
		List children = group.getChildren();

		for (Iterator it = children.iterator(); it.hasNext();) {
			Object child = it.next();
			// Groups are walked recursively so nested features are counted too; children of other
			// types are ignored.
			if (child instanceof IFeature) {
				collectFeatureId((IFeature) child);
			} else if (child instanceof IFeatureGroup) {
				collectFeatureIds((IFeatureGroup) child);
			}
		}
	}

	/**
	 * Collects the feature id of the specified feature.
	 * 
	 * <p>
	 * If the feature's identity has an id, that is used. Otherwise, the
	 * feature's selector identity's id is used.
	 * </p>
	 * 
	 * @param feature
	 */
	private void collectFeatureId(IFeature feature) {

		String idStr = feature.getIdentity().getId();
		if (idStr == null) {
			// Falls back to the selector identity only when the main id is null, not when it is
			// empty.
			idStr = feature.getSelectorIdentity().getId();
		}
		// Existing ids are registered through the same counter, so a later request for an existing
		// id gets "_2".
		generateIdFrom(idStr);
	}

	/**
	 * Generates a unique feature id from the specified string, depending upon
	 * whether it has already been encountered and used.
	 * 
	 * <p>
	 * If the string has been encountered once before, the name is appended with
	 * "_2". A null or empty string is replaced by "feature", which always gets
	 * a suffix ("feature_1", "feature_2", ...). If the name appears again, it
	 * will be "_3" and so on.
	 * </p>
	 * 
	 * @param selIdStr
	 * @return A feature id which is determined to be unique.
	 */
	public String generateIdFrom(String selIdStr) {
		if (selIdStr == null || selIdStr.length() == 0) {
			selIdStr = "feature"; //$NON-NLS-1$
		}

		Integer rank = new Integer(1);
		// Any existing count is replaced by 1, so the next line must restore it plus one.
		Integer oldRank = (Integer) fidMap.put(selIdStr, rank);
		if (oldRank != null) {
			rank = new Integer(oldRank.intValue() + 1);
			fidMap.put(selIdStr, rank);
		}
		int n = rank.intValue();
		// Skips any suffix whose result is already a known id, and records the generated id as used.
		if (n > 1) {
			String id = new StringBuilder(selIdStr).append('_').append(n)
					.toString();
			while (fidMap.containsKey(id)) {
				n++;
				id = new StringBuilder(selIdStr).append('_').append(n)
						.toString();
			}
			fidMap.put(selIdStr, new Integer(n));
			fidMap.put(id, new Integer(1));
			return id;
		}
		// The placeholder always carries a suffix, so the first one is "feature_1", then
		// "feature_2".
		if("feature".equals(selIdStr)) //$NON-NLS-1$
			return new StringBuilder(selIdStr)
					.append("_1").toString(); //$NON-NLS-1$
		return selIdStr;
	}
}
