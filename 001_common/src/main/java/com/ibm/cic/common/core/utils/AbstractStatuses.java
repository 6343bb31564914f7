/*
 * Builds Eclipse status objects, single CicStatus or CicMultiStatus, that are tagged with one
 * plugin id. Each status gets a uid, an explanation and a user action, which the serviceability
 * provider looks up from the message string. All creation paths meet in two methods: createStatus
 * with a severity and code for single statuses, and the full createMultiStatus with a plugin for
 * multi-statuses. Most multi-status overloads default the severity to OK and the code to 0. The
 * five public factory fields fix one severity each and pass their calls back to this instance.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.internal.utils.CicServiceabilityProvider;
import com.ibm.cic.common.core.internal.utils.IServiceabilityProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractStatuses {
    /**
     * Static form that takes the serviceability fields directly from the caller, with no provider
     * lookup and no replacement of a null message.
     */
    public static ICicStatus createStatus(String pluginId, int severity, int code, String uid, String explanation, String userAction, Throwable exception, String msg, Object ... args) {
        return new CicStatus(pluginId, severity, code, uid, explanation, userAction, exception, msg, args);
    }
	
	private final String pluginId;	
	/**
	 * One provider is created per instance. Every message passed through the instance methods is
	 * used as the key for its uid, explanation and user action.
	 */
	private final IServiceabilityProvider provider;

	/**
	 * Each factory keeps a reference to this object and a fixed severity. For example,
	 * ERROR_STATUS.get("m") becomes createStatus(ERROR, 0, null, "m").
	 */
	public final IStatusFactory OK_STATUS;
	public final IStatusFactory INFO_STATUS;
	public final IStatusFactory CANCEL_STATUS;
	public final IStatusFactory WARNING_STATUS;
	public final IStatusFactory ERROR_STATUS;
	

	@SuppressWarnings("deprecation")
	protected AbstractStatuses(String pluginId) {
		this.pluginId = pluginId;
		this.provider = new CicServiceabilityProvider();
		this.OK_STATUS = new StatusFactory(this, IStatus.OK);
		this.INFO_STATUS = new StatusFactory(this, IStatus.INFO);
		this.CANCEL_STATUS = new StatusFactory(this, IStatus.CANCEL);
		this.WARNING_STATUS = new StatusFactory(this, IStatus.WARNING);
		this.ERROR_STATUS = new StatusFactory(this, IStatus.ERROR);
	}
	
	/**
	 * NLS fills the static String fields of the messages class from the named bundle, and the
	 * provider then receives the same class.
	 */
	@SuppressWarnings("deprecation")
	public void initializeMessages(String bundleName, Class messages) {
		NLS.initializeMessages(bundleName, messages);
		this.provider.initializeMessages(messages);
	}
	
	public ICicStatus createStatus(int severity, int code, Throwable exception, String msg, Object ... args) {
		// A null message is replaced with an empty string before the provider lookups, so each
		// lookup is given a non-null key.
		if (msg == null) {
			msg = ""; //$NON-NLS-1$
		}
		return createStatus(this.pluginId, severity, code, this.provider.getUid(msg), this.provider.getExplanation(msg), this.provider.getUserAction(msg), exception, msg, args);
	}
	
	/**
	 * Only the severity, code and exception are copied. The plugin id comes from this instance,
	 * and the children and message of the given status are dropped.
	 */
	public ICicStatus createStatus(IStatus status, String msg, Object ... args) {
		return createStatus(status.getSeverity(), status.getCode(), status.getException(), msg, args);
	}

	public CicMultiStatus createMultiStatus(String plugin, int severity, int code, IStatus[] children, Throwable exception, String msg, Object ... args) {
		if (msg == null) {
			msg = ""; //$NON-NLS-1$
		}
		return new CicMultiStatus(plugin, severity, code, this.provider.getUid(msg), this.provider.getExplanation(msg), this.provider.getUserAction(msg), children, exception, msg, args);	
	}

	public CicMultiStatus createMultiStatus(String plugin, int severity, int code, IStatus[] children, Throwable exception, String msg) {
		// Passes an empty array rather than null for the message arguments.
		return createMultiStatus(plugin, severity, code, children, exception, msg, new Object[0]);
	}

	public CicMultiStatus createMultiStatus(int severity, int code, IStatus[] children, Throwable exception, String msg, Object ... args) {
		return createMultiStatus(this.pluginId, severity, code, children, exception, msg, args);	
	}
	
	public CicMultiStatus createMultiStatus() {
		// The null message becomes "" in the full overload, giving an OK multi-status with code 0
		// and no children.
		return createMultiStatus(IStatus.OK, 0, null, null, null, new Object[0]);
	}

	public CicMultiStatus createMultiStatus(String msg, Object ... args) {
		return createMultiStatus(this.pluginId, IStatus.OK, 0, null, null, msg, args);
	}

	public CicMultiStatus createMultiStatus(int code, IStatus[] children, String msg, Object ... args) {
		return createMultiStatus(IStatus.OK, code, children, null, msg, args);
	}

	public CicMultiStatus createMultiStatus(int code, IStatus child, String msg, Object ... args) {
		// A null child still produces a one-element array that holds null.
		return createMultiStatus(IStatus.OK, code, new IStatus[]{child}, null, msg, args);
	}

	public CicMultiStatus createMultiStatus(int code, String msg, Object ... args) {
		return createMultiStatus(IStatus.OK, code, null, null, msg, args);
	}

	public CicMultiStatus createMultiStatus(int code, Throwable exception, String msg, Object ... args) {
		return createMultiStatus(IStatus.OK, code, null, exception, msg, args);
	}

	public CicMultiStatus createMultiStatus(IStatus[] children, String msg, Object ... args) {
		return createMultiStatus(IStatus.OK, 0, children, null, msg, args);
	}
	
	public CicMultiStatus createMultiStatusWithChild(IStatus child, String msg, Object ... args) {
		return createMultiStatus(new IStatus[]{child}, msg, args);
	}
	
	public CicMultiStatus createMultiStatusFromStatus(IStatus status) {
		String plugin = status.getPlugin();
		final int severity = status.getSeverity();
		int code = status.getCode();
		IStatus[] children = status.getChildren();
		Throwable exception = status.getException();
		// For an ICicStatus, the unformatted message and its arguments are reused, so the provider
		// looks up the same key again. A plain IStatus passes its message with no arguments.
		if (status instanceof ICicStatus) {
			final ICicStatus cs = (ICicStatus)status;
			return createMultiStatus(plugin, severity, code, children, exception, cs.getOrigMessage(), cs.getMessageArgs());
		} else {
			return createMultiStatus(plugin, severity, code, children, exception, status.getMessage());
		}
	}
	
	/**
	 * Package-private form that keeps the plugin, severity, code, children and exception of the
	 * given status but uses a new message and new arguments.
	 */
	CicMultiStatus createMultiStatusFromStatus(IStatus status, String newMsg, Object ... newArgs) {
		String plugin = status.getPlugin();
		final int severity = status.getSeverity();
		int code = status.getCode();
		IStatus[] children = status.getChildren();
		Throwable exception = status.getException();
		return createMultiStatus(plugin, severity, code, children, exception, newMsg, newArgs);
	}
	
	private static class StatusFactory implements IStatusFactory {
		private final AbstractStatuses statuses;
		private final int severity;
		
		StatusFactory(AbstractStatuses statuses, int severity) {
			this.statuses = statuses;
			this.severity = severity;
		}
		
		public ICicStatus get (int code, Throwable exception, String msg, Object ... args) {
			return this.statuses.createStatus(this.severity, code, exception, msg, args);
		}

		public ICicStatus get (String msg, Object ... args) {
			return this.statuses.createStatus(this.severity, 0, null, msg, args);
		}

		public ICicStatus get (int code, String msg, Object ... args) {
			return this.statuses.createStatus(this.severity, code, null, msg, args);
		}

		public ICicStatus get (Throwable exception, String msg, Object ... args) {
			return this.statuses.createStatus(this.severity, 0, exception, msg, args);
		}

        public CicMultiStatus getMultiStatus () {
            // The call resolves to getMultiStatus(String, Object...) with a null message and no
            // arguments, and the null is later turned into "".
            return getMultiStatus(null);
        }
        
		public CicMultiStatus getMultiStatus (String msg, Object ... args) {
			return this.statuses.createMultiStatus(this.severity, 0, null, null, msg, args);
		}

		public CicMultiStatus getMultiStatus (IStatus[] children, String msg, Object ... args) {
			return this.statuses.createMultiStatus(this.severity, 0, children, null, msg, args);
		}

		public CicMultiStatus getMultiStatus (int code, IStatus[] children, String msg, Object ... args) {
			return this.statuses.createMultiStatus(this.severity, code, children, null, msg, args);
		}

		public CicMultiStatus getMultiStatus (int code, IStatus[] children, Throwable exception, String msg, Object ... args) {
			return this.statuses.createMultiStatus(this.severity, code, children, exception, msg, args);
		}
	}
		
}
