/*
 * Defines the catalogue of repository statuses and the ways to turn it into concrete statuses.
 * Each ST_ constant is a template whose message holds placeholders. The public constructors copy
 * the template's severity and code and bind its message with a repository, shown by its location
 * or else by its name, and with extra strings. The static createErrorStatus methods build plain
 * error statuses through Statuses instead, optionally logging them. The multi-status helpers wrap
 * a status together with a message or an exception for display.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The statuses of repository operations. The ST_ constants are templates: a status made from a
 * template has its severity and code, and its message bound with the repository and the other
 * arguments given.
 */
public class RepositoryStatus extends Status {

	/**
	 * The OK and warning templates share code 6000 and differ only in severity, so the code alone
	 * does not tell them apart.
	 */
	public static final RepositoryStatus ST_OK_REPOSITORY_STATUS_OK = new RepositoryStatus(IStatus.OK, 6000, Messages.Repo_RepositoryStatusOK);
	public static final RepositoryStatus ST_WARNING_REPOSITORY_STATUS_WARNING = new RepositoryStatus(IStatus.WARNING, 6000, Messages.Repo_RepositoryStatusWarning);
	public static final RepositoryStatus ST_ERROR_CANT_ADD_EXISTING_REPOSITORY_SITE_CLOSED = new RepositoryStatus(IStatus.ERROR, 6002, Messages.Repo_CantAddExistingRepositorySiteClosed);
	public static final RepositoryStatus ST_ERRORTEMPLT_CANT_ACCESS_REPOSITORY = new RepositoryStatus(IStatus.ERROR, 6003, Messages.Repo_CantAccessRepository);
	public static final RepositoryStatus ST_ERROR_CANT_CREATE_REPOSITORY = new RepositoryStatus(IStatus.ERROR, 6010, Messages.Repo_CantCreateRepository);
	public static final RepositoryStatus ST_ERROR_CANT_CREATE_REPOSITORY_ALREADY_EXISTS = new RepositoryStatus(IStatus.ERROR, 6011, Messages.Repo_CantCreateRepositoryAlreadyExists);
	public static final RepositoryStatus ST_ERROR_CANT_CREATE_REPOSITORY_BECAUSE = new RepositoryStatus(IStatus.ERROR, 6012, Messages.Repo_CantCreateRepositoryBecause);
	public static final RepositoryStatus ST_ERROR_CANT_CREATE_REPOSITORY_CANT_CREATE_FILE = new RepositoryStatus(IStatus.ERROR, 6013, Messages.Repo_CantCreateRepositoryCantCreate);
	public static final RepositoryStatus ST_ERROR_CANT_CREATE_REPOSITORY_CANT_DELETE_FILE = new RepositoryStatus(IStatus.ERROR, 6015, Messages.Repo_CantCreateRepositoryCantDelete);
	public static final RepositoryStatus ST_ERROR_CANT_CREATE_REPOSITORY_AT_REMOTE_LOC = new RepositoryStatus(IStatus.ERROR, 6016, Messages.Repo_CantCreateRepositoryAtRemoteLocation);
	public static final RepositoryStatus ST_ERROR_REPOSITORY_LOCATION_IS_NOT_PROVIDED = new RepositoryStatus(IStatus.ERROR, 6020, Messages.Repo_RepositoryLocationIsNotProvided);
	public static final RepositoryStatus ST_ERROR_REPOSITORY_IS_NOT_WRITABLE = new RepositoryStatus(IStatus.ERROR, 6021, Messages.Repo_RepositoryIsNotWritable);
	public static final RepositoryStatus ST_ERROR_REP_INFO_DOES_NOT_MATCH = new RepositoryStatus(IStatus.ERROR, 6022, Messages.Repo_RepositoryInfoDoesNotMatch);
	public static final RepositoryStatus ST_ERROR_UNSUPPORTED_REPOSITORY_TYPE = new RepositoryStatus(IStatus.ERROR, 6030, Messages.Repo_RepositoryType);
	public static final RepositoryStatus ST_ERROR_UNSUPPORTED_REPOSITORY_TYPE_VERSION = new RepositoryStatus(IStatus.ERROR, 6031, Messages.Repo_RepositoryTypeVersion);
	public static final RepositoryStatus ST_ERROR_UNSUPPORTED_LAYOUT_POLICY = new RepositoryStatus(IStatus.ERROR, 6032, Messages.Repo_UnsupportedLayoutPolicy);
	public static final RepositoryStatus ST_ERROR_UNSUPPORTED_LAYOUT_POLICY_VERSION = new RepositoryStatus(IStatus.ERROR, 6033, Messages.Repo_UnsupportedLayoutPolicyVersion);
	public static final RepositoryStatus ST_ERROR_CONTENT_ELEMENT_NOT_FROM_REPOSITORY = new RepositoryStatus(IStatus.ERROR, 6040, Messages.Repo_ContentNotFromRepository);
	public static final RepositoryStatus ST_ERROR_CONTENT_ELEMENT_CANT_BE_RESOLVED = new RepositoryStatus(IStatus.ERROR, 6041, Messages.Repo_ContentCantBeResolved);
	public static final RepositoryStatus ST_ERROR_CONTENT_ELEMENT_CANT_BE_SAVED = new RepositoryStatus(IStatus.ERROR, 6042, Messages.Repo_ContentElementCantBeSaved);
	public static final RepositoryStatus ST_ERROR_CONTENT_ELEMENT_CANT_BE_ADDED = new RepositoryStatus(IStatus.ERROR, 6043, Messages.Repo_ContentElementCantBeAdded);
	public static final RepositoryStatus ST_ERROR_CONTENT_ELEMENT_CANT_BE_DELETED = new RepositoryStatus(IStatus.ERROR, 6044, Messages.Repo_ContentElementCantBeDeleted);

	/** The location of the repository the status is about, if set */
	private String m_location;

	private RepositoryStatus(int severity, int code, String message) {
		// A null message becomes an empty string, so getMessage never returns null and later
		// binding always has text to work on. The plug-in id is always this core plug-in's, and no
		// exception is attached.
		super(severity, ComIbmCicCommonCorePlugin.getPluginId(), code, message == null ? "" : message, null); //$NON-NLS-1$
	}

	/**
	 * A status from the template, its message bound with the repository.
	 */
	public RepositoryStatus(RepositoryStatus template, IRepository repository) {
		// The template's message is the pattern. For example, a template reading "Cannot access
		// {0}" with a repository at /repos/a yields "Cannot access /repos/a".
		this(template.getSeverity(), template.getCode(), NLS.bind(template.getMessage(), repositoryName(repository)));
	}

	/**
	 * A status from the template, its message bound with the repository and an argument.
	 */
	public RepositoryStatus(RepositoryStatus template, IRepository repository, String arg) {
		// The repository fills {0} and arg fills {1}.
		this(template.getSeverity(), template.getCode(), NLS.bind(template.getMessage(), repositoryName(repository), arg));
	}

	/**
	 * A status from the template, its message bound with the argument (a repository location or
	 * a message).
	 */
	public RepositoryStatus(RepositoryStatus template, String arg) {
		// No repository is looked up here; arg alone fills {0}.
		this(template.getSeverity(), template.getCode(), NLS.bind(template.getMessage(), arg));
	}

	/**
	 * A status from the template, its message bound with both arguments.
	 */
	public RepositoryStatus(RepositoryStatus template, String arg0, String arg1) {
		this(template.getSeverity(), template.getCode(), NLS.bind(template.getMessage(), arg0, arg1));
	}

	private static String repositoryName(IRepository repository) {
		// A null repository binds as an empty string, not as "null".
		if (repository == null) {
			return ""; //$NON-NLS-1$
		}
		// The location is used only when the repository has an info and a non-null location
		// string; otherwise the name is used.
		if (repository.getRepositoryInfo() != null && repository.getLocationStr() != null) {
			return repository.getLocationStr();
		}
		return repository.getName();
	}

	/**
	 * Widens the protected Status.setException to public, so callers can attach an exception after
	 * building a status from a template.
	 */
	@Override
	public void setException(Throwable exception) {
		super.setException(exception);
	}

	/**
	 * Sets the location of the repository this status is about.
	 */
	public void setLocation(String location) {
		// The location is kept beside the message and does not change it, because the message was
		// bound at construction.
		m_location = location;
	}

	/**
	 * @return the location of the repository this status is about, or null
	 */
	public String getLocation() {
		return m_location;
	}

	/**
	 * An error status whose message is bound with the repository; it is logged to the given logger.
	 */
	public static IStatus createErrorStatus(String msg, IRepository repository, int code, Logger log) {
		return createErrorStatus(msg, repository, code, log, null);
	}

	/**
	 * An error status whose message is bound with the repository, carrying the exception; it is
	 * logged to the given logger.
	 */
	public static IStatus createErrorStatus(String msg, IRepository repository, int code, Logger log, Exception e) {
		// The repository fills {0} of msg; for example, "{0} failed" with a repository at /repos/a
		// gives "/repos/a failed".
		return log(Statuses.ERROR.get(code, e, msg, new Object[] {repositoryName(repository)}), log);
	}

	/**
	 * An error status whose message is bound with the argument and the repository.
	 */
	public static IStatus createErrorStatus(String msg, String arg, IRepository repository, int code, Logger log) {
		// Mind the argument order: arg fills {0} and the repository fills {1}, the reverse of the
		// three-argument constructor.
		return log(Statuses.ERROR.get(code, msg, new Object[] {arg, repositoryName(repository)}), log);
	}

	/**
	 * An error status whose message is bound with the argument.
	 */
	public static IStatus createErrorStatus(String msg, String arg, int code, Logger log) {
		return log(Statuses.ERROR.get(code, msg, new Object[] {arg}), log);
	}

	/**
	 * An error status with a message that is already bound.
	 */
	public static IStatus createErrorStatus(String msg, int code, Logger log) {
		// msg is bound with an empty argument array.
		return log(Statuses.ERROR.get(code, msg, new Object[0]), log);
	}

	/**
	 * An error status whose message is bound with both arguments.
	 */
	public static IStatus createErrorStatus(int code, String msg, String arg0, String arg1) {
		// This is the only createErrorStatus form that never logs, since it takes no logger.
		return Statuses.ERROR.get(code, msg, new Object[] {arg0, arg1});
	}

	/**
	 * An error multi-status whose message is bound with both arguments, holding the given status.
	 */
	public static IStatus createErrorMultiStatus(int code, String msg, String arg0, String arg1, IStatus child) {
		// The multi-status starts with no children, and a null child is skipped, so the result can
		// be an error carrying only the bound message.
		CicMultiStatus ms = Statuses.ERROR.getMultiStatus(code, new IStatus[0], msg, new Object[] {arg0, arg1});
		if (child != null) {
			ms.add(child);
		}
		return ms;
	}

	/**
	 * A multi-status with the message, severity and code of the given status that holds it, and the
	 * exception (if any) as a further error.
	 */
	public static CicMultiStatus createSpecificMultiStatus(IStatus status, Exception e) {
		// The wrapper copies the plug-in, severity, code and message of the given status, so it
		// reads like the status it contains. For example, a warning with code 6022 gives a warning
		// multi-status with code 6022 holding that warning. The exception is passed to the wrapper
		// and, when present, is also added as an error child whose message is e.toString().
		CicMultiStatus ms = Statuses.ST.createMultiStatus(status.getPlugin(), status.getSeverity(), status.getCode(), new IStatus[0], e, status.getMessage());
		ms.add(status);
		if (e != null) {
			ms.add(Statuses.ERROR.get(e, e.toString(), new Object[0]));
		}
		return ms;
	}

	/**
	 * The status shown when a repository cannot be added: the specific message with the reasons
	 * when the failure carries any, otherwise the unspecific message.
	 */
	public static IStatus getDisplayStatusForCanAddExisting(String unspecificMsg, String specificMsg, IStatus status) {
		// A reason exists when a multi-status has any children, or when a plain status has a
		// non-blank message. A plain status whose message is only spaces counts as having no
		// reason, so it is dropped and only the unspecific message shows.
		boolean hasReason = status.isMultiStatus() ? status.getChildren().length > 0
				: status.getMessage() != null && status.getMessage().trim().length() > 0;
		// The display status is always an error, whatever the severity of the status given.
		CicMultiStatus ms = Statuses.ERROR.getMultiStatus(hasReason ? specificMsg : unspecificMsg, new Object[0]);
		if (hasReason) {
			ms.add(status);
		}
		return ms;
	}

	private static IStatus log(IStatus status, Logger log) {
		// With a null logger the status is returned without being logged.
		if (log != null) {
			log.status(status);
		}
		return status;
	}
}
