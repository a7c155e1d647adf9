/*
 * Runs the engine with the policy plugin and push options and walks the push registration through
 * by hand: Robolectric only records the REGISTER service start, so serveRegister finds it and runs
 * PushService on it. The first registration is made to fail so the retry alarm path runs, then the
 * alarm is fired with the service available again. Success is read from the push_active extra of
 * the engine's update broadcast and from the keyguard reporting the device locked after a pushed
 * policy/lock command.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.wellelix.android.athena.host.EngineFixture.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.wellelix.android.athena.plugin.policy.AdminReceiver;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.PushService;

/**
 * The engine started through HostService registers with the push service stand-in, announces its
 * id and hands pushed commands to the plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String url;

    @Before
    public void setUp() throws Exception {
        // Started first because its URL goes into the engine options as the register URL.
        url = PushService.startServer();
        // Makes the package manager report the package the REGISTER intent is addressed to, as the
        // assertion in serveRegister expects.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        // The push service stand-in runs in this process, so the app holds its SEND permission.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @After
    public void tearDown() throws Exception {
        EngineFixture.reset();
        PushService.stopServer();
    }

    /** Hands the agent's next REGISTER start to the push service stand-in. */
    private void serveRegister() throws Exception {
        // Each call drains the recorded service starts, skips any that are not REGISTER, and
        // returns null when none is left.
        Intent register = await(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) return started;
            }
            return null;
        });
        assertEquals("com.google.android.gsf", register.getPackage());
        // Start id 1 with no flags delivers the intent as the system would.
        Robolectric.buildService(PushService.class, register).create().startCommand(0, 1);
    }

    @Test
    public void pushedLockReachesPolicyPlugin() throws Exception {
        // lockNow needs an active device admin, so AdminReceiver is made one before the engine
        // starts.
        shadowOf((DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // A one-element array so the anonymous receiver can write to it; the latest broadcast
        // wins.
        boolean[] pushActive = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushActive[0] = intent.getBooleanExtra("push_active", false);
            }
        }, new IntentFilter("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE"));
        // The first registration fails and is retried through the REGISTER_RETRY alarm.
        PushService.setAvailable(false);
        EngineFixture.start(EngineFixture.plugin("policy", ".plugin.policy.PolicyPlugin")
                + "<add key='host_option_c2dm_sender_email'>push@example.com</add>"
                + "<add key='host_option_c2dm_register_url'>" + url + "</add>");
        serveRegister();
        ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
        // The retry alarm is fired by hand only after the service is available again, so the
        // second REGISTER succeeds.
        ShadowAlarmManager.ScheduledAlarm retry = await(alarms::peekNextScheduledAlarm);
        PushService.setAvailable(true);
        alarms.fireAlarm(retry);
        serveRegister();
        // PushService keeps the ids announced to the register URL; one agent means one entry.
        String id = await(() -> PushService.getAnnounced().keySet().stream().findFirst().orElse(null));
        assertTrue(await(() -> pushActive[0]));
        assertTrue(PushService.push(app, id, "policy/lock"));
        KeyguardManager keyguard = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(await(keyguard::isDeviceLocked));
    }
}
