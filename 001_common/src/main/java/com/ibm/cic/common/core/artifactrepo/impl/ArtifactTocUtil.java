package com.ibm.cic.common.core.artifactrepo.impl;

public class ArtifactTocUtil {


	/**
	 * A simple char start/end interval in a string.
	 *
	 */
	public static class CharRange {
		private final int start;
		private final int end;

		CharRange(int start, int end) {
			this.start = start;
			this.end= end;
		}
		public int getStart() {
			return start;
		}
		public int getEnd() {
			return end;
		}
	}

	/**
	 * Split a possible dotted domain-name id in parts (terms separated by dot), if it matches
	 * the rules of a "splittable" domain name.
	 * @param s any string
	 * @returns an array of term offsets (>= 3 terms) if it matches completely the syntax of a "splittable" domain-name,<br>
	 *          null if it doesn't.
	 * @throws NullPointerException if argument is null
	 */
	public static CharRange[] getSplittableDomainNames(String s) {

		if (s == null) {
			throw new NullPointerException();
		}

		int len = s.length();
		if (len < (3 + 2 + 1 + 1)) {
			/*
			 * Strings shorter than 7 chars are never treated as splittable.
			 */
			return null;
		}

		// Any string past the length check has at least one term.
		int count = 1;
		boolean expectIdentifierStart = true;
		int lastDot = -1;
		int i;
		/*
		 * First, check that the string matches the id syntax, and that there are 3 terms at the very least.
		 */
		for (i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (expectIdentifierStart) {

				// Rejects leading dots and empty terms such as "a..b", since '.' cannot start an
				// identifier.
				if (! Character.isJavaIdentifierStart(c)) {
					return null;
				}
				expectIdentifierStart = false;

			} else {
				/*
				 * Inside a term: continue until the next dot or the end of the string.
				 */
				if (isSplittableDomainSeparator(c)) {
					/*
					 * A dot ends the current term and a new term starts.
					 */
					count++;
					lastDot = i;
					expectIdentifierStart = true;
				} else {
					/*
					 * All characters but the term-start (already parsed) and the term-separator are
					 * Java-identifier-part
					 */
					if (! Character.isJavaIdentifierPart(c)) {
						return null;
					}
				}
			}
		}

		// "com.ibm.cic." counts 4 terms before this and 3 after.
		if (lastDot == len -1) {
			/*
			 * Last "term" can't be empty.
			 * Discard that
			 */
			count--;
		}
		if (count < 3) {
			return null;
		}

		int iSplit = 0;
		lastDot = -1;
		CharRange[] splitted = new CharRange[count];
		for (i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (isSplittableDomainSeparator(c)) {
				/*
				 * A dot ends the current term (the range includes the dot) and a new term starts.
				 */
				splitted[iSplit] = new CharRange(lastDot + 1, i +1);
				iSplit++;
				lastDot = i;
			}
		}

		// With a trailing dot, the loop has already filled every slot.
		if (lastDot < len -1) {
			splitted[count - 1] = new CharRange(lastDot + 1, len);
		}

		return splitted;

	}

	private static boolean isSplittableDomainSeparator(char c) {
		if (c == '.') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the first three terms and appends "*": "com.ibm.cic.core" gives "com.ibm.cic*". Ids
	 * that cannot be split come back unchanged.
	 */
	public static String getIdPattern(String id) {
		String idPattern;
		CharRange[] domainNameId = ArtifactTocUtil.getSplittableDomainNames(id);
		if (domainNameId != null) {
			if (domainNameId.length < 3) {
				throw new AssertionError();
			}
			// The third term lacks a dot only when it is the last one. For example, "com.ibm.cic"
			// ends at 11 on 'c', so nothing is trimmed.
			boolean endsWithSeparator = isSplittableDomainSeparator(id.charAt(domainNameId[2].getEnd() - 1));
			int trailing = endsWithSeparator ? 1 : 0;
			idPattern = id.substring(0, domainNameId[2].getEnd() - trailing) +  "*";
		} else {
			idPattern = id;
		}
		return idPattern;
	}

}
