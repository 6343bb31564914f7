/*
 * Base for adapter data elements that render themselves as XML. Subclasses supply the element name
 * and may override the hooks for attribute pairs, text, children and artifact. toXML walks that
 * tree recursively into one StringBuffer. When an element has an artifact, its content info is
 * written right after the start tag. NameValuePairs collects the attributes as a flat list of
 * names and values.
 */
package com.ibm.cic.common.core.model.adapterdata;

import com.ibm.cic.common.core.utils.XMLUtil;
import com.ibm.cic.common.downloads.ContentInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a base class for an a object that defines the adapter data
 * needed to install an artifact. It allows for data to be maintained in an XML
 * file and a wrapper for basic XML file per java object XML schema logic.
 */
public abstract class CommonAdapterData implements IHasAdapterDataChildren, Cloneable {

	private int lineNumber;

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	/**
	 * Gives the same XML as toXML(false), starting with no indent.
	 */
	@Override
	public String toString() {
		return toXML(false);
	}

	public String toXML(boolean forInconsistentIuCheck) {
		final StringBuffer sb = new StringBuffer();
		toXML(sb, NO_INDENT, forInconsistentIuCheck);
		return sb.toString();
	}

	public IArtifact getArtifact() {
		return null;
	}

	public void setArtifact(IArtifact artifact) {
		throw new com.ibm.cic.common.core.utils.UnsupportedOperationException();
	}

	public String getName() {
		return getElementName();
	}

	public abstract String getElementName();

	protected NameValuePairs getAttrNameValuePairs() {
		return NameValuePairs.NONE;
	}

	protected String getElementText() {
		return NO_ELEMENT_TEXT;
	}

	@Override
	public CommonAdapterData[] getChildren() {
		return NO_CHILDREN;
	}

	/**
	 * Opens the start tag without closing it so content info can follow. An element with neither
	 * children nor text then closes as "/>". Otherwise the text is escaped and each child goes on
	 * its own line, two spaces deeper. For example, an element with text and one empty child at
	 * indent "" renders the start tag and the escaped text, then a newline and the child at indent
	 * "  ", then a newline and the end tag.
	 */
	private void toXML(StringBuffer sb, String indent, boolean forInconsistentIuCheck) {
		String elemName = getElementName();
		NameValuePairs nameValuePairs = getAttrNameValuePairs();
		XMLUtil.unterminatedElement(elemName, nameValuePairs.toArray(), sb, indent);
		IArtifact artifact = getArtifact();
		if (artifact != null) {
			ContentInfoUtil.appendContentInfoXML(sb, artifact.getContentInfo(), forInconsistentIuCheck);
		}

		CommonAdapterData[] children = getChildren();
		String elemText = getElementText();

		if (children.length == 0 && elemText.length() == 0) {
			// no body at all
			sb.append("/>"); //$NON-NLS-1$
			return;
		}

		// print body
		sb.append('>');
		sb.append(XMLUtil.escape(elemText));

		String newIndent = indent + "  ";
		for (CommonAdapterData child : children) {
			sb.append('\n');
			child.toXML(sb, newIndent, forInconsistentIuCheck);
		}

		// Only when there are children does the end tag go on its own line at the parent's indent;
		// text-only elements close on the same line.
		if (children.length != 0) {
			sb.append('\n').append(indent);
		}

		sb.append("</").append(elemName).append('>');
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so arrays or objects referenced by subclass fields
		// are shared with the clone.
		CommonAdapterData clone = (CommonAdapterData) super.clone();
		return clone;
	}

	public boolean useProfileLocaleForNLProperty() {
		return false;
	}

	private static final String NO_INDENT = ""; //$NON-NLS-1$
	/** The string to return when an element has no text */
	protected static final String NO_ELEMENT_TEXT = ""; //$NON-NLS-1$

	/**
	 * Attributes are kept in one list as alternating name and value strings, which toArray hands
	 * to XMLUtil in that order.
	 */
	protected static class NameValuePairs {
		public static final NameValuePairs NONE = new NameValuePairs();
		private final List pairs = new ArrayList(8);

		public NameValuePairs() {
		}

		public NameValuePairs(String name, Object value) {
			this();
			add(name, value);
		}

		/**
		 * A null value is dropped together with its name, so optional attributes are simply left
		 * out.
		 */
		public NameValuePairs add(String name, Object value) {
			if (value != null) {
				pairs.add(name);
				pairs.add(value.toString());
			}
			return this;
		}

		public NameValuePairs add(String name, Object value, Object defaultValue) {
			return add(name, value != null ? value : defaultValue);
		}

		public NameValuePairs add(String name, boolean value) {
			return add(name, Boolean.toString(value));
		}

		public NameValuePairs addIf(boolean condition, String name, Object value) {
			if (condition) {
				add(name, value);
			}
			return this;
		}

		/**
		 * Adds the pair only when value is true, with the text "true"; addIfFalse mirrors this, so
		 * addIfFalse("x", false) adds x with "false" and addIfFalse("x", true) adds nothing.
		 */
		public NameValuePairs addIfTrue(String name, boolean value) {
			return addIf(value, name, Boolean.toString(value));
		}

		public NameValuePairs addIfFalse(String name, boolean value) {
			return addIf(!value, name, Boolean.toString(value));
		}

		public String[] toArray() {
			return (String[]) pairs.toArray(new String[pairs.size()]);
		}

	}

	/** The empty CommonAdapterData array */
	protected static final CommonAdapterData[] NO_CHILDREN = new CommonAdapterData[0];
}
