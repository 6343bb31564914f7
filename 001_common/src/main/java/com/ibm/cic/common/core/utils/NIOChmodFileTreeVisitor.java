/*
 * Applies permission changes across a file tree: each directory (before its contents) and each
 * file whose name matches the pattern goes to the chmod engine. Errors from visiting entries or
 * applying permissions are logged, and the walk always continues.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;

public class NIOChmodFileTreeVisitor implements FileVisitor<Path> {

	private final NIOChmodEngine chmod;

	private final PathMatcher matcher;

	static final Logger log = Logger.getLogger(NIOChmodFileTreeVisitor.class);

	NIOChmodFileTreeVisitor(NIOChmodEngine chmod, PathMatcher matcher) {
		this.chmod = chmod;
		this.matcher = matcher;
	}

	/**
	 * Runs before the directory's children are visited.
	 */
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
		applyPermission(dir, attrs);
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		applyPermission(file, attrs);
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
		if (exc != null) {
			log.error(exc, exc.toString());
		}
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Returning CONTINUE keeps one unreadable entry from stopping the rest of the tree.
	 */
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		log.error(exc, exc.toString());
		return FileVisitResult.CONTINUE;
	}

	private void applyPermission(Path file, BasicFileAttributes attrs) {
		try {
			// Only the final name element is tested, so a pattern like "*.sh" matches names, not
			// full paths.
			if (matcher.matches(file.getFileName())) {
				chmod.apply(file, attrs);
			}
		} catch (IOException e) {
			log.error(e, e.toString());
		}
	}

}
