package com.ibm.cic.common.core.repository;

import java.io.File;
import java.net.URL;

/**
 * A location of a repository or of a file in one: a local path or a URL, made of segments separated by
 * slashes.
 */
public interface ICicLocation {

	/** Returns this location with the given path appended. */
	public ICicLocation append(String path);

	/** Returns this location with the given location appended. */
	public ICicLocation append(ICicLocation path);

	/** Returns this location with the given relative location appended. */
	public ICicLocation appendRelative(ICicLocation relative);

	/** Returns this location without its last segment. */
	public ICicLocation removeLastSegment();

	/** Returns the last segment. */
	public String getName();

	/** Returns the location without its last segment, as a string. */
	public String getPathSegments();

	/**
	 * Returns the segment that follows the given prefix in this location, or null when this location
	 * does not start with the prefix or has no segment after it.
	 */
	public String getNextSegment(ICicLocation prefix);

	/** Returns the local file of this location. */
	public File toFile();

	/**
	 * Returns the URL of this location, or null when it can't be made one; a location without a
	 * protocol is a file URL.
	 */
	public URL toURL();

	/** Returns the number of segments. */
	public int getSize();

	/** Returns the length of the location string. */
	public int length();
}
