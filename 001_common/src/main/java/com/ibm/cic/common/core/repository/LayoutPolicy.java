/*
 * Maps kinds of content to paths under a repository. Subclasses supply the policy id and version
 * and the relative directories, and this base class builds the absolute (FQ) paths by appending
 * those directories to the repository location. A policy is bound to one repository when it is
 * constructed. setDefaultSiteInformation writes its id and version into that repository's site
 * properties, so the layout can be checked when the repository is read again.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.IContent;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Where a file based repository keeps its files. The site properties name the policy and its
 * version (keys "LayoutPolicy" and "LayoutPolicyVersion"); a repository written with another
 * policy, or a newer version of it, is not read. Locations called FQ are absolute, the others
 * are relative to the repository location.
 */
public abstract class LayoutPolicy {

	public static final ICicLocation EMPTY_LOCATION = CicConstants.EMPTY_LOCATION;

	private final IRepository m_repository;

	protected LayoutPolicy(IRepository repository) {
		m_repository = repository;
	}

	/** @return the id of the policy, as written in the site properties */
	public abstract String getId();

	/** @return the version of the policy, as written in the site properties */
	public abstract String getVersion();

	/** @return the directory holding the content of the given kind (IOffering, IFix...) */
	public abstract ICicLocation getRelativeTopDirPath(Class contentClass);

	/** @return the directory of the language files */
	public abstract ICicLocation getRelativeTopNLSDirPath();

	/** @return the file holding the imported P2 repository */
	public abstract ICicLocation getRelativeP2FilePath();

	public IRepository getRepository() {
		return m_repository;
	}

	/**
	 * @return OK if a repository with this layout can be created for the info
	 */
	public IStatus canCreateRepository(IRepositoryInfo repoInfo) {
		return Status.OK_STATUS;
	}

	/**
	 * Writes the id and version of this policy into the site properties of the repository and
	 * saves them.
	 */
	public IStatus setDefaultSiteInformation() {
		// Both keys are set before the single save, and the status of that save is returned
		// unchanged.
		RepositorySiteProperties siteProperties = getRepository().getSiteProperties();
		siteProperties.setProperty(RepositorySiteProperties.KEY_ID, getId());
		siteProperties.setProperty(RepositorySiteProperties.KEY_VERSION, getVersion());
		return siteProperties.save();
	}

	/** @return the location of the repository */
	public ICicLocation getFQTopBaseDirPath() {
		// Every FQ path starts here and asks the repository for its location on each call, so
		// paths always follow the repository's current location.
		return getRepository().getLocation();
	}

	public ICicLocation getFQTopNLSPath() {
		return getFQTopBaseDirPath().append(getRelativeTopNLSDirPath());
	}

	public ICicLocation getFQTopP2Path() {
		return getFQTopBaseDirPath().append(getRelativeP2FilePath());
	}

	/** @return the directory of the content */
	public ICicLocation getCalculatedFQDirPath(IContent content) {
		// Uses the runtime class of the content. An offering implementation therefore resolves to
		// the offering directory, and a class the policy does not know gets whatever that policy
		// returns for it.
		return getFQTopBaseDirPath().append(getRelativeTopDirPath(content.getClass()));
	}

	public String toString() {
		return getId() + ' ' + getVersion();
	}
}
