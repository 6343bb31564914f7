/*
 * Broadcasts file cache manager events through one shared FIRE listener, which logs each event at
 * debug level and forwards it to every registered listener.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileCacheManagerEvents {
	private List listeners;
	
	private static final Logger log = Logger.getLogger(FileCacheManagerEvents.class, ComIbmCicCommonCorePlugin.getDefault());

	public static final FileCacheManagerEvents INSTANCE = new FileCacheManagerEvents();
	
	private FileCacheManagerEvents() {
		listeners = Collections.synchronizedList(new ArrayList(3));
	}
	
	public synchronized void addListener(IFileCacheManagerEventListener listener) {
		// Duplicates are ignored, so a listener added twice still gets each event once, and one
		// removeListener call unregisters it.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}
	
	public synchronized void removeListener(IFileCacheManagerEventListener listener) {
		listeners.remove(listener);
	}
	
	private synchronized IFileCacheManagerEventListener[] getListeners() {
		return (IFileCacheManagerEventListener[])listeners.toArray(new IFileCacheManagerEventListener[listeners.size()]);
	}
	
	private class FireEvents implements IFileCacheManagerEventListener {

		public synchronized void onEvent(FileCacheManagerEvent event) {
			/* simple approach just iterate over listeners */
			log.debug(event);
			// Iterating over a snapshot array lets listeners add or remove themselves during
			// delivery without disturbing this loop.
			IFileCacheManagerEventListener[] aListeners = getListeners();
			for (int i = 0; i < aListeners.length; i++) {
				IFileCacheManagerEventListener listener = aListeners[i];
				try {
					listener.onEvent(event);
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}
	}
	
	private FireEvents MY_FIRE = new FireEvents();
	
	public static final IFileCacheManagerEventListener FIRE = INSTANCE.MY_FIRE; 
	
}
