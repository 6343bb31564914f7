package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.downloads.IResumableDownloadEventListener;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResumableDownloadEvents {
	/**
	 * The list is synchronized, but add and remove also hold the instance lock so the contains
	 * check and add happen together.
	 */
	private List listeners = Collections.synchronizedList(new ArrayList(3));
	private static final Logger log = Logger.getLogger(ResumableDownloadEvents.class, ComIbmCicCommonCorePlugin.getDefault());
	public static final ResumableDownloadEvents INSTANCE = new ResumableDownloadEvents();
	/**
	 * FIRE relays each event to every registered listener; events are sent through it.
	 */
	public static final IResumableDownloadEventListener FIRE = INSTANCE.MY_FIRE;

	/**
	 * This initializer runs while INSTANCE is being built, so FIRE reads it already set.
	 */
	private FireEvents MY_FIRE = new FireEvents();

	private ResumableDownloadEvents() {
		// no access
	}
	
	/**
	 * Adding during an event already fired may result in the new listener
	 * not being fired for the active event.
	 * 
	 * @param listener
	 */
	public synchronized void addListener(IResumableDownloadEventListener listener) {
		if (this.listeners.contains(listener)) {
			return;
		}
		this.listeners.add(listener);
	}
	
	/**
	 * Removing a listener during an event already fired may result in the listener
	 * still receiving the active event.
	 * 
	 * @param listener
	 */
	public synchronized void removeListener(IResumableDownloadEventListener listener) {
		this.listeners.remove(listener);
	}
	
	private synchronized IResumableDownloadEventListener[] getListeners() {
		// A snapshot copy, so listeners may add or remove themselves while an event is being
		// delivered.
		return (IResumableDownloadEventListener[])this.listeners.toArray(new IResumableDownloadEventListener[this.listeners.size()]);
	}
	
	private class FireEvents implements IResumableDownloadEventListener {
		/**
		 * Holding the lock makes events arrive one at a time. A throwing listener is only logged
		 * and does not stop the others.
		 */
		public synchronized void onEvent(ResumableDownloadEvent event) {
			log.debug(event);
			IResumableDownloadEventListener[] aListeners = getListeners();
			for (int i=0; i<aListeners.length; i++) {
				IResumableDownloadEventListener listener = aListeners[i];
				try {
					listener.onEvent(event);
				} catch (Throwable t) {
					log.error(t);
				}
			}
		}
	}
}
