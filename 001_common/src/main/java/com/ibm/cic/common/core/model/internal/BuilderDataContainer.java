/*
 * Holds builder data for model elements: entries are appended in order to a list and handed out as
 * a new array.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IBuilderData;
import com.ibm.cic.common.core.model.IBuilderDataOwner;

import java.util.ArrayList;

public class BuilderDataContainer implements IBuilderDataOwner {

	protected ArrayList/*<IBuilderData>*/builderData;

	public BuilderDataContainer() {
		builderData = new ArrayList(1);
	}

	/**
	 * @see com.ibm.cic.common.core.model.IBuilderDataOwner#getBuilderData()
	 */
	public IBuilderData[] getBuilderData() {
		// The list is copied into a fresh array, so changing the returned array leaves the stored
		// list untouched.
		return (IBuilderData[]) builderData.toArray(new IBuilderData[builderData.size()]);
	}

	/**
	 * @see com.ibm.cic.common.core.model.IBuilderDataOwner#addBuilderData(IBuilderData)
	 */
	public void addBuilderData(IBuilderData data) {
		builderData.add(data);
	}
}
