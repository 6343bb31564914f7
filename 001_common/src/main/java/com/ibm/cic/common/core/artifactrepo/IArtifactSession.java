/*
 * Declares a session that is both a download session and an Eclipse log, carrying the artifact
 * settings that operations read.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.downloads.IDownloadSession;

import org.eclipse.core.runtime.ILog;

/**
 * A session of artifact operations: a download session with the artifact settings. Operations log
 * their history statuses to it.
 */
public interface IArtifactSession extends IDownloadSession, ILog {

	public IArtifactSessionSettings getSettings();
}
