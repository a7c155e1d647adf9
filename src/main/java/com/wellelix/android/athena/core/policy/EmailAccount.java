/*
 * Presents an email account object of a class unknown at compile time as a read-only view, reading
 * its public fields by reflection on every call. Account-level values such as id, display name and
 * signature come straight from the object, while receive and send server settings come from the
 * nested objects in its mHostAuthRecv and mHostAuthSend fields. Nothing is cached, so each getter
 * sees the object's state at the time of the call. On any failure the getter prints the exception
 * and returns 0, null or false.
 */
package com.wellelix.android.athena.core.policy;

public class EmailAccount {
	/**
	 * Stored without checks; if it is null, every getter returns its default.
	 */
	private Object account = null;
	
	EmailAccount(Object value) {
		super();
		this.account = value;
	}
	
	public int getId() {
		/*
		 * mId
		 */
		int id = 0;
		try {
			// Field.get boxes a primitive int as Integer, so the cast works for an int or Integer
			// field; a field of any other type fails and yields 0.
			id = ((Integer)this.account.getClass().getField("mId").get(this.account)).intValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return id;
	}
	
	public String getDisplayName() {
		/*
		 * mDisplayName
		 */
		String displayName = null;
		try {
			// A missing field or one that is not a String yields null, the same as a field holding
			// null.
			displayName = (String)this.account.getClass().getField("mDisplayName").get(this.account); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return displayName;
	}
	
	public String getEmailAddress() {
		/*
		 * mEmailAddress
		 */
		String emailAddress = null;
		try {
			emailAddress = (String)this.account.getClass().getField("mEmailAddress").get(this.account);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return emailAddress;
	}
	
	public String getSenderName() {
		/*
		 * mSenderName
		 */
		String senderName = null;
		try {
			senderName = (String)this.account.getClass().getField("mSenderName").get(this.account);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return senderName;
	}
	
	public String getSignature() {
		/*
		 * mSignature
		 */
		String signature = null;
		try {
			signature = (String)this.account.getClass().getField("mSignature").get(this.account);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return signature;
	}
	
	public String getRecvProtocol() {
		/*
		 * mHostAuthRecv.mProtocol
		 */
		String protocol = null;
		try {
			// A null mHostAuthRecv makes the next line throw, so every receive getter then returns
			// its default.
			Object recv = this.account.getClass().getField("mHostAuthRecv").get(this.account);
			protocol = (String)recv.getClass().getField("mProtocol").get(recv);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return protocol;
	}
	
	public String getRecvAddress() {
		/*
		 * mHostAuthRecv.mAddress
		 */
		String address = null;
		try {
			Object recv = this.account.getClass().getField("mHostAuthRecv").get(this.account);
			address = (String)recv.getClass().getField("mAddress").get(recv);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return address;
	}
	
	public int getRecvPort() {
		/*
		 * mHostAuthRecv.mPort
		 */
		int port = 0;
		try {
			Object recv = this.account.getClass().getField("mHostAuthRecv").get(this.account);
			// A port of 0 is returned both for a stored 0 and for a failed read.
			port = ((Integer)recv.getClass().getField("mPort").get(recv)).intValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return port;
	}
	
	public String getRecvLogin() {
		/*
		 * mHostAuthRecv.mLogin
		 */
		String login = null;
		try {
			Object recv = this.account.getClass().getField("mHostAuthRecv").get(this.account);
			login = (String)recv.getClass().getField("mLogin").get(recv);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return login;
	}
	
	public boolean isRecvSsl() {
		/*
		 * mHostAuthRecv.mUseSSL
		 */
		boolean isRecvSsl = false;
		try {
			Object recv = this.account.getClass().getField("mHostAuthRecv").get(this.account);
			// The Boolean cast also accepts a primitive boolean field, which Field.get boxes.
			isRecvSsl = ((Boolean)recv.getClass().getField("mUseSSL").get(recv)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isRecvSsl;
	}
	
	public boolean isRecvTls() {
		/*
		 * mHostAuthRecv.mUseTLS
		 */
		boolean isRecvTls = false;
		try {
			Object recv = this.account.getClass().getField("mHostAuthRecv").get(this.account);
			isRecvTls = ((Boolean)recv.getClass().getField("mUseTLS").get(recv)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isRecvTls;
	}
	
	public boolean isRecvAcceptAllCertificates() {
		/*
		 * mHostAuthRecv.mAcceptAllCertificates
		 */
		boolean isRecvAcceptAllCertificates = false;
		try {
			Object recv = this.account.getClass().getField("mHostAuthRecv").get(this.account);
			// Returns false when the field is missing, so an absent value reads the same as
			// certificates not all being accepted.
			isRecvAcceptAllCertificates = ((Boolean)recv.getClass().getField("mAcceptAllCertificates").get(recv)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isRecvAcceptAllCertificates;
	}
	
	public String getSendProtocol() {
		/*
		 * mHostAuthSend.mProtocol
		 */
		String protocol = null;
		try {
			// The send getters mirror the receive getters, reading from mHostAuthSend instead.
			Object send = this.account.getClass().getField("mHostAuthSend").get(this.account);
			protocol = (String)send.getClass().getField("mProtocol").get(send);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return protocol;
	}
	
	public String getSendAddress() {
		/*
		 * mHostAuthSend.mAddress
		 */
		String address = null;
		try {
			Object send = this.account.getClass().getField("mHostAuthSend").get(this.account);
			address = (String)send.getClass().getField("mAddress").get(send);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return address;
	}
	
	public int getSendPort() {
		/*
		 * mHostAuthSend.mPort
		 */
		int port = 0;
		try {
			Object send = this.account.getClass().getField("mHostAuthSend").get(this.account);
			// As with the receive port, 0 stands for both a stored 0 and a failed read.
			port = ((Integer)send.getClass().getField("mPort").get(send)).intValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return port;
	}
	
	public String getSendLogin() {
		/*
		 * mHostAuthSend.mLogin
		 */
		String login = null;
		try {
			Object send = this.account.getClass().getField("mHostAuthSend").get(this.account);
			// The login comes from the nested send object and is null when that object or field is
			// absent.
			login = (String)send.getClass().getField("mLogin").get(send);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return login;
	}
	
	public boolean isSendSsl() {
		/*
		 * mHostAuthSend.mUseSSL
		 */
		boolean isSendSsl = false;
		try {
			Object send = this.account.getClass().getField("mHostAuthSend").get(this.account);
			// A null mHostAuthSend or a missing flag field gives false.
			isSendSsl = ((Boolean)send.getClass().getField("mUseSSL").get(send)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isSendSsl;
	}
	
	public boolean isSendTls() {
		/*
		 * mHostAuthSend.mUseTLS
		 */
		boolean isSendTls = false;
		try {
			Object send = this.account.getClass().getField("mHostAuthSend").get(this.account);
			isSendTls = ((Boolean)send.getClass().getField("mUseTLS").get(send)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isSendTls;
	}
	
	public boolean isSendAcceptAllCertificates() {
		/*
		 * mHostAuthSend.mAcceptAllCertificates
		 */
		boolean isSendAcceptAllCertificates = false;
		try {
			Object send = this.account.getClass().getField("mHostAuthSend").get(this.account);
			// Each call looks up mHostAuthSend again, so a replaced nested object is seen by the
			// next call.
			isSendAcceptAllCertificates = ((Boolean)send.getClass().getField("mAcceptAllCertificates").get(send)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isSendAcceptAllCertificates;
	}
	
}
