/*
 * Extends the message dialog with an IStatus. The status message is merged into the text, and a
 * severity mask decides whether the dialog appears at all. open() checks shouldDisplay first; a
 * dialog that is not shown sets and returns 0, so the static helpers then report true, as if the
 * first action had been chosen. SMDPage adds a details view that starts empty or filled, plus a
 * "D" entry whose DetailsAction flips it, and detailsExist walks the status tree to decide whether
 * that entry is offered.
 */
package com.ibm.cic.common.core.console.dialogs;

import com.ibm.cic.common.core.console.Messages;
import com.ibm.cic.common.core.console.actions.AConActionEntry;
import com.ibm.cic.common.core.console.manager.IConManager;
import com.ibm.cic.common.core.console.views.ConViewList;
import com.ibm.cic.common.core.console.views.ConViewList.ConViewListEntry;
import com.ibm.cic.common.core.console.views.ConViewText;
import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.sharedUI.CommonSharedUIUtils;
import com.ibm.cic.common.core.utils.OutputFormatter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Enhanced lightweight message dialog that understands IStatus and can show its details. It also controls whether
 * or not the dialog is displayed based on a severity mask. If the status (or, when it has children, every one of its children) does
 * not match the mask, this object will not show the dialog to the UI.
 */

public class ConStatusMessageDialog extends ConMessageDialog {

	/**
	 * IStatus.matches tests severity bits, and OK has severity 0, so an OK status never matches
	 * any mask; this default also leaves out CANCEL.
	 */
	public static final int DISPLAY_DEFAULT_MASK = (IStatus.INFO | IStatus.WARNING | IStatus.ERROR);

	public ConStatusMessageDialog(IConManager parent, String title, String message, IStatus status, int displayMask, Kind kind, Action[] actions, int defaultIndex) {
		this(parent, title, message, status, displayMask, kind, actions, defaultIndex, false);
	}

	public ConStatusMessageDialog(IConManager parent, String title, String message, IStatus status, int displayMask, Kind kind, Action[] actions, int defaultIndex, boolean showDetails) {
		// computeMessage runs before the assertion on status and reads status.getMessage(), so
		// status must be non-null on entry.
		super(parent, title, computeMessage(message, status), kind, actions, defaultIndex);

		assert (status != null);
		this.status = status;

		int allMask = IStatus.INFO | IStatus.WARNING | IStatus.ERROR | IStatus.CANCEL;
		// The mask must contain at least one of the four severity bits, or nothing could ever
		// match it.
		assert ((displayMask & allMask) != 0);
		this.displayMask = displayMask;
		this.showDetailsByDefault = showDetails;
	}

	@Override
	public int open() {
		// When the status is not to be displayed the manager never runs and the code is forced to
		// 0.
		if (shouldDisplay(getStatus(), getDisplayMask())) {
			return super.open();
		}
		setReturnCode(0);
		return 0;
	}

	public static boolean open(Kind kind, IConManager parent, String title, String message, IStatus status, int displayMask, boolean showDetails) {
		ConStatusMessageDialog dialog = new ConStatusMessageDialog(parent, title, message, status, displayMask, kind, getActions(kind), 0, showDetails);
		if (dialog.open() == 0) {
			return true;
		}
		return false;
	}

	public static boolean open(Kind kind, IConManager parent, String title, String message, IStatus status, int displayMask) {
		return open(kind, parent, title, message, status, displayMask, false);
	}

	/**
	 * Severity chooses the Kind: WARNING gives WARNING, ERROR and CANCEL give ERROR, and INFO or
	 * OK give INFORMATION.
	 */
	public static boolean open(IConManager parent, String title, String message, IStatus status, int displayMask, boolean showDetails) {
		ConMessageDialog.Kind dialogKind;
		switch (status.getSeverity()) {
		case IStatus.WARNING:
			dialogKind = ConMessageDialog.Kind.WARNING;
			break;
		case IStatus.ERROR:
		case IStatus.CANCEL:
			dialogKind = ConMessageDialog.Kind.ERROR;
			break;
		default:
			dialogKind = ConMessageDialog.Kind.INFORMATION;
			break;
		}
		return open(dialogKind, parent, title, message, status, displayMask, showDetails);
	}

	public static boolean openError(IConManager parent, String title, String message, IStatus status) {
		return openError(parent, title, message, status, DISPLAY_DEFAULT_MASK);
	}

	public static boolean openError(IConManager parent, String title, String message, IStatus status, int displayMask) {
		return openError(parent, title, message, status, displayMask, false);
	}

	public static boolean openError(IConManager parent, String title, String message, IStatus status, int displayMask, boolean showDetails) {
		return open(ConMessageDialog.Kind.ERROR, parent, title, message, status, displayMask, showDetails);
	}

	public static boolean openQuestion(IConManager parent, String title, String message, IStatus status) {
		return openQuestion(parent, title, message, status, DISPLAY_DEFAULT_MASK);
	}

	public static boolean openQuestion(IConManager parent, String title, String message, IStatus status, int displayMask) {
		return open(ConMessageDialog.Kind.QUESTION, parent, title, message, status, displayMask);
	}

	public static boolean openConfirm(IConManager parent, String title, String message, IStatus status) {
		return openConfirm(parent, title, message, status, DISPLAY_DEFAULT_MASK);
	}

	public static boolean openConfirm(IConManager parent, String title, String message, IStatus status, int displayMask) {
		return open(ConMessageDialog.Kind.CONFIRM, parent, title, message, status, displayMask);
	}

	// Static Helper methods
	protected static String computeMessage(String message, IStatus status) {
		// Example: message "Install failed" with status message "Disk full" gives "Install
		// failed", two EOLs, then the reason label, a space and "Disk full"; a null message gives
		// the status message alone.
		String result;
		if (message == null) {
			result = status.getMessage();
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(message);
			sb.append(CommonDef.EOL).append(CommonDef.EOL);
			sb.append(Messages.ConStatusMessageDialog_reasonLabel);
			sb.append(" "); //$NON-NLS-1$
			sb.append(status.getMessage());
			result = sb.toString();
		}
		return result;
	}

	/**
	 * For a status with children only the direct children are tested, not the parent's own
	 * severity and not grandchildren. Example: a mask of WARNING|ERROR with children INFO and
	 * ERROR returns true, while only INFO children return false.
	 */
	protected static boolean shouldDisplay(IStatus status, int mask) {
		IStatus[] children = status.getChildren();
		// leaf
		if (children == null || children.length == 0) {
			return status.matches(mask);
		}

		/* not leaf must match something in the children */
		for (int i = 0; i < children.length; i++) {
			if (children[i].matches(mask)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Extends the MDPage to display the details of the dialog's status.
	 */
	protected static class SMDPage extends MDPage {

		/**
		 * The page's own copy of the flag; it sets both the initial details text and the initial
		 * label of the toggle entry.
		 */
		boolean showDetailsByDefault = false;
		private ConViewText detailsText;

		protected SMDPage(ConStatusMessageDialog dialog) {
			this(dialog, false);
		}

		protected SMDPage(ConStatusMessageDialog dialog, boolean showDetails) {
			super(dialog);
			showDetailsByDefault = showDetails;
		}

		@Override
		protected void createContent() {
			super.createContent();

			// A null text means the details are hidden; toggleDetails relies on this to know the
			// current state.
			detailsText = new ConViewText(null);
			detailsText.setTrailingNewLineNr(2);
			if (showDetailsByDefault) {
				detailsText.setText(getDetails());
			}
			addView(detailsText);
		}

		@Override
		protected ConViewList createActions() {
			ConViewList listView = super.createActions();

			ConStatusMessageDialog dialog = (ConStatusMessageDialog) getDialog();
			if (dialog.shouldShowDetailsAction()) {
				String detailsLabel = showDetailsByDefault ? Messages.ConStatusMessageDialog_hideDetails : Messages.ConStatusMessageDialog_showDetails;
				// The toggle is picked with the key "D", and its label matches the starting state
				// so that the first use flips it.
				listView.addEntry(detailsLabel, "D", new DetailsAction(this)); //$NON-NLS-1$
			}
			return listView;
		}

		/**
		 * Text and label are switched together, so the label always names the action that the next
		 * press performs.
		 */
		protected void toggleDetails(ConViewListEntry entry) {

			if (detailsText.getText() == null) {
				detailsText.setText(getDetails());
				entry.setName(Messages.ConStatusMessageDialog_hideDetails);
			} else {
				detailsText.setText(null);
				entry.setName(Messages.ConStatusMessageDialog_showDetails);
			}
		}

		// caching field
		private String details = null;

		/**
		 * Returns the formatted details of the IStatus associated with this dialog, computed once and cached.
		 * 
		 * @return the details text
		 */
		private String getDetails() {
			// Built on first use as the details label line followed by the status detail area,
			// then cached so that hiding and showing again does not reformat the status.
			if (details == null) {
				ConStatusMessageDialog dialog = (ConStatusMessageDialog) getDialog();
				IStatus status = dialog.getStatus();

				OutputFormatter outputFormatter = new OutputFormatter();
				outputFormatter.appendNTnl(Messages.ConStatusMessageDialog_detailsLabel);
				CommonSharedUIUtils.populateDetailArea(status, outputFormatter);
				details = outputFormatter.toString();
			}
			return details;

		}
	}

	private static class DetailsAction extends AConActionEntry<ConViewListEntry> {

		private SMDPage page;

		protected DetailsAction(SMDPage page) {
			this.page = page;
		}

		@Override
		public void run(IConManager manager) {
			// getEntry() is the list entry this action belongs to, so the label change lands on
			// the visible "D" entry.
			page.toggleDetails(getEntry());
		}
	}

	// Fields
	private IStatus status;
	private int displayMask; // mask indicates severity level of status to
	// display
	private String NESTING_INDENT = "   "; //$NON-NLS-1$
	private boolean showDetailsByDefault;

	/**
	 * Starts a new line and indents it. Example: nesting 2 appends EOL and then six spaces.
	 */
	protected void indent(StringBuilder sb, int nesting) {
		sb.append(CommonDef.EOL);
		for (int i = 0; i < nesting; i++) {
			sb.append(NESTING_INDENT);
		}
	}

	/**
	 * Any status that does not match the mask yields false at once. Below the top level
	 * (includeStatus true) any matching status counts as a detail. At the top level, details exist
	 * for an attached exception that is not a CoreException, for a CoreException whose status
	 * differs from the dialog text and matches, or for any matching child.
	 */
	protected boolean detailsExist(IStatus curStatus, boolean includeStatus) {
		if (!curStatus.matches(getDisplayMask())) {
			return false;
		}
		
		Throwable t = curStatus.getException();
		boolean isCoreException = (t instanceof CoreException);
		// need to check to see if there is an underlying exception
		if (includeStatus) {
			return true;
		}
		
		if (!isCoreException && t != null) {
			/*
			 * exception but no status
			 */
			return true;
		}

		boolean result = false;
		if (isCoreException) {
			// check underlying message is not equal to current message
			CoreException ce = (CoreException) t;
			IStatus eStatus = ce.getStatus();
			// getMessage() is the combined text from computeMessage. Example: a text ending in
			// "Reason: Disk full" already holds an exception status of "Disk full", so that status
			// adds nothing.
			if (getMessage() != null && getMessage().indexOf(eStatus.getMessage()) != -1) {
				// originated status has same message as top-level status. No details needed.
			} else {
				result |= detailsExist(eStatus, true);
			}
		}

		// Children are checked whatever the exception was, and each is checked with includeStatus
		// set, so one matching child is enough.
		IStatus[] children = curStatus.getChildren();
		for (int i = 0; i < children.length; i++) {
			result |= detailsExist(children[i], true);
		}

		return result;
	}

	/*
	 * decide whether it makes sense to show "more details" action; it is also shown when the status has a UID
	 */
	protected boolean shouldShowDetailsAction() {
		// The status UID alone is enough to offer the toggle even when there are no other details.
		boolean haveDetails = detailsExist(getStatus(), false);
		if( haveDetails )
			return true;
		return CommonSharedUIUtils.hasUID(status);
	}

	protected IStatus getStatus() {
		return status;
	}

	protected int getDisplayMask() {
		return displayMask;
	}

	@Override
	protected SMDPage createPage() {
		return new SMDPage(this, showDetailsByDefault);
	}

}
