package com.ibm.cic.common.core.internal.preferences;

import com.ibm.cic.eclipse.internals.preferences.EclipsePreferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Preference node representing the user scope ({@value #SCOPE}).
 */
public class UserPreferences extends CommonPreferences {

	public static final String SCOPE = "cicuser";

	/**
	 * Creates the user scope instance.
	 * 
	 * @see EclipsePreferences
	 */
	public UserPreferences() {
		// The public constructor makes the scope root with no parent and no name; child nodes come
		// through internalCreate.
		this(null, null);
	}

	private UserPreferences(IEclipsePreferences parent, String name) {
		super(parent, name);
	}

	public String getName() {
		return SCOPE;
	}

	/**
	 * Children are created as UserPreferences so the whole subtree stays in the same scope.
	 */
	protected EclipsePreferences internalCreate(IEclipsePreferences nodeParent,
			String nodeName, Object context) {
		return new UserPreferences(nodeParent, nodeName);
	}
}
