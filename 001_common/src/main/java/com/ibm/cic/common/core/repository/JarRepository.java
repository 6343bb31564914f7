/*
 * Differs from a zip repository only in its type and version strings and in the archive extension
 * it reports.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.utils.CicConstants;

/**
 * A repository stored inside a single jar archive (type "Jar", chosen for a ".jar" location): a
 * zip repository whose archive has the jar extension.
 */
public class JarRepository extends ZipRepository {

	public static final String JAR_REPOSITORY_TYPE = "Jar"; //$NON-NLS-1$
	public static final String JAR_REPOSITORY_VERSION = "0.0.0.1"; //$NON-NLS-1$

	public JarRepository() {
		super(JAR_REPOSITORY_TYPE, JAR_REPOSITORY_VERSION);
	}

	/**
	 * Overrides the zip extension, so the archive is named and looked for with the jar extension
	 * instead.
	 */
	public String getDotFileExt() {
		return CicConstants.getJarFileDotExt();
	}
}
