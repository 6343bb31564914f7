/*
 * Saves, reads and removes remembered credentials through one synchronized singleton. Secrets go
 * to the secure storage under the target's URL, host realm and scheme, while the target's entry
 * joins an in-memory list that is read lazily from the store file and rewritten in full by save
 * whenever it changes. removeAllCredentials walks that list to flush every target, so only listed
 * targets can be removed, and then tells the registered listeners.
 */
package com.ibm.cic.common.downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

import com.ibm.cic.common.core.auth.AuthorizationInfo;
import com.ibm.cic.common.core.auth.AuthorizationInfoFromSecureStorage;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.CredentialStoreEntry;
import com.ibm.cic.common.core.internal.downloads.CredentialStoreParser;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.logging.Logger;

/**
 * Keeps credentials the user asked to remember. User id, password and domain go to the secure
 * storage through {@link AuthorizationInfo}; the file <code>&lt;appData&gt;/.cstore</code> lists
 * the targets stored (no secrets), so that all of them can be removed.
 */
public class CredentialStore {

	private static final Logger log = Logger.getLogger(CredentialStore.class);

	public static final CredentialStore INSTANCE = new CredentialStore();

	/**
	 * Told when the stored credentials are all removed, so that cached copies go too.
	 */
	public interface ICredentialStoreListener {
		public void clearCachedCredentials();

		public boolean isAnyCredentialSaved();
	}

	/**
	 * Registered once each; only clearCachedCredentials is called by this class.
	 */
	private final List listeners = new ArrayList();

	/** the targets stored, read from the store file on first use */
	private List entries;

	private CredentialStore() {
	}

	public synchronized void addCredentialStoreListener(ICredentialStoreListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * @return the stored credentials of the target, or {@link CredentialInfo#NONE}
	 */
	public synchronized CredentialInfo retrieveCredentials(AbstractHostInfo hostInfo, CredentialRequested requested, CredentialTarget ct) {
		Map info;
		try {
			// Any failure of the secure storage, including a malformed URL, is logged and treated
			// as nothing stored.
			info = AuthorizationInfo.getAuthorizationInfo(ct.getURL(), ct.getHostRealm(), ct.getEntry().getScheme());
		} catch (Exception e) {
			log.error(e);
			return CredentialInfo.NONE;
		}
		// A record without a user id is treated as absent even if a password is present.
		if (info == null || info.get(AuthorizationInfoFromSecureStorage.KEY_USER_ID) == null) {
			log.debug("no stored credentials for {0} ({1})", ct, hostInfo); //$NON-NLS-1$
			return CredentialInfo.NONE;
		}
		CredentialInfo credInfo = new CredentialInfo();
		credInfo.setUid((String) info.get(AuthorizationInfoFromSecureStorage.KEY_USER_ID));
		credInfo.setPwd((String) info.get(AuthorizationInfoFromSecureStorage.KEY_PWD));
		credInfo.setDomain((String) info.get(AuthorizationInfoFromSecureStorage.KEY_DOMAIN));
		// Marked persistent since it was read from the store.
		credInfo.setPersist(true);
		return credInfo;
	}

	/**
	 * @return whether the credentials were stored
	 */
	public synchronized boolean storeCredentials(CredentialRequested requested, CredentialTarget ct, CredentialInfo credInfo) {
		Map info = new HashMap();
		info.put(AuthorizationInfoFromSecureStorage.KEY_USER_ID, credInfo.getUid());
		// A null password is stored as an empty string, and a null domain is left out of the
		// record.
		info.put(AuthorizationInfoFromSecureStorage.KEY_PWD, credInfo.getPwd() != null ? credInfo.getPwd() : ""); //$NON-NLS-1$
		if (credInfo.getDomain() != null)
			info.put(AuthorizationInfoFromSecureStorage.KEY_DOMAIN, credInfo.getDomain());
		info.put(AuthorizationInfoFromSecureStorage.KEY_PERSIST, Boolean.TRUE.toString());
		try {
			AuthorizationInfo.addAuthorizationInfo(ct.getURL(), ct.getHostRealm(), ct.getEntry().getScheme(), info);
			// Storing again for a target already listed only overwrites the secrets; the list and
			// file change only for a new target.
			if (indexOf(ct) < 0) {
				getEntries().add(ct.getEntry());
				save();
			}
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * @return whether credentials were stored for the target and are now removed
	 */
	public synchronized boolean removeCredentials(CredentialRequested requested, CredentialTarget ct) {
		// A target missing from the list returns false without touching the secure storage.
		int index = indexOf(ct);
		if (index < 0)
			return false;
		try {
			// The secrets are flushed before the entry leaves the list, so if the flush throws the
			// entry stays listed and the call can be retried.
			AuthorizationInfo.flushAuthorizationInfo(ct.getURL(), ct.getHostRealm(), ct.getEntry().getScheme());
			getEntries().remove(index);
			save();
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * Removes every stored credential and the store file, and tells the listeners to forget
	 * their cached credentials.
	 */
	public void removeAllCredentials() {
		ICredentialStoreListener[] toTell;
		synchronized (this) {
			for (Iterator it = getEntries().iterator(); it.hasNext();) {
				CredentialTarget ct = new CredentialTarget((CredentialStoreEntry) it.next());
				// A failure for one entry is logged and the loop goes on with the rest.
				try {
					AuthorizationInfo.flushAuthorizationInfo(ct.getURL(), ct.getHostRealm(), ct.getEntry().getScheme());
				} catch (Exception e) {
					log.error(e);
				}
			}
			// A fresh empty list, not null, so getEntries does not read the file again.
			entries = new ArrayList();
			File file = getStoreFile();
			if (file.exists() && !file.delete())
				log.warning("Could not delete {0}", file); //$NON-NLS-1$
			// Listeners are copied under the lock and called after it is released, so their
			// callbacks run without holding the store's lock.
			toTell = (ICredentialStoreListener[]) listeners.toArray(new ICredentialStoreListener[listeners.size()]);
		}
		for (int i = 0; i < toTell.length; i++)
			toTell[i].clearCachedCredentials();
	}

	private int indexOf(CredentialTarget ct) {
		List list = getEntries();
		for (int i = 0; i < list.size(); i++) {
			// Compared with the entry's equals; callers hold the store's lock.
			if (ct.getEntry().equals(list.get(i)))
				return i;
		}
		return -1;
	}

	private File getStoreFile() {
		IPath path = CicCommonSettings.getApplicationCredentialStoreLocation();
		return path.toFile();
	}

	/**
	 * Reads the store file once. A file that cannot be read counts as empty.
	 */
	private List getEntries() {
		if (entries == null) {
			// The list is assigned before parsing, so a failed parse leaves it empty and is not
			// retried on later calls.
			entries = new ArrayList();
			File file = getStoreFile();
			if (file.isFile()) {
				try {
					CredentialStoreParser parser = new CredentialStoreParser(ComIbmCicCommonCorePlugin.getBundleContext(),
							ComIbmCicCommonCorePlugin.getPluginId());
					List read = parser.parse(CicCommonSettings.getApplicationCredentialStoreLocation());
					if (read != null)
						entries.addAll(read);
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
		return entries;
	}

	private void save() throws IOException {
		File file = getStoreFile();
		File dir = file.getParentFile();
		// Missing parent directories are created; failing that, an IOException naming the
		// directory is thrown.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new IOException(dir.toString());
		// The whole list is rewritten each time, encoded as UTF-8 to match the declaration written
		// next.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"); //$NON-NLS-1$
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + CredentialStoreParser.CREDENTIAL_STORE + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (Iterator it = getEntries().iterator(); it.hasNext();) {
				CredentialStoreEntry entry = (CredentialStoreEntry) it.next();
				writer.write(" <" + CredentialStoreParser.ENTRY + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
				writeElement(writer, CredentialStoreParser.PROTOCOL, entry.getProtocol());
				writeElement(writer, CredentialStoreParser.HOST, entry.getHost());
				writeElement(writer, CredentialStoreParser.PORT, Integer.toString(entry.getPort()));
				writeElement(writer, CredentialStoreParser.REALM, entry.getRealm());
				writeElement(writer, CredentialStoreParser.SCHEME, entry.getScheme());
				writeElement(writer, CredentialStoreParser.PROXY_TYPE, entry.getProxyType().getName());
				writer.write(" </" + CredentialStoreParser.ENTRY + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writer.write("</" + CredentialStoreParser.CREDENTIAL_STORE + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			writer.close();
		}
	}

	private static void writeElement(Writer writer, String name, String value) throws IOException {
		writer.write("  <" + name + '>'); //$NON-NLS-1$
		// Only <, > and & are escaped, which is enough for element text; "a<b&c" is written as
		// a&lt;b&amp;c, and a null value gives an empty element.
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
				case '<':
					writer.write("&lt;"); //$NON-NLS-1$
					break;
				case '>':
					writer.write("&gt;"); //$NON-NLS-1$
					break;
				case '&':
					writer.write("&amp;"); //$NON-NLS-1$
					break;
				default:
					writer.write(c);
				}
			}
		}
		writer.write("</" + name + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
