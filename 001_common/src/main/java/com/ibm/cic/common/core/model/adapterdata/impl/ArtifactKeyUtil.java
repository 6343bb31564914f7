/*
 * Orders, serialises and compares artifact keys. The comparator orders keys field by field and
 * backs the sorted set factory, so keys it ranks equal count as duplicates there. toCombinedString
 * gives the comma-joined five-field form that ArtifactKey.toUniqueString and toString return;
 * ArtifactKey rejects commas in namespace, qualifier and id.
 */
package com.ibm.cic.common.core.model.adapterdata.impl;

import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.osgi.framework.Version;

public abstract class ArtifactKeyUtil {
	
	
	/**
	 * Compares namespace, then qualifier, id string and version; the path decides only when all
	 * four tie.
	 */
	public static class ArtifactKeyComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			IArtifactKey a = (IArtifactKey) o1;
			IArtifactKey b = (IArtifactKey) o2;
			if (a == b)
				return 0;
			int r;
			r = a.getNamespace().compareTo(b.getNamespace());
			if (r != 0)
				return r;
			r = a.getQualifier().compareTo(b.getQualifier());
			if (r != 0)
				return r;
			r = a.getId().getId().compareTo(b.getId().getId());
			if (r != 0)
				return r;
			r = a.getVersion().compareTo(b.getVersion());
			if (r != 0)
				return r;
			// Paths are compared by their string form, so "a/b" sorts before "b".
			r = a.getPath().toString().compareTo(b.getPath().toString());
			return r;
		}
	}

	/**
	 * Keys equal in all five comparator fields collapse into one entry.
	 */
	public static Collection getSortedArtifactKeysSet() {
		return new TreeSet(new ArtifactKeyComparator());
	}

	public static String toCombinedString(IArtifactKey key) {
		String[] segments = new String[5];
		segments[0] = key.getPath().toString();
		segments[1] = key.getNamespace();
		segments[2] = key.getQualifier();
		segments[3] = key.getId().getId();
		// A key with path "a/b", namespace "ns", qualifier "q", id "x" and version 1.0 becomes
		// "a/b,ns,q,x,1.0.0"; with the empty version it ends in "x,".
		segments[4] = (key.getVersion().equals(Version.emptyVersion)) ? "" : key.getVersion().toString(); // empty version is written as an empty string //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < segments.length; i++) {
			sb.append(segments[i]);
			if (i != segments.length - 1)
				sb.append(','); 
		}
		return sb.toString();
	}

	/**
	 * Answer true if two IArtifactKeys represent the same artifact; i.e all match except for version.
	 */
	public static boolean isSameArtifactKeyIgnoreVersion(IArtifactKey xk, IArtifactKey yk) {
		// Uses IIdentity.equals for the id, while the comparator compares id strings.
		if(xk.getNamespace().equals ( yk.getNamespace() ) && 
				xk.getQualifier().equals( yk.getQualifier() ) && 
				xk.getId().equals(yk.getId()) && 
				xk.getPath().equals(yk.getPath())) {
			return true;
		}
		return false;
	}
	
	public static boolean isSameArtifactIgnoreVersion(IArtifact x, IArtifact y) {
		return isSameArtifactKeyIgnoreVersion(x.getKey(), y.getKey());
	}

}
