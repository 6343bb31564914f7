/*
 * Mutable holder for an artifact type name, its key namespace and key qualifier, and the names of
 * attributes specific to that type.
 */
package com.ibm.cic.common.core.model.adapterdata;

public final class ArtifactTypeInfo {
	public ArtifactTypeInfo() {}
	
	private String type;
	private String keyNamespace;
	private String keyQualifier;
	private String[] typeSpecificAttributeNames = EMPTY_STRING_ARRAY;

	public String getType() {
		return this.type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getKeyNamespace() {
		return this.keyNamespace;
	}
	public void setKeyNamespace(String keyNamespace) {
		this.keyNamespace = keyNamespace;
	}
	
	public String getKeyQualifier() {
		return this.keyQualifier;
	}
	public void setKeyQualifier(String keyQualifier) {
		this.keyQualifier = keyQualifier;
	}
	
	public String[] getTypeSpecificAttributeNames() {
		return this.typeSpecificAttributeNames;
	}
	/**
	 * A null argument is stored as the shared empty array, so the getter never returns null and
	 * callers can loop over its result directly.
	 */
	public void setTypeSpecificAttributeNames(String[] typeSpecificAttributeNames) {
		this.typeSpecificAttributeNames = 
			typeSpecificAttributeNames != null ? typeSpecificAttributeNames : EMPTY_STRING_ARRAY;
	}
	
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
}
