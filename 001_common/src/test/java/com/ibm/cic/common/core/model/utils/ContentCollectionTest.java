/*
 * Parses the example metadata folder into an offering and checks the content closure that
 * ContentCollection builds from it. parseExampleOffering is shared with the other tests in this
 * package: it finds the folder through a known offering file on the class path, parses every file
 * in that folder, requires an OK parser status, and returns the first offering among the
 * resolver's contents.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.ICicResolver;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * The content closure of an offering parsed with its assembly, installation context and
 * fragment.
 */
public class ContentCollectionTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	static IOffering parseExampleOffering() throws Exception {
		// The offering file is used only to find its folder; parseAll then reads the whole folder.
		File dir = new File(ContentCollectionTest.class.getResource("/com/ibm/cic/common/core/model/meta/com.example.offering_1.0.0.offering").toURI()).getParentFile(); //$NON-NLS-1$
		Parser parser = new Parser(null);
		ICicResolver resolver = parser.parseAll(dir);
		// A failure here shows the parser status, so a broken metadata file is reported before any
		// content lookup.
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());
		for (Object content : resolver.getContents()) {
			if (content instanceof IOffering)
				return (IOffering) content;
		}
		// Reached only when the folder holds no offering.
		throw new AssertionError("no offering"); //$NON-NLS-1$
	}

	/**
	 * The installation context is selected but not expanded; the fragment IU is selected through
	 * its target selector; the offering's own IU, which has no expression, is included.
	 */
	@Test
	public void offeringClosureHoldsSelectedEntitiesFragmentsAndIUs() throws Exception {
		IOffering offering = parseExampleOffering();
		ContentCollection collection = new ContentCollection(offering, null, true, new NullProgressMonitor());
		List<String> ids = new ArrayList<String>();
		for (IContent content : collection)
			ids.add(content.getIdentity().getId());
		// The list is compared as one string, so the collection's iteration order is part of the
		// expected result.
		assertEquals("[com.example.offering, com.example.assembly, com.example.ic, com.example.ic.nl, com.example.core.nl.de, com.example.offering.check]", //$NON-NLS-1$
				ids.toString());
	}
}
