/*
 * Builds one UidService on the first service request and hands that same instance to every bundle
 * that asks, so ungetService has nothing to release.
 */
package com.ibm.cic.common.uid;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Service factory of the {@link IUidService}: the service, which reads the uid bundles installed,
 * is made when it is first asked for and then shared.
 * 
 * <pre>
 * context.registerService(IUidService.class.getName(), new UidServiceFactory(), null);
 * </pre>
 */
public class UidServiceFactory implements ServiceFactory {

	private UidService service = null;

	/**
	 * Synchronized so that concurrent first requests build a single instance; the context comes
	 * from the registering bundle, not from the requesting one.
	 */
	public synchronized Object getService(Bundle bundle, ServiceRegistration registration) {
		if (service == null) {
			service = new UidService(registration.getReference().getBundle().getBundleContext());
		}
		return service;
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
		// shared service, nothing to release
	}
}
