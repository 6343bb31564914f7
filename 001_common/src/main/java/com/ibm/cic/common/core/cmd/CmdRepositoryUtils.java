/*
 * Turns a package argument into an IdAndVersion by reusing the parser of the package parameter.
 */
package com.ibm.cic.common.core.cmd;

import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.IdAndVersion;

import org.osgi.framework.Version;

/**
 * Repository helpers for the command line.
 */
public class CmdRepositoryUtils {

	/**
	 * Splits a package given as "id" or "id_version" the way package parameters are read, for
	 * example "com.example.pkg_1.2.3.v2010" gives id "com.example.pkg" and version 1.2.3.v2010.
	 * A feature list after a ',' is ignored.
	 * 
	 * @return the id and the version, which is null when none was given
	 */
	public static IdAndVersion splitPackageIdVersion(String a_packageIdVersion) {
		CmdParamPackage.IdVersionFeatures ivf = CmdParamPackage.IdVersionFeatures.parse(a_packageIdVersion);
		// When the text cannot be parsed, the whole string becomes the id and no version is set.
		if (ivf == null) {
			return new IdAndVersion(new SimpleIdentity(a_packageIdVersion), null);
		}
		// The version text goes through the OSGi Version constructor, which throws
		// IllegalArgumentException for text that is not a valid version.
		Version version = ivf.version == null ? null : new Version(ivf.version);
		return new IdAndVersion(new SimpleIdentity(ivf.id), version);
	}
}
