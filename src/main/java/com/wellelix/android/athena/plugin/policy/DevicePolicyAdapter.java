/*
 * Wraps the platform device policy service behind plain int, long and boolean calls, reaching each
 * service method through reflection so that a method the running platform lacks falls back to a
 * default instead of failing. The constructor finds this package's device-admin receiver, fetches
 * the service and looks up every method handle once; the instance methods then invoke those
 * handles, passing the receiver component to setters and null to most getters. Each invoke sits in
 * a catch-all, so a missing handle, an inactive admin or a rejected value gives a fixed fallback
 * result. Static helpers convert password quality and encryption status between small integer
 * codes and text names.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds one admin component and one service object for its whole life; all of its fields are
 * written only in the constructor, so later calls only read them.
 */
class DevicePolicyAdapter
{
    /**
     * Component of the first receiver in this package that handles the device-admin-enabled
     * action, or null when there is none; setters pass it as the acting admin.
     */
    private ComponentName adminComponent;
    /**
     * The object returned for DEVICE_POLICY_SERVICE; it stays null when no admin receiver was
     * found, and every reflective invoke then throws and is swallowed.
     */
    private Object devicePolicyService;
    /**
     * Each handle below is looked up independently, so any subset may be null on a given platform;
     * a null handle makes its wrapper return that wrapper's default.
     */
    private Method isAdminActiveMethod;
    private Method resetPasswordMethod;
    private Method getActiveAdminsMethod;
    private Method isActivePasswordSufficientMethod;
    private Method getCurrentFailedPasswordAttemptsMethod;
    private Method getPasswordQualityMethod;
    private Method setPasswordQualityMethod;
    private Method getPasswordMinimumLengthMethod;
    private Method setPasswordMinimumLengthMethod;
    private Method getMaximumTimeToLockMethod;
    private Method setMaximumTimeToLockMethod;
    private Method getMaximumFailedPasswordsForWipeMethod;
    private Method setMaximumFailedPasswordsForWipeMethod;
    private Method lockNowMethod;
    private Method wipeDataMethod;
    private Method getPasswordExpirationTimeoutMethod;
    private Method setPasswordExpirationTimeoutMethod;
    private Method getPasswordHistoryLengthMethod;
    private Method setPasswordHistoryLengthMethod;
    private Method getPasswordExpirationMethod;
    private Method getStorageEncryptionMethod;
    private Method setStorageEncryptionMethod;
    private Method getStorageEncryptionStatusMethod;
    private Method getPasswordMinimumLettersMethod;
    private Method setPasswordMinimumLettersMethod;
    private Method getPasswordMinimumNumericMethod;
    private Method setPasswordMinimumNumericMethod;
    private Method getPasswordMinimumSymbolsMethod;
    private Method setPasswordMinimumSymbolsMethod;
    private Method getPasswordMinimumNonLetterMethod;
    private Method setPasswordMinimumNonLetterMethod;
    private Method getPasswordMinimumUpperCaseMethod;
    private Method setPasswordMinimumUpperCaseMethod;
    private Method getPasswordMinimumLowerCaseMethod;
    private Method setPasswordMinimumLowerCaseMethod;
    private Method getCameraDisabledMethod;
    private Method setCameraDisabledMethod;
    /**
     * Value of the service class's static WIPE_EXTERNAL_STORAGE field, or 0 when that field cannot
     * be read; wipeData both passes it as the wipe flags and uses 0 to decide on a manual
     * external-storage delete.
     */
    private int wipeExternalStorageFlag;
    
    /**
     * Resolves the admin component and every handle up front; construction does not throw for a
     * missing service or method, only for a null context.
     */
    public DevicePolicyAdapter(Context context)
    {
        adminComponent = null;
        devicePolicyService = null;
        isAdminActiveMethod = null;
        resetPasswordMethod = null;
        getActiveAdminsMethod = null;
        isActivePasswordSufficientMethod = null;
        getCurrentFailedPasswordAttemptsMethod = null;
        getPasswordQualityMethod = null;
        setPasswordQualityMethod = null;
        getPasswordMinimumLengthMethod = null;
        setPasswordMinimumLengthMethod = null;
        getMaximumTimeToLockMethod = null;
        setMaximumTimeToLockMethod = null;
        getMaximumFailedPasswordsForWipeMethod = null;
        setMaximumFailedPasswordsForWipeMethod = null;
        lockNowMethod = null;
        wipeDataMethod = null;
        getPasswordExpirationTimeoutMethod = null;
        setPasswordExpirationTimeoutMethod = null;
        getPasswordHistoryLengthMethod = null;
        setPasswordHistoryLengthMethod = null;
        getPasswordExpirationMethod = null;
        getStorageEncryptionMethod = null;
        setStorageEncryptionMethod = null;
        getStorageEncryptionStatusMethod = null;
        getPasswordMinimumLettersMethod = null;
        setPasswordMinimumLettersMethod = null;
        getPasswordMinimumNumericMethod = null;
        setPasswordMinimumNumericMethod = null;
        getPasswordMinimumSymbolsMethod = null;
        setPasswordMinimumSymbolsMethod = null;
        getPasswordMinimumNonLetterMethod = null;
        setPasswordMinimumNonLetterMethod = null;
        getPasswordMinimumUpperCaseMethod = null;
        setPasswordMinimumUpperCaseMethod = null;
        getPasswordMinimumLowerCaseMethod = null;
        setPasswordMinimumLowerCaseMethod = null;
        getCameraDisabledMethod = null;
        setCameraDisabledMethod = null;
        wipeExternalStorageFlag = 0;
        
        // Fails before any lookup, so a null context never yields a half-built adapter.
        if(context == null)
        {
            throw new NullPointerException();
        }
        
        Class serviceClass = null;
        
        // When this package declares no device-admin receiver, the system service is never
        // fetched. serviceClass then stays null, every lookup below throws NullPointerException and
        // is swallowed, and all handles stay null.
        adminComponent = DevicePolicyAdapter.findAdminComponent(context);
        if(adminComponent != null)
        {
            devicePolicyService = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        
        // getSystemService may return null, which leaves serviceClass null and sends every lookup
        // below into its catch block.
        if(devicePolicyService != null)
        {
            serviceClass = devicePolicyService.getClass();
        }
        
        try
        {
            // getMethod finds only public methods, including inherited ones, and needs an exact
            // parameter list; any mismatch leaves the handle null rather than failing
            // construction.
            isAdminActiveMethod = serviceClass.getMethod("isAdminActive", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            // Integer.TYPE selects the primitive int overload; the boxed Integer that invoke later
            // receives is unboxed to match it.
            resetPasswordMethod = serviceClass.getMethod("resetPassword", String.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getActiveAdminsMethod = serviceClass.getMethod("getActiveAdmins");
        }
        catch(Exception e)
        {}
        
        try
        {
            isActivePasswordSufficientMethod = serviceClass.getMethod("isActivePasswordSufficient");
        }
        catch(Exception e)
        {}
        
        try
        {
            getCurrentFailedPasswordAttemptsMethod = serviceClass.getMethod("getCurrentFailedPasswordAttempts");
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordQualityMethod = serviceClass.getMethod("getPasswordQuality", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordQualityMethod = serviceClass.getMethod("setPasswordQuality", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordMinimumLengthMethod = serviceClass.getMethod("getPasswordMinimumLength", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordMinimumLengthMethod = serviceClass.getMethod("setPasswordMinimumLength", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getMaximumTimeToLockMethod = serviceClass.getMethod("getMaximumTimeToLock", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            // The time-to-lock and expiration-timeout setters take a primitive long, so their
            // wrappers must be given long values for invoke to accept the boxed argument.
            setMaximumTimeToLockMethod = serviceClass.getMethod("setMaximumTimeToLock", ComponentName.class, Long.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getMaximumFailedPasswordsForWipeMethod = serviceClass.getMethod("getMaximumFailedPasswordsForWipe", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setMaximumFailedPasswordsForWipeMethod = serviceClass.getMethod("setMaximumFailedPasswordsForWipe", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            // lockNow and the other no-argument lookups take no admin component, so their wrappers
            // work even when adminComponent is null, as long as the service was fetched.
            lockNowMethod = serviceClass.getMethod("lockNow");
        }
        catch(Exception e)
        {}
        
        try
        {
            // Only the single-int wipeData overload is looked up; the flag passed to it comes from
            // wipeExternalStorageFlag.
            wipeDataMethod = serviceClass.getMethod("wipeData", Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordExpirationTimeoutMethod = serviceClass.getMethod("getPasswordExpirationTimeout", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordExpirationTimeoutMethod = serviceClass.getMethod("setPasswordExpirationTimeout", ComponentName.class, Long.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordHistoryLengthMethod = serviceClass.getMethod("getPasswordHistoryLength", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordHistoryLengthMethod = serviceClass.getMethod("setPasswordHistoryLength", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordExpirationMethod = serviceClass.getMethod("getPasswordExpiration", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            getStorageEncryptionMethod = serviceClass.getMethod("getStorageEncryption", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setStorageEncryptionMethod = serviceClass.getMethod("setStorageEncryption", ComponentName.class, Boolean.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getStorageEncryptionStatusMethod = serviceClass.getMethod("getStorageEncryptionStatus");
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordMinimumLettersMethod = serviceClass.getMethod("getPasswordMinimumLetters", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordMinimumLettersMethod = serviceClass.getMethod("setPasswordMinimumLetters", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordMinimumNumericMethod = serviceClass.getMethod("getPasswordMinimumNumeric", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordMinimumNumericMethod = serviceClass.getMethod("setPasswordMinimumNumeric", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordMinimumSymbolsMethod = serviceClass.getMethod("getPasswordMinimumSymbols", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordMinimumSymbolsMethod = serviceClass.getMethod("setPasswordMinimumSymbols", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordMinimumNonLetterMethod = serviceClass.getMethod("getPasswordMinimumNonLetter", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordMinimumNonLetterMethod = serviceClass.getMethod("setPasswordMinimumNonLetter", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordMinimumUpperCaseMethod = serviceClass.getMethod("getPasswordMinimumUpperCase", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordMinimumUpperCaseMethod = serviceClass.getMethod("setPasswordMinimumUpperCase", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getPasswordMinimumLowerCaseMethod = serviceClass.getMethod("getPasswordMinimumLowerCase", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordMinimumLowerCaseMethod = serviceClass.getMethod("setPasswordMinimumLowerCase", ComponentName.class, Integer.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            getCameraDisabledMethod = serviceClass.getMethod("getCameraDisabled", ComponentName.class);
        }
        catch(Exception e)
        {}
        
        try
        {
            setCameraDisabledMethod = serviceClass.getMethod("setCameraDisabled", ComponentName.class, Boolean.TYPE);
        }
        catch(Exception e)
        {}
        
        try
        {
            // getInt(null) reads the field as a static; when the field is missing the flag keeps
            // its 0, which later triggers the manual delete in wipeData.
            wipeExternalStorageFlag = serviceClass.getField("WIPE_EXTERNAL_STORAGE").getInt(null);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Asks the package manager for receivers in this package that accept the device-admin-enabled
     * broadcast and uses the first one; returns null when the query gives null or an empty list.
     */
    private static ComponentName findAdminComponent(Context context)
    {
        List<ResolveInfo> receivers;
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        // Restricting the query to this package keeps admin receivers of other apps from being
        // chosen.
        intent.setPackage(context.getPackageName());
        receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if(receivers != null && receivers.size() > 0)
        {
            return new ComponentName(context, receivers.get(0).activityInfo.name);
        }
        return null;
    }
    
    /**
     * Deletes a file or directory tree depth first, children before their parent, because a
     * directory can only be deleted once it is empty; returns the result of deleting the top
     * entry, and true when it is null or already absent.
     */
    private static boolean deleteRecursively(File fileOrDirectory)
    {
        if(fileOrDirectory != null && fileOrDirectory.exists())
        {
            if(fileOrDirectory.isDirectory())
            {
                // listFiles returns null on an I/O error or for an unreadable directory; the loop
                // is then skipped and the final delete of the non-empty directory returns false.
                File[] children = fileOrDirectory.listFiles();
                if(children != null)
                {
                    for(File child: children)
                    {
                        // Child results are ignored; a child that cannot be deleted shows up only
                        // as the parent's delete returning false.
                        deleteRecursively(child);
                    }
                }
            }
            
            return fileOrDirectory.delete();
        }
        return true;
    }
    
    /**
     * Parses a password-quality name or digit into the 0–5 code used by this class, ignoring case
     * and surrounding whitespace; for example " numeric " trims to "numeric" and gives 2, while
     * "7" or "02" throws IllegalArgumentException.
     */
    public static int parsePasswordQuality(String text)
    {
        // A null argument is treated like an empty string, so both give 0 instead of throwing.
        text = text == null ? "" : text.trim();
        int retVal = 0;
        if(text.length() == 0)
        {
            //text is empty, so return 0
        }
        else if(text.equalsIgnoreCase("UNSPECIFIED") || text.equals("0"))
        {
            retVal = 0;
        }
        else if(text.equalsIgnoreCase("SOMETHING") || text.equals("1"))
        {
            retVal = 1;
        }
        else if(text.equalsIgnoreCase("NUMERIC") || text.equals("2"))
        {
            retVal = 2;
        }
        else if(text.equalsIgnoreCase("ALPHABETIC") || text.equals("3"))
        {
            retVal = 3;
        }
        else if(text.equalsIgnoreCase("ALPHANUMERIC") || text.equals("4"))
        {
            retVal = 4;
        }
        else if(text.equalsIgnoreCase("COMPLEX") || text.equals("5"))
        {
            retVal = 5;
        }
        else
        {
            throw new IllegalArgumentException();
        }
        
        return retVal;
    }

    /**
     * Inverse of parsePasswordQuality for codes 1–5; 0 and any other value, including negatives,
     * give "UNSPECIFIED", so parsing the result of this method returns the original code for 0
     * through 5.
     */
    public static String passwordQualityToString(int val)
    {
        String retval;
        switch(val)
        {
            case 1:
                retval = "SOMETHING";
                break;
                
            case 2:
                retval = "NUMERIC";
                break;
                
            case 3:
                retval = "ALPHABETIC";
                break;
                
            case 4:
                retval = "ALPHANUMERIC";
                break;
                
            case 5:
                retval = "COMPLEX";
                break;
                
            default:
                retval = "UNSPECIFIED";
                break;
        }
        return retval;
    }
    
    /**
     * Labels a raw storage-encryption status; 1 to 3 are named and anything else, including the 0
     * that getStorageEncryptionStatus returns on failure, reads as "UNSUPPORTED".
     */
    public static String encryptionStatusToString(int val)
    {
        String retval;
        switch(val)
        {
            case 1:
                retval = "INACTIVE";
                break;
                
            case 2:
                retval = "ACTIVATING";
                break;
                
            case 3:
                retval = "ACTIVE";
                break;
                
            default:
                retval = "UNSUPPORTED";
                break;
        }
        return retval;
    }

    /**
     * Maps the 1–5 code onto the platform's quality constants before setting it for this admin; a
     * code outside 1–5 leaves passwordQuality at 0 and sends that.
     */
    public void setPasswordQuality(int val)
    {
        int passwordQuality = 0;
        switch(val)
        {
            case 1:
                passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                break;
                
            case 2:
                passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                break;
                
            case 3:
                passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                break;
                
            case 4:
                passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                break;
                
            case 5:
                passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                break;
        }
        
        try
        {
            setPasswordQualityMethod.invoke(devicePolicyService, adminComponent, passwordQuality);
        }
        catch(Exception e)
        {
            // fall back to alphanumeric where complex quality is rejected
            if(e.getCause() instanceof IllegalArgumentException && passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
            {
                setPasswordQuality(4);
            }
        }
    }

    /**
     * Sets the idle time before the device locks for this admin; failures, including an inactive
     * admin, are silently ignored.
     */
    public void setMaximumTimeToLock(long val)
    {
        try
        {
            setMaximumTimeToLockMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Defaults to false, so a missing method or a failed call reports the admin as inactive.
     */
    public boolean isAdminActive()
    {
        boolean retval = false;
        try
        {
            // A null result from invoke would make the Boolean cast throw, which is caught and
            // keeps the false default.
            retval = (Boolean)isAdminActiveMethod.invoke(devicePolicyService, adminComponent);
        }
        catch(Exception e)
        {}
        
        return retval;
    }

    /**
     * Sets a new device password with the RESET_PASSWORD_REQUIRE_ENTRY flag; returns false when
     * the handle is missing, the call throws or the service refuses.
     */
    public boolean resetPassword(String val)
    {
        boolean retval = false;
        try
        {
            retval = (Boolean)resetPasswordMethod.invoke(devicePolicyService, val, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        }
        catch(Exception e)
        {}
        return retval;
    }

    /**
     * Returns the raw list from the service, or null when the call fails; the service itself may
     * also return null when no admin is active, so callers must handle null.
     */
    public List getActiveAdmins()
    {
        List retval = null;
        try
        {
            retval = (List)getActiveAdminsMethod.invoke(devicePolicyService);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public void setPasswordMinimumLength(int val)
    {
        try
        {
            setPasswordMinimumLengthMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Skips the set when the value already in force for this admin equals the requested one; if
     * that read fails, the set is still attempted.
     */
    public void setPasswordExpirationTimeout(long val)
    {
        long oldVal = 0;
        try
        {
            // This comparison reads the value for adminComponent, whereas
            // getPasswordExpirationTimeout reads with a null admin, so the two reads can differ
            // when several admins are active.
            oldVal = (Long)getPasswordExpirationTimeoutMethod.invoke(devicePolicyService, adminComponent);
            if(val == oldVal)
            {
                return;
            }
        }
        catch(Exception e)
        {}
        
        try
        {
            setPasswordExpirationTimeoutMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Sets how many failed unlock attempts this admin allows before the device is wiped; errors
     * are swallowed.
     */
    public void setMaximumFailedPasswordsForWipe(int val)
    {
        try
        {
            setMaximumFailedPasswordsForWipeMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Starts at true, so a missing handle or failed call reports the current password as
     * sufficient, the opposite default to isAdminActive.
     */
    public boolean isActivePasswordSufficient()
    {
        boolean retval = true;
        try
        {
            retval = (Boolean)isActivePasswordSufficientMethod.invoke(devicePolicyService);
        }
        catch(Exception e)
        {}
        
        return retval;
    }

    /**
     * Returns 0 on any failure, which cannot be told apart from a genuine count of zero.
     */
    public int getCurrentFailedPasswordAttempts()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getCurrentFailedPasswordAttemptsMethod.invoke(devicePolicyService);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public void setPasswordHistoryLength(int val)
    {
        try
        {
            setPasswordHistoryLengthMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Passing a null admin asks the platform for the aggregate across all active admins rather
     * than this admin's own setting; the platform constant is mapped back to the 1–5 code.
     */
    public int getPasswordQuality()
    {
        int quality = 0;
        try
        {
            quality = (Integer)getPasswordQualityMethod.invoke(devicePolicyService, (ComponentName)null);
            // Any platform quality value outside the five listed cases falls out of the switch and
            // returns 0, the same as a failed call.
            switch(quality)
            {
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    return 1;
                    
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    return 2;
                    
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                    return 3;
                    
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                    return 4;
                    
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    return 5;
            }
        }
        catch(Exception e)
        {}
        
        return 0;
    }

    /**
     * Any positive argument requests encryption and 0 or a negative value turns it off; for
     * example 1 passes true and 0 passes false.
     */
    public void setStorageEncryption(int val)
    {
        try
        {
            setStorageEncryptionMethod.invoke(devicePolicyService, adminComponent, val > 0);
        }
        catch(Exception e)
        {}
    }

    /**
     * Like the other getters that pass a null admin, this returns the aggregate across active
     * admins, or 0 when the call fails.
     */
    public int getPasswordMinimumLength()
    {
        int length = 0;
        try
        {
            length = (Integer)getPasswordMinimumLengthMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return length;
    }

    public void setPasswordMinimumLetters(int val)
    {
        try
        {
            setPasswordMinimumLettersMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Returns 0 on failure, which matches the platform's meaning of no time-to-lock limit, so a
     * failure cannot be told apart from no limit.
     */
    public long getMaximumTimeToLock()
    {
        long retval = 0;
        try
        {
            retval = (Long)getMaximumTimeToLockMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public void setPasswordMinimumNumeric(int val)
    {
        try
        {
            setPasswordMinimumNumericMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    public int getMaximumFailedPasswordsForWipe()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getMaximumFailedPasswordsForWipeMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public void setPasswordMinimumSymbols(int val)
    {
        try
        {
            setPasswordMinimumSymbolsMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Locks the screen immediately through the service; nothing happens when the handle is missing
     * or the call is refused.
     */
    public void lockNow()
    {
        try
        {
            lockNowMethod.invoke(devicePolicyService);
        }
        catch(Exception e)
        {}
    }

    public void setPasswordMinimumNonLetter(int val)
    {
        try
        {
            setPasswordMinimumNonLetterMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Clears external storage by hand first and then asks the service to wipe, passing
     * wipeExternalStorageFlag as the wipe flags.
     */
    public void wipeData()
    {
        try
        {
            // without a WIPE_EXTERNAL_STORAGE flag, clear external storage by hand
            if(isAdminActive() && wipeExternalStorageFlag == 0)
            {
                // Runs before the wipe call, because the service wipe resets the device and code
                // after it may never run; the isAdminActive check keeps files from being deleted
                // when the wipe call would be refused anyway.
                deleteRecursively(Environment.getExternalStorageDirectory());
            }
        }
        catch(Exception e)
        {}
        
        try
        {
            // When the flag was read it makes the service erase external storage too; otherwise 0
            // is passed and only the manual delete above covered that storage.
            wipeDataMethod.invoke(devicePolicyService, wipeExternalStorageFlag);
        }
        catch(Exception e)
        {}
    }

    public void setPasswordMinimumUpperCase(int val)
    {
        try
        {
            setPasswordMinimumUpperCaseMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    /**
     * Returns the aggregate expiration timeout across active admins, or 0 on failure.
     */
    public long getPasswordExpirationTimeout()
    {
        long retval = 0L;
        try
        {
            retval = (Long)getPasswordExpirationTimeoutMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public void setPasswordMinimumLowerCase(int val)
    {
        try
        {
            setPasswordMinimumLowerCaseMethod.invoke(devicePolicyService, adminComponent, val);
        }
        catch(Exception e)
        {}
    }

    public int getPasswordHistoryLength()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getPasswordHistoryLengthMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    /**
     * Same mapping as setStorageEncryption: a positive value disables the camera, 0 or negative
     * enables it.
     */
    public void setCameraDisabled(int val)
    {
        try
        {
            setCameraDisabledMethod.invoke(devicePolicyService, adminComponent, val > 0);
        }
        catch(Exception e)
        {}
    }

    /**
     * Returns the aggregate password expiration time from the service, or 0 when it cannot be
     * read.
     */
    public long getPasswordExpiration()
    {
        long retval = 0L;
        try
        {
            retval = (Long)getPasswordExpirationMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    /**
     * Converts the boolean result to 1 or 0; a failure or null result also gives 0.
     */
    public int getStorageEncryption()
    {
        try
        {
            if((Boolean)getStorageEncryptionMethod.invoke(devicePolicyService, (ComponentName)null))
            {
                return 1;
            }
        }
        catch(Exception e)
        {}
        
        return 0;
    }

    /**
     * Returns the service's raw status, which is meant for encryptionStatusToString, or 0 on
     * failure.
     */
    public int getStorageEncryptionStatus()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getStorageEncryptionStatusMethod.invoke(devicePolicyService);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public int getPasswordMinimumLetters()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getPasswordMinimumLettersMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public int getPasswordMinimumNumeric()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getPasswordMinimumNumericMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public int getPasswordMinimumSymbols()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getPasswordMinimumSymbolsMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public int getPasswordMinimumNonLetter()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getPasswordMinimumNonLetterMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public int getPasswordMinimumUpperCase()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getPasswordMinimumUpperCaseMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    public int getPasswordMinimumLowerCase()
    {
        int retval = 0;
        try
        {
            retval = (Integer)getPasswordMinimumLowerCaseMethod.invoke(devicePolicyService, (ComponentName)null);
        }
        catch(Exception e)
        {}
        return retval;
    }

    /**
     * Converts the aggregate camera-disabled flag to 1 or 0; any failure reads as 0, meaning the
     * camera is not disabled.
     */
    public int getCameraDisabled()
    {
        try
        {
            if((Boolean)getCameraDisabledMethod.invoke(devicePolicyService, (ComponentName)null))
            {
                return 1;
            }
        }
        catch(Exception e)
        {}
        
        return 0;
    }
}
