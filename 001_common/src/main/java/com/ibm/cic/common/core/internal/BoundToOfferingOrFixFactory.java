package com.ibm.cic.common.core.internal;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.sharedUI.CommonSharedUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;

/**
 * Superclass holding behavior common to extension point processors whose
 * entries are bound to an offering or fix.
 */
public abstract class BoundToOfferingOrFixFactory {

	private static final String ATT_OFFERING_ID = "offeringId"; //$NON-NLS-1$

	private static final String ATT_OFFERING_VERSION = "offeringVersion"; //$NON-NLS-1$

	private static final String ATT_FIX_ID = "fixId"; //$NON-NLS-1$

	private static final String ATT_FIX_VERSION = "fixVersion"; //$NON-NLS-1$
	
	/**
	 * Finds offering or fix binding entries in the given extensions and builds
	 * a sorted Map<Comparable, IExtension> keyed by the binding entries.
	 * 
	 * @param offeringOrFix
	 *            Context offering or fix to find bindings for
	 * @param offeringTag
	 *            Name of the tag that matches an offering.
	 * @param fixTag
	 *            Name of the tag that matches a fix.
	 * @param extensions
	 *            Extensions to search
	 * @return Sorted Map<Comparable, IExtension> of extensions that contain
	 *         matching offering or fix entries keyed with their binding entry.
	 */
	protected SortedMap findOfferingOrFixBindings(IOfferingOrFix offeringOrFix,
			String offeringTag, String fixTag, IExtension[] extensions) {
		SortedMap result = new TreeMap();
		// Results are keyed by binding entry in a TreeMap, so entries that compare equal keep only
		// the extension seen last, and entries must be mutually Comparable.
		for (IExtension extension : extensions) {
			IConfigurationElement[] elements = extension.getConfigurationElements();
			for (IConfigurationElement element : elements) {
				if (elementMatches(element, offeringTag, fixTag, offeringOrFix)) {
					Comparable bindingEntry = createBindingEntry(element);
					// A null entry marks an unusable element and is skipped rather than stored,
					// since a TreeMap with natural ordering rejects null keys.
					if (bindingEntry != null) {
						result.put(bindingEntry, extension);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Implementers must implement this method to create a binding object that
	 * contains all information contained in the element. If the entry has
	 * errors and cannot be used, return null.
	 * 
	 * @param element
	 * 
	 * @return the binding entry, or null
	 */
	protected abstract Comparable createBindingEntry(IConfigurationElement element);

	/**
	 * Returns the configuration elements of the extension with the given tag
	 * name whose given attribute has the given value.
	 */
	protected IConfigurationElement[] findByTagAndAttr(String tagName, String attrName,
			String attrValue, IExtension extension) {
		List result = new ArrayList();
		IConfigurationElement[] elements = extension.getConfigurationElements();
		for (IConfigurationElement element : elements) {
			// Calling equals on attrValue means a missing attribute just fails the match, but
			// attrValue itself must not be null.
			if (tagName.equals(element.getName()) && attrValue.equals(element.getAttribute(attrName))) {
				result.add(element);
			}
		}
		return (IConfigurationElement[]) result.toArray(new IConfigurationElement[result.size()]);
	}
	
	private static boolean elementMatches(IConfigurationElement element,
			String offeringTag, String fixTag, IOfferingOrFix offeringOrFix) {
		// Anything that is not an IOffering is matched against the fix tag and the fix id and
		// version attributes.
		boolean offeringMode = offeringOrFix instanceof IOffering;
		String tag = offeringMode ? offeringTag : fixTag;
		String attId = offeringMode ? ATT_OFFERING_ID : ATT_FIX_ID;
		String attVersion = offeringMode ? ATT_OFFERING_VERSION : ATT_FIX_VERSION;
		if (!(element.getName().equals(tag) && CommonSharedUIUtils.offeringOrFixMatches(
				offeringOrFix, element.getAttribute(attId), element.getAttribute(attVersion)))) {
			return false;
		}
		return true;
	}
	
}
