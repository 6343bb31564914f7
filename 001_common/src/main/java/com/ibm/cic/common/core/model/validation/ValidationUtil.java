/*
 * Gathers helpers the validation rules share: binding message arguments with NLS, tagging a
 * message with its rule number, building a warning status whose code is the rule number, and
 * appending where a unit was read. The suppressed rules are parsed from the system property again
 * on every call, so changing the property takes effect at once.
 */
package com.ibm.cic.common.core.model.validation;

import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.internal.validation.Messages;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Helpers of the validation rules: message formatting, rule suppression and warning statuses.
 * Rules are numbered; the system property {@value #SUPPRESSED_RULES_PROPERTY} lists, comma
 * separated, the rules not to run.
 */
public class ValidationUtil {

	public static final String SUPPRESSED_RULES_PROPERTY = "cic.validation.suppressedRules"; //$NON-NLS-1$

	private ValidationUtil() {
	}

	/**
	 * @param rule the rule number
	 * @return true if the rule is listed in the system property of suppressed rules
	 */
	public static boolean isRuleSuppressed(int rule) {
		return getSuppressedRules().contains(Integer.valueOf(rule));
	}

	private static Set<Integer> getSuppressedRules() {
		Set<Integer> rules = new HashSet<Integer>();
		String value = System.getProperty(SUPPRESSED_RULES_PROPERTY);
		if (value != null) {
			// Items are split on commas and trimmed, and items that are not integers are skipped.
			// So " 12, x,7" yields {12, 7}, and an empty property yields an empty set.
			for (String rule : value.split(",")) { //$NON-NLS-1$
				try {
					rules.add(Integer.valueOf(rule.trim()));
				} catch (NumberFormatException e) {
					// not a rule number: ignored
				}
			}
		}
		return rules;
	}

	public static String formatMessage(String message, Object... args) {
		return NLS.bind(message, args);
	}

	/**
	 * Marks a message as a warning of a rule.
	 */
	public static String warning(String message, int rule) {
		// The template receives the rule number as {0} and the message as {1}.
		return NLS.bind(Messages.ValidationUtil_WARNING, Integer.toString(rule), message);
	}

	public static IStatus newWarningStatus(String message, String pluginId, int rule) {
		// The rule number becomes the status code, so the rule that raised the warning can be read
		// from the status; no exception is attached.
		return new Status(IStatus.WARNING, pluginId, rule, message, null);
	}

	/**
	 * Appends where the unit was read: its location and line, when known.
	 */
	public static String appendLineAndLocationToMessage(String message, IInstallableUnitContainer unit) {
		StringBuffer sb = new StringBuffer(message);
		if (unit.getLocation() != null)
			sb.append(' ').append(unit.getLocation());
		if (unit.getLineNumber() > 0)
			sb.append(" (").append(unit.getLineNumber()).append(')'); //$NON-NLS-1$
		return sb.toString();
	}
}
