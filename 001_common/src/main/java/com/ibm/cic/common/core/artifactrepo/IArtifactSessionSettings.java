/*
 * Declares the changeable settings of an artifact session as getter and setter pairs: the
 * validation policy, whether a table of contents is used, the unique temp directory for downloads
 * in progress, and the progress formatter.
 */
package com.ibm.cic.common.core.artifactrepo;

import com.ibm.cic.common.core.utils.TempUtil;

/**
 * The settings of an artifact session.
 */
public interface IArtifactSessionSettings {

	public ValidationPolicy getValidationPolicy();

	public void setValidationPolicy(ValidationPolicy vp);

	public boolean getUseToc();

	public void setUseToc(boolean useToc);

	public TempUtil.UniqueTempDir getDownloadInProgressDir();

	public void setDownloadInProgressDir(TempUtil.UniqueTempDir dir);

	public ArtifactProgressFormatter.IArtifactProgressMonitorFormatter getProgressFormatter();

	public void setProgressFormatter(ArtifactProgressFormatter.IArtifactProgressMonitorFormatter formatter);
}
