/*
 * Installs a temporary bundle whose uid.xml holds three uids: two with regex patterns under the
 * default locale's language and one under locale xx. The test then fetches the plug-in's
 * IUidService from the OSGi service registry and checks which uid each message maps to.
 */
package com.ibm.cic.common.uid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.tests.Host;

/** The plug-in's uid service finds a message's uid in the uid.xml of a uid bundle. */
@RunWith(Host.class)
public class UidServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsTheLongestMatchOfTheUidBundles() throws Exception {
		File bundle = tmp.newFolder("com.ibm.cic.test.uid");
		write(new File(bundle, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: com.ibm.cic.test.uid\nBundle-Version: 1.0.0\n");
		// The patterns use the default language, so the lookups below can find them. CRT1003E's
		// pattern .* would match any text, so the null results show that entries under locale xx
		// are not used.
		String lang = Locale.getDefault().getLanguage();
		write(new File(bundle, "uid.xml"), "<uids>\n <uid id='CRT1001E'><locale id='" + lang + "' propertyValue='Cannot open .*'/></uid>\n" //
				+ " <uid id='CRT1002E'><locale id='" + lang + "' propertyValue='Cannot open repository .*'/></uid>\n" //
				+ " <uid id='CRT1003E'><locale id='xx' propertyValue='.*'/></uid>\n</uids>\n");
		Host.install(bundle);

		BundleContext context = ComIbmCicCommonCorePlugin.getBundleContext();
		ServiceReference<IUidService> ref = context.getServiceReference(IUidService.class);
		assertNotNull("IUidService not registered", ref);
		IUidService service = context.getService(ref);
		// Both CRT1001E and CRT1002E match this text, and the longer match, CRT1002E, wins; text
		// after the line break does not stop the match.
		assertEquals("CRT1002E", service.getUid("Cannot open repository /tmp/r\nbecause of x"));
		assertEquals("CRT1001E", service.getUid("com.ibm.cic.test.Reader", "Cannot open file a.txt"));
		// The same text as the line above gives null here, so the result depends on the class name
		// as well as the text.
		assertNull(service.getUid("org.other.Reader", "Cannot open file a.txt"));
		assertNull(service.getUid("Nothing matches"));
	}

	private static void write(File file, String text) throws Exception {
		// Creates META-INF before the manifest is written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
