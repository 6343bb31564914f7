package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.repository.SliceUtils;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Represents the set of supported platforms in a slice
 */
class PlatformSlice {
	private static final Logger log = Logger.getLogger();
	
	private static final String PLATFORMS_PREFIX = "PLATFORMS_"; //$NON-NLS-1$
	private static final String KEY_SEP = "~"; //$NON-NLS-1$
	private static final String VALUE_SEP = ";"; //$NON-NLS-1$
	
	private static final String OS_PAT = "os=([^,;]*)"; //$NON-NLS-1$
	private static final String ARCH_PAT = "arch=([^,;]*)"; //$NON-NLS-1$
	/**
	 * Accepts "arch=x", "os=y" or "os=y,arch=x". Group 1 is the arch in the first form, group 2
	 * the os and group 3 the arch after the os.
	 */
	private static final String VALUE_PAT = NLS.bind("{0}|{1}(?:,{0})?", ARCH_PAT, OS_PAT);  //$NON-NLS-1$
	
	public static final PlatformSlice NULL = new NullPlatformSlice();

	/**
	 * Get the platform information as a property key to associate with an offering
	 * 
	 * @param id
	 *            the offering id
	 * @param version
	 * @return the property key which encodes this platform slice' value by offering identity
	 */
	public static String getPropertyKey(IIdentity id, Version version) {
		// For example an offering "a.b" at version 1.0.0 gives "PLATFORMS_a.b~1.0.0".
		return PLATFORMS_PREFIX + id + KEY_SEP + version;
	}
	
	private final List<Platform> platforms;
	
	/**
	 * Values that do not match VALUE_PAT are logged and dropped, so a property with no valid
	 * values yields an empty list, which means all platforms.
	 */
	public PlatformSlice(String platformsProperty) {
		this(parsePlatformsProperty(platformsProperty));
	}

	PlatformSlice(String os, String arch) {
		this(Collections.singletonList(new Platform(os, arch)));
	}
	
	PlatformSlice(List<Platform> platforms) {
		this.platforms = platforms;
	}

	public String toString() {
		if (platforms.isEmpty())
			return "Not sliced by platform"; //$NON-NLS-1$
		return "Platforms: " + toPropertyValue(); //$NON-NLS-1$
	}

	/**
	 * Encode the platform information as a single property value to associate with an offering
	 * 
	 * @return this as a property value
	 */
	String toPropertyValue() {
		return Util.toString(platforms, new Util.Formatter(VALUE_SEP));
	}
	
	/**
	 * Adds each platform of other that this slice does not already accept. Note that the returned
	 * value is never this when this slice has any platforms.
	 */
	public PlatformSlice add(PlatformSlice other) {
		List<Platform> newPlatforms = new ArrayList<Platform>(platforms);
		for (Platform platform : other.platforms)
			if (!checkPlatform(platform.os, platform.arch).isOK())
				newPlatforms.add(platform);

		return newPlatforms.isEmpty() ? this : new PlatformSlice(newPlatforms);
	}
	
	/**
	 * Return a platform slice that's the same as this one, plus a new platform if needed
	 * 
	 * @param os
	 * @param arch
	 * @return <code>this</code> or a new platform slice for the given platform 
	 */
	public PlatformSlice add(String os, String arch) {
		// An empty slice accepts every platform, so adding to it returns it unchanged and it stays
		// unsliced.
		if (checkPlatform(os, arch).isOK())
			return this;
		
		List<Platform> newPlatforms = new ArrayList<Platform>(platforms.size() + 1);
		newPlatforms.addAll(platforms);
		newPlatforms.add(new Platform(os, arch));
		
		return new PlatformSlice(newPlatforms);
	}
	
	/**
	 * Check the validity of this platform slice for the given platform.
	 * 
	 * @param os
	 * @param arch
	 * @return status
	 */
	public IStatus checkPlatform(String os, String arch) {
		// An empty list means the slice is not restricted, so every os and arch pass.
		if (platforms.isEmpty())
			// all platforms supported
			return Status.OK_STATUS;
		
		for (Platform platform : platforms)
			if (platform.matches(os,arch))
				return Statuses.OK.get(Messages.Repo_Applicable_Platform, platform);
		
		// With one platform the message names it alone; with several it lists them one per line.
		if (platforms.size() == 1)
			return Statuses.ERROR.get(Messages.Repo_Repository_Only_Contains_Files_For_Platform, platforms.get(0).getDisplayName());
		
		return Statuses.ERROR.get(Messages.Repo_Only_Contains_Files_For_Platforms,
				Util.toString(platforms, new Util.Formatter("\n    ") { //$NON-NLS-1$
			protected String format(Object object) {
				return ((Platform)object).getDisplayName();
			}
		}));
	}
	
	public List<String> getPlatformSliceDisplayNames() {
		List<String> platformDisplayNames = new ArrayList<String>();
		
		for (Platform platform : platforms) {
			platformDisplayNames.add(platform.getDisplayName());
		}
		
		return platformDisplayNames;
	}
	
	private static List<Platform> parsePlatformsProperty(String platformsProperty) {
		Pattern valuePat = Pattern.compile(VALUE_PAT);
		
		// Each value separated by ";" describes one platform, in the same form toPropertyValue
		// writes.
		String[] values = Util.splitString(platformsProperty, VALUE_SEP);
		List<Platform> result = new ArrayList<Platform>(values.length);
		for (String value : values) {
			Matcher valueMatcher = valuePat.matcher(value);
			if (!valueMatcher.matches()) {
				log.error(Messages.Repo_Malformed_Platform_Property_Value, value, platformsProperty);
				continue;
			}
			String os = valueMatcher.group(2);
			String arch = valueMatcher.group(1);
			// the arch may also follow the os (os=y,arch=x)
			if (arch == null)
				arch = valueMatcher.group(3);
			
			result.add(new Platform(os,arch));
		}
		return result;
	}
	
	/*
	 * An immutable (os, arch) pair
	 */
	private static class Platform {
		final String os;
		final String arch;
		Platform(String os, String arch) {
			this.os = os; this.arch = arch;
		}
		public String toString() {
			return SliceUtils.platformToString(os,arch);
		}
		public boolean equals(Object o) {
			if (!(o instanceof Platform))
				return false;
			Platform that = (Platform)o;
			if (Util.equals(os,that.os) && Util.equals(this.arch,that.arch))
				return true;
			return false;
		}
		public int hashCode() {
			return Util.hashCode(os) ^ Util.hashCode(arch);
		}

		/*
		 * Check if the given os and arch match this
		 */
		boolean matches(String o, String a) {
			// A null os or arch in this platform matches any value given for it.
			if (os != null && !os.equals(o))
				return false;
			if (arch != null && !arch.equals(a)) {
				// treat sparc64 and sparcv9 as the same
				if (arch.equals("sparc64") && "sparcv9".equals(a)) //$NON-NLS-1$//$NON-NLS-2$
					return true;
				if (arch.equals("sparcv9") && "sparc64".equals(a)) //$NON-NLS-1$//$NON-NLS-2$
					return true;
				else
					return false;
			}
			return true;
		}
		//return the platform in a format readable to the user
		public String getDisplayName() {
			return SliceUtils.platformToDisplayName(os,arch);
		}
	}
	
	private static class NullPlatformSlice extends PlatformSlice {
		NullPlatformSlice() {
			super(Collections.<Platform> emptyList());
		}
		public String toString() {
			return "Not a slice"; //$NON-NLS-1$
		}
		/**
		 * Not a slice at all, so every platform is accepted, with its own message rather than the
		 * empty-list OK.
		 */
		public IStatus checkPlatform(String os, String arch) {
			return Statuses.OK.get(Messages.Repo_Applicable_Due_To_Not_A_Slice);
		}
		public List<String> getPlatformSliceDisplayNames() {
			return Collections.emptyList();
		}
	}
}
