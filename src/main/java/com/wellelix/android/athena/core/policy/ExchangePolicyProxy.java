/*
 * Wraps an Exchange account policy object, fetched from a parent policy through
 * getExchangeAccountPolicy(), and forwards device-id lookup, account listing, deletion and
 * creation to it by reflective calls resolved by name. The policy stored by the constructor is the
 * shared state for every method. If it is null or a call fails, the stack trace is printed and a
 * fallback is returned: null, false or an empty list. After a successful add the policy is asked
 * to broadcast that accounts changed. Listed accounts are wrapped in the same EmailAccount type
 * used for plain email accounts.
 */
package com.wellelix.android.athena.core.policy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExchangePolicyProxy
{
    /**
     * Null when the constructor's reflective lookup failed, which makes every other method fall
     * into its catch block.
     */
    private Object policy = null;

    ExchangePolicyProxy(Object parentPolicy)
    {
        try
        {
            final Method m = parentPolicy.getClass().getMethod("getExchangeAccountPolicy", (Class<?>[]) null);
            policy = m.invoke(parentPolicy);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the lookup fails and when the policy itself returns null, so callers
     * cannot tell the two apart.
     */
    public String getDeviceId()
    {
        String deviceId = null;

        try
        {
            final Method m = policy.getClass().getMethod("getDeviceId", (Class<?>[]) null);
            deviceId = (String) m.invoke(policy);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return deviceId;
    }

    public boolean deleteAccount(long id)
    {
        boolean success = false;

        try
        {
            final Method m = policy.getClass().getMethod("deleteAccount", Long.TYPE);
            // A null result fails on unboxing and is reported as false.
            success = (Boolean) m.invoke(policy, id);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Several target parameters are not exposed here and receive fixed values in the invoke below.
     */
    public boolean addAccount(String emailAddress, String syncKey, String displayName, String incomingUsername,
                              String user, String incomingServer, String incomingPassword, String passwordCertName,
                              String secretCertPassword, boolean trustAllPopCerts, boolean useSMIME, boolean signMessages,
                              boolean syncContacts, int syncRecurring, int syncVanish, int minEmailSyncPeriod,
                              int syncEvery, int syncEverySchedule, int startTimeInMinutes, int endTimeInMinutes,
                              int dayBitmask, byte[] certData, String passwordCertAlias)
    {
        try
        {
            // Resolves the 31-parameter overload; the types must match the argument order used
            // below exactly, or getMethod throws and false is returned.
            final Method addEASAccount = policy.getClass().getMethod("addNewAccount", String.class, String.class,
                    String.class, String.class, Integer.TYPE, Integer.TYPE, Boolean.TYPE, String.class, String.class,
                    String.class, Boolean.TYPE, Boolean.TYPE, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE,
                    String.class, String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE,
                    Integer.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE, Integer.TYPE, Integer.TYPE, byte[].class, String.class);

            // Arguments are reordered against this method's parameters, for example user comes
            // third, passwordCertName follows secretCertPassword, and incomingServer comes
            // seventeenth. The literals false, false, null, 0, 5, true, 1 and 1 fill positions
            // callers cannot set, so changing one of them affects every account created here.
            final long id = (Long) addEASAccount.invoke(policy, emailAddress, syncKey, user, incomingUsername, syncRecurring,
                    syncVanish, syncContacts, incomingPassword, secretCertPassword, passwordCertName, false, false,
                    displayName, trustAllPopCerts, useSMIME, signMessages, incomingServer, null, syncEvery, syncEverySchedule,
                    minEmailSyncPeriod, startTimeInMinutes, endTimeInMinutes, 0, dayBitmask, 5, true, 1, 1, certData, passwordCertAlias);

            // A negative id means the add failed; only a non-negative id triggers the broadcast
            // and a true result.
            if(id >= 0)
            {
                // Kept in a separate try so that a broadcast failure does not turn a completed add
                // into false.
                try
                {
                    final Method broadcastMethod = policy.getClass().getMethod("sendAccountsChangedBroadcast", (Class<?>[]) null);
                    broadcastMethod.invoke(policy);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * An exception while wrapping discards any partial list; a null array gives a mutable empty
     * list, an exception an immutable one.
     */
    public List getEasAccounts()
    {
        List accounts = null;

        try
        {
            final Method m = policy.getClass().getMethod("getAllEASAccounts", (Class<?>[]) null);
            Object[] result = (Object[]) m.invoke(policy);

            accounts = new ArrayList();
            if(result != null)
            {
                for (Object o : result)
                {
                    accounts.add(new EmailAccount(o));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            accounts = Collections.emptyList();
        }

        return accounts;
    }
}
