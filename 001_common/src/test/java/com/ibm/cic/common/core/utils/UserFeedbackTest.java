/*
 * Checks that UserFeedback routes questions to the provider set through its static setter, and
 * that without a provider the default passed by the caller comes back. The @After method clears
 * the provider, because it is static and would otherwise carry over into later tests.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.Test;

/** UserFeedback answers through its provider, or with the caller's defaults. */
public class UserFeedbackTest {

	@After
	public void noProvider() {
		UserFeedback.setProvider(null);
	}

	@Test
	public void providerAnswersElseTheDefaultResponseIsReturned() {
		final IStatus[] seen = new IStatus[1];
		// Code 3 lets the test detect whether warning touched the status.
		CicMultiStatus warning = Statuses.WARNING.getMultiStatus(3, null, "low disk");
		UserFeedback.warning(warning);
		assertEquals("no provider: the warning is dropped", 3, warning.getCode());
		// With no provider, the caller's default is returned: true here, and false for the cancel
		// question.
		assertTrue(UserFeedback.isOkToContinue(warning, true, true));
		assertFalse(UserFeedback.isOkToCancel("cancel?", false));

		UserFeedbackProvider provider = new UserFeedbackProvider() {
			public boolean confirmWithUser(IStatus status, boolean statusHasConfirmMessage) {
				seen[0] = status;
				return false;
			}
			public boolean confirmCancelWithUser(String msg) {
				return msg.startsWith("cancel");
			}
			public boolean keepDownloadedArtifacts(IStatus status, int downloadedCount, long downloadedSize) {
				return downloadedCount > 1 && downloadedSize > 10;
			}
		};
		// setProvider returns the previous provider, and there was none.
		assertNull(UserFeedback.setProvider(provider));
		assertFalse(UserFeedback.isOkToContinue(warning, true, true));
		assertTrue(UserFeedback.isOkToCancel("cancel?", false));
		// 2 > 1 and 11 > 10, so the provider answers true and the default false is not used.
		assertTrue(UserFeedback.keepDownloadedArtifacts(warning, 2, 11L, false));
		seen[0] = null;
		// With a provider, the status reaches confirmWithUser, and afterwards its code has been
		// set to Integer.MAX_VALUE.
		UserFeedback.warning(warning);
		assertSame(warning, seen[0]);
		assertEquals(Integer.MAX_VALUE, warning.getCode());
	}
}
