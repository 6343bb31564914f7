package com.ibm.cic.common.downloads.handlerImpl;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import com.ibm.cic.common.downloads.CredentialInfo;
import com.ibm.cic.common.downloads.CredentialPrompter;
import com.ibm.cic.common.downloads.CredentialRequested;

/**
 * FTP logins from the URL's user info, anonymous, and from the prompt.
 */
public class FtpUrlEncodedLoginTest {

	/** Records the logins tried; the one with password "good" succeeds. */
	static class Login implements FtpUrlEncodedLogin.IFtpLogin {
		final List<String> tried = new ArrayList<String>();

		public boolean login(String uid, String pwd) {
			tried.add(uid + '/' + pwd);
			return "good".equals(pwd) || "anonymous".equals(uid); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void throwExceptionForLastResponse() throws IOException {
			throw new IOException("refused"); //$NON-NLS-1$
		}
	}

	/**
	 * Like an authenticator: knows nothing stored, and on a reprompt asks the credential prompter
	 * of the process, which is the computed one while the URL's credentials are handed over.
	 */
	static class Provider implements FtpUrlEncodedLogin.IFtpCredentialProvider {
		public boolean getUsernameAndPassword(URI uri, boolean reprompt, String[] ret) {
			if (!reprompt || CredentialPrompter.INSTANCE.getPrompter() == null)
				return false;
			CredentialRequested requested = FtpUrlEncodedLogin.getRequested(uri);
			CredentialInfo[] info = new CredentialInfo[1];
			IStatus status = CredentialPrompter.INSTANCE.getPrompter().askUserIdAndPassword(null, "", requested, null, info); //$NON-NLS-1$
			if (status == null || !status.isOK())
				return false;
			ret[0] = info[0].getUid();
			ret[1] = info[0].getPwd();
			return true;
		}
	}

	@Test
	public void loginFromUrlUserInfo() throws Exception {
		Login login = new Login();
		FtpUrlEncodedLogin.login(new URI("ftp://bob:go%6Fd@h.example/dir"), login, new Provider()); //$NON-NLS-1$
		assertEquals("[bob/good]", login.tried.toString()); //$NON-NLS-1$
	}

	@Test
	public void anonymousLogin() throws Exception {
		Login login = new Login();
		FtpUrlEncodedLogin.login(new URI("ftp://h.example/dir"), login, new Provider()); //$NON-NLS-1$
		assertEquals("[anonymous/" + FtpUrlEncodedLogin.getAnonymousPassword() + ']', login.tried.toString()); //$NON-NLS-1$
	}

	@Test(expected = IOException.class)
	public void userWithoutPasswordNoPrompterFails() throws Exception {
		// no password in the URL: the user is asked; nobody answers, so the URL user with an empty
		// password is tried and refused
		FtpUrlEncodedLogin.login(new URI("ftp://bob@h.example/dir"), new Login(), new Provider()); //$NON-NLS-1$
	}
}
