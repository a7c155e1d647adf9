/*
 * Plain stand-in for the device vendor's enterprise API: the browser settings of BrowserPolicy.
 * Everything is allowed and the fraud warning is off until set.
 */
package android.app.enterprise;

public class BrowserPolicy {
	private boolean autoFill = true;
	private boolean cookies = true;
	private boolean popups = true;
	private boolean javaScript = true;
	private boolean forceFraudWarning = false;

	BrowserPolicy() {
	}

	/**
	 * Every setter here succeeds without a permission check, unlike the vendor API, which throws
	 * SecurityException when the caller lacks the permission.
	 */
	public synchronized boolean setAutoFillSetting(boolean enable) { autoFill = enable; return true; }
	public synchronized boolean getAutoFillSetting() { return autoFill; }
	public synchronized boolean setCookiesSetting(boolean enable) { cookies = enable; return true; }
	public synchronized boolean getCookiesSetting() { return cookies; }
	public synchronized boolean setPopupsSetting(boolean enable) { popups = enable; return true; }
	public synchronized boolean getPopupsSetting() { return popups; }
	public synchronized boolean setJavaScriptSetting(boolean enable) { javaScript = enable; return true; }
	public synchronized boolean getJavaScriptSetting() { return javaScript; }
	public synchronized boolean setForceFraudWarningSetting(boolean enable) { forceFraudWarning = enable; return true; }
	public synchronized boolean getForceFraudWarningSetting() { return forceFraudWarning; }
}
