/*
 * Defines the preference tags the program uses. Each tag pairs a key with a label, a description,
 * a type flag, optional sub-preferences and a record flag. During class initialization the tags
 * are gathered into the unmodifiable list ALL_PREFERENCES: first the statically registered tags in
 * array order, then, for each proxy key that ProxyPreferenceInternalUtil reports as valid, its
 * host, port, enabled and use-SOCKS tags. Tags compare and hash by key alone. ProxyPreferences
 * builds proxy tags on demand from protocol names and caches them in one static map.
 * ComposedPreferenceTag joins three key parts with dots and rebuilds its key lazily after a part
 * is replaced.
 */
package com.ibm.cic.common.core.preferences;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.preferences.ProxyPreferenceInternalUtil;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.downloads.ProxyProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Only static members and nested classes are declared here, and the class is abstract, so it acts
 * purely as a holder for constants and tag types.
 */
public abstract class ICicPreferenceConstants {

	/**
	 * File extension used for preference files
	 */
	public static final String PREFERENCES_FILE_EXTENSION = ".prefs"; //$NON-NLS-1$

	/**
	 * The static initializers run top to bottom, so these two tags must stay declared above
	 * REPOSITORY_LOCATIONS, which takes them as its sub-preferences.
	 */
	public static final PreferenceTag	REPOSITORY_SPECIAL_SETTINGS	= new PreferenceTag(
																			"RepositorySpecialSettings", Messages.Prefs_RepositorySpecialSettingsLabel, Messages.Prefs_RepositorySpecialSettingsDesc); //$NON-NLS-1$
	public static final PreferenceTag	REPOSITORY_IS_OPEN			= new PreferenceTag(
																			"RepositoryIsOpen", Messages.Prefs_RepositoryIsOpenLabel, Messages.Prefs_RepositoryIsOpenDesc, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$
	/**
	 * The two sub-preferences are absent from REGISTERED_PREFERENCES, so they are reachable from
	 * ALL_PREFERENCES only through this tag's subPrefs(); the trailing true keeps the record flag
	 * set.
	 */
	public static final PreferenceTag	REPOSITORY_LOCATIONS		= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.repositoryLocations", //$NON-NLS-1$
																			Messages.Prefs_RepositoryLocationsLabel,
																			Messages.Prefs_RepositoryLocationsDesc, PreferenceTag.PREF_TYPE_STRING,
																			new PreferenceTag[] {
																					REPOSITORY_SPECIAL_SETTINGS, REPOSITORY_IS_OPEN }, true);
	/**
	 * Mapping of service repositories to repositories.
	 */
	public static final PreferenceTag	SERVICE_REPOSITORY_MAP		= new PreferenceTag(
																			"SERVICE_REPOSITORY_MAP", Messages.Prefs_ServiceRepositoryMapLabel, Messages.Prefs_ServiceRepositoryMapDesc); //$NON-NLS-1$
	/**
	 * Uses the package-private six-argument constructor to pass a null sub-preference array and a
	 * false record flag, which the public constructors cannot do.
	 */
	public static final PreferenceTag	DIRECT_ARTIFACT_ACCESS_MODE	= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.directArtifactAccessMode", Messages.Prefs_DirectArtifactAccessModeLabel, Messages.Prefs_DirectArtifactAccessModeDesc, PreferenceTag.PREF_TYPE_STRING, null, false); //$NON-NLS-1$
	/**
	 * Like DIRECT_ARTIFACT_ACCESS_MODE, this is a string tag whose record flag is false.
	 */
	public static final PreferenceTag	LOG_LOCATION				= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.logLocation", //$NON-NLS-1$
																			Messages.Prefs_LogLocationLabel, Messages.Prefs_LogLocationDesc, PreferenceTag.PREF_TYPE_STRING, null, false);
	/**
	 * The three-argument constructor makes this a string tag with no sub-preferences and the
	 * record flag set.
	 */
	public static final PreferenceTag	DEFAULT_PROFILE				= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.defaultProfile", //$NON-NLS-1$
																			Messages.Prefs_DefaultProfileLocationLabel,
																			Messages.Prefs_DefaultProfileLocationDesc);
	/**
	 * Like the following timeout and retry tags, this defaults to string type even though its
	 * value is numeric; isBoolean() returns false for it.
	 */
	public static final PreferenceTag	CONNECT_TIMEOUT				= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.connectTimeout", //$NON-NLS-1$
																			Messages.Prefs_ConnectTimeoutLabel,
																			Messages.Prefs_ConnectTimeoutDesc);
	/**
	 * Another string-typed tag with the record flag set and no sub-preferences.
	 */
	public static final PreferenceTag	READ_TIMEOUT				= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.readTimeout", //$NON-NLS-1$
																			Messages.Prefs_ReadTimeoutLabel, Messages.Prefs_ReadTimeoutDesc);
	/**
	 * Also string-typed; callers must parse the retry count themselves.
	 */
	public static final PreferenceTag	DOWNLOAD_AUTO_RETRY_COUNT	= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.downloadAutoRetryCount", //$NON-NLS-1$
																			Messages.Prefs_DownloadAutoRetryCountLabel,
																			Messages.Prefs_DownloadAutoRetryCountDesc);
	/**
	 * Boolean value indicating whether service repositories are used.
	 */
	public static final PreferenceTag	USE_SERVICE_REPOSITORIES	= new PreferenceTag(
																			"offering.service.repositories.areUsed", //$NON-NLS-1$
																			Messages.Prefs_OfferingServiceRepositoriesIsUsedLabel,
																			Messages.Prefs_OfferingServiceRepositoriesIsUsedDesc, PreferenceTag.PREF_TYPE_BOOLEAN);
	/**
	 * The same message serves as both label and description.
	 */
	public static final PreferenceTag	PRESERVE_DOWNLOADED_ARTIFACTS= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.preserveDownloadedArtifacts", Messages.DownloadCachePreference_PreserveArtifacts, Messages.DownloadCachePreference_PreserveArtifacts, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$
	/**
	 * Boolean value indicating whether files unpacked during fetch will be preserved.
	 */
	public static final PreferenceTag	KEEP_FETCHED_FILES			= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.keepFetchedFiles", Messages.DownloadCachePreference_KeepFetchedFiles, Messages.DownloadCachePreference_KeepFetchedFiles, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$
	/**
	 * Value indicating whether (validating) SSL should be applied.
	 */
	public static final PreferenceTag	SSL_NONSECURE_MODE			= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.ssl.nonsecureMode", Messages.Prefs_SSL_NonsecureModeLabel, Messages.Prefs_SSL_NonsecureModeDesc, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$

	/**
	 * The setting determines whether pre-emptive authentication should be used.
	 * Setting this to 'true' disables pre-emptive authentication.
	 */
	public static final PreferenceTag	HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION = new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.http.disablePreemptiveAuthentication", Messages.ICicPreferenceConstants_Prefs_HTTP_DisablePreemptiveAuthenticationLabel, Messages.ICicPreferenceConstants_Prefs_HTTP_DisablePreemptiveAuthenticationDesc, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$
	
	/**
	 * The setting determines if gzip "Accept-Encoding" is to be in http requests.
	 * Setting to 'true' will send "Accept-Encoding: gzip"
	 */
	public static final PreferenceTag	HTTP_ENABLE_GZIP_ACCEPT_ENCODING		= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.http.enableGzipAcceptEncoding", Messages.ICicPreferenceConstants_Prefs_HTTP_EnableGzipAcceptEncodingLabel, Messages.ICicPreferenceConstants_Prefs_HTTP_EnableGzipAcceptEncodingDesc, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$

	/**
	 * NTLM variation of authentication
	 */
	public static final PreferenceTag	HTTP_NTLM_AUTH_KIND				= new PreferenceTag(
																			"http.ntlm.auth.kind", Messages.ICicPreferenceConstants_ntlmAuthKindLabel, Messages.ICicPreferenceConstants_ntlmAuthKindDescr); //$NON-NLS-1$

	/**
	 * Accepted values of HTTP_NTLM_AUTH_KIND; the tag itself is string-typed and its stored value
	 * is not checked against these constants.
	 */
	public static final String			HTTP_NTLM_AUTH_KIND_NTLM		= "NTLM";						//$NON-NLS-1$
	/**
	 * Plain string value; nothing in this class ties it to the tag beyond the naming.
	 */
	public static final String			HTTP_NTLM_AUTH_KIND_LM			= "LM";							//$NON-NLS-1$
	/**
	 * The third of the accepted auth-kind values.
	 */
	public static final String			HTTP_NTLM_AUTH_KIND_NTLMv2		= "NTLMv2";						//$NON-NLS-1$

	/**
	 * Prefix for individual HTTP NTLM integrated authentication keys. Format of the key is
	 * "<Prefix><auth-kind>".
	 */
	public static final String			HTTP_NTLM_AUTH_INTEGRATED_PREFIX	= "http.ntlm.auth.enableIntegrated."; //$NON-NLS-1$
	
	/**
	 * The key is the integrated-auth prefix followed by "win32". Unlike most tags here, its label
	 * and description are literal strings rather than Messages entries.
	 */
	public static final PreferenceTag		HTTP_NTLM_AUTH_INTEGRATED_WIN		= new PreferenceTag(
																			ICicPreferenceConstants.HTTP_NTLM_AUTH_INTEGRATED_PREFIX + 
																			"win32" //$NON-NLS-1$
																			, "Authenticate using Windows for NTLM over HTTP", //$NON-NLS-1$
																			"Enable Windows integrated authentication for NTLM over HTTP (true or false). ", PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$

	/**
	 * Boolean tag built with the four-argument constructor, so the record flag is set.
	 */
	public static final PreferenceTag	PASSPORT_ADVANTAGE_ENABLED		= new PreferenceTag(
																			"PassportAdvantageIsEnabled", Messages.Prefs_PassportAdvantage_IsEnabledLabel, Messages.Prefs_PassportAdvantage_IsEnabledDesc, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$
	/**
	 * String tag stored alongside the enabled flag above.
	 */
	public static final PreferenceTag	PASSPORT_ADVANTAGE_SITE_ID		= new PreferenceTag(
																			"PassportAdvantageSiteId", Messages.Prefs_PassportAdvantage_SiteIdLabel, Messages.Prefs_PassportAdvantage_SiteIdDesc); //$NON-NLS-1$

	/**
	 * String tag with the record flag set.
	 */
	public static final PreferenceTag	PREF_LOCATION				= new PreferenceTag(
																			"REMOTE_PREF_LOCATION", Messages.PrefsPrefs_LocationLabel, Messages.PrefsPrefs_LocationDesc); //$NON-NLS-1$

	/**
	 * The key sits outside the com.ibm.cic.common.core.preferences namespace used by most tags.
	 */
	public static final PreferenceTag	PREF_LICENSE_POLICY_LOCATION				= new PreferenceTag(
																			"com.ibm.cic.license.policy.location", Messages.PrefsPrefs_LicensePolicyLocationLabel, Messages.PrefsPrefs_LicensePolicyLocationDesc); //$NON-NLS-1$

	/**
	 * String tag with the record flag set.
	 */
	public static final PreferenceTag	PREF_LICENSE_AUTO_PEK				= new PreferenceTag(
																			"com.ibm.cic.license.auto.pek", Messages.PrefsPrefs_LicenseAutoPekLabel, Messages.PrefsPrefs_LicenseAutoPekDesc); //$NON-NLS-1$
	/**
	 * The same message serves as both label and description.
	 */
	public static final PreferenceTag	SEARCH_FOR_UPDATES			= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.searchForUpdates", Messages.UpdatesPreference_searchForUpdates, Messages.UpdatesPreference_searchForUpdates, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$
	/**
	 * The description comes from a Messages field whose name carries a double underscore.
	 */
	public static final PreferenceTag IMPORT_ENABLED						= new PreferenceTag(
																			"com.ibm.cic.common.core.preferences.import.enabled", Messages.Prefs_Import_IsEnabledLabel, Messages.Prefs_Import__IsEnabledDesc, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$

	/**
	 * Boolean tag whose key lies under the agent UI namespace.
	 */
	public static final PreferenceTag	DISPLAY_INTERNAL_VERSION	= new PreferenceTag(
																			"com.ibm.cic.agent.ui.displayInternalVersion", Messages.DisplayInternalVersion, Messages.DisplayInternalVersion, PreferenceTag.PREF_TYPE_BOOLEAN); //$NON-NLS-1$
	/**
	 * Show Error Level Log in log viewer
	 */
	public static final PreferenceTag ShowErrorLog                          =new PreferenceTag(
																			 "com.ibm.cic.common.sharedUI.showErrorLog", //$NON-NLS-1$
																			 Messages.ViewLogFilter_Error,Messages.ViewLogFilter_Error,PreferenceTag.PREF_TYPE_BOOLEAN);
	/**
	 * Show Warning Level Log in log viewer
	 */
	public static final PreferenceTag ShowWarningLog                          =new PreferenceTag(
																			 "com.ibm.cic.common.sharedUI.showWarningLog", //$NON-NLS-1$
																			 Messages.ViewLogFilter_Warning,Messages.ViewLogFilter_Warning,PreferenceTag.PREF_TYPE_BOOLEAN);
	/**
	 * Show Note Level Log in log viewer
	 */
	public static final PreferenceTag ShowNoteLog                          =new PreferenceTag(
																			 "com.ibm.cic.common.sharedUI.showNoteLog", //$NON-NLS-1$
																			 Messages.ViewLogFilter_Note,Messages.ViewLogFilter_Note,PreferenceTag.PREF_TYPE_BOOLEAN);
	/**
	 * Show Info Level Log in log viewer
	 */
	public static final PreferenceTag ShowInformationLog                          =new PreferenceTag(
																			 "com.ibm.cic.common.sharedUI.showInformationLog", //$NON-NLS-1$
																			 Messages.ViewLogFilter_Information,Messages.ViewLogFilter_Information,PreferenceTag.PREF_TYPE_BOOLEAN,null,false);	
	/**
	 * String tag whose record flag is false.
	 */
	public static final PreferenceTag	WINDOW_SIZE	= new PreferenceTag(
																			"com.ibm.cic.agent.ui.windowSize", Messages.Prefs_WindowSizeLabel, Messages.Prefs_WindowSizeDesc, PreferenceTag.PREF_TYPE_STRING, null, false); //$NON-NLS-1$

	/**
	 * All statically registered preferences
	 */
	private static final PreferenceTag[]	REGISTERED_PREFERENCES		= new PreferenceTag[] {
			REPOSITORY_LOCATIONS, DIRECT_ARTIFACT_ACCESS_MODE, LOG_LOCATION, DEFAULT_PROFILE,
			CONNECT_TIMEOUT, READ_TIMEOUT, DOWNLOAD_AUTO_RETRY_COUNT, USE_SERVICE_REPOSITORIES, SERVICE_REPOSITORY_MAP,
			SSL_NONSECURE_MODE, HTTP_DISABLE_PREEMPTIVE_AUTHENTICATION,
			HTTP_NTLM_AUTH_KIND, HTTP_NTLM_AUTH_INTEGRATED_WIN,
			PREF_LOCATION, PRESERVE_DOWNLOADED_ARTIFACTS, PREF_LICENSE_POLICY_LOCATION, PREF_LICENSE_AUTO_PEK,
			KEEP_FETCHED_FILES, PASSPORT_ADVANTAGE_ENABLED, PASSPORT_ADVANTAGE_SITE_ID, SEARCH_FOR_UPDATES,
			IMPORT_ENABLED, DISPLAY_INTERNAL_VERSION, ShowErrorLog,ShowWarningLog,ShowNoteLog,ShowInformationLog,WINDOW_SIZE};

	/**
	 * Assigned exactly once, in the static block below; the list is unmodifiable, so any attempt
	 * to add to it throws UnsupportedOperationException.
	 */
	public static final List<PreferenceTag>	ALL_PREFERENCES;
	static {
		// A mutable working list that is filled first and then wrapped once it is complete.
		ArrayList<PreferenceTag> allPrefs = new ArrayList<PreferenceTag>();

		// add all the registered preferences to the list
		for (PreferenceTag pref : REGISTERED_PREFERENCES) {
			// Registered tags come first, in the declaration order of REGISTERED_PREFERENCES.
			allPrefs.add(pref);
		}

		// special treatment of proxy preferences which are determined dynamically
		ProxyPreferenceInternalUtil proxyInternalUtil = ProxyPreferenceInternalUtil.INSTANCE;
		// The raw Iterator means each element must be cast to ProxyTagsKey below.
		Iterator iterator = proxyInternalUtil.getValidProxyKeys().iterator();
		while (iterator.hasNext()) {
			// A non-ProxyTagsKey element would throw ClassCastException and fail the class
			// initialization.
			ProxyPreferenceInternalUtil.ProxyTagsKey ptKey = (ProxyPreferenceInternalUtil.ProxyTagsKey) iterator.next();

			// Each valid key contributes its own host and port tags.
			ProxyPreferenceInternalUtil.ProxyTags proxyTags = proxyInternalUtil.getProxyTags(ptKey);
			allPrefs.add(proxyTags.getHostTag());
			allPrefs.add(proxyTags.getPortTag());

			// The enabled and use-SOCKS tags are fetched by the key's target protocol only. Every
			// key adds them again, and nothing here filters out duplicates.
			ProxyPreferenceInternalUtil.ProxySelectTags proxySelectTags = proxyInternalUtil.getProxySelectTags(ptKey.getTargetProtocol());
			allPrefs.add(proxySelectTags.getEnabledTag());
			allPrefs.add(proxySelectTags.getUseSocksTag());
		}

		// Wrapping hides the working list, so later changes can only come through allPrefs, which
		// is a local variable and out of scope.
		ALL_PREFERENCES = Collections.unmodifiableList(allPrefs);
	}

	/**
	 * A key together with its presentation data and type. Equality and hashing depend on key()
	 * alone.
	 */
	public static class PreferenceTag {

		/**
		 * Bit flags rather than ordinal codes; isBoolean() tests the boolean bit, so a type with
		 * both bits set counts as boolean.
		 */
		static final int			PREF_TYPE_STRING		= 0x0001;
		static final int			PREF_TYPE_BOOLEAN		= 0x0002;

		/**
		 * Joins the parts of a ComposedPreferenceTag key.
		 */
		static final char			KEY_SEPARATOR			= '.';

		/**
		 * A shared empty array that lets subPrefs() return an empty array instead of null when no
		 * sub-preferences are given.
		 */
		private static final PreferenceTag[]	NO_SUB_PREFS		= new PreferenceTag[0];

		// cosmetics

		protected String			m_key;
		/**
		 * The label and description are kept as given; a null is not replaced.
		 */
		final private String		m_label;
		final private String		m_description;
		/**
		 * Holds PREF_TYPE_STRING or PREF_TYPE_BOOLEAN in every construction shown here.
		 */
		final private int			m_type;

		// logic and relationship 
		
		final private boolean		m_needRecord;
		/**
		 * Never null after construction; see the null check in the full constructor.
		 */
		final private PreferenceTag[]	m_subPrefs;

		/**
		 * Public shortcut with no sub-preferences and the record flag set.
		 */
		public PreferenceTag(String key, String label, String description, int type) {
			this(key, label, description, type, null, true);
		}

		/**
		 * Defaults the type to string.
		 */
		public PreferenceTag(String key, String label, String description) {
			this(key, label, description, PREF_TYPE_STRING);
		}

		/**
		 * Package-private, so only code in this package can attach sub-preferences or clear the
		 * record flag.
		 */
		PreferenceTag(String key, String label, String description, int type, PreferenceTag[] subPrefs, boolean needRecord) {
			m_key = key;
			m_label = label;
			m_description = description;
			m_type = type;
			// Substitutes the shared empty array for null so callers can iterate without a null
			// check.
			m_subPrefs = subPrefs == null ? NO_SUB_PREFS : subPrefs;
			m_needRecord = needRecord;
		}

		public String key() {
			return m_key;
		}

		public int type() {
			return m_type;
		}

		public String label() {
			return m_label;
		}

		/**
		 * Returns the internal array rather than a copy, so changing its elements changes the tag.
		 */
		public PreferenceTag[] subPrefs() {
			return m_subPrefs;
		}

		public String description() {
			return m_description;
		}

		/**
		 * For example, 0x0002 & 0x0002 is 2, which is nonzero, so the result is true; 0x0001 &
		 * 0x0002 is 0, so the result is false.
		 */
		public boolean isBoolean() {
			if ((m_type & PREF_TYPE_BOOLEAN) != 0)
				return true;
			else
				return false;
		}

		/**
		 * True for every tag created through the public constructors; only the six-argument
		 * constructor can make it false.
		 */
		public boolean isNeedRecord() {
			return m_needRecord;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Returning the key lets a tag be printed or concatenated wherever the key string is
			// expected.
			return key();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Tags with equal keys are equal even if their labels, types or subclasses differ. The
			// key must not be null, since key().equals would then throw NullPointerException.
			if (obj instanceof PreferenceTag) {
				if (key().equals(((PreferenceTag) obj).key()))
					return true;
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Kept consistent with equals by hashing the same key; a null key throws here too.
			return key().hashCode();
		}
	}

	/**
	 * Creates proxy tags lazily from protocol names, in two key shapes: protocol.setting, and
	 * proxyProtocol.setting.for.target.
	 */
	public static class ProxyPreferences {
		/**
		 * A raw map shared by both key shapes and every getter. Entries are never removed, so each
		 * distinct key keeps a single tag instance.
		 */
		private static HashMap	tags			= new HashMap();

		private static final String	BASE_KEY	= "com.ibm.cic.common.core.preferences."; //$NON-NLS-1$
		/**
		 * Placeholder {0} receives the proxy protocol, {1} the target protocol and {2} the
		 * setting, so the setting comes before "for" and the target comes last.
		 */
		private static final String	FORMAT_KEY	= BASE_KEY + "{0}.{2}.for.{1}";			//$NON-NLS-1$
		private static final String	ENABLED		= "proxyEnabled";						//$NON-NLS-1$
		private static final String	HOST		= "proxyHost";							//$NON-NLS-1$
		private static final String	PORT		= "proxyPort";							//$NON-NLS-1$
		private static final String	USE_SOCKS	= "proxyUseSocks";							//$NON-NLS-1$		

		/**
		 * Fills the proxy-protocol part of the three-part keys built by getSocksProxyHost(String)
		 * and getSocksProxyPort(String).
		 */
		public static final String	PROXY_PROTOCOL_SOCKS="SOCKS"; //$NON-NLS-1$
		/**
		 * Fills the proxy-protocol part of the three-part HTTP11 host and port keys.
		 */
		public static final String	PROXY_PROTOCOL_HTTP11="HTTP11"; //$NON-NLS-1$
		
		/**
		 * For example, protocol "http" with setting "proxyHost" gives
		 * "com.ibm.cic.common.core.preferences.http.proxyHost".
		 */
		private static String makeKey(String protocol, String setting) {
			// 100 is only the initial capacity; longer keys grow the buffer.
			StringBuffer sb = new StringBuffer(100);
			sb.append(BASE_KEY);
			sb.append(protocol);
			sb.append('.');
			sb.append(setting);

			return sb.toString();
		}

		/**
		 * The label and description matter only when the tag is first created; a later call with
		 * the same key returns the cached tag with its original texts.
		 */
		private static PreferenceTag getProxyTag(String protocol, String variable, String label, String descr) {
			String key = makeKey(protocol, variable);
			PreferenceTag tag = (PreferenceTag) tags.get(key);
			if (tag == null) {
				tag = new PreferenceTag(key, label, descr);
				tags.put(key, tag);
			}
			return tag;
		}

		public static PreferenceTag getProxyEnabled(String protocol) {
			return getProxyTag(protocol, ENABLED, Messages.ProxyPrefs_EnabledLabel, Messages.ProxyPrefs_EnabledDesc);
		}

		public static PreferenceTag getProxyHost(String protocol) {
			return getProxyTag(protocol, HOST, Messages.ProxyPrefs_HostLabel, Messages.ProxyPrefs_HostDesc);
		}

		public static PreferenceTag getProxyPort(String protocol) {
			return getProxyTag(protocol, PORT, Messages.ProxyPrefs_PortLabel, Messages.ProxyPrefs_PortDesc);
		}

		/**
		 * Uses the two-part key shape with the SOCKS protocol key, which differs from the
		 * three-part key built by getSocksProxyHost(String).
		 */
		public static PreferenceTag getSocksProxyHost() {
			return getProxyTag(ProxyProtocol.SOCKS.getKey(), HOST, Messages.ProxyPrefs_SocksHostLabel, Messages.ProxyPrefs_SocksHostDesc);
		}

		/**
		 * Two-part counterpart of getSocksProxyPort(String).
		 */
		public static PreferenceTag getSocksProxyPort() {
			return getProxyTag(ProxyProtocol.SOCKS.getKey(), PORT, Messages.ProxyPrefs_SocksPortLabel, Messages.ProxyPrefs_SocksPortDesc);
		}

		/**
		 * Returns a string-typed tag, since getProxyTag always uses the three-argument
		 * constructor.
		 */
		public static PreferenceTag getProxyUseSocks(String protocol) {
			return getProxyTag(protocol, USE_SOCKS, Messages.ProxyPrefs_UseSocksLabel, Messages.ProxyPrefs_UseSocksDescr);
		}
		
		//------------------------------------------------------------------------------------------
		//	Keys that provide for a proxy of one PROTOCOL to be used for a TARGET protocol
		//------------------------------------------------------------------------------------------

		private static String makeKey(String proxyProtocol, String targetProtocol, String setting) {
			// The argument order differs from the order in the resulting key; see FORMAT_KEY.
			String key = NLS.bind(FORMAT_KEY, proxyProtocol, targetProtocol, setting);
			return key;
		}

		/**
		 * Caches the same way as the two-part overload and in the same map. The two key shapes
		 * differ, so they do not collide for the same protocol names.
		 */
		private static PreferenceTag getProxyTag(String proxyProtocol, String targetProtocol, String variable, String label, String descr) {
			String key = makeKey(proxyProtocol, targetProtocol, variable);

			PreferenceTag tag = (PreferenceTag) tags.get(key);
			if (tag == null) {
				tag = new PreferenceTag(key, label, descr);
				tags.put(key, tag);
			}

			return tag;
		}

		/**
		 * Pairs an HTTP11 proxy with the given target protocol.
		 */
		public static PreferenceTag getHttp11ProxyHost(String targetProtocol) {
			String proxyProtocol = PROXY_PROTOCOL_HTTP11;
			return getProxyTag(proxyProtocol, targetProtocol, HOST, Messages.ProxyPrefs_HostLabel, Messages.ProxyPrefs_HostDesc);
		}

		public static PreferenceTag getHttp11ProxyPort(String targetProtocol) {
			String proxyProtocol = PROXY_PROTOCOL_HTTP11;
			return getProxyTag(proxyProtocol, targetProtocol, PORT, Messages.ProxyPrefs_PortLabel, Messages.ProxyPrefs_PortDesc);
		}

		/**
		 * The one-argument overload uses the three-part key; the no-argument getSocksProxyHost()
		 * uses the two-part key.
		 */
		public static PreferenceTag getSocksProxyHost(String targetProtocol) {
			String proxyProtocol = PROXY_PROTOCOL_SOCKS;
			return getProxyTag(proxyProtocol, targetProtocol, HOST, Messages.ProxyPrefs_SocksHostLabel, Messages.ProxyPrefs_SocksHostDesc);
		}

		/**
		 * Pairs a SOCKS proxy with the given target protocol for the port setting.
		 */
		public static PreferenceTag getSocksProxyPort(String targetProtocol) {
			String proxyProtocol = PROXY_PROTOCOL_SOCKS;
			return getProxyTag(proxyProtocol, targetProtocol, PORT, Messages.ProxyPrefs_SocksPortLabel, Messages.ProxyPrefs_SocksPortDesc);
		}

	}

	/**
	 * A tag whose key combines a parent tag key, a value of that parent, and a sub-tag key, while
	 * taking its label, description, type and sub-preferences from the sub-tag.
	 */
	public static class ComposedPreferenceTag extends PreferenceTag {

		/**
		 * Holds the parent key, the parent value and the sub-tag key. The array reference is
		 * final, but replaceKey overwrites its elements.
		 */
		final private String[]	m_keys;

		/**
		 * A null key is passed to the superclass so that key() builds the composed key on first
		 * use. The record flag is always true here, whatever the sub-tag's flag is.
		 */
		public ComposedPreferenceTag(PreferenceTag superTag, String superTagVal, PreferenceTag subTag) {
			super(null, subTag.label(), subTag.description(), subTag.type(), subTag.subPrefs(), true);
			m_keys = new String[] {
					superTag.key(), superTagVal, subTag.key() };
		}

		/**
		 * For example, {"a.b", "repo1", "RepositoryIsOpen"} gives "a.b.repo1.RepositoryIsOpen"; a
		 * null element is appended by StringBuffer as the text "null".
		 */
		private String constructKey(String[] keys) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < keys.length; i++) {
				sb.append(keys[i]);
				if (i < keys.length - 1)
					sb.append(PreferenceTag.KEY_SEPARATOR);
			}
			return sb.toString();
		}

		/* (non-Javadoc)
		 * @see com.ibm.cic.common.core.preferences.ICicPreferenceConstants.PreferenceTag#key()
		 */
		@Override
		public String key() {
			// the composed key is built lazily and rebuilt after replaceKey
			if (m_key == null)
				m_key = constructKey(m_keys);
			// By now m_key holds the cached composed key.
			return super.key();
		}

		/**
		 * An index at or beyond the array length is ignored, while a negative index throws
		 * ArrayIndexOutOfBoundsException. A null key throws NullPointerException. An unchanged
		 * part keeps the cached key. A real change alters key() and therefore hashCode(), so a tag
		 * already stored in a hash-based collection can no longer be found there. Returns this so
		 * calls can be chained.
		 */
		public PreferenceTag replaceKey(int index, String key) {
			if (index < m_keys.length) {
				if (!key.equals(m_keys[index])) {
					m_keys[index] = key;
					m_key = null;
				}
			}
			return this;
		}
	}
}
