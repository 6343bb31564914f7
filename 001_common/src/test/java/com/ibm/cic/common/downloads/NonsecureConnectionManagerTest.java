package com.ibm.cic.common.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.cic.common.core.internal.downloads.CicX509TrustManager;
import com.ibm.cic.common.core.preferences.CicCommonSettings;

/**
 * A self-signed certificate is accepted or refused per answer of the prompter.
 */
public class NonsecureConnectionManagerTest {

	private static X509Certificate[] chain;

	private final List<Integer> asked = new ArrayList<Integer>();

	@BeforeClass
	public static void makeSelfSignedCertificate() throws Exception {
		chain = new X509Certificate[] { (X509Certificate) selfSigned().getCertificate("a") }; //$NON-NLS-1$
		// the user's preferences, where a policy would be saved: none
		CicCommonSettings.setApplicationDataLocation(Files.createTempDirectory("appData").toString()); //$NON-NLS-1$
	}

	/** A key store (password changeit) with a self-signed certificate for self.example, made by keytool. */
	public static KeyStore selfSigned() throws Exception {
		File dir = File.createTempFile("cert", ""); //$NON-NLS-1$ //$NON-NLS-2$
		dir.delete();
		dir.mkdirs();
		File store = new File(dir, "ks.p12"); //$NON-NLS-1$
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"-keystore", store.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-alias", "a", "-dname", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				"CN=self.example").inheritIO().start(); //$NON-NLS-1$
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		InputStream in = new FileInputStream(store);
		ks.load(in, "changeit".toCharArray()); //$NON-NLS-1$
		in.close();
		return ks;
	}

	@After
	public void reset() {
		NonsecureConnectionPrompter.INSTANCE.setPrompter(null);
		NonsecureConnectionSessionState.INSTANCE.setNonsecureMode(false);
		NonsecureConnectionManager.onPostSSLConnect();
	}

	private boolean check(final int answer) throws Exception {
		NonsecureConnectionPrompter.INSTANCE.setPrompter(new INonsecureConnectionPrompter() {
			public int promptEnterNonsecureSSLMode(String host, X509Certificate[] certChain, String authType, CertificateException e) {
				asked.add(Integer.valueOf(answer));
				return answer;
			}
		});
		X509TrustManager tm = new CicX509TrustManager();
		NonsecureConnectionManager.onBeforeSSLConnect("Self.Example"); //$NON-NLS-1$
		try {
			tm.checkServerTrusted(chain, "RSA"); //$NON-NLS-1$
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	@Test
	public void acceptedOrRefusedPerAnswer() throws Exception {
		assertFalse(check(3)); // stay secure
		assertTrue(check(4)); // this connection only
		assertFalse(NonsecureConnectionSessionState.INSTANCE.isNonsecureMode());
		assertTrue(check(2)); // rest of the session
		assertTrue(NonsecureConnectionSessionState.INSTANCE.isNonsecureMode());
		assertTrue(check(3)); // not asked again in this session
		assertEquals("[3, 4, 2]", asked.toString()); //$NON-NLS-1$
	}

	@Test
	public void refusedWithoutPrompterOrHost() throws Exception {
		NonsecureConnectionManager.onBeforeSSLConnect("self.example"); //$NON-NLS-1$
		try {
			new CicX509TrustManager().checkServerTrusted(chain, "RSA"); //$NON-NLS-1$
			fail();
		} catch (CertificateException e) {
			// no prompter: stays secure
		}
		NonsecureConnectionManager.onPostSSLConnect();
		try {
			new CicX509TrustManager().checkServerTrusted(chain, "RSA"); //$NON-NLS-1$
			fail();
		} catch (CertificateException e) {
			// no host recorded for the connection
		}
	}
}
