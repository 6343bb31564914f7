/*
 * Holds the settings of an artifact session: whether table of contents files are used, the
 * validation policy, the progress formatter and the download-in-progress directory. The useToc
 * flag is forced to false whenever the user option to ignore these files is set, both in the
 * constructor and in setUseToc, so getUseToc cannot report true while that option is on.
 */
package com.ibm.cic.common.core.internal.artifactrepo;

import com.ibm.cic.common.core.artifactrepo.ArtifactProgressFormatter;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionSettings;
import com.ibm.cic.common.core.artifactrepo.ValidationPolicy;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.logging.Logger;

class ArtifactSessionSettings implements IArtifactSessionSettings {
  private static final Logger log = Logger.getLogger(ArtifactSessionSettings.class);

  private boolean useToc = true;
  private ValidationPolicy vp = ValidationPolicy.VP_SILENT;
  private ArtifactProgressFormatter.IArtifactProgressMonitorFormatter progressFormatter =
    ArtifactProgressFormatter.IArtifactProgressMonitorFormatter.DEFAULT_PROGRESS_FORMATTER;
  /**
   * Stays null until setDownloadInProgressDir is called.
   */
  private TempUtil.UniqueTempDir dipDir;
  
  public ArtifactSessionSettings(boolean useToc, ValidationPolicy vp) {
    this.useToc = useToc;
    this.vp = vp;
    // Applies the user option after storing the argument, so a caller passing true still gets
    // false when the option is set.
    if (checkLogIgnoreAtoc()) {
      this.useToc = false;
    }
  }

  /**
   * Check if we want to ignore Atoc files.
   */
  private boolean checkLogIgnoreAtoc() {
    // The option is only consulted when useToc is true, so the debug message is logged only when a
    // requested true is being overridden.
    if (useToc) {
      if (UserOptions.getIgnoreAtoc()) {
        log.debug("Artifact table of contents ignored based on UserOptions"); //$NON-NLS-1$
        return true;
      }
    }
    return false;
  }

  /**
   * Construct with default values
   */
  public ArtifactSessionSettings() {
    this(true, ValidationPolicy.VP_SILENT);
  }

  @Override
  public ValidationPolicy getValidationPolicy() {
    return vp;
  }

  @Override
  public void setValidationPolicy(ValidationPolicy vp) {
    // A null policy is rejected with NullPointerException, so the stored policy is not null after
    // this call.
    if (vp == null)
      throw new NullPointerException();
    this.vp = vp;
  }

  @Override
  public boolean getUseToc() {
    return this.useToc;
  }

  @Override
  public void setUseToc(boolean b) {
    this.useToc = b;
    
    // Same override as in the constructor; calling setUseToc(true) with the option set leaves the
    // flag false.
    if (checkLogIgnoreAtoc()) {
      this.useToc = false;
    }
  }


  @Override
  public TempUtil.UniqueTempDir getDownloadInProgressDir() {
    return dipDir;
  }

  @Override
  public void setDownloadInProgressDir(TempUtil.UniqueTempDir dir) {
    dipDir = dir;
  }

  @Override
  public ArtifactProgressFormatter.IArtifactProgressMonitorFormatter getProgressFormatter() {
    return progressFormatter;
  }


  @Override
  public void setProgressFormatter(ArtifactProgressFormatter.IArtifactProgressMonitorFormatter formatter) {
    this.progressFormatter = formatter;
  }



}
