/*
 * Makes su1's child installable units match su2's. Children missing from su2 are first removed
 * from su1's list, then su2's children absent there are added through addInstallableUnit, with
 * equals deciding membership.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableUnit;

import java.util.Iterator;
import java.util.List;

public class UpdateSU extends UpdateShareableEntity {
	
	public void updateShareableUnit(IShareableUnit su1,IShareableUnit  su2) throws Exception{			
				
		List children1 = su1.getChildren();
		List children2 = su2.getChildren();
		
		
		for(Iterator children1Iterator = children1.iterator();children1Iterator.hasNext();) {
			IInstallableUnit iu1 = (IInstallableUnit)children1Iterator.next();
			
			if( ! children2.contains(iu1)) {										
				children1Iterator.remove();
			}
		}
			
		for(Iterator children2Iterator = children2.iterator();children2Iterator.hasNext();) {			
			IInstallableUnit iu2 = (IInstallableUnit)children2Iterator.next();
			if( ! children1.contains(iu2)) {
				su1.addInstallableUnit(iu2);
			}
		}
	}

}
