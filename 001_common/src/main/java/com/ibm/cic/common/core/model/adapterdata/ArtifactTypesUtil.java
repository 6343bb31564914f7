/*
 * Looks up artifact types and their key mappers by walking every registered adapter namespace in
 * ArtifactRepositoryAdapters and asking each adapter for its supported type names. The lookups by
 * type, and by namespace plus qualifier, first collect all matching mappers. The public methods
 * then require exactly one match and turn zero or several into an ArtifactTypeRegistryException.
 * The key helpers work the other way: they find the mapper whose qualifier matches an artifact key
 * and turn the key back into a value map holding entries such as "type" and "ext".
 */
package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.artifactrepo.IArtifactRepositoryAdapter;
import com.ibm.cic.common.core.internal.artifactrepo.ArtifactRepositoryAdapters;
import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.model.internal.NLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/** 
 * Utilities to deal with finding artifact type and qualifier information
 * used by the artifact type key mappers.
 */
public class ArtifactTypesUtil {
	
	/**
	 * Checked exception for a failed mapper lookup; when assertions are enabled, the constructor
	 * checks that a message is given.
	 */
	public static class ArtifactTypeRegistryException extends Exception {
		public ArtifactTypeRegistryException(String msg) {
			super(msg);
			assert msg != null;
		}
	}
	
	
	/**
	 * Gets all supported artifact types.
	 * @return types a list of artifact types sorted by type
	 */
	public static Collection getArtifactTypes() {
		final Collection namespaces = ArtifactRepositoryAdapters.getAdapterNamespaces();
		// we use LinkedHashSet just to get rid of possible duplicates
		final LinkedHashSet set = new LinkedHashSet();
		for (Iterator iterator = namespaces.iterator(); iterator.hasNext();) {
			String namespace = (String) iterator.next();
			IArtifactRepositoryAdapter adapter = ArtifactRepositoryAdapters.getAdapter(namespace);
			if (adapter == null) {
				continue; // shouldn't happen but just in case
			}
			String[] typeNames = adapter.getSupportedArtifactTypes();
			for (String type : typeNames) {
				set.add(type);
			}
		}
		// The set keeps one copy of each name even when several adapters list it, and sorting uses
		// String natural order, so adapters listing [b, a] and [a, c] yield [a, b, c].
		final ArrayList list = new ArrayList(set);
		Collections.sort(list);
		return list;
	}
	
	
	/**
	 * Gets the single key mapper registered for the given artifact type.
	 */
	public static IArtifactTypeKeyMapper getArtifactTypeKeyMapperForType(final String wantedType) throws ArtifactTypeRegistryException {
		// Zero matches and more than one match both fail; for example, if two adapters each
		// support type "x", the array has length 2 and the exception message lists both mappers.
		final IArtifactTypeKeyMapper[] mappers = getArtifactTypeKeyMappersForType(wantedType);
		if (mappers.length == 0) {
			throw new ArtifactTypeRegistryException(NLS.bind(Messages.ArtifactTypesUtil_typeNotRegistered, wantedType));
		} else if (mappers.length > 1) {
			throw new ArtifactTypeRegistryException(NLS.bind(Messages.ArtifactTypesUtil_typeRegisteredMultipleTimes, wantedType, Arrays.asList(mappers)));
		}
		return mappers[0];
	}
	
	/**
	 * Same one-match rule as the type lookup, but matching on adapter namespace and on the key
	 * qualifier of each type's mapper.
	 */
	public static IArtifactTypeKeyMapper getArtifactTypeKeyMapper(final String wantedNamespace, final String wantedQualifier) throws ArtifactTypeRegistryException {
		final IArtifactTypeKeyMapper[] mappers = getArtifactTypeKeyMappers(wantedNamespace, wantedQualifier);
		if (mappers.length == 0) {
			throw new ArtifactTypeRegistryException(NLS.bind(Messages.ArtifactTypesUtil_artifactNotRegistered, wantedNamespace, wantedQualifier));
		} else if (mappers.length > 1) {
			throw new ArtifactTypeRegistryException(NLS.bind(Messages.ArtifactTypesUtil_artifactRegisteredMultipleTimes, wantedNamespace, wantedQualifier, Arrays.asList(mappers)));
		}
		final IArtifactTypeKeyMapper mapper = mappers[0];
		return mapper;
	}
	
	// a null wantedType matches every type
	private static IArtifactTypeKeyMapper[] getArtifactTypeKeyMappersForType(final String wantedType) {
		// Every supported type of each adapter is checked, so a type listed by two adapters, or
		// twice by one, yields one mapper per listing.
		final Collection namespaces = ArtifactRepositoryAdapters.getAdapterNamespaces();
		final ArrayList list = new ArrayList();
		for (Iterator iterator = namespaces.iterator(); iterator.hasNext();) {
			String namespace = (String) iterator.next();
			IArtifactRepositoryAdapter adapter = ArtifactRepositoryAdapters.getAdapter(namespace);
			if (adapter == null) {
				continue; // shouldn't happen but just in case
			}
			String[] typeNames = adapter.getSupportedArtifactTypes();
			for (String type : typeNames) {
				if (wantedType == null || wantedType.equals(type)) {
					IArtifactTypeKeyMapper mapper = adapter.getTypeKeyMapper(type);
					list.add(mapper);
				}
			}
		}
		return (IArtifactTypeKeyMapper[]) list.toArray(new IArtifactTypeKeyMapper[list.size()]);
	}
	
	private static IArtifactTypeKeyMapper[] getArtifactTypeKeyMappers(final String wantedNamespace, final String wantedQualifier) {
		final Collection namespaces = ArtifactRepositoryAdapters.getAdapterNamespaces();
		final ArrayList list = new ArrayList();
		for (Iterator iterator = namespaces.iterator(); iterator.hasNext();) {
			String namespace = (String) iterator.next();
			// Only the adapter registered under wantedNamespace is examined; a null
			// wantedNamespace matches no namespace and gives an empty array.
			if (!namespace.equals(wantedNamespace)) {
				continue;
			}
			IArtifactRepositoryAdapter adapter = ArtifactRepositoryAdapters.getAdapter(namespace);
			if (adapter == null) {
				continue; // shouldn't happen but just in case
			}
			String[] typeNames = adapter.getSupportedArtifactTypes();
			for (String type : typeNames) {
				IArtifactTypeKeyMapper mapper = adapter.getTypeKeyMapper(type);
				ArtifactTypeInfo ati = mapper.getArtifactTypeInfo();
				// Every type mapper of that adapter is asked for its info, and each one whose key
				// qualifier equals wantedQualifier is kept.
				if (ati.getKeyQualifier().equals(wantedQualifier)) {
					list.add(mapper);
				}
			}
		}
		return (IArtifactTypeKeyMapper[]) list.toArray(new IArtifactTypeKeyMapper[list.size()]);
	}
	
	/**
	 * Returns the "type" entry of the map built by getArtifactTypeValues, or null when no mapper
	 * in the key's namespace has a matching qualifier.
	 */
	public static String getArtifactType(IArtifactKey key) {
		Map cdlValues = getArtifactTypeValues(key);
		if (cdlValues != null) {
			return (String)cdlValues.get("type"); //$NON-NLS-1$
		}
		return null;
	}
	
	public static String getArtifactExt(IArtifactKey key) {
		Map cdlValues = getArtifactTypeValues(key);
		if (cdlValues != null) {
			return (String)cdlValues.get("ext"); //$NON-NLS-1$
		}
		return null;
	}
	
	/**
	 * Unlike the lookups above, the first mapper whose qualifier matches the key wins, and
	 * duplicates are not reported.
	 */
	public static Map getArtifactTypeValues(IArtifactKey key) {
		final IArtifactTypes types = ArtifactRepositoryAdapters.getAdapter(key.getNamespace());
		// With no adapter for the namespace the array is empty, so the loop never runs and types
		// is never dereferenced; the method then returns null.
		final String[] strTypes = types == null ? new String[0] : types.getSupportedArtifactTypes();
		for (String strType : strTypes) {
			final IArtifactTypeKeyMapper km = types.getTypeKeyMapper(strType);
			final ArtifactTypeInfo ati = km.getArtifactTypeInfo();
			if (ati.getKeyQualifier().equals(key.getQualifier())) {
				return km.makeTypeArgsFromKey(key);
			}
		}
		return null;
	}
	
}
