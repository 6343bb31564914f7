/*
 * Tracks the authentication state of a download request. Subclasses report how many times
 * credentials were asked for and whether the thread's prompt was canceled, and react to release
 * and onState. The base class also forwards release and onState to every registered test listener
 * other than the receiver. NoSocksProxy clears SOCKS settings, SocksAuthenticationContext installs
 * them along with the shared proxy authenticator, and CompositeAuthContext fans each call out to
 * the contexts it holds.
 */
package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.downloads.JavaProxyAuthenticator;
import com.ibm.cic.common.downloads.JavaProxyUtilities;
import com.ibm.cic.common.downloads.ProxyInfo;
import com.ibm.cic.common.downloads.RequestStatus;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class AuthenticationContext {

	/**
	 * Shared by all instances, and changed only through addTestListener and removeTestListener;
	 * listeners are told in the order they were added.
	 */
	private static ArrayList listeners = new ArrayList();

	public static void addTestListener(AuthenticationContext ac) {
		listeners.add(ac);
	}

	public static void removeTestListener(AuthenticationContext ac) {
		listeners.remove(ac);
	}

	/**
	 * Set on a thread while it passes release or onState on to the listeners, so a listener that is
	 * told passes nothing on again and two listeners do not call each other endlessly.
	 */
	private static final ThreadLocal forwarding = new ThreadLocal();

	public void release() {
		if (forwarding.get() != null)
			return;
		// The flag is cleared in finally, so a listener that throws does not leave the thread
		// unable to forward later calls.
		forwarding.set(Boolean.TRUE);
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				AuthenticationContext ac = (AuthenticationContext) iter.next();
				if (ac != this)
					ac.release();
			}
		} finally {
			forwarding.set(null);
		}
	}

	public synchronized void onState(RequestStatus state, Throwable throwable) {
		if (forwarding.get() != null)
			return;
		forwarding.set(Boolean.TRUE);
		try {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				AuthenticationContext ac = (AuthenticationContext) iter.next();
				if (ac != this)
					ac.onState(state, throwable);
			}
		} finally {
			forwarding.set(null);
		}
	}

	public abstract int getAskedCount();
	public abstract boolean checkThreadCanceled(boolean clear);
	
	public static class NoSocksProxy extends AuthenticationContext {
		public static final NoSocksProxy INSTANCE = new NoSocksProxy();
		
		private NoSocksProxy() {
			// only instance.
		}
		
		public NoSocksProxy init() {
			clearSocksProxyInfo();
			return this;
		}
		
		public static void clearSocksProxyInfo() {
			JavaProxyUtilities.clearSocksProxySystemProperties();
		}

		public int getAskedCount() {
			return 0;
		}

		public boolean checkThreadCanceled(boolean clear) {
			return false;
		}
	}
	
	
	public static class CompositeAuthContext extends AuthenticationContext {
		private final Collection contexts = new LinkedList();
		
		public void add(AuthenticationContext ac) {
			contexts.add(ac);
		}

		/**
		 * Does not call super.release, so the composite itself forwards nothing to test listeners;
		 * each held context does its own forwarding.
		 */
		public void release() {
			for (Iterator iter = contexts.iterator(); iter.hasNext();) { 
				AuthenticationContext ac = (AuthenticationContext) iter.next();
				ac.release();
			}
		}

		public void onState(RequestStatus state, Throwable throwable) {
			for (Iterator iter = contexts.iterator(); iter.hasNext();) {
				AuthenticationContext ac = (AuthenticationContext) iter.next();
				ac.onState(state, throwable);
			}
		}

		public boolean checkThreadCanceled(boolean clear) {
			boolean status = false;
			for (Iterator iter = contexts.iterator(); iter.hasNext();) {
				AuthenticationContext ac = (AuthenticationContext) iter.next();
				// |= rather than || asks every context, so each one still gets the clear flag
				// after an earlier one has reported a cancel.
				status |= ac.checkThreadCanceled(clear);
			}
			return status;
		}

		public int getAskedCount() {
			int n = 0;
			for (Iterator iter = contexts.iterator(); iter.hasNext();) {
				AuthenticationContext ac = (AuthenticationContext) iter.next();
				// Sum over the held contexts: for example, contexts reporting 2 and 0 give 2, and
				// an empty composite gives 0.
				n += ac.getAskedCount();
			}
			return n;
		}
		
		public AuthenticationContext getAuthenticationContext(Class clazz) {
			for (Iterator itor = contexts.iterator(); itor.hasNext();) {
				AuthenticationContext ac = (AuthenticationContext) itor.next();
				// Matches the exact class only, so a subclass of clazz is not found; if two
				// contexts share a class, the first one added wins; null if none match.
				if (ac.getClass().equals(clazz))
					return ac;
			}
			return null;
		}

	}
	
	
	public static class SocksAuthenticationContext extends AuthenticationContext {
		private ProxyInfo proxyInfo;
		
		/**
		 * Must run before release, onState or checkThreadCanceled, since they pass proxyInfo,
		 * which is null until set here; it also replaces the JVM-wide default Authenticator.
		 */
		public SocksAuthenticationContext init(ProxyInfo curProxyInfo) {
			proxyInfo = curProxyInfo;
			JavaProxyUtilities.setSocksProxySystemProperties(true, curProxyInfo.getHost(), Integer.toString(curProxyInfo.getPort()));
			Authenticator.setDefault(JavaProxyAuthenticator.INSTANCE);
			JavaProxyAuthenticator.INSTANCE.getAuthenticator().addHostInfo(curProxyInfo);
			return this;
		}
		
		public void release() {
			// The host info is removed even when this call was forwarded from another listener,
			// because the thread-local guard stops only further forwarding, not this subclass
			// work.
			super.release();
			JavaProxyAuthenticator.INSTANCE.getAuthenticator().removeHostInfo(proxyInfo);
		}

		public void onState(RequestStatus state, Throwable throwable) {
			super.onState(state, throwable);
			JavaProxyAuthenticator.INSTANCE.getAuthenticator().setResult(proxyInfo, state);		
		}

		public boolean checkThreadCanceled(boolean clear) {
			return JavaProxyAuthenticator.INSTANCE.getAuthenticator().checkThreadCanceled(proxyInfo, clear);
		}

		public int getAskedCount() {
			return JavaProxyAuthenticator.INSTANCE.getAuthenticator().getAskedCount();
		}
	}
}
