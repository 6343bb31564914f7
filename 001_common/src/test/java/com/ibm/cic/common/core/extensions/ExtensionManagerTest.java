/*
 * Writes a bundle into a temporary folder and installs it with Host.install, then queries
 * ExtensionManager. The bundle has a manifest and a plugin.xml that declares the point "things",
 * three extensions on it, and a filter factory on extensionFilters. The declared
 * HiddenFilterFactory drops the element named hidden from every lookup, and a filter the caller
 * passes in, ExtensionIdFilter, drops whole extensions by their full id.
 */
package com.ibm.cic.common.core.extensions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;

import com.ibm.cic.common.core.tests.Host;

/** Extension lookup minus what the filters declared on extensionFilters and the caller's filters exclude. */
@RunWith(Host.class)
public class ExtensionManagerTest {

	/** Declared on extensionFilters by the test bundle: excludes the elements named "hidden". */
	public static class HiddenFilterFactory implements IExtensionFilterFactory {
		/**
		 * Returns a new filter on each call; exclude is true only for the name "hidden", so b's
		 * second element disappears.
		 */
		public IExtensionFilter getExtensionFilter() {
			return new AbstractExtensionFilter() {
				public boolean exclude(IConfigurationElement element) {
					return "hidden".equals(element.getAttribute("name"));
				}
			};
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filtersDeclaredAndGivenAreApplied() throws Exception {
		File bundle = tmp.newFolder("com.ibm.cic.test.ext");
		// singleton:=true, which Eclipse requires of bundles that declare extensions or extension
		// points.
		write(new File(bundle, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: com.ibm.cic.test.ext;singleton:=true\nBundle-Version: 1.0.0\nRequire-Bundle: com.ibm.cic.common.core\n");
		write(new File(bundle, "plugin.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?eclipse version='3.4'?>\n<plugin>\n"
				+ " <extension-point id='things' name='Things'/>\n"
				+ " <extension id='a' point='com.ibm.cic.test.ext.things'><thing name='a'/></extension>\n"
				+ " <extension id='b' point='com.ibm.cic.test.ext.things'><thing name='b'/><thing name='hidden'/></extension>\n"
				+ " <extension id='c' point='com.ibm.cic.test.ext.things'><thing name='c'/></extension>\n"
				+ " <extension point='com.ibm.cic.common.core.extensionFilters'><filter class='" + HiddenFilterFactory.class.getName() + "'/></extension>\n"
				+ "</plugin>\n");
		Host.install(bundle);

		ExtensionManager manager = ExtensionManager.getInstance();
		// Elements follow the order of the extensions in plugin.xml, and the declared filter has
		// already removed hidden.
		assertEquals("[a, b, c]", names(manager.getConfigurationElements("com.ibm.cic.test.ext", "things")));
		// The full id is the bundle's symbolic name, a dot, and the extension id "c".
		IExtensionFilter[] byId = { new ExtensionIdFilter(new String[] { "com.ibm.cic.test.ext.c" }) };
		assertEquals("[a, b]", names(manager.getConfigurationElements("com.ibm.cic.test.ext", "things", byId)));
		// An unknown point yields an empty array, since names iterates the result.
		assertEquals("[]", names(manager.getConfigurationElements("com.ibm.cic.test.ext", "noSuchPoint")));
	}

	/**
	 * Joins the name attributes in order with List.toString, for example "[a, b]".
	 */
	private static String names(IConfigurationElement[] elements) {
		List<String> names = new ArrayList<String>();
		for (IConfigurationElement element : elements) {
			names.add(element.getAttribute("name"));
		}
		return names.toString();
	}

	private static void write(File file, String text) throws Exception {
		// Creates META-INF before the manifest is written into it.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
