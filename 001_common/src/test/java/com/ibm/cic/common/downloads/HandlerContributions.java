/*
 * Contributes download handlers to the extension registry while tests run, by writing a small
 * bundle into a temporary folder and installing it through Host. ensureHttp contributes an http
 * handler only when none is registered yet. contribute installs the bundle and then resets the
 * TransferManager's order list to the chooser's default. install writes the manifest and
 * plugin.xml and then polls the registry. Every public method is static synchronized, so callers
 * are serialized on the class and the name counter stays consistent.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.tests.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Contributes download handlers on <code>com.ibm.cic.common.core.downloadHandlers</code> from a test
 * bundle made in a temporary folder. Each class is named as <code>bundle/className</code>, so it is
 * loaded from the bundle that holds it.
 */
public class HandlerContributions {

	/**
	 * The extension point that both install writes to and contributed reads from.
	 */
	public static final String POINT = "com.ibm.cic.common.core.downloadHandlers"; //$NON-NLS-1$
	public static final String HTTP_HANDLER = "com.ibm.cic.common.transports.httpclient.HttpClientDownloadHandler"; //$NON-NLS-1$
	/**
	 * Incremented for each install, so every bundle gets its own symbolic name, handlers1,
	 * handlers2 and so on.
	 */
	private static int count;

	/**
	 * Makes sure the stand-in http handler is contributed for "http": the stand-in bundle contributes
	 * it when it is installed; otherwise a test bundle contributes the class from the bundle that
	 * holds it.
	 */
	public static synchronized void ensureHttp() throws Exception {
		if (contributed("http")) //$NON-NLS-1$
			return;
		// The class is named as holder/class; the holder is the contributing bundle if it is
		// installed, otherwise Host.PLUGIN_ID.
		String holder = Host.bundle("com.ibm.cic.common.stubs.contributing") != null ? "com.ibm.cic.common.stubs.contributing" : Host.PLUGIN_ID; //$NON-NLS-1$ //$NON-NLS-2$
		contribute(new String[][] { { "http", holder + '/' + HTTP_HANDLER, "true" } }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Installs a test bundle contributing the handlers, each given as { type, class, defaultHandler },
	 * and waits until the registry has them. The handler cache of the transfer manager is cleared.
	 */
	public static synchronized void contribute(String[][] handlers) throws Exception {
		install(handlers);
		TransferManager.INSTANCE.setOrderList(TransferManager.INSTANCE.getChooseDownloadHandler().getDefaultOrderList());
	}

	/**
	 * Installs a test bundle contributing the handlers and waits until the registry has them.
	 */
	public static synchronized void install(String[][] handlers) throws Exception {
		File dir = Files.createTempDirectory("handlers").toFile(); //$NON-NLS-1$
		new File(dir, "META-INF").mkdirs(); //$NON-NLS-1$
		// singleton:=true allows only one bundle per symbolic name, which the counter suffix keeps
		// unique.
		write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "Bundle-SymbolicName: com.ibm.cic.common.core.tests.handlers" + (++count) + ";singleton:=true\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "Bundle-Version: 1.0.0\n"); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n<extension point=\"" + POINT + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each triple becomes one downloadHandler element; the values are put in unchanged, so
		// they must be valid inside an XML attribute.
		for (String[] h : handlers)
			sb.append("<downloadHandler type=\"").append(h[0]).append("\" class=\"").append(h[1]) //$NON-NLS-1$ //$NON-NLS-2$
					.append("\" defaultHandler=\"").append(h[2]).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("</extension>\n</plugin>\n"); //$NON-NLS-1$
		write(new File(dir, "plugin.xml"), sb.toString()); //$NON-NLS-1$
		Host.install(dir);
		// Polls every 50 ms up to 600 times, about 30 s, and watches only the first handler's
		// type; when time runs out it returns without failing.
		for (int i = 0; i < 600 && !contributed(handlers[0][0]); i++)
			Thread.sleep(50);
	}

	/**
	 * True as soon as any contribution to POINT has the given type attribute, whichever bundle
	 * made it.
	 */
	private static boolean contributed(String type) {
		for (IConfigurationElement ce : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT))
			if (type.equals(ce.getAttribute("type"))) //$NON-NLS-1$
				return true;
		return false;
	}

	private static void write(File f, String text) throws IOException {
		// The writer is closed in finally, so the file handle is released even if writing fails.
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8"); //$NON-NLS-1$
		try {
			w.write(text);
		} finally {
			w.close();
		}
	}
}
