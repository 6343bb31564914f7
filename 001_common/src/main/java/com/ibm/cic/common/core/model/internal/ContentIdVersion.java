/*
 * Comparison key built from a content object's runtime class, id and version. create takes the id
 * from the qualified id for installable units and from the identity for other content.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IInstallableUnit;

import org.osgi.framework.Version;

public class ContentIdVersion {
	private final Class cls;
	private final String id;
	private final Version version;

	private ContentIdVersion(Class cls, String id, Version version) {
		this.cls = cls;
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public static ContentIdVersion create(IContent content) {
		if (content instanceof IInstallableUnit) {
			IInstallableUnit iu = (IInstallableUnit) content;
			return new ContentIdVersion(content.getClass(), iu.getQualifiedId().getId(), content.getVersion());
		}
		return new ContentIdVersion(content.getClass(), content.getIdentity().getId(), content.getVersion());
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof ContentIdVersion))
			return false;

		ContentIdVersion that = (ContentIdVersion) obj;

		// The class is part of equality, so equal id and version with different classes stay
		// distinct; hashCode omits the class, which still gives equal keys equal hashes.
		if (id.equals(that.id) && version.equals(that.version) && cls.equals(that.cls))
			return true;

		return false;
	}

	public int hashCode() {
		return this.id.hashCode() ^ this.version.hashCode();
	}

	public String toString() {
		// For example, id a.b with version 1.0.0 prints as a.b_1.0.0.
		return new StringBuilder(String.valueOf(id)).append("_").append(version).toString();
	}
}
