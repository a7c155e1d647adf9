/*
 * Controls kiosk mode through the platform class android.app.enterprise.kioskmode.KioskMode,
 * loaded by name and driven only through reflection, so the code compiles without that class
 * present. The constructor obtains the instance once, and every method calls into it. Where the
 * class or instance is missing, the field stays null and each method prints the stack trace and
 * returns a default: false, null or an empty list. Several methods invert booleans because the
 * underlying API speaks of allowing where this class speaks of blocking.
 */
package com.wellelix.android.athena.core.policy;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public final class KioskModeManager
{
    /**
     * Set only by the constructor; null if the class is absent or getInstance fails, in which case
     * every call falls to its catch block.
     */
    private Object kioskMode = null;

    public KioskModeManager(Context context)
    {
        try
        {
            final Class<?> kioskModeClass = Class.forName("android.app.enterprise.kioskmode.KioskMode");
            final Method getInstance = kioskModeClass.getMethod("getInstance", Context.class);
            // getInstance is static, so the receiver passed to invoke is null.
            kioskMode = getInstance.invoke(null, context);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void enableKiosk()
    {
        try
        {
            final Method m = kioskMode.getClass().getMethod("enableKioskMode", (Class<?>[]) null);
            m.invoke(kioskMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the blocked set instead of adding to it: every key currently blocked is allowed
     * again, then exactly the given keys are blocked. For example, with {A, B} blocked and keys
     * {B, C}, A ends up allowed and B and C blocked.
     */
    public void blockHardwareKeys(List keys)
    {
        try
        {
            List allKeys = getBlockedHardwareKeys();

            // Allow everything.
            final Method unblockMethod = kioskMode.getClass().getMethod("allowHardwareKeys", List.class, Boolean.TYPE);
            // If this call throws, the blocking call below is skipped, leaving whatever state the
            // first call produced.
            unblockMethod.invoke(kioskMode, allKeys, true);

            // Block the proposed hardware keys.
            final Method blockMethod = kioskMode.getClass().getMethod("allowHardwareKeys", List.class, Boolean.TYPE);
            blockMethod.invoke(kioskMode, keys, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setTaskManagerBlocked(boolean isBlocked)
    {
        try
        {
            final Method m = kioskMode.getClass().getMethod("allowTaskManager", Boolean.TYPE);
            // The target takes an "allow" flag, so the requested blocked state is negated.
            m.invoke(kioskMode, !isBlocked);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void disableKiosk()
    {
        try
        {
            final Method m = kioskMode.getClass().getMethod("disableKioskMode", (Class<?>[]) null);
            m.invoke(kioskMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setSystemBarHidden(boolean isHidden)
    {
        try
        {
            final Method m = kioskMode.getClass().getMethod("hideSystemBar", Boolean.TYPE);
            m.invoke(kioskMode, isHidden);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isKioskEnabled()
    {
        boolean status = false;

        try
        {
            final Method m = kioskMode.getClass().getMethod("isKioskModeEnabled", (Class<?>[]) null);
            // False is returned both on failure and when kiosk mode is really off.
            status = (Boolean) m.invoke(kioskMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return status;
    }

    public String getKioskHome()
    {
        String home = null;

        try
        {
            final Method m = kioskMode.getClass().getMethod("getKioskHomePackage", (Class<?>[]) null);
            // Null on any failure.
            home = (String) m.invoke(kioskMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return home;
    }

    public List getBlockedHardwareKeys()
    {
        List blockedKeys = null;

        try
        {
            final Method m = kioskMode.getClass().getMethod("getAllBlockedHardwareKeys", (Class<?>[]) null);
            // The result is cast unchecked; a null from the target is returned as null, while an
            // exception gives an immutable empty list.
            blockedKeys = (List) m.invoke(kioskMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            blockedKeys = Collections.emptyList();
        }

        return blockedKeys;
    }

    public boolean isTaskManagerBlocked()
    {
        boolean status = false;

        try
        {
            final Method m = kioskMode.getClass().getMethod("isTaskManagerAllowed", (Class<?>[]) null);
            // Negates the "allowed" answer; on failure false is returned, so an unknown state
            // reads as not blocked.
            status = !((Boolean) m.invoke(kioskMode));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return status;
    }

    public boolean isSystemBarHidden()
    {
        boolean status = false;

        try
        {
            final Method m = kioskMode.getClass().getMethod("isSystemBarHidden", (Class<?>[]) null);
            // False on failure, indistinguishable from a visible system bar.
            status = (Boolean) m.invoke(kioskMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return status;
    }
}
