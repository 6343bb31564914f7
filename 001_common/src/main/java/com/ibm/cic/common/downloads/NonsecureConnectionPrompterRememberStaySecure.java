package com.ibm.cic.common.downloads;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Wraps the currently installed {@link INonsecureConnectionPrompter}. This
 * implementation asks the previous prompter at least the first time, then returns a
 * "Stay Secure" (3) for all later prompts once that answer was given.
 */
public class NonsecureConnectionPrompterRememberStaySecure {

	INonsecureConnectionPrompter previousPrompter;

	public NonsecureConnectionPrompterRememberStaySecure(){
		previousPrompter = NonsecureConnectionPrompter.INSTANCE.getPrompter();
		INonsecureConnectionPrompter rememberStaySecurePrompter = new INonsecureConnectionPrompter(){
			
			boolean staySecure = false;
		
			// 3 is the "Stay Secure" answer; once given, it is returned for every later prompt
			// without asking again.
			public int promptEnterNonsecureSSLMode(String prompt, X509Certificate[] certChain, String authType, CertificateException lastCertException) {
				if (staySecure)
					return 3;
				// With no earlier prompter, stay secure is the answer.
				if (previousPrompter == null)
					return 3;
				int ret = previousPrompter.promptEnterNonsecureSSLMode(prompt, certChain, authType, lastCertException);
				if (ret == 3)
					staySecure = true;
				return ret;
			}};
		NonsecureConnectionPrompter.INSTANCE.setPrompter(rememberStaySecurePrompter);
	}
	
	/**
	 * Restores the earlier prompter; the remembered stay-secure answer lives in the wrapper and is
	 * not carried over.
	 */
	public void forgetStaySecure() {
		NonsecureConnectionPrompter.INSTANCE.setPrompter(previousPrompter);
	}

}
