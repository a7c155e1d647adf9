/*
 * Plain stand-in for the device vendor's enterprise API: the Exchange ActiveSync accounts of
 * ExchangeAccountPolicy. addNewAccount creates an account, or updates the one with the same email
 * address, and returns its id; incoming and outgoing are the one Exchange server. The sync
 * schedule, the password and the certificate are taken but not kept. getDeviceId gives the id
 * this device shows Exchange servers, made once per device.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExchangeAccountPolicy {
	private final List<Account> accounts = new ArrayList<>();
	private final String deviceId = "android" + Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
	private int lastId = 0;

	ExchangeAccountPolicy() {
	}

	public String getDeviceId() {
		return deviceId;
	}

	public synchronized long addNewAccount(String displayName, String emailAddress, String easUser, String easDomain,
			int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion,
			String signature, boolean emailNotificationVibrateAlways, boolean emailNotificationVibrateWhenSilent,
			String serverAddress, boolean useSSL, boolean useTLS, boolean acceptAllCertificates, String serverPassword,
			String serverPathPrefix, int peakStartTime, int peakEndTime, int peakDays, int offPeak, int roamingSchedule,
			int emailSizeLimit, int retrievalSize, int syncCalendar, boolean syncContacts, int syncTasks, int syncNotes,
			byte[] certificateData, String certificatePassword) {
		int id = 0;
		for (Account account : accounts) {
			if (account.mEmailAddress.equalsIgnoreCase(emailAddress)) id = account.mId;
		}
		if (id == 0) id = ++lastId;
		else deleteAccount(id);
		// Port is always 0, and easDomain, protocolVersion, serverPathPrefix, isDefault and the
		// sync, size and notification arguments are dropped, whereas the vendor's addNewAccount
		// configures the account with them.
		HostAuth server = new HostAuth("eas", serverAddress, 0, easUser, useSSL, useTLS, acceptAllCertificates);
		accounts.add(new Account(id, displayName, emailAddress, senderName, signature, server, server));
		return id;
	}

	public synchronized boolean deleteAccount(long accId) {
		return accounts.removeIf(account -> account.mId == accId);
	}

	public synchronized Account[] getAllEASAccounts() {
		return accounts.toArray(new Account[0]);
	}

	/** Tells the email application that the accounts changed; there is none here. */
	public void sendAccountsChangedBroadcast() {
	}
}
