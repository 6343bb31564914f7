/*
 * Locates an artifact stored as a plain file on the local file system. Existence checks and
 * copying are delegated to static helpers of FileContentLocator, which receive this locator and
 * its file. revealFile returns the file directly, and getWebURL always returns null.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.FileContentLocator;
import com.ibm.cic.common.core.artifactrepo.impl.AbstractArtifactLocator;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class FileArtifactLocator extends AbstractArtifactLocator {
  private final File file;

  public FileArtifactLocator(IRepository artifactRepoInstance,
      IArtifact locatorArtifactWithAtocContentInfo, IContentInfo expectedContentInfo, File file) {
    super(artifactRepoInstance, locatorArtifactWithAtocContentInfo, expectedContentInfo);
    this.file = file;
  }

  @Override
  public UserNames getUserNames() {
    // User-facing names pair the artifact's logical name with the file path.
    return new UserNames(getLogicalName(), file.toString());
  }

  @Override
  public IStatus validateExists(int severity, IProgressMonitor monitor) {
    // Messages use the repository's user names, not this locator's.
    return FileContentLocator
        .validateFileExists(severity, getArtifactRepository().getUserNames(), this, file);
  }

  public URL getWebURL() {
    return null;
  }

  @Override
  public File revealFile() {
    return file;
  }

  @Override
  protected IDownloadedFile doDownloadToFileNoValidationNoResumeRetry(IDownloadSession session,
      IPath destination, ITransferMonitor transferPerformance,
      ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
    // The helper receives outReadBytes so it can report the number of bytes copied in its first
    // element.
    return FileContentLocator.downloadToFileNoValidationNoResumeRetry(this, session, file,
        destination, transferPerformance, progress, outReadBytes);
  }

  @Override
  public String toString() {
    String s = super.toString();
    // For example, the inherited text followed by " at " and the file path.
    String msg = s + " at " + file.toString();
    return msg;
  }
}
