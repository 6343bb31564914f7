/*
 * Holds what the pool needs to find and open one repository: name, type, version and location, the
 * open and writable flags, a property map, and two separate status slots, one for what the
 * repository itself reported and one for the last operation performed on it.
 */
package com.ibm.cic.common.core.repository;

import com.ibm.cic.common.core.repository.digest.RepositoryDigestRepositoryData;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * What identifies a repository and how it is opened: name, type, version, location and properties,
 * with the statuses it reported last.
 */
public interface IRepositoryInfo {

	public ICicLocation getLocation();

	public String getLocationStr();

	public String getName();

	public void setName(String name);

	public String getType();

	public void setType(String type);

	public String getVersion();

	public void setVersion(String version);

	public boolean isOpen();

	public void setOpen(boolean isOpened);

	public boolean isWritable();

	public void setWritable(boolean writable);

	public Object getProperty(String id);

	public String getStringProperty(String id);

	public void setProperty(String id, Object value);

	/** @return the live map of the properties */
	public Map getProperties();

	public String serializeCustom(Map customMap);

	public void setIncludeBuildData(boolean includeBuildData);

	public RepositoryDescriptor getRepositoryDescriptor();

	public RepositoryDigestRepositoryData getRepositoryDigestData();

	/**
	 * The status the repository reported is kept apart from the last operation's status, so
	 * setting one never overwrites the other.
	 */
	public IStatus getRepositoryReportedStatus();

	public void setRepositoryReportedStatus(IStatus status);

	public void setRepositoryReportedStatus(String status, String message);

	public IStatus getLastOperationStatus();

	public void setLastOperationStatus(IStatus status);

	public boolean isReadOnlyRepositoryRequested();
}
