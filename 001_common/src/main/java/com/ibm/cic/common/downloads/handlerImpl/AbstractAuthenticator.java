package com.ibm.cic.common.downloads.handlerImpl;

import com.ibm.cic.common.core.internal.downloads.DownloadHandlerUtil;
import com.ibm.cic.common.core.internal.utils.RefCount;
import com.ibm.cic.common.downloads.AbstractHostInfo;
import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialPrompter;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.CredentialStore;
import com.ibm.cic.common.downloads.CredentialTarget;
import com.ibm.cic.common.downloads.HostInfo;
import com.ibm.cic.common.downloads.ICredentialPrompter;
import com.ibm.cic.common.downloads.ICredentialValidator;
import com.ibm.cic.common.downloads.ProxyInfo;
import com.ibm.cic.common.downloads.RequestStatus;
import com.ibm.cic.common.logging.ExceptionUtil;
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
 * 
 * Implementation of authentication negotiation for downloads that fetch files.
 * 
 * This class obtains credentials from a {@link CredentialStore} and may ask for
 * credentials with an {@link ICredentialPrompter}.
 *
 */
abstract public class AbstractAuthenticator implements ICredentialValidator, CredentialStore.ICredentialStoreListener
{


	private final static Logger log = DownloadHandlerUtil.traceProxySettings.getLog(); 
	
	/**
	 * Maintain a map of hostInfo and number of uses.
	 *
	 */
	static class HostsRefCounted {
		/*
		 * maps each hostInfo to the number of references/users for it
		 */
		private final HashMap hosts;
		public HostsRefCounted() {
			hosts = new HashMap(10);
		}
		/**
		 * The first add creates a RefCount for the host. Each later add of an equal host only
		 * increments it, so one entry exists per equal host.
		 */
		synchronized public void add(AbstractHostInfo host)
		{
			RefCount refCount = (RefCount) hosts.get(host);
			if (refCount != null)
			{
				refCount.incrRefCount();
			}
			else
			{
				refCount = new RefCount(host);
				hosts.put(host,refCount);
			}
		}
		synchronized public Collection getHosts()
		{
			// This is a read-only view of the live key set and not a copy. Callers must hold the
			// hostsRefs monitor while they iterate it.
			return Collections.unmodifiableCollection(hosts.keySet()); 
		}
		/**
		 * Returns null for a host that was never added. The entry is dropped once its count
		 * reaches zero, after which the host no longer matches requests.
		 */
		synchronized public RefCount remove(AbstractHostInfo host)
		{
			RefCount refCount = (RefCount) hosts.get(host);
			if (refCount != null)
			{
				refCount.decrRefCount();
				if (refCount.isZeroRefCount()) {
					hosts.remove(host);
				}
				return refCount;
			}
			return null;
		}
		synchronized public boolean hasHostInfo(AbstractHostInfo host)
		{
			RefCount refCount = (RefCount) hosts.get(host);
			if (refCount != null) {
				return true;
			}
			return false;
		}
	}
	private final HostsRefCounted hostsRefs = new HostsRefCounted();
	/*
	 * Credentials retrieved from the store (or stored after prompting) for each
	 * CredentialRequested, not yet confirmed to work.
	 * 
	 * remove(request) is called after receiving a result for a request.
	 * 
	 * In contrast, the usedBefore map is used to indicate to the user which
	 * credential are being offered, and it is maintained even after confirmation.
	 */
	private final Map retrieved = Collections.synchronizedMap(new HashMap());
	/**
	 * The credentials that were asked of the user in prompt with a particular CredentialRequest info.
	 * The credentials are not confirmed yet to work.
	 */
	private final Map asked = Collections.synchronizedMap(new HashMap());
	private int askedCount = 0;
	private final Object askedCountLock = new Object();

	/**
	 * The credentials last provided for each request, offered as previous value when prompting.
	 */
	private final Map usedBefore = Collections.synchronizedMap(new HashMap());
	/**
	 * The credentials confirmed for each request and to be sent again for any
	 * request in the future.
	 */
	private final Map useNext = Collections.synchronizedMap(new HashMap());
	
	/*
	 * Maps CredentialRequest to itself for provided CredentialRequest.
	 * 
	 * - used to make threads wait for the result of a request for which a credential was provided. 
	 * 
	 * - the Map wrapper is threadsafe, providing for get, remove, put.
	 */
	private final Map provided = Collections.synchronizedMap(new HashMap());

	private CredentialRequested getProvidedCredential(CredentialRequested credReq)
	{
		CredentialRequested cr = (CredentialRequested) provided.get(credReq);
		return cr;
	}
	private CredentialRequested removeProvidedCredential(CredentialRequested credReq)
	{
		return (CredentialRequested) provided.remove(credReq);
	}
	/*
	 * Per thread, maps each authenticator to the CredentialRequested instances
	 * for which this thread was provided credentials.
	 * 
	 *   - to detect if the same thread is about to request credentials for the same location (detect start of retry of same request)
	 *   - to let only the thread that was provided a credential report its result
	 */
	private static ThreadLocal perThreadProvided = new ThreadLocal();

	private void addThreadProvidedCredential(CredentialRequested creq)
	{
		Map map = (Map) perThreadProvided.get();
		if (map == null) {
			// LinkedHashMap keeps entries in insertion order.
			map = new LinkedHashMap();
			perThreadProvided.set(map);
		}
		Map requestedCredentials = (Map) map.get(this);
		if (requestedCredentials == null) {
			requestedCredentials = new LinkedHashMap();
			map.put(this,requestedCredentials);
		}
		requestedCredentials.put(creq,creq);
	}
	private CredentialRequested removeThreadProvidedCredentials(CredentialRequested creq)
	{
		Map map = (Map) perThreadProvided.get();
		if (map == null) {
			return null;
		}
		Map requestedCredentials = (Map) map.get(this);
		if (requestedCredentials == null) {
			return null;
		}
		return (CredentialRequested) requestedCredentials.remove(creq);
	}
	private CredentialRequested getThreadProvidedCredentials(CredentialRequested creq)
	{
		Map map = (Map) perThreadProvided.get();
		if (map == null) {
			return null;
		}
		Map requestedCredentials = (Map) map.get(this);
		if (requestedCredentials == null) {
			return null;
		}
		return (CredentialRequested) requestedCredentials.get(creq);
	}
	/** per-thread flag set when the user canceled the credential prompt */
	private static ThreadLocal perThreadCanceled = new ThreadLocal();
	
	/** Here we are just counting interactions */
	private void incrAskedCount()
	{
		synchronized ( askedCountLock) {
			++askedCount;
		}
	}
	public int getAskedCount()
	{
		synchronized ( askedCountLock ) {
			return askedCount;
		}
	}

	private CredentialInfo getUsedBefore(CredentialRequested requested)
	{
		CredentialInfo credInfo = (CredentialInfo) usedBefore.get(requested);
		// return NONE if no credentials found
		credInfo = (credInfo != null) ? credInfo : CredentialInfo.NONE;
		return credInfo;
	}

	protected AbstractAuthenticator()
	{
		// Registers this instance with the shared store as a listener. The store is expected to
		// call clearCachedCredentials when it clears its contents.
		CredentialStore.INSTANCE.addCredentialStoreListener(this);
	}
	abstract protected String getTraceName();

	
	/**
	 * Add a new host to the list to be matched against request
	 */
	public void addHostInfo(AbstractHostInfo hostInfo)
	{
		hostsRefs.add(hostInfo);
		log.debug("{0}: added hostInfoInfo {1}",getTraceName(),hostInfo); 
		
	}
	/**
	 * Release one reference to a host in the list to be matched against request
	 */
	public void removeHostInfo(AbstractHostInfo hostInfo)
	{
		RefCount refCount = hostsRefs.remove(hostInfo);
		log.debug("{0}: hostsRefs.remove{1} returns {2}.",getTraceName(),hostInfo,refCount); 
	}


	/**
	 * Retrieve credentials from the credential store and remember them as unconfirmed.
	 */
	private CredentialInfo retrieveCredentials(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialTarget ct)
	{
		CredentialInfo credInfo = CredentialStore.INSTANCE.retrieveCredentials(hostInfo, requested, ct);
		/*
		 * any credential provided by store must be usable next time around, so must be registered as previous credential 
		 */
		retrieved.put(requested,credInfo); // may be NONE
		return credInfo;
	}
	
	/**
	 * return from  method askCredentials.  No credentials result as disabled if <code>null</code> returned.
	 * 
	 *
	 */
	public static class CredentialResult
	{
		IStatus status;
		CredentialInfo credInfo;
		public CredentialResult(IStatus status, CredentialInfo credInfo)
		{
			this.status = status;
			this.credInfo = credInfo;
		}

		public IStatus getStatus()
		{
			return status;
		}

		public CredentialInfo getCredentialInfo()
		{
			return credInfo;
		}
	}
	private CredentialResult askCredentials(CredentialRequested requested, CredentialTarget ct)
	{
		CredentialPrompter prompterHolder = CredentialPrompter.INSTANCE;
		ICredentialPrompter prompter = prompterHolder.getPrompter();
		// With no prompter registered, null is returned, which callers treat the same as having no
		// credentials.
		if (prompter == null) {
			if (DownloadHandlerUtil.traceProxySettings.enabled) 
				DownloadHandlerUtil.traceProxySettings.println("{0}: no credential prompter registered",getTraceName());
			return null;
		}
		CredentialInfo[] ret = new CredentialInfo[1];
		CredentialInfo credInfoPrevious = getUsedBefore(requested);
		String connectMessage = prompterHolder.createConnectMessage(requested,credInfoPrevious);
		// ret is a one-element holder that the prompter fills in. It is read only when the
		// returned status is OK.
		IStatus status = prompter.askUserIdAndPassword(this, connectMessage, requested, credInfoPrevious, ret);
		if (status == null)
		{
			// no credentials obtained
			return null;
		}

		if (status.isOK()) {
			CredentialInfo credInfo = ret[0];
			if (DownloadHandlerUtil.traceProxySettings.enabled) {
				DownloadHandlerUtil.traceProxySettings.println("{0}: prompter to return credentials ''{1}'' for ''{2}''",new String[] {getTraceName(),credInfo.toString(),ct.toString()});
				DownloadHandlerUtil.traceProxySettings.println(".. removing or updating stored credentials for same location");
			}
			
			// A persisted credential must be stored before it is used. If storing fails, null is
			// returned and the credential is dropped. A non-persisted credential removes any
			// stored value for the same target, so the old one is not retrieved again.
			if (credInfo.isPersist())
			{
				if (!CredentialStore.INSTANCE.storeCredentials(requested, ct, credInfo))
				{
					// storage failed, skip this credential
					return null;
				}
				// any credential provided by store must be usable next time around, so must be registered as previous credential
				retrieved.put(requested, credInfo);
			} else if (CredentialStore.INSTANCE.removeCredentials(requested, ct))
			{
				// credential is not persisted, so no longer using any previously stored credential
				retrieved.remove(requested);
			} 
			asked.put(requested,credInfo); // may be NONE
			incrAskedCount();
			return new CredentialResult(status,credInfo);
		}
		// Any status other than OK, apart from null, is reported as a cancel with no credential.
		DownloadHandlerUtil.traceProxySettings.println("{0}: prompter returns no credentials for ''{1}'' (cancel)",getTraceName(),ct.toString());
		return new CredentialResult(Status.CANCEL_STATUS,null);
	}
	public AbstractHostInfo getHostInfo(CredentialRequested requested)
	{
		AbstractHostInfo hostInfo = null; 
		// Locks hostsRefs itself, the same monitor its synchronized methods use, so the host set
		// cannot change while it is being iterated.
		synchronized (hostsRefs)
		{
			Iterator iter = hostsRefs.getHosts().iterator();
			while (iter.hasNext()) 
			{
				AbstractHostInfo hi = (AbstractHostInfo) iter.next();
				if (hi.getHost().equals(requested.getHost()) &&
					hi.getPort() == requested.getPort()) 
				{ // TODO : AUTH : consider applicable_range
					hostInfo = hi;
					break;
				}
			}
			if (hostInfo == null) {
				iter = hostsRefs.getHosts().iterator();
				while (iter.hasNext()) 
				{
					AbstractHostInfo hi = (AbstractHostInfo) iter.next();
					if (hi.getHost().equals(requested.getHost())) 
					{
						// TODO : AUTH : consider applicable_range
						hostInfo = hi;
						break;
					}
				}
			}
		}
		return hostInfo;
	}

	
	/**
	 * Return credentials for a host/port if authorized, or <code>null</code> if absent or disabled.
	 */
	public CredentialResult getCredentials(CredentialRequested requested, boolean allowUserPrompt)
	{
		AbstractHostInfo hostInfo = null;
		synchronized (hostsRefs)
		{
			// exact host/port match first
			Iterator iter = hostsRefs.getHosts().iterator();
			while (iter.hasNext()) 
			{
				AbstractHostInfo hi = (AbstractHostInfo) iter.next();
				if (hi.getHost().equals(requested.getHost()) &&
					hi.getPort() == requested.getPort()) 
				{ // TODO : AUTH : consider applicable_range
					hostInfo = hi;
					// Whether the matched host is a proxy decides the request's proxy flag. That
					// flag selects the type lock and how setResult matches the request.
					requested.setProxy(hi instanceof ProxyInfo);
					break;
				}
			}
			// secondly: host match with any port
			if (hostInfo == null) {
				iter = hostsRefs.getHosts().iterator();
				while (iter.hasNext()) 
				{
					AbstractHostInfo hi = (AbstractHostInfo) iter.next();
					if (hi.getHost().equals(requested.getHost())) 
					{
						// TODO : AUTH : consider applicable_range
						hostInfo = hi;
						requested.setProxy(hi instanceof ProxyInfo);
						break;
					}
				}
			}
		}
		if (hostInfo != null)
		{
			CredentialTarget ct = CredentialTarget.makeFromRequest(requested);
			return getCredentials(hostInfo, requested, ct, allowUserPrompt);
		}
		
		// null is returned when no registered host matches the request's host.
		return null;
	}

	/**
	 * Wait until the result of a request already provided with credentials is known.
	 */
	private void waitForAuthenticationResponse(AbstractHostInfo hostInfo, CredentialRequested credReq)
	{
		CredentialRequested requested = getProvidedCredential(credReq);
		if (requested == null) 
		{ 
			return;
		}
		// The done flag is cleared before waiting, so this thread blocks until the thread that was
		// given the credential reports a result for it. It is cleared under the provided monitor,
		// which the reporter holds while it removes the entry and sets the flag, and only while
		// the entry is still provided.
		synchronized (provided)
		{
			if (getProvidedCredential(credReq) != requested)
			{
				return;
			}
			requested.setRequestDone(false);
		}
		// Hold the request's monitor while checking the done flag, so a notifyAll from setResult
		// or setNotAuthorizedInternal cannot slip in between the check and the wait. The loop also
		// absorbs spurious wakeups and interrupts, which are logged and then ignored.
		synchronized (requested) 
		{
			while (!requested.isRequestDone())
			{
				try
				{
					log.debug("waiting for {0}",requested);
					requested.wait();
				} catch (InterruptedException e)
				{
					ExceptionUtil.debugLogInterruptedException(e);
				}
			}
			requested = getProvidedCredential(credReq);
			log.debug("done waiting. provided is now {0}",requested);
		}
	}

	
	/*
	 * Separate locks for proxy and non-proxy credential requests.
	 */
	private final Object proxyLock = new Object();
	private final Object nonProxyLock = new Object();
	private Object getTypeLock(boolean proxy) {
		return (proxy?proxyLock:nonProxyLock);
	}
	private Object getTypeLock(CredentialRequested requested) {
		return getTypeLock(requested.isProxy().booleanValue()); 
	}
	private CredentialResult getCredentials(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialTarget ct, boolean allowUserPrompt)
	{
		/*
		 * Detect retry in same thread.
		 * Inform other similar requests already awaiting credentials.
		 */
		CredentialRequested threadProvided = getThreadProvidedCredentials( requested );
		// This thread was already given credentials for an equal request and is asking again.
		// Treat that as a retry after failure: revoke those credentials and wake any waiters
		// before asking once more.
		if (threadProvided != null) 
		{
			log.debug("{0}: Clearing credentials as same thread asks again for {1}",getTraceName(),requested);
			setNotAuthorized(requested);
		}
		CredentialResult r;
		Object lock = getTypeLock(requested);
		for (;;)
		{
			// Wait before taking the proxy or non-proxy type lock: the thread that was provided
			// credentials for an equal request may need that lock for another request before it
			// reports the result.
			waitForAuthenticationResponse(hostInfo, requested);
			synchronized (lock)
			{
				// Only one thread per type is getting or prompting for credentials at a time. Later
				// threads then see useNext or the store filled by the first thread instead of
				// prompting again. An equal request provided in the meantime is waited for again.
				if (getProvidedCredential(requested) != null)
				{
					continue;
				}
				r = getOrAskCredentials(hostInfo,requested,ct,allowUserPrompt);
				if (r != null)
				{
					if (r.getStatus().isOK())
					{
						CredentialInfo credInfo = r.getCredentialInfo();
						assert credInfo.isSomething();
						/*
						 * Remember the provided request, so other threads wait for its result
						 */  
						provided.put(requested, requested);
						addThreadProvidedCredential( requested );
						usedBefore.put(requested,credInfo);			
					} else
					{
						/*
						 * Prompt canceled: remember the provided request and flag this thread as canceled.
						 */
						assert r.getStatus().matches(IStatus.CANCEL); 
						// A canceled prompt is registered like a success, so the result report can
						// reach this request. The per-thread cancel flag lets the caller find out
						// through checkThreadCanceled.
						provided.put(requested, requested);
						addThreadProvidedCredential( requested);
						perThreadCanceled.set( Boolean.TRUE );
					}
				}
			}
			break;
		}
		return r;
	}
	/**
	 * Return credentials obtained previously for same or similar request.  Else prompt
	 * user for credentials if allowed.
	 */
	private CredentialResult getOrAskCredentials(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialTarget ct,  
			boolean allowUserPrompt)
	{
		// Order of lookup: credentials already confirmed by a successful request, then the store,
		// then the user prompt, which happens only when allowUserPrompt is set.
		CredentialInfo credInfo = (CredentialInfo) useNext.get(requested);
		if (credInfo != null )
		{
			log.debug("{0}: reply confirmed credential {1} for {2}",getTraceName(),credInfo,requested);
			return new CredentialResult(Status.OK_STATUS,credInfo);
		}
		credInfo = retrieveCredentials(hostInfo, requested, ct);
		// Store lookups are recorded in retrieved even when the result is NONE, and a success
		// later promotes a non-NONE value to useNext.
		if (credInfo != CredentialInfo.NONE)
		{
			log.debug("{0}: reply with persisted credentials {1} for {2}",getTraceName(),credInfo,requested);
			return new CredentialResult(Status.OK_STATUS,credInfo);
		}
		log.debug("{0}: no persisted credentials stored for {1}",getTraceName(),requested);

		if (!allowUserPrompt)
		{
			return null;
		}

		CredentialResult askResult = askCredentials(requested,ct);
		return askResult;
	}

	/**
	 * This may be overriden with a perfect check where transport handler knows protocol.
	 */
	@Override
	public IStatus validate(CredentialInfo credentialInfo)
	{
		// Every credential is accepted by default.
		return Status.OK_STATUS;
	}

	/**
	 * Report the result of a request to a host for which this thread was provided credentials.
	 */
	public void setResult(AbstractHostInfo ahostInfo, RequestStatus state)
	{
		synchronized (provided) // protecting provided only.
		{
			Set providedRequests = provided.entrySet();
			// The synchronized map's entrySet must be iterated while holding the map's monitor.
			// iter.remove then writes through to provided.
			if (providedRequests == null) { 
				providedRequests = Collections.EMPTY_SET; 
			}
			if (providedRequests.isEmpty()) {
				return;
			}
			Iterator iter = providedRequests.iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				CredentialRequested requested = (CredentialRequested) entry.getValue();
				// Proxy requests match only a ProxyInfo with the same host and port, and non-proxy
				// requests match only a non-proxy host, so a proxy result never settles a server
				// request or the reverse.
				if (requested.isProxy()) {
					if (!(ahostInfo instanceof ProxyInfo)) 
					{
						continue;
					}
					ProxyInfo proxyInfo = (ProxyInfo) ahostInfo;
					if ( !proxyInfo.getHost().equals(requested.getHost()) ||
						  proxyInfo.getPort() != requested.getPort() ) 
					{
						continue;
					}
				} else {
					if (ahostInfo instanceof ProxyInfo) 
					{
						continue;
					}
					HostInfo hostInfo = (HostInfo) ahostInfo; // not a proxy!!!
					if ( !hostInfo.getHost().equals(requested.getHost()) ||
						  hostInfo.getPort() != requested.getPort() ) 
					{
						continue;
					}
				}
				/*
				 * Matching instance found. Only the thread that was provided the credential reports the result.
				 */
				CredentialRequested threadProvided = removeThreadProvidedCredentials( requested );
				if (threadProvided != null) { 
					iter.remove();
					log.debug("{0}: Removing provided credentials {1}",getTraceName(),requested);
					setResult(ahostInfo,requested,state);
					return;
				} 
			}
		}
	}
	private void setResult(AbstractHostInfo hostInfo, CredentialRequested requested, RequestStatus state)
	{
		assert requested != null;
		synchronized (requested)
		{
			if (state.equals(RequestStatus.UNAUTHORIZED))
			{
				// UNAUTHORIZED clears the unconfirmed credentials and removes the credential from
				// both useNext and the persistent store.
				setNotAuthorizedInternal(requested);
			} else if (state.equals(RequestStatus.SUCCEEDED)) 
			{ 
				log.debug("{0}: Remembering result of credentials for request {1}",getTraceName(),requested);
				CredentialInfo credInfoAsked = (CredentialInfo) asked.remove(requested);
				log.debug("... asked.remove({0}) returns ''{1}''.",requested,credInfoAsked);
				credInfoAsked = (credInfoAsked != null) ? credInfoAsked : CredentialInfo.NONE;
				CredentialInfo credInfoRetrieved = (CredentialInfo) retrieved.remove(requested);
				log.debug("... retrieved.remove({0}) returns ''{1}''.",requested,credInfoRetrieved);
				credInfoRetrieved = (credInfoRetrieved != null) ? credInfoRetrieved : CredentialInfo.NONE;
				// A credential typed in by the user takes precedence over one retrieved from the
				// store. If neither is known, NONE is passed and nothing gets confirmed.
				CredentialInfo credInfoAskedOrRetrieved = (credInfoAsked.isSomething())?credInfoAsked:credInfoRetrieved;
				setCredentialSucceeded(hostInfo,requested,credInfoAskedOrRetrieved);
			} else if (state.equals(RequestStatus.ASK_CREDENTIAL_CANCELED))
			{
				// Canceled and exception results drop only the unconfirmed credentials. Confirmed
				// and stored ones stay, and a cancel also clears this thread's cancel flag.
				removeUnconfirmedRequests (requested);
				resetCanceled(hostInfo);
			} else if (state.equals(RequestStatus.EXCEPTION))
			{
				removeUnconfirmedRequests (requested);
				log.debug("{0}: exception after credential request for {1}. Existing stored credentials will be used continue "
						,getTraceName(),hostInfo);
			}
			// Whatever the outcome, mark the request done and wake the threads blocked in
			// waitForAuthenticationResponse.
			requested.setRequestDone(true);
			requested.notifyAll();
		}						
	}
	
	/**
	 * Revoke the credentials provided to this thread for the request and wake up
	 * any threads waiting for its result.
	 */
	public void setNotAuthorized(CredentialRequested requested)
	{
		/* only the thread that was provided the credential gets setNotAuthorized */
		CredentialRequested threadProvided = removeThreadProvidedCredentials( requested );
		if (threadProvided == null) { 
			return;
		}
		// Removal from provided happens under its monitor, the same one setResult holds while it
		// iterates entrySet.
		synchronized (provided) // protecting provided, and removing provided credRequests
		{
			CredentialRequested credReq = removeProvidedCredential(requested);
			// This wakes up any threads waiting for pending request
			if (credReq != null)
			{
				setNotAuthorizedInternal(credReq);
			} 
		}
	}
	private void setNotAuthorizedInternal(CredentialRequested requested)
	{
		assert requested != null;
		synchronized (requested)
		{
			log.debug("{0}: Revoking credentials cached/stored for request {1}",getTraceName(),requested);
			removeUnconfirmedRequests(requested);
			revokeCredential(requested);
			requested.setRequestDone(true);
			requested.notifyAll();
		}
		
	}
	/**
	 * For a given request, clear the unconfirmed asked and retrieved credentials
	 * @param requested
	 */
	private void removeUnconfirmedRequests(CredentialRequested requested)
	{
		synchronized (requested) 
		{
			CredentialInfo credInfoAsked = (CredentialInfo) asked.remove(requested);
			log.debug("... asked.remove({0}) returns ''{1}''.",requested,credInfoAsked);
			CredentialInfo credInfoRetrieved = (CredentialInfo) retrieved.remove(requested);
			log.debug("... retrieved.remove({0}) returns ''{1}''.",requested,credInfoRetrieved);
		}
	}
	private void revokeCredential(CredentialRequested requested)
	{
		log.debug("{0}: unauthorized indicated for credentials of {1}. removing from confirmed cache and store",getTraceName(),requested);
		Object previousCredInfo = useNext.remove(requested);
		log.debug("{0}: useNext.remove({1}) returns {2}.",getTraceName(),requested,previousCredInfo);
		CredentialTarget credTarget = CredentialTarget.makeFromRequest(requested);
		boolean deleted = CredentialStore.INSTANCE.removeCredentials(requested,credTarget);
		log.debug("{0}: deleted persisted .removeCredentials({1}) returns {2}",getTraceName(),credTarget,deleted);
	}
	private void setCredentialSucceeded(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialInfo credInfoAskedOrRetrieved)
	{
		if (!credInfoAskedOrRetrieved.isSomething())
		{
			log.debug("{0}: no unconfirmed credentials known for {1}",getTraceName(),hostInfo);
		} else 
		{
			// store confirmed credential for use in future requests for similar location
			useNext.put(requested,credInfoAskedOrRetrieved);
			if (DownloadHandlerUtil.traceProxySettings.enabled)
				log.debug("{0}: success indicated for credentials of {1}\n   will reuse {2}"
					,getTraceName(),requested,credInfoAskedOrRetrieved);
		}
	}
	public boolean checkThreadCanceled(AbstractHostInfo hostInfo, boolean reset)
	{
		// If the flag was never set, the thread reads as not canceled. With reset true, the flag
		// is cleared after it is read, so a later call returns false.
		Boolean b = (Boolean) perThreadCanceled.get();
		boolean canceled = (b != null ? b.booleanValue() : false); 
		if (reset)
		{
			resetCanceled(hostInfo);
		}
		return canceled;
	}
	private void resetCanceled(AbstractHostInfo hostInfo)
	{
		log.debug("{0}: reset cancel flag for {1}",getTraceName(),hostInfo);
		perThreadCanceled.set(null);
	}

	@Override
	public void clearCachedCredentials()
	{
		// All four caches are emptied. The provided entries and the per-thread maps stay as they
		// are.
		retrieved.clear();
		asked.clear();
		usedBefore.clear();
		useNext.clear();
	}
	@Override
	public boolean isAnyCredentialSaved()
	{
		if (!useNext.isEmpty() || !asked.isEmpty() || !useNext.isEmpty() ) {
			return true;
		} else {
			return false;
		}
	}
}
