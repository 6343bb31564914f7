/*
 * Checks RepositoryContext against site properties given as a plain map, with RepositoryInfo built
 * from a path alone and no repository opened. A require-context line naming EnclosingRepository
 * gives ERROR until setRequiredContext records that context on the same info. Leading whitespace
 * does not hide the id, and a malformed id gives a status with its own code instead.
 */
package com.ibm.cic.common.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.repository.RepositoryInfo;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/**
 * A repository whose site properties require the enclosing repository context can be opened only
 * in that context.
 */
public class RepositoryContextTest {

	@Test
	public void requiredEnclosingContext() {
		RepositoryInfo info = new RepositoryInfo("/repos/inner"); //$NON-NLS-1$
		Map<String, String> siteProperties = new HashMap<String, String>();
		// The value is a context id, a colon, then its arguments, here path=.. as given.
		siteProperties.put(RepositoryContext.REPOSITORY_PROPERTY_REQUIRE_CONTEXT, "EnclosingRepository: path=.."); //$NON-NLS-1$

		IStatus status = RepositoryContext.getInstance().checkRequiredContext(info, siteProperties);
		assertEquals(IStatus.ERROR, status.getSeverity());
		// Before setRequiredContext, the context's checked status for this info is ERROR as well.
		assertEquals(IStatus.ERROR, RepositoryContext.getCheckedContextStatus(info, "EnclosingRepository").getSeverity()); //$NON-NLS-1$

		RepositoryContext.setRequiredContext(info, "EnclosingRepository"); //$NON-NLS-1$
		// The map is unchanged, so only what setRequiredContext recorded on the info turns the
		// same check to OK.
		assertTrue(RepositoryContext.getInstance().checkRequiredContext(info, siteProperties).isOK());
	}

	/** Whitespace before the id does not hide the required context. */
	@Test
	public void requiredContextAfterLeadingWhitespace() {
		RepositoryInfo info = new RepositoryInfo("/repos/indented"); //$NON-NLS-1$
		Map<String, String> siteProperties = new HashMap<String, String>();
		siteProperties.put(RepositoryContext.REPOSITORY_PROPERTY_REQUIRE_CONTEXT, "  EnclosingRepository: path=.."); //$NON-NLS-1$
		assertEquals(IStatus.ERROR, RepositoryContext.getInstance().checkRequiredContext(info, siteProperties).getSeverity());
	}

	@Test
	public void badContextIdIsReportedAsSyntaxError() {
		RepositoryInfo info = new RepositoryInfo("/repos/bad"); //$NON-NLS-1$
		Map<String, String> siteProperties = new HashMap<String, String>();
		// "not an id" contains spaces and does not parse as an id. The check therefore reports
		// code 6020, not the missing-context error.
		siteProperties.put(RepositoryContext.REPOSITORY_PROPERTY_REQUIRE_CONTEXT, "not an id: x=1"); //$NON-NLS-1$
		IStatus status = RepositoryContext.getInstance().checkRequiredContext(info, siteProperties);
		assertEquals(6020, status.getCode());
	}
}
