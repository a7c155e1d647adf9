/*
 * Plain stand-in for the device vendor's enterprise API: the POP/IMAP accounts of
 * EmailAccountPolicy. addNewAccount creates an account, or updates the one with the same email
 * address, and returns its id; the account shows its email address as display name. Passwords and
 * the notify flag are taken but not kept.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class EmailAccountPolicy {
	private final List<Account> accounts = new ArrayList<>();
	private int lastId = 0;

	EmailAccountPolicy() {
	}

	public synchronized long addNewAccount(String emailAddress, String inComingProtocol, String inComingServerAddress,
			int inComingServerPort, String inComingServerLogin, String inComingServerPassword, String outGoingProtocol,
			String outGoingServerAddress, int outGoingServerPort, String outGoingServerLogin, String outGoingServerPassword,
			boolean outGoingServerUseSSL, boolean outGoingServerUseTLS, boolean outGoingServerAcceptAllCertificates,
			boolean inComingServerUseSSL, boolean inComingServerUseTLS, boolean inComingServerAcceptAllCertificates,
			String signature, boolean isNotify) {
		int id = 0;
		for (Account account : accounts) {
			if (account.mEmailAddress.equalsIgnoreCase(emailAddress)) id = account.mId;
		}
		if (id == 0) id = ++lastId;
		else deleteAccount(id);
		accounts.add(new Account(id, emailAddress, emailAddress, null, signature,
				new HostAuth(inComingProtocol, inComingServerAddress, inComingServerPort, inComingServerLogin,
						inComingServerUseSSL, inComingServerUseTLS, inComingServerAcceptAllCertificates),
				new HostAuth(outGoingProtocol, outGoingServerAddress, outGoingServerPort, outGoingServerLogin,
						outGoingServerUseSSL, outGoingServerUseTLS, outGoingServerAcceptAllCertificates)));
		return id;
	}

	public synchronized boolean deleteAccount(long accId) {
		return accounts.removeIf(account -> account.mId == accId);
	}

	public synchronized Account[] getAllEmailAccounts() {
		return accounts.toArray(new Account[0]);
	}

	/** Tells the email application that the accounts changed; there is none here. */
	public void sendAccountsChangedBroadcast() {
	}
}
