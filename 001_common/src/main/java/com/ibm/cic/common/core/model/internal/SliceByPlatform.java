/*
 * A Slice that also carries os, ws and arch strings, fixed at construction and returned by plain
 * getters. toString appends them to the Slice text, so os "x", ws "y" and arch "z" add " os=x ws=y
 * arch=z".
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.ISliceByPlatform;
import com.ibm.cic.common.core.model.internal.NLS;

import org.osgi.framework.Version;

public class SliceByPlatform extends Slice implements ISliceByPlatform {

	private final String os;
	private final String ws;
	private final String arch;
	
	public SliceByPlatform(IIdentity id, Version version, 
			IIdentity offeringId, Version offeringVersion,
			String os, String ws, String arch 
			) {
		// The identity, version and offering values go to Slice; this class adds only the three
		// platform strings.
		super(id, version, offeringId, offeringVersion);
		this.os = os;
		this.ws = ws;
		this.arch = arch;
	}

	public String toString() {
		return super.toString() + NLS.bind(" os={0} ws={1} arch={2}",  //$NON-NLS-1$
				os, ws, arch);
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.ISliceByPlatform#getArch()
	 */
	public String getArch() {
		return arch;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.ISliceByPlatform#getOs()
	 */
	public String getOs() {
		return os;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.ISliceByPlatform#getWs()
	 */
	public String getWs() {
		return ws;
	}

}
