package com.ibm.cic.common.core.model.adapterdata.impl;

import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

/**
 * 
 * Logical Artifact key, using a path and a set of string values, and an version.
 * 
 */
public class ArtifactKey implements IArtifactKey {

	/**
	 * Number of segments in the combined string form of a key.
	 */
	static final int NO_SEGMENTS = 5;
	
	/**
	 * The comma separates segments in the combined string. The constructor therefore rejects it in
	 * namespace, qualifier and id, so toUniqueString always yields exactly five comma-separated
	 * segments for those parts.
	 */
	private static final char SEP_CHAR = ','; 
	
	private final IPath path;
	private final String namespace;
	private final String qualifier;
	private final IIdentity id;
	private final Version version;	

	
	/**
	 * Construct a logical artifact key. None of the arguments may be null.
	 */
	public ArtifactKey(IPath path, String namespace, String qualifier, IIdentity id, Version version) {
		// verify assertions about valid values -- runtime checks for now
		if (namespace.indexOf(SEP_CHAR) != -1)
			throw new IllegalArgumentException("comma not allowed in namespace"); //$NON-NLS-1$
		if (qualifier.indexOf(SEP_CHAR) != -1)
			throw new IllegalArgumentException("comma not allowed in qualifier"); //$NON-NLS-1$
		if (id.getId().indexOf(SEP_CHAR) != -1)
			throw new IllegalArgumentException("comma not allowed in id"); //$NON-NLS-1$
		this.path = path;
		this.namespace = namespace;
		this.qualifier = qualifier;
		this.id = id;
		this.version = version;
	}
	
	/**
	 * Copies the values of any IArtifactKey. The comma checks run again on them, so a foreign key
	 * with a comma in namespace, qualifier or id is rejected here.
	 */
	public ArtifactKey(IArtifactKey rhs) {
		this(rhs.getPath(), rhs.getNamespace(), rhs.getQualifier(), rhs.getId(), rhs.getVersion());
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.adapterdata.IArtifactKey#getPath()
	 */
	public IPath getPath() {
		return path;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.adapterdata.IArtifactKey#getNamespace()
	 */
	public String getNamespace() {
		return namespace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.adapterdata.IArtifactKey#getQualifier()
	 */
	public String getQualifier() {
		return qualifier;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.adapterdata.IArtifactKey#getId()
	 */
	public IIdentity getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.core.model.adapterdata.IArtifactKey#getVersion()
	 */
	public Version getVersion() {
		return version;
	}
	
	@Override
	public int hashCode() {
		// Uses the same five fields that equals compares, so equal keys get equal hashes. Each
		// step multiplies the running value by 17 before adding the next field.
		int hash = id.hashCode();
		hash = 17 * hash + version.hashCode();
		hash = 17 * hash + namespace.hashCode();
		hash = 17 * hash + qualifier.hashCode();
		hash = 17 * hash + path.hashCode();
		return hash;
	}
	
	@Override
	public String toString() {
		return "ArtifactKey=" + toUniqueString(); //$NON-NLS-1$
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only ArtifactKey instances can be equal. Another IArtifactKey with identical values
		// returns false here, even though ArtifactKeyComparator would return 0 for it.
		if (!(obj instanceof ArtifactKey)){
			return false;
		}

		ArtifactKey ak = (ArtifactKey) obj;
		if ( ak.id.equals(this.id) && 
				ak.version.equals(this.version) &&
				ak.namespace.equals(this.namespace) && 
				ak.qualifier.equals(this.qualifier) &&
				ak.path.equals(this.path)) {
			return true;
		}
		return false;
	}

	/**
	 * Same text as ArtifactKeyUtil.toCombinedString. For example, path "a", namespace "ns",
	 * qualifier "q", id "x" and version 1.0.0 give "a,ns,q,x,1.0.0".
	 */
	public String toUniqueString() {
		return ArtifactKeyUtil.toCombinedString(this);
	}

}
