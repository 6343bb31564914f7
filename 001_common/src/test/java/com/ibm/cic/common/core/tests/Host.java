package com.ibm.cic.common.core.tests;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Equinox once per test JVM with the plug-in and the Eclipse bundles it requires, so that tests
 * of host jobs run against a started plug-in, its extension registry and its services.
 * <p>
 * The plug-in is the exploded bundle in <code>target/classes</code> (or the folder named by the system
 * property <code>cic.test.bundle</code>). Classes are delegated to the test class path (boot
 * delegation), so a test calls the plug-in's classes directly while Equinox runs the activators, reads
 * the <code>plugin.xml</code> of each bundle and holds the services. Test bundles (a folder with a
 * <code>META-INF/MANIFEST.MF</code>, e.g. contributions on the plug-in's extension points) are added with
 * {@link #install(File)}.
 */
public final class Host {

	public static final String PLUGIN_ID = "com.ibm.cic.common.core"; //$NON-NLS-1$

	/** Jars of the class path that are started as bundles, by the start of their file name. */
	private static final String[] BUNDLES = { "org.eclipse.equinox.common", "org.eclipse.equinox.registry", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.equinox.preferences", "org.osgi.service.prefs", "org.eclipse.core.jobs", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"org.eclipse.equinox.security", "icu4j", "commons-codec" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static Framework framework;

	private Host() {
	}

	/** Starts the framework with the plug-in, once; returns the system bundle's context. */
	public static synchronized BundleContext start() throws Exception {
		if (framework != null)
			return framework.getBundleContext();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString()); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*"); //$NON-NLS-1$
		config.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.instance.area", Files.createTempDirectory("instance").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.configuration.area", Files.createTempDirectory("configuration").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		fw.start();
		BundleContext context = fw.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String name = new File(entry).getName();
			for (String prefix : BUNDLES) {
				if (name.startsWith(prefix + '-') && name.endsWith(".jar")) //$NON-NLS-1$
					bundles.add(context.installBundle(new File(entry).toURI().toString()));
			}
		}
		File plugin = new File(System.getProperty("cic.test.bundle", "target/classes")); //$NON-NLS-1$ //$NON-NLS-2$
		bundles.add(context.installBundle("reference:" + plugin.getAbsoluteFile().toURI())); //$NON-NLS-1$
		File fragment = new File(System.getProperty("cic.test.fragment", "../002_utils/target/classes")); //$NON-NLS-1$ //$NON-NLS-2$
		if (new File(fragment, "META-INF/MANIFEST.MF").isFile()) //$NON-NLS-1$
			context.installBundle("reference:" + fragment.getAbsoluteFile().toURI()); //$NON-NLS-1$
		framework = fw;
		for (Bundle bundle : bundles)
			bundle.start();
		return context;
	}

	/** Installs and starts a test bundle from a folder holding META-INF/MANIFEST.MF. */
	public static Bundle install(File bundleDir) throws Exception {
		Bundle bundle = start().installBundle("reference:" + bundleDir.getAbsoluteFile().toURI()); //$NON-NLS-1$
		if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null)
			bundle.start();
		return bundle;
	}

	/** Returns the installed bundle with this symbolic name, or null. */
	public static Bundle bundle(String symbolicName) throws Exception {
		for (Bundle b : start().getBundles()) {
			if (symbolicName.equals(b.getSymbolicName()))
				return b;
		}
		return null;
	}

	/** Stops and starts a bundle again. */
	public static void restart(Bundle bundle) throws BundleException {
		bundle.stop();
		bundle.start();
	}
}
