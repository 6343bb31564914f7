/*
 * Holds one permission change (add, remove or set) as an operation plus a set of POSIX permissions
 * filled by repeated add calls. apply then carries that change out on an existing permission set.
 */
package com.ibm.cic.common.core.utils;

import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class NIOChmodClause {

	public static enum Operation {
		ADD , REMOVE , SET
	}

	private Operation op;

	private Set<PosixFilePermission> perms;

	private NIOChmodClause(Operation op) {
		this.op = op;
		this.perms = new HashSet<PosixFilePermission>();
	}

	public static NIOChmodClause getNewChmodOperation(Operation op) {

		NIOChmodClause clause = new NIOChmodClause(op);
		return clause;
	}

	public void add(PosixFilePermission perm) {
		this.perms.add(perm);
	}

	/*
	 * Returns a Set<PosixFilePermission> that is prefilled with the operation done on the given perms.  
	 */
	public Set<PosixFilePermission> apply(Set<PosixFilePermission> permission) {

		// ADD and REMOVE change the caller's set in place and return it; SET returns this clause's
		// own set and leaves the argument untouched. Example: perms {OWNER_READ} with ADD on
		// {OWNER_WRITE} gives {OWNER_READ, OWNER_WRITE}.
		if (isAdd()) {
			permission.addAll(getPerms());
		}

		else if (isRemove()) {
			permission.removeAll(getPerms());
		}

		else if (isSet()) {
			permission = getPerms();
		}

		return permission;
	}

	private boolean isAdd() {

		if (this.op == Operation.ADD) {
			return true;
		}

		return false;
	}

	private boolean isSet() {
		if (this.op == Operation.SET) {
			return true;
		}
		return false;
	}

	private boolean isRemove() {

		if (this.op == Operation.REMOVE) {
			return true;
		}

		return false;
	}

	public Set<PosixFilePermission> getPerms() {
		return this.perms;
	}

}
