/*
 * Data context that can be asked for a typed view and disposed.
 */
package com.ibm.cic.common.core.console.manager;

public interface IConDataCtxt {
	<T extends IConDataCtxt> T getAdapter(Class<T> a_class);
	void dispose();
}
