package com.ibm.cic.common.core.internal.artifactrepo;

import java.io.File;

/**
 * Provides a default implementation for implementers of {@link IRevealArtifactFileLocations}.
 * This avoids each implementor have to repeat the default implementation like {@link #revealUsedArtifactRoots()}.
 */
public abstract class AbstractRevealArtifactFileLocations implements IRevealArtifactFileLocations {
  
  /**
   * Shared zero-length arrays; callers get the same instance each time, so the defaults report
   * "nothing to reveal" without allocating or returning null.
   */
  static final String[] EMPTY_STRING_ARRAY = new String[0];
  static final File[] EMPTY_FILE_ARRAY = new File[0];
   
  @Override
  public String[] revealArtifactRootNames() {
    return EMPTY_STRING_ARRAY;
  }

  @Override
  public File[] revealUsedArtifactRoots() {
    return EMPTY_FILE_ARRAY;
  }

}
