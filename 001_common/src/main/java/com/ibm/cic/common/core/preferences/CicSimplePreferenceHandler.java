/*
 * Wraps an Eclipse preference node, either looked up by qualifier in a scope context or given
 * directly, and adds file-based backup and restore of the known preference tags. backup writes
 * each tag's value, or a "<key>.notSet" marker when the tag is unset, into the file
 * "<qualifier>.prefs.cicbk" in the context location through a directory handler. restoreBackup
 * copies set values back, removes tags marked unset, saves, and deletes that file. The backup,
 * restore and remove-backup methods use the context and qualifier, which only the first
 * constructor sets.
 */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.TempUtil;
import com.ibm.cic.common.logging.Logger;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.service.prefs.BackingStoreException;

public class CicSimplePreferenceHandler extends CicAbstractPreferenceHandler {

	private static final String BACKUP_FILE_EXTENSION = ".cicbk"; //$NON-NLS-1$

	/**
	 * Null when the handler was built from a bare preference node.
	 */
	IScopeContext prefContext;

	String qualifier;

	public CicSimplePreferenceHandler(IScopeContext iScopeContext, String qualifier) {
		this.prefContext = iScopeContext;
		this.qualifier = qualifier;
		setPreferences(iScopeContext.getNode(qualifier));

	}

	public CicSimplePreferenceHandler(IEclipsePreferences preferences) {
		setPreferences(preferences);

	}

	public boolean isValid() {
		if (getPreferences() != null) {
			return true;
		}
		return false;
	}

	public void save() {
		// Flushes only for handlers built from a scope context, so a bare-node handler is never
		// written here; flush failures are swallowed.
		if (prefContext != null) {
			try {
				getPreferences().flush();
			} catch (BackingStoreException e) {
				// don't worry about the store exception
			}
		}
	}

	/**
	 * For example, a tag keyed "a.b" gets the marker key "a.b.notSet".
	 */
	private static String getIsNotSetKey(ICicPreferenceConstants.PreferenceTag tag) {
		return tag.key() + ".notSet"; //$NON-NLS-1$
	}

	@Override
	public void backup(ICicPreferenceHandler remoteHandler) {
		File backupFile = prefContext.getLocation().append(qualifier + ".prefs" + BACKUP_FILE_EXTENSION).toFile(); //$NON-NLS-1$

		// if the backup file exists we want to overwrite it so let's blow it away first
		if (backupFile.exists()) {
			SaveOverwrittenPreferenceFile.deleteButSaveIfDebugFlagSet(backupFile);
		}

		try {
			ICicPreferenceHandler currentHandler = this;
			CicDirPreferenceHandler backupHandler = new CicDirPreferenceHandler(backupFile.getCanonicalPath());
			// Always false, so the console messages below appear only when debug logging is
			// enabled.
			final boolean forceLog = false;
			// let's backup only those preferences that a known to CiC

			for (ICicPreferenceConstants.PreferenceTag tag : ICicPreferenceConstants.ALL_PREFERENCES) {
				if (log.isDebugLoggable()) {
					log.debug("Backing up property {0}={1} to {2}.", tag.key(), currentHandler.getString(tag.key()), backupFile); //$NON-NLS-1$
				}
				if (currentHandler.isSet(tag.key())) {
					if (forceLog || log.isDebugLoggable()) {
						String msg = MessageFormat.format("Backing up property {0}={1} to {2}.", //$NON-NLS-1$
								new Object[] {
										tag.key(), 
										currentHandler.getString(tag.key()),
										backupFile});
						System.out.println(msg);
					}
					CicPreferenceManager.copyPreferences(tag, currentHandler, backupHandler);
				} else {
					String notSetKey = getIsNotSetKey(tag);
					if (forceLog || log.isDebugLoggable()) {
						String msg = MessageFormat.format("Backing up that property {0} is unset in {1}.", //$NON-NLS-1$
								new Object[] {
										tag.key(), 
										backupFile});
						System.out.println(msg);
					}
					// Recording the absence lets restoreBackup remove a tag that was unset at
					// backup time but was set afterwards, instead of leaving the later value.
					backupHandler.setValue(notSetKey, "true"); //$NON-NLS-1$
				}
			}
			backupHandler.save();

		} catch (IOException e) {
			log.error(e);
		}
		// Runs even when the local backup stopped on an IOException, which is only logged.
		super.backup(remoteHandler);
	}

	static class SaveOverwrittenPreferenceFile {
		private static final Logger logOverwrite = Logger.getLogger(SaveOverwrittenPreferenceFile.class, ComIbmCicCommonCorePlugin.getDefault());

		/**
		 * If it is in debug mode, then save the file before deleting it. else just delete.
		 */
		static void deleteButSaveIfDebugFlagSet(File dest) {
			if (!dest.exists()) {
				return;
			}
			if (logOverwrite.isDebugLoggable()) {
				try {
					File saveTo = TempUtil.backupBeforeOverwriting(dest);
					logOverwrite.debug("Saved preferences before overwriting to {0}.", saveTo); //$NON-NLS-1$
				} catch (IOException e) {
					logOverwrite.debug("Failed to save preferences before overwriting: {0}", dest, e); //$NON-NLS-1$
				}
			} else {
				dest.delete();
			}
		}
	}

	@Override
	public void restoreBackup() {
		File prefFile = prefContext.getLocation().append(qualifier + ".prefs").toFile(); //$NON-NLS-1$
		File backupFile = prefContext.getLocation().append(qualifier + ".prefs" + BACKUP_FILE_EXTENSION).toFile(); //$NON-NLS-1$
		if (backupFile.exists()) {
			try {
				ICicPreferenceHandler currentHandler = this;
				CicDirPreferenceHandler backupHandler = new CicDirPreferenceHandler(backupFile.getCanonicalPath());
				for (ICicPreferenceConstants.PreferenceTag tag : ICicPreferenceConstants.ALL_PREFERENCES) {
					// A stored value takes precedence; the not-set marker is checked only when the
					// key itself is absent from the backup.
					if (backupHandler.isSet(tag.key())) {
						CicPreferenceManager.copyPreferences(tag, backupHandler, currentHandler);
						log.debug("Merging backed up property {0}={1} to current property settings at {2}",  //$NON-NLS-1$
								tag, 
								currentHandler.getString(tag.key()), 
								prefFile);
					} else {
						String notSetKey = getIsNotSetKey(tag);
						if (backupHandler.isSet(notSetKey)) {
							currentHandler.remove(tag);
							log.debug("Cleared previously unset property {0} in current property settings at {1}",  //$NON-NLS-1$
									tag, 
									prefFile);
						}
					}
				}
				currentHandler.save();
				// Deleting after the merge and save makes a backup apply once; an IOException
				// before this point leaves the file in place for a later attempt.
				backupFile.delete();
			} catch (IOException e) {
				log.error(e);
			}

		}
	}

	@Override
	public void removeBackup() {
		// Same path that backup and restoreBackup build.
		File backupFile = prefContext.getLocation().append(qualifier + ".prefs" + BACKUP_FILE_EXTENSION).toFile(); //$NON-NLS-1$

		if (backupFile.exists()) {
			backupFile.delete();
		}
	}

	public IScopeContext getPrefContext() {
		return prefContext;
	}

}
