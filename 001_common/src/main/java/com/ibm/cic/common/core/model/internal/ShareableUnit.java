/*
 * A shareable unit that holds installable units as children, links each added unit back to itself
 * as parent, and hands out content selectors looked up by identity. It creates a
 * ShareableEntitySelector on demand, but only after checking that the id is not a predefined
 * selector.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableUnit;

import org.osgi.framework.Version;

/**
 * A shareable unit whose children are installable units.
 */
public class ShareableUnit extends ShareableEntity implements IShareableUnit {

	public ShareableUnit(IIdentity id, Version version) {
		super(id, version);
	}

	/**
	 * A plain shareable unit is no installation context; InstallationContext says otherwise.
	 */
	public boolean definesAnInstallationContext() {
		return false;
	}

	/**
	 * The child list and the child's parent are updated together, so the unit and each added child
	 * always point at each other.
	 */
	public void addInstallableUnit(IInstallableUnit iu) {
		getChildren().add(iu);
		iu.setParent(this);
	}

	/**
	 * Creating a selector checks that its id is not one of the predefined selectors.
	 */
	public IContentSelector getSelector(IIdentity selectedBy, boolean createIfAbsent) {
		// Returns null when no selector has this identity and createIfAbsent is false.
		IContentSelector selector = findSelector(selectedBy);
		if (selector == null && createIfAbsent) {
			ensureNotOneOfThePredefineds(selectedBy);
			selector = new ShareableEntitySelector(selectedBy);
			addSelector(selector);
		}
		return selector;
	}
}
