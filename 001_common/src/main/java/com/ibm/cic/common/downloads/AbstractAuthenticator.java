package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.DownloadHandlerUtil;
import com.ibm.cic.common.core.internal.utils.RefCount;
import com.ibm.cic.common.logging.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Caches credentials retrieved from the credential store or prompted from the user,
 * for the hosts registered with this authenticator. A credential request waits while
 * credentials provided for an equal request have not yet been confirmed or rejected.
 */
public abstract class AbstractAuthenticator implements ICredentialValidator, CredentialStore.ICredentialStoreListener {

	private static final Logger log = DownloadHandlerUtil.traceProxySettings.getLog();
	
	/**
	 * Counts registrations per host so that a host added several times stays registered until it
	 * has been removed as often as it was added.
	 */
	static class HostsRefCounted {
		private HashMap /*<AbstractHostInfo, RefCount<AbstractHostInfo>>*/ hosts;
		
		HostsRefCounted() {
			hosts = new HashMap(10);
		}
		
		public synchronized void add(AbstractHostInfo host) {
			RefCount ref = (RefCount)hosts.get(host);
			if (ref != null) {
				// already have this one
				ref.incrRefCount();
			} else {
				// create first reference to the host
				hosts.put(host,  new RefCount(host));
			}
		}
		
		/**
		 * The view is unmodifiable but backed by the live key set, so callers iterating it must
		 * hold this object's lock, as getHostInfo and getCredentials do.
		 */
		public synchronized Collection /*AbstractHostInfo*/ getHosts() {
			return Collections.unmodifiableCollection(hosts.keySet());
		}

		/**
		 * Returns the counter even when it has just dropped to zero and the host was removed;
		 * returns null for a host that was never added.
		 */
		public synchronized RefCount remove(AbstractHostInfo host) {
			RefCount ref = (RefCount)hosts.get(host);
			if (ref != null) {
				ref.decrRefCount();
				if (ref.isZeroRefCount()) {
					// no other references to this host left
					hosts.remove(host);
				}
			}
			
			return ref;
		}
		
		public synchronized boolean hasHostInfo(AbstractHostInfo host) {
			RefCount ref = (RefCount)hosts.get(host);
			if (ref != null) {
				return true;
			}
			return false;
		}
		
	}

	private HostsRefCounted hostsRefs = new HostsRefCounted();
	

	
	/**
	 * Cache with credentials retrieved from store, not yet confirmed.
	 */
	private Map /*<CredentialRequested, CredentialInfo>*/ retrieved = Collections.synchronizedMap(new HashMap());

	/**
	 * Cache with credentials asked from the user, not yet confirmed.
	 */
	private Map /*<CredentialRequested, CredentialInfo>*/ asked = Collections.synchronizedMap(new HashMap());
	/**
	 * Number of times the user has been asked for credentials.
	 */
	private Integer askedCount = new Integer(0);
	
	
	/**
	 * Cache with the credentials last provided for a request. They are offered
	 * as the previous credentials when the user is prompted again.
	 */
	private Map /*<CredentialRequested, CredentialInfo>*/ usedBefore = Collections.synchronizedMap(new HashMap());

	/**
	 * Cache with credentials confirmed by a successful request; they are used
	 * for the next request without asking the store or the user.
	 */
	private Map /*<CredentialRequested, CredentialInfo>*/ useNext = Collections.synchronizedMap(new HashMap());

	/**
	 * Requests for which credentials were provided but no result has been reported yet.
	 * Other threads asking for equal requests wait until the result is reported.
	 * Keys and values are the same request record.
	 */
	private Map /*<CredentialRequested, CredentialRequested>*/ provided = Collections.synchronizedMap(new HashMap());
	/**
	 * Gets the credentialRequested record held for an equal request with provided credentials.
	 */
	private CredentialRequested getProvidedCredential(CredentialRequested credReq) {
		CredentialRequested cr = (CredentialRequested)provided.get(credReq);
		return cr;
	}
	
	/**
	 * Removes and returns the found reference to a credentialRequested record (as equal)
	 * 
	 * @param credReq
	 * @return null or the record removed from the map. The
	 * object may have a different identity than credReq, but it is equal.
	 */
	private CredentialRequested removeProvidedCredential(CredentialRequested credReq) {
		return (CredentialRequested)provided.remove(credReq);
	}

	/**
	 * A structure that can be serviced without locking used to determine which requests the current
	 * thread has already been provided with credentials for, per authenticator.
	 */
	private static ThreadLocal perThreadProvided = new ThreadLocal();
	
	/**
	 * Places an entry into the per-thread structure for an added request for a credential arranged into
	 * the global provided hashmap.
	 */
	private void addThreadProvidedCredential(CredentialRequested creq) {
		// get or create per-thread mapping that tells what credrequests are provided
		// for each authenticator 
		Map map = (Map)perThreadProvided.get();
		if (map == null) {
			// create in per-thread map
			map = new LinkedHashMap();
			perThreadProvided.set(map);
		}
		
		// get provided credential requests for current authenticator 
		Map requestedCredentials = (Map)map.get(this);
		if (requestedCredentials == null) {
			requestedCredentials = new LinkedHashMap();
			map.put(this, requestedCredentials);
		}
		
		// add current credential 
		requestedCredentials.put(creq, creq);
	}
	
	/**
	 * Removes an entry from the per-thread structure for a request for a credential arranged into
	 * the global provided hashmap.
	 */
	private CredentialRequested removeThreadProvidedCredentials(CredentialRequested creq) {
		// get existing per-thread mapping that tells what credrequests are provided
		// for each authenticator 
		Map map = (Map)perThreadProvided.get();
		if (map == null) {
			return null;
		}

		// get stored credential request for current authenticator 
		Map requestedCredentials = (Map)map.get(this);
		if (requestedCredentials == null) {
			return null;
		}
		
		// remove credential request for current authenticator 
		CredentialRequested requested = (CredentialRequested) requestedCredentials.remove(creq); 
			
		return requested;
	}

	/**
	 * Returns credentials that are already provided for a credentials request but are not yet
	 * confirmed to be success- or fail.
	 * 
	 * @param creq
	 * @return found credreq or null
	 */
	private CredentialRequested getThreadProvidedCredentials(CredentialRequested creq) {
		// get existing per-thread mapping that tells what credrequests are provided
		// for each authenticator 
		Map map = (Map)perThreadProvided.get();
		if (map == null) {
			return null;
		}
	
		// get stored credential request for current authenticator 
		Map requestedCredentials = (Map)map.get(this);
		if (requestedCredentials == null) {
			return null;
		}
		
		CredentialRequested cr = (CredentialRequested)requestedCredentials.get(creq);
		
		// don't remove
		
		return cr;	
	}

	/**
	 * Per-thread flag, set when the user canceled a credential prompt in the current thread.
	 */
	private static ThreadLocal perThreadCanceled = new ThreadLocal();
	
	/**
	 * Increments the asked count.
	 */
	private void incrAskedCount() {
		// The lock object is replaced inside the block, so two callers can hold different locks at
		// once and an increment may be lost.
		synchronized (askedCount) {
			askedCount = new Integer(askedCount.intValue() + 1);
		}
	}
	
	/**
	 * Returns the number of times a user is asked for a credential
	 * inside this handler.
	 */
	public int getAskedCount() {
		synchronized (askedCount) {
			return askedCount.intValue();
		}
	}
		
	/**
	 * @param requested not null
	 * @return the credentials used before for this request. Returns
	 * CredentialInfo.NONE if nothing to return.
	 */
	private CredentialInfo getUsedBefore(CredentialRequested requested) {
		CredentialInfo credInfo = (CredentialInfo)usedBefore.get(requested);
		credInfo = (credInfo != null ? credInfo : CredentialInfo.NONE);
		return credInfo;
	}
	
	/**
	 * Registers the authenticator as listener on the credential store.
	 */
	protected AbstractAuthenticator() {
		// Every instance stays registered with the shared store from construction on.
		CredentialStore.INSTANCE.addCredentialStoreListener(this);
	}
	
	
	/**
	 * @return the name used in trace output
	 */
	protected abstract String getTraceName();
	
	/**
	 * Registers a host info, counting references to it.
	 */
	public void addHostInfo(AbstractHostInfo hostInfo) {
		hostsRefs.add(hostInfo);
		log.debug("{0}: added hostInfoInfo {1}", getTraceName(), hostInfo);
	}
	

	/**
	 * Removes a reference to a hostInfo; the hostInfo is removed if there is no reference left.
	 */
	public void removeHostInfo(AbstractHostInfo hostInfo) {
		RefCount refCount = hostsRefs.remove(hostInfo);
		log.debug("{0}: hostsRefs.remove{1} returns {2}.", getTraceName(), hostInfo, refCount);
	}
		
	
	/**
	 * Caches whatever the store returns, including CredentialInfo.NONE, until the request's result
	 * is reported or the cache is cleared.
	 */
	private CredentialInfo retrieveCredentials(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialTarget ct) {
		CredentialInfo credInfo = CredentialStore.INSTANCE.retrieveCredentials(hostInfo, requested, ct);
		retrieved.put(requested, credInfo);
		return credInfo;
	}

	
	/**
	 * Outcome of a credential lookup: an OK status with credentials, or the cancel status with
	 * null credentials.
	 */
	public static class CredentialResult {
		IStatus status;
		CredentialInfo credInfo;
		
		public CredentialResult(IStatus status, CredentialInfo credInfo) {
			this.status = status;
			this.credInfo = credInfo;
		}
		
		public IStatus getStatus() {
			return status;
		}
		
		public CredentialInfo getCredentialInfo() {
			return credInfo;
		}
	}

	/**
	 * Called as a last resort to ask the user interface for credentials. If the user provides
	 * credentials, they are stored or removed from the store as the user chose, and remembered
	 * as "asked".
	 * 
	 * @param requested
	 * @param ct
	 * @return the result. Null if no prompter is registered or the prompter returns no status. 
	 */
	private CredentialResult askCredentials(CredentialRequested requested, CredentialTarget ct) {
		CredentialPrompter prompterHolder = CredentialPrompter.INSTANCE;
		ICredentialPrompter prompter = prompterHolder.getPrompter();
		if (prompter == null) {
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("{0}: no credential prompter registered", getTraceName());
			}
			return null;
		}
		
		// may be returned with cred
		CredentialInfo[] ret = new CredentialInfo[1];

		// the last used credentials, or CredentialInfo.NONE
		CredentialInfo credInfoPrevious = getUsedBefore(requested); 
		
		String connectMessage = prompterHolder.createConnectMessage(requested, credInfoPrevious); 
		IStatus status = prompter.askUserIdAndPassword(this, connectMessage, requested, credInfoPrevious, ret);
		// A null status is reported to callers exactly like a missing prompter.
		if (status == null) {
			return null;
		}

		if (status.isOK()) {
			CredentialInfo credInfo = ret[0];

			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("{0}: prompter to return credentials ''{1}'' for ''{2}''", new String []{getTraceName(), credInfo.toString(), ct.toString()});
				DownloadHandlerUtil.traceProxySettings.println(".. removing or updating stored credentials for same location");
			}
			// Keeps the store in step with the user's choice: persisted credentials replace the
			// stored ones, otherwise the stored entry is deleted so stale credentials are not
			// retrieved later.
			if (credInfo.isPersist()) {
				if (CredentialStore.INSTANCE.storeCredentials(requested, ct, credInfo)) {
					// remember as retrieved from the store
					retrieved.put(requested, credInfo);
				}
			} else {
				if (CredentialStore.INSTANCE.removeCredentials(requested, ct)) {
					// succeeded to remove
					retrieved.remove(requested);
				}
			}
			
			// remember as asked until the result of the request is known
			asked.put(requested, credInfo);
			incrAskedCount();
			return new CredentialResult(status, credInfo);
		} 
		
		// no credentials returned after that prompt
		DownloadHandlerUtil.traceProxySettings.println("{0}: prompter returns no credentials for ''{1}'' (cancel)", getTraceName(), ct.toString());
		return new CredentialResult(Status.CANCEL_STATUS, null);		
	}	

	
	/**
	 * For a given credentialRequest, returns the associated (matched) host info, if found
	 */
	public AbstractHostInfo getHostInfo(CredentialRequested requested) {
		AbstractHostInfo hostInfo = null;
		// Locks the counter so the backing key set does not change while it is iterated.
		synchronized (hostsRefs) {
			// match old hostInfo if available
			Iterator iter = hostsRefs.getHosts().iterator();
			while (iter.hasNext()) {
				AbstractHostInfo hi = (AbstractHostInfo)iter.next();
				if (hi.getHost().equals(requested.getHost()) && hi.getPort() == requested.getPort()) {
					hostInfo = hi;
					break;
				}
			}
			
			if (hostInfo == null) {
				// if not, try looser host only match
				iter = hostsRefs.getHosts().iterator();
				while (iter.hasNext()) {
					AbstractHostInfo hi = (AbstractHostInfo)iter.next();
					if (hi.getHost().equals(requested.getHost())) {
						hostInfo = hi;
						break;
					}
				}
			}
		}
		return hostInfo;
	}
	
	/**
	 * Gets credentials for a request to a registered host.
	 * 
	 * @param requested with server and all the necessary.
	 * @return null if no matching host is registered or no credentials were found
	 */
	public CredentialResult getCredentials(CredentialRequested requested, boolean allowUserPrompt) {
		AbstractHostInfo hostInfo = null;
		synchronized (hostsRefs) {
			// match old hostInfo if available
			Iterator iter = hostsRefs.getHosts().iterator();
			while (iter.hasNext()) {
				AbstractHostInfo hi = (AbstractHostInfo)iter.next();
				if (hi.getHost().equals(requested.getHost()) && hi.getPort() == requested.getPort()) {
					hostInfo = hi;
					requested.setProxy(hi instanceof ProxyInfo);
					break;
				}
			}
			
			if (hostInfo == null) {
				// if not, try looser host only match
				iter = hostsRefs.getHosts().iterator();
				while (iter.hasNext()) {
					AbstractHostInfo hi = (AbstractHostInfo)iter.next();
					if (hi.getHost().equals(requested.getHost())) {
						hostInfo = hi;
						requested.setProxy(hi instanceof ProxyInfo);
						break;
					}
				}
			}
		}
		if (hostInfo != null) {
			CredentialTarget target = CredentialTarget.makeFromRequest(requested);
			return getCredentials(hostInfo, requested, target, allowUserPrompt);
		}
		
		return null;
	}


	/**
	 * Blocks while an equal request has provided credentials whose result is not yet reported;
	 * returns at once if there is none. An interrupt is swallowed and the wait goes on.
	 */
	private void waitForAuthenticationResponse(AbstractHostInfo hostInfo, CredentialRequested credReq) {
		synchronized(provided) {
			CredentialRequested requested = getProvidedCredential(credReq);
			while (requested != null) {
				// someone else waits for credentials. Wait until he tells the result.
				try {
					log.debug("waiting for {0}", requested);
					provided.wait();
				} catch (InterruptedException ie) {
					// begin again
				}

				// check again whether credentials are still provided for an equal request
				requested = getProvidedCredential(credReq);
				log.debug("done waiting. provided is now {0}", requested);
			}
		}
	}

	
	private Object proxyLock = new Object();
	private Object nonProxyLock = new Object();

	/**
	 * Returns the corresponding object to sync on, depending on the nature of the server.
	 */
	private Object getTypeLock(boolean proxy) {
		return (proxy ? proxyLock : nonProxyLock );
	}
	
	/**
	 * Returns the corresponding object to sync on, depending on the nature of the server.
	 */
	private Object getTypeLock(CredentialRequested requested) {
		// Requires setProxy to have been called first; an unset flag gives a NullPointerException
		// on unboxing.
		return getTypeLock( requested.isProxy().booleanValue() );
	}

	/**
	 * Services a single request: waits until no credentials are outstanding for an equal
	 * request, then gets or asks for credentials and records them as provided.
	 */
	private CredentialResult getCredentials(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialTarget target, boolean allowUserPrompt) {
		// same thread gets credentials twice. We must assume 401 and reset what we had entered
		// before.
		CredentialRequested threadProvided = getThreadProvidedCredentials(requested);
		if (threadProvided != null) {
			log.debug("{0}: Clearing credentials as same thread asks again for {1}", getTraceName(), requested);
			// Must run before the wait below, otherwise this thread would wait on its own provided
			// entry and never wake.
			setNotAuthorized(requested);
		}
		
		Object lock = getTypeLock(requested);
		for (;;)
		{
			// Waits before taking the type lock: the thread that was provided credentials for an
			// equal request may need that lock for another request before it reports the result.
			waitForAuthenticationResponse(hostInfo, requested);
			synchronized (lock)
			{
				// An equal request provided in the meantime is waited for again.
				if (getProvidedCredential(requested) != null) {
					continue;
				}
				
				CredentialResult askResult = getOrAskCredentials(hostInfo, requested, target, allowUserPrompt);
				// A null result, meaning no credentials and no prompt, is not recorded as provided, so
				// equal requests from other threads do not wait on it.
				if (askResult != null) {
					if (askResult.getStatus().isOK()) {
						CredentialInfo credInfo = askResult.getCredentialInfo();				
						assert credInfo.isSomething();
		
						// other threads with an equal request wait until the result is reported
						provided.put(requested, requested);
		
						// remember that this thread was provided with these credentials
						addThreadProvidedCredential(requested);
		
						usedBefore.put(requested, credInfo);
					} else {
						assert askResult.getStatus().matches(IStatus.CANCEL);
						// A cancel is also recorded as provided so equal requests wait until the
						// cancel is reported, rather than prompting the user again right away.
						provided.put(requested, requested);
						addThreadProvidedCredential(requested);
						// remember the cancel for the current thread
						perThreadCanceled.set(Boolean.TRUE);
					}
				}
				return askResult;
			}
		}
	}

	/**
	 * Under protection of getCredentials(), decides on confirmed ("useNext") or "Retrieved" credentials
	 * or makes a prompt.
	 */
	private CredentialResult getOrAskCredentials(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialTarget target, boolean allowUserPrompt) {
		CredentialInfo credInfo = (CredentialInfo)useNext.get(requested);
		if (credInfo != null) {
			// reuse confirmed credentials
			log.debug("{0}: reply confirmed credential {1} for {2}", getTraceName(), credInfo, requested);
			return new CredentialResult(Status.OK_STATUS, credInfo);
		}
			
		// to use the stored user and password
		credInfo = retrieveCredentials(hostInfo, requested, target);
		// Reference comparison: only the shared NONE value counts as nothing found.
		if (credInfo != CredentialInfo.NONE) {
			log.debug("{0}: reply with persisted credentials {1} for {2}", getTraceName(), credInfo, requested );
			return new CredentialResult(Status.OK_STATUS, credInfo);
		}
		log.debug("{0}: no persisted credentials stored for {1}", getTraceName(), requested);

		if (!allowUserPrompt) {
			return null;
		}
		
		// prompt for credentials
		CredentialResult askResult = askCredentials(requested, target);
		return askResult;
	}
	

	/**
	 * Default implementation accepts any credentials.
	 */
	public IStatus validate(CredentialInfo credentialInfo) {
		return Status.OK_STATUS;
	}
	
	/**
	 * Reports the result of a request to the given host. Releases the credentials the current
	 * thread was provided for that host and wakes up threads waiting for them.
	 */
	public void setResult(AbstractHostInfo hostInfo, RequestStatus state) {
		// Locks the synchronized map itself, as its iteration requires.
		synchronized (provided)
		{
			Set providedRequests = provided.entrySet();
			if (providedRequests == null) {
				providedRequests = Collections.EMPTY_SET;
			}
			// TODO better keep a host-indexed map of provided, or can be indexed by proxyInfo and
			// HostInfo at the same time, if we know.
			if (providedRequests.isEmpty()) {
				return;
			}
			
			Iterator iter = providedRequests.iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				CredentialRequested requested = (CredentialRequested)entry.getValue();
				// A proxy request matches only a ProxyInfo with the same host and port, and a
				// direct request only a non-proxy host; the port must match here even where
				// getCredentials accepted a host-only match.
				if (requested.isProxy()) {
					if ( !(hostInfo instanceof ProxyInfo)) {
						continue;
					}
					ProxyInfo proxyInfo = (ProxyInfo)hostInfo;
					if (proxyInfo.getHost().equals(requested.getHost()) && proxyInfo.getPort() == requested.getPort()) {
						// now we can remove and set the result
					} else {
						continue;
					}
				} else {
					if (hostInfo instanceof ProxyInfo) {
						continue;
					}
					// Assumes every non-proxy host info is a HostInfo; any other subclass causes a
					// ClassCastException here.
					HostInfo plainHostInfo = (HostInfo)hostInfo;
					if (plainHostInfo.getHost().equals(requested.getHost()) && plainHostInfo.getPort() == requested.getPort()) {
						// now we can remove and set the result
					} else {
						continue;
					}
				}
			
				CredentialRequested threadProvided = removeThreadProvidedCredentials(requested);
				if (threadProvided != null) {
					// remove and publish the result
					iter.remove();
					log.debug("{0}: Removing provided credentials {1}", getTraceName(), requested);
					setResult(hostInfo, requested, state);
					provided.notifyAll();
					// only the first matching request of the current thread is handled
					break;
				}
			}
		}
	}
		
	/**
	 * Applies a reported result and always wakes the threads waiting on this request record,
	 * whatever the state.
	 */
	private void setResult(AbstractHostInfo hostInfo, CredentialRequested requested, RequestStatus state) {
		assert requested != null;
		synchronized(requested) {
			if (state.equals(RequestStatus.UNAUTHORIZED)) {
				// credentials are wrong.

				setNotAuthorizedInternal(requested);
			} else if (state.equals(RequestStatus.SUCCEEDED)) {
				// credentials work; keep the asked or retrieved ones for reuse
				
				log.debug("{0}: Remembering result of credentials for request {1}", getTraceName(), requested);
				CredentialInfo credInfoAsked = (CredentialInfo)asked.remove(requested);
				log.debug("... asked.remove({0}) returns ''{1}''.", requested, credInfoAsked);
				if (credInfoAsked == null) {																
					credInfoAsked = CredentialInfo.NONE;
				}
				CredentialInfo credInfoRetrieved = (CredentialInfo)retrieved.remove(requested);
				log.debug("... retrieved.remove({0}) returns ''{1}''.", requested, credInfoRetrieved);
				if (credInfoRetrieved == null) {
					credInfoRetrieved = CredentialInfo.NONE;
				}
				// Credentials entered by the user take precedence over the ones retrieved from the
				// store when both exist.
				CredentialInfo credInfoAskedOrRetrieved = (credInfoAsked.isSomething() ? credInfoAsked : credInfoRetrieved);
				setCredentialSucceeded(hostInfo, requested, credInfoAskedOrRetrieved);
			} else if (state.equals(RequestStatus.ASK_CREDENTIAL_CANCELED)) {
				removeUnconfirmedRequests(requested);
				// clear the cancel flag of the current thread
				resetCanceled(hostInfo);
			} else if (state.equals(RequestStatus.EXCEPTION)) {
				removeUnconfirmedRequests(requested);
				log.debug("{0}: exception after credential request for {1}. Existing stored credentials will be used continue ", new Object[] {getTraceName(), hostInfo} );
			}
			requested.notifyAll();
		}		
	}
	
	/**
	 * Does nothing unless the current thread was provided credentials for an equal request.
	 */
	public void setNotAuthorized(CredentialRequested requested) {
		// only credentials provided to the current thread are revoked
		CredentialRequested threadProvided = removeThreadProvidedCredentials(requested);
		if (threadProvided == null) {
			// nothing added by current thread
			return;
		}
		// Same lock as setResult, so the provided entry is not removed while setResult iterates
		// the map.
		synchronized (provided) {
			CredentialRequested credReq = removeProvidedCredential(requested);
			if (credReq != null) {
				setNotAuthorizedInternal(credReq);
			}
			provided.notifyAll();
		}
	}
	
	private void setNotAuthorizedInternal(CredentialRequested requested) {
		assert requested != null;
		synchronized (requested) 
		{
			log.debug("{0}: Revoking credentials cached/stored for request {1}", getTraceName(), requested);
			removeUnconfirmedRequests(requested);
			revokeCredential(requested);
			requested.notifyAll();
		}
	}
	
	private void removeUnconfirmedRequests(CredentialRequested requested) {
		synchronized (requested) 
		{
			CredentialInfo credInfoAsked = (CredentialInfo)asked.remove(requested);
			log.debug("... asked.remove({0}) returns ''{1}''.", requested, credInfoAsked );
			CredentialInfo credInfoRetrieved = (CredentialInfo)retrieved.remove(requested);
			log.debug("... retrieved.remove({0}) returns ''{1}''.", requested, credInfoRetrieved);
		}
	}
		
	/**
	 * Removes the credentials from the confirmed cache and deletes them from the persistent store.
	 */
	private void revokeCredential(CredentialRequested requested) {
		log.debug("{0}: unauthorized indicated for credentials of {1}. removing from confirmed cache and store", new Object[] {getTraceName(), requested} );
		Object previousCredInfo = useNext.remove(requested);
		log.debug("{0}: useNext.remove({1}) returns {2}.", new Object[] {getTraceName(), requested, previousCredInfo} );
		CredentialTarget credTarget = CredentialTarget.makeFromRequest(requested);
		boolean deleted = CredentialStore.INSTANCE.removeCredentials(requested, credTarget);
		log.debug("{0}: deleted persisted .removeCredentials({1}) returns {2}", new Object[] {getTraceName(), credTarget, new Boolean(deleted) } );
	}
		
	private void setCredentialSucceeded (AbstractHostInfo hostInfo, CredentialRequested requested, CredentialInfo credInfoAskedOrRetrieved) {
		if (!credInfoAskedOrRetrieved.isSomething()) {
			log.debug("{0}: no unconfirmed credentials known for {1}", getTraceName(), hostInfo);
		} else {
			useNext.put(requested, credInfoAskedOrRetrieved);
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				log.debug("{0}: success indicated for credentials of {1}\n   will reuse {2}", new Object[] {getTraceName(), requested, credInfoAskedOrRetrieved} );
			}
				
		}
	}
	
	/**
	 * The cancel flag is per thread, shared by all authenticators, and stays set until reset.
	 */
	public boolean checkThreadCanceled(AbstractHostInfo hostInfo, boolean reset) {
		Boolean b = (Boolean) perThreadCanceled.get();
		boolean canceled = b != null ? b.booleanValue() : false;  
		if (reset) {
			resetCanceled(hostInfo);
		} 
		return canceled;
	}
	
	private void resetCanceled(AbstractHostInfo hostInfo) {
		log.debug("{0}: reset cancel flag for {1}", getTraceName(), hostInfo );
		perThreadCanceled.set(null);
	}
		
	/**
	 * Called to clear all "retrieved", "asked", "usedBefore" and "useNext" credentials cached inside the authenticator.
	 */
	public void clearCachedCredentials() {
		retrieved.clear();
		asked.clear();
		usedBefore.clear();
		useNext.clear();
	}

	/**
	 * @return true if any credential is saved
	 */
	 public boolean isAnyCredentialSaved() {
		// useNext is checked twice and retrieved and usedBefore are not checked, so only confirmed
		// or asked credentials make this true.
		if (useNext.isEmpty() && asked.isEmpty() && useNext.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
}
