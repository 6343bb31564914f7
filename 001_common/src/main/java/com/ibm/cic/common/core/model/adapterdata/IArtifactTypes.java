package com.ibm.cic.common.core.model.adapterdata;

/**
 * Implemented by plugins that contribute artifact types. Each type returned by
 * getSupportedArtifactTypes must have a key mapper.
 */
public interface IArtifactTypes {

	/**
	 * The name in a &lt;artifact&gt; xml element specifying the artifact type.
	 */
	public static final String ARTIFACT_TYPE_ARG_NAME = "type";

	/**
	 * &lt;xmlns:type interface="" implementation="" version=""&gt;<br>
	 * &lt;artifacts&gt;<br>
	 * &lt;iu id="foo"&gt;<br>
	 * &lt;type:someType id="someIDForThatType"/&gt;<br>
	 */
	public static final String ARTIFACT_ID_ARG_NAME = "id";

	/**
	 * The name of the attribute specifying the artifact version.
	 */
	public static final String ARTIFACT_VERSION_ARG_NAME = "version";

	/**
	 * The name of the attribute specifying the file extension of the artifact.
	 */
	public static final String ARTIFACT_EXT_ARG_NAME = "ext";

	/**
	 * The typed artifacts supported by the plugin embedding the Artifact Types
	 * extension. Must not be null.
	 * 
	 * @return A non-null array of types.
	 */
	public String[] getSupportedArtifactTypes();

	/**
	 * Returns the key mapper for one of the supported types.
	 */
	public IArtifactTypeKeyMapper getTypeKeyMapper(String type);
	
}
