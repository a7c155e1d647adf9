/*
 * Plain stand-in for the device vendor's enterprise API: the incoming or outgoing server of an
 * Account, read through its public fields.
 */
package android.app.enterprise;

public class HostAuth {
	public String mProtocol;
	public String mAddress;
	public int mPort;
	public String mLogin;
	public boolean mUseSSL;
	public boolean mUseTLS;
	public boolean mAcceptAllCertificates;

	HostAuth(String protocol, String address, int port, String login, boolean useSsl, boolean useTls, boolean acceptAll) {
		mProtocol = protocol;
		mAddress = address;
		mPort = port;
		mLogin = login;
		mUseSSL = useSsl;
		mUseTLS = useTls;
		mAcceptAllCertificates = acceptAll;
	}
}
