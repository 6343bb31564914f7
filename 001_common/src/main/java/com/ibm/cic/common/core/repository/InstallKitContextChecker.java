/*
 * Checks a repository against the "InstallKit" context, using two agent-version providers that the
 * setters or restoreState supply before checkRequiredContext is called. A repository that has this
 * context but whose properties lack the requirement gets an error showing the expected syntax.
 * With a requirement, the named arguments im.version, im.internal.version, admin and user are
 * read. A repository that has the context passes only when the running installer's versions format
 * the same as the required ones. Any other repository always gets an error, whose message depends
 * on whether an installed agent is known and whether its internal version is older than the
 * required one.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class InstallKitContextChecker extends RepositoryContext.AbstractRepositoryContext implements IInstallKitContext {

	/**
	 * May stay null if never set; checkRequiredContext then reports only the required version.
	 */
	private IProvideAgentVersions installedAgent;
	/**
	 * A null value is formatted as null versions, so the running-version match against a kit then
	 * fails.
	 */
	private IProvideAgentVersions runningAgent;

	public InstallKitContextChecker() {
		super("InstallKit"); //$NON-NLS-1$

	}

	@Override
	public void setInstalledAgentVersions(IProvideAgentVersions installedAgent) {
		this.installedAgent = installedAgent;
	}

	@Override
	public void setRunningInstallerVersions(IProvideAgentVersions runningInstaller) {
		this.runningAgent = runningInstaller;
	}

	@Override
	@Deprecated
	public Object saveState() {
		// The order (installed, running) must match what restoreState reads back.
		return new Object[] { installedAgent, runningAgent };
	}

	@Override
	@Deprecated
	public void restoreState(Object savedState) {
		// Any state that is not an array is ignored and leaves both fields unchanged.
		if (savedState instanceof Object[]) {
			Object[] arr = (Object[]) savedState;
			this.installedAgent = (IProvideAgentVersions) arr[0];
			this.runningAgent = (IProvideAgentVersions) arr[1];
		}
	}

	/**
	 * Builds the syntax hint put into every argument and version error, listing the four argument
	 * names read below.
	 */
	private String getRequireContextSyntax() {
		return NLS.bind(Messages.InstallKitContextChecker_requireContextSyntax,
				"RequireContext", //$NON-NLS-1$
				getRepositoryContextId(),
				"im.version", //$NON-NLS-1$
				"im.internal.version", //$NON-NLS-1$
				"admin", //$NON-NLS-1$
				"user" //$NON-NLS-1$
				);
	}

	/**
	 * Versions are compared as these formatted strings, so both the display and internal parts
	 * must match.
	 */
	private String getLocalizedVersionInternalVersion(Version version, Version internalVersion) {
		return NLS.bind(Messages.InstallKitContextChecker_versionInternalVersion, version, internalVersion);
	}

	@Override
	public IStatus checkRequiredContext(IRepositoryInfo repoInfo, Map repoProperties) {
		if (!hasThisRequireContext(repoProperties)) {
			if (hasThisContext(repoInfo)) {
				IStatus status = Statuses.ERROR.get(
						6020,
						Messages.InstallKitContextChecker_missingRepositoryPropertyRequireContext,
						new Object[] {
								"RequireContext", //$NON-NLS-1$
								getRequireContextSyntax()
						});
				return result(repoInfo, status);
			}
			return Status.OK_STATUS;
		}
		// Arguments are parsed before any is read; a missing or unparsable version argument raises
		// an exception here rather than a status.
		parseNamedArguments();
		Map args = getNamedArguments();
		Version installerVersion = getVersionArgument(args, "im.version"); //$NON-NLS-1$
		Version installerInternalVersion = getVersionArgument(args, "im.internal.version"); //$NON-NLS-1$
		String admin = getArgument(args, "admin"); //$NON-NLS-1$
		String user = getArgument(args, "user"); //$NON-NLS-1$
		if (hasThisContext(repoInfo)) {
			// the running installer must match the install kit version
			String strRunningVersion = null;
			if (runningAgent == null) {
				strRunningVersion = getLocalizedVersionInternalVersion(null, null);
			} else {
				strRunningVersion = getLocalizedVersionInternalVersion(
						runningAgent.getDisplayVersion(),
						runningAgent.getInternalVersion());
			}
			String strInstallerVersion = getLocalizedVersionInternalVersion(
					installerVersion,
					installerInternalVersion);
			if (!strInstallerVersion.equals(strRunningVersion)) {
				IStatus status = Statuses.ERROR.get(
						6020,
						Messages.InstallKitContextChecker_mismatchRunningInstallerAndInstallKit,
						new Object[] { repoInfo.getLocation(), strRunningVersion, strInstallerVersion,
								"RequireContext" } //$NON-NLS-1$
						);
				return result(repoInfo, status);
			}
			return result(repoInfo, Status.OK_STATUS);
		}
		IStatus status;
		if (installedAgent == null) {
			status = Statuses.ERROR.get(
					6020,
					Messages.InstallKitContextChecker_locationIsInstallKitVersion,
					new Object[] { repoInfo.getLocation(), installerVersion });
		} else {
			assert installedAgent.getDisplayVersion() != null;
			assert installedAgent.getInternalVersion() != null;
			// The internal version is only shown alongside when the display versions agree, since
			// otherwise the display versions alone tell them apart.
			boolean displayVersionEqual = installedAgent.getDisplayVersion().equals(installerVersion);
			String strInstallKitVersion = displayVersionEqual ?
					getLocalizedVersionInternalVersion(installerVersion, installerInternalVersion) :
					installerVersion.toString();
			// For example, installed internal 1.2.0 against required 1.3.0 gives a negative
			// result, so the message suggests the install command.
			int cmp = installedAgent.getInternalVersion().compareTo(installerInternalVersion);
			if (cmp < 0) {
				// installed is older than install kit version
				status = Statuses.ERROR.get(
						6020,
						Messages.InstallKitContextChecker_locationIsInstallKitVersion2,
						new Object[] { repoInfo.getLocation(), strInstallKitVersion,
								getInstallCommand(admin, user)
						});

			} else {
				// installed is not older than install kit version
				status = Statuses.ERROR.get(
						6020,
						Messages.InstallKitContextChecker_locationIsInstallKitVersion3,
						new Object[] { repoInfo.getLocation(), strInstallKitVersion,
								displayVersionEqual ?
										getLocalizedVersionInternalVersion(installedAgent.getDisplayVersion(),
												installedAgent.getInternalVersion()) :
										installedAgent.getDisplayVersion().toString()
						});
			}
		}
		return result(repoInfo, status);
	}

	private String getArgument(Map args, String argument) {
		return getArgument(args, argument, getRequireContextSyntax());
	}

	/**
	 * Picks the admin or user argument according to the current access-rights mode.
	 */
	private String getInstallCommand(String admin, String user) {
		return CicCommonSettings.getAccessRightsMode().isAdminMode() ? admin : user;
	}

	/**
	 * The emptyVersion default only holds until parsing; a bad value is rethrown with the argument
	 * name and the syntax hint.
	 */
	private Version getVersionArgument(Map args, String argument) {
		String value = getArgument(args, argument);
		Version v = Version.emptyVersion;
		try {
			v = new Version(value);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(NLS.bind(
					Messages.InstallKitContextChecker_requireContextInvalidVersion,
					"RequireContext", argument, getRequireContextSyntax()), e); //$NON-NLS-1$
		}
		return v;
	}
}
