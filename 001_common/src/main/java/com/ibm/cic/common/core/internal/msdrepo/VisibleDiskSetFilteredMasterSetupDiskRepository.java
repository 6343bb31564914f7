/*
 * Builds a dynamic proxy implementing IFilterRepository around an existing repository. Every call
 * is passed on to the repository, except three. A getAdapter for IArtifactGet or
 * IVolumeAccessByDisk is answered by the master setup disk artifact repository, limited by the
 * filter. equals and hashCode use the identity of the proxy. create must be used, because it sets
 * the view that those adapters receive.
 */
package com.ibm.cic.common.core.internal.msdrepo;

import com.ibm.cic.common.core.artifactrepo.impl.IArtifactGet;
import com.ibm.cic.common.core.artifactrepo.impl.IVolumeAccessByDisk;
import com.ibm.cic.common.core.repository.IFilterRepository;
import com.ibm.cic.common.core.repository.IRepository;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A view of a master setup disk repository showing only some of its disk sets: it answers as the
 * repository does, except that artifacts are got from the visible disk sets only.
 */
public class VisibleDiskSetFilteredMasterSetupDiskRepository implements InvocationHandler {

	/**
	 * Every call that is not intercepted goes to this repository.
	 */
	private final IRepository repo;
	private final MasterSetupDiskArtifactRepository artifactRepo;
	private final VisibleDiskSetsFilter filter;
	private IFilterRepository view;

	private VisibleDiskSetFilteredMasterSetupDiskRepository(IRepository repo, VisibleDiskSetsFilter filter) {
		this.repo = repo;
		this.filter = filter;
		Object ar = repo.getAdapter(IVolumeAccessByDisk.class);
		// This is null when the repository's IVolumeAccessByDisk adapter is not a
		// MasterSetupDiskArtifactRepository; then getAdapter is passed on unfiltered, like any
		// other call.
		this.artifactRepo = ar instanceof MasterSetupDiskArtifactRepository ? (MasterSetupDiskArtifactRepository) ar : null;
	}

	/**
	 * @param repo a master setup disk repository
	 * @param filter the disk sets shown
	 * @return the view
	 */
	public static IFilterRepository create(IRepository repo, VisibleDiskSetsFilter filter) {
		VisibleDiskSetFilteredMasterSetupDiskRepository handler = new VisibleDiskSetFilteredMasterSetupDiskRepository(repo, filter);
		// The view is stored before the proxy is returned, so the adapters created in invoke
		// always receive a non-null view.
		handler.view = (IFilterRepository) Proxy.newProxyInstance(IFilterRepository.class.getClassLoader(),
				new Class[] { IFilterRepository.class }, handler);
		// Callers get the proxy, not the handler; the handler stays reachable only through the
		// proxy.
		return handler.view;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Only single-argument getAdapter calls are intercepted, and only when the artifact
		// repository was found.
		if ("getAdapter".equals(method.getName()) && args != null && args.length == 1 && artifactRepo != null) { //$NON-NLS-1$
			if (args[0] == IArtifactGet.class) {
				// The view is passed in, not the wrapped repository, so the artifact access
				// belongs to the filtered view.
				return artifactRepo.getArtifactGet(view, filter);
			}
			if (args[0] == IVolumeAccessByDisk.class) {
				// Disk access is limited to the filter's disk sets in the same way.
				return artifactRepo.getVolumeAccessByDisk(view, filter);
			}
		}
		if ("equals".equals(method.getName()) && args != null && args.length == 1) { //$NON-NLS-1$
			// A proxy is equal only to itself, never to the repository it wraps.
			return Boolean.valueOf(proxy == args[0]);
		}
		if ("hashCode".equals(method.getName()) && args == null) { //$NON-NLS-1$
			// The identity hash matches the identity equality above.
			return Integer.valueOf(System.identityHashCode(proxy));
		}
		try {
			// The call is made reflectively on the wrapped repository with the same arguments.
			return method.invoke(repo, args);
		} catch (InvocationTargetException e) {
			// The repository's own exception is rethrown instead of the reflection wrapper, so
			// callers see what the repository threw.
			throw e.getCause();
		}
	}
}
