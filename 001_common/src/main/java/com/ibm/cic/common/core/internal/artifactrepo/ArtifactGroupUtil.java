package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Static helpers for reporting the statuses gathered while fetching an artifact from several
 * sources.
 */
public class ArtifactGroupUtil {
  /**
   * Logs intermediate messages. These messages do not need to cause the root
   * status to be reported as not OK.
   * 
   * @param log
   *          The log destination.
   * @param artifact
   *          The artifact, used for logging.
   * @param allStatus
   *          The status to add an log.
   */
  public static void logGetArtifactIntermediateIssues(Logger log, IArtifact artifact,
      List/* <IStatus> */allStatus) {
    // Content-not-found statuses are dropped, since a miss at one location is expected while
    // trying others; only the remaining issues are logged.
    ArrayList filteredList = new ArrayList(allStatus.size());
    for (Iterator iterator = allStatus.iterator(); iterator.hasNext();) {
      IStatus status = (IStatus) iterator.next();
      if (StatusCodes.isContentNotFound(status)) {
        continue;
      }
      filteredList.add(status);
    }
    // Nothing is logged when every status was a content-not-found, or the list was empty.
    if (filteredList.isEmpty()) {
      return;
    }

    String msg = Messages.ArtifactGroupUtil_get_artifact_intermediate_issues;
    msg = NLS.bind(msg, artifact.toUserString());
    IStatus[] children = (IStatus[]) filteredList.toArray(new IStatus[filteredList.size()]);
    // The remaining statuses become children of one multi-status, so they appear in the log as a
    // single entry headed by the artifact's user string.
    CicMultiStatus ms = Statuses.ST.createMultiStatus(children, msg);
    log.status(ms);
  }
}
