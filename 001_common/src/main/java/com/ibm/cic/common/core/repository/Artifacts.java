/*
 * Collects, once in the constructor, the update-site-compatible path string of each artifact in an
 * installable unit's adapter data. Artifacts with no such path are logged and left out, so size
 * can be smaller than the unit's artifact count; size and iterator expose only the stored strings.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.artifactrepo.impl.ArtifactToPathUtil;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IPath;

public class Artifacts {
	
	final private Collection/*String*/ artifactsPath;

	public Artifacts(IInstallableUnit iu ) {
		Collection artifacts = iu.getAdapterData().getArtifacts();
		artifactsPath = new ArrayList(artifacts.size());
		Iterator iter = artifacts.iterator(); 
		while (iter.hasNext()) {
			IArtifact artifact = (IArtifact) iter.next();
			IPath path = ArtifactToPathUtil.getUpdateSiteCompatiblePath(artifact);
			if (path == null) {
				ComIbmCicCommonCorePlugin.log("ArtifactKeyPathUtil.getUpdateSiteCompatiblePath(" + artifact.toString() + ") returns null, ignoring this artifacts"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				artifactsPath.add(path.toString());
			}
		}
	}
	
	public int size() {
		return artifactsPath.size();
	}
	
	public Iterator iterator() {
		return artifactsPath.iterator();
	}
	
	

}
