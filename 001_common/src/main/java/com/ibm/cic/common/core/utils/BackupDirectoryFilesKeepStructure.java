/*
 * Copies files and whole directories from under a root directory into a backup directory below a
 * parent directory, and keeps each item's path relative to the root. Both public backup methods
 * first turn the source into a root-relative path with makeRelative. They then resolve that path
 * inside the backup directory, which getBackupDir picks lazily, and copy and log. Failures are
 * logged and returned as null or false, never thrown. The chosen directory, or the failure to find
 * one, is cached for the instance's lifetime, so every backup made through one instance lands in
 * the same place.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class BackupDirectoryFilesKeepStructure {

	private static final String BACKUP_DIR_NAME = "backup"; //$NON-NLS-1$
	private static final String BACKUP_DOT_DIR_NAME = BACKUP_DIR_NAME + '.';

	protected Logger log;
	/**
	 * Root whose layout is mirrored; every file or directory passed in must lie beneath it.
	 */
	protected File backedUpDir;
	protected File backupParentDir;
	protected File backupDir;
	/**
	 * Set once the search has run, even when it found nothing, so a null backupDir afterwards
	 * means "give up" rather than "not searched yet".
	 */
	protected boolean initedBackupDir;

	public BackupDirectoryFilesKeepStructure(Logger log, File backedUpDir, File backupParentDir) {
		this.log = log;
		this.backedUpDir = backedUpDir;
		this.backupParentDir = backupParentDir;
		this.initedBackupDir = false;
	}

	/**
	 * The protected log hooks let a subclass change how each outcome is reported without touching
	 * the copy logic.
	 */
	protected void logFailedToCreateBackupDir() {
		log.error(Messages.BackupDirectory_failed_to_create_new_backup_dir, backupParentDir);
	}

	protected void logBackupFile(File file, File backupFile) {
		log.info(Messages.BackupDirectory_backed_up_file, file, backupFile);
	}

	protected void logInternalErrorMakingBackup(File file) {
		log.error(Messages.BackupDirectory_internal_error_for_file, file);
	}

	protected void logBackupDirectory(File srcDir, File destDir) {
		log.info(Messages.BackupDirectory_backed_up_directory, srcDir, destDir);
	}

	/**
	 * The directory is only named here, not created: a candidate is taken because it does not
	 * exist yet, and the ensure calls in the backup methods create it later.
	 */
	private File getBackupDir() {
		if (!initedBackupDir) {
			File candidateDir = new File(backupParentDir, BACKUP_DIR_NAME);
			int i = 1;
			while (true) {
				if (!candidateDir.exists()) {
					backupDir = candidateDir;
					initedBackupDir = true;
					return backupDir; // found our backup dir
				}
				candidateDir = new File(backupParentDir, BACKUP_DOT_DIR_NAME + PathUtil.formatZeroPaddedCount(3, i++));
				if (i == 101) {
					// backup, backup.001, ..., backup.099 all exist already;
					// give up and make no backup
					backupDir = null;
					initedBackupDir = true;
					logFailedToCreateBackupDir();
					return null;
				}
			}
		} else {
			return backupDir;
		}
	}

	public File getBackedUpDir() {
		return backedUpDir;
	}

	public IPath makeRelative(File file) {
		IPath path = makePath(file);
		IPath root = makePath(backedUpDir);
		IPath relPath = PathUtil.makeRelative(root, path);
		// This is an identity comparison: a result that is the very same object as the input is
		// taken to mean the file is not under backedUpDir.
		if (relPath == path) {
			logInternalErrorMakingBackup(file);
			return null;
		}
		return relPath;
	}

	private IPath makePath(File file) {
		String pathString = file.getAbsolutePath();
		if (file.isDirectory()) {
			// need the trailing slash on directories for the 
			// makeRelative logic to work.
			pathString = pathString + '/';
		}
		return new Path(pathString);
	}

	public File backupFile(File file, IProgressMonitor monitor) {
		IPath relPath = makeRelative(file);
		if (relPath == null) {
			return null;
		}
		return backupRelative(file, relPath, monitor);
	}

	private File backupRelative(File file, IPath relPath, IProgressMonitor monitor) {
		File backupFile = getBackupFile(relPath);
		if (backupFile == null) {
			return null;
		}

		// A missing source still returns its would-be backup location with nothing copied, so a
		// non-null result does not prove that a copy exists.
		if (!file.exists()) {
			return backupFile;
		}

		FileUtil.ensureDestinationDirectory(backupFile);
		try {
			FileUtil.copyFile(file, backupFile, monitor);
		} catch (IOException e) {
			log.error(Messages.BackupDirectory_failed_file_backup, file, backupFile, e);
			return null;
		}
		backupFile.setLastModified(file.lastModified());//should use copyproperties
		logBackupFile(file, backupFile);
		return backupFile;
	}

	private File getBackupFile(IPath relPath) {
		File backupDirectory = getBackupDir();
		if (backupDirectory == null) {
			// Couldn't find a dir to put the backup in
			return null;
		}
		// Appending the root-relative path keeps the source layout; for example, relPath lib/a.jar
		// is stored at lib/a.jar inside the chosen backup directory.
		File backupFile = new File(backupDirectory, relPath.toString());
		return backupFile;
	}

	public boolean backupDir(File srcDir, IProgressMonitor monitor) {
		IPath relativePath = makeRelative(srcDir);
		if (relativePath == null) {
			return false;
		}

		File backupDirectory = getBackupFile(relativePath);
		if (backupDirectory == null) {
			return false;
		}

		// Unlike backupFile, this method has no missing-source shortcut: the target directory is
		// created and the copy attempted in every case.
		FileUtil.ensureDirectory(backupDirectory);
		try {
			FileUtil.copyDir(srcDir, backupDirectory, false, false, false, true, true, NLS.bind(Messages.BackupDirectory_task_backing_up, srcDir), monitor);
			logBackupDirectory(srcDir, backupDirectory);
			return true;
		} catch (IOException e) {
			log.error(Messages.BackupDirectory_failed_directory_backup, srcDir, backupDirectory, e);
			return false;
		}
	}

}
