package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.internal.CICWriter;
import com.ibm.cic.common.core.model.utils.ContentCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writer takes a model and writes it out to files or streams.
 *
 */
public class Writer {

	/**
	 * The filename extension for offerings
	 */
	public static final String OFFERING_EXT = ".offering"; //$NON-NLS-1$
	/**
	 * The filename extensions for fixes
	 */
	public static final String FIX_EXT = ".fix"; //$NON-NLS-1$
	/**
	 * The filename extensions for assemblies
	 */
	public static final String ASSEMBLY_EXT = ".assembly"; //$NON-NLS-1$
	/**
	 * The filename extensions for indexed units
	 */
	public static final String SU_EXT = ".su"; //$NON-NLS-1$
	/**
	 * The filename extensions for fragment indexed units
	 */
	public static final String SU_FRAGMENT_EXT = ".suFragment"; //$NON-NLS-1$
	/**
	 * The filename extensions for installable units
	 */
	public static final String IU_EXT = ".iu"; //$NON-NLS-1$

	/**
	 * Write an offering to a file
	 * 
	 * @param offering an offering object
	 * @param outputFile output file
	 * @throws IOException on error
	 */
	public static void writeOffering(IOffering offering, File outputFile) throws IOException {
		new CICWriter().writeOffering(offering, outputFile);
	}

	/**
	 * Write an offering to a stream
	 * 
	 * @param offering an offering object
	 * @param output output stream
	 */
	public static void writeOffering(IOffering offering, OutputStream output) {
		new CICWriter().writeOffering(offering, output);
	}

	/**
	 * Write a fix to a file
	 * 
	 * @param fix a fix object
	 * @param outputFile output file
	 * @throws IOException on error
	 */
	public static void writeFix(IFix fix, File outputFile) throws IOException {
		new CICWriter().writeFix(fix, outputFile);
	}

	/**
	 * Write a fix to a stream
	 * 
	 * @param fix a fix object
	 * @param output output stream
	 */
	public static void writeFix(IFix fix, OutputStream output) {
		new CICWriter().writeFix(fix, output);
	}

	/**
	 * Write a model
	 * 
	 * @param unit unit type
	 * @param outputFile output file
	 * @throws IOException on error
	 */
	public static void write(IContent unit, File outputFile) throws IOException {
		new CICWriter().write(unit, outputFile);
	}

	/**
	 * Write a model
	 * 
	 * @param unit unit type
	 * @param output output stream
	 */
	public static void write(IContent unit, OutputStream output) {
		new CICWriter().write(unit, output);
	}


	/**
	 * Write a jar of a model
	 * 
	 * @param theUnit unit type
	 * @param jarFile file name
	 * @throws IOException on error
	 */
	public static void writeJar(IContent theUnit, File jarFile) throws IOException {
		// The stream is opened before the try, so a failure to create the file throws without
		// anything to close; every later failure still closes the jar in the finally.
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile));
		try {
			ContentCollection contentCollection = new ContentCollection(theUnit);

			for (Iterator iter = contentCollection.iterator(); iter.hasNext();) {
				IContent content = (IContent) iter.next();
				// Each unit of the collection becomes one jar entry named by getFileName, so two
				// units with the same id, version and class would produce duplicate entry names.
				ZipEntry ze = new ZipEntry(getFileName(content));
				jos.putNextEntry(ze);
				// Writes through the shared jar stream; the entry must stay open until closeEntry
				// so the next unit starts a new entry.
				write(content, jos);
				jos.closeEntry();
			}
		} finally {
			jos.close();
		}
	}
	
	/**
	 * Write a directory of a model. Useful for exporting the structure.
	 * 
	 * @param theUnit unit type
	 * @param outputDir ouput directory
	 * @throws IOException on error
	 */
	public static void writeDir(IContent theUnit, File outputDir) throws IOException {
		CICWriter modelWriter = new CICWriter();
		// The result of mkdir is ignored, so an existing directory is reused and a missing parent
		// makes the writes below fail with an IOException.
		outputDir.mkdir();
		
		ContentCollection contentCollection = new ContentCollection(theUnit);

		for (Iterator iter = contentCollection.iterator(); iter.hasNext();) {
			IContent content = (IContent) iter.next();
			// One writer instance is reused for every unit of the collection; each unit goes to
			// its own file inside outputDir.
			modelWriter.write(content, new File(outputDir, getFileName(content)));
		}
	}

	/**
	 * Get the file name of a unit
	 * @param unit a unit
	 * @return the file name, made of the unit's name and its file extension
	 */
	public static String getFileName(IContent unit) {
		// The extension comes from the runtime class of the unit, not from its declared type.
		return getName(unit) + getFileExt(unit.getClass());
	}

	/**
	 * Get the name part of the model unit
	 */
	public static String getName(IContent unit) {
		// For example id "com.x.foo" and version "1.0.0" give "com.x.foo_1.0.0"; the char '_' is
		// appended as text because the left operand is already a String.
		return unit.getIdentity().getId() + '_' + unit.getVersion();
	}

	/**
	 * Get the default file extension
	 * @param unit a unit
	 * @return the default file extension
	 */
	public static String getFileExt(IContent unit) {
		return getFileExt(unit.getClass());
	}

	public static String getFileExt(Class elementClass) {
		// Prefixes the dot, so CicConstants must return the extension without one.
		return '.' + CicConstants.getFileExt(elementClass);
	}

}
