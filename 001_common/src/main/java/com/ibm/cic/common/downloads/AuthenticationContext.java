package com.ibm.cic.common.downloads;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Context of authentication for the life cycle of a request. Release and state changes
 * are also passed on to registered test listeners.
 */
public abstract class AuthenticationContext {
	
	/**
	 * Static and shared by all contexts; the list is not synchronized.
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
	
	/**
	 * Called when the life cycle of a request has ended.
	 */
	public void release() {
		if (forwarding.get() != null) {
			return;
		}
		forwarding.set(Boolean.TRUE);
		try {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				AuthenticationContext ac = (AuthenticationContext)iter.next();
				if (ac != this) {
					ac.release();
				}
			}
		} finally {
			forwarding.set(null);
		}
	}

	
	/**
	 * Called by the request part with the state of the request.
	 */
	public synchronized void onState(RequestStatus state, Throwable exception) {
		if (forwarding.get() != null) {
			return;
		}
		forwarding.set(Boolean.TRUE);
		try {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				AuthenticationContext ac = (AuthenticationContext)iter.next();
				if (ac != this) {
					ac.onState(state, exception);
				}
			}
		} finally {
			forwarding.set(null);
		}
	}
	
	
	/**
	 * Tells if the user canceled a credential prompt in the current thread.
	 * 
	 * @param reset whether to clear the cancel flag
	 * @return true if canceling was pressed inside the current thread.
	 */
	public abstract boolean checkThreadCanceled(boolean reset);
	
	/**
	 * Returns the number of times a user is asked for a credential
	 * inside this handler.
	 */
	public abstract int getAskedCount();

	  
	/**
	 * Removes a socks proxy if it is set in the java system properties
	 */
	public static class NoSocksProxy extends AuthenticationContext {
		/**
		 * A single shared instance; init clears the socks system properties each time it is
		 * called.
		 */
		public final static NoSocksProxy INSTANCE = new NoSocksProxy();
		private NoSocksProxy() {}; 

		public NoSocksProxy init() {
			clearSocksProxyInfo();
			return this;
		}
		
		/**
		 * Removes a socks proxy if it is set in the java system properties
		 */
		static public void clearSocksProxyInfo() {
			JavaProxyUtilities.clearSocksProxySystemProperties();
		}
		public int getAskedCount() {
			return 0;
		}

		public boolean checkThreadCanceled(boolean reset) {
			return false;
		}
	}
	
	
	/**
	 * Sets up a socks proxy and registers an authenticator which asks the user for credentials
	 * for it. Release it when done:
	 * <code>
		AuthenticationContext authContext = (new SocksAuthenticationContext()).init(proxyInfo);
		authContext.release();
		</code>
	 */
	public static class SocksAuthenticationContext extends AuthenticationContext {

		private ProxyInfo proxyInfo;

		/**
		 * Changes process-wide state: the socks system properties and the default Authenticator
		 * for all connections in the JVM.
		 */
		public SocksAuthenticationContext init(ProxyInfo curProxyInfo) {
			this.proxyInfo = curProxyInfo;
			JavaProxyUtilities.setSocksProxySystemProperties(true, curProxyInfo.getHost(), Integer.toString(curProxyInfo.getPort()));
			Authenticator.setDefault(JavaProxyAuthenticator.INSTANCE);
			// Registers the proxy host for the life of this context; release removes the reference
			// again, so each init needs exactly one release.
			JavaProxyAuthenticator.INSTANCE.getAuthenticator().addHostInfo(curProxyInfo);
			return this;
		}

		public void release() {
			super.release();
			JavaProxyAuthenticator.INSTANCE.getAuthenticator().removeHostInfo(proxyInfo);
		}

		
		/**
		 * Called by the request part with the state of the request.
		 */
		public void onState(RequestStatus state, Throwable exception) {
			super.onState(state, exception);
			// Proxy results must be reported here so that equal requests waiting in other threads
			// can go on.
			JavaProxyAuthenticator.INSTANCE.getAuthenticator().setResult(proxyInfo, state);
		}
			
		public boolean checkThreadCanceled(boolean reset) {
			return JavaProxyAuthenticator.INSTANCE.getAuthenticator().checkThreadCanceled(proxyInfo, reset);
		}
		
		public int getAskedCount() {
			return JavaProxyAuthenticator.INSTANCE.getAuthenticator().getAskedCount();
		}

	}
	
	
	/**
	 * A holder for other authentication contexts. 
	 */
	public static class CompositeAuthContext extends AuthenticationContext {
		/**
		 * Contexts are released and notified in the order they were added.
		 */
		private Collection /*<AuthenticationContext>*/ contexts = new LinkedList();
		
		public void add(AuthenticationContext ac) {
			contexts.add(ac);
		}
		
		public void release() {
			Iterator iter = contexts.iterator();
			while (iter.hasNext()) {
				AuthenticationContext ac = (AuthenticationContext)iter.next();
				ac.release();
			}
		}
		
		public void onState(RequestStatus state, Throwable exception) {
			Iterator iter = contexts.iterator();
			while (iter.hasNext()) {
				AuthenticationContext ac = (AuthenticationContext)iter.next();
				ac.onState(state, exception);
			}
		}
			
		/**
		 * Asks every context even after one reports a cancel, so that with reset all flags are
		 * cleared.
		 */
		public boolean checkThreadCanceled(boolean reset) {
			boolean status = false;
			Iterator iter = contexts.iterator();
			while (iter.hasNext()) {
				AuthenticationContext ac = (AuthenticationContext)iter.next();
				status |= ac.checkThreadCanceled(reset);
			}
			return status;
		}
		
		public int getAskedCount() {
			int n=0;
			Iterator iter = contexts.iterator();
			while (iter.hasNext()) {
				AuthenticationContext ac = (AuthenticationContext)iter.next();
				n += ac.getAskedCount();
			}
			return n;			
		}
		
		/**
		 * Returns the contained authentication context of the given class.
		 * 
		 * @param clazz a subclass of AuthenticationContext
		 * @return the first contained context of exactly that class, or null
		 */
		public AuthenticationContext getAuthenticationContext(Class clazz) {
			Iterator itor = contexts.iterator();
			while (itor.hasNext()) {
				AuthenticationContext ac = (AuthenticationContext)itor.next();
				if (ac.getClass().equals(clazz)) {
					return ac;
				}
			}
			return null;
		}
		
	}
	
}
