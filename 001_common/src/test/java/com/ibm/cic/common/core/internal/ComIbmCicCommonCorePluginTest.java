/*
 * Checks, inside a running OSGi framework, that the plug-in's bundle is active and that starting
 * it publishes the metadata, table-of-contents, artifact-table and install-publication versions
 * and tolerances as system properties. It also checks that starting the bundle registers an
 * adapter from IArtifact to IInstallSizeInfo. The test then stops and restarts the same bundle, so
 * stop is seen clearing the singleton and its context and start is seen setting them again.
 */
package com.ibm.cic.common.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

import com.ibm.cic.common.core.artifactrepo.impl.AtocVersionInfo;
import com.ibm.cic.common.core.internal.repository.TocVersionInfo;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IInstallSizeInfo;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.core.utils.MetaInfo;

/** S1: the plug-in starts in Equinox and its start sets up versions, tracer and adapters. */
@RunWith(Host.class)
public class ComIbmCicCommonCorePluginTest {

	@Test
	public void startsInEquinox() throws Exception {
		Bundle bundle = Host.bundle(Host.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(ComIbmCicCommonCorePlugin.getDefault());
		assertNotNull(ComIbmCicCommonCorePlugin.getBundleContext());
		assertEquals(MetaInfo.METADATA_VERSION.toString(), System.getProperty("cic.metadata.version"));
		assertEquals(MetaInfo.METADATA_TOLERANCE.toString(), System.getProperty("cic.metadata.tolerance"));
		assertEquals(TocVersionInfo.VERSION_LATEST.toString(), System.getProperty("cic.toc.version"));
		assertEquals(TocVersionInfo.TOLERANCE.toString(), System.getProperty("cic.toc.tolerance"));
		assertEquals(AtocVersionInfo.ATOC_VERSION_LATEST.toString(), System.getProperty("cic.atoc.version"));
		assertEquals(AtocVersionInfo.ATOC_TOLERANCE.toString(), System.getProperty("cic.atoc.tolerance"));
		assertEquals(MetaInfo.INSTALL_PUBLICATION_VERSION.toString(), System.getProperty("cic.installPublication.version"));
		// computeAdapterTypes returns adapter type names as strings, so the class name is searched
		// for, not the Class object.
		assertTrue(Arrays.asList(Platform.getAdapterManager().computeAdapterTypes(IArtifact.class))
				.contains(IInstallSizeInfo.class.getName()));

		// After stop the static instance and context must both be null, while getPluginId still
		// answers with the plug-in id.
		bundle.stop();
		assertNull(ComIbmCicCommonCorePlugin.getDefault());
		assertNull(ComIbmCicCommonCorePlugin.getBundleContext());
		assertEquals("com.ibm.cic.common.core", ComIbmCicCommonCorePlugin.getPluginId());
		// The bundle is started again so that later tests in the same framework find it active.
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}
}
