/*
 * A closed set of six constant kinds, each a fixed combination of required, selected by default
 * and visible, and each known by the name written in metadata. valueOf finds the constant for a
 * name by a linear search, and toString writes the name, so the two round-trip:
 * valueOf(k.toString()) returns k. The constructor is private, so these constants are the only
 * instances and kinds can be compared by identity.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;

/**
 * The kind of a feature or feature group: whether it is required, selected by default and
 * visible. toString gives the name used in metadata, and valueOf reads it back.
 */
public final class FeatureKind {

	public static final FeatureKind REQUIRED_AND_VISIBLE = new FeatureKind("required", true, true, true); //$NON-NLS-1$
	public static final FeatureKind REQUIRED_AND_NOT_VISIBLE = new FeatureKind("requiredHidden", true, true, false); //$NON-NLS-1$
	public static final FeatureKind SELECTED_BY_DEFAULT = new FeatureKind("default", false, true, true); //$NON-NLS-1$
	public static final FeatureKind NOT_SELECTED_BY_DEFAULT = new FeatureKind("optional", false, false, true); //$NON-NLS-1$
	/**
	 * Selected by default when its kind expression holds.
	 */
	public static final FeatureKind DYNAMICALLY_SELECTED = new FeatureKind("dynamic", false, false, true); //$NON-NLS-1$
	public static final FeatureKind SELECTED_AND_NOT_VISIBLE = new FeatureKind("defaultHidden", false, true, false); //$NON-NLS-1$

	/**
	 * The table that valueOf searches. A new constant must be added here as well, or valueOf will
	 * not find its name.
	 */
	private static final FeatureKind[] ALL = { REQUIRED_AND_VISIBLE, REQUIRED_AND_NOT_VISIBLE, SELECTED_BY_DEFAULT, NOT_SELECTED_BY_DEFAULT, DYNAMICALLY_SELECTED,
			SELECTED_AND_NOT_VISIBLE };

	private final String name;
	private final boolean required;
	private final boolean selectedByDefault;
	private final boolean visible;

	private FeatureKind(String name, boolean required, boolean selectedByDefault, boolean visible) {
		this.name = name;
		this.required = required;
		this.selectedByDefault = selectedByDefault;
		this.visible = visible;
	}

	/**
	 * Returns the kind with the given metadata name.
	 * 
	 * @param name the name
	 * @return the kind
	 * @throws IllegalArgumentException if no kind has the name
	 */
	public static FeatureKind valueOf(String name) {
		for (FeatureKind kind : ALL) {
			// The match is exact and case-sensitive, and a null name matches no kind and ends in
			// the exception. For example, "default" returns SELECTED_BY_DEFAULT, but "Default"
			// throws.
			if (kind.name.equals(name))
				return kind;
		}
		throw new IllegalArgumentException(NLS.bind(Messages.FeatureKind_NotAFeatureKind, name));
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isSelectedByDefault() {
		return selectedByDefault;
	}

	public boolean isVisible() {
		return visible;
	}

	public String toString() {
		return name;
	}
}
