package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.os.Looper;

import com.wellelix.android.athena.plugin.policy.AdminReceiver;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.PushService;

/**
 * The engine started through HostService registers with the push service stand-in, announces its
 * id and hands pushed commands to the plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HostService> host;

    @Before
    public void setUp() throws Exception {
        String url = PushService.startServer();
        File dir = new File(app.getFilesDir(), "assets");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "config.xml"))) {
            out.write("<config>"
                    + "<add key=\"host_plugin\">policy</add>"
                    + "<add key=\"host_plugin_policy_code\">.plugin.policy.PolicyPlugin</add>"
                    + "<add key=\"host_option_c2dm_sender_email\">push@example.com</add>"
                    + "<add key=\"host_option_c2dm_register_url\">" + url + "</add>"
                    + "</config>");
        }
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        // The push service stand-in runs in this process, so the app holds its SEND permission.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.destroy();
        HostEngineTest.reset();
        PushService.stopServer();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** Hands the agent's next REGISTER start to the push service stand-in. */
    private void serveRegister() throws Exception {
        Intent register = await(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) return started;
            }
            return null;
        });
        assertEquals("com.google.android.gsf", register.getPackage());
        Robolectric.buildService(PushService.class, register).create().startCommand(0, 1);
    }

    @Test
    public void pushedLockReachesPolicyPlugin() throws Exception {
        shadowOf((DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        boolean[] pushActive = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushActive[0] = intent.getBooleanExtra("push_active", false);
            }
        }, new IntentFilter("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE"));
        // The first registration fails and is retried through the REGISTER_RETRY alarm.
        PushService.setAvailable(false);
        host = Robolectric.buildService(HostService.class).create().startCommand(0, 1);
        serveRegister();
        ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = await(alarms::peekNextScheduledAlarm);
        PushService.setAvailable(true);
        alarms.fireAlarm(retry);
        serveRegister();
        String id = await(() -> PushService.getAnnounced().keySet().stream().findFirst().orElse(null));
        assertTrue(await(() -> pushActive[0]));
        assertTrue(PushService.push(app, id, "policy/lock"));
        KeyguardManager keyguard = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(await(keyguard::isDeviceLocked));
    }
}
