package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.utils.MapMap;
import com.ibm.cic.common.core.utils.MapSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;

public class SupportedPlatforms {

	/**
	 * The table is built once in the private constructor and is never changed afterwards.
	 */
	private static final SupportedPlatforms INSTANCE = new SupportedPlatforms();

	public static SupportedPlatforms getInstance(){
		return INSTANCE;
	}

	// window system -> operating system -> architectures
	private final PlatformMap platforms = new PlatformMap();

	/**
	 * Collects architectures per operating system across every window system, so an OS registered
	 * under several window systems holds the union of their architectures.
	 */
	private final MapSet<String,String> osToArchSet = MapSet.newLinkedHash();

	private SupportedPlatforms(){
		add("motif", "aix", "ppc", "ppc64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add("gtk", "aix", "ppc", "ppc64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add("motif", "hpux", "ia64_32", "ia64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add("gtk", "hpux", "ia64_32", "ia64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add("motif", "hpux", "PA_RISC", "PA_RISC64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add("gtk", "linux", "x86", "x86_64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("gtk", "linux", "ppc", "ppc64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A second add for the same ws and os merges into the existing set instead of replacing
		// it.
		add("gtk", "linux", "ppc64le"); //$NON-NLS-1$ //$NON-NLS-2$
		add("gtk", "linux", "s390", "s390x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		add("cocoa", "macosx", "x86", "x86_64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add("cocoa", "macosx", "aarch64"); //$NON-NLS-1$ //$NON-NLS-2$

		add("motif", "os400", "ppc", "ppc64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		add("gtk", "solaris", "sparc", "sparc64", "sparcv9"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("gtk", "solaris", "x86", "x86_64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		add("win32", "win32", "x86", "x86_64"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		add("motif", "zos", "s390", "s390x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private final void add(String ws, String os, String... architectures){
		List<String> architectureList = Arrays.asList(architectures);
		platforms.add(ws, os, architectureList);
		// Both maps must be updated together; the os-only queries read this one.
		osToArchSet.addAll(os, architectureList);
	}

	public Set<String> getWsValues(){
		// Returns the live key set in insertion order, not a copy.
		return platforms.keySet();
	}

	public Set<String> getWsValues(String os, String arch){
		// A TreeSet gives sorted results, unlike the insertion order of the stored maps.
		Set<String> result = new TreeSet<String>();
		for (String ws : platforms.keySet()){
			if (platforms.contains(ws, os, arch)){
				result.add(ws);
			}
		}
		return result;
	}

	public String getLegacyWs(String os, String arch) {
		// AIX and HP-UX Itanium map to motif, even though gtk is also registered for them; every
		// other pair falls back to the running platform's window system.
		if ("aix".equals(os) && ("ppc".equals(arch) || "ppc64".equals(arch))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return "motif"; //$NON-NLS-1$
		if ("hpux".equals(os) && ("ia64_32".equals(arch)|| "ia64".equals(arch))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return "motif"; //$NON-NLS-1$

		return Platform.getWS();
	}

	public Set<String> getOsValues(){
		return osToArchSet.keySet();
	}

	public Set<String> getOsValues(String arch){
		Set<String> result = new TreeSet<String>();
		for (String os : osToArchSet.keySet()){
			if (osToArchSet.contains(os, arch)){
				result.add(os);
			}
		}
		return result;
	}

	public Set<String> getArchValues(){
		Set<String> result = new TreeSet<String>();
		for (String os : osToArchSet.keySet()){
			result.addAll(osToArchSet.get(os));
		}
		return result;
	}
	public Set<String> getArchValues(String os){
		// Returns null for an unknown OS and the live set otherwise.
		return osToArchSet.get(os);
	}

	public String[][] getAllSupportedPlatforms(){
		ArrayList<String[]> result = new ArrayList<String[]>();
		for (String ws : platforms.keySet()){
			Map<String, Set<String>> map = platforms.get(ws);
			for (Map.Entry<String,Set<String>> entry : map.entrySet()){
				String os = entry.getKey();
				Set<String> set = entry.getValue();
				for (String arch : set){
					// Each row is {ws, os, arch}; an os/arch pair shared by several window systems
					// appears once per ws.
					result.add(new String[] {ws, os, arch});
				}
			}
		}
		return result.toArray(new String[result.size()][]);
	}


	/**
	 * Indicates whether a platform is supported.
	 * @param os
	 * @param arch
	 * @return
	 */
	public boolean isSupported(String os, String arch){
		return osToArchSet.contains(os, arch);
	}

	/**
	 * Indicates whether a platform is supported.
	 * @param ws
	 * @param os
	 * @param arch
	 * @return
	 */
	public boolean isSupported(String ws, String os, String arch){
		return platforms.contains(ws, os, arch);
	}

	private static class PlatformMap extends MapMap<String,String,Set<String>>{

		public PlatformMap() {
			// Linked maps keep the constructor's registration order for iteration.
			super(new LinkedHashMap<String,Map<String,Set<String>>>(8));
		}

		@Override
		protected Map<String,Set<String>> createMap() {
			return new LinkedHashMap<String,Set<String>>(8);
		}

		public void add(String ws, String os, List<String> architectures){
			Set<String> set = get(ws, os);
			if (set == null){
				put(ws, os, new LinkedHashSet<String>(architectures));
			} else {
				set.addAll(architectures);
			}
		}

		public boolean contains(String ws, String os, String arch){
			Set<String> set = get(ws, os);
			return set == null ? false : set.contains(arch);
		}


	}



	/**
	 * Return the supported platforms as a filter
	 * @return String representing supported platform in a filter format like:<br>
	 * <code>(|(&amp; (os=macosx) (arch=x86))(&amp; (os=win32) (arch=x86)))</code>
	 */
	public String getAllSupportedPlatformsAsFilter() {

		// Reads the singleton rather than this object; the two are the same instance.
		final SupportedPlatforms inst = SupportedPlatforms.getInstance();
		final String[][] allSupportedPlatforms = inst.getAllSupportedPlatforms();

		final StringBuilder allSupportedPlatformsFilter = new StringBuilder("(|"); //$NON-NLS-1$
		for (String[] platform : allSupportedPlatforms) {
			// Only os and arch go into the filter, so a pair shared by gtk and motif (such as aix
			// ppc) is repeated in the output.
			allSupportedPlatformsFilter.append(String.format("(& (os=%s) (arch=%s))", platform[1] //$NON-NLS-1$
					, platform[2]));
		}
		return allSupportedPlatformsFilter.append(")").toString(); //$NON-NLS-1$
	}
}
