/*
 * Formats artifact keys through ArtifactFormatterUtil, which picks the adapter by the key's
 * namespace; namespace fmt resolves to the adapter the fragment contributes.
 */
package com.ibm.cic.common.core.artifactrepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.cic.common.core.artifactrepo.impl.ArtifactFormatterUtil;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;
import com.ibm.cic.common.core.tests.Host;

import org.eclipse.core.runtime.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Host: an artifact key is formatted for users by the adapter contributed on
 * <code>artifactRepositoryAdapter</code> for its namespace (by the test fragment); a namespace
 * without an adapter gives no text.
 */
@RunWith(Host.class)
public class ArtifactFormatterHostTest {

	@Test
	public void keyIsFormattedByAdapterOfItsNamespace() {
		// One version is shared by all keys, so only the namespace and the format vary between the
		// checks.
		Version v = new Version("1.2.0"); //$NON-NLS-1$
		// Default format: id org.x, a space, then version 1.2.0.
		assertEquals("org.x 1.2.0", ArtifactFormatterUtil.toUserString(new ArtifactKey(new Path(".jar"), "fmt", "plugin", new SimpleIdentity("org.x"), v))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// FORMAT_ID_ONLY drops the version and leaves just org.x.
		assertEquals("org.x", ArtifactFormatterUtil.toUserString(new ArtifactKey(new Path(".jar"), "fmt", "plugin", new SimpleIdentity("org.x"), v), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				IArtifactFormatterAdapter.FORMAT_ID_ONLY));
		// Namespace none has no contributed adapter, so the utility returns null instead of a
		// text.
		assertNull(ArtifactFormatterUtil.toUserString(new ArtifactKey(new Path(".zip"), "none", "zip", new SimpleIdentity("y"), v))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
