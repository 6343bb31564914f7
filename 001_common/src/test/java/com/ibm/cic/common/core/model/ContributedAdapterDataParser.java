/*
 * Implements the adapter data parser interface with the least behaviour possible. It counts the
 * nesting depth across startElement and endElement calls. For each element that starts at depth
 * zero, it adds a child Element carrying that local name to one Data object. Artifact callbacks
 * return null, text is ignored, and neither a schema nor an adapter is offered.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.adapterdata.ArtifactCommonAttributes;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IAdapterDataParser;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IErrorReporter;

import java.net.URL;

import org.xml.sax.Attributes;

/**
 * The adapter data parser the test bundle contributes on <code>artifactRepositoryAdapter</code>
 * (namespace "test"): it keeps each top-level element it is given as a child named after it.
 */
public class ContributedAdapterDataParser implements IAdapterDataParser {

	/**
	 * Empty subclass, so a caller can tell by type that this parser built the adapter data.
	 */
	static class Data extends IAdapterData {
	}

	static class Element extends CommonAdapterData {
		private final String name;

		Element(String name) {
			this.name = name;
		}

		public String getElementName() {
			return name;
		}
	}

	/**
	 * One Data per parser instance; every top-level element the parser sees goes into it.
	 */
	private final Data data = new Data();
	private int depth;

	public void initialize(IInstallableUnit iu, IErrorReporter reporter) {
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The post-increment tests the depth before raising it, so only elements starting at depth
		// zero are added; nested elements only move the counter.
		if (depth++ == 0)
			data.addChild(new Element(localName));
	}

	public void endElement(String arg0, String arg1, String arg2) {
		// Keeps the counter balanced, so the next sibling is seen at depth zero again.
		depth--;
	}

	public IArtifact startArtifact(String uri, String localName, String qName, Attributes attributes, String keyString) {
		return null;
	}

	public void endArtifact() {
	}

	public IArtifact startArtifactNoKey(String uri, String localName, String qName, Attributes attributes, ArtifactCommonAttributes artAttrs) {
		return null;
	}

	public void characters(String text) {
	}

	public IAdapterData getAdapterData() {
		return data;
	}

	public URL getSchema() {
		return null;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}
}
