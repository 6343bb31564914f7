package com.ibm.cic.common.core.extensions;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Provides access to internal extension framework data.
 */
public class ExtensionManager {

	private static ExtensionManager instance = null;
	
	private final DeclaredExtensionFilters declaredExtensionFilters = new DeclaredExtensionFilters();

	private static final Logger log = Logger.getLogger(ExtensionManager.class, ComIbmCicCommonCorePlugin.getDefault());


	/**
	 * Returns an instance of ExtensionManager.
	 * 
	 * @return instance of extension manager
	 */
	public static ExtensionManager getInstance() {
		if (instance == null) {
			instance = new ExtensionManager();
		}
		return instance;
	}

	/**
	 * Retrieves an array of <code>IConfigurationElement</code> objects
	 * of the extensions of the given extension point, applying the declared
	 * extension filters.
	 * <p>
	 * No error is thrown if the given extension point does not exist. Instead
	 * a zero-length array is returned.
	 * 
	 * @param namespace
	 *            the unique identifier that determines the owning namespace of
	 *            the extension point, such as, <code>pluginId</code>
	 * @param extensionPointName
	 *            identifies the extension point
	 * @return list of configuration elements of the extension point.
	 */
	public IConfigurationElement[] getConfigurationElements(String namespace,
			String extensionPointName) {
		return getConfigurationElements(namespace, extensionPointName, true, null);
	}

	/**
	 * Like {@link #getConfigurationElements(String, String)}, additionally
	 * applying the given filters.
	 */
	public IConfigurationElement[] getConfigurationElements(String namespace,
			String extensionPointName, IExtensionFilter[] additionalFilters) {
		return getConfigurationElements(namespace, extensionPointName, true, additionalFilters);
	}

	private IConfigurationElement[] getConfigurationElements(String namespace,
			String extensionPointName, boolean useDeclaredFilters,
			IExtensionFilter[] additionalFilters) {
		List returnElements = new ArrayList();
		String extensionPointId = getExtensionPointId(namespace, extensionPointName);
		IExtensionPoint point = Platform.getExtensionRegistry()
				.getExtensionPoint(extensionPointId);
		if ((point != null)) {
			IExtension[] extensions = point.getExtensions();

			// build filter list
			List filters = new ArrayList();
			if (useDeclaredFilters) {
				// Declared filters come first, so an additional filter is consulted only when no
				// declared filter already excluded the item.
				IExtensionFilter[] currentFilters = declaredExtensionFilters.getExtensionFilters();
				for (IExtensionFilter currentFilter : currentFilters) {
					filters.add(currentFilter);
				}
			}
			// add additional filter list
			if (additionalFilters != null) {
				for (IExtensionFilter additionalFilter : additionalFilters) {
					filters.add(additionalFilter);
				}
			}
			
			// Filtering is two-level: a whole extension is dropped when any filter excludes it,
			// and otherwise each of its configuration elements is checked against the same
			// filters.
			for (IExtension extension : extensions) {
				boolean extensionExcluded = false;
				Iterator iterator = filters.iterator();
				while (iterator.hasNext()) {
					IExtensionFilter filter = (IExtensionFilter) iterator.next();
					if (filter.exclude(extension)) {
						extensionExcluded = true;
						break;
					}
				}
				if (!extensionExcluded) {
					IConfigurationElement[] elements = extension.getConfigurationElements();
					for (IConfigurationElement element : elements) {
						boolean elementExcluded = false;
						Iterator iterator1 = filters.iterator();
						while (iterator1.hasNext()) {
							IExtensionFilter filter = (IExtensionFilter) iterator1.next();
							if (filter.exclude(element)) {
								elementExcluded = true;
								break;
							}
						}
						if (!elementExcluded) {
							returnElements.add(element);
						}
					}
				}
			}
		}
		// An unknown extension point or everything filtered out gives a zero-length array, never
		// null.
		return (IConfigurationElement[]) returnElements
				.toArray(new IConfigurationElement[returnElements.size()]);
	}

	private String getExtensionPointId(String namespace, String extensionPointName) {
		// String.valueOf turns a null namespace into the text "null" rather than failing, so the
		// lookup just finds no point.
		return new StringBuilder(String.valueOf(namespace)).append('.').append(extensionPointName).toString(); 
	}
	
	private class DeclaredExtensionFilters {
		private static final String PT_NAME = "extensionFilters"; //$NON-NLS-1$
		private static final String PT_ATTR_CLASS = "class"; //$NON-NLS-1$

		private final List/*<ExtensionFilterHolder>*/ allFilters = new ArrayList();
		public DeclaredExtensionFilters() {
			// Declared filters are read once, when the single manager is built; extensions added
			// to the registry later are not picked up by this instance.
			retrieveDeclaredFilters();
		}
		
		/**
		 * Retrieves the extension filters declared in the {@link PT_NAME} extension point
		 * @return the extension filters that could be created
		 */
		public IExtensionFilter[] getExtensionFilters() {
			List extensionFilters = new ArrayList();
			for (Iterator iterator = allFilters.iterator(); iterator.hasNext();) {
				ExtensionFilterHolder filterHolder = (ExtensionFilterHolder) iterator.next();
				IExtensionFilter extensionFilter = filterHolder.getExtensionFilter();
				if (extensionFilter != null) {
					extensionFilters.add(extensionFilter);
				}
			}
			return (IExtensionFilter[]) extensionFilters.toArray(new IExtensionFilter[extensionFilters.size()]);			
		}

		private void addExtensionFilterHolder(ExtensionFilterHolder filter) {
			allFilters.add(filter);
		}

		/**
		 * Find any extension filters declared in the {@link PT_NAME} extension point
		 */
		private void retrieveDeclaredFilters() {
			// declared filters are read without applying any filters
			IConfigurationElement[] extensionFilterConfigurationElements = getConfigurationElements(
					ComIbmCicCommonCorePlugin.getPluginId(),
					DeclaredExtensionFilters.PT_NAME, false, null);
			for (IConfigurationElement extensionFilterConfigurationElement : extensionFilterConfigurationElements) {
				ExtensionFilterHolder filterHolder = new ExtensionFilterHolder(
						extensionFilterConfigurationElement);
				addExtensionFilterHolder(filterHolder);
			}
		}

		private class ExtensionFilterHolder {
			private IConfigurationElement extensionFilterConfigurationElement = null;

			private IExtensionFilterFactory extensionFilterFactory = null;

			private boolean classCreated = false;

			public ExtensionFilterHolder(IConfigurationElement configurationElement) {
				extensionFilterConfigurationElement = configurationElement;
			}

			public IExtensionFilter getExtensionFilter() {
				IExtensionFilter extensionFilter = null;
				// Creation is tried only once: classCreated is set in finally, so a class that
				// fails to load or has the wrong type is not retried and yields null on every
				// later call.
				if (!classCreated) {
					try {
						Object clazz = extensionFilterConfigurationElement
								.createExecutableExtension(PT_ATTR_CLASS);
						if (clazz instanceof IExtensionFilterFactory) {
							extensionFilterFactory = (IExtensionFilterFactory) clazz;
							// The factory is kept and asked again on every call, so it decides
							// whether each call returns a new filter or the same one.
							extensionFilter = extensionFilterFactory.getExtensionFilter();
						} else {
							log
									.status(new Status(IStatus.ERROR, ComIbmCicCommonCorePlugin
											.getPluginId(), 0, NLS
											.bind(
													Messages.ExtensionManager_class_for_extension_point_does_not_implement,
													extensionFilterConfigurationElement
															.getAttribute(PT_ATTR_CLASS), PT_NAME,
													IExtensionFilterFactory.class.getName()), null));
						}
					} catch (CoreException e) {
						// A failure is logged and the holder contributes no filter, so one bad
						// declaration does not stop the others.
						log.error(e);
					} finally {
						classCreated = true;
					}
				} else {
					if (extensionFilterFactory != null) {
						extensionFilter = extensionFilterFactory.getExtensionFilter();
					}
				}
				return extensionFilter;
			}
		}
	}
}
