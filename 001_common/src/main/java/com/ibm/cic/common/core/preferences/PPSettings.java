/*
 * Computes the default application data directory for each operating system through the platform
 * policy factory it extends. The create methods return inner-class policies.
 * getDefaultIMCacheLocation asks the factory for the current platform's policy and calls its
 * override, so the folder layout for each platform lives in one small class.
 */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.utils.AbstractPlatformPolicyFactory;
import com.ibm.cic.common.core.utils.PlatformUtils;

import java.io.File;
import java.util.Locale;

/**
 * A platform policy factory to centralize the platform specific defaults of
 * CicCommonSettings.
 */
class PPSettings extends AbstractPlatformPolicyFactory {

	/**
	 * The policies are inner classes, so they need this enclosing instance to be created.
	 */
	private final static PPSettings INSTANCE = new PPSettings();

	/**
	 * Returns the default application data location: a product folder under the platform's data
	 * folder for the current access rights mode (see {@link PlatformUtils#getDefaultDataLocation()}).
	 * 
	 * @return the default application data location
	 */
	static String getDefaultIMCacheLocation() {
		// Every policy created here extends PPCommon, so the cast holds, and the policy's own
		// override picks the path.
		return ((PPCommon) INSTANCE.getPlatformPolicy()).getDefaultIMCacheLocation();
	}

	@Override
	protected Object createLinuxPolicy() {
		return new PPCommon();
	}

	@Override
	protected Object createWindowsPolicy() {
		return new PPWindows();
	}

	@Override
	protected Object createZOSPolicy() {
		return new PPZOS();
	}

	/**
	 * Default policy: &lt;data folder&gt;/ibm/InstallationManager.
	 */
	class PPCommon {
		String getDefaultIMCacheLocation() {
			// The company name is lower-cased with Locale.ENGLISH so the folder name does not
			// change with the user's default locale. The product name without spaces follows.
			File company = new File(PlatformUtils.getDefaultDataLocation(), CicCommonSettings.COMPANY.toLowerCase(Locale.ENGLISH));
			return new File(company, CicCommonSettings.PRODUCT_NO_SPACE).getPath();
		}
	}

	/**
	 * Windows policy: &lt;data folder&gt;\IBM\Installation Manager.
	 */
	class PPWindows extends PPCommon {
		@Override
		String getDefaultIMCacheLocation() {
			File company = new File(PlatformUtils.getDefaultDataLocation(), CicCommonSettings.COMPANY);
			// Windows keeps the company name's case and uses the product name with its spaces.
			return new File(company, CicCommonSettings.PRODUCT).getPath();
		}
	}

	/**
	 * z/OS policy: the z/OS data folders are already the product's folders.
	 */
	class PPZOS extends PPCommon {
		@Override
		String getDefaultIMCacheLocation() {
			return PlatformUtils.getDefaultDataLocation();
		}
	}
}
