/*
 * Decides whether a repository holds an offering's or fix's files for a given platform. It builds
 * a RepositoryDigestOfferingData for the identity and version, fills its platform slice from the
 * repository's site properties, and lets that object check os and arch. isMoreApplicable applies
 * this check to the running platform to prefer one reference over another. The string helpers
 * format a platform for slice values and for display.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.model.proxy.IOfferingReference;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestOfferingData;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Platform slices: a repository may hold the files of an offering or fix for some platforms only.
 * The slice is the site property "PLATFORMS_&lt;id&gt;~&lt;version&gt;" of its repository.
 */
public class SliceUtils {

	private SliceUtils() {
	}

	/**
	 * Checks whether the repository of the offering or fix holds its files for the given platform.
	 * @return OK when it does, or when the offering or fix is not sliced
	 */
	public static IStatus checkPlatform(IOfferingOrFix offeringOrFix, String os, String arch) {
		IRepository repository = offeringOrFix.getRepository();
		// Without a repository or its info there is no slice to read, so the platform counts as
		// supported rather than rejected.
		if (repository == null || repository.getRepositoryInfo() == null) {
			return Status.OK_STATUS;
		}
		RepositorySiteProperties siteProperties = repository.getSiteProperties();
		if (siteProperties == null) {
			return Status.OK_STATUS;
		}
		// A fresh data object is built only to parse the slice from the properties, so nothing
		// carries over between calls.
		RepositoryDigestOfferingData slice = new RepositoryDigestOfferingData(offeringOrFix.getIdentity(), offeringOrFix.getVersion());
		slice.setPlatformSlice(siteProperties.getProperties());
		return slice.checkPlatformSlice(os, arch);
	}

	/**
	 * @return true if the first reference suits the running platform and the second does not
	 */
	public static boolean isMoreApplicable(IOfferingReference ref, IOfferingReference other) {
		String os = Platform.getOS();
		String arch = Platform.getOSArch();
		// Both checks use the same os and arch; when both references suit the platform, or neither
		// does, the result is false.
		return checkPlatform(ref, os, arch).isOK() && !checkPlatform(other, os, arch).isOK();
	}

	/**
	 * @return the platform as written in a slice property value: "os=..,arch=..", "os=.." or
	 *         "arch=.."
	 */
	public static String platformToString(String os, String arch) {
		StringBuffer sb = new StringBuffer();
		// Example: os "linux" and arch "x86" give "os=linux,arch=x86", arch only gives "arch=x86",
		// and both null give an empty string.
		if (os != null) {
			sb.append("os=").append(os); //$NON-NLS-1$
		}
		if (arch != null) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("arch=").append(arch); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * @return the platform as shown to users
	 */
	public static String platformToDisplayName(String os, String arch) {
		// Null parts become empty strings before binding, and trim removes the blank left at an
		// edge when one part is missing.
		return NLS.bind(Messages.Platform_Display_Name, os == null ? "" : os, arch == null ? "" : arch).trim(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
