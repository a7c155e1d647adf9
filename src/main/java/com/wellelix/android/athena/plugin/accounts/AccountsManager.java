/*
 * Finds which configured required accounts are absent from the device and keeps a persistent
 * notification that opens AccountsActivity for the first missing one. start registers an
 * AccountsUpdateListener that calls showNotification on every account change. stop unregisters it,
 * and because showNotification returns early without a listener, stop then only clears the
 * notification. The class also serves the plugin's data: installed authenticators with their
 * accounts, names of missing accounts, and account removal, all through synchronized methods on
 * this instance.
 */
package com.wellelix.android.athena.plugin.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.WildcardMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AccountsManager {

	private ServerHost host = null;
	private RequiredAccounts requiredAccounts = null;
	private Context context = null;
	/**
	 * Package-private so AccountsUpdateListener can register and unregister itself with it.
	 */
	AccountManager accountManager = null;
	/**
	 * Non-null only between start and stop, and showNotification treats it as the switch for
	 * whether a notification may be shown at all.
	 */
	private AccountsUpdateListener accountsListener = null;
	
	public AccountsManager(ServerHost host, RequiredAccounts requiredAccounts) {
		if (host == null) throw new NullPointerException();
		if (requiredAccounts == null) throw new NullPointerException();
		this.host = host;
		this.requiredAccounts = requiredAccounts;
		this.context = this.host.getContext();
		this.accountManager = AccountManager.get(context);
	}
	
	synchronized void showNotification(boolean isSoft) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The earlier notification is always cancelled first, so a call with no listener or
		// nothing missing leaves no notification up.
		notificationManager.cancel("accounts", 0x01);

		if (accountsListener == null) return;
		List missingAccounts = getMissingAccounts();
		if (missingAccounts.size() < 1) return;
		// Only the first missing account in configured order is offered; after it is added, the
		// next account update shows the following one.
		RequiredAccount requiredAccount = (RequiredAccount)missingAccounts.get(0);
		
		String statusTitle = context.getString(StringResources.app_name);
		String statusText = context.getString(StringResources.accounts_title);

		Intent intent = new Intent(context, AccountsActivity.class);
		intent.putExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_TYPE", requiredAccount.getType());
		intent.putExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_HELP", requiredAccount.getHelp());
		// CLEAR_TOP with SINGLE_TOP lets an existing AccountsActivity receive the intent through
		// onNewIntent. FLAG_UPDATE_CURRENT replaces the extras of a previously issued pending
		// intent, so tapping opens the current missing type.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent launchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification();
		notification.icon = DrawableResources.icon_notify;
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.tickerText = statusText;
		// Soft calls (from stop, or a start configured as soft) post silently; account-change
		// updates use default lights and sound.
		if (isSoft == false) {
			notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
		}
		notification.setLatestEventInfo(context, statusTitle, statusText, launchIntent);
		notificationManager.notify("accounts", 0x01, notification);
	}
	
	private synchronized boolean hasAuthenticator(String authenticatorType) {
		if (authenticatorType != null) {
			AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
			for (AuthenticatorDescription authenticator : authenticators) {
				if (authenticatorType.equals(authenticator.type)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Required entries whose type has no installed authenticator (exact, case-sensitive match) are
	 * dropped, since they cannot be added. Each remaining entry consumes at most one existing
	 * account whose type matches ignoring case and whose name matches the wildcard pattern, with
	 * an empty pattern matching any name. Consumed accounts are removed from the pool, so two
	 * entries of one type with one such account leave one entry missing.
	 */
	private synchronized List getMissingAccounts() {
		// Both lists are copied into ArrayLists because elements are removed while iterating,
		// which neither the Arrays.asList view nor the unmodifiable required list allows.
		List existingAccounts = new ArrayList(Arrays.asList(accountManager.getAccounts()));
		List missingAccounts = new ArrayList(requiredAccounts.getAccounts());
		for (Iterator missingIter = missingAccounts.iterator(); missingIter.hasNext();) {
			RequiredAccount requiredAccount = (RequiredAccount)missingIter.next();
			if (!hasAuthenticator(requiredAccount.getType())) {
				missingIter.remove();
			} else {
				for (Iterator accountsIter = existingAccounts.iterator(); accountsIter.hasNext();) {
					Account account = (Account)accountsIter.next();
					if (requiredAccount.getType().equalsIgnoreCase(account.type)) {
						if (requiredAccount.getName().length() == 0 || WildcardMatcher.matches(account.name, requiredAccount.getName())) {
							accountsIter.remove();
							missingIter.remove();
							break;
						}
					}
				}
			}
		}
		return missingAccounts;
	}
	
	public synchronized void start() {
		// Calling stop first keeps a repeated start from leaving an earlier listener registered.
		stop();
		accountsListener = new AccountsUpdateListener(this);
		showNotification(requiredAccounts.getString("_start_type").equals("soft"));
	}
	
	public synchronized boolean removeAccount(String accountType, String accountName) {
		boolean rc = false;
		if (accountType != null && accountType.length() != 0) {
			if (accountName != null && accountName.length() != 0) {
				Account account = new Account(accountName, accountType);
				// Blocks for up to ten seconds; a timeout or any failure returns false, as does a
				// null or empty type or name, which skips the call.
				AccountManagerFuture future = accountManager.removeAccount(account, null, null);
				try {
					rc = ((Boolean)future.getResult(10, TimeUnit.SECONDS)).booleanValue();
				} catch (Exception e) {
				}
			}
		}
		return rc;
	}
	
	public synchronized void stop() {
		if (accountsListener != null) {
			accountsListener.unregister();
			accountsListener = null;
		}
		showNotification(true);
	}
	
	/**
	 * Returns AuthenticatorInfo entries sorted by type ignoring case. Each entry holds Type, Name
	 * and an Accounts list of names under "string". Name starts as the type and is replaced by the
	 * label from the authenticator's package when that label can be loaded.
	 */
	public synchronized NamedList getAuthenticatorList() {
		AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
		Arrays.sort(authenticators, new AuthenticatorComparator(this));
		NamedList rc = new NamedList();
		for (int x = 0; x < authenticators.length; x += 1) {
			NamedList list = new NamedList();
			AuthenticatorDescription authenticator = authenticators[x];
			list.add(authenticator.type, "Type");
			list.add(authenticator.type, "Name");
			try {
				Context packageContext = context.createPackageContext(authenticator.packageName, 0);
				list.setValue("Name", packageContext.getResources().getText(authenticator.labelId).toString());
			} catch (Exception e) {
			}
			Account[] accounts = accountManager.getAccountsByType(authenticator.type);
			NamedList accountList = new NamedList();
			for (Account account : accounts) {
				accountList.add(account.name, "string");
			}
			list.add(accountList, "Accounts");
			rc.add(list, "AuthenticatorInfo");
		}
		return rc;
	}
	
	public synchronized NamedList getMissingAccountNames() {
		NamedList rc = new NamedList();
		List missingAccounts = getMissingAccounts();
		for (Iterator iter = missingAccounts.iterator(); iter.hasNext();) {
			// Each name comes from RequiredAccount.toString, i.e. the type optionally followed by
			// "/" and the name pattern.
			rc.add(iter.next().toString(), "string");
		}
		return rc;
	}
}
