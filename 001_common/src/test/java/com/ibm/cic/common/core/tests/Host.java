/*
 * Boots one OSGi framework per JVM and runs JUnit test classes inside it. context() does the start
 * on first use: it sets up temporary storage, instance and configuration areas, and installs the
 * class-path jars whose names match BUNDLES, the folder modules, the plug-in and the test-class
 * folders. It then starts the collected bundles in installation order. The Host constructor loads
 * the test class through the plug-in bundle and hands it to a plain JUnit runner, so the test body
 * runs against the framework's classes. Host exists twice, once on the class path and once inside
 * the framework, and each copy has its own statics.
 */
package com.ibm.cic.common.core.tests;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Equinox once per test JVM with the plug-in and the Eclipse bundles it requires, so that host
 * tests run against a started plug-in, its extension registry and its services.
 * <p>
 * A host test is annotated <code>@RunWith(Host.class)</code>: it then runs inside the framework, loaded
 * from the test classes, which are installed as a fragment of the plug-in (<code>META-INF/MANIFEST.MF</code>
 * of the test resources). The plug-in is the exploded bundle in <code>target/classes</code> (or the folder
 * named by <code>cic.test.bundle</code>); the test classes are <code>target/test-classes</code> (or
 * <code>cic.test.classes</code>, a comma-separated list). JUnit is shared with the test class path by boot delegation. Test bundles
 * (a folder with a <code>META-INF/MANIFEST.MF</code>, e.g. contributions on the plug-in's extension points)
 * are added with {@link #install(File)} from inside a host test.
 */
public final class Host extends Runner {

	/**
	 * Symbolic name the constructor looks up to load test classes; the test fragment names it as
	 * its host.
	 */
	public static final String PLUGIN_ID = "com.ibm.cic.common.core"; //$NON-NLS-1$

	/** Jars of the class path that are started as bundles, by the start of their file name. */
	private static final String[] BUNDLES = { "org.eclipse.equinox.common", "org.eclipse.equinox.registry", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.equinox.preferences", "org.osgi.service.prefs", "org.eclipse.core.jobs", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"org.eclipse.equinox.security", "icu4j", "commons-codec", "com.ibm.cic.common.stubs.required", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"commons-net" }; //$NON-NLS-1$

	/**
	 * Set only in the class-path copy of Host, once every bundle is installed; while it is
	 * non-null, later calls of context() return its context without a second start.
	 */
	private static Framework framework;

	/** Inside the framework: the system bundle's context, which stays while the plug-in stops. */
	private static BundleContext systemContext;

	/**
	 * A standard block runner over the class loaded inside the framework; getDescription and run
	 * pass straight through to it.
	 */
	private final Runner inner;

	/** The runner of a host test: runs the test class inside the framework. */
	public Host(Class<?> testClass) throws Exception {
		// Loading by name through the plug-in bundle finds the class in the test fragment attached
		// to it, so the class's references to plug-in classes reach the framework's copies, not
		// those on the JUnit class path. This call also starts the framework if no earlier test
		// has.
		inner = new BlockJUnit4ClassRunner(bundle(PLUGIN_ID).loadClass(testClass.getName()));
	}

	public Description getDescription() {
		return inner.getDescription();
	}

	public void run(RunNotifier notifier) {
		inner.run(notifier);
	}

	/**
	 * Returns a bundle context of the running framework: outside the framework it starts the framework
	 * first (once); inside, it is the system bundle's context (the plug-in's own is
	 * ComIbmCicCommonCorePlugin.getBundleContext()).
	 */
	public static synchronized BundleContext context() throws Exception {
		// Inside the framework the system context is cached after the first call, so later calls
		// skip the bundle lookup.
		if (systemContext != null)
			return systemContext;
		// Null when Host itself was loaded from the class path rather than by a bundle, which
		// tells the outer copy from the inner one.
		Bundle self = FrameworkUtil.getBundle(Host.class);
		if (self != null)
			return systemContext = self.getBundleContext().getBundle(0).getBundleContext();
		if (framework != null)
			return framework.getBundleContext();
		Map<String, String> config = new HashMap<String, String>();
		// A fresh temporary storage folder, wiped on first init, so no bundle state from an
		// earlier run is reused.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString()); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// JUnit, Hamcrest and com.sun packages come from the parent loader, so the test class
		// inside and the runner outside share one set of JUnit types and assertion errors.
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*,com.sun.*"); //$NON-NLS-1$
		// The parent for boot delegation is the loader that loaded the framework, which sees the
		// JUnit class path.
		config.put("org.osgi.framework.bundle.parent", "framework"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.instance.area", Files.createTempDirectory("instance").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.configuration.area", Files.createTempDirectory("configuration").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// The framework starts without running an Eclipse application.
		config.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// the application data of the run (preferences, credential store), unless a test names one
		if (System.getProperty("cic.appDataLocation") == null) //$NON-NLS-1$
			System.setProperty("cic.appDataLocation", Files.createTempDirectory("appData").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// Takes the first FrameworkFactory that the service loader finds on the class path.
		Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		fw.start();
		BundleContext context = fw.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String name = new File(entry).getName();
			for (String prefix : BUNDLES) {
				// The '-' after the prefix keeps a prefix from matching a longer artifact name
				// that merely begins with it, and only jars count.
				if (name.startsWith(prefix + '-') && name.endsWith(".jar")) //$NON-NLS-1$
					bundles.add(context.installBundle(new File(entry).toURI().toString()));
			}
			// a module of the same build is a folder: the stand-ins' bundles
			String path = entry.replace('\\', '/');
			// Separators are normalised first so the suffix test also works on Windows paths;
			// these folder modules are installed in place and collected to start.
			if (path.endsWith("stubs/required/target/classes") || path.endsWith("stubs/contributing/target/classes")) //$NON-NLS-1$ //$NON-NLS-2$
				bundles.add(installDir(context, entry));
		}
		// The plug-in under test is collected with the bundles to start.
		bundles.add(installDir(context, System.getProperty("cic.test.bundle", "target/classes"))); //$NON-NLS-1$ //$NON-NLS-2$
		// Test-class folders are installed but never started, since they are fragments that attach
		// when their host resolves.
		for (String testClasses : System.getProperty("cic.test.classes", "target/test-classes").split(",")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			installDir(context, testClasses);
		// An optional extra folder, installed only when it holds a manifest and not started here.
		File fragment = new File(System.getProperty("cic.test.fragment", "../002_utils/target/classes")); //$NON-NLS-1$ //$NON-NLS-2$
		if (new File(fragment, "META-INF/MANIFEST.MF").isFile()) //$NON-NLS-1$
			installDir(context, fragment.getPath());
		// Assigned before the bundles start, so a call to context() made on this thread while a
		// bundle starts returns this framework instead of starting another; the lock is reentrant.
		framework = fw;
		// Starting only after every bundle is installed lets each one resolve against all the
		// others, whatever their order on the class path.
		for (Bundle bundle : bundles)
			bundle.start();
		return context;
	}

	private static Bundle installDir(BundleContext context, String dir) throws Exception {
		// The reference: scheme makes the framework use the folder where it is rather than copying
		// it into its storage.
		return context.installBundle("reference:" + new File(dir).getAbsoluteFile().toURI()); //$NON-NLS-1$
	}

	/** Installs and starts a test bundle from a folder holding META-INF/MANIFEST.MF. */
	public static Bundle install(File bundleDir) throws Exception {
		// Goes through context(), which starts the framework first if it is not yet running.
		Bundle bundle = installDir(context(), bundleDir.getPath());
		// Fragments cannot be started, so only a bundle without a Fragment-Host header is started.
		if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null)
			bundle.start();
		return bundle;
	}

	/** Returns the installed bundle with this symbolic name, or null. */
	public static Bundle bundle(String symbolicName) throws Exception {
		// Linear scan of the installed bundles; the first with the name wins, and null comes back
		// when none matches.
		for (Bundle b : context().getBundles()) {
			if (symbolicName.equals(b.getSymbolicName()))
				return b;
		}
		return null;
	}
}
