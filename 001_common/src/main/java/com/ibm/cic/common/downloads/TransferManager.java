package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreDebugOptions;
import com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace;
import com.ibm.cic.common.core.utils.Statuses;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Maps protocols to download handlers. Provides default behaviors.
 */
public class TransferManager implements IRegistryChangeListener {

	private static final CicCommonCoreTrace trace = new CicCommonCoreTrace(ComIbmCicCommonCorePlugin.getDefault(),
			CicCommonCoreDebugOptions.DOWNLOAD_HANDLER_MANAGEMENT);

	private static final String PT_DOWNLOAD_HANDLERS = "downloadHandlers"; //$NON-NLS-1$
	private static final String ELEMENT_DOWNLOAD_HANDLER = "downloadHandler"; //$NON-NLS-1$
	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$
	private static final String ATTRIBUTE_TYPE = "type"; //$NON-NLS-1$
	private static final String ATTRIBUTE_IS_DEFAULT_HANDLER = "defaultHandler"; //$NON-NLS-1$

	private static final String[] DEFAULT_HANDLER_ORDER = {
			"com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler", //$NON-NLS-1$
			"com.ibm.cic.common.transports.commons.net.FtpCommonsNetDownloadHandler" //$NON-NLS-1$
	};

	private static final String DOWNLOAD_HANDLER_EXTENSION_POINT = "com.ibm.cic.common.core.downloadHandlers"; //$NON-NLS-1$

	/** singleton instance */
	public static final TransferManager INSTANCE = new TransferManager();
	private final HashMap mapHandlers = new HashMap(); // String -> handler

	// contains default or preference order list
	private List<String> fromListOrder = Arrays.asList(DEFAULT_HANDLER_ORDER);

	/**
	 * Only the exact text "true", in any case, marks a default handler. A missing attribute means
	 * non-default.
	 */
	private static boolean isDefaultHandler(IConfigurationElement handler) {
		String strIsDefaultHandler = handler.getAttribute(ATTRIBUTE_IS_DEFAULT_HANDLER);
		boolean isDefaultHandler = ((strIsDefaultHandler != null) && Boolean
				.valueOf(strIsDefaultHandler).equals(Boolean.TRUE));
		return isDefaultHandler;
	}

	private void initHandler(String protocol) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Adds this instance as a listener on every cache miss, so a registry change clears the
		// whole cache.
		registry.addRegistryChangeListener(this, ComIbmCicCommonCorePlugin.getPluginId());

		IConfigurationElement[] elements = registry.getConfigurationElementsFor(
				ComIbmCicCommonCorePlugin.getPluginId(), PT_DOWNLOAD_HANDLERS);
		try {
			ArrayList /* <IConfigurationElement> */listNonDefaultHandlers = new ArrayList();
			ArrayList /* <IConfigurationElement> */listDefaultHandlers = new ArrayList();
			ArrayList /* <IConfigurationElement> */listAllHandlers = new ArrayList();
			// collect the registered handlers for this protocol
			for (IConfigurationElement ceHandler : elements) {
				if (ELEMENT_DOWNLOAD_HANDLER.equalsIgnoreCase(ceHandler.getName())) {
					String type = ceHandler.getAttribute(ATTRIBUTE_TYPE);

					if (trace.enabled) {
						if (isDefaultHandler(ceHandler)) {
							String cls = ceHandler.getAttribute(ATTRIBUTE_CLASS);
							trace.println(
									"{0} handler: registry defines default handler {1},", //$NON-NLS-1$
									type, cls);
						} else {
							String cls = ceHandler.getAttribute(ATTRIBUTE_CLASS);
							trace.println(
									"{0} handler: registry defines non-default handler {1},", //$NON-NLS-1$
									type, cls);
						}
					}

					if (protocol.equals(type)) {
						listAllHandlers.add(ceHandler);

						if (isDefaultHandler(ceHandler)) {
							listDefaultHandlers.add(ceHandler);
						} else {
							listNonDefaultHandlers.add(ceHandler);
						}
					}
				}
			}

			if (trace.enabled) {
				if (fromListOrder.size() > 0) {
					trace.println("Effective order list:"); //$NON-NLS-1$
					for (Object element : fromListOrder) {
						String className = (String) element;
						trace.println("... ''{0}''", className); //$NON-NLS-1$
					}
				} else {
					trace.println("Effective order list is EMPTY"); //$NON-NLS-1$
				}
			}

			/*
			 * if this list exists, we are looking for the highest match in
			 * (a) list (traced above)
			 * (b) installed handler list (trace below)
			 */
			if (listAllHandlers.size() > 0 && fromListOrder.size() > 0) {
				// look until we find a match
				for (Object o2 : fromListOrder) {

					String className = (String) o2;

					for (Object o : listAllHandlers) {
						IConfigurationElement ceHandler = (IConfigurationElement) o;
						String classNameElement = ceHandler.getAttribute(ATTRIBUTE_CLASS);
						if (className.equals(classNameElement)) {
							DownloadHandler handler = (DownloadHandler) ceHandler
									.createExecutableExtension(ATTRIBUTE_CLASS);
							mapHandlers.put(protocol, handler);
							if (trace.enabled) {
								trace.println("Picked {0}", classNameElement); //$NON-NLS-1$
							}
							return;
						}
					}
				}
				if (trace.enabled)
					trace.println("Effective order list has no matches"); //$NON-NLS-1$
			}

			// Without an order-list match, a non-default handler is preferred over a default one,
			// and the first in registry order is taken.
			IConfigurationElement ceHandler = null;
			if (listNonDefaultHandlers.size() > 0) {
				ceHandler = (IConfigurationElement) listNonDefaultHandlers.get(0);
				if (trace.enabled) {
					String cls = ceHandler.getAttribute(ATTRIBUTE_CLASS);
					trace.println("Picking first non-default handler: {0}", cls); //$NON-NLS-1$
				}
			} else if (listDefaultHandlers.size() > 0) {
				ceHandler = (IConfigurationElement) listDefaultHandlers.get(0);

				if (trace.enabled) {
					String cls = ceHandler.getAttribute(ATTRIBUTE_CLASS);
					trace.println("No non-default handler specified"); //$NON-NLS-1$
					trace.println("Picking first default handler: {0}", cls); //$NON-NLS-1$
				}
			} else {
				// falls through with handler set to null
				if (trace.enabled)
					trace.println("{0} handler: None available", protocol); //$NON-NLS-1$
			}

			DownloadHandler handler = null;
			if (ceHandler != null) {
				handler = (DownloadHandler) ceHandler.createExecutableExtension(ATTRIBUTE_CLASS);
			}
			// Null is cached too, so a missing protocol is not looked up again until the cache is
			// cleared.
			mapHandlers.put(protocol, handler);
			return;
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		// Reached only after a creation or cast failure; null is cached so the failure is not
		// retried.
		mapHandlers.put(protocol, null);
	}

	/**
	 * Look up a handler. The handler may be null if not registered-- then
	 * no handler is available meaning this protocol can't be used.
	 * 
	 * @param protocol
	 *            protocol (such as http or https or ftp)
	 * @return handler or null
	 * 
	 * @see #getHandlerNotNull(String)
	 */
	//should be synchronized, called possibly from two different downloader threads
	public synchronized DownloadHandler getHandler(String protocol) {
		// containsKey separates a cached null from a protocol that has never been looked up.
		if (!mapHandlers.containsKey(protocol))
			initHandler(protocol);
		DownloadHandler handler = (DownloadHandler) mapHandlers.get(protocol);
		return handler;
	}

	/**
	 * Look up a handler. Throw exception if not available.
	 * 
	 * @param protocol
	 * @return handler
	 * @throws CoreException
	 * 
	 * @see #getHandler(String)
	 */
	public DownloadHandler getHandlerNotNull(String protocol) throws CoreException {

		DownloadHandler handler = getHandler(protocol);

		if (handler == null) {
			String msg = NLS
					.bind(
							com.ibm.cic.common.core.artifactrepo.impl.Messages.no_download_handler_available,
							protocol);
			// Fails with error code 103 when no handler exists for the protocol.
			IStatus status = Statuses.ERROR.get(103, msg, new Object[0]);
			throw new CoreException(status);
		}
		return handler;
	}

	/**
	 * Gives the built-in order in which handlers are preferred.
	 */
	public static class ChooseDownloadHandler {
		/**
		 * @return a new list of the class names of the built-in handler order
		 */
		public ArrayList<String> getDefaultOrderList() {
			return new ArrayList<String>(Arrays.asList(DEFAULT_HANDLER_ORDER));
		}
	}

	private final ChooseDownloadHandler chooseDownloadHandler = new ChooseDownloadHandler();

	/**
	 * @return what gives the built-in handler order
	 */
	public ChooseDownloadHandler getChooseDownloadHandler() {
		return chooseDownloadHandler;
	}

	/**
	 * Set order list. Repeat this method to re-set and force effect on next
	 * download.
	 * 
	 * @param list
	 *            of String (class name)
	 */
	public void setOrderList(List<String> list) {
		// Takes a copy so that later changes to the caller's list have no effect. Clearing the
		// cache makes the next lookup rebuild with this order.
		this.fromListOrder = new ArrayList<String>(list);
		mapHandlers.clear();
		if (trace.enabled)
			trace.println("TransferManager, effective order list changed: clearing cache."); //$NON-NLS-1$
	}

	public void registryChanged(IRegistryChangeEvent event) {
		// Clears without the instance lock that getHandler uses. HashMap is not synchronized.
		mapHandlers.clear();
		if (trace.enabled)
			trace.println("TransferManager registry changed: clearing cache."); //$NON-NLS-1$
	}

	/**
	 * @param protocol
	 * @return proxy support of the handler, or null if no handler
	 */
	public ProxySupport getProxySupport(String protocol) {
		DownloadHandler handler = getHandler(protocol);
		if (handler != null)
			return handler.getProxySupport();
		return null;
	}

	/**
	 * @param url
	 * @return true if the handler says to use multiple threads for the URL
	 */
	public boolean shouldUseMultipleThreads(URL url) {
		DownloadHandler handler = getHandler(url.getProtocol());
		if (handler != null)
			return handler.shouldUseMultipleThreads(url);
		return false;
	}
}
