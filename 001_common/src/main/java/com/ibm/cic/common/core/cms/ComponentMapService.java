package com.ibm.cic.common.core.cms;

import com.ibm.cic.common.core.cms.internal.ComponentMapRegistry;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * <p>
 * This service encapsulates all the registered {@link ComponentMapProvider}
 * instances, providing a single interface to access them all.
 * 
 * <p>
 * Clients of this service are most likely only interested in retrieving lists
 * of entities that can be shared. This is achieved with the following methods:
 * <ul>
 * <li>findShareableEntities(IIdentity, VersionRange, IProgressMonitor)
 * <li>findShareableEntityContainers(IIdentity, VersionRange, IProgressMonitor)
 * <li>findShareableEntityContainers(IIdentity, Version, IProgressMonitor)
 * </ul>
 * These methods all operate on the same basis: they will iterate through the
 * cached list of providers and invoke the same method on each one found. The
 * parameters expected for each method are also described (by method name) and
 * thus will not be described here.
 * 
 * 
 * @see ComponentMapProvider
 */
public class ComponentMapService implements ComponentMapProvider {

	/**
	 * Lazily created without synchronization, so two threads calling getInstance for the first
	 * time can each build their own instance and registry.
	 */
	private static ComponentMapService instance = null;

	private ComponentMapRegistry registry;

	private ComponentMapProvider[] providers;
	
	private List internalProviders = new LinkedList();

	public static ComponentMapService getInstance() {
		if (instance == null) {
			instance = new ComponentMapService();
		}
		return instance;
	}

	private ComponentMapService() {
		registry = new ComponentMapRegistry();
	}

	// caching behavior; will rebuild the cached providers if
	// the registry has had updates, or if no cached version
	// exists yet
	private synchronized void initialize() {
		// The cache is rebuilt when add or remove has discarded it, or when the registry reports
		// extension changes that are not yet loaded.
		if (providers == null || registry.hasChanges()) {
			sortAndCacheProviders();
		}
	}

	// get the provider list and cache a copy of it sorted by priority
	private void sortAndCacheProviders() {
		List list = new LinkedList();
		// Registry providers go in ahead of internal ones, so providers of equal priority keep
		// that order after the stable sort.
		list.addAll(registry.getProviders());
		list.addAll(internalProviders);
		providers = new ComponentMapProvider[list.size()];
		list.toArray(providers);
		// Arrays.sort on objects is stable, so only priority decides the order; a provider with no
		// priority counts as NONE.
		Arrays.sort(providers, new ProviderComparator());
	}

	private void discardCachedSortedProviders() {
		providers = null;
	}
	
	private static class ProviderComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			ComponentMapProvider provider1 = (ComponentMapProvider) o1;
			ComponentMapProvider provider2 = (ComponentMapProvider) o2;
			ComponentMapProviderPriority priority1 = getPriority(provider1);
			ComponentMapProviderPriority priority2 = getPriority(provider2);
			return priority1.compareTo(priority2);
		}

		private ComponentMapProviderPriority getPriority(
				ComponentMapProvider provider) {
			// A null provider or a null priority both sort as NONE instead of throwing.
			if (provider != null) {
				ComponentMapProviderPriority priority = provider.getPriority();
				if (priority != null) {
					return priority;
				}
			}
			return ComponentMapProviderPriority.NONE;
		}

	}
	
	/**
	 * Retrieve the list of {@link ComponentMapProvider} instances managed by
	 * this service.
	 * 
	 * @return The providers managed by this service
	 */
	public ComponentMapProvider[] getProviders() {
		initialize();
		// The cached array itself is returned, so callers must not modify it.
		return providers;
	}

	
	/**
	 * Add a internal provider.
	 * @param provider
	 * @return true if the provider is successfully added
	 */
	public boolean add(ComponentMapProvider provider) {
		// Duplicates are found with equals, so adding the same provider twice returns false and
		// leaves the cache as it is.
		if (internalProviders.contains(provider)) return false;
		internalProviders.add(provider);
		// Dropping the cache makes the next call to initialize rebuild and re-sort the list with
		// the new provider.
		discardCachedSortedProviders();
		return true;
	}
	
	/**
	 * Remove an internal provider.
	 * @param provider The provider to remove
	 * @return true if the provider is removed
	 */
	public boolean remove(ComponentMapProvider provider) {
		boolean removed = internalProviders.remove(provider);
		if (removed) {
			discardCachedSortedProviders();
		}
		return removed;
	}
	
	/**
	 * This service has no priority of its own; it always returns
	 * {@link ComponentMapProviderPriority#NONE}.
	 */
	public ComponentMapProviderPriority getPriority() {
		// Returns NONE because this service is itself a provider that merges the others.
		return ComponentMapProviderPriority.NONE;
	}

	/**
	 * Invoke findShareableEntities on each of the {@link ComponentMapProvider}
	 * implementations currently under management by this service and combine
	 * the individual results into a single list.
	 */
	public ComponentMapData[] findShareableEntities(final IIdentity id, final VersionRange tol,
			IProgressMonitor monitor) {
		return invokeProviders(new ProviderDelegate() {
			ComponentMapData[] invoke(ComponentMapProvider provider,
					IProgressMonitor progress) {
				return provider.findShareableEntities(id, tol, progress);
			}
		}, monitor);
	}

	/**
	 * Invoke findShareableEntityContainers on each of the
	 * {@link ComponentMapProvider} implementations currently under management
	 * by this service (using the {@link VersionRange} variant of the method)
	 * and combine the individual results into a single list.
	 */
	public ComponentMapData[] findShareableEntityContainers(
			final IIdentity compId, final VersionRange compTol,
			IProgressMonitor monitor) {
		return invokeProviders(new ProviderDelegate() {
			ComponentMapData[] invoke(ComponentMapProvider provider,
					IProgressMonitor progress) {
				return provider.findShareableEntityContainers(compId, compTol,
						progress);
			}
		}, monitor);
	}

	/**
	 * Invoke findShareableEntityContainers on each of the
	 * {@link ComponentMapProvider} implementations currently under management
	 * by this service (using the {@link Version} variant of the method) and
	 * combine the individual results into a single list.
	 */
	public ComponentMapData[] findShareableEntityContainers(
			final IIdentity compId, final Version compVer,
			IProgressMonitor monitor) {
		return invokeProviders(new ProviderDelegate() {
			ComponentMapData[] invoke(ComponentMapProvider provider,
					IProgressMonitor progress) {
				return provider.findShareableEntityContainers(compId, compVer,
						progress);
			}
		}, monitor);
	}

	/**
	 * Common logic that actually performs the invocation of the
	 * {@link ComponentMapProvider} implementations under management by this
	 * service. Distinct subclasses of {@link ProviderDelegate} make the
	 * appropriate method invocation - this class simply makes sure all
	 * providers are invoked and the results are collected into a single list.
	 */
	private ComponentMapData[] invokeProviders(ProviderDelegate delegate,
			IProgressMonitor monitor) {

		// get started - loads providers if needed
		initialize();

		List combinedResult = new LinkedList();
		// Each provider gets an equal share of the caller's monitor; with two providers, each gets
		// half.
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor,
				providers.length);
		for (int i = 0; i < providers.length; i++) {
			ComponentMapData[] result = delegate.invoke(providers[i], spm
					.next());
			// A null or empty result from a provider adds nothing.
			if (result != null && result.length > 0) {
				for (int j = 0; j < result.length; j++) {
					// want to avoid duplicates
					if (!combinedResult.contains(result[j])) {
						combinedResult.add(result[j]);
					}
				}
			}
		}

		// collect the results and return up the stack
		ComponentMapData[] data = new ComponentMapData[combinedResult.size()];
		combinedResult.toArray(data);
		return data;
	}

	/**
	 * This model makes logic in invokeProviders() reusable as intended above;
	 * it is only really useful in the given context.
	 */
	private static abstract class ProviderDelegate {

		/**
		 * Abstract method that is implemented by distinct subclasses that are
		 * to perform the appropriate logic against the selected
		 * {@link ComponentMapProvider}.
		 * 
		 * @param provider
		 *            The provider to use
		 * @param progress
		 *            The sub-progress monitor to use
		 * @return The results returned by this method invocation
		 */
		abstract ComponentMapData[] invoke(ComponentMapProvider provider,
				IProgressMonitor progress);

	}

}
