/*
 * Keeps one builder-data node in memory: CICParser creates the tree through newChild, setAttribute
 * and setValue, and readers get arrays copied from the internal collections.
 */
package com.ibm.cic.common.core.model.build.internal;

import com.ibm.cic.common.core.model.IBuildDataElement;
import com.ibm.cic.common.core.model.IBuilderData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of builder data: a name, attributes in the order set, a value and child elements.
 */
public class BuilderDataElement implements IBuildDataElement {

	protected String name;
	private String value;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>(4);
	private final List<IBuildDataElement> children = new ArrayList<IBuildDataElement>(2);

	public void addChild(IBuildDataElement child) {
		children.add(child);
	}

	public IBuildDataElement[] getChildren() {
		// A new array on every call, so changing it leaves the children unchanged.
		return children.toArray(new IBuildDataElement[children.size()]);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setAttribute(String name, String value) {
		// Setting a name again replaces the value but keeps the name's first position.
		attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	/**
	 * The same field as getName here.
	 */
	public String getPersistedName() {
		return name;
	}

	/**
	 * Children are builder data too, persisted in the builder data namespace; BuilderData takes
	 * the prefixed name, so a child named e.g. "buildId" keeps its name.
	 */
	public IBuildDataElement newChild(String childName) {
		// The child is attached before it is returned, so the caller fills it in place.
		IBuildDataElement child = new BuilderData(IBuilderData.NS_PREFIX + ':' + childName);
		addChild(child);
		return child;
	}
}
