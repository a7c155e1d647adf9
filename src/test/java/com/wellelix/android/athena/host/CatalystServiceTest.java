/*
 * Drives CatalystService against an EnrollServer and checks the outcome through sent broadcasts,
 * started activities and AgentPrefs. setUp gives the server a temporary folder holding an empty
 * config document. Each test builds its own service: the started-command path is checked for
 * refusal, while enroll is called directly with a right and a wrong group value. tearDown stops
 * the server and calls EngineFixture.reset, so singletons from one test do not leak into the next.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.wellelix.android.athena.core.AgentPrefs;
import com.wellelix.android.athena.mdmadmin.AdminEnableConfirmationActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EnrollServer;

/**
 * Enrollment asked for by another app, against the stand-in server that wants group=sales. No
 * entitlement assertion is shipped, so a started request is refused; the enrollment step behind the
 * check is called directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalystServiceTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  private EnrollServer server;

  @Before
  public void setUp() throws Exception {
    File folder = temp.newFolder("files");
    Files.write(new File(folder, "config.xml").toPath(), "<config></config>".getBytes("UTF-8"));
    // Port 0 lets the server pick a free port, which request reads back through getAddress; the
    // last two arguments name the value the server expects, so group=sales passes and any other
    // group fails.
    server = new EnrollServer(0, folder, "group", "sales");
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
    // reset runs after the server stops, so engine singletons made during enrollment are dropped
    // before the next test's application exists.
    EngineFixture.reset();
  }

  private JSONObject request(String group) throws Exception {
    // force_ssl is false because the server is reached over plain http; the customer name travels
    // Base64 encoded with NO_WRAP, and requestEnrollsTheDevice checks that it comes back decoded
    // in AgentPrefs.
    return new JSONObject().put("server", server.getAddress()).put("force_ssl", false)
        .put("values", new JSONObject().put("group", group))
        .put("customer_name", Base64.encodeToString("Example Corp".getBytes("UTF-8"), Base64.NO_WRAP));
  }

  /** The broadcast whose action ends with the suffix, once it has been sent. */
  private Intent broadcast(String suffix) throws Exception {
    return EngineFixture.await(() -> {
      // The broadcast list can be appended from another thread, so it is copied under its own lock
      // before the loop; returning null keeps await polling until a matching action appears or 30
      // s pass.
      java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
      java.util.List<Intent> copy;
      synchronized (sent) { copy = new java.util.ArrayList<>(sent); }
      for (Intent intent : copy) {
        if (intent.getAction().endsWith(suffix)) return intent;
      }
      return null;
    });
  }

  @Test
  public void requestWithoutEntitlementIsRefused() throws Exception {
    // The request travels as a JSON string extra, next to the package name of the calling agent.
    Intent start = new Intent(app, CatalystService.class).putExtra("request", request("sales").toString()).putExtra("agent", "org.example.agent");
    // startCommand(0, 1) passes no flags and start id 1, which runs the entitlement check that the
    // other tests bypass.
    Robolectric.buildService(CatalystService.class, start).create().startCommand(0, 1);
    assertEquals("Not entitled", broadcast(".mdm.UNREGISTERED").getStringExtra("ERROR"));
    assertFalse(AgentPrefs.isEnrolled(app));
  }

  @Test
  public void requestEnrollsTheDevice() throws Exception {
    // Calling enroll on the service instance goes straight to the enrollment step, without the
    // entitlement check.
    Robolectric.buildService(CatalystService.class).create().get().enroll(request("sales"));
    // The latch is released before the outcome is stored, broadcast and shown.
    Intent confirm = EngineFixture.await(() -> shadowOf(app).getNextStartedActivity());
    assertEquals(AdminEnableConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
    broadcast(".mdm.REGISTERED");
    assertTrue(AgentPrefs.isEnrolled(app));
    assertEquals("Example Corp", AgentPrefs.getCustomerName(app));
    // Building StubActivity after enrollment shows where an enrolled app leads: its next started
    // activity must be AboutActivity.
    StubActivity stub = Robolectric.buildActivity(StubActivity.class).setup().get();
    assertEquals(AboutActivity.class.getName(), shadowOf(stub).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void errorReplySendsTheUnregisteredBroadcast() throws Exception {
    // staff differs from the sales value the server wants, so the server's error text must arrive
    // unchanged in the ERROR extra.
    Robolectric.buildService(CatalystService.class).create().get().enroll(request("staff"));
    assertEquals("The group is wrong.", broadcast(".mdm.UNREGISTERED").getStringExtra("ERROR"));
    assertFalse(AgentPrefs.isEnrolled(app));
  }
}
