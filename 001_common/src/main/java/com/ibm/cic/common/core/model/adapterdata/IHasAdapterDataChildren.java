package com.ibm.cic.common.core.model.adapterdata;

/**
 * Implemented by adapter data nodes that hold child nodes.
 */
public interface IHasAdapterDataChildren {

	/**
	 * @return a non-null array of children, may be length 0
	 */
	public CommonAdapterData[] getChildren();
}
