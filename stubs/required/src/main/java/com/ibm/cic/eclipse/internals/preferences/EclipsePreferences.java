/*
 * Stand-in for the sibling plug-in's class com.ibm.cic.eclipse.internals.preferences.EclipsePreferences,
 * a fork of org.eclipse.core.internal.preferences.EclipsePreferences (bundle org.eclipse.equinox.preferences).
 * It hands everything on to that class and adapts the two signatures in which the fork differs: the
 * constructor and internalCreate take the parent as an IEclipsePreferences.
 */
package com.ibm.cic.eclipse.internals.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Preference node base for scopes whose nodes are created with an {@link IEclipsePreferences} parent.
 */
public abstract class EclipsePreferences extends org.eclipse.core.internal.preferences.EclipsePreferences {

	/**
	 * Creates a node with the given parent and name.
	 * 
	 * @param parent
	 *            the parent node, an Eclipse preference node, or null for a root
	 * @param name
	 *            the node name, or null
	 */
	protected EclipsePreferences(IEclipsePreferences parent, String name) {
		super((org.eclipse.core.internal.preferences.EclipsePreferences) parent, name);
	}

	/**
	 * Hands the creation of a child node on to {@link #internalCreate(IEclipsePreferences, String, Object)}.
	 */
	@Override
	protected final org.eclipse.core.internal.preferences.EclipsePreferences internalCreate(
			org.eclipse.core.internal.preferences.EclipsePreferences nodeParent, String nodeName, Object context) {
		return internalCreate((IEclipsePreferences) nodeParent, nodeName, context);
	}

	/**
	 * Creates a new preference node with the given parent and name.
	 * 
	 * @param nodeParent
	 *            the parent preference node
	 * @param nodeName
	 *            the node name
	 * @param context
	 *            the creation context, or null
	 * @return the created node
	 */
	protected abstract EclipsePreferences internalCreate(IEclipsePreferences nodeParent, String nodeName, Object context);
}
