/*
 * Checks inside the host framework that the configuration area the framework currently uses is
 * reported as in use.
 */
package com.ibm.cic.common.core.api.utils;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.cic.common.core.tests.Host;

/** Host: the configuration area of a running framework is seen as in use. */
@RunWith(Host.class)
public class EclipseUtilTest {

	@Test
	public void eclipseRunsWithTheHostConfiguration() {
		// Taken from the internal utility, then checked through the public API.
		File config = com.ibm.cic.common.core.utils.EclipseUtil.getCurrentEclipseConfiguration();
		assertTrue(String.valueOf(config), EclipseUtil.isEclipseRunning(config));
	}
}
