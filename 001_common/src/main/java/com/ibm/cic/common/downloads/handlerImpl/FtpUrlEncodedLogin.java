package com.ibm.cic.common.downloads.handlerImpl;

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

/**
 * Helps with ftp logins with url encoded password.
 */
public class FtpUrlEncodedLogin {

	private static String EMPTY_PASSWORD = ""; //$NON-NLS-1$
	private static String ANONYMOUS_USER = "anonymous";
	
	public interface IFtpLogin {

		/**
		 * login is called with uid/pwd. it will return true if logged in.
		 * 
		 * @param uid
		 * @param pwd
		 * @return true if successfully logged in. false otherwise.
		 * @throws IOException
		 */
		public boolean login(String uid, String pwd) throws IOException;

		/**
		 * lets the implementer throw the correct exception for the last
		 * response. This is used when cancelled or when a re-prompting loop
		 * finished in error.
		 * 
		 * @throws IOException
		 */
		public void throwExceptionForLastResponse() throws IOException;

	}

	public interface IFtpCredentialProvider {

		/**
		 * getUsernameAndPassword returns true if the provider could give an
		 * answer. Set reprompt to true to prompt for username/password again.
		 * 
		 * @param uri
		 * @param reprompt
		 * @param ret
		 * @return false if cancelled.
		 * @throws IOException
		 */
		public boolean getUsernameAndPassword(URI uri, boolean reprompt, String[] ret) throws IOException;

	}

	private static String getRealm(URI uri) {
		String realm = NLS.bind("{0}://{1}", uri.getScheme(), uri.getRawAuthority()); //$NON-NLS-1$
		return realm;
	}

	public static CredentialRequested getRequested(URI uri) {
		String realm = getRealm(uri);
		// A URI without an explicit port reports -1, so the standard FTP port 21 is used.
		int port = uri.getPort();
		if (port == -1)
			port = 21;
		CredentialRequested requested = new CredentialRequested("ftp", uri.getHost(), port, realm, Boolean.FALSE); //$NON-NLS-1$
		return requested;
	}

	/**
	 * Serialises the temporary swap of the global prompter, so concurrent logins do not see each
	 * other's computed credentials.
	 */
	private static final Object lockRetrieveCredentials = new Object();

	/**
	 * @param uri
	 * @param login
	 * @param credProvider
	 * @throws IOException
	 * @category helper
	 */
	public static void login_askUser(URI uri, IFtpLogin login, IFtpCredentialProvider credProvider) throws IOException {
		String loginUsername;
		String loginPassword;

		String[] providedUserInfo = new String[2];
		// Reprompt is true here, so the provider is asked to prompt; if it declines, the URL user
		// info is used, or anonymous with an empty password.
		if (credProvider.getUsernameAndPassword(uri, true, providedUserInfo)) {
			assert(providedUserInfo[0] != null);
			assert(providedUserInfo[1] != null);
			loginUsername = providedUserInfo[0];
			loginPassword = providedUserInfo[1];
		} else {
			String userInfo = uri.getUserInfo();

			String password = null;

			if (userInfo == null) {
				loginUsername = ANONYMOUS_USER;
			} else {
				String[] parsedUserInfo = UrlUserInfoUtil.parseUserInfo(userInfo);
				loginUsername = parsedUserInfo[0];
				password = parsedUserInfo[1];
			}

			loginPassword = password == null ? EMPTY_PASSWORD : password;
		}
		
		// A failed login ends in the exception chosen by the login implementation; there is no
		// retry loop here.
		if (!login.login(loginUsername, loginPassword)) {
			login.throwExceptionForLastResponse();
		}
	}

	/**
	 * Installs a global prompter that answers with the given credentials, but only on the creating
	 * thread and only for the same request; other requests go to the previous prompter, or get
	 * null if there was none.
	 */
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
			ICredentialPrompter prompter = new ICredentialPrompter() {
				public IStatus askUserIdAndPassword(ICredentialValidator validator, String connectMessage, CredentialRequested arequested, CredentialInfo previous, CredentialInfo[] ret) {
					if (fThread.equals(Thread.currentThread()) && fRequested.equals(arequested)) {
						ret[0] = fCredInfo;
						return Status.OK_STATUS;
					}
					if (previousPrompter == null)
						return null;
					IStatus status = previousPrompter.askUserIdAndPassword(validator, connectMessage, arequested, previous, ret);
					return status;
				}
			};
			CredentialPrompter.INSTANCE.setPrompter(prompter);
		}

		public void restorePreviousPrompter() {
			CredentialPrompter.INSTANCE.setPrompter(previousPrompter);
		}

	}

	/**
	 * implements the ftp login scenario from URL
	 * 
	 * <pre>
	 *  	if (provider has credentials) {
	 *  		try to login with them
	 *  	} else {
	 *  		compute credentials from url (or anonymous)
	 *  		store them with the provider
	 *  		try to login with them
	 *  	}
	 *  	while login fails
	 *  		ask provider again
	 *  
	 * </pre>
	 * 
	 * @param uri
	 * @param login
	 *            login interface
	 * @param credProvider
	 *            credential provider
	 * @throws IOException
	 * @category helper
	 */
	public static void login_tryFirst(URI uri, IFtpLogin login, IFtpCredentialProvider credProvider) throws IOException {
		String loginUsername = null;
		String loginPassword = null;

		String[] promptedUserInfo = new String[2];
		// Reprompt false: only credentials the provider already has are used, without asking the
		// user.
		if (credProvider.getUsernameAndPassword(uri, false, promptedUserInfo)) {
			loginUsername = promptedUserInfo[0];
			loginPassword = promptedUserInfo[1];
			if (login.login(loginUsername, loginPassword)) {
				return;
			}
		} else {
			// No stored credentials: they are computed from the URL. A named user without a
			// password gets an empty one, anonymous gets the computed anonymous password.
			String userInfo = uri.getUserInfo();

			if (userInfo == null) {
				loginUsername = ANONYMOUS_USER;
				loginPassword = getAnonymousPassword();
			} else {
				String[] parsedUserInfo = UrlUserInfoUtil.parseUserInfo(userInfo);
				loginUsername = parsedUserInfo[0];
				loginPassword = parsedUserInfo[1];

				if (loginPassword == null) {
					if (ANONYMOUS_USER.equals(loginUsername)) {
						loginPassword = getAnonymousPassword();
					} else {
						loginPassword = EMPTY_PASSWORD;
					}
				}
			}

			CredentialRequested requested = getRequested(uri);
			CredentialInfo credInfo = new CredentialInfo();
			credInfo.setPersist(false);
			credInfo.setUid(loginUsername);
			credInfo.setPwd(loginPassword);
			credInfo.setAutoGenerated(true);

			// With the computed prompter installed, this reprompt is answered with the computed
			// credentials, which stores them in the provider. The finally block puts back the
			// previous prompter even if the provider throws.
			synchronized (lockRetrieveCredentials) {
				CredentialPrompterUseComputed prompter = new CredentialPrompterUseComputed(requested, credInfo);
				try {
					boolean b = credProvider.getUsernameAndPassword(uri, true, promptedUserInfo);
					assert b;
					assert promptedUserInfo[0].equals(loginUsername);
					assert promptedUserInfo[1].equals(loginPassword);
				} finally {
					prompter.restorePreviousPrompter();
				}
			}

			if (login.login(loginUsername, loginPassword)) {
				return;
			}

		}

		// Keeps prompting until a login succeeds; if the provider returns false (canceled), the
		// login's exception is thrown.
		do {
			if (!credProvider.getUsernameAndPassword(uri, true, promptedUserInfo)) {
				login.throwExceptionForLastResponse();
			}
			assert promptedUserInfo[0] != null;
			assert promptedUserInfo[1] != null;
		} while (!login.login(promptedUserInfo[0], promptedUserInfo[1]));
	}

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

		if (domain == null || domain.length() == 0) {
			return FtpUrlEncodedLogin.EMPTY_PASSWORD;
		}
		String userName = "anonymous"; //$NON-NLS-1$
		return userName + "@" + domain; //$NON-NLS-1$
	}

	/**
	 * Logs in, trying the url credentials first when the url carries a
	 * password or no user info, otherwise asking the user.
	 * 
	 * @category helper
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
			// A URL with a user but no password goes straight to the user prompt, since an empty
			// password would probably fail.
			if (parsedUserInfo[1] != null) { // if password !=null
				login_tryFirst(uri, login, credProvider);
			} else {
				login_askUser(uri, login, credProvider);
			}
		}
	}
}
