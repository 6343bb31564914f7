package com.ibm.cic.common.core.utils;

/**
 * Constants shared by the XML parsers built on {@link XMLParser}. The parsers of this plug-in
 * name their elements and attributes in interfaces of their own, so none is declared here.
 */
public interface IXMLConstants {
}
