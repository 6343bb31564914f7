package com.ibm.cic.common.core.internal.preferences;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.eclipse.internals.preferences.EclipsePreferences;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * This is the parent class for CIC specific scopes. Each subclass must
 * implement the following: <li/>{@link #getName()}
 */
public abstract class CommonPreferences extends EclipsePreferences {

	private int depth;
	private String qualifier;
	private IPath location;
	private IEclipsePreferences loadLevel;
	private static boolean initialized = false;
	private static Set loadedNodes = new HashSet();
	private static IPath baseLocation;

	/**
	 * Creates a new scope node
	 * 
	 * @param parent
	 *            The parent preference node, or null if this node is to be the
	 *            root.
	 * @param name
	 *            The node name, or null.
	 */
	protected CommonPreferences(IEclipsePreferences parent, String name) {
		// The depth comes from the absolute path, so the super constructor must run first to
		// attach this node to its parent.
		super(parent, name);
		// the scope node learns its children, one per .prefs file, before the early return below
		initializeChildren();
		String path = absolutePath();
		this.depth = getSegmentCount(path);
		// The scope root and the scope node itself (fewer than two segments) have no qualifier, so
		// they get no location or load level.
		if (depth < 2)
			return;
		qualifier = getSegment(path, 1);
	}

	/**
	 * Creates a new preference node with the given parent and name
	 * 
	 * @param myParent
	 *            The parent preference node
	 * @param myName
	 *            The node name, or null
	 * @return The created node
	 */
	protected abstract EclipsePreferences internalCreate(
			IEclipsePreferences myParent, String myName, Object context);

	public abstract String getName();

	protected IEclipsePreferences getLoadLevel() {
		// without a qualifier there is no load level
		if (qualifier == null)
			return null;
		// otherwise the load level is the ancestor at depth 2
		if (loadLevel == null) {
			IEclipsePreferences node = this;
			// Walks up depth minus two parents; a node at depth 4 steps up twice to reach its
			// depth-2 ancestor.
			for (int i = 2; i < depth; i++)
				node = (IEclipsePreferences) node.parent();
			loadLevel = node;
		}
		return loadLevel;
	}

	protected IPath getLocation() {
		if (location == null && qualifier != null) {
			location = computeLocation(getBaseLocation(), qualifier);

		}
		return location;
	}

	private static IPath getBaseLocation() {
		if (baseLocation == null) {
			baseLocation = new Path(CicCommonSettings.getApplicationDataLocation());
		}
		return baseLocation;
	}

	/**
	 * Only node names are recorded, so two nodes with the same name in different scopes count as
	 * loaded once either is.
	 */
	protected boolean isAlreadyLoaded(IEclipsePreferences node) {
		return loadedNodes.contains(node.name());
	}

	protected void loaded() {
		loadedNodes.add(name());
	}

	/**
	 * The initialized flag is static, so only the scope node (the first node with a parent) adds
	 * children from the base location; later nodes skip this.
	 */
	protected void initializeChildren() {
		// if we are already initialized, there's no point adding the children
		// again
		if (!initialized && parent() != null) {
			try {
				synchronized (this) {
					for (String childName : computeChildren(getBaseLocation())) {
						addChild(childName, null);
					}
				}
			} finally {
				initialized = true;
			}
		}
	}

}
