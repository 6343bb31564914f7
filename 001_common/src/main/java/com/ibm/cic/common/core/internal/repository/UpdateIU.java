/*
 * Brings one installable unit in line with another by copying parent, expression, update range,
 * adapter id, adapter data and size info from the second unit into the first. Each property except
 * expression is first compared in a null-aware way, using equals, and written only when the two
 * differ. After the call, each of these properties on the first unit equals the second unit's
 * value.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.downloads.SizeInfo;

import org.eclipse.osgi.service.resolver.VersionRange;

public class UpdateIU extends UpdateWalker  {
	
	public void updateInstallableUnit(IInstallableUnit iu1, IInstallableUnit iu2) throws Exception {

		IInstallableUnitContainer parent1 = iu1.getParent();
		IInstallableUnitContainer parent2 = iu2.getParent();
		// Every null case resolves to the second unit's value: a parent on the first with none on
		// the second clears it, and both null leaves it untouched.
		if (parent1 == null && parent2 != null) {
			iu1.setParent(parent2);
		} else if (parent1 != null && parent2 == null) {
			iu1.setParent(null);
		} else if (parent1 != null && parent2 != null) {
			if (!parent1.equals(parent2)) {
				iu1.setParent(parent2);
			}
		}

		// Copied without comparison, so this setter runs even when nothing changed.
		iu1.setExpression(iu2.getExpression());

		VersionRange vr1 = iu1.getUpdateRange();
		VersionRange vr2 = iu2.getUpdateRange();
		if (vr1 == null && vr2 != null) {
			iu1.setUpdateRange(vr2);
		} else if (vr1 != null && vr2 == null) {
			iu1.setUpdateRange(null);
		} else if (vr1 != null && vr2 != null) {
			if (!vr1.equals(vr2)) {
				iu1.setUpdateRange(vr2);
			}
		}
		
		String adapterId1 = iu1.getAdapterId();
		String adapterId2 = iu2.getAdapterId();
		if (adapterId1 == null && adapterId2 != null) {
			iu1.setAdapterId(adapterId2);
		} else if (adapterId1 != null && adapterId2 == null) {
			iu1.setAdapterId(null);
		} else if (adapterId1 != null && adapterId2 != null) {
			if (!adapterId1.equals(adapterId2)) {
				iu1.setAdapterId(adapterId2);
			}
		}
		
		IAdapterData adapterData1 = iu1.getAdapterData();
		IAdapterData adapterData2 = iu2.getAdapterData();

		if (adapterData1 == null && adapterData2 != null) {
			iu1.setAdapterData(adapterData2);
		} else if (adapterData1 != null && adapterData2 == null) {
			iu1.setAdapterData(null);
		} else if (adapterData1 != null && adapterData2 != null) {
			if (!adapterData1.equals(adapterData2)) {
				iu1.setAdapterData(adapterData2);
			}
		}
		
		SizeInfo sizeInfo1 = iu1.getSizeInfo();
		SizeInfo sizeInfo2 = iu2.getSizeInfo();
		
		if(sizeInfo1 == null && sizeInfo2 != null){
			iu1.setSizeInfo(sizeInfo2);
		}
		else if(sizeInfo1 != null && sizeInfo2 == null){
			iu1.setSizeInfo(null);
		}
		else if(sizeInfo1 != null && sizeInfo2 != null){
			if(!sizeInfo1.equals(sizeInfo2)){
				iu1.setSizeInfo(sizeInfo2);
			}
		}
	}
}
