package com.ibm.cic.common.uid;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.MapList;
import com.ibm.cic.common.core.utils.SplitString;
import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Service for retrieving unique IDs.  This implementation looks at metadata specified in 
 * MAP_FILE_NAME files contained in OSGi bundles, and matches incoming messages to extract
 * the corresponding UID.
 */
class UidService implements IUidService {

	private static final Logger log = Logger.getLogger();
	private static final Logger plog = Logger.getLogger(log.getName() + ".timing");

	public static final String MAP_FILE_NAME = "uid.xml";
	
	/** Ordered list of UidFinder objects, corresponding to a set of UID metadata bundles */
	private final List finders = new ArrayList();
	
	/** Map of package names to UidFinder objects, indicating which UID metadata bundles 
	 * need to be searched for messages from each symbolic location */
	private final MapList pkgMap = new MapList(new TreeMap());
	
	private final BundleContext context;
	
	UidService(BundleContext ctx) {
		context = ctx;
		loadFinders();
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.cic.common.uid.IUidService#toString()
	 */
	public String toString() {
		return finders.toString();
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.cic.common.uid.IUidService#getUid(java.lang.String)
	 */
	public String getUid(String message) {
		//There is no location, so we may as well make the best of a bad situation and search all
		//known locations.  If we happen to find a match, and we have a location, cache the rule.
		return getUid(null, message, pkgMap.toMap().keySet());
	}

	/* (non-Javadoc)
	 * @see com.ibm.cic.common.uid.IUidService#getUid(java.lang.String, java.lang.String)
	 */
	public String getUid(String location, String message) {
		
		return getUid(location, message, getContainingPackages(location));
	}
	
	
	private String getUid(String location, String message, Collection pkgs) {
		plog.start(plog.debug("Finding UID for {0}", message));
		
		String uid = null;

		/* First, throw together the list of all UidFinders that might be able to
		 * provide a UID for a message using the given location's packages.*/
		Set matches = new LinkedHashSet(16);
		for (Iterator i = pkgs.iterator(); i.hasNext();) {
			String p = (String) i.next();
			// A LinkedHashSet drops finders reachable through several packages while keeping order
			// from the most specific package to the least specific.
			matches.addAll(pkgMap.get(p));
		}

		/* Next, iterate through the list of UidFinders using the first to return a match.  If
		 * we have a location string, cache the match for the location. 
		*/
		for (Iterator i = matches.iterator(); i.hasNext();) {
			UidFinder finder = (UidFinder) i.next();
			uid = finder.getUid(message);
			if (uid != null) {
				if (location != null) {
					// The finder that matched is cached under the full location string, so the
					// next lookup for that location searches this finder first.
					pkgMap.add(location, finder);
				}
				break;
			}
		}
		
		plog.stop();

		if (log.isDebugLoggable()) {
			log.debug(
				"UID {0} for \"{1}\"{2} in {3}",
				uid != null ? uid : "not found", //$NON-NLS-1$
				message == null ? "" : message, //$NON-NLS-1$
				location == null ? "" : " (location " + location + ')', //$NON-NLS-1$ //$NON-NLS-2$
				matches);
		}

		return uid;

	}




	private void loadFinders() {

		plog.start(plog.debug("Finding UID bundles"));
		
		Bundle bundles[] = context.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			Bundle bundle = bundles[i];
			String name = bundle.getSymbolicName();
			if (isUidBundle(name)) {
				URL url = bundle.getEntry(MAP_FILE_NAME);
				if (url != null) {
					log.debug("Adding UID finder from {0}", name);
					UidFinder finder = new UidFinder(context, bundle, url);
					finders.add(finder);
					
					// The finder is registered under the derived package and every parent package,
					// so a location "a.b.c.X" reaches finders of "a.b.c", "a.b" and "a".
					List pkgs = getContainingPackages(uidBundleToPackage(name));
					for (Iterator j = pkgs.iterator(); j.hasNext();) {
						String p = (String) j.next();
						pkgMap.add(p, finder);
					}
					
				}
				else {
					log.debug("Map file {0} not found in bundle {1}", MAP_FILE_NAME, name);
				}
			}
		}

		plog.stop();

		log.debug("Package map:\n{0}", pkgMap);
	}




	private boolean isUidBundle(String name) {
		// Bundles whose names contain ".tests" are scanned as well as those containing ".uid".
		if (name != null && (name.indexOf(".uid") >= 0 || name.indexOf(".tests") >= 0)) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}


	private String uidBundleToPackage(String name) {
		// Trailing ".uid" or ".feature.uid" is removed: "a.b.feature.uid" and "a.b.uid" both
		// become "a.b".
		return name.replaceAll("(\\.feature)?\\.uid$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private static class UidFinder {

		//Context used to look up the SAX parser factory service.
		private final BundleContext context;
		private final String contributorId;
		private final URL url;

		public UidFinder(BundleContext ctx, Bundle bundle, URL url) {
			context = ctx;
			contributorId = bundle.getSymbolicName();
			this.url = url;
		}
		
		public String toString() {
			return contributorId;
		}

		public String getContributorId() {
			return contributorId;
		}


		
		public String getUid(String message) {
			UidParser parser = new UidParser(message);
			
			try {
				// The map file is parsed again on every lookup, and nothing is kept between calls.
				// If parsing fails, this finder reports no match and the search moves on to the
				// next finder.
				getSAXParser().parse(url.openStream(), parser);
				return parser.getUid();
			}
			catch (SAXException se) {
				logParseError(se);
			}
			catch (IOException ioe) {
				logParseError(ioe);
			}
			catch (ParserConfigurationException pce) {
				logParseError(pce);
			}

			return null;
		}


		private void logParseError(Throwable e) {
			log.warning(Messages.UidService_Error_Parsing_Uid_File, url, e);
		}
		
		private SAXParser getSAXParser() throws ParserConfigurationException, SAXException {
			SAXParserFactory factory = acquireXMLParsing(context);
			if (factory == null) {
				throw new SAXException("no sax parser"); //$NON-NLS-1$
			}
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://xml.org/sax/features/string-interning", true); //$NON-NLS-1$
			}
			catch (SAXException e) {
				//ignore, feature not supported by this implementation
			}
			try {
				// External entities are disabled so that parsing a bundle's map file never fetches
				// outside resources. A factory that rejects these features is still used.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			}
			catch (SAXException e) {
				//ignore, feature not supported by this implementation
			}
			factory.setValidating(false);
			return factory.newSAXParser();
		}

		/**
		 * Acquire the SAX parser factory from the OSGi service registry.
		 */
		private static SAXParserFactory acquireXMLParsing(BundleContext ctx) {
			// A new tracker is opened for each parse and closed once the service is fetched. If no
			// SAXParserFactory service is registered, getService returns null.
			ServiceTracker tracker = new ServiceTracker(ctx, "javax.xml.parsers.SAXParserFactory", null); //$NON-NLS-1$
			tracker.open();
			try {
				return (SAXParserFactory) tracker.getService();
			}
			finally {
				tracker.close();
			}
		}


	}
	
	private static class UidParser extends DefaultHandler {

		private static final String LOCALE = Locale.getDefault().getLanguage();
		private static final String LOCALE_ELEM = "locale"; //$NON-NLS-1$
		private static final String UID_ELEM = "uid"; //$NON-NLS-1$
		private static final String ID_ATTR = "id"; //$NON-NLS-1$
		private static final String PROPERTY_VALUE_ATTR = "propertyValue"; //$NON-NLS-1$

		private final String message;
		private String currUid = null;
		private String uid = null;
		private String uidValue = ""; //$NON-NLS-1$

		public UidParser(String s) {
			message = s;
		}
		
		public String toString() {
			return "UidParser searching for: " + message; //$NON-NLS-1$
		}
		
		public String getUid() {
			return uid;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String attrId = null;
			String attrValue = null;
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getLocalName(i);
				if (ID_ATTR.equals(name)) {
					attrId = attributes.getValue(i);
				} else if (PROPERTY_VALUE_ATTR.equals(name)) {
					attrValue = attributes.getValue(i);
				} 
			}
			if (UID_ELEM.equals(localName)) {
				currUid = attrId;
			} else if (LOCALE_ELEM.equals(localName) && LOCALE.equals(attrId) && attrValue != null) {
				// The pattern is compiled fresh for every matching locale element on every lookup.
				// DOTALL lets "." cross newlines, so multi-line messages can still match the whole
				// pattern.
				Pattern pattern = Pattern.compile(attrValue, Pattern.DOTALL);
				Matcher matcher = pattern.matcher(message);
				//choose the most specific (i.e. "longest") matching
				if (matcher.matches() && attrValue.length() > uidValue.length() && currUid != null) {
					uid = currUid;
					uidValue = attrValue;
				}	
			}
		}
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		public void endElement(String uri, String localName, String qName) {
			if (UID_ELEM.equals(localName)) {
				// Clearing currUid keeps locale elements outside any uid element from being
				// credited to the previous uid.
				currUid = null;
			}
		}
	}

	/**
	 * Return a List of package names for a given symbolic location name.  The resulting list may,
	 * for example, consist of "a.b.c", "a.b", and "a" for "a.b.c".
	 */
	private static List getContainingPackages(String name) {
		
		List result = new ArrayList(8);
		String n = name;
		// The loop ends when removeLast returns null, and a null name gives an empty list. "a.b.c"
		// yields ["a.b.c", "a.b", "a"], most specific first.
		while (n != null) {
			result.add(n);
			n = SplitString.AT_DOT.removeLast(n);
		}
		return result;
	}

}
