/*
 * Connects this app to the platform's enterprise device manager, which is loaded by class name and
 * driven through reflection. The constructor checks the enterprise admin permission, builds the
 * manager from the context and finds this package's device admin receiver. The other methods
 * either call the manager directly or hand it to a policy wrapper. If a constructor step fails,
 * the exception is printed and the object still exists, with its own calls returning defaults:
 * false, true for isAdminRemovable, an empty string for the version and null for the lock screen
 * text.
 */
package com.wellelix.android.athena.core.policy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class DeviceAdmin {
	private Object manager = null;
	private ComponentName adminComponent = null;
	
	public DeviceAdmin(Context context) {
		super();
		try {
			// Throws SecurityException when the caller lacks this permission, skipping the rest;
			// manager and adminComponent then stay null.
			context.enforceCallingOrSelfPermission("android.permission.sec.ENTERPRISE_DEVICE_ADMIN", "");
			/*
			 * EnterpriseDeviceManager
			 */
			Class managerClass = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
			this.manager = managerClass.getConstructor(Context.class).newInstance(context);
			this.adminComponent = findAdminComponent(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// first device admin receiver declared by this package, or null
	private static ComponentName findAdminComponent(Context context) {
		Intent intent = new Intent("android.app.action.DEVICE_ADMIN_ENABLED");
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Takes the first receiver in the order the package manager returns; further receivers are
		// ignored.
		if (list.iterator().hasNext() == true) {
			ResolveInfo info = list.iterator().next();
			return new ComponentName(context, info.activityInfo.name);
		}
		return null;
	}
	
	public String getEnterpriseSdkVersion() {
		/*
		 * getEnterpriseSdkVer
		 */
		String sdkVersion = "";
		try {
			// Any return type is turned into text with toString; the empty string signals failure.
			sdkVersion = this.manager.getClass().getMethod("getEnterpriseSdkVer").invoke(this.manager).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sdkVersion;
	}
	
	public boolean changeLockScreenString(String lockScreenString) {
		/*
		 * getMiscPolicy
		 */
		boolean retVal = false;
		try {
			// The misc policy object is fetched again on every call rather than cached.
			Object miscPolicy = this.manager.getClass().getMethod("getMiscPolicy").invoke(this.manager);
			retVal = ((Boolean)miscPolicy.getClass().getMethod("changeLockScreenString", String.class).invoke(miscPolicy, lockScreenString)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setAdminRemovable(boolean state) {
		/*
		 * setAdminRemovable
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.manager.getClass().getMethod("setAdminRemovable", boolean.class).invoke(this.manager, state)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isAdminActive() {
		/*
		 * isAdminActive
		 */
		boolean retVal = false;
		try {
			// Passes adminComponent even when it is null, as happens when no receiver was found.
			retVal = ((Boolean)this.manager.getClass().getMethod("isAdminActive", ComponentName.class).invoke(this.manager, this.adminComponent)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isAdminRemovable() {
		/*
		 * getAdminRemovable
		 */
		boolean retVal = true;
		try {
			retVal = ((Boolean)this.manager.getClass().getMethod("getAdminRemovable").invoke(this.manager)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public String getCurrentLockScreenString() {
		/*
		 * getCurrentLockScreenString
		 */
		String retVal = null;
		try {
			Object miscPolicy = this.manager.getClass().getMethod("getMiscPolicy").invoke(this.manager);
			retVal = (String)miscPolicy.getClass().getMethod("getCurrentLockScreenString").invoke(miscPolicy);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public ApplicationPolicy getApplicationPolicy() {
		// Each getter builds a new wrapper around the shared manager, repeating the wrapper's
		// reflective lookup.
		return new ApplicationPolicy(this.manager);
	}
	
	public BrowserPolicy getBrowserPolicy() {
		return new BrowserPolicy(this.manager);
	}
	
	public EmailPolicyProxy getEmailPolicy() {
		return new EmailPolicyProxy(this.manager);
	}
	
	public ExchangePolicyProxy getExchangePolicy() {
		return new ExchangePolicyProxy(this.manager);
	}
	
	public DevicePolicyWrapper getDevicePolicy() {
		return new DevicePolicyWrapper(this.manager);
	}
	
	public SecurityPolicyWrapper getSecurityPolicy() {
		return new SecurityPolicyWrapper(this.manager);
	}
	
	public WifiPolicy getWifiPolicy() {
		return new WifiPolicy(this.manager);
	}

	public ContainerPolicy getContainerPolicy() {
		return new ContainerPolicy(this.manager);
	}
}
