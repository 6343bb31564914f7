/*
 * Version bounds of the artifact list format, where the lower bound is included and the upper
 * excluded. So 0.0.5 is readable, while 0.1.0 and above are not.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Versions of the artifact list format.
 */
public interface ArtifactListVersionInfo {

	Version ALIST_VERSION_0 = new Version(0, 0, 0);

	Version ALIST_VERSION_MAX = new Version(0, 1, 0);

	/**
	 * The versions of artifact lists that can be read.
	 */
	VersionRange ALIST_TOLERANCE = new VersionRange(ALIST_VERSION_0, true, ALIST_VERSION_MAX, false);
}
