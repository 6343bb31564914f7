/*
 * Reads and changes the extended attribute flags of files by running external commands. getEXTATTR
 * runs /bin/ls -E on one file and picks the four-character flag column out of the listing.
 * addEXTATTR and removeEXTATTR put a plus or minus sign in front of the letters and pass them
 * through setEXTATTR to an extattr executable found in /bin or /usr/bin. Failures, including a
 * nonzero exit, surface as CoreException carrying the command and its error output.
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class EXTATTRUtils {

	private static final long serialVersionUID = 1L;
	
	private final static String PLUGIN_ID = "com.ibm.cic.agent.zos.utils.EXTATTRUtils"; //$NON-NLS-1$
	
	private final static String ls_EXTATTR_COMMAND = "/bin/ls -E ";  //$NON-NLS-1$
	/**
	 * Matches a listing line made of a type character, nine permission characters, optional
	 * whitespace, then four flag columns that are each a dash or a, p, s, l in that order, and a
	 * space. Group 1 is the whole column, so "-rwxr-xr-x  a-s- 1 f" yields "a-s-".
	 */
	private final static String ls_EXTATTR_REGEX = "[-bcdlp][-rwx]{9}\\s*(([-a])([-p])([-s])([-l])) .*"; //$NON-NLS-1$

	public static String getEXTATTR(String filepath) throws FileNotFoundException, CoreException {
		
		int nRetVal = -1;
		String m_sErr = ""; //$NON-NLS-1$
		
		File file = new File(filepath);
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		
		String command = ls_EXTATTR_COMMAND + file.getAbsolutePath();

		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			
			InputStream inputstream = process.getInputStream();
		    InputStreamReader isr = new InputStreamReader(inputstream);
		    BufferedReader bufferedreader = new BufferedReader(isr);
		    
		    InputStream errorstream = process.getErrorStream();
		    InputStreamReader esr = new InputStreamReader(errorstream);
		    BufferedReader errorbufferedreader = new BufferedReader(esr);
		     
		    String line = null;
		    while ((line = bufferedreader.readLine()) != null) {
		    	Logger.getGlobalLogger().debug("Searching for Pattern " //$NON-NLS-1$
		    			+ ls_EXTATTR_REGEX + " in String " + line); //$NON-NLS-1$
		    	
		    	Pattern p = Pattern.compile(ls_EXTATTR_REGEX);
	            Matcher m = p.matcher(line);
	            boolean doesMatch = m.matches();
	            // The first matching line wins; later lines and the error stream are not read.
	            if (doesMatch) {
		    		Logger.getGlobalLogger().debug("Patther match found: " + m.group(1)); //$NON-NLS-1$	
		    		bufferedreader.close();
		    		return m.group(1);
	            }
		    }

			// Reached only when no line matched; standard error is collected for the failure
			// message.
			while ((line = errorbufferedreader.readLine()) != null) {
				m_sErr+=line + "\n"; //$NON-NLS-1$
			}
			// exitValue does not wait; if the process is still running it throws
			// IllegalThreadStateException, which is caught below as code -1.
			nRetVal = process.exitValue();
			bufferedreader.close();
		    isr.close();
		    inputstream.close();
			errorbufferedreader.close();
		    esr.close();
		    errorstream.close();
			
		} catch (IOException e) {
			m_sErr = e.getLocalizedMessage();
			nRetVal = -1;
		} catch (IllegalThreadStateException e) {
			m_sErr = e.getLocalizedMessage();
			nRetVal = -1;
		}
		// Nothing is returned past this point. A nonzero or -1 code gives an exec error, while a
		// clean exit with no matching line gives an attributes-not-found error.
		if (nRetVal != 0) {
			throw new CoreException(new Status(Status.ERROR, PLUGIN_ID, 1,
					NLS.bind(Messages.exec_error, 
							command, String.valueOf(nRetVal), m_sErr), null));
		}
		else {
			throw new CoreException(new Status(Status.ERROR, PLUGIN_ID, 1,
					NLS.bind(Messages.extattr_attributes_not_found, 
							command), null));	
		}
	}
	
	private final static String DASH = "-"; //$NON-NLS-1$
	private final static String PLUS = "+"; //$NON-NLS-1$
	private final static String MINUS = "-"; //$NON-NLS-1$
	private final static String SPACE = " "; //$NON-NLS-1$
	
	private static void setEXTATTR(String fileregex, String attr) throws Exception {
		
		int nRetVal = -1;
		String m_sErr = ""; //$NON-NLS-1$
		
		// Expect a sign plus up to four distinct attribute letters
		if (attr.length() > 5 || attr.length() < 2 
				|| (attr.indexOf("a") != attr.lastIndexOf("a")) //$NON-NLS-1$ //$NON-NLS-2$
				|| (attr.indexOf("p") != attr.lastIndexOf("p")) //$NON-NLS-1$ //$NON-NLS-2$
				|| (attr.indexOf("s") != attr.lastIndexOf("s")) //$NON-NLS-1$ //$NON-NLS-2$
				|| (attr.indexOf("l") != attr.lastIndexOf("l"))) { //$NON-NLS-1$ //$NON-NLS-2$
			// Accepted values are 2 to 5 characters with each of a, p, s and l at most once, so
			// "+ap" passes while "+aa" or "+" fails; other characters are not checked.
			throw new CoreException(new Status(Status.ERROR, PLUGIN_ID, 1,
					NLS.bind(Messages.extattr_usage_error, attr) + "\n"  //$NON-NLS-1$
					+ Messages.extattr_usage, null));
		}
		
		// Gives for example "/bin/extattr +ap /some/path".
		String command = getEXTATTRLocation() + SPACE + attr + SPACE + fileregex;

		try {
			Logger.getGlobalLogger().debug("executing command: "+ command); //$NON-NLS-1$
			Process process = Runtime.getRuntime().exec(command);
			 
		    InputStream errorstream = process.getErrorStream();
		    InputStreamReader esr = new InputStreamReader(errorstream);
		    BufferedReader errorbufferedreader = new BufferedReader(esr);
		     
		    String line = null;
		    // Standard error is drained before waitFor, so a full pipe cannot stall the child
		    // before it exits.
		    while ((line = errorbufferedreader.readLine()) != null) {
				m_sErr+=line + "\n"; //$NON-NLS-1$
			}
			process.waitFor();
			nRetVal = process.exitValue();
			errorbufferedreader.close();
		    esr.close();
		    errorstream.close();
			
		} catch (IOException e) {
			m_sErr = e.getLocalizedMessage();
			nRetVal = -1;
		} catch (IllegalThreadStateException e) {
			m_sErr = e.getLocalizedMessage();
			nRetVal = -1;
		}
		if (nRetVal != 0) {
			throw new CoreException(new Status(Status.ERROR, PLUGIN_ID, 1,
					NLS.bind(Messages.exec_error, 
							command, Integer.valueOf(nRetVal), m_sErr), null));
		}
	}
	
	public static void addEXTATTR(String fileregex, String attr) throws Exception {
	
		// "ap" and "+ap" both become "+ap".
		if (!attr.startsWith(PLUS)) {
			attr = PLUS + attr;
		}
		setEXTATTR(fileregex, attr);
		
	}
	
	public static void removeEXTATTR(String fileregex, String attr) throws Exception {
		
		// "s" and "-s" both become "-s".
		if (!attr.startsWith(MINUS)) {
			attr = MINUS + attr;
		}
		setEXTATTR(fileregex, attr);

	}
	
	private static String getEXTATTRLocation() throws Exception {
			
		// /bin is checked before /usr/bin.
		if (new File("/bin/extattr").exists()) { //$NON-NLS-1$
			return "/bin/extattr"; //$NON-NLS-1$
		}
		else if (new File("/usr/bin/extattr").exists()) { //$NON-NLS-1$
			return "/usr/bin/extattr"; //$NON-NLS-1$
		}
		else {
			throw new CoreException(new Status(Status.ERROR, PLUGIN_ID, 1,
					NLS.bind(Messages.extattr_command_not_found, 
							"/bin/extattr", "/usr/bin/extattr"), null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
}
