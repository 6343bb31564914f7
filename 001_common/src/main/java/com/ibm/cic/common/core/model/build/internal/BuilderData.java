/*
 * Strips a "build" prefix plus one separator character from an element name, storing the local
 * name, and rebuilds a "build:"-prefixed name for persistence.
 */
package com.ibm.cic.common.core.model.build.internal;

import com.ibm.cic.common.core.model.IBuilderData;

public class BuilderData extends BuilderDataElement implements IBuilderData {

	public BuilderData(String elemName) {
		this.name = getLocalName(elemName);
	}

	private String getLocalName(String elemName) {
		// For example, "build:foo" becomes "foo", while "build:" alone is kept whole because it
		// has nothing after the separator.
		if (elemName.startsWith("build") && elemName.length() > "build".length() + 1) {
			return elemName.substring("build".length()+1);
		}
		return elemName;
	}

	@Override
	public String getPersistedName() {
		final StringBuffer ret = new StringBuffer("build");
		ret.append(':');
		ret.append(name);
		return ret.toString();
	}

}
