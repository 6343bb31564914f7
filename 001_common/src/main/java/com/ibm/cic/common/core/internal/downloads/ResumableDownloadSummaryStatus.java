/*
 * Listens to one retriever's events and builds a summary status for it. Begin and done events set
 * the start and end times. Every retrieval result and status event is counted in two parallel
 * lists, in the order it was first seen, with equal entries merged. getStatus then reads those
 * lists: it picks the final result, wraps it in a summary headed by success, failure or cancel,
 * and adds each distinct problem with its count plus the elapsed time. Problems more severe than
 * the final result are wrapped as intermediate statuses with OK severity.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.downloads.ResumeableDownload.Retrieved;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.IWrappedStatus;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.downloads.DownloadPrematureEOFException;
import com.ibm.cic.common.downloads.IDownloaded;
import com.ibm.cic.common.downloads.IResumableDownloadEventListener;
import com.ibm.cic.common.logging.LogUtil;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;

public class ResumableDownloadSummaryStatus extends ResumableDownloadStatusListener {
	
	private static final Logger log = ResumeableDownload.log;

	/**
	 * -1 means the matching event has not been seen yet.
	 */
	private long startTime = -1;
	private long doneTime = -1;


	/**
	 * Each index in seen pairs with the same index in counts, so both lists must grow together and
	 * always have the same size.
	 */
	private final ArrayList seen = new ArrayList(); // Retrieved or IStatus
	private final ArrayList counts = new ArrayList(); // Integer

	public ResumableDownloadSummaryStatus(ResumeableDownload.IBytesRetriever retriever) {
		super(retriever);
	}

	protected void onResumeableDownloadBeginEvent(
			ResumableDownloadEvent event) {
		startTime = System.currentTimeMillis();
	}

	protected void onResumeableDownloadRetrieveEvent(
			ResumableDownloadRetrieveEvent rr) {

		super.onResumeableDownloadRetrieveEvent(rr);
		count(rr.getRetrieved());
		// The done time is taken from the latest retrieval that reports done, so a later done
		// event overwrites an earlier one.
		if (rr.getRetrieved().isDone()) {
			doneTime = System.currentTimeMillis();
		}
	}

	protected void onResumeableDownloadStatusEvent(
			ResumableDownloadStatusEvent statusEvent) {
		IStatus status = statusEvent.getStatus();
		count(status);

	}

	/**
	 * Linear search for an equal entry: a match raises its count, otherwise the object is appended
	 * with a count of 1. First-seen order is kept, and later reports and toString rely on it.
	 */
	private void count(Object obj) {
		for (int i = 0; i < seen.size(); i++) {
			Object c = seen.get(i);
			if (isEqual(obj, c)) {
				Integer count = (Integer) counts.get(i);
				counts.set(i, count + 1);
				return;
			}
		}
		seen.add(obj);
		counts.add(1);
	}

	/**
	 * Reduces a seen entry to a status: a Retrieved gives its total status. Any other type returns
	 * null, which callers skip.
	 */
	private static IStatus getStatus(Object obj) {
		if (obj instanceof IStatus) {
			return (IStatus) obj;
		}
		if (obj instanceof Retrieved) {
			Retrieved r = (Retrieved) obj;
			return r.getTotalStatus();
		}
		assert false;
		return null;
	}

	private static String getMaxSeverityAsString(IStatus status) {
		// The checks run from most to least severe, so the highest severity bit matched wins.
		if (status.matches(IStatus.CANCEL)) {
			return "CANCEL"; //$NON-NLS-1$
		}
		else if (status.matches(IStatus.ERROR)) {
			return "ERROR"; //$NON-NLS-1$
		}
		else if (status.matches(IStatus.WARNING)) {
			return "WARNING"; //$NON-NLS-1$
		}
		else if (status.matches(IStatus.INFO)) {
			return "INFO"; //$NON-NLS-1$
		}
		return "OK"; //$NON-NLS-1$
	}


	/**
	 * Relies on the IStatus constants rising with severity (OK < INFO < WARNING < ERROR < CANCEL),
	 * so the results can be compared as numbers.
	 */
	private static int getMaxSeverity(IStatus status) {
		if (status.matches(IStatus.CANCEL)) {
			return IStatus.CANCEL;
		}
		else if (status.matches(IStatus.ERROR)) {
			return IStatus.ERROR;
		}
		else if (status.matches(IStatus.WARNING)) {
			return IStatus.WARNING;
		}
		else if (status.matches(IStatus.INFO)) {
			return IStatus.INFO;
		}
		return IStatus.OK;
	}

	/**
	 * Only the heading depends on the severity: WARNING, INFO and OK all get the succeeded
	 * message. The original status code is kept.
	 */
	private static CicMultiStatus getSummaryMessage(IStatus status, Object source) {
		CicMultiStatus return_value;
		if (status.matches(IStatus.CANCEL)) {
			return_value = Statuses.CANCEL.getMultiStatus(status.getCode(), null, 
					com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_retrieve_canceled_summary_msg,
					new Object[] {source}
			);
		}
		else if (status.matches(IStatus.ERROR)) {
			return_value = Statuses.ERROR.getMultiStatus(status.getCode(), null, 
					com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_retrieve_failed_summary_msg,
					new Object[] {source}
			);
		}
		else {
			return_value = Statuses.OK.getMultiStatus(status.getCode(), null, 
					com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_retrieve_succeeded_summary_msg,
					new Object[] {source}
			);
		}
		return return_value;
	}	
	
  /**
   * Wraps a problem status and reports the severity it is given instead of the wrapped one, so a
   * problem that was later overcome does not raise the summary's severity.
   */
  public static class IntermediateProblemStatus extends AbstractWrappedStatus implements IDownloaded.IIntermediateProblemStatus {
    private final int severity;
    public IntermediateProblemStatus(IStatus status, int severity, String message) {
      super(status, message);
      this.severity = severity;
    }
    public int getSeverity() {
      return severity;
    }
    public String toString() {
    	String format = "Intermediate {0}: {1}"; //$NON-NLS-1$
    	return NLS.bind(format, ResumableDownloadSummaryStatus.getMaxSeverityAsString(this), getWrappedStatus().getMessage());  //$NON-NLS-1$
    }
  }

  /**
   * Wraps a status seen more than once and carries how many times it occurred.
   */
  public static class CountStatus extends AbstractWrappedStatus implements ICountStatus {
    private final Integer count;
    public CountStatus(IStatus status, Integer count, String message) {
      super(status, message);
      this.count = count;
    }
    public Integer getCount() {
      return count;
    }
  	public String toString() {
  		String format = "Encountered {0} times: {1}"; //$NON-NLS-1$
  		return NLS.bind(format, count, getWrappedStatus().getMessage());
    }
  }
  
  
	/**
	 * Returns null until a retrieval result or a cancel status has been counted. The elapsed-time
	 * entry is OK only when the final result is OK, and INFO otherwise.
	 */
	public ICicStatus getStatus() {
		IStatus last = getLastRetrievalStatus();
		if (last == null) {
			return null;
		}
		int severityForElapsedTime = last.isOK() ? IStatus.OK : IStatus.INFO;
		CicMultiStatus ms = getSummaryMessage(last, retriever.getSource());
		addSeenWithCounts(ms, last);

		// Example: start at 1000 ms and done at 4500 ms gives 3500 ms. If no done event has
		// arrived yet, the time runs up to now.
		long elapsed = doneTime != -1 ? 
						(doneTime - startTime) :	 
				System.currentTimeMillis() - startTime;
		String strElapsed = LogUtil.toElapsedTime(elapsed);			
		ms.add(getElapsedTimeStatus(severityForElapsedTime, strElapsed));
		if (log.isDebugLoggable()) {
			log.status(ms);
		}
		return ms;
	}

	private static IStatus getElapsedTimeStatus(int severity, String strElapsed) {
		IStatus statusTimeElapsed = Statuses.ST.createStatus(severity, 0, null, 
        com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_time_elapsed, 
        new Object[] { strElapsed }
    );		
		return statusTimeElapsed;
	}
	
	/**
	 * Gives one entry per distinct item as count x severity - code, followed by the exception text
	 * when there is one; for example, 3 ERROR statuses with code 5 show as 3xERROR-5.
	 */
	public String toString() {
		ArrayList seenStrings = new ArrayList(seen.size());
		for (int i = 0; i < seen.size(); i++) {
			Object o = seen.get(i);
			IStatus status = getStatus(o);
			if (status != null) {
				String str = NLS.bind("{0}x{1}-{2}", new Object[] {counts.get(i), getMaxSeverityAsString(status), Integer.valueOf(status.getCode()) } ); //$NON-NLS-1$
		    Throwable t = MultiStatusUtil.getStatusOnSubException(status);
		    if (t != null) {
		    	str += NLS.bind(" ({0})", t.toString()); //$NON-NLS-1$
		    }
				seenStrings.add(i, str);
			}
		}
		return seenStrings.toString();
	}
	
  /**
   * A CANCEL status does not match ERROR or WARNING, so it gets the plain intermediate message.
   */
  private static String getIntermediateStatusMessage(IStatus status) {
		if (status.matches(IStatus.ERROR)) {
			return NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_retrieve_intermediate_error_msg, status.getMessage());
		}
		else if (status.matches(IStatus.WARNING)) {
			return NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_retrieve_intermediate_warning_msg, status.getMessage());
		}
		else {
			return NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_retrieve_intermediate_msg, status.getMessage());
		}
  }
  
  
	/**
	 * Goes through every seen item, including the final result itself. Example: the final result
	 * is WARNING (2) and an ERROR (4) was seen earlier; since 4 > 2, that error is added as an
	 * intermediate problem with OK severity.
	 */
	private void addSeenWithCounts(CicMultiStatus ms, IStatus reported) {
		int reportedSeverity = getMaxSeverity(reported);
		
		
		for (int i = 0; i < seen.size(); i++) {
			Object obj = seen.get(i);
			IStatus status = getStatus(obj);
			Integer count = (Integer) counts.get(i);
			int statusSeverity = getMaxSeverity(status);
			
			if (statusSeverity > reportedSeverity) {
				// problems worse than the final result are downgraded to intermediate ones
      	status = MultiStatusUtil.recodeStatus(status, new MultiStatusUtil.IStatusRecoder() {
					// Only leaf statuses are wrapped, so any multi-status structure around them is
					// kept.
					public boolean needsRecoding(IStatus s) {
						return !s.isMultiStatus();
					}

					public IStatus recode(IStatus s) {
        		String msg = getIntermediateStatusMessage(s);
        		IStatus wrapped = new IntermediateProblemStatus(s, IStatus.OK, msg);
						return wrapped;
					}

					// Throws AssertionError if this overload is ever called.
					public IStatus recode(IStatus multiStatus, IStatus[] children) {
						throw new AssertionError("should never be called");
					}
       	});       	
       	addWithCount(ms, status, count);
      }
			else {
				addWithCount(ms, status, count);
			}
		}
		
	}

	private void addWithCount(CicMultiStatus ms, IStatus status, Integer count) {
		// Example: a count of 4 adds a CountStatus whose message carries the 4 and the original
		// message.
		if (count == 1) {
			// just the status, no additional info
			ms.add(status);
		}
		else {
			// the count of encounters plus the status
			String msg = NLS.bind(com.ibm.cic.common.downloads.Messages.ResumeableDownloadSummaryStatus_seen_count_times, count, status.getMessage());
			IStatus statusWithCount = new CountStatus(status, count, msg);
			ms.add(statusWithCount);
				
		}
	}

	/**
	 * Scans from the newest entry back. The first Retrieved found gives its total status, but a
	 * CANCEL status seen after it wins. Example: seen [r1, WARNING, CANCEL] returns the CANCEL
	 * status, while [CANCEL, r1] returns r1's total status. Statuses that are not CANCEL are
	 * passed over.
	 */
	private IStatus getLastRetrievalStatus() {
		for (int i = seen.size() - 1; i >= 0; i--) {
			Object obj = seen.get(i);
			if (obj instanceof Retrieved) {
				Retrieved r = (Retrieved) obj;
				return r.getTotalStatus();
			} else if (obj instanceof IStatus) {
				IStatus status = (IStatus) obj;
				if (status.matches(IStatus.CANCEL)) {
					return status;
				} 
			}
		}
		return null;
	}
	
	
  /**
   * A status never equals a Retrieved, and objects of any other type equal nothing, so each of
   * them is counted as a new entry.
   */
  private static boolean isEqual(Object a, Object b) {
		if (a instanceof IStatus) {
			IStatus statusA = (IStatus) a;
			if (b instanceof IStatus) {
				IStatus statusB = (IStatus) b;
				return isEqualStatus(statusA, statusB);
			}
			return false;
		} else if (a instanceof Retrieved) {
			Retrieved retrievedA = (Retrieved) a;
			if (b instanceof Retrieved) {
				Retrieved retrievedB = (Retrieved) b;
				return isEqualRetrieved(retrievedA, retrievedB);
			}
		}
		return false;
  }

  private static boolean isEqualRetrieved(Retrieved a, Retrieved b) {
		if (ResumableDownloadSummaryStatus.isEqualStatus(a.getTotalStatus(), b.getTotalStatus())) {
			return true;
		}
		return false;
  }

  private static final MultiStatusUtil.IStatusEqual STATUS_EQUAL_OP = new MultiStatusUtil.IStatusEqual() {

	// Statuses are equal when they are the same object, or when code, severity, plug-in and
	// message all match and their exceptions match too.
	public boolean isEqualStatus(IStatus a, IStatus b) {
	  if (a == b) {
			return true;
		}
		assert a != null && b != null;
		if (!MultiStatusUtil.StatusEqualByCodeSeverityPluginMessage.isEqualStatus(a, b)) {
			return false;
		}
    return isEqualException(a.getException(), b.getException());
	}
	  
  };
  
	private static boolean isEqualStatus(final IStatus a, final IStatus b) {
	  return MultiStatusUtil.isDeepEqualStatus(STATUS_EQUAL_OP, a, b);
	}


  /**
   * Exceptions must have the same class. Premature-EOF exceptions compare their reasons by
   * reference. Others compare by toString, which ignores stack traces.
   */
  private static boolean isEqualException(Throwable a, Throwable b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
	
		if (a.getClass() != b.getClass()) {
			return false;
		}
		if (a instanceof DownloadPrematureEOFException) {
			// when premature EOF is reported, compare the reasons
			DownloadPrematureEOFException eofA = (DownloadPrematureEOFException) a;
			DownloadPrematureEOFException eofB = (DownloadPrematureEOFException) b;
			if (eofA.getReasons() == eofB.getReasons()) {
				return true;
			}
			return false;
		}		

		return a.toString().equals(b.toString());
  }
	
	
  /**
   * Lets readers of the summary find how often a wrapped status occurred.
   */
  public static interface ICountStatus extends IWrappedStatus {
  	public Integer getCount();
  }
  
}
