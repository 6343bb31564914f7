/*
 * Declares how artifact sessions are made, and gives a shared factory whose every call returns a
 * new ArtifactSession.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.internal.artifactrepo.ArtifactSession;

/**
 * Creates artifact sessions.
 */
public interface IArtifactSessionFactory {

	public static final IArtifactSessionFactory INSTANCE = new IArtifactSessionFactory() {
		public IArtifactSession createArtifactSession() {
			// A new session is built on each call; none is shared between callers.
			return new ArtifactSession();
		}
	};

	/**
	 * @return a new session, to be closed by the caller
	 */
	public IArtifactSession createArtifactSession();
}
