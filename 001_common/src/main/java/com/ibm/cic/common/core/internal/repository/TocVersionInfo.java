/*
 * Constants for TOC versioning: the known versions, the accepted ranges and related key names.
 */
package com.ibm.cic.common.core.internal.repository;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public interface TocVersionInfo {
	String PI_TOC = "toc"; //$NON-NLS-1$
	String PI_VERSION = "version"; //$NON-NLS-1$

	/** Version reported in the TOC */
	String PI_TOC_VERSION="0.0.1"; //$NON-NLS-1$
	
	Version VERSION_0 = new Version(0, 0, 0);

	Version VERSION_1 = new Version(0, 0, 1);
	
	/** Current version of TOC file */
	Version VERSION_LATEST = VERSION_1;
	Version VERSION_MAX = new Version(0, 1, 0);
	
	VersionRange TOLERANCE_VERSION1_TO_MAX = new VersionRange(VERSION_1, true, VERSION_MAX, false);
	/**
	 * Accepts 0.0.0 up to but not including 0.1.0, so 0.0.9 passes and 0.1.0 fails; the range
	 * above differs only in rejecting 0.0.0.
	 */
	VersionRange TOLERANCE = new VersionRange(VERSION_0, true, VERSION_MAX, false);
	String PROP_TOC_VERSION = "cic.toc.version"; //$NON-NLS-1$
	
	String PROP_TOC_TOLERANCE = "cic.toc.tolerance"; //$NON-NLS-1$
}
