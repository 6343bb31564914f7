/*
 * Parses a chmod mode once into an ordered list of clauses, then applies that list to any number
 * of files. For each file, the current POSIX permissions are read, passed through every clause in
 * turn on a fresh copy, and written back with Files.setPosixFilePermissions. An octal mode becomes
 * one SET clause with the full permission set. Each symbolic operation becomes an ADD or REMOVE
 * clause, and = becomes a REMOVE of every bit of its classes followed by an ADD. The list is
 * filled only in the constructor, so one engine can be reused across a whole file walk.
 */
package com.ibm.cic.common.core.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Applies a chmod mode to files through the NIO POSIX file attribute view, without starting the
 * chmod command. The mode is parsed once, when the engine is created, into a list of
 * {@link NIOChmodClause}s that are then applied in order to each file.
 * <p>
 * Accepted modes are an octal mode of up to three digits (for example "755" or "0644") or symbolic
 * clauses separated by commas, each made of the classes u, g, o, a (none means a), and one or more
 * operations +, - or = followed by r, w and x (for example "u+x,go-w" or "ug=rw"). Anything the
 * attribute view cannot express (the setuid, setgid and sticky bits, X, or copying the bits of
 * another class as in "g=u") is refused with an IllegalArgumentException, so that the caller can
 * run the chmod command instead.
 */
public class NIOChmodEngine {

	/**
	 * Indexed by class, then permission. Class 0 is the owner, 1 the group and 2 the others;
	 * permission 0 is read, 1 write and 2 execute. These match the positions in WHO and RWX and
	 * the octal digits from high to low.
	 */
	private static final PosixFilePermission[][] PERMS = {
			// r, w, x of the owner
			{ PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE },
			// r, w, x of the group
			{ PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE },
			// r, w, x of the others
			{ PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE } };

	/**
	 * The position of each letter is its row in PERMS; 'a' is handled separately.
	 */
	private static final String WHO = "ugo"; //$NON-NLS-1$

	private static final String RWX = "rwx"; //$NON-NLS-1$

	/**
	 * Any of these characters ends the class list or the permission list of a symbolic clause.
	 */
	private static final String OPERATIONS = "+-="; //$NON-NLS-1$

	private final List<NIOChmodClause> clauses = new ArrayList<NIOChmodClause>();

	/**
	 * Parses the mode.
	 * 
	 * @param perm the mode in chmod syntax
	 * @throws IllegalArgumentException if the mode is invalid or cannot be applied through NIO
	 */
	public NIOChmodEngine(String perm) {
		if (perm == null || perm.length() == 0) {
			throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Invalid_Parameter, perm));
		}
		// The first character picks the syntax: a digit means octal and anything else symbolic, so
		// "+x" and "u+x" both go the symbolic way.
		if (Character.isDigit(perm.charAt(0))) {
			parseOctal(perm);
		} else {
			// The -1 limit keeps empty pieces, so "u+x," yields an empty clause, which
			// parseSymbolic rejects because it has no operation.
			for (String clause : perm.split(",", -1)) { //$NON-NLS-1$
				parseSymbolic(clause, perm);
			}
		}
	}

	private void parseOctal(String perm) {
		for (int i = 0; i < perm.length(); i++) {
			char c = perm.charAt(i);
			// A mode such as "7+5" mixes the two syntaxes and gets its own message.
			if (OPERATIONS.indexOf(c) >= 0) {
				throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Mod_And_Operation_Cant_Exist, perm));
			}
			if (c < '0' || c > '7') {
				throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Invalid_Parameter, perm));
			}
		}
		// Leading zeros are allowed, e.g. "0644" gives 420. A digit string too long for an int
		// throws NumberFormatException, which is itself an IllegalArgumentException.
		int mode = Integer.parseInt(perm, 8);
		// For example, "4755" parses to 2541, which is above 511 and is refused.
		if (mode > 0777) {
			// setuid, setgid and sticky bits
			throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_No_Support_Operation, perm));
		}
		NIOChmodClause clause = NIOChmodClause.getNewChmodOperation(NIOChmodClause.Operation.SET);
		for (int who = 0; who < 3; who++) {
			// Shifts this class's digit down, so class 0 takes bits 8-6 and class 2 takes bits
			// 2-0; e.g. 0754 gives 7, 5 and 4 for owner, group and others.
			int bits = (mode >> (3 * (2 - who))) & 7;
			for (int p = 0; p < 3; p++) {
				// 4 >> p tests read (4), write (2) and execute (1) in turn; e.g. digit 5 adds read
				// and execute.
				if ((bits & (4 >> p)) != 0) {
					clause.add(PERMS[who][p]);
				}
			}
		}
		clauses.add(clause);
	}

	private void parseSymbolic(String text, String perm) {
		boolean[] who = new boolean[3];
		boolean anyWho = false;
		int i = 0;
		// Reads class letters until the first operation character; letters may repeat, as in
		// "uu+x".
		for (; i < text.length() && OPERATIONS.indexOf(text.charAt(i)) < 0; i++) {
			char c = text.charAt(i);
			if (c == 'a') {
				who[0] = who[1] = who[2] = true;
			} else if (WHO.indexOf(c) >= 0) {
				who[WHO.indexOf(c)] = true;
			} else if (Character.isDigit(c)) {
				throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Mod_And_Operation_Cant_Exist, perm));
			} else {
				throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Unknown_Permission, String.valueOf(c), perm));
			}
			anyWho = true;
		}
		if (i == text.length()) {
			// no operation in this clause
			throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Invalid_Parameter, perm));
		}
		// No class letters, as in "+x", selects all three classes, like "a+x".
		if (!anyWho) {
			who[0] = who[1] = who[2] = true;
		}
		// A clause may chain operations; e.g. "u+x-w" becomes an ADD of owner execute and then a
		// REMOVE of owner write, each as a clause of its own. An operation followed directly by
		// another, as in "u+-w", adds a clause with no permissions.
		while (i < text.length()) {
			char op = text.charAt(i++);
			NIOChmodClause clause;
			if (op == '+') {
				clause = NIOChmodClause.getNewChmodOperation(NIOChmodClause.Operation.ADD);
			} else if (op == '-') {
				clause = NIOChmodClause.getNewChmodOperation(NIOChmodClause.Operation.REMOVE);
			} else {
				// "=" clears every bit of the classes, then adds the ones given
				NIOChmodClause clear = NIOChmodClause.getNewChmodOperation(NIOChmodClause.Operation.REMOVE);
				for (int w = 0; w < 3; w++) {
					if (who[w]) {
						for (int p = 0; p < 3; p++) {
							clear.add(PERMS[w][p]);
						}
					}
				}
				// The clear clause is listed before the ADD, so "go=r" first removes every group
				// and other bit, then adds their read bits.
				clauses.add(clear);
				clause = NIOChmodClause.getNewChmodOperation(NIOChmodClause.Operation.ADD);
			}
			for (; i < text.length() && OPERATIONS.indexOf(text.charAt(i)) < 0; i++) {
				char c = text.charAt(i);
				int p = RWX.indexOf(c);
				if (p < 0) {
					// These letters are valid chmod permissions that the attribute view cannot
					// express, so they get the not-supported message rather than the unknown one.
					if ("Xstugo".indexOf(c) >= 0) { //$NON-NLS-1$
						throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_No_Support_Operation, perm));
					}
					if (Character.isDigit(c)) {
						throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Mod_And_Operation_Cant_Exist, perm));
					}
					throw new IllegalArgumentException(NLS.bind(Messages.NIO_Chmod_Unknown_Permission, String.valueOf(c), perm));
				}
				// Each permission letter adds that bit for every selected class; e.g. "ug+w" adds
				// owner write and group write.
				for (int w = 0; w < 3; w++) {
					if (who[w]) {
						clause.add(PERMS[w][p]);
					}
				}
			}
			clauses.add(clause);
		}
	}

	/**
	 * Applies the mode to one file or directory (not to its contents).
	 * 
	 * @param path the file
	 * @throws IOException if the permissions cannot be read or written
	 */
	public void apply(Path path) throws IOException {
		// Files.getPosixFilePermissions throws UnsupportedOperationException on a file system
		// without the POSIX view.
		setPermissions(path, Files.getPosixFilePermissions(path));
	}

	/**
	 * Applies the mode to one file or directory, starting from the permissions in the attributes
	 * where they hold them (as when walking a file tree).
	 * 
	 * @param path the file
	 * @param attrs the file's attributes
	 * @throws IOException if the permissions cannot be read or written
	 */
	public void apply(Path path, BasicFileAttributes attrs) throws IOException {
		// Plain BasicFileAttributes carry no permissions, so those are read again from the path.
		if (attrs instanceof PosixFileAttributes) {
			setPermissions(path, ((PosixFileAttributes) attrs).permissions());
		} else {
			apply(path);
		}
	}

	private void setPermissions(Path path, Set<PosixFilePermission> current) throws IOException {
		// Works on a mutable copy, because the given set may belong to the attributes object.
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>(current);
		for (NIOChmodClause clause : clauses) {
			// a SET clause returns its own set, which must stay unchanged for the next file
			perms = new HashSet<PosixFilePermission>(clause.apply(perms));
		}
		// The permissions are written once per file, after every clause has run, so intermediate
		// sets never reach the disk.
		Files.setPosixFilePermissions(path, perms);
	}
}
