/*
 * Names the artifact TOC format versions and the range of versions a reader accepts, which runs
 * from 0.0.0 up to, but not including, 0.1.0.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Constants describing the artifact table-of-contents format: its version and the range of versions
 * a reader accepts.
 */
public interface AtocVersionInfo {

	Version ATOC_VERSION_0 = new Version(0, 0, 0);

	Version ATOC_VERSION_1 = new Version(0, 0, 1);

	/** Current version of the artifact TOC file */
	Version ATOC_VERSION_LATEST = ATOC_VERSION_1;

	Version ATOC_VERSION_MAX = new Version(0, 1, 0);

	/**
	 * 0.0.0 is inside and 0.1.0 is outside, so 0.0.1 and 0.0.9 are accepted and 0.1.0 is refused.
	 */
	VersionRange ATOC_TOLERANCE = new VersionRange(ATOC_VERSION_0, true, ATOC_VERSION_MAX, false);
}
