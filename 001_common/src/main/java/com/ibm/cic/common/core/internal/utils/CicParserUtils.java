/*
 * Turns metadata files, URLs or streams into IContent by handing an open stream to a new Parser on
 * each call. The file and URL variants open the stream, delegate to getObjectFromStream and close
 * the stream in a finally block. SAX parse errors are logged and give null, while I/O errors
 * propagate, except through the one-argument file overload.
 */
package com.ibm.cic.common.core.internal.utils;

import com.ibm.cic.common.core.downloads.TransferUtils;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.Parser;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.SAXException;

public class CicParserUtils {
	
	
	/**
	 * Reads without build data; an IOException, including a missing file, is printed and gives
	 * null instead of being thrown.
	 */
	public static IContent getObjectFromFile(String fileName) {
		IContent return_value = null;
		
		try {
			
			return_value = getObjectFromFile(fileName, false);
		
		} catch (IOException e) {
			
								
			e.printStackTrace();
		}
		
		
				
		return return_value;
	}
	
	
	public static IContent getObjectFromFile(String fileName,boolean includeBuildData) throws IOException {
		
		
		
		// The stream is opened before the try, so a missing file throws FileNotFoundException with
		// nothing left to close.
		FileInputStream	is = new FileInputStream(new File(fileName));
		
		try {

			return getObjectFromStream(is, fileName, includeBuildData);
		}
		finally {

			is.close();
		}
		
		
	}
	
	/**
	 * A null stream skips parsing and gives null. The Parser is built with the plugin's bundle
	 * context, and its build-data flag is set before parse runs.
	 */
	public static IContent getObjectFromStream(InputStream inputStream, String filePath, boolean includeBuildData) throws IOException {
		
		IContent return_value = null;
		
		Parser cp = new Parser(ComIbmCicCommonCorePlugin.getBundleContext());
		
		cp.setParseBuildData(includeBuildData);
		
		
		try {
			
			if (inputStream != null) {
				
				return_value = cp.parse(inputStream, filePath);
				
			}

		} catch (SAXException e) {
			
			Logger.getGlobalLogger().error(e,
					e.getLocalizedMessage());
			
		}  catch (ParserConfigurationException e) {
			
			e.printStackTrace();
		} 
		
		return return_value;
	}
	
	/**
	 * FileNotFoundException passes through unchanged, while a CoreException is logged at info
	 * level and yields null.
	 */
	public static InputStream getStreamForURL(URL url) throws FileNotFoundException {
		
		InputStream return_value = null;
		
		try {
			return_value = TransferUtils.getStreamForURL(url, new NullProgressMonitor());
		} 
		catch (FileNotFoundException e ) {
			throw e;
		}
		catch (CoreException e) {
			
			Logger.getGlobalLogger().info(e.getLocalizedMessage(),e);
		}
		
		return return_value;
	}
	
	public static IContent getObjectFromFile(URL url, boolean includeBuildData) throws IOException {
		// The stream from getStreamForURL is closed here after parsing; a null stream gives a
		// null result.
		InputStream is = getStreamForURL(url);
		try {
			return getObjectFromStream(is,url.getPath(),includeBuildData);
		}
		finally {
			if (is != null) {
				is.close();
			}
		}
		
	}
	
	

}
