/*
 * Wraps an email-account policy object, fetched from a parent policy through
 * getEmailAccountPolicy(), and forwards listing, deleting and adding accounts to it. Each target
 * method is looked up by name through reflection at call time. The constructor must have stored
 * the policy first: if it failed, the field stays null and each later call fails inside its own
 * try, prints the stack trace and returns its fallback (an empty list or false). Listed accounts
 * are returned wrapped one by one in EmailAccount.
 */
package com.wellelix.android.athena.core.policy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmailPolicyProxy
{
    /**
     * Stays null when the constructor's lookup fails; every method calls getClass() on it, so a
     * null sends them straight to their catch blocks.
     */
    private Object policy = null;

    /**
     * Failures are only printed, so the object is still built and left in the null-policy state.
     */
    EmailPolicyProxy(Object parentPolicy)
    {
        try
        {
            final Method m = parentPolicy.getClass().getMethod("getEmailAccountPolicy", (Class<?>[]) null);
            policy = m.invoke(parentPolicy);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a raw List of EmailAccount; a null array yields an empty ArrayList, but any
     * exception yields Collections.emptyList(), which cannot be added to.
     */
    public List getAccounts()
    {
        List accounts = null;

        try
        {
            final Method m = policy.getClass().getMethod("getAllEmailAccounts", (Class<?>[]) null);
            Object[] result = (Object[]) m.invoke(policy);

            accounts = new ArrayList();
            // If wrapping any element throws, the partly filled list is discarded and the empty
            // list returned instead.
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

    public boolean deleteAccount(long id)
    {
        boolean success = false;

        try
        {
            final Method m = policy.getClass().getMethod("deleteAccount", Long.TYPE);
            // Unboxing a null result throws NullPointerException, which is caught and reported as
            // false.
            success = (Boolean) m.invoke(policy, id);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return success;
    }

    public boolean addAccount(String signature, String senderName, boolean notifyUser, String senderAddress,
                              String displayName, int senderPort, String outgoingServer, String outgoingUsername,
                              boolean secureSent, boolean bccSent, boolean trustAllSent, String receiveProtocol,
                              String incomingServer, int incomingPort, String incomingPassword, String incomingUsername,
                              boolean trustAllIncoming, boolean secureIncoming, boolean defaultAccount)
    {

        try
        {
            // The lookup matches all 19 parameter types in exact order; any difference makes
            // getMethod throw and the method return false.
            final Method addMethod = policy.getClass().getMethod("addNewAccount", String.class, String.class,
                    String.class, Integer.TYPE, String.class, String.class, String.class, String.class, Integer.TYPE,
                    String.class, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE,
                    Boolean.TYPE, String.class, Boolean.TYPE);

            // Arguments are passed in the target's order, not this method's: senderAddress goes
            // second, receiveProtocol seventh, the six booleans follow incomingUsername, and
            // senderName and notifyUser come last.
            final long id = (Long) addMethod.invoke(policy, signature, senderAddress, displayName, senderPort,
                    outgoingServer, outgoingUsername, receiveProtocol, incomingServer, incomingPort, incomingPassword,
                    incomingUsername, trustAllIncoming, secureIncoming, defaultAccount, secureSent, bccSent, trustAllSent,
                    senderName, notifyUser);

            // Only a non-negative id counts as success; a negative id returns false without
            // broadcasting.
            if(id >= 0)
            {
                // The broadcast has its own try, so a failed notification still reports the
                // account as added.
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
}
