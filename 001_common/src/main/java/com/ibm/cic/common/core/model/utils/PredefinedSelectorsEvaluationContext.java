/*
 * A context that decides only predefined selector ids, using allowed-value overrides when given
 * and the values of this installation otherwise. SelectorContext calls the static matches for its
 * own predefined checks, so both apply the same rules.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.BaseEvaluationContext;
import com.ibm.cic.common.core.model.PredefinedSelectors;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Evaluates predefined selectors against sets of allowed values, as made by
 * PredefinedSelectors.makeOverridesMap. Selector ids and variables are unknown here, and bundle
 * expressions are not run.
 */
public class PredefinedSelectorsEvaluationContext extends BaseEvaluationContext {

	private final Map overrides;

	/**
	 * @param overrides map of predefined selector id to the Set of values allowed ("*" allows any);
	 *            null to match the values of this installation
	 */
	public PredefinedSelectorsEvaluationContext(Map overrides) {
		// canEvaluatePredefineds is true only when overrides are given, and bundles are always
		// ignored.
		super(overrides != null, true);
		this.overrides = overrides;
	}

	public IStatus evaluate(String id, String value) {
		if (!PredefinedSelectors.contains(id))
			return null;
		return matches(overrides, id, value) ? Status.OK_STATUS : Status.CANCEL_STATUS;
	}

	/**
	 * Tells whether a predefined selector value is allowed by the overrides. An id without
	 * overrides is matched against this installation.
	 */
	static boolean matches(Map overrides, String id, String value) {
		Set values = overrides == null ? null : (Set) overrides.get(id);
		if (values == null)
			return PredefinedSelectors.matches(id, value);
		// An IS_BETA test without a value is treated as a test for "true".
		if (value == null && PredefinedSelectors.IS_BETA.equals(id))
			value = Boolean.TRUE.toString();
		// With values {"a"}, value "a" passes directly, "b" passes only if matchesNL accepts it,
		// and a set containing MATCH_ANY_VALUE accepts any value.
		return values.contains(PredefinedSelectors.MATCH_ANY_VALUE) || values.contains(value) || PredefinedSelectors.matchesNL(id, values, value);
	}
}
