/*
 * Evaluates selection expressions built on the OS predefined selector, against the null context
 * and against a context of overrides. OS holds this installation's own value, so os(OS) holds
 * wherever the tests run while "nosuchos" does not, which keeps the expected results independent
 * of the platform. Operators from Expressions combine these expressions and their toString form is
 * checked. A plain id selector may not reuse a predefined selector name, and overrides read from
 * properties widen or loosen what a predefined selector accepts.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.PredefinedSelectors;
import com.ibm.cic.common.core.model.utils.PredefinedSelectorsEvaluationContext;
import com.ibm.cic.common.core.utils.LinkedProperties;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/**
 * Selection expressions over predefined selectors, with operators and with overridden
 * predefined values.
 */
public class SelectionExpressionTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	private static final String OS = PredefinedSelectors.valueOf(PredefinedSelectors.OS);

	private static ISelectionExpression os(String value) {
		return SelectionExpression.createSelectedByPredefinedId(PredefinedSelectors.OS, value);
	}

	@Test
	public void predefinedSelectorMatchesThisInstallation() {
		assertTrue(os(OS).evaluate(ISelectionExpression.NULL_EVALUATION_CONTEXT).isOK());
		// A mismatch gives an ERROR whose message shows the selector and the value asked for.
		IStatus status = os("nosuchos").evaluate(ISelectionExpression.NULL_EVALUATION_CONTEXT); //$NON-NLS-1$
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("os = nosuchos", status.getMessage()); //$NON-NLS-1$
	}

	@Test
	public void operatorsCombineTheirOperands() {
		ISelectionExpression.EvaluationContext context = ISelectionExpression.NULL_EVALUATION_CONTEXT;
		assertTrue(Expressions.not(os("nosuchos")).evaluate(context).isOK()); //$NON-NLS-1$
		assertFalse(Expressions.not(os(OS)).evaluate(context).isOK());
		assertFalse(Expressions.and(os(OS), os("nosuchos")).evaluate(context).isOK()); //$NON-NLS-1$
		assertTrue(Expressions.or(os("nosuchos"), os(OS)).evaluate(context).isOK()); //$NON-NLS-1$
		// toString writes operators as name(operands) and predefined tests as os==value, keeping
		// the operand order.
		assertEquals("or(os==nosuchos, not(os==a))", Expressions.or(os("nosuchos"), Expressions.not(os("a"))).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test(expected = IllegalArgumentException.class)
	public void selectorIdMustNotBeAPredefinedSelector() {
		// Predefined selector names are reserved, so the id factory throws for them.
		SelectionExpression.createSelectedById(PredefinedSelectors.OS);
	}

	/**
	 * Overrides from the cic.selector.* properties decide predefined selectors: "+aix" adds aix to
	 * this installation's value. When enabled for all, a selector that is not overridden matches
	 * any value.
	 */
	@Test
	public void overriddenPredefinedSelectors() {
		LinkedProperties properties = new LinkedProperties();
		properties.setProperty(PredefinedSelectors.PROP_NAME_OS, "+aix"); //$NON-NLS-1$
		// With false, only the overridden selector is widened; every other selector still matches
		// this installation only.
		PredefinedSelectorsEvaluationContext context = new PredefinedSelectorsEvaluationContext(PredefinedSelectors.makeOverridesMap(properties, false));
		assertTrue(os("aix").evaluate(context).isOK()); //$NON-NLS-1$
		assertTrue(os(OS).evaluate(context).isOK());
		assertFalse(os("hpux").evaluate(context).isOK()); //$NON-NLS-1$
		// arch is not overridden and overrides are not enabled for all, so an arbitrary arch value
		// fails.
		assertFalse(SelectionExpression.createSelectedByPredefinedId(PredefinedSelectors.ARCH, "anyarch").evaluate(context).isOK()); //$NON-NLS-1$

		// With null properties and true, no selector is overridden, so each one matches any value.
		context = new PredefinedSelectorsEvaluationContext(PredefinedSelectors.makeOverridesMap(null, true));
		assertTrue(SelectionExpression.createSelectedByPredefinedId(PredefinedSelectors.ARCH, "anyarch").evaluate(context).isOK()); //$NON-NLS-1$
	}
}
