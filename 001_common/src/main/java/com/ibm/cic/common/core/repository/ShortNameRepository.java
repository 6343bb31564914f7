/*
 * Declares a RemoteRepository of type "ShortName" whose artifact repository is a
 * ShortNameArtifactRepository tied back to this instance.
 */
package com.ibm.cic.common.core.repository;

/**
 * A repository read like a "Remote" one whose artifact files are named by alias: the table of
 * contents of each directory gives the file of an alias (the artifacts "ad" of a disk).
 */
public class ShortNameRepository extends RemoteRepository {

	public static final String REPOSITORY_TYPE = "ShortName"; //$NON-NLS-1$

	public ShortNameRepository() {
		super(REPOSITORY_TYPE, REPOSITORY_VERSION);
		// The anonymous subclass makes getRepository return this outer repository, so the artifact
		// side reports its owner.
		setArtifactRepository(new ShortNameArtifactRepository() {
			public IRepository getRepository() {
				return ShortNameRepository.this;
			}
		});
	}
}
