/*
 * Turns the requested PasswordPolicy into live device settings and a status signal. start
 * registers a PolicyUpdateReceiver and applies the policy. Each later update broadcast re-applies
 * it one second later on the main-looper handler. stop unregisters the receiver, drops pending
 * posts and clears the notification. resetPassword, scheduleCheck and wipe act on the device
 * directly, while buildStatusReport pairs the device's effective values with the requested ones.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.WakeLockHolder;

import java.util.Date;
import java.util.List;

/**
 * Pushes the configured PasswordPolicy to the device through DevicePolicyAdapter. It keeps one
 * persistent notification describing the first unmet requirement. Public methods synchronize on
 * the engine, and update broadcasts are only received between start and stop.
 */
class PolicyEngine {
    private ServerHost pluginHost = null;
    private PolicyConfig settings = null;
    /**
     * context, handler and admin are package-visible because PolicyCheckTask, PolicyUpdateReceiver
     * and WipeThread reach them through the engine.
     */
    Context context = null;
    /**
     * Bound to the main looper, so delayed checks and update tasks run on the main thread.
     */
    Handler handler = null;
    DevicePolicyAdapter admin = null;
    /**
     * Non-null only between start and stop; applyPolicy skips all device changes while it is null,
     * so it acts as the started flag.
     */
    private PolicyUpdateReceiver receiver = null;

    public PolicyEngine(ServerHost pluginHost, PolicyConfig settings) {

        if (pluginHost == null)
            throw new NullPointerException();

        if (settings == null)
            throw new NullPointerException();

        this.pluginHost = pluginHost;
        this.settings = settings;

        context = this.pluginHost.getContext();
        handler = new Handler(context.getMainLooper());

        admin = new DevicePolicyAdapter(context);
    }

    /**
     * First removes any previous notice (tag "policy", id 1), so a null reason only clears it and
     * a non-null one replaces it. Being synchronized, the clear-then-post pair cannot interleave
     * with another call.
     */
    private synchronized void showNotification(String reason, boolean quiet) {
        NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationService.cancel("policy", 1);
        if (reason != null) {
            String title = context.getString(StringResources.app_name);
            String text = context.getString(StringResources.policy_notification);
            Intent notificationIntent = new Intent(context, PolicyActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The extras carry the unmet requirement and the device's current effective minimums,
            // read from the adapter now rather than from the requested policy.
            notificationIntent.putExtra("reason", reason);
            notificationIntent.putExtra("password_quality", admin.getPasswordQuality());
            notificationIntent.putExtra("password_length", admin.getPasswordMinimumLength());
            notificationIntent.putExtra("password_letter", admin.getPasswordMinimumLetters());
            notificationIntent.putExtra("password_number", admin.getPasswordMinimumNumeric());
            notificationIntent.putExtra("password_symbol", admin.getPasswordMinimumSymbols());
            notificationIntent.putExtra("password_nonletter", admin.getPasswordMinimumNonLetter());
            notificationIntent.putExtra("password_uppercase", admin.getPasswordMinimumUpperCase());
            notificationIntent.putExtra("password_lowercase", admin.getPasswordMinimumLowerCase());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so a tap opens PolicyActivity with the latest reason and values.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification();
            notification.icon = DrawableResources.icon_notify;
            // FLAG_NO_CLEAR keeps the notice through the user's clear-all; it goes away through
            // the cancel at the top of this method.
            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.tickerText = text;
            if (quiet == false)
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            notification.setLatestEventInfo(context, title, text, pendingIntent);
            notificationService.notify("policy", 1, notification);
        }
    }

    /**
     * message becomes the first unmet requirement, in this order: administrator not active,
     * password insufficient, password expired, encryption requested (level above 0) but inactive.
     * With active admin rights, a sufficient password, an expiration of 0 and encryption level 0,
     * it stays null and the notice is removed. When stopped, nothing is written to the device and
     * the call only clears the notice.
     */
    synchronized void applyPolicy(boolean quiet) {
        String message = null;
        if (receiver != null) {
            if (admin.isAdminActive()) {
                // Every requested value is written on each apply, so values relaxed by
                // resetPassword are restored here.
                admin.setPasswordQuality(settings.getOption().getPasswordQuality());
                admin.setPasswordMinimumLength(settings.getOption().getMinimumPasswordLength());
                admin.setMaximumTimeToLock(settings.getOption().getMaximumInactivityTime());
                admin.setMaximumFailedPasswordsForWipe(settings.getOption().getMaximumFailedPasswords());
                admin.setPasswordExpirationTimeout(settings.getOption().getMaximumPasswordAge());
                admin.setPasswordHistoryLength(settings.getOption().getPasswordHistoryLength());
                admin.setStorageEncryption(settings.getOption().getStorageEncryptionLevel());
                admin.setPasswordMinimumLetters(settings.getOption().getMinimumPasswordLetters());
                admin.setPasswordMinimumNumeric(settings.getOption().getMinimumPasswordNumbers());
                admin.setPasswordMinimumSymbols(settings.getOption().getMinimumPasswordSymbols());
                admin.setPasswordMinimumNonLetter(settings.getOption().getMinimumPasswordNonletter());
                admin.setPasswordMinimumUpperCase(settings.getOption().getMinimumPasswordUppercase());
                admin.setPasswordMinimumLowerCase(settings.getOption().getMinimumPasswordLowercase());
                admin.setCameraDisabled(settings.getOption().getDeviceCamerasDisabled());
                if (admin.isActivePasswordSufficient() == true) {
                    long expiration = admin.getPasswordExpiration();
                    // An expiration of 0 is treated as none set; a positive one already in the
                    // past counts as an expired password and reuses the "password" reason.
                    if ((expiration > 0) && (expiration < System.currentTimeMillis()))
                        message = "password";
                    else if ((admin.getStorageEncryption() > 0) && (admin.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE))
                        message = "encryption";
                } else {
                    message = "password";
                }
            } else {
                message = "administrator";
            }
            String pushMessage = settings.getOption().getNotificationPushMessage();
            // An empty message skips delivery. Otherwise handlers are tried in order until the
            // first whose accepts returns true, and any exception is swallowed so the notice is
            // still updated. This runs on every apply while started, whether or not a requirement
            // is unmet.
            if (pushMessage.length() > 0) {
                try {
                    AbstractHandler[] handlers = pluginHost.getHandlers();
                    for (AbstractHandler handler : handlers) {
                        if (handler.accepts(pushMessage))
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
        showNotification(message, quiet);
    }

    /**
     * stop comes first, so a repeated start drops the old receiver and pending posts instead of
     * leaving two receivers; the apply below restores the notice that inner stop cleared.
     */
    public synchronized void start() {
        stop();
        receiver = new PolicyUpdateReceiver(this);

        // A "_start_type" of "soft" applies without sound or lights; any other value announces an
        // unmet requirement.
        boolean quiet = settings.getString("_start_type").equals("soft");
        applyPolicy(quiet);
    }

    /**
     * Tries the password as given. If the device rejects it, quality, length, expiration and
     * history are zeroed and it is tried once more. Those relaxed values stay on the device until
     * the next applyPolicy writes the policy again. Returns whether either attempt succeeded.
     */
    public synchronized boolean resetPassword(String password) {
        boolean result = false;
        // Null becomes the empty password; other values lose surrounding whitespace, so " abc " is
        // set as "abc".
        if (password == null)
            password = "";
        else
            password = password.trim();
        result = admin.resetPassword(password);
        if (result == false) {
            admin.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            admin.setPasswordMinimumLength(0);
            admin.setPasswordExpirationTimeout(0L);
            admin.setPasswordHistoryLength(0);
            result = admin.resetPassword(password);
        }
        // Only a successful, non-empty password triggers the lock and recheck; clearing the
        // password never locks.
        if ((result == true) && (password.length() > 0)) {
            scheduleCheck();
        }
        return result;
    }

    /**
     * Also works when not started: the receiver block is skipped, but the handler clear and the
     * apply still run. With receiver null, that apply writes nothing and only cancels the notice.
     */
    public synchronized void stop() {
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
        // A null token drops every pending post on this handler, including PolicyCheckTask and
        // ReceiverUpdateTask, so none run after stop.
        handler.removeCallbacksAndMessages(null);
        applyPolicy(true);
    }

    /**
     * Effective entries come from the device through the adapter and Requested entries from the
     * configured policy, so each pair can be compared directly.
     */
    public synchronized NamedList buildStatusReport() {
        NamedList status = new NamedList();
        status.add(new Date(), "CurrentTime");
        status.add(new Boolean(admin.isAdminActive()), "IsAdminActive");
        status.add(new Boolean(admin.isActivePasswordSufficient()), "IsPasswordSufficient");
        status.add(new Integer(admin.getCurrentFailedPasswordAttempts()), "FailedPasswordAttempts");
        status.add(new Date(admin.getPasswordExpiration()), "PasswordExpirationTime");
        status.add(new Integer(admin.getStorageEncryptionStatus()), "StorageEncryptionStatus");
        status.add(new Integer(admin.getPasswordQuality()), "EffectiveMinimumPasswordQuality");
        status.add(new Integer(admin.getPasswordMinimumLength()), "EffectiveMinimumPasswordLength");
        status.add(new Long(admin.getMaximumTimeToLock()), "EffectiveMaximumInactivityTime");
        status.add(new Integer(admin.getMaximumFailedPasswordsForWipe()), "EffectiveMaximumFailedPasswords");
        status.add(new Long(admin.getPasswordExpirationTimeout()), "EffectiveMaximumPasswordAge");
        status.add(new Integer(admin.getPasswordHistoryLength()), "EffectivePasswordHistoryLength");
        status.add(new Integer(admin.getStorageEncryption()), "EffectiveStorageEncryptionLevel");
        status.add(new Integer(admin.getPasswordMinimumLetters()), "EffectiveMinimumPasswordLetters");
        status.add(new Integer(admin.getPasswordMinimumNumeric()), "EffectiveMinimumPasswordNumbers");
        status.add(new Integer(admin.getPasswordMinimumSymbols()), "EffectiveMinimumPasswordSymbols");
        status.add(new Integer(admin.getPasswordMinimumNonLetter()), "EffectiveMinimumPasswordNonLetter");
        status.add(new Integer(admin.getPasswordMinimumUpperCase()), "EffectiveMinimumPasswordUpperCase");
        status.add(new Integer(admin.getPasswordMinimumLowerCase()), "EffectiveMinimumPasswordLowerCase");
        status.add(new Integer(admin.getCameraDisabled()), "EffectiveDeviceCamerasDisabled");
        status.add(new Integer(settings.getOption().getPasswordQuality()), "RequestedMinimumPasswordQuality");
        status.add(new Integer(settings.getOption().getMinimumPasswordLength()), "RequestedMinimumPasswordLength");
        status.add(new Long(settings.getOption().getMaximumInactivityTime()), "RequestedMaximumInactivityTime");
        status.add(new Integer(settings.getOption().getMaximumFailedPasswords()), "RequestedMaximumFailedPasswords");
        status.add(new Long(settings.getOption().getMaximumPasswordAge()), "RequestedMaximumPasswordAge");
        status.add(new Integer(settings.getOption().getPasswordHistoryLength()), "RequestedPasswordHistoryLength");
        status.add(new Integer(settings.getOption().getStorageEncryptionLevel()), "RequestedStorageEncryptionLevel");
        status.add(new Integer(settings.getOption().getMinimumPasswordLetters()), "RequestedMinimumPasswordLetters");
        status.add(new Integer(settings.getOption().getMinimumPasswordNumbers()), "RequestedMinimumPasswordNumbers");
        status.add(new Integer(settings.getOption().getMinimumPasswordSymbols()), "RequestedMinimumPasswordSymbols");
        status.add(new Integer(settings.getOption().getMinimumPasswordNonletter()), "RequestedMinimumPasswordNonLetter");
        status.add(new Integer(settings.getOption().getMinimumPasswordUppercase()), "RequestedMinimumPasswordUpperCase");
        status.add(new Integer(settings.getOption().getMinimumPasswordLowercase()), "RequestedMinimumPasswordLowerCase");
        status.add(new Integer(settings.getOption().getDeviceCamerasDisabled()), "RequestedDeviceCamerasDisabled");

        NamedList admins = new NamedList();
        List<ComponentName> activeAdmins = admin.getActiveAdmins();
        if (activeAdmins != null) {
            for (ComponentName cn : activeAdmins) {
                String className = cn.getClassName();
                // Admin classes under the app's own package lose that prefix.
                // "com.wellelix.android.athena.x.Y" in package "p" becomes "p/.x.Y". Each
                // entry is named "string".
                admins.add(cn.getPackageName() + "/" + (className.startsWith("com.wellelix.android.athena") ? className.substring("com.wellelix.android.athena".length()) : className), "string");
            }
        }
        status.add(admins, "ActiveAdmins");
        return status;
    }

    /**
     * Locks at once, then again after 1000 ms through PolicyCheckTask on the main looper.
     */
    public synchronized void scheduleCheck() {
        admin.lockNow();
        handler.postDelayed(new PolicyCheckTask(this), 1000);
    }

    /**
     * The 15-second wake lock outlasts WipeThread's 10-second sleep, so the CPU stays awake until
     * wipeData is called; this method itself returns at once.
     */
    public synchronized void wipe() {
        WakeLockHolder.acquireWithTimeout(context, PowerManager.PARTIAL_WAKE_LOCK, "WIPE", 15 * 1000L);
        new WipeThread(this, "WIPE").start();
    }

}
