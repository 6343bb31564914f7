package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.utils.NetworkInfo;
import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialPrompter;
import com.ibm.cic.common.downloads.CredentialRequested;
import com.ibm.cic.common.downloads.ICredentialPrompter;
import com.ibm.cic.common.downloads.ICredentialValidator;
import com.ibm.cic.common.downloads.UrlUserInfoUtil;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class FtpUrlEncodedLogin {

	public static CredentialRequested getRequested(URI uri) {
		String realm = getRealm(uri);
		int port = uri.getPort();
		if(port == -1) {
			// 21 is the standard FTP port, used when the URI leaves the port out.
			port = 21;
		}
		CredentialRequested requested = new CredentialRequested("ftp", uri.getHost(), port, realm, Boolean.FALSE); //$NON-NLS-1$
		return requested;
	}

	private static String getRealm(URI uri) {
		String realm = NLS.bind("{0}://{1}", uri.getScheme(), uri.getRawAuthority()); //$NON-NLS-1$
		return realm;
	}
	
	private static String EMPTY_PASSWORD = ""; //$NON-NLS-1$
	private static String ANONYMOUS_USER = UrlUserInfoUtil.ANONYMOUS_USER;

	public static String getAnonymousPassword() {
		NetworkInfo networkInfo;
		try {
			networkInfo = NetworkInfo.getNetworkInfo();
		} catch (UnknownHostException e) {
			networkInfo = null;
		}
		String domain = null;
		if (networkInfo != null) {
			domain = networkInfo.getDomainName();
		}
		// Without a known domain, the anonymous password is empty rather than a user@domain form.
		if (domain == null || domain.length() == 0) {
			return EMPTY_PASSWORD;
		}
		String userName = "anonymous"; //$NON-NLS-1$
		return new StringBuffer(userName).append("@").append(domain).toString();		 //$NON-NLS-1$
	}	
	
	static class CredentialPrompterUseComputed {
		ICredentialPrompter previousPrompter;
		Thread fThread;
		CredentialRequested fRequested;
		CredentialInfo fCredInfo;
		
		public CredentialPrompterUseComputed(CredentialRequested requested, CredentialInfo credInfo) {
			fRequested = requested;
			fCredInfo = credInfo;
			fThread = Thread.currentThread();
			previousPrompter = CredentialPrompter.INSTANCE.getPrompter();
			
			// Answers only for this thread and this exact request; every other request goes to the
			// previous prompter, or gets null when there was none.
			ICredentialPrompter prompter = new ICredentialPrompter() {
				public IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage, CredentialRequested arequested, CredentialInfo previous, CredentialInfo[] ret) {

					if (fThread.equals(Thread.currentThread()) && fRequested.equals(arequested)) {
						ret[0] = fCredInfo;
						return Status.OK_STATUS;
					} else {
						if (previousPrompter == null) {
							return null;
						}
						IStatus status = previousPrompter.askUserIdAndPassword(validator, connectMessage, arequested, previous, ret);
						return status;
					}
				}
			}; 
			CredentialPrompter.INSTANCE.setPrompter(prompter);			
		}
		
		public void restorePreviousPrompter() {
			CredentialPrompter.INSTANCE.setPrompter(previousPrompter);			
		}
	}
	
	private static final Object lockRetrieveCredentials = new Object();
	
	public static interface IFtpLogin {
		/**
		 * Authenticate user
		 * @param username
		 * @param password 
		 * @return true if could log in.
		 * @throws IOException if fails because of trouble communication with the server
		 */
		public boolean login(String username, String password) throws IOException;

		/** Throw an exception representing the last response, i.e. non-transfer, command from the server */
		public void throwExceptionForLastResponse() throws IOException;		
	}

	public static interface IFtpCredentialProvider {
		/** Provides credentials for the uri.
		 * @param uri		to be used when expanding any dynamic authentication 
		 * @param autoLoginStage
		 * @param userInfo an array of size 2.  element 0 contains the user id and 1 contains the password
		 * @return true if credentials were provided in <code>userInfo</code>
		 */
		public boolean getUsernameAndPassword(URI uri, boolean autoLoginStage, String[] userInfo) throws IOException;
	}
	
	
	/**
	 * Call this method to log in the session using the information from a <code>uri</code> and possibly user intervention if
	 * needed on failure.
	 * <p>
	 * This method handles the following cases: 
	 * <ol>
	 * <li>password in <code>uri</code>, so try that first.  If that fails ask user.
	 * <li><code>uri</code> has no password or user, try user/anonymous login.  If that fails ask user.
	 * <li>uri has user but no password, ask user.
	 * </ol>
	 * 
	 * @param uri
	 * @param login
	 * @param credProvider 
	 * @throws IOException
	 */
	public static void login(URI uri, IFtpLogin login, IFtpCredentialProvider credProvider) throws IOException {
		String userInfo = uri.getUserInfo();
		if (userInfo == null) {
			login_tryFirst(uri, login, credProvider);
		} else {
			String[] parsedUserInfo = UrlUserInfoUtil.parseUserInfo(userInfo);
			// A password in the URI is tried first. A user without a password goes straight to
			// asking.
			if (parsedUserInfo[1] != null) {
				login_tryFirst(uri, login, credProvider);
			} else {
				login_askUser(uri, login, credProvider);
			}
		}
	}
	
	public static void login_askUser(URI uri, IFtpLogin login, IFtpCredentialProvider credProvider) throws IOException {
		String useridToUse;
		String passwordToUse;
		
		String[] providedUserInfo = new String[2];
		// true asks the provider to prompt the user if needed. If the provider yields nothing, the
		// URI's user, or the anonymous user, is used with an empty password.
		if (credProvider.getUsernameAndPassword(uri, true, providedUserInfo)) {
			/* an id and password were provided */
			assert(providedUserInfo[0] != null);
			assert(providedUserInfo[1] != null);
			
			useridToUse = providedUserInfo[0];
			passwordToUse = providedUserInfo[1];
		} else {
			/* The user didn't provide and id and password, use the original uri */
			String userInfo = uri.getUserInfo();
			String userid = null;
			String password = null;
			if (userInfo == null) {
				userid = ANONYMOUS_USER;
			} else {
				String[] parsedUserInfo = UrlUserInfoUtil.parseUserInfo(userInfo);
				userid = parsedUserInfo[0];
				password = parsedUserInfo[1];
			}
			useridToUse = userid;
			if (password == null) {
				passwordToUse =  EMPTY_PASSWORD;
			} else {
				passwordToUse = password;
			}
		}
		
		// A failed login ends in the exception built from the server's last response.
		if (!login.login(useridToUse, passwordToUse)) {
			login.throwExceptionForLastResponse();
		}
	}
	
	/** 
	 * Try to log in.<br> 
	 * First tries credentials the provider has without asking.<br>
	 * Otherwise uses the credentials in the URI, or the anonymous user and associated password.<br>
	 * If all else fails, ask the user. 
	 * @param uri to log in to
	 * @param login to log in with
	 * @param credProvider 
	 * @throws java.io.IOException
	 */
	public static void login_tryFirst(URI uri, IFtpLogin login, IFtpCredentialProvider credProvider) throws IOException {
		String username = null;
		String password = null;
		
		String[] promptedUserInfo = new String[2];
		
		// false means stored credentials only, without prompting the user.
		if (credProvider.getUsernameAndPassword(uri, false, promptedUserInfo)) {
			username = promptedUserInfo[0];
			password = promptedUserInfo[1];
			if (login.login(username, password)) {
				return;
			}
		} else {
			String userInfo = uri.getUserInfo();
			if (userInfo == null) {
				username = ANONYMOUS_USER;
				password = getAnonymousPassword();
			} else {
				String[] parsedUserInfo = UrlUserInfoUtil.parseUserInfo(userInfo);
				username = parsedUserInfo[0];
				password = parsedUserInfo[1];
				if (password == null) {
					if (ANONYMOUS_USER.equals(username)) {
						password = getAnonymousPassword();
					} else {
						password =  EMPTY_PASSWORD;
					}
				}
			}

			{
				/* hand the computed credentials to the provider through a temporary prompter */
				CredentialRequested requested = getRequested(uri);
				CredentialInfo credInfo = new CredentialInfo();
				
				credInfo.setPersist(false);
				credInfo.setUid(username);
				credInfo.setPwd(password);
				credInfo.setAutoGenerated(true);
				
				// Serialized because the prompter is swapped globally. Concurrent logins would
				// otherwise restore each other's prompters out of order.
				synchronized (lockRetrieveCredentials) {
					CredentialPrompterUseComputed prompter = new CredentialPrompterUseComputed(requested, credInfo);
					try {
						boolean b = credProvider.getUsernameAndPassword(uri, true, promptedUserInfo);
						assert(b);
						assert(promptedUserInfo[0].equals(username));
						assert(promptedUserInfo[1].equals(password));
					} finally {
						prompter.restorePreviousPrompter();
					}
				}
				if (login.login(username, password)) {
					return;
				}
			}
		}
		
		/* keep trying the user */
		for (;;) {
			// Loops until a login succeeds. Ends only when the provider gives no more credentials,
			// which throws for the server's last response.
			if (!credProvider.getUsernameAndPassword(uri, true, promptedUserInfo)) {
				login.throwExceptionForLastResponse();
			}
			assert(promptedUserInfo[0] != null);
			assert(promptedUserInfo[1] != null);
			if (login.login(promptedUserInfo[0], promptedUserInfo[1])) {
				return;
			}
		}
	}
	
}
