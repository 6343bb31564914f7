package com.ibm.cic.common.core.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.downloads.HandlerContributions;
import com.ibm.cic.common.downloads.LocalHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Host: a directory repository opened through an http URL served on localhost, read through
 * the http handler contributed on <code>downloadHandlers</code>.
 */
@RunWith(Host.class)
public class RemoteRepositoryTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	@Test
	public void directoryRepositoryOverHttp() throws Exception {
		HandlerContributions.ensureHttp();
		File location = new File(Files.createTempDirectory("repo").toFile(), "dir"); //$NON-NLS-1$ //$NON-NLS-2$
		FileRepositoryHostTest.create(location, DirectoryRepository.REPOSITORY_TYPE, null);
		LocalHttpServer server = new LocalHttpServer();
		try (Stream<Path> files = Files.walk(location.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				server.put("/repo/" + location.toPath().relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file)); //$NON-NLS-1$
		}
		try {
			FileRepositoryHostTest.open(FileRepositoryHostTest.freshGroup("http"), server.url("/repo"), RemoteRepository.REPOSITORY_TYPE); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			server.stop();
		}
	}

	/** A zip repository at an http URL is read-only. */
	@Test
	public void zipRepositoryOverHttpIsReadOnly() throws Exception {
		HandlerContributions.ensureHttp();
		File location = new File(Files.createTempDirectory("repo").toFile(), "repo.zip"); //$NON-NLS-1$ //$NON-NLS-2$
		FileRepositoryHostTest.create(location, ZipRepository.ZIP_REPOSITORY_TYPE, null);
		LocalHttpServer server = new LocalHttpServer();
		server.put("/repo.zip", Files.readAllBytes(location.toPath())); //$NON-NLS-1$
		try {
			IRepository remote = FileRepositoryHostTest.open(FileRepositoryHostTest.freshGroup("zip"), server.url("/repo.zip"), ZipRepository.ZIP_REPOSITORY_TYPE).getRepository(); //$NON-NLS-1$ //$NON-NLS-2$
			assertFalse(remote.isWritable());
			assertNull(remote.addContent(FileRepositoryHostTest.offering()));
		} finally {
			server.stop();
		}
	}
}
