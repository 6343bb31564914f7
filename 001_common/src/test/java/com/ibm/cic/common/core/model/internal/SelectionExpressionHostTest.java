/*
 * Runs under the Host runner, installs a bundle from the selexpr folder next to this class, and
 * checks that an expression selected by bundle loads and runs the class the bundle contributes
 * against a given context. The context helper answers OK for feature.enabled only when enabled is
 * true, and that is the id the contributed class looks up. A context built to ignore bundles
 * yields INFO instead of running the class, and a bundle that cannot be found yields an ERROR
 * status.
 */
package com.ibm.cic.common.core.model.internal;

import org.eclipse.core.runtime.FileLocator;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.BaseEvaluationContext;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.tests.Host;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Host: a bundle expression runs the class its bundle contributes on
 * <code>modelSelectorExpression</code>.
 */
@RunWith(Host.class)
public class SelectionExpressionHostTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	/**
	 * Bundle id that the expression names; the bundle installed from selexpr is expected under
	 * this id.
	 */
	private static final String BUNDLE = "com.ibm.cic.common.core.tests.selexpr"; //$NON-NLS-1$

	/**
	 * An anonymous BaseEvaluationContext. With enabled false every id gets null, which the
	 * contributed class treats as not selected.
	 */
	private static ISelectionExpression.EvaluationContext context(final boolean enabled) {
		return new BaseEvaluationContext(true, false) {
			public IStatus evaluate(String id, String value) {
				return enabled && "feature.enabled".equals(id) ? Status.OK_STATUS : null; //$NON-NLS-1$
			}
		};
	}

	@Test
	public void bundleExpressionRunsTheContributedClass() throws Exception {
		// The bundle must be installed before any evaluation. The plugin.xml resource is resolved
		// to a file, and its parent folder is passed as the bundle location.
		Host.install(new File(FileLocator.toFileURL(SelectionExpressionHostTest.class.getResource("selexpr/plugin.xml")).getPath()).getParentFile()); //$NON-NLS-1$
		ISelectionExpression expr = SelectionExpression.createSelectedByBundle(BUNDLE, "ContributedSelectionExpression"); //$NON-NLS-1$
		// With enabled true the contributed class sees OK for its id; with false it sees null and
		// returns a non-OK status.
		assertTrue(expr.evaluate(context(true)).isOK());
		assertFalse(expr.evaluate(context(false)).isOK());
		// a context that ignores bundles does not run it
		assertEquals(IStatus.INFO, expr.evaluate(new BaseEvaluationContext(true, true) {
		}).getSeverity());
	}

	@Test
	public void missingBundleGivesError() {
		IStatus status = SelectionExpression.createSelectedByBundle("no.such.bundle", null).evaluate(context(true)); //$NON-NLS-1$
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(256, status.getCode());
	}
}
