/*
 * Runs under the Host runner against the shared ComponentMapService singleton. The service starts
 * with no providers; then the test bundle whose plugin.xml contributes
 * ContributedComponentMapProvider is installed, and the test waits until the service sees it.
 * Next, Ranked is added and the merged answer is checked, and Ranked is removed again. Because the
 * service is a singleton, the first zero-provider check holds only if nothing in the same host
 * contributed or added a provider earlier.
 */
package com.ibm.cic.common.core.cms;

import org.eclipse.core.runtime.FileLocator;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.tests.Host;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Host: the service merges the answers of the providers contributed on
 * <code>componentMapProviders</code> with the ones added to it, asked by priority, without
 * duplicates; a contribution that arrives after the service was built is picked up.
 */
@RunWith(Host.class)
public class ComponentMapServiceTest {

	private static final IIdentity ID = new SimpleIdentity("com.example.se"); //$NON-NLS-1$
	/**
	 * A range from 0.0.0 upward, so it includes both 1.0.0 and 2.0.0.
	 */
	private static final VersionRange ANY = new VersionRange("0.0.0"); //$NON-NLS-1$

	/** An added provider, asked first, that also knows the contributed answer. */
	private static class Ranked implements ComponentMapProvider {
		/**
		 * Priority 1, while the contributed provider returns a null priority; the expected result
		 * lists Ranked's answers first.
		 */
		public ComponentMapProviderPriority getPriority() {
			return new ComponentMapProviderPriority(1);
		}

		public ComponentMapData[] findShareableEntities(IIdentity id, VersionRange tol, IProgressMonitor monitor) {
			// The second entry equals what the contributed provider returns, so merging without
			// duplicates gives two entries, not three.
			return new ComponentMapData[] { new ComponentMapData(id, new Version(2, 0, 0), "ranked"), //$NON-NLS-1$
					new ComponentMapData(id, ContributedComponentMapProvider.VERSION, "contributed") }; //$NON-NLS-1$
		}

		public ComponentMapData[] findShareableEntityContainers(IIdentity compId, VersionRange compTol, IProgressMonitor monitor) {
			return null;
		}

		public ComponentMapData[] findShareableEntityContainers(IIdentity compId, Version compVer, IProgressMonitor monitor) {
			return null;
		}
	}

	@Test
	public void mergesContributedAndAddedProviders() throws Exception {
		ComponentMapService service = ComponentMapService.getInstance();
		assertEquals(0, service.getProviders().length);

		// Resolves the resource to a file URL and takes its parent directory, the bundle folder,
		// to install.
		File bundle = new File(FileLocator.toFileURL(ComponentMapServiceTest.class.getResource("provider/plugin.xml")).getPath()).getParentFile(); //$NON-NLS-1$
		Host.install(bundle);
		// the registry reports the new contribution to the service's listener asynchronously
		for (int i = 0; i < 600 && service.getProviders().length == 0; i++)
			Thread.sleep(50);
		// Exactly one provider once the contribution has arrived; the loop above gives up after
		// 600 sleeps of 50 ms.
		assertEquals(1, service.getProviders().length);

		Ranked ranked = new Ranked();
		service.add(ranked);
		ComponentMapData[] found = service.findShareableEntities(ID, ANY, new NullProgressMonitor());
		// Ranked's 2.0.0 entry comes first, and the 1.0.0 entry appears once even though both
		// providers return it.
		assertArrayEquals(new ComponentMapData[] { new ComponentMapData(ID, new Version(2, 0, 0), "ranked"), //$NON-NLS-1$
				new ComponentMapData(ID, ContributedComponentMapProvider.VERSION, "contributed") }, found); //$NON-NLS-1$
		service.remove(ranked);
		// With Ranked removed, only the contributed 1.0.0 answer remains.
		assertEquals(1, service.findShareableEntities(ID, ANY, new NullProgressMonitor()).length);
	}
}
