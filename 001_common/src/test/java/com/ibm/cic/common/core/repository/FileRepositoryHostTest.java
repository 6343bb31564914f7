package com.ibm.cic.common.core.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.artifactrepo.FileContentLocator;
import com.ibm.cic.common.core.artifactrepo.IArtifactSessionFactory;
import com.ibm.cic.common.core.artifactrepo.impl.IArtifactWrite;
import com.ibm.cic.common.core.internal.repository.RepositoryList;
import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.Parser;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.core.volrepo.VolumeRepositoryHostTest;
import com.ibm.cic.common.downloads.IContentInfo;
import com.ibm.cic.common.downloads.SimpleContentInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Directory and zip repositories made, filled and saved, then opened again in a fresh group; their
 * site properties. Host: the repository types come from the extension
 * registry.
 */
@RunWith(Host.class)
public class FileRepositoryHostTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	/** The example offering with its assembly, installation context and fragment, linked by the parser. */
	static IOffering offering() throws Exception {
		File meta = new File(FileLocator.toFileURL(FileRepositoryHostTest.class.getResource("/com/ibm/cic/common/core/model/meta")).getPath()); //$NON-NLS-1$
		Parser parser = new Parser(null);
		for (Object content : parser.parseAll(meta).getContents())
			if (content instanceof IOffering)
				return (IOffering) content;
		return null;
	}

	static RepositoryGroup freshGroup(String name) {
		return new RepositoryGroup(name, new RepositoryList(), PrivateRepositoryPools.INSTANCE.createPrivateRepositoryPool(name));
	}

	/** The unit com.example.core of the offering's installation context. */
	static IInstallableUnit core(IOffering offering) {
		IShareableEntity ic = ((IIncludedShareableEntity) offering.getAssembly().getChildren().get(0)).getShareableEntity();
		return (IInstallableUnit) ic.getChildren().get(0);
	}

	/**
	 * Creates the repository of the type the location's name asks for and adds the offering (its
	 * assembly and units go with it) and, if given, the artifact from the file.
	 */
	static void create(File location, String type, File artifactFile) throws Exception {
		RepositoryGroup creating = freshGroup("create"); //$NON-NLS-1$
		IRepository created = RepositoryUtils.addOrCreateRepository(creating, location);
		assertEquals(type, created.getType());
		assertNotNull(created.addContent(offering()));
		if (artifactFile != null) {
			IStatus added = ((IArtifactWrite) created.getAdapter(ZipArtifactRepository.class)).addArtifactNoTocUpdate(
					IArtifactSessionFactory.INSTANCE.createArtifactSession(), null, ARTIFACT,
					new FileContentLocator(artifactFile, new SimpleContentInfo()), false, new NullProgressMonitor(), null);
			assertTrue(added.toString(), added.isOK());
		}
		creating.removeAllRepositories();
	}

	/**
	 * Opens the repository at the location into the group, finds the offering by id and version
	 * and resolves its includes by tolerance.
	 * @return the offering found
	 */
	static IOffering open(RepositoryGroup group, String location, String type) throws Exception {
		IRepository reopened = RepositoryUtils.openExistingRepository(null, null, group, location, new NullProgressMonitor());
		assertEquals(type, reopened.getType());
		IOffering found = reopened.findOffering(new SimpleIdentity("com.example.offering"), new Version("1.0.0"), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Example Offering", found.getInformation().getName()); //$NON-NLS-1$
		IStatus resolved = RepositoryUtils.resolve(found, new NullProgressMonitor());
		assertTrue(resolved.toString(), resolved.isOK());
		assertEquals(new Version("1.0.0"), core(found).getVersion()); //$NON-NLS-1$
		assertEquals(1, group.size());
		return found;
	}

	/**
	 * An artifact of the unit com.example.core (the metadata's adapter data keeps none without the
	 * parser of its adapter).
	 */
	static final IArtifact ARTIFACT = new IArtifact() {
		private final IArtifactKey key = new ArtifactKey(new Path(".zip"), "native", "file", new SimpleIdentity("com.example.core"), new Version(1, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		public IArtifactKey getKey() {
			return key;
		}

		public IContentInfo getContentInfo() {
			return new SimpleContentInfo();
		}

		public boolean isExploded() {
			return false;
		}

		public String toUserString() {
			return key.toString();
		}
	};

	@Test
	public void directoryRepositoryRoundTrip() throws Exception {
		File location = new File(Files.createTempDirectory("repo").toFile(), "dir"); //$NON-NLS-1$ //$NON-NLS-2$
		create(location, DirectoryRepository.REPOSITORY_TYPE, null);
		assertTrue(new File(location, "repository.config").isFile()); //$NON-NLS-1$
		RepositoryGroup group = freshGroup("open"); //$NON-NLS-1$
		IOffering found = open(group, location.getPath(), DirectoryRepository.REPOSITORY_TYPE);
		// an update 1.0.2 on base 1.0.0 is offered to the offering at 1.0.1
		IOffering update = CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.offering"), new Version("1.0.2")); //$NON-NLS-1$ //$NON-NLS-2$
		update.getProperties().setProperty(UpdateOfferingUtils.BASE_OFFERING_ID, "com.example.offering"); //$NON-NLS-1$
		update.getProperties().setProperty(UpdateOfferingUtils.BASE_OFFERING_VERSION, "1.0.0"); //$NON-NLS-1$
		assertNotNull(found.getRepository().addContent(update));
		assertEquals(1, group.getAllUpdates(new SimpleIdentity("com.example.offering"), new Version("1.0.1"), null).size()); //$NON-NLS-1$ //$NON-NLS-2$

		IStatus deleted = found.getRepository().deleteContent(found);
		assertTrue(deleted.toString(), deleted.isOK());
		assertNull(group.findOffering(new SimpleIdentity("com.example.offering"), new Version("1.0.0"), null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(new File(location, found.getLocation().toString()).exists());
	}

	@Test
	public void zipRepositoryRoundTrip() throws Exception {
		File location = new File(Files.createTempDirectory("repo").toFile(), "repo.zip"); //$NON-NLS-1$ //$NON-NLS-2$
		File artifactFile = new File(location.getParentFile(), "core.zip"); //$NON-NLS-1$
		Files.write(artifactFile.toPath(), new byte[] { 1, 2, 3 });
		create(location, ZipRepository.ZIP_REPOSITORY_TYPE, artifactFile);
		assertTrue(location.isFile());
		RepositoryGroup group = freshGroup("open"); //$NON-NLS-1$
		IRepository reopened = open(group, location.getPath(), ZipRepository.ZIP_REPOSITORY_TYPE).getRepository();

		File copy = new File(location.getParentFile(), "copy.zip"); //$NON-NLS-1$
		IStatus read = ((ZipArtifactRepository) reopened.getAdapter(ZipArtifactRepository.class)).getArtifactFile(null, ARTIFACT,
				new Path(copy.getPath()), new NullProgressMonitor());
		assertTrue(read.toString(), read.isOK());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		IStatus absent = ((ZipArtifactRepository) reopened.getAdapter(ZipArtifactRepository.class)).getArtifactFile(null,
				VolumeRepositoryHostTest.artifact("absent"), new Path(copy.getPath()), new NullProgressMonitor()); //$NON-NLS-1$
		assertTrue(absent.toString(), StatusCodes.isContentNotFound(absent));
		// the zip keeps the units beside the offering
		List ics = group.getShareableEntities(new SimpleIdentity("com.example.ic"), null, new VersionRange("[1.0.0,2.0.0)"), null); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, ics.size());
		// the digest is written into the archive and deleted from it
		IStatus digest = RepositoryUtils.createNewRepositoryDigest(reopened, new NullProgressMonitor());
		assertTrue(digest.toString(), digest.isOK());
		try (ZipFile zip = new ZipFile(location)) {
			assertNotNull(zip.getEntry("repository.xml")); //$NON-NLS-1$
		}
		digest = reopened.updateRepositoryDigest(2, new NullProgressMonitor());
		assertTrue(digest.toString(), digest.isOK());
		try (ZipFile zip = new ZipFile(location)) {
			assertNull(zip.getEntry("repository.xml")); //$NON-NLS-1$
		}
	}

	/** An offering in a zip repository holds its NLS files and is translated from them. */
	@Test
	public void zipRepositoryNLSFiles() throws Exception {
		File location = new File(Files.createTempDirectory("repo").toFile(), "nls.zip"); //$NON-NLS-1$ //$NON-NLS-2$
		IRepository zip = RepositoryUtils.addOrCreateRepository(freshGroup("nls"), location); //$NON-NLS-1$
		IOffering offering = CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.nls"), new Version("1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
		offering.setInformation(new Information("%ed.name")); //$NON-NLS-1$
		IOffering added = (IOffering) zip.addContent(offering);
		IStatus nls = RepositoryUtils.getContentRepository(added).addNLSFile("offering.properties", new ByteArrayInputStream("ed.name=Edition".getBytes("ISO-8859-1"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(nls.toString(), nls.isOK());
		RepositoryUtils.performNLSRepositoryBasedUpdate(added);
		assertEquals("Edition", added.getInformation().getName()); //$NON-NLS-1$
	}

	/** A standalone repository at an archive path is a zip or jar repository in that file. */
	@Test
	public void standaloneRepositoryAtArchivePath() throws Exception {
		File location = new File(Files.createTempDirectory("repo").toFile(), "standalone.zip"); //$NON-NLS-1$ //$NON-NLS-2$
		IRepository repository = RepositoryUtils.obtainStandaloneRepository(location);
		assertEquals(ZipRepository.ZIP_REPOSITORY_TYPE, repository.getType());
		assertTrue(location.isFile());
		File jar = new File(location.getParentFile(), "standalone.jar"); //$NON-NLS-1$
		assertEquals(JarRepository.JAR_REPOSITORY_TYPE, RepositoryUtils.obtainStandaloneRepository(jar).getType());
		assertTrue(jar.isFile());
	}

	/**
	 * repository.config written with a status and a required context reads back: a warning is
	 * reported with its text from the repository's messages, the context is checked, and an error
	 * status closes the repository.
	 */
	@Test
	public void sitePropertiesStatusAndRequiredContext() throws Exception {
		File location = new File(Files.createTempDirectory("repo").toFile(), "config"); //$NON-NLS-1$ //$NON-NLS-2$
		RepositoryGroup creating = freshGroup("create"); //$NON-NLS-1$
		IRepository created = RepositoryUtils.addOrCreateRepository(creating, location);
		created.addNLSFile("messages.properties", new ByteArrayInputStream("closed=Closed for repair".getBytes("ISO-8859-1"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RepositorySiteProperties site = created.getSiteProperties();
		site.setProperty(RepositorySiteProperties.KEY_REPOSITORY_STATUS, "WARNING:closed"); //$NON-NLS-1$
		site.setProperty(RepositoryContext.REPOSITORY_PROPERTY_REQUIRE_CONTEXT, "EnclosingRepository: path=.."); //$NON-NLS-1$
		assertTrue(site.save().isOK());

		RepositoryGroup group = freshGroup("open"); //$NON-NLS-1$
		IRepository reopened = RepositoryUtils.openExistingRepository(null, null, group, location.getPath(), new NullProgressMonitor());
		IStatus reported = reopened.getRepositoryInfo().getRepositoryReportedStatus();
		assertEquals(IStatus.WARNING, reported.getSeverity());
		assertEquals("The repository is available with warnings: Closed for repair", reported.getMessage()); //$NON-NLS-1$
		IStatus context = RepositoryContext.getInstance().checkRequiredContext(reopened.getRepositoryInfo(), reopened.getSiteProperties().getProperties());
		assertEquals(IStatus.ERROR, context.getSeverity());

		site.setProperty(RepositorySiteProperties.KEY_REPOSITORY_STATUS, "ERROR:closed"); //$NON-NLS-1$
		assertTrue(site.save().isOK());
		creating.removeAllRepositories();
		try {
			RepositoryUtils.openExistingRepository(null, null, freshGroup("closed"), location.getPath(), new NullProgressMonitor()); //$NON-NLS-1$
			fail();
		} catch (CoreException e) {
			assertTrue(e.getStatus().getMessage(), e.getStatus().getMessage().contains("Closed for repair")); //$NON-NLS-1$
		}
		assertEquals(1, group.size());
		// a layout policy version newer than the one read is refused, the text naming the repository
		site.setProperty(RepositorySiteProperties.KEY_VERSION, "9.0.0"); //$NON-NLS-1$
		assertTrue(site.save().isOK());
		assertEquals("The version of the layout policy of the repository " + reopened.getLocationStr() + " is not supported.", //$NON-NLS-1$ //$NON-NLS-2$
				reopened.getStatus(true, null).getMessage());
	}

	/** An archive of the entries a and b, each holding its name's bytes, b followed by 4096 random bytes. */
	static File archive(File dir) throws Exception {
		File file = new File(dir, "handler.zip"); //$NON-NLS-1$
		byte[] random = new byte[4096];
		new Random(1).nextBytes(random);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("a")); //$NON-NLS-1$
			out.write('a');
			out.putNextEntry(new ZipEntry("b")); //$NON-NLS-1$
			out.write('b');
			out.write(random);
		}
		return file;
	}

	/** An archive cut short inside its last entry is left as it was when an add cannot copy it over. */
	@Test
	public void zipFileHandlerKeepsArchiveItCannotCopy() throws Exception {
		File dir = Files.createTempDirectory("handler").toFile(); //$NON-NLS-1$
		File file = archive(dir);
		byte[] cut = Arrays.copyOf(Files.readAllBytes(file.toPath()), 2000);
		Files.write(file.toPath(), cut);
		File added = new File(dir, "c"); //$NON-NLS-1$
		Files.write(added.toPath(), new byte[] { 'c' });
		assertFalse(new ZipFileHandler(file).addFile("c", added)); //$NON-NLS-1$
		assertArrayEquals(cut, Files.readAllBytes(file.toPath()));
		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "c", "handler.zip" }, names); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** An add of a file that is missing still closes what it opened, so a later delete is committed. */
	@Test
	public void zipFileHandlerCommitsAfterFailedAdd() throws Exception {
		File dir = Files.createTempDirectory("handler").toFile(); //$NON-NLS-1$
		File file = archive(dir);
		ZipFileHandler handler = new ZipFileHandler(file);
		try {
			handler.addFile("c", new File(dir, "missing")); //$NON-NLS-1$ //$NON-NLS-2$
			fail();
		} catch (FileNotFoundException e) {
			// the file to add is missing
		}
		assertTrue(handler.deleteFile("a")); //$NON-NLS-1$
		try (ZipFile zip = new ZipFile(file)) {
			assertNull(zip.getEntry("a")); //$NON-NLS-1$
			assertNotNull(zip.getEntry("b")); //$NON-NLS-1$
		}
	}

	/** A stream is read for an entry the archive holds, and none for an entry it lacks. */
	@Test
	public void zipFileHandlerStreamOfMissingEntry() throws Exception {
		ZipFileHandler handler = new ZipFileHandler(archive(Files.createTempDirectory("handler").toFile())); //$NON-NLS-1$
		assertEquals('a', handler.getInputStream("a").read()); //$NON-NLS-1$
		assertNull(handler.getInputStream("missing")); //$NON-NLS-1$
	}

	/**
	 * With the offerings kept as plain files, the offering's assembly goes to the folder of
	 * assemblies; a table of contents there that cannot be read fails the add of the offering.
	 */
	@Test
	public void directoryRepositoryAddFailsWithItsAssembly() throws Exception {
		File location = new File(Files.createTempDirectory("repo").toFile(), "dir"); //$NON-NLS-1$ //$NON-NLS-2$
		IRepository created = RepositoryUtils.addOrCreateRepository(freshGroup("create"), location); //$NON-NLS-1$
		created.getSiteProperties().setProperty(DirectoryRepository.DEF_OFFERING_SUB_REP, DirectoryRepository.DEF_OFFERING_CON_SUB_REP_VAL);
		File assemblies = new File(location, "assemblies"); //$NON-NLS-1$
		assertTrue(assemblies.mkdirs());
		Files.write(new File(assemblies, "toc.xml").toPath(), "no table".getBytes("ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			created.addContent(offering());
			fail();
		} catch (IOException e) {
			// the assembly's table of contents cannot be read
		}
	}
}
