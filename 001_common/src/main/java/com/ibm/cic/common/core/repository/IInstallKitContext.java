/*
 * Lets a caller set the versions of the installed agent and of the running installer on an install
 * kit context. These setters replace the deprecated saveState and restoreState pair.
 */
package com.ibm.cic.common.core.repository;

/**
 * The context of a repository that holds an install kit: it requires a given installer version.
 */
public interface IInstallKitContext extends IRepositoryContext {

	public void setInstalledAgentVersions(IProvideAgentVersions installedAgent);

	public void setRunningInstallerVersions(IProvideAgentVersions runningInstaller);

	/**
	 * @deprecated the versions are set by the caller
	 */
	@Deprecated
	public Object saveState();

	/**
	 * @deprecated the versions are set by the caller
	 */
	@Deprecated
	public void restoreState(Object savedState);
}
