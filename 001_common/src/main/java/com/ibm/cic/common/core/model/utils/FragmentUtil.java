package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;

import org.osgi.framework.Version;

/**
 * Routines to manage ISUFragments
 * 
 */
public final class FragmentUtil {
	
	/**
	 * Holds static helpers only; the assertion flags any instantiation when assertions are
	 * enabled.
	 */
	private FragmentUtil(){
		assert false;
	}
	
	/**
	 * returns whether or not 'fragment' may be applied to 'su'
	 * 
	 * @param fragment
	 * @param su
	 * @return true if applicable, false otherwise
	 */
	public static boolean isApplicable(ISuFragment fragment, IShareableUnit su){
		return isApplicable(fragment, su.getIdentity(), su.getVersion());
	}
	
	/**
	 * returns whether or not 'fragment' may be applied to 'id,v'
	 * 
	 * @param fragment
	 * @param id
	 * @param v
	 * @return true if applicable, false otherwise
	 */
	public static boolean isApplicable(ISuFragment fragment, IIdentity id, Version v){
		if(fragment.getTargetId().equals(id) && fragment.getTargetTolerance().isIncluded(v))
			return true;
		return false;
	}
}
