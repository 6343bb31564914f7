package com.ibm.cic.common.core.model.adapterdata;

/**
 * Interface that represents size information of an artifact at install time. The
 * install size information comes from the adapterdata section of the IU and
 * represents how much total disk space will be used(directories included) to
 * contain the artifact after it is installed.
 */
public interface IInstallSizeInfo {
	/**
	 * Install size information has not been filled out
	 */
	public static final long UNDEFINED = -1l << 63;

	/**
	 * Returns the install size of the artifact.
	 * 
	 * @return total install size of artifact or UNDEFINED if the size is not
	 *         known
	 */
	public long getInstallSize();

	/**
	 * Returns the IArtifact corresponding to this object.
	 * @return The artifact (or null).
	 */
	public IArtifact getArtifact();
}
