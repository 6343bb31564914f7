package com.ibm.cic.common.core.model.utils;

/**
 * Encapsulate an invalid feature id in an exception
 */
public class InvalidFeatureIdException extends Exception{
	/**
	 * Holds the ID exactly as it was passed, which may be null.
	 */
	private final String featureId;

	/**
	 * Constructor
	 * @param aFeatureId feature Id that is in error.
	 */
	public InvalidFeatureIdException(String aFeatureId) {
		// The message stays null; callers read the ID through getFeatureId.
		super();
		featureId = aFeatureId;
	}
	/**
	 * Return the feature id that was identified to be in error
	 * @return String with feature Id
	 */
	public String getFeatureId(){
		return featureId;
	}
}
