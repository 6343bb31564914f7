package com.ibm.cic.common.core.artifactrepo.base;

import com.ibm.cic.common.core.artifactrepo.IReadArtifactRepo;

/**
 * Create an artifact session object that can be attached to an IArtifactSession
 * instance.
 */
public interface IArtifactSessionAtoc {
	/**
	 * Get an atoc for a given repository.
	 * 
	 * @param repo
	 *            repository of the atoc
	 * @return the atoc for the repository (or null if not created)
	 */
	IReadArtifactRepo.IArtifactToc getArtifactToc(IReadArtifactRepo repo);

	/**
	 * Save computed atoc for the repository.
	 * 
	 * @param repo
	 *            repository of the atoc
	 * @param dataAtoc
	 *            the instance of atoc to save
	 */
	void setArtifactToc(IReadArtifactRepo repo, IReadArtifactRepo.IArtifactToc dataAtoc);
}
