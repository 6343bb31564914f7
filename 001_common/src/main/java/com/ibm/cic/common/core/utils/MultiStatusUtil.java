/*
 * Works on IStatus trees by following their children. IStatusEqual strategies decide what counts
 * as the same status, both for adds that drop duplicates and for deep comparison. Recursive walks
 * search a tree for a code or an exception, or flatten it into its end nodes. recodeStatus
 * rebuilds a tree from the bottom up through an IStatusRecoder, returns unchanged subtrees as the
 * same objects, and builds new multi-statuses through Statuses.ST.
 */
package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Searches, compares and rewrites status trees.
 */
public class MultiStatusUtil {

	/**
	 * Decides whether two statuses count as the same.
	 */
	public interface IStatusEqual {
		boolean isEqualStatus(IStatus a, IStatus b);
	}

	/**
	 * Rewrites the statuses of a tree; see {@link MultiStatusUtil#recodeStatus(IStatus, IStatusRecoder)}.
	 */
	public interface IStatusRecoder {
		/**
		 * @return <code>true</code> if the status is to be replaced
		 */
		boolean needsRecoding(IStatus s);

		/**
		 * @return the replacement of a status that is not a multi-status
		 */
		IStatus recode(IStatus s);

		/**
		 * @param multiStatus
		 *            a multi-status to replace
		 * @param children
		 *            its children, already recoded
		 * @return the replacement
		 */
		IStatus recode(IStatus multiStatus, IStatus[] children);
	}

	/**
	 * Equal when code, plug-in and message are equal.
	 */
	public static final IStatusEqual StatusEqualByCodePluginMessage = new IStatusEqual() {
		public boolean isEqualStatus(IStatus a, IStatus b) {
			// Plug-in and message may be null, and two nulls count as equal. Severity is not
			// compared, so an error and a warning with the same code, plug-in and message match.
			return a.getCode() == b.getCode() && MultiStatusUtil.equals(a.getPlugin(), b.getPlugin()) && MultiStatusUtil.equals(a.getMessage(), b.getMessage());
		}
	};

	/**
	 * Equal when code, severity, plug-in and message are equal.
	 */
	public static final IStatusEqual StatusEqualByCodeSeverityPluginMessage = new IStatusEqual() {
		public boolean isEqualStatus(IStatus a, IStatus b) {
			return a.getSeverity() == b.getSeverity() && StatusEqualByCodePluginMessage.isEqualStatus(a, b);
		}
	};

	private MultiStatusUtil() {
		// static methods only
	}

	static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Adds the status to the multi-status unless an equal child is already there.
	 */
	public static void addReduceStatus(IStatusEqual equal, CicMultiStatus ms, IStatus status) {
		// Scans only the direct children, so an equal status nested deeper does not stop the add.
		for (IStatus child : ms.getChildren()) {
			if (equal.isEqualStatus(child, status)) {
				return;
			}
		}
		ms.add(status);
	}

	/**
	 * Two trees are deep-equal when their roots are equal and they have equal children, pairwise
	 * in the same order.
	 */
	public static boolean isDeepEqualStatus(IStatusEqual equal, IStatus a, IStatus b) {
		if (!equal.isEqualStatus(a, b)) {
			return false;
		}
		IStatus[] childrenA = a.getChildren();
		IStatus[] childrenB = b.getChildren();
		// The child counts are checked before any child is compared. The pairwise recursion means
		// the same children in a different order are not deep-equal.
		if (childrenA.length != childrenB.length) {
			return false;
		}
		for (int i = 0; i < childrenA.length; i++) {
			if (!isDeepEqualStatus(equal, childrenA[i], childrenB[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether the tree holds a status (the root included) with this severity, plug-in and
	 * code.
	 */
	public static boolean hasStatus(IStatus status, int severity, String pluginId, int code) {
		// The root is tested before its children, depth first, and the first match ends the
		// search.
		if (status.getSeverity() == severity && status.getCode() == code && equals(status.getPlugin(), pluginId)) {
			return true;
		}
		for (IStatus child : status.getChildren()) {
			if (hasStatus(child, severity, pluginId, code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flattens a tree into its end nodes, in order: statuses that are not multi-statuses, and
	 * multi-statuses without children.
	 * 
	 * @return a list of IStatus
	 */
	public static List<IStatus> getStatusNodes(IStatus status) {
		List<IStatus> nodes = new ArrayList<IStatus>();
		addStatusNodes(nodes, status);
		return nodes;
	}

	private static void addStatusNodes(List<IStatus> nodes, IStatus status) {
		IStatus[] children = status.getChildren();
		// A multi-status with no children is an end node itself; e.g. root(A, sub(), sub2(B))
		// flattens to A, sub, B.
		if (children.length == 0) {
			nodes.add(status);
		} else {
			for (IStatus child : children) {
				addStatusNodes(nodes, child);
			}
		}
	}

	/**
	 * Returns the first exception of the tree, the root's own first, then depth first through
	 * the children.
	 * 
	 * @return the exception, or <code>null</code> when no status of the tree has one
	 */
	public static Throwable getStatusOnSubException(IStatus status) {
		if (status.getException() != null) {
			return status.getException();
		}
		for (IStatus child : status.getChildren()) {
			Throwable t = getStatusOnSubException(child);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Rewrites a status tree. A status that needs recoding is replaced by the recoder (a
	 * multi-status after its children were recoded). A multi-status that does not need recoding
	 * but whose children changed is copied with the new children; its severity then follows the
	 * new children. Unchanged statuses are kept.
	 */
	public static IStatus recodeStatus(IStatus status, IStatusRecoder recoder) {
		if (!status.isMultiStatus()) {
			return recoder.needsRecoding(status) ? recoder.recode(status) : status;
		}
		IStatus[] children = status.getChildren();
		IStatus[] newChildren = new IStatus[children.length];
		boolean changed = false;
		for (int i = 0; i < children.length; i++) {
			newChildren[i] = recodeStatus(children[i], recoder);
			// This compares identity: a recoder that returns the same object leaves the child as
			// unchanged, so only a new object marks the tree as changed.
			changed |= newChildren[i] != children[i];
		}
		// A multi-status that needs recoding always goes to the recoder, even when none of its
		// children changed.
		if (recoder.needsRecoding(status)) {
			return recoder.recode(status, newChildren);
		}
		if (!changed) {
			// Returning the original object lets the caller one level up see this subtree as
			// unchanged.
			return status;
		}
		if (status instanceof ICicStatus) {
			ICicStatus cs = (ICicStatus) status;
			// Passes OK, not the old severity, so the old severity is not carried over to the
			// copy. For an ICicStatus, the unformatted message and its arguments are passed rather
			// than the formatted text.
			return Statuses.ST.createMultiStatus(status.getPlugin(), IStatus.OK, status.getCode(), newChildren, status.getException(), cs.getOrigMessage(), cs.getMessageArgs());
		}
		// Other statuses are copied with their already formatted message and no arguments.
		return Statuses.ST.createMultiStatus(status.getPlugin(), IStatus.OK, status.getCode(), newChildren, status.getException(), status.getMessage());
	}

	/**
	 * @return an OK status when the multi-status has no children, else the multi-status
	 */
	public static IStatus convertToOKifNoChildren(CicMultiStatus ms) {
		if (ms.getChildren().length == 0) {
			// Status.OK_STATUS is a shared platform status, so the plug-in id and code of the
			// empty multi-status are not kept.
			return Status.OK_STATUS;
		}
		return ms;
	}
}
