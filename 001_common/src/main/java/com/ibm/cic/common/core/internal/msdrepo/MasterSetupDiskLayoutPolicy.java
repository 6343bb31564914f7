/*
 * A layout policy that only supplies its own id and version. Checking whether a repository can be
 * created and computing content directory paths are not supported and throw
 * UnsupportedOperationException. All other behaviour comes from LayoutPolicyDefaultLayout, bound
 * to the repository passed to the constructor.
 */
package com.ibm.cic.common.core.internal.msdrepo;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.repository.IRepository;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.LayoutPolicyDefaultLayout;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

public class MasterSetupDiskLayoutPolicy extends LayoutPolicyDefaultLayout {
	private static final String POLICY_VERSION = "0.0.0.1"; //$NON-NLS-1$ 
	private static final String POLICY_ID = "MasterSetupDiskLP"; //$NON-NLS-1$ 

	public MasterSetupDiskLayoutPolicy(IRepository repo) {
		super(repo);
	}

	public IStatus canCreateRepository(IRepositoryInfo repoInfo) {
		throw new UnsupportedOperationException();
	}

	public IPath getCalculatedFQDirPath(String root, IContent c) {
		throw new UnsupportedOperationException();
	}

	public IPath getCalculatedRelativeDirPath(IContent content) {
		throw new UnsupportedOperationException();
	}

	public String getId() {
		return POLICY_ID;
	}

	public String getVersion() {
		return POLICY_VERSION;
	}

}
