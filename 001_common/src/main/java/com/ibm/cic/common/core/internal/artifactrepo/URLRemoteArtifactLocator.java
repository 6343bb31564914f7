/*
 * Locates an artifact reachable at a URL, delegating existence checks and downloads to
 * URLContentLocator with this locator and the URL. Whether a failed transfer is retried is decided
 * by the download handler registered in TransferManager for the URL's protocol, with the inherited
 * policy used when no handler is registered. getWebURL exposes the URL itself, and revealFile
 * gives a local file only where FileURLUtil can convert the URL.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.impl.AbstractArtifactLocator;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.URLContentLocator;
import com.ibm.cic.common.core.utils.FileURLUtil;
import com.ibm.cic.common.core.utils.UserNames;
import com.ibm.cic.common.downloads.DownloadHandler;
import com.ibm.cic.common.downloads.DownloadRetryLevel;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.IDownloadSession;
import com.ibm.cic.common.downloads.IDownloadedFile;
import com.ibm.cic.common.downloads.ITransferMonitor;
import com.ibm.cic.common.downloads.ResumableDownloadProgress;
import com.ibm.cic.common.downloads.TransferManager;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class URLRemoteArtifactLocator extends AbstractArtifactLocator {
  private final URL url;

  public URLRemoteArtifactLocator(IRepository artifactRepo, URL url,
      IArtifact locatorArtifactWithAtocContentInfo, IContentInfo expectedContentInfo) {
    super(artifactRepo, locatorArtifactWithAtocContentInfo, expectedContentInfo);
    this.url = url;
  }

  @Override
  public UserNames getUserNames() {
    // User-facing names pair the logical name with the full URL text.
    return new UserNames(getLogicalName(), url.toString());
  }

  @Override
  public IStatus validateExists(int severity, IProgressMonitor monitor) {
    // Messages use the repository's user names; the monitor is passed on to the check.
    return URLContentLocator.validateURLExists(severity, getArtifactRepository().getUserNames(),
        this, url, monitor);
  }

  public URL getWebURL() {
    return url;
  }

  @Override
  public File revealFile() {
    // may return a file, if the URL points to a file
    File file = FileURLUtil.toFile(url);
    return file;
  }

  @Override
  protected DownloadRetryLevel retryLevel(Exception exception) {
    // The handler is looked up by protocol; for an "https" URL it is the one registered for
    // "https".
    DownloadHandler handler = TransferManager.INSTANCE.getHandler(url.getProtocol());
    if (handler == null) {
      return super.retryLevel(exception);
    }

    return handler.retryLevel(exception);
  }

  @Override
  protected IDownloadedFile doDownloadToFileNoValidationNoResumeRetry(IDownloadSession session,
      IPath destinationLocation, ITransferMonitor transferPerformance,
      ResumableDownloadProgress.IResumableDownloadProgress progress, long[] outReadBytes) {
    // The helper receives outReadBytes so it can report the bytes transferred in its first
    // element.
    return URLContentLocator.downloadToFileNoValidationNoResumeRetry(this, session, url,
        destinationLocation, transferPerformance, progress, outReadBytes);
  }

  @Override
  public String toString() {
    String s = super.toString();
    // For example, the inherited text followed by " at " and the URL.
    return s + " at " + this.url.toString();
  }
}
