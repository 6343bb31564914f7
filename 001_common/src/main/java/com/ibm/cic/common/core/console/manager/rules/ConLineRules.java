package com.ibm.cic.common.core.console.manager.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * Main rules definition class.
 */
public class ConLineRules {

	/**
	 * Default start character for rule definitions.
	 */
	public static final char DEF_START_RULE = '{';

	/**
	 * Default end character for rule definitions.
	 */
	public static final char DEF_END_RULE = '}';

	/**
	 * Indicates that the next string defines a look ahead rule
	 */
	public static final String BEGIN_RULE = "$" + DEF_START_RULE; //$NON-NLS-1$

	/**
	 * Rule argument delimiter.
	 */
	private static final String ARG_DELIM = ":"; //$NON-NLS-1$

	/**
	 * Match of identical lines.
	 */
	public static final String RULE_EQUALS = "equals"; //$NON-NLS-1$

	/**
	 * Match of lines that contain a specific string.
	 */
	public static final String RULE_CONTAINS = "contains"; //$NON-NLS-1$

	/**
	 * Match of lines that end with a specific string.
	 */
	public static final String RULE_ENDS_WITH = "endsWith"; //$NON-NLS-1$

	/**
	 * Match of lines that start with a specific string.
	 */
	public static final String RULE_STARTS_WITH = "startsWith"; //$NON-NLS-1$

	/**
	 * Skip all lines until such a line is found that matches the specified rule.
	 */
	public static final String RULE_SKIP_UNTIL = "skipUntil"; //$NON-NLS-1$

	/**
	 * Or composition of rules. Contains function argument rules.
	 */
	public static final String RULE_OR = "or"; //$NON-NLS-1$

	/**
	 * And composition of rules. Contains function argument rules.
	 */
	public static final String RULE_AND = "and"; //$NON-NLS-1$

	/**
	 * The not-rule match when the rule passed as argument does not match.
	 */
	public static final String RULE_NOT = "not"; //$NON-NLS-1$

	/**
	 * Does not create any output to the user.
	 */
	public static final String RULE_NO_OUTPUT = "noOutput"; //$NON-NLS-1$

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */

	public static final String DEF_CONTAINS = BEGIN_RULE + RULE_CONTAINS + ARG_DELIM;

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_EQUALS = BEGIN_RULE + RULE_EQUALS + ARG_DELIM;

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_ENDS_WITH = BEGIN_RULE + RULE_ENDS_WITH + ARG_DELIM;

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_SKIP_UNTIL = BEGIN_RULE + RULE_SKIP_UNTIL + ARG_DELIM;

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_STARTS_WITH = BEGIN_RULE + RULE_STARTS_WITH + ARG_DELIM;

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_OR = BEGIN_RULE + RULE_OR + ARG_DELIM;

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_AND = BEGIN_RULE + RULE_AND + ARG_DELIM;
	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_NOT = BEGIN_RULE + RULE_NOT + ARG_DELIM;

	/**
	 * Convenience fixed function strings containing rule name and start rule index.
	 */
	public static final String DEF_NO_OUTPUT = BEGIN_RULE + RULE_NO_OUTPUT + DEF_END_RULE;

	/**
	 * Returns the index of the '}' that closes the rule starting at index, counting nested '{' and
	 * '}' so inner rules are skipped. For "${not:${equals:a}}" at 0 it returns 17, not the inner
	 * 16. If no rule starts at index, or the braces never balance, it returns the string length.
	 */
	private static int getRuleEndIndex(String a_line, int index) {
		int return_value = a_line.length();
		int count = 0;
		if (isRule(a_line, index)) {
			for (int i = index; i < a_line.length(); i++) {
				char ch = a_line.charAt(i);
				if (ch == DEF_START_RULE) {
					count++;
				}
				else if (ch == DEF_END_RULE) {
					count--;
					if (count == 0) {
						return_value = i;
						break;
					}
				}
			}
		}
		return return_value;
	}

	/**
	 * Checks if the current string contains a new rule definition.
	 * @param a_line string to be checked
	 * @param a_index current index to start checking from
	 * @return true if a rule was detected, false otherwise: <code>${</code> -- rule
	 */
	public static boolean isRule(String a_line, int a_index) {
		// True only when "${" starts exactly at a_index. An occurrence later in the string gives a
		// larger index and does not count.
		if (a_line.indexOf(BEGIN_RULE, a_index) == a_index) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a matcher from a string containing the definition of a rule for that
	 * matcher.
	 * @param a_ruleString rule definition string
	 * @return matcher corresponding to the definition string or null if there is no
	 *         corresponding rule.
	 */
	public static IConLineMatcher createMatcher(String a_ruleString) {
		return createMatcher(a_ruleString, 0);
	}

	/**
	 * Creates a matcher from a string containing the definition of a rule for that
	 * matcher.
	 * @param a_ruleString rule definition string
	 * @param index offset inside the string where to start looking for a rule
	 * @return matcher corresponding to the definition string or null if there is no
	 *         corresponding rule.
	 */
	public static IConLineMatcher createMatcher(String a_ruleString, int index) {
		IConLineMatcher return_value = null;
		// Text that does not start with "${" becomes a Contains matcher on the rest of the string,
		// so plain text acts as a substring match.
		String ruleName = RULE_CONTAINS;
		String ruleArg = ""; //$NON-NLS-1$

		if (isRule(a_ruleString, index)) {
			// Example "${equals:abc}" at 0: ruleIndex 2, argIndex 8, endIndex 12, giving name
			// "equals" and argument "abc".
			int ruleIndex = index + ConLineRules.BEGIN_RULE.length();
			int argIndex = a_ruleString.indexOf(ARG_DELIM, ruleIndex);
			int endIndex = ConLineRules.getRuleEndIndex(a_ruleString, index);
			// Without a ':' the whole body is the rule name and the argument stays "", as in
			// "${noOutput}".
			if (argIndex < 0 || argIndex > endIndex) {
				ruleName = a_ruleString.substring(ruleIndex, endIndex);
			}
			else {
				ruleName = a_ruleString.substring(ruleIndex, argIndex);
				// The argument runs from the first ':' after the name up to the matching '}'. A
				// nested rule such as "${not:${equals:x}}" therefore keeps its inner "${equals:x}"
				// intact.
				ruleArg = a_ruleString.substring(argIndex + 1, endIndex);
			}
		}
		else {
			ruleArg = a_ruleString.substring(index);
		}
		return_value = ConLineRules.createMatcher(ruleName, ruleArg);

		return return_value;
	}

	/**
	 * Create a matcher together with argument information.
	 * @param a_ruleName name of the rule
	 * @param a_ruleArg argument to the rule
	 * @return matcher for given rule or null if no matcher was created for the rule
	 */
	public static IConLineMatcher createMatcher(String a_ruleName, String a_ruleArg) {
		// Names are compared case-sensitively. An unknown name yields null, and callers must allow
		// for it. NoOutput ignores its argument.
		IConLineMatcher return_value = null;

		if (RULE_EQUALS.equals(a_ruleName)) {
			return new Equals(a_ruleArg);
		}

		else if (RULE_ENDS_WITH.equals(a_ruleName)) {
			return new EndsWith(a_ruleArg);
		}

		else if (RULE_CONTAINS.equals(a_ruleName)) {
			return new Contains(a_ruleArg);
		}

		else if (RULE_STARTS_WITH.equals(a_ruleName)) {
			return new StartsWith(a_ruleArg);
		}

		else if (RULE_SKIP_UNTIL.equals(a_ruleName)) {
			return new SkipUntil(a_ruleArg);
		}

		else if (RULE_OR.equals(a_ruleName)) {
			return new Or(a_ruleArg);
		}

		else if (RULE_AND.equals(a_ruleName)) {
			return new And(a_ruleArg);
		}
		else if (RULE_NOT.equals(a_ruleName)) {
			return new Not(a_ruleArg);
		}
		else if (RULE_NO_OUTPUT.equals(a_ruleName)) {
			return new NoOutput();
		}
		return return_value;
	}

	/**
	 * @see ConLineRules.Equals
	 */
	public static abstract class AStringValueMatcher implements IConLineMatcher {
		protected String m_val;
		private String m_ruleName;

		public AStringValueMatcher(String a_ruleName, String a_val) {
			m_ruleName = a_ruleName;
			m_val = normalize(a_val);
		}

		/**
		 * Null passes through unchanged. Multi-line text is reduced to its first non-blank line,
		 * trimmed; if every line is blank the result is "". Single-line text is not trimmed. The
		 * result never contains '{'.
		 */
		private String normalize(String s) {
			if (s == null) {
				return s;
			}
			String result = ""; //$NON-NLS-1$
			// The -1 limit keeps trailing empty parts. "abc\n" splits into two parts, so it takes
			// the multi-line path and yields "abc".
			String[] lines = s.split("\n", -1); //$NON-NLS-1$
			if (lines.length > 1) {
				for (int i = 0; i < lines.length; i++) {
					final String line = lines[i].trim();
					if (line.length() != 0) {
						result = line;
						break;
					}
				}
			}
			else {
				result = s;
			}
			// Matching strings must neither end with a newline nor beginning of new
			// matching rule
			int i = result.indexOf('{');
			if (i >= 0) {
				result = result.substring(0, i);
			}
			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return m_ruleName + " --> " + '"' + m_val + '"'; //$NON-NLS-1$
		}
	}

	/**
	 * Checks if the current line equals the given string. Normalizes the matching
	 * string by cutting it at the first '{'.
	 */
	public static class Equals extends AStringValueMatcher {
		public Equals(String a_val) {
			super(RULE_EQUALS, a_val);
		}

		public int matches(String a_line) {
			if (m_val.equals(a_line)) {
				return 1;
			}
			return -1;
		}
	}

	/**
	 * Checks if the current line contains a given string. Normalizes the matching
	 * string by cutting it at the first '{'.
	 */
	public static class Contains extends AStringValueMatcher {
		/**
		 * An empty value matches every line, because every string contains "".
		 */
		public Contains(String a_val) {
			super(RULE_CONTAINS, a_val);
		}

		public int matches(String a_line) {
			if (a_line.contains(m_val)) {
				return 1;
			}
			return -1;
		}
	}

	/**
	 * Checks if the current line ends with the given string.
	 */
	public static class EndsWith extends AStringValueMatcher {
		public EndsWith(String a_val) {
			super(RULE_ENDS_WITH, a_val);
		}

		public int matches(String a_line) {
			if (a_line.endsWith(m_val)) {
				return 1;
			}
			return -1;
		}
	}

	/**
	 * Checks if the current line starts with the given string.
	 */
	public static class StartsWith extends AStringValueMatcher {
		public StartsWith(String a_val) {
			super(RULE_STARTS_WITH, a_val);
		}

		public int matches(String a_line) {
			if (a_line.startsWith(m_val)) {
				return 1;
			}
			return -1;
		}
	}

	/**
	 * Skip all valid rule matches until a line matches a given rule. Can be used to
	 * find the first occurrence of a text prefix.
	 */
	public static class SkipUntil implements IConLineMatcher {
		/**
		 * Returns 0 ("keep going") for lines the inner rule does not accept, and 1 once it does.
		 * It returns -1 only when the argument named an unknown rule.
		 */
		@Override
		public String toString() {
			return new StringBuilder().append("skipUntil").append('\n').append(m_val).toString(); //$NON-NLS-1$
		}

		IConLineMatcher m_val;

		public SkipUntil(String a_val) {
			m_val = ConLineRules.createMatcher(a_val);
		}

		public int matches(String a_line) {
			if (m_val == null) {
				return -1;
			}
			if (m_val.matches(a_line) == 1) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Negate the currently matched value or strings. Can be used to match all text
	 * lines but some, or to skip lines that match the given string.
	 */
	public static class Not implements IConLineMatcher {
		@Override
		public String toString() {
			return new StringBuilder().append("not").append('\n').append(m_val).toString(); //$NON-NLS-1$
		}

		IConLineMatcher m_val;

		public Not(String a_val) {
			m_val = ConLineRules.createMatcher(a_val);
		}

		public int matches(String a_line) {
			if (m_val == null) {
				return -1;
			}
			if (m_val.matches(a_line) == 1) {
				return -1;
			}
			// cannot negate a continue
			if (m_val.matches(a_line) == -1) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Or logical combination of all rules passed in the matcher argument string.
	 * Accepts as soon as one of the rules accepts the line.
	 */
	public static class Or implements IConLineMatcher {
		/**
		 * Child rules in the order they appear in the argument string.
		 */
		protected List<IConLineMatcher> m_rules = new ArrayList<IConLineMatcher>();

		public Or(String a_val) {
			// The loop runs at least once, so an empty argument still adds Contains(""), which
			// accepts every line. Text after the last rule becomes one Contains of all remaining
			// text. Unknown rule names are dropped.
			int index = 0;
			do {
				IConLineMatcher rule = ConLineRules.createMatcher(a_val, index);
				if (rule != null) {
					m_rules.add(rule);
				}
				// Steps past the closing '}'. For "${equals:a}${contains:b}" the second rule
				// starts at 11.
				index = ConLineRules.getRuleEndIndex(a_val, index) + 1;
			} while (index < a_val.length());
		}

		public int matches(String a_line) {
			for (IConLineMatcher rule : m_rules) {
				// Only 1 accepts. A child returning 0 does not make the Or accept. With no
				// children the result is -1.
				if (rule.matches(a_line) == 1) {
					return 1;
				}
			}
			return -1;
		}
	}

	/**
	 * And logical combination of all rules passed in the matcher argument string.
	 * Rejects as soon as one of the rules rejects the line.
	 */
	public static class And extends Or {
		public And(String a_val) {
			super(a_val);
		}

		@Override
		public int matches(String a_line) {
			for (IConLineMatcher rule : m_rules) {
				if (rule.matches(a_line) == -1) {
					return -1;
				}
			}
			return 1;
		}
	}

	/**
	 * Does not create any output to the user.
	 */
	public static class NoOutput implements IConLineMatcher {
		@Override
		public String toString() {
			return "noOutput" + '\n'; //$NON-NLS-1$
		}

		/**
		 * Never accepts a line.
		 */
		public int matches(String a_line) {
			return -1;
		}
	}

}
