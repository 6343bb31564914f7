package com.ibm.cic.common.core.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.downloads.FileContentInfo;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.StatusCodes;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialPrompter;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.ICredentialPrompter;
import com.ibm.cic.common.downloads.ICredentialValidator;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Host: downloads through the ftp handler contributed on <code>downloadHandlers</code>, from
 * an ftp server on localhost.
 */
@RunWith(Host.class)
public class FtpDownloadTest {

	/** The ftp server, loaded outside the framework from the test class path. */
	public static class Server {
		private static FtpServer server;

		public static int start(File home) throws Exception {
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listenerFactory = new ListenerFactory();
			listenerFactory.setServerAddress("localhost"); //$NON-NLS-1$
			listenerFactory.setPort(0);
			Listener listener = listenerFactory.createListener();
			factory.addListener("default", listener); //$NON-NLS-1$
			BaseUser anonymous = new BaseUser();
			anonymous.setName("anonymous"); //$NON-NLS-1$
			anonymous.setHomeDirectory(home.getPath());
			factory.getUserManager().save(anonymous);
			BaseUser bob = new BaseUser();
			bob.setName("bob"); //$NON-NLS-1$
			bob.setPassword("pw"); //$NON-NLS-1$
			bob.setHomeDirectory(home.getPath());
			factory.getUserManager().save(bob);
			server = factory.createServer();
			server.start();
			return listener.getPort();
		}

		public static void stop() {
			server.stop();
		}
	}

	private static Class<?> server;
	private static String root;
	private static byte[] content;

	@BeforeClass
	public static void setUp() throws Exception {
		File home = Files.createTempDirectory("ftp").toFile(); //$NON-NLS-1$
		content = new byte[100000];
		new Random(7).nextBytes(content);
		Files.write(new File(home, "a.bin").toPath(), content); //$NON-NLS-1$
		server = ClassLoader.getSystemClassLoader().loadClass(Server.class.getName());
		root = "ftp://localhost:" + server.getMethod("start", File.class).invoke(null, home) + '/'; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.getMethod("stop").invoke(null); //$NON-NLS-1$
	}

	private static File target() throws Exception {
		return new File(Files.createTempDirectory("dl").toFile(), "target.bin"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The file arrives, checked against its size and MD5 digest. */
	@Test
	public void downloadValidatesSizeAndDigest() throws Exception {
		FileContentInfo expected = new FileContentInfo(new CicFileLocation(root + "a.bin")); //$NON-NLS-1$
		expected.setSize(content.length);
		expected.setDigestValue(new DigestValue("MD5", MessageDigest.getInstance("MD5").digest(content))); //$NON-NLS-1$ //$NON-NLS-2$
		File dest = target();
		IStatus status = TransferUtils.download(null, new CicFileLocation(root + "a.bin"), dest, expected, //$NON-NLS-1$
				new NullProgressMonitor());
		assertTrue(status.toString(), status.isOK());
		assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
	}

	/** A missing file, which has no size on the server, is reported as not found. */
	@Test
	public void missingFileIsNotFound() throws Exception {
		IStatus status = TransferUtils.download(null, new CicFileLocation(root + "missing.bin"), target(), null, //$NON-NLS-1$
				new NullProgressMonitor());
		assertTrue(status.toString(), StatusCodes.isContentNotFound(status));
		assertFalse(TransferUtils.existsURL(new URL(root + "missing.bin"), new NullProgressMonitor())); //$NON-NLS-1$
	}

	/** A user named in the URL without a password logs in with the password of the credential prompt. */
	@Test
	public void loginWithPromptedPassword() throws Exception {
		CredentialPrompter.INSTANCE.setPrompter(new ICredentialPrompter() {
			public IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage,
					CredentialRequested requested, CredentialInfo previous, CredentialInfo[] ret) {
				ret[0] = new CredentialInfo();
				ret[0].setUid("bob"); //$NON-NLS-1$
				ret[0].setPwd("pw"); //$NON-NLS-1$
				return Status.OK_STATUS;
			}
		});
		File dest = target();
		try {
			IStatus status = TransferUtils.download(null, new CicFileLocation(root.replace("ftp://", "ftp://bob@") + "a.bin"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					dest, null, new NullProgressMonitor());
			assertTrue(status.toString(), status.isOK());
		} finally {
			CredentialPrompter.INSTANCE.setPrompter(null);
		}
		assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
	}
}
