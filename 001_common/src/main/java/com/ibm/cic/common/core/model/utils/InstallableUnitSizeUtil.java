/*
 * Totals an installable unit's install and download sizes from its install-size entries and their
 * artifacts.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IInstallSizeInfo;
import com.ibm.cic.common.downloads.SizeInfo;

import java.util.Iterator;

public class InstallableUnitSizeUtil {

	public static SizeInfo getSizeInfo(IInstallableUnit iu) {
		if (iu == null) {
			return new SizeInfo(0L, 0L);
		}
		SizeInfo result = new SizeInfo();
		for (Iterator i = iu.getAdapterData().getInstallSizes().iterator(); i.hasNext();) {
			IInstallSizeInfo isi = (IInstallSizeInfo) i.next();
			result.addInstallSize(isi.getInstallSize());
			IArtifact artifact = isi.getArtifact();
			if (artifact != null) {
				result.addDownloadSize(artifact.getContentInfo().getSizeInfo().getDownloadSize());
			}
		}
		// Long.MIN_VALUE is treated as no size recorded. The download size then becomes 0, and the
		// install size falls back to the download size, so downloads totalling 500 with no install
		// size give an install size of 500.
		if (result.getDownloadSize() == Long.MIN_VALUE) {
			result.setDownloadSize(0);
		}
		if (result.getInstallSize() == Long.MIN_VALUE) {
			result.setInstallSize(result.getDownloadSize());
		}
		return result;
	}
}
