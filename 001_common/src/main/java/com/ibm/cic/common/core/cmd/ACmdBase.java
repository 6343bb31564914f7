package com.ibm.cic.common.core.cmd;

import org.eclipse.core.runtime.IStatus;

/**
 * A command element can be a switch or a param
 */
public abstract class ACmdBase {

	/**
	 * The hash mixes only the header and id, which never change after construction, so the
	 * element stays findable in a hash-based collection; a null in either counts as zero.
	 */
	@Override
	public int hashCode() {
		return (m_header == null ? 0 : m_header.hashCode())
				^ (m_id == null ? 0 : m_id.hashCode());
	}

	/* Store the string representation */
	private String m_strValue;
	private final String m_header;
	/* Description of what this parameter is for */
	private String m_description;
	private String m_useExamples;
	/* How important is this element to the typical user */
	private int m_userLevel = 1;

	public String getDescription() {
		return m_description;
	}

	public int getLevel() {
		return m_userLevel;
	}

	public void setLevel(int level) {
		m_userLevel = level;
	}

	public void setDescription(String a_descr) {
		m_description = a_descr;
	}

	public String getUseExample() {
		return m_useExamples;
	}

	public void setUseExample(String a_example) {
		m_useExamples = a_example;
	}

	private final String m_id;

	protected ACmdBase(String a_id, String a_header) {
		m_id = a_id;
		m_header = a_header;
	}

	public String id() {
		return m_id;
	}

	public String getHeader(){
		return m_header;
	}
	
	/**
	 * Loaded means a value was stored; reset() clears it, so a reset element counts as not loaded.
	 */
	public boolean isLoaded() {
		if (m_strValue != null)
			return true;
		else
			return false;
	}

	/**
	 * Provide the string representation for this parameter
	 */
	public String getStrVal() {
		return m_strValue;
	}

	/**
	 * Subclasses that parse the argument into a typed value override this; the base class returns
	 * the raw string.
	 */
	public Object getObjVal() {
		return m_strValue;
	}

	public void setStrValue(String a_strValue) {
		m_strValue = a_strValue;
	}

	/**
	 * Reads this element's data from the iterator and reports any problem in the returned status.
	 */
	abstract IStatus loadCommandLineData(ACmdManager cm, CmdIterator cmdIterator);

	public void reset() {
		m_strValue = null;
	}

}
