/*
 * Names the processor-architecture strings and pairs each 32-bit architecture with its 64-bit
 * counterpart. A static block builds one unmodifiable map in each direction, plus the full
 * architecture set. The converters return their input when no pairing exists. The bitness tests
 * only check whether the name is a key in one of the maps.
 */
package com.ibm.cic.common.core.definitions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ProfileArch {

	public static final String IA64_32 = "ia64_32"; //$NON-NLS-1$
	public static final String IA64 = "ia64"; //$NON-NLS-1$
	public static final String PA_RISC = "PA_RISC"; //$NON-NLS-1$
	public static final String PA_RISC64 = "PA_RISC64"; //$NON-NLS-1$
	public static final String PPC = "ppc"; //$NON-NLS-1$
	public static final String PPC64 = "ppc64"; //$NON-NLS-1$
	public static final String PPC64LE = "ppc64le"; //$NON-NLS-1$
	public static final String S390 = "s390"; //$NON-NLS-1$
	public static final String S390X = "s390x"; //$NON-NLS-1$
	public static final String SPARC = "sparc"; //$NON-NLS-1$
	public static final String SPARC64 = "sparc64"; //$NON-NLS-1$
	public static final String SPARCV9 = "sparcv9"; //$NON-NLS-1$
	public static final String X86 = "x86"; //$NON-NLS-1$
	public static final String X86_64 = "x86_64"; //$NON-NLS-1$
	public static final String AARCH64 = "aarch64"; //$NON-NLS-1$

	private static final Map<String, String> arch32toArch64;
	private static final Map<String, String> arch64toArch32;
	static {
		LinkedHashMap<String, String> a32toA64 = new LinkedHashMap<String, String>();
		a32toA64.put(IA64_32, IA64);
		a32toA64.put(PA_RISC, PA_RISC64);
		a32toA64.put(PPC, PPC64);
		a32toA64.put(S390, S390X);
		a32toA64.put(SPARC, SPARC64);
		a32toA64.put(X86, X86_64);
		arch32toArch64 = Collections.unmodifiableMap(a32toA64);

		LinkedHashMap<String, String> a64toA32 = new LinkedHashMap<String, String>();
		LinkedHashSet<String> archs = new LinkedHashSet<String>();
		// Inverts each pair into the 64-to-32 map and adds both names to the set, so the two maps
		// agree on the six base pairs.
		for (Map.Entry<String, String> entry : arch32toArch64.entrySet()) {
			String arch32 = entry.getKey();
			String arch64 = entry.getValue();
			a64toA32.put(arch64, arch32);
			archs.add(arch32);
			archs.add(arch64);

		}
		// add sparcv9 back to sparc
		a64toA32.put(SPARCV9, SPARC);
		// PPC64LE and AARCH64 map to null. They therefore count as 64-bit keys with no 32-bit
		// partner, and get32bitArch returns them unchanged. SPARCV9 and SPARC64 both map back to
		// sparc, but get64bitArch("sparc") gives only sparc64.
		a64toA32.put(PPC64LE, null);
		a64toA32.put(AARCH64, null);
		arch64toArch32 = Collections.unmodifiableMap(a64toA32);

		archs.add(PPC64LE);
		archs.add(SPARCV9);
		archs.add(AARCH64);
		// Java allows this static final field to be assigned here, even though it is declared
		// further down.
		architectures = Collections.unmodifiableSet(archs);
	}

	private static final Set<String> architectures;

	public static Set<String> getArchitectures() {
		return architectures;
	}

	/**
	 * Both key sets come from unmodifiable maps, so callers cannot change them. They iterate in
	 * insertion order.
	 */
	public static Set<String> get32bitArchitectures() {
		return arch32toArch64.keySet();
	}

	public static Set<String> get64bitArchitectures() {
		return arch64toArch32.keySet();
	}

	/**
	 * For example, "x86_64" gives "x86" and "sparcv9" gives "sparc". "aarch64" maps to null and so
	 * comes back as "aarch64". A name in neither map, such as "mips", is returned unchanged.
	 */
	public static String get32bitArch(String arch) {
		String arch32 = arch64toArch32.get(arch);
		if (arch32 != null) {
			return arch32;
		}
		return arch;
	}

	public static String get64bitArch(String arch) {
		String arch64 = arch32toArch64.get(arch);
		if (arch64 != null) {
			return arch64;
		}
		return arch;
	}

	/**
	 * The match is exact and case-sensitive, so "X86" gives false. A name that is in neither map
	 * is false for both this test and is64bitArch.
	 */
	public static boolean is32bitArch(String arch) {
		return arch32toArch64.containsKey(arch);
	}

	/**
	 * True for ppc64le and aarch64 even though they map to null, because containsKey tests the key
	 * and not the value.
	 */
	public static boolean is64bitArch(String arch) {
		return arch64toArch32.containsKey(arch);
	}
}
