/*
 * Runs under the Host runner and sums sizes for two IUs of one shareable unit that each hold the
 * same artifact. Artifact is a minimal IArtifact with a fixed key and a settable download size,
 * and its equality and hash code go by key alone, so two instances count as the same artifact.
 * MaxInstallSizeUtil adds each IU's install size but counts the shared artifact's download only
 * once.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;

import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import org.eclipse.core.runtime.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Host: artifacts of adapter data become install sizes through the adapter factory the
 * started plug-in registers.
 */
@RunWith(Host.class)
public class MaxInstallSizeHostTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	/**
	 * equals and hashCode use only the key, which is the same for every instance, so any two
	 * instances are equal.
	 */
	private static class Artifact implements IArtifact {
		private final IArtifactKey key = new ArtifactKey(Path.EMPTY, "native", "file", new SimpleIdentity("a.zip"), new Version(1, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		/**
		 * Only the size is set, and the constructor's argument becomes the download size.
		 */
		private final SimpleContentInfo contentInfo = new SimpleContentInfo();

		Artifact(long size) {
			contentInfo.setSize(size);
		}

		public IArtifactKey getKey() {
			return key;
		}

		public IContentInfo getContentInfo() {
			return contentInfo;
		}

		public boolean isExploded() {
			return false;
		}

		public String toUserString() {
			return key.toString();
		}

		public boolean equals(Object obj) {
			return obj instanceof Artifact && key.equals(((Artifact) obj).key);
		}

		public int hashCode() {
			return key.hashCode();
		}
	}

	/**
	 * An artifact without an install size counts its download size; the same artifact in a second
	 * IU is downloaded once.
	 */
	@Test
	public void artifactDownloadedOnce() {
		IInstallableUnit[] ius = new IInstallableUnit[2];
		IShareableUnit su = CicFactory.getInstance().createShareableUnit(new SimpleIdentity("su"), new Version(1, 0, 0)); //$NON-NLS-1$
		for (int i = 0; i < 2; i++) {
			ius[i] = CicFactory.getInstance().createInstallableUnit(new SimpleIdentity("iu" + i), new Version(1, 0, 0)); //$NON-NLS-1$
			ius[i].setParent(su);
			// An anonymous IAdapterData with an empty body, so it relies only on the interface's
			// default methods.
			IAdapterData data = new IAdapterData() {
			};
			// The flag is true for the first IU only, so one copy is active and the other is not;
			// both have the same key and size 300.
			data.addArtifact(new Artifact(300), i == 0);
			ius[i].setAdapterData(data);
		}
		MaxInstallSizeInfo total = MaxInstallSizeUtil.getMaxInstallSizeInfo(ius);
		// The download counts 300 once; install counts 300 per IU, 600 in total, and the max size
		// follows install here.
		assertEquals(300, total.getDownloadSize());
		assertEquals(600, total.getInstallSize());
		assertEquals(600, total.getMaxSize());
	}
}
