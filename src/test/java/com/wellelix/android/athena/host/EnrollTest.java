/*
 * Walks the enrollment screens end to end. setUp writes the config that EnrollServer delivers,
 * naming the apps plugin and a free listen port, reports a camera feature and creates a marker
 * file on external storage. Each test opens EnrollActivity with the server's address and plain
 * http, then enrolls by typing and answering the prompt, by feeding a drawn QR frame through
 * ScanActivity, or by a passcode-protected code handed through PasscodeActivity. Helpers poll the
 * main looper for prompts, alerts and finishing; tearDown stops the server and resets engine
 * singletons.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellelix.android.athena.IdResources;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.EnrollServer;

/**
 * Enrollment through the screens against the stand-in server, which wants group=sales and then
 * delivers a config.xml with the apps plugin and a listen port.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private EnrollServer server;
  private int listenPort;

  @Before
  public void setUp() throws Exception {
    // Set to true before any activity runs; EngineFixture.reset puts it back to false after each
    // test.
    StubActivity.launched = true;
    // Binding port 0 finds a free port, which is closed again so the enrolled engine can bind it;
    // the number goes into the delivered config.
    ServerSocket socket = new ServerSocket(0);
    listenPort = socket.getLocalPort();
    socket.close();
    File folder = temp.newFolder("files");
    Files.write(new File(folder, "config.xml").toPath(), ("<config>"
        + "<add key=\"host_plugin\">apps</add>"
        + "<add key=\"host_plugin_apps_code\">.plugin.apps.AppsPlugin</add>"
        + "<add key=\"host_listen_server_port\">" + listenPort + "</add>"
        + "<add key=\"host_listen_max_sessions\">4</add><add key=\"host_listen_idle_timeout\">30</add>"
        + "</config>").getBytes("UTF-8"));
    server = new EnrollServer(0, folder, "group", "sales");
    // The camera feature and the athena_enable_enroll_scan file are both in place before any
    // enroll screen is built, since the scan tests click enroll_scan on it.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    new File(Environment.getExternalStorageDirectory(), "athena_enable_enroll_scan").createNewFile();
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
    EngineFixture.reset();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Unlike EngineFixture.await, the condition is checked before idling, and a timeout fails
    // through JUnit after 20 s.
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) fail("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The enroll screen with the server's address typed in and plain http chosen. */
  private EnrollActivity openEnroll() {
    EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class).setup().get();
    // The address is typed into the field, and force SSL is unchecked because the server speaks
    // plain http.
    activity.enrollInput.setText(server.getAddress());
    ((CheckBox)activity.findViewById(IdResources.enroll_force_ssl)).setChecked(false);
    return activity;
  }

  private static AlertDialog alert() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // ProgressDialog extends AlertDialog, so it is skipped to find a message alert; only the
      // first match among shown dialogs is returned.
      if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) return (AlertDialog)dialog;
    }
    return null;
  }

  private static void awaitPrompts(EnrollActivity activity) throws InterruptedException {
    // Prompts appear as child views once the server's request for values has come back.
    await(() -> activity.promptsContainer.getChildCount() > 0);
  }

  private static void awaitEnrolled(EnrollActivity activity) throws InterruptedException {
    await(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  private static void answer(EnrollActivity activity, String group) throws InterruptedException {
    awaitPrompts(activity);
    ((EditText)activity.promptsContainer.getChildAt(0).findViewById(IdResources.prompt_input)).setText(group);
    activity.submitButton.performClick();
  }

  private static String protect(String profile, String passcode) throws Exception {
    // 28 random bytes: the first 16 are the PBKDF2 salt and the last 12 the GCM nonce, and both
    // stay at the front of the output.
    byte[] data = new byte[28];
    new SecureRandom().nextBytes(data);
    byte[] salt = Arrays.copyOf(data, 16);
    // PBKDF2 with HMAC-SHA256, 10000 iterations and a 128-bit key; the passcode screen's input
    // must lead to this same key for the profile to open.
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(passcode.toCharArray(), salt, 10000, 128)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // GCMParameterSpec(128, data, 16, 12) takes a 128-bit tag and the 12 bytes from offset 16 as
    // the nonce.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 16, 12));
    byte[] text = cipher.doFinal(profile.getBytes("UTF-8"));
    // Layout: 16-byte salt, 12-byte nonce, then the ciphertext with its 16-byte tag; a 40-byte
    // profile gives 28 + 56 = 84 bytes before Base64 and the SECURE: prefix.
    byte[] all = Arrays.copyOf(data, 28 + text.length);
    System.arraycopy(text, 0, all, 28, text.length);
    return "SECURE:" + Base64.getEncoder().encodeToString(all);
  }

  private static Intent startScan(EnrollActivity activity) {
    activity.findViewById(IdResources.enroll_scan).performClick();
    // The scan button starts an activity for result; its intent is kept so the result can be
    // matched back to it.
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  /** Hands a scanned code to the enroll screen and types the passcode it asks for. */
  private static void enterPasscode(EnrollActivity activity, String code, String passcode) {
    Intent scan = startScan(activity);
    // The result carries the code extra as the scanner delivers it; a protected code makes the
    // enroll screen start PasscodeActivity instead of enrolling.
    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent(scan).putExtra("code", code));
    Intent asked = shadowOf(activity).getNextStartedActivity();
    assertEquals(PasscodeActivity.class.getName(), asked.getComponent().getClassName());
    PasscodeActivity passcodeActivity = Robolectric.buildActivity(PasscodeActivity.class, asked).setup().get();
    passcodeActivity.passcodeInput.setText(passcode);
    passcodeActivity.submitButton.performClick();
    // The passcode screen's result is handed back explicitly, since the two activities are built
    // separately.
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, shadowOf(passcodeActivity).getResultIntent());
  }

  @Test
  public void typedAddressEnrollsAfterTheServerAsksForAValue() throws Exception {
    // Before enrollment, a fresh StatusActivity sends the user on to EnrollActivity.
    StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
    Intent next = shadowOf(status).getNextStartedActivity();
    assertEquals(EnrollActivity.class.getName(), next.getComponent().getClassName());
    EnrollActivity activity = openEnroll();
    activity.submitButton.performClick();
    awaitPrompts(activity);
    // The server asking for a value must not show an error alert.
    assertNull(alert());
    answer(activity, "sales");
    awaitEnrolled(activity);
    Context context = RuntimeEnvironment.getApplication();
    // Polled, because the screen can finish before the stored enroll_version is written.
    await(() -> HostDatabase.getInstance(context).getProperty("enroll_version").length() > 0);
    assertTrue(new File(context.getFilesDir(), "assets/config.xml").isFile());
    // The apps plugin answers on the delivered port: its SOAP path refuses a GET with 405.
    String[] reply = new String[1];
    // Refused connections return false, so polling goes on until the engine started from the
    // delivered config is listening.
    await(() -> {
      try (Socket socket = new Socket("127.0.0.1", listenPort)) {
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        out.write("GET /apps/soap/ HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
        out.flush();
        InputStream in = socket.getInputStream();
        // ISO-8859-1 maps every byte to one char, so the status line reads without decoding
        // errors.
        reply[0] = new String(in.readAllBytes(), "ISO-8859-1");
        return true;
      } catch (Exception e) {
        return false;
      }
    });
    // Either HTTP version is accepted in the status line.
    assertTrue(reply[0], reply[0].startsWith("HTTP/1.0 405") || reply[0].startsWith("HTTP/1.1 405"));
    status = Robolectric.buildActivity(StatusActivity.class).setup().get();
    next = shadowOf(status).getNextStartedActivity();
    // Once enrolled, StatusActivity starts nothing or something other than EnrollActivity.
    assertTrue(next == null || !next.getComponent().getClassName().equals(EnrollActivity.class.getName()));
  }

  @Test
  public void errorReplyIsShownAsAnAlert() throws Exception {
    EnrollActivity activity = openEnroll();
    activity.submitButton.performClick();
    // The server refuses staff, and its error text is then shown in an alert while the screen
    // stays open.
    answer(activity, "staff");
    await(() -> alert() != null);
    TextView message = alert().findViewById(android.R.id.message);
    assertEquals("The group is wrong.", message.getText().toString());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void scannedProfileEnrolls() throws Exception {
    EnrollActivity activity = openEnroll();
    // The field is emptied, so any address in it afterwards can only come from the scanned code.
    activity.enrollInput.setText("");
    Intent scan = startScan(activity);
    ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scan).setup();
    ScanActivity scanner = controller.get();
    // surfaceCreated and surfaceChanged are called by hand with a null holder and zero sizes,
    // since no real surface is laid out.
    scanner.surfaceCreated(null);
    scanner.surfaceChanged(null, 0, 0, 0);
    // Partly covered and back: the surface stays, and the camera opens again.
    controller.pause().resume();
    // The camera field is private and read by reflection; after resume it holds the reopened
    // camera, whose preview size shapes the frame.
    Field field = ScanActivity.class.getDeclaredField("camera");
    field.setAccessible(true);
    Camera camera = (Camera)field.get(scanner);
    Camera.Size size = camera.getParameters().getPreviewSize();
    // The code holds the server address after T= and the group value after V-group=, one per line,
    // drawn size.height modules on each side.
    BitMatrix code = new QRCodeWriter().encode("T=" + server.getAddress() + "\nV-group=sales", BarcodeFormat.QR_CODE, size.height, size.height);
    // A YUV 4:2:0 frame holds width times height luma bytes plus half as many chroma bytes; 640 by
    // 480 gives 460800.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    for (int y = 0; y < size.height; y++) {
      // Only the luma plane is drawn: 0 for set modules and 255 elsewhere, including the columns
      // past the code's width; chroma stays zero.
      for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte)(x < code.getWidth() && code.get(x, y) ? 0 : 255);
    }
    shadowOf(camera).invokePreviewCallback(frame);
    await(scanner::isFinishing);
    // The scanner's result code and intent are handed back by hand under the original scan intent.
    shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    // The address from the code fills the field before enrollment goes on.
    assertEquals(server.getAddress(), activity.enrollInput.getText().toString());
    awaitEnrolled(activity);
  }

  @Test
  public void protectedProfileEnrollsWithItsPasscode() throws Exception {
    EnrollActivity activity = openEnroll();
    // This profile separates its fields with & rather than the newline used in the QR test.
    enterPasscode(activity, protect("T=" + server.getAddress() + "&V-group=sales", "4711"), "4711");
    awaitEnrolled(activity);
  }

  @Test
  public void wrongPasscodeIsRefused() throws Exception {
    EnrollActivity activity = openEnroll();
    enterPasscode(activity, protect("T=" + server.getAddress() + "&V-group=sales", "4711"), "1234");
    // A wrong passcode makes the enroll screen ask again, and the screen does not finish.
    assertEquals(PasscodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertFalse(activity.isFinishing());
  }
}
