/*
 * Holds the versions of the metadata and install-publication formats, and converts between a
 * Version and the version data of a processing instruction. formatVersion writes that data, and
 * extractVersion reads it back.
 */
package com.ibm.cic.common.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Versions of the metadata and install-publication formats, and the reading and writing of the
 * <code>version="x.y.z"</code> data of a format's processing instruction.
 */
public class MetaInfo {

	/** Version of the metadata this code writes. */
	public static final Version METADATA_VERSION = new Version(0, 0, 4);

	/** Versions of the metadata this code reads. */
	public static final VersionRange METADATA_TOLERANCE = new VersionRange(new Version(0, 0, 0), true, new Version(0, 1, 0), false);

	/** Version of the install publication. */
	public static final Version INSTALL_PUBLICATION_VERSION = new Version(0, 0, 1);

	/**
	 * Captures the text between single or double quotes after version=, with optional spaces
	 * around the equals sign; e.g. version = '0.0.4' gives 0.0.4.
	 */
	private static final Pattern VERSION_DATA = Pattern.compile("version\\s*=\\s*[\"']([^\"']*)[\"']"); //$NON-NLS-1$

	/**
	 * Returns the version in the data of a processing instruction, or {@link Version#emptyVersion}
	 * when the data holds none.
	 */
	public static Version extractVersion(String data) {
		if (data == null)
			return Version.emptyVersion;
		Matcher m = VERSION_DATA.matcher(data);
		if (!m.find())
			return Version.emptyVersion;
		// find() takes the first match, and Version.parseVersion throws IllegalArgumentException
		// when the quoted text is not a valid version.
		return Version.parseVersion(m.group(1).trim());
	}

	/** Returns the data of a processing instruction that carries the version. */
	public static String formatVersion(Version version) {
		return "version=\"" + version + '"'; //$NON-NLS-1$
	}
}
