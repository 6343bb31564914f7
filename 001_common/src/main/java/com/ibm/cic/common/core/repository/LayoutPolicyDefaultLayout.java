/*
 * Holds fixed names for the default layout: the policy id and version written to the site
 * properties, and one relative location per kind of content. The location is chosen by testing the
 * content class against each model interface in turn.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;

/**
 * The layout of directory and zip repositories: one directory per kind of content under the
 * repository location ("offerings", "fixes", "assemblies", "sus", "suFragments", "ius"), language
 * files under "nls" and an imported P2 repository in "p2/p2repository.zip".
 */
public class LayoutPolicyDefaultLayout extends LayoutPolicy {

	private static final String POLICY_ID = "DefaultLayout"; //$NON-NLS-1$
	private static final String POLICY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	/**
	 * These relative locations are shared by every instance. They hold no repository, and the base
	 * class appends them to the repository location.
	 */
	private static final ICicLocation OFFERINGS = new CicFileLocation("offerings"); //$NON-NLS-1$
	private static final ICicLocation FIXES = new CicFileLocation("fixes"); //$NON-NLS-1$
	private static final ICicLocation ASSEMBLIES = new CicFileLocation("assemblies"); //$NON-NLS-1$
	private static final ICicLocation SUS = new CicFileLocation("sus"); //$NON-NLS-1$
	private static final ICicLocation SU_FRAGMENTS = new CicFileLocation("suFragments"); //$NON-NLS-1$
	private static final ICicLocation IUS = new CicFileLocation("ius"); //$NON-NLS-1$
	private static final ICicLocation NLS = new CicFileLocation("nls"); //$NON-NLS-1$
	/**
	 * This is a file path, not a directory: the P2 repository is a single zip file inside the p2
	 * folder.
	 */
	private static final ICicLocation P2 = new CicFileLocation("p2/p2repository.zip"); //$NON-NLS-1$

	public LayoutPolicyDefaultLayout(IRepository repository) {
		super(repository);
	}

	public String getId() {
		return POLICY_ID;
	}

	public String getVersion() {
		return POLICY_VERSION;
	}

	/**
	 * @return the directory of the kind of content, or the repository root for another class
	 */
	public ICicLocation getRelativeTopDirPath(Class contentClass) {
		// The tests run in this order with isAssignableFrom, so a class implementing several of
		// these interfaces gets the first match. For example, a class that is both an IOffering
		// and an IInstallableUnit resolves to offerings, never to ius.
		if (IOffering.class.isAssignableFrom(contentClass)) {
			return OFFERINGS;
		} else if (IFix.class.isAssignableFrom(contentClass)) {
			return FIXES;
		} else if (IAssembly.class.isAssignableFrom(contentClass)) {
			return ASSEMBLIES;
		} else if (IShareableUnit.class.isAssignableFrom(contentClass)) {
			return SUS;
		} else if (ISuFragment.class.isAssignableFrom(contentClass)) {
			return SU_FRAGMENTS;
		} else if (IInstallableUnit.class.isAssignableFrom(contentClass)) {
			return IUS;
		}
		// Any other class gets the empty location, so getCalculatedFQDirPath appends nothing to
		// the repository location.
		return EMPTY_LOCATION;
	}

	public ICicLocation getRelativeTopNLSDirPath() {
		return NLS;
	}

	public ICicLocation getRelativeP2FilePath() {
		return P2;
	}
}
