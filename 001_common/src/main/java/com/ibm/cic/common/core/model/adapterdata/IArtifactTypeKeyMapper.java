package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.model.IIdentity;

import java.util.Map;

import org.osgi.framework.Version;

/**
 * Converts between the attributes of an XML artifact element and an artifact key. Output of
 * makeTypeArgsFromKey must be accepted by makeKeyFromTypeArgs.
 */
public interface IArtifactTypeKeyMapper {

	/**
	 * 
	 * @param type The XML type of artifact, without namespace prefix.
	 * @param id The id parsed from an XML artifact attribute value.
	 * @param version The version parsed from an XML artifact attribute value.
	 * @param typeFields The typeFields parsed from an XML artifact type fields.
	 * @return The identity key.
	 * @throws IllegalArgumentException if no key can be made from the arguments.
	 */
	public IArtifactKey makeKeyFromTypeArgs(String type,
			IIdentity id, Version version, Map typeFields) throws IllegalArgumentException;

	/**
	 * The XML output needs to specify the full id, version, and fields for the
	 * artifact key and any extra type specific fields.
	 * 
	 * @param key
	 *            The artifact key.
	 * @return A Map mapping ARTIFACT_ID_ARG_NAME, ARTIFACT_VERSION_ARG_NAME,
	 *         ARTIFACT_EXT_ARG_NAME, etc. to corresponding values.
	 */
	public Map makeTypeArgsFromKey(IArtifactKey key);

	/**
	 * Describes the artifact type that this mapper builds keys for.
	 */
	public ArtifactTypeInfo getArtifactTypeInfo();
	
	
}
