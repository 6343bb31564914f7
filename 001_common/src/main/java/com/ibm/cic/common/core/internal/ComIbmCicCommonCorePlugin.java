package com.ibm.cic.common.core.internal;

import com.ibm.cic.common.core.artifactrepo.impl.AtocVersionInfo;
import com.ibm.cic.common.core.internal.repository.TocVersionInfo;
import com.ibm.cic.common.core.internal.utils.CicCommonCorePluginTrace;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.internal.ArtifactToInstallSizeAdapterFactory;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.uid.IUidService;
import com.ibm.cic.common.uid.UidServiceFactory;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class ComIbmCicCommonCorePlugin extends Plugin {

	private static final String DEFAULT_SYMBOLIC_NAME = "com.ibm.cic.common.core"; //$NON-NLS-1$

	private BundleContext m_context;

	// The shared instance
	
	private static ComIbmCicCommonCorePlugin m_plugin;
	
	/**
	 * The constructor
	 */
	public ComIbmCicCommonCorePlugin() {
		m_plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The tracer is created only after the superclass start so its own setup runs against a
		// started plug-in.
		super.start(context);
		createTracer();
		if (trace != null) {
			trace.entering();
		}
		m_context = context;

		// process versions
		
		System.setProperty("cic.metadata.version", MetaInfo.METADATA_VERSION //$NON-NLS-1$
				.toString());
		System.setProperty("cic.metadata.tolerance", MetaInfo.METADATA_TOLERANCE.toString()); //$NON-NLS-1$
		System.setProperty("cic.toc.version", TocVersionInfo.VERSION_LATEST.toString());  //$NON-NLS-1$
		System.setProperty("cic.toc.tolerance", TocVersionInfo.TOLERANCE.toString());  //$NON-NLS-1$

		System.setProperty("cic.atoc.version", AtocVersionInfo.ATOC_VERSION_LATEST.toString()); //$NON-NLS-1$
		System.setProperty("cic.atoc.tolerance", AtocVersionInfo.ATOC_TOLERANCE.toString()); //$NON-NLS-1$
		System.setProperty("cic.installPublication.version", MetaInfo.INSTALL_PUBLICATION_VERSION.toString()); //$NON-NLS-1$
		
		
		if (trace != null) {
			trace.exiting();
		}
		// register model adapterdata factories
		IAdapterManager manager = Platform.getAdapterManager();
		// The adapter factory is registered last, after tracing has exited, so its registration is
		// not inside the traced section.
		manager.registerAdapters(new ArtifactToInstallSizeAdapterFactory(), IArtifact.class);
		context.registerService(IUidService.class.getName(), new UidServiceFactory(), null);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		if (trace != null) {
			trace.entering();
		}
		super.stop(context);
		// Clearing the shared instance makes getPluginId fall back to the default symbolic name
		// and getBundleContext return null after stop.
		m_plugin = null;
		m_context = null;
		if (trace != null) {
			trace.exiting();
		}
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ComIbmCicCommonCorePlugin getDefault() {
		return m_plugin;
	}

	/**
	 * Returns the plugin bundle context
	 * 
	 * @return the plugin bundle context
	 */
	public static BundleContext getBundleContext() {
		return m_plugin == null ? null : m_plugin.getContext();
	}

	/**
	 * Returns the trace object for installing plugin
	 * 
	 * @return the trace object
	 */
	public static CicCommonCorePluginTrace getTrace() {
		if (trace == null) {
			// Outside a started plug-in this builds a tracer from the default symbolic name, so
			// trace calls work before start as well.
			trace = new CicCommonCorePluginTrace(DEFAULT_SYMBOLIC_NAME);
		}
		return trace;
	}

	private void createTracer() {
		try {
			trace = new CicCommonCorePluginTrace(this);
		} catch (Exception e) {
			// A tracer that cannot be built leaves trace as it was; callers test for null before
			// using it.
			e.printStackTrace();
		}
	}

	/**
	 * Logs the given message as an error.
	 */
	public static void log(String message) {
		// This uses the shared instance directly, so it fails with a NullPointerException when the
		// plug-in is not running.
		m_plugin.getLog().log(new Status(IStatus.ERROR, getPluginId(), 4, message, null));
	}

	/**
	 * Logs the given status.
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	/**
	 * Logs the given throwable, unwrapping invocation target exceptions.
	 */
	public static void logException(Throwable t) {
		if (t instanceof InvocationTargetException) {
			InvocationTargetException ex = (InvocationTargetException) t;
			// The wrapped cause is logged instead of the reflection wrapper so the status shows
			// the real error.
			t = ex.getTargetException();
		}
		IStatus status = null;
		if (t instanceof CoreException) {
			status = ((CoreException) t).getStatus();
		} else {
			String message = t.getMessage();
			if (message == null) {
				// Some throwables have no message; toString at least gives the class name.
				message = t.toString();
			}
			status = new Status(IStatus.ERROR, getPluginId(), 0, message, t);
		}
		log(status);
	}

	/**
	 * @return the plugin id
	 */
	public static String getPluginId() {
		if (getDefault() != null) {
			return getDefault().getBundle().getSymbolicName();
		}
		return DEFAULT_SYMBOLIC_NAME;
	}

	/**
	 * @return the plugin bundle context
	 */
	public BundleContext getContext() {
		return m_context;
	}

	// plugin Trace object for installing plugin
	private static CicCommonCorePluginTrace trace = null;
}
