/*
 * Reads artifact table-of-contents XML into the model objects held by a TOC holder or a
 * contained-set holder, using a SAX parser with external entities turned off. Both entry points
 * share one handler that keeps a stack: each subclass constructor seeds it with its holder, most
 * recognised start tags build a model object, attach it to the object beneath and push it, and the
 * matching end tag pops it again. The format version comes from an "atoc" processing instruction
 * and is checked against a tolerance range when the root or top contained set is reached. Parse
 * failures are logged and reach callers as IOException or DownloadException.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.utils.CicCommonCorePluginTrace;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.internal.DigestAttributes;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.downloads.DigestValue;
import com.ibm.cic.common.downloads.DownloadException;
import com.ibm.cic.common.downloads.SimpleContentInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class ArtifactTocReader {
	
	private static final CicCommonCorePluginTrace trace = ComIbmCicCommonCorePlugin.getTrace();
	
	/*
	 * Repository files are read without resolving external entities.
	 */
	private static SAXParser newParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		return factory.newSAXParser();
	}
	
	/**
	 * Fills the Toc inside tocHolder from the stream; the stream is closed in every case, and
	 * parser setup or SAX failures are logged and rethrown as IOException carrying the original
	 * exception text.
	 */
	public static void parseToc(ArtifactTableOfContents.Parameters params, ArtifactTableOfContents.TocHolder tocHolder,
			InputStream input) throws IOException {
		
		trace.entering(tocHolder.getLocation());

		try {
			SAXParser parser = newParser();
			parser.parse(input, new TocHandler(params, tocHolder));
		} catch (ParserConfigurationException e) {
			Logger.getGlobalLogger().error(e.getLocalizedMessage());
			throw new IOException(e.toString());
		} catch (SAXException e) {
			Logger.getGlobalLogger().error(e.getLocalizedMessage());
			throw new IOException(e.toString());
		} catch (IOException e) {
			trace.catching(e);
			throw e;
		} finally {
			// Closing here happens after both success and failure, so callers must not reuse the
			// stream.
			input.close();
			trace.exiting();
		}
	}
	
	/**
	 * Stack entry that marks the start of a separately loaded contained set: it keeps the
	 * referencing element, which is later read for the artifact namespace, and the holder that
	 * receives the parsed set.
	 */
	private static class ContainedSetHolderState {
		
		private final ElementHolder.IHasHREF ref;
		private final ArtifactTableOfContents.ContainedSetHolder holder;
		
		public ContainedSetHolderState(ElementHolder.IHasHREF ref, ArtifactTableOfContents.ContainedSetHolder holder) {
			this.ref = ref;
			this.holder = holder;
		}

		public ArtifactTableOfContents.ContainedSetHolder getHolder() {
			return holder;
		}

		public ElementHolder.IHasHREF getRef() {
			return ref;
		}
	}
	
	/**
	 * Parses a contained-set file referenced by ref into csetHolder; location is used only in
	 * messages. Unlike parseToc, the stream is not closed here.
	 */
	public static void parseContainedSet(ArtifactTableOfContents.Parameters params, ElementHolder.IHasHREF ref, ArtifactTableOfContents.ContainedSetHolder csetHolder,
			String location, InputStream input) throws IOException {
		trace.entering(new Object[]{csetHolder.getLocation(), location});
		
		try {
			SAXParser parser = newParser();
			parser.parse(input, new ContainedSetHandler(params, ref, csetHolder, location));
		} catch (IOException e) {
			trace.catching(e);
			throw e;
		} catch (Exception e) {
			trace.catching(e);
			throw new DownloadException(NLS.bind(Messages.Failed_to_parse_file, location), e);
		}
		
		trace.exiting();
	}

	private static class AbstractContentHandler extends DefaultHandler implements ArtifactTableOfContents.XMLConstants, AtocVersionInfo {
		
		/**
		 * Parse stack: bottom is the holder or ContainedSetHolderState pushed by the subclass
		 * constructor, above it the chain of open recognised elements; endDocument pops the bottom
		 * entry.
		 */
		protected Stack state = new Stack();
		protected final ArtifactTableOfContents.Parameters params;
		protected String location;
		/**
		 * Stays null unless an "atoc" processing instruction is seen; null is later treated as
		 * ATOC_VERSION_0.
		 */
		protected Version version;
		
		public AbstractContentHandler(ArtifactTableOfContents.Parameters params, String location) {
			this.params = params;
			this.location = location;
		}

		public void processingInstruction(String target, String data) {
			if ("atoc".equals(target)) {
				version = MetaInfo.extractVersion(data);
			}
		}

		/**
		 * Returns the declared version, or ATOC_VERSION_0 when none was declared, and fails with
		 * the current locator position if it lies outside ATOC_TOLERANCE.
		 */
		private Version ensureVersionCompatibility() throws SAXParseException {
			Version effective;
			if (version == null) {
				effective = ATOC_VERSION_0; 
			} else {
				effective = version;
			}
			if (!ATOC_TOLERANCE.isIncluded(effective)) {
				throw new SAXParseException(NLS.bind(Messages.ArtifactTocParser_incompatible_version, location, effective, ATOC_TOLERANCE), locator);
			}
			return effective;
		}
		
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The root only does anything when parsing a TOC file; in a contained-set file the top
			// is a ContainedSetHolderState, so nothing is pushed, while endElement still pops one
			// entry.
			if (qName.equals("atoc")) {
				Object top = state.peek();
				if (top instanceof ArtifactTableOfContents.TocHolder) {
					ArtifactTableOfContents.TocHolder tocHolder = (ArtifactTableOfContents.TocHolder) top;
					
					String value = attributes.getValue("etag");
					if (value != null) {
						tocHolder.getToc().setETag(value);
					}

					// Runs after the prolog, so a processing instruction placed before the root
					// element has already set the version.
					Version effVer = ensureVersionCompatibility();
					tocHolder.getToc().setVersion(effVer);
					
					state.push(tocHolder.getToc());
				}
			} else if (qName.equals("cset")) {
				ArtifactTocModel.AbstractContainedSet cs;

				// With an href the set is only a reference to another file; its digests and size
				// are recorded only when the parameters support digests.
				String href = attributes.getValue("href");
				if (href != null) {
					ArtifactTocModel.ContainedSetReference csr = new ArtifactTocModel.ContainedSetReference();
					csr.initHREF(href);
					if (params.supportDigests()) {
						SimpleContentInfo sci =new SimpleContentInfo();
						DigestAttributes.setDigestValues(attributes, false, sci);
						String sz = attributes.getValue("size");
						if (sz != null) {
							long size = Long.parseLong(sz);
							sci.setSize(size);
						}
						csr.setContentInfo(sci);
					}
					cs = csr;
				} else {
					cs = new ArtifactTocModel.ContainedSet();
				}

				// Only the first captured attribute present is stored, because of the break.
				for (String attr : CONTAINED_SET_CAPTURED_ATTRIBUTES) {
					String value = attributes.getValue(attr);
					if (value != null) {
						cs.setAttr(attr, value);
						break;
					}
				}

				String value = attributes.getValue("etag");
				if (value != null) {
					cs.setETag(value);
				}

				// The parent decides how the set is attached: added to the Toc's contents,
				// installed as the holder's single set (with a version check), or appended to an
				// enclosing set.
				Object top = state.peek();
				if (top instanceof ArtifactTocModel.Toc) {
					ArtifactTocModel.Toc tocAtTop = (ArtifactTocModel.Toc) top;
					cs.initContainer(tocAtTop);
					tocAtTop.getContents().add(cs);
				} else if (top instanceof ContainedSetHolderState) {
					ContainedSetHolderState cshs = (ContainedSetHolderState) top;
					ArtifactTableOfContents.ContainedSetHolder csh = cshs.getHolder();
					csh.setContainedSet((ArtifactTocModel.ContainedSet) cs);
					cs.initContainer(csh);

					Version effVer = ensureVersionCompatibility();
					((ArtifactTocModel.ContainedSet) cs).setVersion(effVer);
				} else if (top instanceof ArtifactTocModel.ContainedSet) {
					ArtifactTocModel.ContainedSet csetContainer = (ArtifactTocModel.ContainedSet) top;
					// An enclosing set may hold only one kind of child; a mismatching set is
					// logged and left unattached but is still pushed, so its own children attach
					// to it.
					if (!csetContainer.containsOnly(cs.getClass())) {
						logWarning(NLS.bind(Messages.ArtifactTocReader_Ununiform_Content_Type, "cset")); 
					} else {
						cs.initContainer(csetContainer);
						List contained = csetContainer.getContained();
						contained.add(cs);
					}
				}

				state.push(cs);
			} else if (qName.equals("summary")) {
				ArtifactTocModel.Summary summary = new ArtifactTocModel.Summary();

				// Both numbers are optional; a malformed value throws NumberFormatException out of
				// the parse.
				String value = attributes.getValue("count");
				if (value != null) {
					summary.setCount(Integer.parseInt(value));
				}
				String totalSizeValue = attributes.getValue("totalSize");
				if (totalSizeValue != null) {
					summary.setTotalSize(Long.parseLong(totalSizeValue));
				}

				Object top = state.peek();
				// A summary belongs to whichever set or Toc encloses it; under any other parent it
				// is only pushed.
				if (top instanceof ArtifactTocModel.AbstractContainedSet) {
					ArtifactTocModel.AbstractContainedSet csetContainer = (ArtifactTocModel.AbstractContainedSet) top;
					csetContainer.setSummary(summary);
				} else if (top instanceof ArtifactTocModel.Toc) {
					ArtifactTocModel.Toc toc = (ArtifactTocModel.Toc) top;
					toc.setSummary(summary);
				}

				state.push(summary);
			} else if (qName.equals("af")) {
				// Short attribute names: id, v (version), p (path), sz (content size) and ex
				// (exploded flag).
				ArtifactTocModel.Artifact artifact = new ArtifactTocModel.Artifact();

				String value = attributes.getValue("id");
				if (value != null) {
					artifact.setIdString(value);
				}
				String versionValue = attributes.getValue("v");
				if (versionValue != null) {
					artifact.setVersion(versionValue);
				}
				String pathValue = attributes.getValue("p");
				if (pathValue != null) {
					artifact.setPath(new Path(pathValue));
				}
				String sizeValue = attributes.getValue("sz");
				if (sizeValue != null) {
					artifact.setContentSize(Long.parseLong(sizeValue));
				}

				// From here on value holds only the "ex" attribute, which decides below whether
				// the exploded flag must be derived.
				value = null;
				value = attributes.getValue("ex");
				if (value != null) {
					artifact.setExploded(Boolean.valueOf(value));
				}

				// The parameters may read further attributes onto the artifact before it is
				// attached.
				params.readExtraAttributes(attributes, artifact);

				Object top = state.peek();
				if (top instanceof ArtifactTocModel.ContainedSet) {
					ArtifactTocModel.ContainedSet csetContainer = (ArtifactTocModel.ContainedSet) top;
					if (!csetContainer.containsOnly(ArtifactTocModel.Artifact.class)) {
						logWarning(NLS.bind(Messages.ArtifactTocReader_Ununiform_Content_Type, "af")); 
					} else {
						artifact.initContainer(csetContainer);
						List contained = csetContainer.getContained();
						contained.add(artifact);
						
						// The exploded flag is derived only when "ex" was absent and compatibility
						// mode is off.
						if ((value == null) && !UserOptions.maintainAtocCompatibility()) {
							String ns = null;
							// Searches from the top down for the nearest ContainedSetHolderState;
							// in a contained-set file that is the bottom entry, and the
							// referencing element's "n" value gives the namespace.
							for (int i = state.size() - 1; i >= 0; i--) {
								Object entry = state.get(i);
								if (entry instanceof ContainedSetHolderState) {
									ContainedSetHolderState cshs = (ContainedSetHolderState) entry;
									ArtifactTocModel.ContainedSetReference csr = (ArtifactTocModel.ContainedSetReference) cshs.getRef();
									ns = ArtifactTocModel.Artifact.getFixedAttributeValue(csr, "n");
									break;
								}
							}
							// Without a holder state, as when parsing a TOC file, the artifact's
							// own namespace is used.
							if (ns == null) {
								ns = artifact.getNamespace();
							}
							if (ns.equals("eclipse")) {
								// without an explicit exploded attribute, an eclipse artifact is
								// exploded unless its path is the jar extension
								String path = artifact.getPath() != null ? artifact.getPath().toString() : null;
								// For example a null path gives exploded true, since equals(null)
								// is false; only a path equal to the jar extension gives false.
								boolean exploded = !CicConstants.getJarFileDotExt().equals(path);
								artifact.setExploded(exploded);
							}
						}
					}
				}

				state.push(artifact);
			} else if (qName.equals("dig")) {
				// A digest applies only when both algorithm and value are present and the parent
				// is an artifact.
				Object top = state.peek();
				if (top instanceof ArtifactTocModel.Artifact) {
					ArtifactTocModel.Artifact artifact = (ArtifactTocModel.Artifact) top;
					String da = attributes.getValue("da");
					String dv = attributes.getValue("dv");
					if (da != null && dv != null) {
						artifact.setContentDigest(new DigestValue(da, dv));
					}
				}
				// A marker string is pushed so the matching end tag's pop leaves the stack
				// balanced.
				state.push("dig");
			} else if (qName.equals("digs")) {
				Object top = state.peek();
				if (top instanceof ArtifactTocModel.Summary) {
					ArtifactTocModel.Summary summary = (ArtifactTocModel.Summary) top;
					String da = attributes.getValue("da");
					String count = attributes.getValue("count");
					if (da != null && count != null) {
						summary.setDigestCount(da, Integer.parseInt(count));
					}
				}
				state.push("digs");
			}
		}

		/**
		 * Each recognised tag pops exactly one entry; unrecognised tags push and pop nothing.
		 */
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("atoc")) {
				state.pop();
			} else if (qName.equals("cset")) {
				state.pop();
			} else if (qName.equals("summary")) {
				state.pop();
			} else if (qName.equals("af")) {
				state.pop();
			} else if (qName.equals("dig")) {
				state.pop();
			} else if (qName.equals("digs")) {
				state.pop();
			}
		}

		/**
		 * Removes the holder entry pushed by the subclass constructor.
		 */
		public void endDocument() throws SAXException {
			super.endDocument();
			state.pop();
		}

		public void warning(SAXParseException e) {
			log(IStatus.WARNING, e);
		}

		public void error(SAXParseException e) {
			log(IStatus.ERROR, e);
		}

		/**
		 * Logs and rethrows, which aborts the parse; warnings and recoverable errors are only
		 * logged.
		 */
		public void fatalError(SAXParseException e) throws SAXException {
			log(IStatus.ERROR, e);
			throw e;
		}

		private void log(int severity, SAXParseException e) {
			String message = getMessage(e);
			ComIbmCicCommonCorePlugin.getDefault().getLog().log(new Status(severity, ComIbmCicCommonCorePlugin.getPluginId(), severity, message, null));
		}

		/**
		 * Set by the parser before parsing starts; supplies positions for warnings and version
		 * errors.
		 */
		private Locator locator = null;

		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}


	/**
	 * Logs a warning, prefixed with the current position when the locator gives a line above zero:
	 * line only when the column is zero or less, line and column otherwise, and the system id
	 * first when known.
	 */
	private void logWarning(String msg) {
		if (locator != null) {
			String name = locator.getSystemId();
			int line = locator.getLineNumber();
			int column = locator.getColumnNumber();
			if (name == null) {
				if (line > 0) {
					if (column <= 0) {
						msg = NLS.bind(Messages.ArtifactTocParser_error_at_line, Integer.valueOf(line), msg);
					} else {
						msg = NLS.bind(Messages.ArtifactTocParser_error_at_line_column, Integer.valueOf(line), Integer.valueOf(column), msg);
					}
				}
			} else {
				if (line > 0) {
					if (column <= 0) {
						msg = NLS.bind(Messages.ArtifactTocParser_error_at_name_line, name, Integer.valueOf(line), msg);
					} else {
						msg = NLS.bind(Messages.ArtifactTocParser_error_at_name_line_column, name, Integer.valueOf(line), Integer.valueOf(column), msg);
					}
				}
			}
		}
		IStatus status = new Status(IStatus.WARNING, ComIbmCicCommonCorePlugin.getPluginId(), 0, msg, null);
		ComIbmCicCommonCorePlugin.log(status);
	}

		
		/**
		 * Builds "location: systemId:line:column: message"; for example "x.atoc: 12:5: bad tag"
		 * when the system id is null.
		 */
		private String getMessage(SAXParseException e) {
			StringBuffer sb = new StringBuffer();
			sb.append(location);
			sb.append(": "); //$NON-NLS-1$
			String systemId = e.getSystemId();
			if (systemId != null) {
				sb.append(systemId);
				sb.append(':');
			}
			sb.append(e.getLineNumber());
			sb.append(':');
			sb.append(e.getColumnNumber());
			sb.append(": "); //$NON-NLS-1$
			sb.append(e.getMessage());
			return sb.toString();
		}
	}
	
	/**
	 * Handler for a whole TOC file; the holder at the bottom lets the root element push its Toc.
	 */
	private static class TocHandler extends AbstractContentHandler {
		
		public TocHandler(ArtifactTableOfContents.Parameters params, ArtifactTableOfContents.TocHolder tocHolder) {
			super(params, tocHolder.getLocation());
			state.push(tocHolder);
		}
	}
	
	/**
	 * Handler for a contained-set file; the holder state at the bottom receives the top-level set.
	 */
	private static class ContainedSetHandler extends AbstractContentHandler {
		
		public ContainedSetHandler(ArtifactTableOfContents.Parameters params, ElementHolder.IHasHREF ref, ArtifactTableOfContents.ContainedSetHolder csHolder,
				String location) {
			super(params, location);
			state.push(new ContainedSetHolderState(ref, csHolder));
		}
	}
}
