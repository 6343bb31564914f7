/*
 * Builds IUs whose adapter data holds one inactive and one active install size, then checks the
 * totals that MaxInstallSizeUtil and InstallableUnitSizeUtil compute. The size helper gives a size
 * record with no artifact, so no download is ever counted. The file also checks an IU parsed from
 * metadata without adapter data, and that setArtifacts keeps artifact-free sizes along with their
 * active flag.
 */
package com.ibm.cic.common.core.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.Parser;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IInstallSizeInfo;
import com.ibm.cic.common.downloads.SizeInfo;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.Version;

/**
 * Install sizes of IUs from their adapter data; active entries go to the cache, the others to
 * the profile.
 */
public class MaxInstallSizeUtilTest {

	private static IInstallSizeInfo size(final long installSize) {
		return new IInstallSizeInfo() {
			public long getInstallSize() {
				return installSize;
			}

			public IArtifact getArtifact() {
				return null;
			}
		};
	}

	/**
	 * Adds the inactive size first and the active one second; the test at the end relies on this
	 * order when it takes index 1.
	 */
	private static IInstallableUnit iu(String id, long inactive, long active) {
		IInstallableUnit iu = CicFactory.getInstance().createInstallableUnit(new SimpleIdentity(id), new Version(1, 0, 0));
		IAdapterData data = new IAdapterData() {
		};
		data.addInstallSizeInfo(size(inactive), false);
		data.addInstallSizeInfo(size(active), true);
		iu.setAdapterData(data);
		return iu;
	}

	@Test
	public void profileAndCacheSizes() {
		IInstallableUnit[] ius = { iu("a", 100, 40), iu("b", 0, 10) }; //$NON-NLS-1$ //$NON-NLS-2$
		MaxInstallSizeInfo total = MaxInstallSizeUtil.getMaxInstallSizeInfo(ius);
		// Install: 100 + 40 + 0 + 10 = 150. The max size of 100 matches the inactive sizes alone,
		// 100 + 0.
		assertEquals(150, total.getInstallSize());
		assertEquals(0, total.getDownloadSize());
		assertEquals(100, total.getMaxSize());

		SizeInfo one = InstallableUnitSizeUtil.getSizeInfo(ius[0]);
		// For a single IU both sizes count: 100 + 40 = 140, with no download.
		assertEquals(140, one.getInstallSize());
		assertEquals(0, one.getDownloadSize());

		SizeInfo remaining = new SizeInfo(0, 120);
		// 120 ends at 20, a drop of 100, which matches the max size above rather than the install
		// total of 150.
		MaxInstallSizeUtil.subtractSizeInfo(Arrays.asList(ius), remaining);
		assertEquals(20, remaining.getInstallSize());
	}

	@Test
	public void unitWithoutAdapterDataHasNoSize() throws Exception {
		String xml = "<?metadata version='0.0.4'?><iu id='i' version='1.0.0'/>"; //$NON-NLS-1$
		// The XML declares no adapter data, yet a size info is still returned, with install size
		// 0.
		IInstallableUnit iu = (IInstallableUnit) new Parser(null).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), "i.iu"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, InstallableUnitSizeUtil.getSizeInfo(iu).getInstallSize());
	}

	/** Replacing the artifacts keeps the sizes that are no artifacts, and keeps them active. */
	@Test
	public void sizesWithoutArtifactsSurviveSetArtifacts() {
		IAdapterData data = iu("c", 100, 40).getAdapterData(); //$NON-NLS-1$
		// Index 1 is the active size that iu adds second.
		IInstallSizeInfo active = (IInstallSizeInfo) data.getInstallSizes().toArray()[1];
		assertTrue(data.setArtifacts(new IAdapterData() {
		}));
		// Both artifact-free sizes, 100 and 40, remain after the replacement.
		assertEquals(2, data.getInstallSizes().size());
		assertTrue(data.isActive(active));
	}
}
