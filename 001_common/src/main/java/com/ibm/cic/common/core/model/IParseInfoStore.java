package com.ibm.cic.common.core.model;

/**
 * Keeps where a model object was read from, so that messages about it can name the line.
 */
public interface IParseInfoStore {

	/**
	 * Returns the line of the metadata on which this object starts.
	 * 
	 * @return the line number, or 0 if unknown
	 */
	public int getLineNumber();

	/**
	 * Records the line of the metadata on which this object starts; set by the parser.
	 * 
	 * @param line the line number
	 */
	public void setLineNumber(int line);
}
