/*
 * Pairs a logical name with a system name, and each getter falls back to the other name when its
 * own is null, so callers have something to show unless both are missing. The hasDistinct checks
 * and toString compare the two names so the same name is not shown twice.
 */
package com.ibm.cic.common.core.utils;

/**
 * The two names by which a user may know a repository, artifact or other location: its logical
 * name (e.g. the repository's name) and its system name (e.g. its path or URL). Either may be
 * missing.
 */
public class UserNames {
	private final String logicalName;
	private final String systemName;

	/**
	 * @param logicalName the logical name, may be null
	 * @param systemName the system name, may be null
	 */
	public UserNames(String logicalName, String systemName) {
		this.logicalName = logicalName;
		this.systemName = systemName;
	}

	/**
	 * @return the logical name, or the system name if there is no logical name
	 */
	public String getLogicalName() {
		return logicalName != null ? logicalName : systemName;
	}

	/**
	 * @return the system name, or the logical name if there is no system name
	 */
	public String getSystemName() {
		return systemName != null ? systemName : logicalName;
	}

	/**
	 * @return the system name alone, which may be null
	 */
	public String getPureSystemName() {
		return systemName;
	}

	/**
	 * @return whether there is a logical name that differs from the system name
	 */
	public boolean hasDistinctLogicalName() {
		// Example: ("Repo", "/r") gives true; ("/r", "/r") and (null, "/r") give false.
		return logicalName != null && !logicalName.equals(systemName);
	}

	/**
	 * @return whether there is a system name that differs from the logical name
	 */
	public boolean hasDistinctSystemName() {
		return systemName != null && !systemName.equals(logicalName);
	}

	@Override
	public String toString() {
		// Examples: ("Repo", "/r") gives "Repo (/r)"; ("/r", "/r") gives "/r"; (null, "/r") gives
		// "/r" through the fallback; both null gives "null" from String.valueOf.
		if (hasDistinctLogicalName() && hasDistinctSystemName()) {
			return logicalName + " (" + systemName + ')'; //$NON-NLS-1$
		}
		return String.valueOf(getLogicalName());
	}
}
