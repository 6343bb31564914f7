/*
 * Chooses one policy object for the running operating system and builds it once, caching it for
 * later calls. Subclasses override the create methods for the platforms they support. The defaults
 * chain toward two base methods, one for Windows and one for Linux. Both base methods throw
 * UnsupportedOperationException, so a subclass must override at least the end of each chain it
 * relies on.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;

public abstract class AbstractPlatformPolicyFactory {

	/**
	 * Holds the policy after the first call. A null result from a create method is not kept, so
	 * the platform checks run again on the next call.
	 */
	private Object m_platformPolicy = null;
	
	protected Object getPlatformPolicy() {
		// Specific Windows versions are tested before the generic isWindows check, which would
		// otherwise catch them all. Any platform that matches no branch throws
		// UnsupportedOperationException.
		if (m_platformPolicy == null) {
			if (CicCommonSettings.isWindowsVista()) {
				m_platformPolicy = createWindowsVistaPolicy();
			} else if (CicCommonSettings.isWindows7()) {
				m_platformPolicy = createWindows7Policy();
			} else if (CicCommonSettings.isWindows8()) {
				m_platformPolicy = createWindows8Policy();
			} else if (CicCommonSettings.isWindows10()) {
				m_platformPolicy = createWindows10Policy();
			} else if (CicCommonSettings.isWindows2008Server()) {
				m_platformPolicy = createWindows2008ServerPolicy();
			} else if (CicCommonSettings.isWindows2008ServerR2()) {
				m_platformPolicy = createWindows2008ServerR2Policy();
			} else if (CicCommonSettings.isWindows2012Server()) {
				m_platformPolicy = createWindows2012ServerPolicy();
			} else if (CicCommonSettings.isWindows2016Server()) {
				m_platformPolicy = createWindows2016ServerPolicy();
			} else if (CicCommonSettings.isWindows()) {
				m_platformPolicy = createWindowsPolicy();
			} else if (CicCommonSettings.isLinux()) {
				m_platformPolicy = createLinuxPolicy();
			} else if (CicCommonSettings.isSolaris()) {
				m_platformPolicy = createSolarisPolicy();
			} else if (CicCommonSettings.isAix()) {
				m_platformPolicy = createAixPolicy();
			} else if (CicCommonSettings.isHpux()) {
				m_platformPolicy = createHpuxPolicy();
			} else if (CicCommonSettings.isMacOSX()) {
				m_platformPolicy = createMacOSXPolicy();
			} else if (CicCommonSettings.isZOS()) {
				m_platformPolicy = createZOSPolicy();
			} else if (CicCommonSettings.isOS400()) {
				m_platformPolicy = createOS400Policy();
			} else {
				throw new java.lang.UnsupportedOperationException();
			}
		}
		return m_platformPolicy;
	}

	/**
	 * Default chain for Windows. For example, on Windows 2016 Server the call goes to 2016 Server,
	 * then 10, then 2008 Server, then Vista, and finally reaches createWindowsPolicy.
	 */
	protected Object createWindowsVistaPolicy() {
		return createWindowsPolicy();
	}
	
	protected Object createWindows2008ServerPolicy() {
		return createWindowsVistaPolicy();
	}

	protected Object createWindows7Policy() {
		return createWindows2008ServerPolicy();
	}
	
	protected Object createWindows8Policy() {
			return createWindows2008ServerPolicy();
	}
	
	protected Object createWindows10Policy() {
		return createWindows2008ServerPolicy();
	}

	protected Object createWindows2008ServerR2Policy() {
		return createWindows7Policy();
	}
	
	protected Object createWindows2012ServerPolicy() {
		return createWindows8Policy();
	}
	
	protected Object createWindows2016ServerPolicy() {
		return createWindows10Policy();
	}
	
	protected Object createWindowsPolicy() {
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Solaris, AIX, HP-UX, Mac OS X, z/OS and OS/400 all fall back to this method by default.
	 */
	protected Object createLinuxPolicy() {
		throw new java.lang.UnsupportedOperationException();
	}
	
	protected Object createSolarisPolicy() {
		return createLinuxPolicy();
	}
	
	protected Object createAixPolicy() {
		return createLinuxPolicy();
	}

	protected Object createHpuxPolicy() {
		return createLinuxPolicy();
	}
	
	protected Object createMacOSXPolicy() {
		return createLinuxPolicy();
	}
	
	protected Object createZOSPolicy() {
		return createLinuxPolicy();
	}

	protected Object createOS400Policy() {
		return createLinuxPolicy();
	}

}
