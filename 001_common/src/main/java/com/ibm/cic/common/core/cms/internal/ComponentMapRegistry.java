package com.ibm.cic.common.core.cms.internal;

import com.ibm.cic.common.core.cms.ComponentMapProvider;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;

/**
 * This class manages the <code>componentMapProviders</code> extension point.
 * There is only expected to be one instance of this class for the entire IU; if
 * there are multiple instances, it will not result in any information loss nor
 * degradation. Understanding this is not critical for an understanding of how
 * the extension point works or how to add extensions to it.
 * 
 * 
 * 
 * @see ComponentMapService
 * @see ComponentMapProvider
 */
public class ComponentMapRegistry {

	/**
	 * Loaded when the class is initialized, so the core plugin must already be active.
	 */
	private static final Logger log = Logger.getLogger(ComponentMapRegistry.class, ComIbmCicCommonCorePlugin.getDefault());

	private static final String NAMESPACE = ComIbmCicCommonCorePlugin.getPluginId();
	private static final String CMP_EXTN_PT = "componentMapProviders"; //$NON-NLS-1$

	private boolean changed;
	private List providers;

	/**
	 * Create a new ComponentMapRegistry instance and register a
	 * IRegistryChangeListener to listen for changes to extensions for the
	 * extension point this class manages.
	 */
	public ComponentMapRegistry() {
		// The stubs are collected before the listener is registered, so a change event can only
		// arrive after the first list exists.
		collectExtensions();
		Platform.getExtensionRegistry().addRegistryChangeListener(
				new ExtnRgyListener(), NAMESPACE);
	}

	/**
	 * Returns true if there are registry changes that are currently not
	 * reflected in the list returned by getProviders().
	 */
	public boolean hasChanges() {
		return changed;
	}

	/**
	 * Returns the list of de-referenced and materialized
	 * {@link ComponentMapProvider} instances registered by plugins. If changes
	 * have occurred (and are "pending") at the time of this call, then the new
	 * list is fetched before returning results.
	 * 
	 * @see ComponentMapProvider
	 * 
	 * @return The registered providers for the instance's extension point
	 */
	public synchronized List getProviders() {
		// Providers are created on first access and not while collecting, so plugin classes load
		// only when they are needed.
		if (changed == true) {
			loadExtensions();
		}
		return providers;
	}

	/**
	 * Pulls in "stubs" for all extensions that represent {@link ComponentMapProvider}
	 * implementations.
	 */
	private synchronized void collectExtensions() {
		// Marks the list as pending, so the next getProviders call turns these new stubs into
		// providers; the listener's thread collects while no other thread loads.
		changed = true;
		providers = new LinkedList();
		try {
			IExtensionPoint extn_point = Platform.getExtensionRegistry()
					.getExtensionPoint(NAMESPACE, CMP_EXTN_PT);
			IExtension[] extensions = extn_point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				try {
					IConfigurationElement[] configs = extensions[i]
							.getConfigurationElements();
					for (int j = 0; j < configs.length; j++) {
						providers.add(new ComponentMapDescriptor(configs[j]));
					}
				} catch (Exception e) {
					log.error(e.toString(), e);
				}
			}
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
	}

	/**
	 * This method takes the "stubs" that were collected into
	 * <code>providers</code> by a prior call to {@link #collectExtensions()}
	 * and "de-references" those stubs, resulting in the backing objects (the
	 * {@link ComponentMapProvider} objects) being pulled into this class's
	 * classpath.
	 */
	private void loadExtensions() {
		// This must run only on a list of descriptors; after it runs, the list holds providers, so
		// changed must be false to stop the stubs from being read a second time.
		List descriptors = providers;
		providers = new ArrayList(descriptors.size());
		
		Iterator it = descriptors.iterator();
		while (it.hasNext()) {
			ComponentMapDescriptor cmd = (ComponentMapDescriptor) it.next();
			ComponentMapProvider cmp = cmd.getProvider();
			// A descriptor that cannot produce a provider is left out, so the list can be shorter
			// than the number of extensions.
			if (cmp != null) {
				providers.add(cmp);
			}
		}
		changed = false;
	}

	/**
	 * This class performs the work of listening for platform registry changes
	 * and updating this class's collection of {@link ComponentMapProvider}
	 * instances to match.
	 */
	private class ExtnRgyListener implements IRegistryChangeListener {

		public void registryChanged(IRegistryChangeEvent event) {
			IExtensionDelta[] changes = event.getExtensionDeltas(NAMESPACE,
					CMP_EXTN_PT);
			// Events on other extension points in this namespace are ignored.
			if (changes == null || changes.length == 0) {
				return;
			}
			// change the event result into the appropriate logical content
			collectExtensions();
		}
	}

}
