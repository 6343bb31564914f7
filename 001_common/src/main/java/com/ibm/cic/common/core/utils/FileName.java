package com.ibm.cic.common.core.utils;

import java.io.File;

public class FileName {
	public static String getSuffix(String path) {
		// A dot before the last separator belongs to a directory, so for example "a.b/c" has no
		// suffix. The result includes the dot, as in ".txt".
		int slash = path.lastIndexOf(File.separatorChar);
		int dot = path.lastIndexOf("."); //$NON-NLS-1$
		return (dot > slash) ? path.substring(dot) : ""; //$NON-NLS-1$
	}
			
	/**
	 * Validate the file name of LUM:
	 * it can only contain printable characters (low byte of each
	 * character between 32 and 126).
	 * @param filename
	 * @return true if all characters are printable
	 */
	public static boolean validateLumFileName(String filename){ 
		for(char c : filename.toCharArray()){
			// Only the low byte of each char is checked, so a non-Latin char whose low byte falls
			// in 32..126 passes.
			char t = (char) (c & 0xFF);
			if((t > 126) || (t < 32)){
				return false;
			}
		}
		return true;
	}
}
