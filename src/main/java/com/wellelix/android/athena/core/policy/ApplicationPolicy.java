/*
 * Manages application install, enablement, uninstall protection, home shortcuts and package black
 * and white lists through an application policy object obtained by reflection from the root that
 * DeviceAdmin passes in. Each method looks up one method by name and parameter types on the
 * policy's runtime class, invokes it and unboxes the result. Any exception, whether from a missing
 * method, a null policy, a wrong return type or the invoked call itself, is printed and replaced
 * by a default: false for actions, true for the two state queries and null for the list lookups.
 * Only classes in this package can construct it.
 */
package com.wellelix.android.athena.core.policy;

import java.util.Iterator;
import java.util.List;

public final class ApplicationPolicy {
	/**
	 * Null when the lookup in the constructor failed; every method then hits a
	 * NullPointerException inside its try and returns its default.
	 */
	private Object policy = null;
	
	ApplicationPolicy(Object root) {
		super();
		/*
		 * getApplicationPolicy
		 */
		try {
			// Errors are printed, not thrown, so a null or unsupported root still yields an
			// object, with a null policy.
			this.policy =  root.getClass().getMethod("getApplicationPolicy").invoke(root);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean installApplication(String fileName) {
		/*
		 * installApplication
		 */
		boolean retVal = false;
		try {
			// The second argument is false here and in uninstallApplication.
			retVal = ((Boolean)this.policy.getClass().getMethod("installApplication", String.class, boolean.class).invoke(this.policy, fileName, false)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean addHomeShortcut(String iconFileName, String label) {
		/*
		 * addHomeShortcut
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("addHomeShortcut", String.class, String.class).invoke(this.policy, iconFileName, label)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setApplicationEnabled(String packageName, boolean enabled) {
		/*
		 * setEnableApplication / setDisableApplication
		 */
		boolean retVal = false;
		try {
			// The flag selects one of two separate methods rather than being passed as an
			// argument.
			String methodName = (enabled) ? "setEnableApplication" : "setDisableApplication";
			retVal = ((Boolean)this.policy.getClass().getMethod(methodName, String.class).invoke(this.policy, packageName)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean uninstallApplication(String packageName) {
		/*
		 * uninstallApplication
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("uninstallApplication", String.class, boolean.class).invoke(this.policy, packageName, false)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean deleteHomeShortcut(String packageName, String label) {
		/*
		 * deleteHomeShortcut
		 */
		boolean retVal = false;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("deleteHomeShortcut", String.class, String.class).invoke(this.policy, packageName, label)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean setApplicationUninstallationEnabled(String packageName, boolean enabled) {
		/*
		 * setApplicationUninstallationEnabled / setApplicationUninstallationDisabled
		 */
		boolean retVal = false;
		try {
			String methodName = (enabled) ? "setApplicationUninstallationEnabled" : "setApplicationUninstallationDisabled";
			// Success here means the call returned null, as a void method does; any exception
			// gives false.
			retVal = (this.policy.getClass().getMethod(methodName, String.class).invoke(this.policy, packageName) == null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isApplicationEnabled(String packageName) {
		/*
		 * getApplicationStateEnabled
		 */
		boolean retVal = true;
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("getApplicationStateEnabled", String.class).invoke(this.policy, packageName)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isApplicationUninstallationEnabled(String packageName) {
		/*
		 * getApplicationUninstallationEnabled
		 */
		boolean retVal = true;
		// This one also defaults to true when the call fails.
		try {
			retVal = ((Boolean)this.policy.getClass().getMethod("getApplicationUninstallationEnabled", String.class).invoke(this.policy, packageName)).booleanValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
    
    public List getBlackListEntries(String adminPackage) {
    	/*
    	 * getAppPackageNamesAllBlackLists
    	 */
    	try {
    		// Returns the public entries field of the first black-list group whose
    		// adminPackageName equals adminPackage, or null when none matches or anything fails. A
    		// group with a null adminPackageName throws inside the loop, which ends the scan with
    		// null even if a later group would match.
    		List list = (List)this.policy.getClass().getMethod("getAppPackageNamesAllBlackLists").invoke(this.policy);
    		Iterator i = list.iterator();
    		while (i.hasNext()) {
                Object appPackage = i.next();
                if (appPackage.getClass().getField("adminPackageName").get(appPackage).equals(adminPackage)) {
                	return (List)appPackage.getClass().getField("entries").get(appPackage);
                }
           }
    	} catch (Exception ex) {
        	ex.printStackTrace();
        }
    	return null;
    }
    
    public List getWhiteListEntries(String adminPackage) {
    	/*
    	 * getAppPackageNamesAllWhiteLists
    	 */
    	try {
    		// Same scan over the white-list groups, with the same null results.
    		List list = (List)this.policy.getClass().getMethod("getAppPackageNamesAllWhiteLists").invoke(this.policy);
    		Iterator j = list.iterator();
    		while (j.hasNext()) {
                Object appPackage = j.next();
                if (appPackage.getClass().getField("adminPackageName").get(appPackage).equals(adminPackage)) {
                	return (List)appPackage.getClass().getField("entries").get(appPackage);
                }
           }
    	} catch (Exception ex) {
    		ex.printStackTrace();
        }
    	return null;
    }
    
    public boolean addToBlackList(String packageName) {
    	/*
    	 * addAppPackageNameToBlackList
    	 */
    	boolean retVal = false;
    	try {
    		// The add and remove methods below each pass the package name alone and return false
    		// on any failure.
    		retVal = ((Boolean)this.policy.getClass().getMethod("addAppPackageNameToBlackList", String.class).invoke(this.policy, packageName)).booleanValue();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return retVal;
    }
    
    public boolean addToWhiteList(String packageName) {
    	/*
    	 * addAppPackageNameToWhiteList
    	 */
    	boolean retVal = false;
    	try {
    		retVal = ((Boolean)this.policy.getClass().getMethod("addAppPackageNameToWhiteList", String.class).invoke(this.policy, packageName)).booleanValue();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return retVal;
    }
    
    public boolean removeFromBlackList(String packageName) {
    	/*
    	 * removeAppPackageNameFromBlackList
    	 */
    	boolean retVal = false;
    	try {
    		retVal = ((Boolean)this.policy.getClass().getMethod("removeAppPackageNameFromBlackList", String.class).invoke(this.policy, packageName)).booleanValue();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return retVal;
    }
    
    public boolean removeFromWhiteList(String packageName) {
    	/*
    	 * removeAppPackageNameFromWhiteList
    	 */
    	boolean retVal = false;
    	try {
    		retVal = ((Boolean)this.policy.getClass().getMethod("removeAppPackageNameFromWhiteList", String.class).invoke(this.policy, packageName)).booleanValue();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return retVal;
    }
    
}
