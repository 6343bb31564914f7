package com.ibm.cic.common.core.os400.utils;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.cic.common.logging.Logger;

import java.util.StringTokenizer;
import java.util.Vector;

public class CheckUserAuthorizations {

	// constants
	private static final String S_SEPARATOR = ";"; //$NON-NLS-1$

	private static final String S_REQAUTHORITIES = "*ALLOBJ; *SECADM"; //$NON-NLS-1$

	private static final String S_USRFORMAT = "USRI0300"; //$NON-NLS-1$

	private static final String S_USRCMD = "/QSYS.LIB/QSYRUSRI.PGM"; //$NON-NLS-1$

	private static final String S_CURRENTUSRPRF = "*CURRENT"; //$NON-NLS-1$

	private static final String[] SPECIALAUTH = new String[] { "*ALLOBJ", //$NON-NLS-1$
			"*SECADM", //$NON-NLS-1$
			"*JOBCTL", //$NON-NLS-1$
			"*SPLCTL", //$NON-NLS-1$
			"*SAVSYS", //$NON-NLS-1$
			"*SERVICE", //$NON-NLS-1$
			"*AUDIT", //$NON-NLS-1$
			"*IOSYSCFG" }; //$NON-NLS-1$

	/**
	 * Checks the current user profile authorizations to see if the user has
	 * *ALLOBJ & *SECADM special authority.
	 * 
	 * @return true if the current user has *allobj & *secadm.
	 */
	public static boolean checkAllobjSecadmSpecialAuthorities() throws Exception {
		// Creating the connection
		AS400 as400 = new AS400();

		ProgramCall pc = new ProgramCall(as400);

		AS400Text converter = new AS400Text(768 /* buffer length */, as400.getCcsid(), as400);
		ProgramParameter[] parmlist = new ProgramParameter[5];
		parmlist[0] = new ProgramParameter(768 /* buffer length - output param */);
		parmlist[1] = new ProgramParameter((new AS400Bin4()).toBytes(768 /* buffer length - input param */));
		parmlist[2] = new ProgramParameter((new AS400Text(8 /* format name length */,
				as400.getCcsid(), as400)).toBytes(S_USRFORMAT /* user profile format */));
		parmlist[3] = new ProgramParameter((new AS400Text(10 /* user name length */,
				as400.getCcsid(), as400)).toBytes(S_CURRENTUSRPRF /* user profile name */));
		// Four-byte error code area passed to the program.
		parmlist[4] = new ProgramParameter(new byte[4]);
		pc.setProgram(S_USRCMD /* program name QSYRUSRI */, parmlist);

		// A failed call is reported as lacking authority rather than thrown.
		if (!pc.run()) {
			Logger.getGlobalLogger().warning(CheckUserAuthorizations.class.getName()
					+ ": Program Call is not running!"); //$NON-NLS-1$
			return false;
		}

		// The output text is decoded with the same 768-byte converter, so the offsets below index
		// into a 768-character string.
		String output = (String) converter.toObject(parmlist[0].getOutputData());

		// loading individual striped authorizations
		String sysSpecAuths = output.substring(83, 91);
		Vector currentUserAuth = new Vector();
		for (int i = 0; i < sysSpecAuths.length(); i++) {
			if (sysSpecAuths.charAt(i) == 'Y') {
				// Index i maps flag position to name, so SPECIALAUTH must keep this order and
				// length 8.
				currentUserAuth.add(SPECIALAUTH[i]);
			}
		}

		// Entries are trimmed because the list is written with a space after each separator, e.g.
		// "*ALLOBJ; *SECADM" gives "*ALLOBJ" and "*SECADM".
		StringTokenizer parseString = new StringTokenizer(getReqAuthorities(), S_SEPARATOR);
		Vector authV = new Vector();
		while (parseString.hasMoreTokens()) {
			String element = parseString.nextToken().trim();
			authV.add(element);
		}

		// remove User supported functionalities from checkList
		for (int i = 0; i < currentUserAuth.size(); i++) {
			if (authV.contains((String) currentUserAuth.elementAt(i))) {
				authV.remove((String) currentUserAuth.elementAt(i));
			}
		}
		// Any required authority left unmatched means the user lacks it, so the check fails.
		if (authV.size() > 0) {
			// not a system admin
			Logger.getGlobalLogger().debug(
					CheckUserAuthorizations.class.getName() + ": nonAdmin User."); //$NON-NLS-1$
			return false;
		}

		Logger.getGlobalLogger().debug(CheckUserAuthorizations.class.getName() + ": Admin User."); //$NON-NLS-1$
		return true;
	}

	private static String getReqAuthorities() {
		return S_REQAUTHORITIES;
	}
	
}
