/*
 * Base data context: getAdapter returns this only for the exact runtime class, else null.
 */
package com.ibm.cic.common.core.console.manager;

public abstract class AConDataCtxt implements IConDataCtxt {

	@Override
	public <T extends IConDataCtxt> T getAdapter(Class<T> a_class) {
		if (getClass().equals(a_class))
			return (T) this;
		return null;
	}

	@Override
	public void dispose() {

	}

}
