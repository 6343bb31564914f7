/*
 * Makes the first assembly's children match the second's, judging membership by equals.
 */
package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;

import java.util.Iterator;
import java.util.List;

public class UpdateAssembly extends UpdateShareableEntity {

	public void updateAssembly(IAssembly asm1, IAssembly asm2) throws Exception {
		List children1 = asm1.getChildren();
		List children2 = asm2.getChildren();
		// Removing first means the later contains checks see the trimmed list: {A,B} against {B,C}
		// drops A, then adds C, giving {B,C}.
		Iterator it = children1.iterator();
		while (it.hasNext()) {
			IIncludedShareableEntity ise1 = (IIncludedShareableEntity) it.next();
			if (!children2.contains(ise1)) {
				it.remove();
			}
		}

		it = children2.iterator();
		while (it.hasNext()) {
			IIncludedShareableEntity ise2 = (IIncludedShareableEntity) it.next();
			if (!children1.contains(ise2)) {
				asm1.addChild(ise2);
			}
		}
	}

}
