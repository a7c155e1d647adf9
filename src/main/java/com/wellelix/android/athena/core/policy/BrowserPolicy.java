/*
 * Reads and sets browser settings through a browser policy object fetched by reflection from the
 * root that DeviceAdmin passes in. Each getter and setter looks up one method by name on the
 * policy's runtime class, invokes it and unboxes the Boolean result. Any failure is printed and
 * replaced by a default: the getters return true, except the fraud warning getter, which returns
 * false, and the setters return false.
 */
package com.wellelix.android.athena.core.policy;

public final class BrowserPolicy {
	/**
	 * Stays null if getBrowserPolicy could not be called; later calls then fail inside their try
	 * blocks and return their defaults.
	 */
	private Object policy = null;
	
	BrowserPolicy(Object root) {
		super();
		/*
		 * getBrowserPolicy
		 */
		try {
			this.policy = root.getClass().getMethod("getBrowserPolicy").invoke(root);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isAutoFillEnabled() {
		/*
		 * getAutoFillSetting
		 */
		boolean retVal = true;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("getAutoFillSetting").invoke(this.policy)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setAutoFillEnabled(boolean enabled) {
		/*
		 * setAutoFillSetting
		 */
		boolean retVal = false;
		try {
			// The boolean is boxed for invoke and matched to the primitive boolean parameter
			// looked up by boolean.class.
			retVal = ((Boolean)this.policy.getClass().getMethod("setAutoFillSetting", boolean.class).invoke(this.policy, enabled)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isCookiesEnabled() {
		/*
		 * getCookiesSetting
		 */
		boolean retVal = true;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("getCookiesSetting").invoke(this.policy)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setCookiesEnabled(boolean enabled) {
		/*
		 * setCookiesSetting
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("setCookiesSetting", boolean.class).invoke(this.policy, enabled)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isPopupsEnabled() {
		/*
		 * getPopupsSetting
		 */
		boolean retVal = true;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("getPopupsSetting").invoke(this.policy)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setPopupsEnabled(boolean enabled) {
		/*
		 * setPopupsSetting
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("setPopupsSetting", boolean.class).invoke(this.policy, enabled)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isJavaScriptEnabled() {
		/*
		 * getJavaScriptSetting
		 */
		boolean retVal = true;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("getJavaScriptSetting").invoke(this.policy)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setJavaScriptEnabled(boolean enabled) {
		/*
		 * setJavaScriptSetting
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("setJavaScriptSetting", boolean.class).invoke(this.policy, enabled)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isForceFraudWarningEnabled() {
		/*
		 * getForceFraudWarningSetting
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("getForceFraudWarningSetting").invoke(this.policy)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setForceFraudWarningEnabled(boolean enabled) {
		/*
		 * setForceFraudWarningSetting
		 */
		boolean retVal = false;
		try {
			// A false result cannot tell a refused setting from a failed lookup.
			retVal = ((Boolean)this.policy.getClass().getMethod("setForceFraudWarningSetting", boolean.class).invoke(this.policy, enabled)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
}
