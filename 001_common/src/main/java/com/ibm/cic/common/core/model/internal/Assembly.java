/*
 * Adds include children and a checked selector factory to ShareableEntity; CICParser adds one
 * child per include or include-fragment element, and Walker walks them in list order.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IIncludedSuFragment;

import org.osgi.framework.Version;

/**
 * An assembly, whose children are included shareable entities and included fragments, in the
 * order they were added.
 */
public class Assembly extends ShareableEntity implements IAssembly {

	public Assembly(IIdentity id, Version version) {
		super(id, version);
	}

	public void addChild(IIncludedShareableEntity ise) {
		// Both overloads append through getChildren, so entity and fragment includes share one
		// ordered sequence.
		getChildren().add(ise);
	}

	public void addChild(IIncludedSuFragment fragment) {
		getChildren().add(fragment);
	}

	/**
	 * Creating a selector checks that its id is not one of the predefined selectors.
	 */
	public IContentSelector getSelector(IIdentity selectedBy, boolean createIfAbsent) {
		IContentSelector selector = findSelector(selectedBy);
		if (selector == null && createIfAbsent) {
			// The check runs only when a selector is about to be made; an existing one is returned
			// unchecked.
			ensureNotOneOfThePredefineds(selectedBy);
			selector = new ShareableEntitySelector(selectedBy);
			addSelector(selector);
		}
		return selector;
	}
}
