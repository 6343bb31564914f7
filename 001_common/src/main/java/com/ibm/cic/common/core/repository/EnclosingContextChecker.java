/*
 * Checks a repository against the "EnclosingRepository" context. When the repository properties
 * carry this requirement, a non-empty "path" named argument is mandatory. A repository that has
 * the context itself passes. Any other repository gets a 6020 error naming its location and that
 * location with the path appended. getContextValue builds the matching context string for a given
 * path.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class EnclosingContextChecker extends RepositoryContext.AbstractRepositoryContext implements
		IEnclosingRepositoryContext {

	public EnclosingContextChecker() {
		super("EnclosingRepository"); //$NON-NLS-1$
	}

	private static final String ARG_PATH = "path"; //$NON-NLS-1$

	@Override
	public IStatus checkRequiredContext(IRepositoryInfo repoInfo, Map repoProperties) {
		if (!hasThisRequireContext(repoProperties)) {
			return Status.OK_STATUS;
		}
		parseNamedArguments();
		Map args = getNamedArguments();
		String path = (String) args.get(ARG_PATH);
		// A missing or empty path means the requirement itself is malformed, so this throws
		// instead of returning an error status.
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException(NLS.bind(
					Messages.RepositoryContext_requireEnclosingRepoMissingPathArg,
					"RequireContext", //$NON-NLS-1$
					getRepositoryContextId(),
					ARG_PATH));
		}
		if (hasThisContext(repoInfo)) {
			return result(repoInfo, Status.OK_STATUS);
		}
		// The path argument is resolved against the repository's own location, only to show in the
		// error message where the enclosing repository was expected.
		ICicLocation relativePath = new CicFileLocation(path);
		ICicLocation useLocation = repoInfo.getLocation().appendRelative(relativePath);
		return result(repoInfo, Statuses.ERROR.get(
				6020,
				Messages.RepositoryContext_requireEnclosingRepoMessage,
				new Object[] { repoInfo.getLocationStr(), useLocation })
				);
	}

	@Override
	public String getContextValue(IPath path) {
		// For a path "a/b" this yields "EnclosingRepository:path=a/b", using the same argument
		// name that checkRequiredContext reads.
		return NLS.bind("{0}:{1}={2}", //$NON-NLS-1$
				"EnclosingRepository", //$NON-NLS-1$
				ARG_PATH,
				path);
	}

}
