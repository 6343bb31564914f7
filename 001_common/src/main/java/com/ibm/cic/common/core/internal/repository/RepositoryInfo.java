package com.ibm.cic.common.core.internal.repository;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.repository.IRepositoryInfo;
import com.ibm.cic.common.core.repository.RepositoryDescriptor;
import com.ibm.cic.common.core.repository.RepositoryFileBasedSiteProperties;
import com.ibm.cic.common.core.repository.RepositoryStatus;
import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.icu.util.StringTokenizer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RepositoryInfo implements IRepositoryInfo {

	private String m_repositoryName;
	private String m_repositoryVersion;
	private String m_repositoryType;
	private IStatus m_repositoryReportedStatus;
	private ICicLocation m_repositoryLocation = null; // null only until the constructor has parsed the location

	private RepositoryDescriptor m_repositoryDescriptor;
	private Map m_properties = new LinkedProperties();
	private boolean m_opened = true;
	private boolean m_writable = true;
	private boolean m_includeBuildData = false;
	private IStatus m_lastOperationStatus = null; //transient status of the last operation
	private RepositoryDigestRepositoryData m_repositoryDigestData;
	private boolean m_readOnlyRepositoryRequested = false;

	public static RepositoryInfo deserialize(String serialized) {
		return new RepositoryInfo(serialized);
	}

	public RepositoryInfo(String a_repositoryName, String a_repositoryType, String a_repositoryVersion, ICicLocation a_location, String a_extraSettings) {
		this(a_extraSettings);
		if (a_repositoryName != null) {
			this.m_repositoryName = a_repositoryName;
		}
		if (a_repositoryType != null) {
			this.m_repositoryType = a_repositoryType;
		}
		if (a_repositoryVersion != null) {
			this.m_repositoryVersion = a_repositoryVersion;
		}
		// The settings string is parsed first, so a Path in a_extraSettings wins over a_location,
		// and a_location is used only when the parsed location is empty.
		if (m_repositoryLocation.length() == 0 && a_location != null) {
			this.setLocation(a_location.toString());
		}
		// An empty name is treated like a missing one here, unlike the one-argument constructor,
		// which falls back to the location only on null.
		if (m_repositoryName == null || m_repositoryName.length() == 0) {
			setName(getLocationStr());
		}
	}

	// Following formats are anticipated in the string:
	// Name=<repository name>,
	// Type=<repository type>, 
	// Version=<repository version>,
	// Path=<repository path>,
	// Opened=<true|false>,
	// IncludeBuildData=<true|false>,
	// <property key>=<property value>,
	// [...].
	// A token without '=' is taken as the location.
	public RepositoryInfo(String a_repInfo) {
		// Tokens are split on ',' with no escaping, so a name, path or property value that holds
		// ',' will not survive a serialize/deserialize round trip.
		if (a_repInfo != null) {
			StringTokenizer st = new StringTokenizer(a_repInfo, ","); //$NON-NLS-1$
			while (st.hasMoreTokens()) {
				String property = st.nextToken();
				int index = 0;
				// Only the first '=' separates tag from value, so values may themselves contain
				// '='. Keys are matched case-sensitively, and unknown keys are stored as
				// properties.
				if ((index = property.indexOf("=")) > -1) { //$NON-NLS-1$
					String tag = property.substring(0, index);
					String val = property.substring(index + 1);
					if (tag.equals("Name")) { //$NON-NLS-1$
						m_repositoryName = val;
					} else if (tag.equals("Type")) { //$NON-NLS-1$
						m_repositoryType = val;
					} else if (tag.equals("Version")) { //$NON-NLS-1$
						m_repositoryVersion = val;
					} else if (tag.equals("Path")) { //$NON-NLS-1$
						setLocation(val);
					} else if (tag.equals("Opened")) { //$NON-NLS-1$
						setOpen(Boolean.valueOf(val).booleanValue());
					} else if (tag.equals("IncludeBuildData")) { //$NON-NLS-1$
						setIncludeBuildData(Boolean.valueOf(val).booleanValue());
					} else {
						setProperty(tag, val);
					}
				} else {
					// Several location tokens may appear, and the last Path or bare token wins.
					// Query parameters of an http location go into m_properties before later
					// tokens, so later keys can overwrite them.
					setLocation(property);
				}
			}
		}
		// This guarantees a non-null location after construction, which getLocationStr, hashCode
		// and equals rely on.
		if (m_repositoryLocation == null) {
			m_repositoryLocation = CicConstants.EMPTY_LOCATION;
		}
		if (m_repositoryName == null) {
			setName(getLocationStr());
		}
	}

	private void setLocation(String location) {

		// Only locations starting with "http" get query parsing; any other text, including a path
		// with "?", is passed whole to stripRepositoryFile and CicFileLocation.
		location = location.trim();
		if (location.startsWith("http")) { //$NON-NLS-1$
			int index = location.indexOf("?"); //$NON-NLS-1$
			if (index == -1) {
				m_repositoryLocation = new CicFileLocation(stripRepositoryFile(location));
			} else {
				m_repositoryLocation = new CicFileLocation(stripRepositoryFile(location.substring(0, index)));
				if (index < location.length()) {
					// query parameters become properties
					String qstring = location.substring(index + 1);
					StringTokenizer tokenizer = new StringTokenizer(qstring, "&"); //$NON-NLS-1$
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						// split("=") keeps only the text between the first and second '='; for
						// "k=a=b" the value stored is "a" and "=b" is lost.
						String tokens[] = token.split("="); //$NON-NLS-1$
						if (tokens.length > 0) {
							String value = (tokens.length > 1) ? tokens[1] : ""; //$NON-NLS-1$
							m_properties.put(tokens[0], value);
						}
					}
				}
			}
		} else {
			m_repositoryLocation = new CicFileLocation(stripRepositoryFile(location));
		}
	}

	/**
	 * Given the location path <code>location</code> remove known site properties files
	 * 
	 * @param location repository to strip
	 * @return stripped location
	 */
	private String stripRepositoryFile(String location) {

		// A new set is built on each call, so adding "diskTag.inf" leaves the shared constant
		// unchanged.
		HashSet namesToStrip = new HashSet(RepositoryFileBasedSiteProperties.REP_MAIN_SITE_PROPERTY_FILES);
		namesToStrip.add("diskTag.inf"); //$NON-NLS-1$

		//check for properties file
		if (location.startsWith("http")) { //$NON-NLS-1$
			Iterator itor = namesToStrip.iterator();
			while (itor.hasNext()) {
				String name = (String) itor.next();
				// The first matching name ends the location, and everything from its "/" onward is
				// dropped. Set iteration order is unspecified, so if two names occur the one
				// chosen can vary.
				int index = location.indexOf("/" + name); //$NON-NLS-1$
				if (index > -1) {
					return location.substring(0, index);
				}
			}
		} else {
			CicFileLocation cicLoc = new CicFileLocation(location);
			// For file locations only the last segment is compared, so a known file name elsewhere
			// in the path is left alone.
			if (namesToStrip.contains(cicLoc.getName())) {
				return cicLoc.getPathSegments();
			}
		}

		return location;
	}

	/**
	 * Serializes the data in the repositoryInfo object.
	 */
	public String serialize() {
		return serializeCustom(null);
	}

	/**
	 * A key present in customMap with a null value means the value is suppressed rather than kept.
	 */
	private static Object getCustomValue(Object key, Object value, Map customMap) {
		if (customMap == null)
			return value;
		if (!customMap.containsKey(key))
			return value;
		return customMap.get(key);
	}

	/**
	 * Nothing is appended when the resolved value is null, and the return value tells the caller
	 * whether to add a separator.
	 */
	public static boolean serializeCustomValue(StringBuffer sb, Object key, Object value, Map customMap) {
		Object val = getCustomValue(key, value, customMap);
		if (val != null) {
			sb.append(key);
			sb.append("=");//$NON-NLS-1$
			sb.append(val);
			return true;
		}
		return false;
	}

	/**
	 * Serializes the data in this object replacing values in customMap object. This feature is useful if caller would like to prevent
	 * certain values to be written to the serialized form.
	 *  
	 * @param customMap map to replace values in our object
	 * @return a serialized string with current info
	 */
	public String serializeCustom(Map customMap) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Name"); //$NON-NLS-1$
		sbuf.append("="); //$NON-NLS-1$
		// Name is always written, even when null, and customMap cannot override it; a null name
		// serializes as "null", which parses back as that literal text.
		sbuf.append(m_repositoryName);
		sbuf.append(","); //$NON-NLS-1$

		if (m_repositoryType != null) {
			sbuf.append("Type"); //$NON-NLS-1$
			sbuf.append("="); //$NON-NLS-1$
			sbuf.append(m_repositoryType);
			sbuf.append(","); //$NON-NLS-1$
		}

		if (m_repositoryVersion != null) {
			sbuf.append("Version"); //$NON-NLS-1$
			sbuf.append("="); //$NON-NLS-1$
			sbuf.append(m_repositoryVersion);
			sbuf.append(","); //$NON-NLS-1$
		}

		// Only Path and the properties can be replaced or suppressed through customMap; Type,
		// Version, Opened and IncludeBuildData cannot.
		if (serializeCustomValue(sbuf, "Path", getLocationStr(), customMap)) { //$NON-NLS-1$
			sbuf.append(","); //$NON-NLS-1$
		}

		sbuf.append("Opened"); //$NON-NLS-1$
		sbuf.append("="); //$NON-NLS-1$
		// Opened has no trailing comma, so each later field writes its own leading comma.
		sbuf.append(Boolean.toString(m_opened));

		// IncludeBuildData is written only when true; parsing leaves it false when it is absent.
		if (m_includeBuildData) {
			sbuf.append(","); //$NON-NLS-1$
			sbuf.append("IncludeBuildData"); //$NON-NLS-1$
			sbuf.append("="); //$NON-NLS-1$
			sbuf.append(m_includeBuildData);
		}
		Iterator i = m_properties.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			if (entry.getKey() != null && entry.getValue() != null) {
				// Values mapped to null by customMap are not serialized.
				// Note: customMap could override properties also
				Object val = getCustomValue(entry.getKey(), entry.getValue(), customMap);
				if (val != null) {
					sbuf.append(","); //$NON-NLS-1$
					// customMap is passed as null because the override has already been applied to
					// val.
					serializeCustomValue(sbuf, entry.getKey(), val, null);
				}
			}
		}
		return sbuf.toString();
	}

	/**
	 * Serializes the data in the repositoryInfo object.
	 */
	@Override
	public String toString() {
		return serialize();
	}

	/**
	 * Returns the current location value.
	 * 
	 * @return ICicLocation location object
	 */
	public ICicLocation getLocation() {
		return m_repositoryLocation;
	}

	/**
	 * Returns the current location String value.
	 * 
	 * @return String containing the location
	 */
	public String getLocationStr() {
		return m_repositoryLocation.toString();
	}

	/**
	 * Sets a property on the object.
	 * 
	 * @param String id Id for the property
	 * @param Object Value of the property
	 */
	public void setProperty(String a_id, Object a_value) {
		m_properties.put(a_id, a_value);
	}

	/**
	 * Returns a property from the object based on the passed ID.
	 * 
	 * @param String ID for the property
	 * @return Object Value of the property
	 */
	public Object getProperty(String a_id) {
		return m_properties.get(a_id);
	}

	/**
	 * Returns a map of all the properties. The map contains property names
	 * (strings) as keys and property objects as values.
	 * 
	 * @return Map properties of the repository
	 */
	public Map getProperties() {
		// The live map is returned, so changes made by callers alter this object and what
		// serialize writes.
		return m_properties;
	}

	/**
	 * Returns a property from the object based on the passed ID.
	 * 
	 * @param String ID for the property
	 * @return String Value of the property
	 */
	public String getStringProperty(String a_id) {
		// A non-String property value causes a ClassCastException here.
		return (String) m_properties.get(a_id);
	}

	/**
	 * Returns the repository name
	 * @return String repository name
	 */
	public String getName() {
		return m_repositoryName;
	}

	/**
	 * Sets the name for the repository
	 * @param name String name of the repository
	 */
	public void setName(String name) {
		// A null name is ignored so an existing name is never cleared.
		if (name != null) {
			m_repositoryName = name;
		}
	}

	public String getType() {
		return m_repositoryType;
	}

	/**
	 * Sets the type for the repository.
	 * @param type String type of the repository
	 */
	public void setType(String type) {
		m_repositoryType = type;
	}

	/**
	 * Returns the repository version
	 * @return String repository version
	 */
	public String getVersion() {
		return m_repositoryVersion;
	}

	/**
	 * Sets the version for the repository
	 * @param version String version of the repository
	 */
	public void setVersion(String version) {
		m_repositoryVersion = version;
	}

	/**
	 * Create a hash image of the <code>RepositoryInfo</code> that can be used
	 * as a unique identifier in maps or storing in a vector for index by hash.
	 * 
	 * Created hash code is build from repository location, version and type.
	 * 
	 * @return hash for the repoInfo
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// This uses the same fields as equals: location, version and type. Name, properties and
		// flags are left out, so objects that differ only in those are equal.
		String hashImage = getLocationStr();
		hashImage += ((m_repositoryVersion == null) ? "" : m_repositoryVersion); //$NON-NLS-1$
		hashImage += ((m_repositoryType == null) ? "" : m_repositoryType); //$NON-NLS-1$
		return hashImage.hashCode();
	}

	/**
	 * Determines equality. When comparing two <code>RepositoryInfo</code>
	 * objects the following fields are taken into account: location, version,
	 * and type.
	 */
	@Override
	public boolean equals(Object a_ri) {
		if (a_ri == this) {
			return true;
		}

		if (!(a_ri instanceof RepositoryInfo)) {
			return false;
		}

		RepositoryInfo ri = (RepositoryInfo) a_ri;
		if (!m_repositoryLocation.equals(ri.m_repositoryLocation)) {
			return false;
		}

		if (m_repositoryType != null) {
			if (!m_repositoryType.equals(ri.m_repositoryType)) {
				return false;
			}
		} else {
			if (ri.m_repositoryType != null) {
				return false;
			}
		}

		if (m_repositoryVersion != null) {
			if (!m_repositoryVersion.equals(ri.m_repositoryVersion)) {
				return false;
			}
		} else {
			if (ri.m_repositoryVersion != null) {
				return false;
			}
		}

		return true;
	}

	public void setRepositoryDescriptor(RepositoryDescriptor descriptor) {
		m_repositoryDescriptor = descriptor;
	}

	public RepositoryDescriptor getRepositoryDescriptor() {
		return m_repositoryDescriptor;
	}

	public void setOpen(boolean isOpened) {
		this.m_opened = isOpened;
	}

	public boolean isOpen() {
		return m_opened;
	}

	public void setWritable(boolean writable) {
		this.m_writable = writable;
	}

	public boolean isWritable() {
		return m_writable;
	}

	public void setIncludeBuildData(boolean includeBuildData) {
		this.m_includeBuildData = includeBuildData;
	}

	public boolean getIncludeBuildData() {
		return m_includeBuildData;
	}

	public String toShortString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RepoInfo"); //$NON-NLS-1$
		String location = getLocationStr();
		sb.append(" at '"); //$NON-NLS-1$
		sb.append(location);
		sb.append("'"); //$NON-NLS-1$
		// This throws NullPointerException if the name is null, which can happen when the
		// name-taking constructor receives a settings string with "Name=" and an empty location.
		if (!m_repositoryName.equals(location)) {
			sb.append(" name='"); //$NON-NLS-1$
			sb.append(m_repositoryName);
			sb.append("'"); //$NON-NLS-1$
		}
		return sb.toString();
	}

	public String getNonNullStringProperty(String a_id) {
		String return_value = getStringProperty(a_id);
		return return_value != null ? return_value : ""; //$NON-NLS-1$
	}

	public IStatus getLastOperationStatus() {
		// A missing status is reported as OK, never as null.
		return m_lastOperationStatus == null ? Status.OK_STATUS : m_lastOperationStatus;
	}

	public void setLastOperationStatus(IStatus status) {
		this.m_lastOperationStatus = status;
	}

	public RepositoryDigestRepositoryData getRepositoryDigestData() {
		return m_repositoryDigestData;
	}

	public void setRepositoryDigestData(RepositoryDigestRepositoryData a_rdd) {
		m_repositoryDigestData = a_rdd;
	}

	public void requestReadOnlyRepository() {
		this.m_readOnlyRepositoryRequested = true;
	}

	public boolean isReadOnlyRepositoryRequested() {
		return m_readOnlyRepositoryRequested;
	}

	public IStatus getRepositoryReportedStatus() {
		return m_repositoryReportedStatus;
	}

	public void setRepositoryReportedStatus(IStatus status) {
		this.m_repositoryReportedStatus = status;
	}

	public void setRepositoryReportedStatus(String status, String message) {
		if (status != null && message != null) {
			if (message.length() > 0) {
				if (status.equalsIgnoreCase("ERROR")) { //$NON-NLS-1$
					setRepositoryReportedStatus(new RepositoryStatus(RepositoryStatus.ST_ERROR_CANT_ADD_EXISTING_REPOSITORY_SITE_CLOSED, message));
					((RepositoryStatus) m_repositoryReportedStatus).setLocation(m_repositoryLocation.toString());
				} else if (status.equalsIgnoreCase("WARNING")) { //$NON-NLS-1$
					setRepositoryReportedStatus(new RepositoryStatus(RepositoryStatus.ST_WARNING_REPOSITORY_STATUS_WARNING, message));
				} else if (status.equalsIgnoreCase("INFO")) { //$NON-NLS-1$
					// Unrecognised status words, a null argument and an empty message all leave
					// the previous reported status unchanged.
					setRepositoryReportedStatus(new RepositoryStatus(RepositoryStatus.ST_OK_REPOSITORY_STATUS_OK, message));
				}
			}
		}

	}

	public void initializeFrom(IRepositoryInfo a_info) {
		// The other object's property map is shared, not copied, so later changes through either
		// object show in both. Name, location, type and version are left as they are.
		m_properties = a_info.getProperties();
		m_repositoryReportedStatus = a_info.getRepositoryReportedStatus();
	}

}
