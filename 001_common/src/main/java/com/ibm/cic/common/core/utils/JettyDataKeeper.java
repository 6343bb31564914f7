package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;

import java.io.File;
import java.io.IOException;

/*
 * JettyDataKeeper.java
 * Keeps important data for proper usages of Jetty server.
 */
public class JettyDataKeeper {
	/**
	 * Process-wide singleton. Only the UI-session flag is synchronized. Passcode and restart state
	 * are not.
	 */
	public static final JettyDataKeeper INSTANCE = new JettyDataKeeper();
	private static final String RESTART_DATA_FILE = "restart.data"; //$NON-NLS-1$
		
	/**
	 * The passcode kept across a restart.
	 */
	private String passcode = null;
	
	/**
	 * Whether a restart is in progress.
	 */
	private boolean restartInProgress = false;
	
	
	private JettyDataKeeper() {}
		
	public String getPasscode() {
		return passcode;
	}
	
	public void setPasscode(String passcode) {
		this.passcode = passcode; 
	}
	
	public boolean isRestarting() {
		return restartInProgress;
	}
	
	public void saveBeforeRestart() {
		String parent = CicCommonSettings.getApplicationDataLocation();
		File file = new File(parent, RESTART_DATA_FILE);
		try {
			if (file.exists()) {
				file.delete();
			}
			// A null passcode is written as an empty file. load() treats empty as no passcode,
			// while still marking a restart.
			String contents = (passcode != null) ? passcode : ""; //$NON-NLS-1$
			FileUtil.writeFile(file, contents);

			if (!CicCommonSettings.isWindows()) {
				// Restricts the file to owner read and write on non-Windows systems, removing
				// group and other permissions.
				PlatformUtils.chmod(new String[] { file.getPath() }, "600", false); //$NON-NLS-1$
			}
		} catch (IOException e) {
			System.out.println(Messages.JettyDataKeeper_UnableToSavePasswordForRestart);
		}
	}
	
	public void load() {
		String parent = CicCommonSettings.getApplicationDataLocation();
		File file = new File(parent, RESTART_DATA_FILE);
		if (file.exists()) {
			// only on restart will this restart.data file be present
			restartInProgress = true;
			try {
				String value = FileUtil.readFile(file);
				if ((value != null) && !value.isEmpty()) {
					passcode = value;
				}
			} catch (IOException e) {
				System.out.println(Messages.JettyDataKeeper_UnableToRestorePasswordAfterRestart);
			}
			finally {
				// Deleted in every case, so the passcode survives only one restart and a second
				// load() does not see it.
				file.delete();
			}
		}
	}
	
	private boolean isUISessionDestroyed = false;
	
	public synchronized boolean isUISessionDestroyed() {
		return isUISessionDestroyed;
	}
	
	public synchronized void setUISessionDestroyed(boolean value) {
		isUISessionDestroyed = value;
	}
}
