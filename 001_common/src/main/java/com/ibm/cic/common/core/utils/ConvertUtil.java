package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Converts files and strings between the system ASCII and EBCDIC charsets given by SystemCharSets.
 */
public class ConvertUtil {

	public final static String ASCII_codeset = "ASCII"; //$NON-NLS-1$

	public final static String EBCDIC_codeset = "Cp1047"; //$NON-NLS-1$

	/**
	 * Convert and replace original file.
	 * 
	 * @param sourceFile
	 * @param fromCodeSet
	 * @param toCodeSet
	 * @throws IOException
	 */
	private static void convertAndReplace(File sourceFile, String fromCodeSet,
			String toCodeSet) throws IOException {

		Logger.getGlobalLogger().debug(
				"convertAndReplace: Converting: " + sourceFile.getAbsolutePath() //$NON-NLS-1$
						+ " FROM: " + fromCodeSet + " TO: " + toCodeSet); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The conversion is written to a temp file first, so the source is read fully before it is
		// deleted.
		File tempFile = convertFile(sourceFile, fromCodeSet, toCodeSet);

		String filepath = sourceFile.getAbsolutePath();

		// The delete result is not checked. copyFile then reads the temp file and writes it back
		// in toCodeSet, the encoding it already has, so the bytes are copied unchanged.
		sourceFile.delete();
		copyFile(tempFile, new File(filepath), toCodeSet);

		tempFile.delete();

	}

	/**
	 * @param source
	 * @param dest
	 * @param codeSet
	 * @throws IOException
	 */
	private static void copyFile(File source, File dest, final String codeSet)
			throws IOException {

		// Char-by-char copy through the same charset for reading and writing. Streams are not
		// closed if read or write throws.
		Reader in = new InputStreamReader(new FileInputStream(source), codeSet);
		Writer out = new OutputStreamWriter(new FileOutputStream(dest), codeSet);

		int c;
		while ((c = in.read()) != -1)
			out.write(c);

		in.close();
		out.close();
	}

	/**
	 * 
	 * @param sourceFile
	 * @param fromCodeSet
	 * @param toCodeSet
	 * @return converted file in temp dir.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static File convertFile(File sourceFile, String fromCodeSet,
			String toCodeSet) throws IOException {

		if (!sourceFile.exists())
			throw new FileNotFoundException(sourceFile.getAbsolutePath());

		// The temp name carries both charset names. A null suffix gives the default ".tmp". The
		// caller owns and must delete the file.
		File tempFile = File.createTempFile("IMCovertFrom" + fromCodeSet //$NON-NLS-1$
				+ "TO" + toCodeSet + "--", null); //$NON-NLS-1$ //$NON-NLS-2$

		Reader in = new InputStreamReader(new FileInputStream(sourceFile),
				fromCodeSet);
		Writer out = new OutputStreamWriter(new FileOutputStream(tempFile),
				toCodeSet);
		int c;
		while ((c = in.read()) != -1)
			out.write(c);

		in.close();
		out.close();

		return tempFile;
	}

	/**
	 * Convert from system default ASCII to system default EBCDIC
	 * 
	 * @param sourceFile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static File convertFileA2E(File sourceFile) throws IOException {
		SystemCharSets scs = new SystemCharSets();

		return convertFile(sourceFile, scs.getSystemASCII(), scs
				.getSystemEBCDIC());
	}

	/**
	 * Convert from system default EBCDIC to system default ASCII
	 * 
	 * @param sourceFile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static File convertFileE2A(File sourceFile) throws IOException {
		SystemCharSets scs = new SystemCharSets();

		return convertFile(sourceFile, scs.getSystemEBCDIC(), scs
				.getSystemASCII());
	}

	/**
	 * Convert and replace original file from system default ASCII to system
	 * default EBCDIC
	 * 
	 * @param sourceFile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void convertAndReplaceFileA2E(File sourceFile)
			throws IOException {

		SystemCharSets scs = new SystemCharSets();

		convertAndReplace(sourceFile, scs.getSystemASCII(), scs
				.getSystemEBCDIC());

	}

	/**
	 * Convert and replace original file from system default EBCDIC to system
	 * default ASCII
	 * 
	 * @param sourceFile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void convertAndReplaceFileE2A(File sourceFile)
			throws IOException {

		SystemCharSets scs = new SystemCharSets();

		convertAndReplace(sourceFile, scs.getSystemEBCDIC(), scs
				.getSystemASCII());

	}

	/**
	 * Do convert string.
	 * 
	 * @param str
	 * @param fromCharSet
	 * @param toCharSet
	 * @return String.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private static String convertString(String str, String fromCharSet,
			String toCharSet) throws UnsupportedEncodingException {
		// Encodes with one charset and decodes those bytes with the other. This reinterprets the
		// bytes rather than transcoding the text.
		return new String(str.getBytes(fromCharSet), toCharSet);
	}

	/**
	 * 
	 * Convert from system default EBCDIC to system default ASCII
	 * 
	 * Returns null on exception.
	 * 
	 * @param str
	 * @return converted string or null if exception
	 */
	public static String convertStringE2A(String str) {

		SystemCharSets scs = new SystemCharSets();
		try {
			return convertString(str, scs.getSystemEBCDIC(), scs
					.getSystemASCII());
		} catch (UnsupportedEncodingException e) {
			Logger.getGlobalLogger().error("Invalid Codeset when trying to convert String. "); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Convert from system default ASCII to system default EBCDIC
	 * 
	 * Returns null on exception.
	 * 
	 * @param str
	 * @return converted string or null if exception
	 */
	public static String convertStringA2E(String str) {

		SystemCharSets scs = new SystemCharSets();
		try {
			return convertString(str, scs.getSystemASCII(), scs
					.getSystemEBCDIC());
		} catch (UnsupportedEncodingException e) {
			Logger.getGlobalLogger().error("Invalid Codeset when trying to convert String. "); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Convert from system default ASCII to UTF-8
	 * 
	 * Returns null on exception.
	 *
	 * @param str
	 * @return converted string or null if exception
	 */
	public static String convertStringA2UTF8(String str) {
			
				SystemCharSets scs = new SystemCharSets();
				
				try {
					// Unlike the other string methods, the target here is fixed to UTF-8, and only
					// the source charset comes from the system.
					return convertString(str, scs.getSystemASCII(), "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					Logger.getGlobalLogger().error("Invalid Codeset when trying to convert String. "); //$NON-NLS-1$
					return null;
				}
	}
}
