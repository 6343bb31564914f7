package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

/**
 * This class wraps a IStatus for ease of use, and additional methods/overides
 * to IStatus.
 * 
 * If the IStatus object passed to the constructor isn't suitable for user
 * reporting, as in the IStatus has no message, and it's children need to be
 * searched, then getMessage() below returns first child of this top status
 * object with a valid message.
 */
public class StatusReporter implements ICicStatus {

	/**
	 * The status given to the constructor, kept as is.
	 */
	IStatus m_status;
	/**
	 * The status all IStatus and ICicStatus calls delegate to; it is either m_status itself or a
	 * descendant chosen in the constructor.
	 */
	IStatus m_significantStatus;

	/**
	 * Constructeur récupère le plus haut niveau de statut à l'entrée, et
	 * correspond un statut significatif unique.
	 * 
	 * @param status
	 */
	public StatusReporter(IStatus status) {
		super();
		m_status = status;
		// m_status must be assigned first, because the search below starts its iteration from
		// m_status.
		m_significantStatus = setSignificantStatus(m_status);
	}

	/**
	 * Iterate through a status tree.
	 */
	abstract class ChildrenIterator<T> {
		IStatus m_topStatus;

		ChildrenIterator go() {
			iterate(m_topStatus, 0);
			return this;
		}

		ChildrenIterator(IStatus status) {
			m_topStatus = status;
		}

		/**
		 * Returns true once some node at or below status has been processed as done, which stops
		 * the search in the siblings above.
		 */
		boolean iterate(IStatus status, int level) {
		boolean done = true;

			done = process(status, level);
			if (!done) {
				IStatus[] children = status.getChildren();

				for (IStatus s : children) {

					done = iterate(s, level + 1);
					if (done) {
						break;
					}

				}
			}
			return done;
		}

		/**
		 * 
		 * @param status Status to process
		 * @return done.
		 */
		abstract boolean process(IStatus status, int level);
		abstract T getReturnValue();

	}

	/**
	 * Is this status message suitable to show as a message to the user?
	 * Check for multi-status with empty message, or CicStatus with 
	 * empty origMessage, etc.
	 * 
	 * @param stat
	 * @return boolean isSignificant
	 */
	private boolean isSignificantStatus(IStatus stat) {
	boolean ret;
	
		if (stat.isMultiStatus()) {
			if (stat instanceof ICicStatus) {
				ICicStatus rstat = (ICicStatus) stat;
				if (rstat.getOrigMessage().length() > 0) {
					ret = true;
				} else {
					ret = false;
				}
			} else {
				if (stat.getMessage() != null && stat.getMessage().length() > 0) {
					ret = true;
				} else {
					ret = false;
				}
			}
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Iterate down the child heirarchy, looking for a significant status
	 * whose severity matches the severity of the top status.
	 * 
	 * @param topStatus
	 * @return IStatus
	 */
	private IStatus setSignificantStatus(IStatus topStatus) {
		IStatus return_value = topStatus;
		
		if (!isSignificantStatus(topStatus)) {			
			
			// Level 0 is the top status itself and is skipped; the first significant descendant
			// whose severity matches the top status wins. If none is found, the top status is
			// kept.
			ChildrenIterator<IStatus> iter = new ChildrenIterator<IStatus>(m_status) {
				int severity;
				IStatus rv;
				{
					severity = topStatus.getSeverity();
					rv = topStatus;
				}
				boolean process(IStatus status, int level) {
					boolean done = false;

					if ((level > 0) && status.matches(severity) 
							&& isSignificantStatus(status)) {
						rv = status;
						done = true;
					}
					return done;
				}

				public IStatus getReturnValue() {
					return rv;
				}
			};

			return_value = (IStatus) iter.go().getReturnValue();
		}
		return return_value;
	}

	/**
	 * Format the message with extra data in info.
	 * 
	 * @return String
	 */
	public String getAdditionalInfo() {
        OutputFormatter of;
        IStatus iStatus = m_significantStatus;

        // The exception text, when present, is written before the children report.
        of = new OutputFormatter(2);
        of.incTab();
        if (iStatus.getException() != null) {
            of.appendNTnl(iStatus.getException().toString());
        }
        return CicStatus.getStatusChildrenReport(of, iStatus).toString();
	}

	/*
	 * implement ICicStatus
	 */
	public String getOrigMessage() {
		if (m_significantStatus instanceof ICicStatus) {
			return ((ICicStatus) m_significantStatus).getOrigMessage();
		} else {
			return m_significantStatus.getMessage();
		}
	}

	/*
	 * implement ICicStatus
	 */
	public Object[] getMessageArgs() {
		if (m_significantStatus instanceof ICicStatus) {
			return ((ICicStatus) m_significantStatus).getMessageArgs();
		} else {
			return null;
		}
	}

	/*
	 * implement ICicStatus
	 */
	public String getExplanation() {
		if (m_significantStatus instanceof ICicStatus) {
			return ((ICicStatus) m_significantStatus).getExplanation();
		} else {
			return null;
		}
	}

	/*
	 * implement ICicStatus
	 */
	public String getUid() {
		if (m_significantStatus instanceof ICicStatus) {
			return ((ICicStatus) m_significantStatus).getUid();
		} else {
			return null;
		}
	}

	/*
	 * implement ICicStatus
	 */
	public String getUserAction() {
		if (m_significantStatus instanceof ICicStatus) {
			return ((ICicStatus) m_significantStatus).getUserAction();
		} else {
			return null;
		}
	}

	/*
	 * implement IStatus
	 */
	public IStatus[] getChildren() {
		return m_significantStatus.getChildren();
	}

	/*
	 * implement IStatus
	 */
	public int getCode() {
		return m_significantStatus.getCode();
	}

	/*
	 * implement IStatus
	 */
	public Throwable getException() {
		return m_significantStatus.getException();	
	}

	/*
	 * implement IStatus
	 */
	public String getMessage() {
		return m_significantStatus.getMessage();
	}

	/*
	 * implement IStatus
	 */
	public String getPlugin() {
		return m_significantStatus.getPlugin();
	}

	/*
	 * implement IStatus
	 */
	public int getSeverity() {
		return m_significantStatus.getSeverity();
	}

	/*
	 * implement IStatus
	 */
	public boolean isMultiStatus() {
		return m_significantStatus.isMultiStatus();
	}

	/*
	 * implement IStatus
	 */
	public boolean isOK() {
		return m_significantStatus.isOK();
	}

	/*
	 * implement ICicStatus
	 */
	public boolean isError() {
		return (m_significantStatus.matches(IStatus.ERROR));
	}

	//IStatus.ERROR + IStatus.CANCEL
	public boolean isErrorOrCancel() {
		// 12 is the ERROR mask (4) combined with the CANCEL mask (8), so this is true for either
		// severity.
		return (m_significantStatus.matches(12));
	}

	public boolean isCancel() {
		return (m_significantStatus.matches(IStatus.CANCEL));
	}

	/*
	 * implement ICicStatus
	 */
	public boolean isWarning() {
		return (m_significantStatus.matches(IStatus.WARNING));
	}

	/*
	 * implement ICicStatus
	 */
	public boolean isInfo() {
		return (m_significantStatus.matches(IStatus.INFO));
	}

	/*
	 * implement IStatus
	 */
	public boolean matches(int severityMask) {
		return m_significantStatus.matches(severityMask);
	}

	public String toString() {
		// m_significantStatus is null only when the constructor was passed null, in which case the
		// call below fails as well.
		if (m_significantStatus != null) {
			return m_significantStatus.toString();
		}
		return m_status.toString();
	}
}
