package com.ibm.cic.common.core.console.manager.rules;

/**
 * Checks a line of console output (or the name of a menu entry) against a rule.
 */
public interface IConLineMatcher {

	/**
	 * @param a_line
	 *            the line to check
	 * @return 1 if the line matches and the rule is done, 0 if the rule goes on with the next line,
	 *         -1 if the line does not match
	 */
	int matches(String a_line);
}
