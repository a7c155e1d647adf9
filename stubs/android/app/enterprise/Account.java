/*
 * Plain stand-in for the device vendor's enterprise API: one email or Exchange account as the
 * account policies return it, read through its public fields.
 */
package android.app.enterprise;

public class Account {
	public int mId;
	public String mDisplayName;
	public String mEmailAddress;
	public String mSenderName;
	public String mSignature;
	public HostAuth mHostAuthRecv;
	public HostAuth mHostAuthSend;

	Account(int id, String displayName, String emailAddress, String senderName, String signature, HostAuth recv, HostAuth send) {
		mId = id;
		mDisplayName = displayName;
		mEmailAddress = emailAddress;
		mSenderName = senderName;
		mSignature = signature;
		mHostAuthRecv = recv;
		mHostAuthSend = send;
	}
}
