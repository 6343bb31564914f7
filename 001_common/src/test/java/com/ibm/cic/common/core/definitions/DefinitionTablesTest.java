/*
 * Checks the static lookups of LanguageCode, ProfileArch, ProfileWS and CommonDef against fixed
 * expected values.
 */
package com.ibm.cic.common.core.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

/** Language codes, architectures and window systems looked up. */
public class DefinitionTablesTest {

	@Test
	public void languageCodesLookedUp() {
		assertEquals(LanguageCode.PORTUGUESE_BRAZILIAN, LanguageCode.value("pt_BR"));
		try {
			LanguageCode.value("pt_br");
			fail();
		} catch (IllegalArgumentException e) {
			// ids are case-sensitive
		}
		String locales = LanguageCode.getCicLocaleLanguages(false);
		// Without the flag the list is comma-separated and begins with these codes in this order;
		// en_ZZ appears only when true is passed, and ca never appears.
		assertTrue(locales, locales.startsWith("ar,pt_BR,hr,cs,da,nl,en,fi,fr,de,"));
		assertFalse(locales, locales.contains("en_ZZ") || locales.contains("ca,"));
		assertTrue(LanguageCode.getCicLocaleLanguages(true).contains("en_ZZ"));
		// Indonesian is not in the profile language set when false is passed, though Lithuanian is
		// an NL language.
		assertFalse(LanguageCode.getProfileLanguagesSet(false).contains(LanguageCode.INDONESIAN));
		assertTrue(LanguageCode.getCicNlLanguagesSet().contains(LanguageCode.LITHUANIAN));
		assertTrue(LanguageCode.FRENCH.getLabel(), LanguageCode.FRENCH.toString().endsWith(" (fr)"));
		// Duplicates are dropped: GERMAN, FRENCH, GERMAN gives the same text as GERMAN, FRENCH.
		assertEquals(LanguageCode.toString(LanguageCode.GERMAN, LanguageCode.FRENCH),
				LanguageCode.toString(LanguageCode.GERMAN, LanguageCode.FRENCH, LanguageCode.GERMAN));
	}

	@Test
	public void architecturesAndWindowSystemsLookedUp() {
		// X86 maps up to X86_64, and SPARCV9 maps down to SPARC.
		assertEquals(ProfileArch.X86_64, ProfileArch.get64bitArch(ProfileArch.X86));
		assertEquals(ProfileArch.SPARC, ProfileArch.get32bitArch(ProfileArch.SPARCV9));
		// PPC64LE has no 32-bit form and maps to itself.
		assertEquals(ProfileArch.PPC64LE, ProfileArch.get32bitArch(ProfileArch.PPC64LE));
		assertTrue(ProfileArch.is64bitArch(ProfileArch.PPC64LE));
		assertTrue(ProfileArch.is32bitArch(ProfileArch.S390));
		assertTrue(ProfileArch.getArchitectures().contains(ProfileArch.AARCH64));
		assertTrue(ProfileArch.is64bitArch(ProfileArch.AARCH64));
		// Compared with Set equality, so the order of the window systems does not matter here.
		assertEquals(new LinkedHashSet<String>(Arrays.asList("cocoa", "gtk", "motif", "win32")), ProfileWS.getWindowSystems());
		assertTrue(CommonDef.Urls.ServiceRepositoryBaseUrl.endsWith("/software/repositorymanager/service"));
	}
}
