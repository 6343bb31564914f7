package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKeyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

/**
 * Holds the adapter data of one installable unit: the child data tree plus an ordered list of
 * install size infos, some marked active by their index.
 */
public abstract class IAdapterData implements IHasAdapterDataChildren, Cloneable {

	protected ArrayList children = new ArrayList(1);

	private ArrayList installSizes = new ArrayList();
	/**
	 * Indexes into installSizes, so any reordering of installSizes must rebuild this set, as
	 * setArtifacts does.
	 */
	private Set setActiveAtIndex = new HashSet();

	private IInstallableUnit parent;

	public IAdapterData() {
	}

	public String toXML(boolean forInconsistentIuCheck) {
		StringBuffer result = new StringBuffer();
		for (Iterator i = children.iterator(); i.hasNext();) {
			CommonAdapterData child = (CommonAdapterData) i.next();
			result.append(child.toXML(forInconsistentIuCheck)).append('\n');
		}
		return result.toString();
	}

	/**
	 * @return the install size information of this adapter data
	 */
	public String toString() {
		return installSizes.toString();
	}

	/**
	 * Returns a list of IInstallSizeInfo objects.
	 * 
	 * @return the list of IInstallSizeInfo objects.
	 */
	public Collection getInstallSizes() {
		// When the parent IU carries the "replace.metadata" property, callers see no sizes and no
		// artifacts.
		if (isReplacementMetadata())
			return Collections.EMPTY_LIST;
		return getUnfilteredInstallSizes();
	}

	/**
	 * Utility method that doesn't filter based on replacement state.
	 * 
	 * @return an unmodifiable list of all IInstallSizeInfo objects
	 */
	protected Collection getUnfilteredInstallSizes() {
		return Collections.unmodifiableList(installSizes);
	}

	/**
	 * Returns a list of IArtifacts. IArtifact objects. Any installSize info
	 * that does not have an artifact is filtered out.
	 * 
	 * @return the list of IArtifact objects.
	 */
	public Collection getArtifacts() {
		if (isReplacementMetadata())
			return Collections.EMPTY_LIST;
		return getUnfilteredArtifacts();
	}

	private Collection getUnfilteredArtifacts() {
		ArrayList artifacts = new ArrayList(installSizes.size());

		for (Iterator iterator = this.installSizes.iterator(); iterator.hasNext();) {
			IInstallSizeInfo installSizeInfo = (IInstallSizeInfo) iterator.next();
			IArtifact artifact = asArtifact(installSizeInfo);
			if (artifact != null)
				artifacts.add(artifact);
		}

		return Collections.unmodifiableList(artifacts);
	}

	/**
	 * Adds IArtifact to this collection as an inactive artifact.
	 * 
	 * @param artifact
	 *            the IArtifact instance to be added.
	 */
	public void addArtifact(IArtifact artifact) {
		boolean isActive = false;
		addArtifact(artifact, isActive);
	}

	/**
	 * Adds IArtifact to this collection.
	 * 
	 * @param artifact
	 *            the IArtifact instance to be added.
	 * @return true if the artifact was added
	 */
	@SuppressWarnings("deprecation")
	public boolean addArtifact(IArtifact artifact, boolean isActive) {
		IInstallSizeInfo installSizeInfo = asInstallSizeInfo(artifact);
		return addInstallSizeInfo(installSizeInfo, isActive);
	}

	/**
	 * Replaces each artifact of this data with the matching artifact of adapterData, matched in
	 * order by key ignoring version. Entries that are not artifacts keep their slots. Returns
	 * false and leaves this object unchanged when an incoming artifact has no match at the current
	 * position.
	 */
	public boolean setArtifacts(IAdapterData adapterData) {
		// Don't check unique-ness. This has to deal with uniqueness, if it
		// wants to obey the order of the incoming node.
		ArrayList newInstallSizes = new ArrayList(installSizes.size());
		Set newSetActiveAtIndex = new HashSet();
		int j = 0;

		for (int i = 0; i < adapterData.installSizes.size(); i++) {
			IInstallSizeInfo installSizeInfo = (IInstallSizeInfo) adapterData.installSizes.get(i);
			IArtifact artifact = asArtifact(installSizeInfo);
			if (artifact != null) {

				boolean foundIt = false;
				// Advances j past entries that are not artifacts, copying them through, and stops
				// at the first artifact, which must match or the whole call fails.
				while (true) {
					if (j >= installSizes.size())
						break;

					IInstallSizeInfo thisInstallSizeInfo = (IInstallSizeInfo) installSizes.get(j);

					IArtifact thisArtifact = asArtifact(thisInstallSizeInfo);
					// Slot for people who want to use installSizes that don't
					// interpret as artifacts
					if (thisArtifact == null) {
						if (setActiveAtIndex.contains(j))
							newSetActiveAtIndex.add(j);
						newInstallSizes.add(thisInstallSizeInfo);
						j++;
					} else {
						// Soft compare of artifact keys that ignores the
						// version.
						if (ArtifactKeyUtil.isSameArtifactIgnoreVersion(artifact, thisArtifact))
							foundIt = true;
						break;
					}
				}

				if (!foundIt)
					return false;

				// Active flags move with the artifact to its new index j, not its old index i.
				if (adapterData.setActiveAtIndex.contains(i))
					newSetActiveAtIndex.add(j);
				newInstallSizes.add(installSizeInfo);
				j++;
			}
		}

		// Entries that are not artifacts after the last artifact keep their slots too.
		for (; j < installSizes.size(); j++) {
			IInstallSizeInfo thisInstallSizeInfo = (IInstallSizeInfo) installSizes.get(j);
			if (asArtifact(thisInstallSizeInfo) == null) {
				if (setActiveAtIndex.contains(j))
					newSetActiveAtIndex.add(newInstallSizes.size());
				newInstallSizes.add(thisInstallSizeInfo);
			}
		}

		// Copy the artifacts of the incoming adapter data into the matching
		// artifact XML children before the collections are replaced.
		
		if ( !replaceArtifactXml(this, adapterData) )
			return false;
		
		// Fields are swapped only after every check has passed, so a failed call changes nothing.
		installSizes = newInstallSizes;
		setActiveAtIndex = newSetActiveAtIndex;

		return true;
	}
	
	/**
	 * Both trees must list the same artifacts in the same depth-first order before any child XML
	 * is rewritten.
	 */
	private static boolean replaceArtifactXml( IHasAdapterDataChildren x, IHasAdapterDataChildren y) {
		ArrayList xc = getArtifactXmlChildren(x);
		ArrayList yc = getArtifactXmlChildren(y);
		if (!artifactXmlMatch(xc, yc))
			return false;
		
		replaceArtifactXml(x, yc.iterator());
		return true;
	}
	
	/**
	 * Walks x depth first in the same order getArtifactXmlChildren used, so yIter hands out the
	 * matching child each time.
	 */
	private static void replaceArtifactXml(IHasAdapterDataChildren x, Iterator yIter) {
		for (CommonAdapterData data : x.getChildren()) {
			if (data.getArtifact() != null) {
				CommonAdapterData newData = (CommonAdapterData) yIter.next();
				data.setArtifact(newData.getArtifact());
			}
			replaceArtifactXml(data, yIter);
		}
	}
	
	private static ArrayList getArtifactXmlChildren(IHasAdapterDataChildren x) {
		ArrayList result = new ArrayList();
		getArtifactXmlChildren(x, result);
		return result;
	}

	private static void getArtifactXmlChildren(IHasAdapterDataChildren x, ArrayList result) {
		for (CommonAdapterData data : x.getChildren()) {
			if (data.getArtifact() != null) {
				result.add(data);
			}
			getArtifactXmlChildren(data, result);
		}
	}
	
	private static boolean artifactXmlMatch(ArrayList xc, ArrayList yc) {
		if (xc.size() != yc.size())
			return false;
		
		for (Iterator i = xc.iterator(), j = yc.iterator(); i.hasNext();) {
			CommonAdapterData xd = (CommonAdapterData) i.next();
			CommonAdapterData yd = (CommonAdapterData) j.next();
			IArtifact xa = xd.getArtifact();
			IArtifact ya = yd.getArtifact();
			if (!ArtifactKeyUtil.isSameArtifactIgnoreVersion(xa, ya))
				return false;
		}
		return true;
	}

	private static IInstallSizeInfo asInstallSizeInfo(IArtifact artifact) {
		// Returns whatever the platform adapter manager gives back, which may be null.
		IInstallSizeInfo installSizeInfo = Platform.getAdapterManager().getAdapter(artifact, IInstallSizeInfo.class);
		return installSizeInfo;
	}

	public static IArtifact asArtifact(IInstallSizeInfo installSizeInfo) {
		// Info that is not IAdaptable, such as the one SizeInfoParserHelper builds, never yields
		// an artifact.
		if (installSizeInfo instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) installSizeInfo;
			return adaptable.getAdapter(IArtifact.class);
		}

		return null;
	}

	/**
	 * Adds IInstallSizeInfo to this collection. Allow IInstallSizeInfo objects
	 * that does not have artifact.
	 * 
	 * @param installSizeInfo
	 *            the IInstallSizeInfo instance to be added.
	 * @return true if the info was added
	 */
	public boolean addInstallSizeInfo(IInstallSizeInfo installSizeInfo, boolean isActive) {
		boolean added;
		// Locks on the list so the add and its active index are recorded together; a new active
		// entry gets index size - 1.
		synchronized (installSizes) {
			added = installSizes.add(installSizeInfo);
			if (added && isActive) {
				setActiveAtIndex.add(installSizes.size() - 1);
			}
		}
		return added;
	}

	/**
	 * Determines if the given artifact was designated active. This method only
	 * identifies that the specified artifact was specified active in the
	 * adaptable IU. A true result does NOT indicate the artifact is "supposed
	 * to be installed".
	 * 
	 * @param artifact
	 *            the IArtifact instance.
	 * @return true if the artifact was specified active, otherwise false.
	 */
	public boolean isActiveArtifact(IArtifact artifact) {
		IInstallSizeInfo installSizeInfo = asInstallSizeInfo(artifact);
		return isActive(installSizeInfo);
	}

	/**
	 * Determines if the given install size info was designated active. This
	 * method only identifies that it was specified active in the adaptable IU.
	 * A true result does NOT indicate the artifact is "supposed to be
	 * installed".
	 * 
	 * @param installSizeInfo
	 *            the IInstallSizeInfo instance.
	 * @return true if the info was specified active, otherwise false.
	 */
	public boolean isActive(IInstallSizeInfo installSizeInfo) {
		for (int i = 0; i < installSizes.size(); i++) {
			IInstallSizeInfo isi = (IInstallSizeInfo) installSizes.get(i);
			// The same info may appear more than once; it counts as active if any of its indexes
			// is active.
			if (installSizeInfo.equals(isi) && setActiveAtIndex.contains(i)) {
				return true;
			}
		}
		return false;
	}

	public int artifactIndexOf(IArtifact artifact) {
		IInstallSizeInfo installSizeInfo = asInstallSizeInfo(artifact);
		return installSizeIndexOf(installSizeInfo);
	}

	public int installSizeIndexOf(IInstallSizeInfo installSizeInfo) {
		return installSizes.indexOf(installSizeInfo);
	}

	/**
	 * Returns whether this IAdaptableIU supports direct access to the specified
	 * artifact.
	 * 
	 * @param artifact
	 *            the IArtifact instance.
	 * @return true if the artifact is supported directly, otherwise false.
	 */
	public boolean supportsDirectAccess(IArtifact artifact) {
		return false;
	}

	/**
	 * Get all the children
	 * 
	 * @return a non-null array of children, may be length 0
	 */
	public CommonAdapterData[] getChildren() {
		return (CommonAdapterData[]) children.toArray(new CommonAdapterData[children.size()]);
	}

	/**
	 * Get the number of children
	 * 
	 * @return 0 or more
	 */
	public int getChildCount() {
		return children.size();
	}

	/**
	 * Return a child
	 * 
	 * @param index
	 *            the index
	 * @return the child at the given index
	 * @throws IndexOutOfBoundsException
	 *             if the index is < 0 or >= getChildCount()
	 */
	public CommonAdapterData getChild(int index) {
		return (CommonAdapterData) children.get(index);
	}

	/**
	 * Add a child
	 * 
	 * @param data
	 *            the child
	 */
	public void addChild(CommonAdapterData data) {
		children.add(data);
	}

	public boolean isExploded(IInstallSizeInfo installSizeInfo) {
		IArtifact artifact = asArtifact(installSizeInfo);
		if (artifact != null)
			return artifact.isExploded();
		return false;
	}

	/**
	 * Return the parent IU or <code>null</code> if there is none
	 * 
	 * @return the parent IU or <code>null</code> if there is none
	 */
	public IInstallableUnit getParent() {
		return parent;
	}

	public void setParent(IInstallableUnit parent) {
		// Keeps the link two-way: the old parent drops this data, the new one points to it.
		// Setting the same parent again does nothing.
		if (parent != this.parent) {
			if (this.parent != null) {
				assert this.parent.getAdapterData() == this;
				this.parent.setAdapterData(null);
			}
			this.parent = parent;
			if (this.parent != null)
				this.parent.setAdapterData(this);
		}
	}

	/**
	 * The parent is reset so a clone is never attached to the original IU. Children are cloned one
	 * by one, and installSizes and setActiveAtIndex are copied so the clone does not share them.
	 */
	public Object clone() throws CloneNotSupportedException {
		IAdapterData result = (IAdapterData) super.clone();
		// Don't clone the parent pointer
		result.parent = null;
		result.installSizes = new ArrayList(installSizes);
		result.setActiveAtIndex = new HashSet(setActiveAtIndex);
		// Do a deep clone of the children
		ArrayList originalChildren = result.children;
		result.children = new ArrayList(originalChildren.size());
		for (Iterator iterator = originalChildren.iterator(); iterator.hasNext();) {
			CommonAdapterData child = (CommonAdapterData) iterator.next();
			CommonAdapterData clonedChild = (CommonAdapterData) child.clone();
			result.addChild(clonedChild);
		}
		return result;
	}

	private boolean isReplacementMetadata() {
		if (parent == null)
			return false;
		// Any value, even an empty string, marks this data as replacement metadata.
		String value = parent.getProperties().getProperty("replace.metadata");
		if (value != null)
			return true;

		return false;
	}

}
