/*
 * Collects a server address, two SSL options and any prompts the server asks for, and runs an
 * enrollment exchange through EnrollManager. submitEnrollment copies the form into the shared
 * enrollRequest, shows a cancellable busy dialog and starts a task. onEnrollResult accepts only
 * that task's response. It then either finishes with RESULT_OK or rebuilds the prompt views from
 * the entries in the response. onActivityResult can fill in the server and hidden values from a
 * returned code and submit without user input. The server field and both checkboxes are saved to
 * HostDatabase on pause and restored on create.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellelix.android.athena.BoolResources;
import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AgentPrefs;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.mdmadmin.CleanupManager;

import java.io.File;
import java.util.Map;

public class EnrollActivity extends Activity {

  private CloseReceiver closeReceiver = null;

  ScrollView enrollScroller = null;
  private TextView enrollLabel = null;
  TextView enrollInput = null;
  private CheckBox forceSslCheckBox = null;
  private CheckBox naiveSslCheckBox = null;
  ViewGroup promptsContainer = null;
  Button submitButton = null;
  private TextView spacerView = null;
  private Button scanButton = null;

  PluginSet enrollRequest = null;
  private EnrollManager enrollTask = null;
  private ProgressDialog busyDialog = null;

  /**
   * Any earlier task and its dialog are ended first, so at most one request is in flight and
   * enrollTask always names the newest one.
   */
  final void submitEnrollment() {
    cancelPending();
    enrollRequest.setServer(enrollInput.getText().toString().trim());
    enrollRequest.setForceSsl(forceSslCheckBox.isChecked());
    enrollRequest.setNaiveSsl(naiveSslCheckBox.isChecked());
    // Each prompt view is tagged with its entry. "hidden" entries have no view, so they keep the
    // value they already carry.
    for (PluginEntry entry : enrollRequest.getEntries()) {
      String value = null;
      View container = promptsContainer.findViewWithTag(entry);
      if (container!=null) {
        View view = container.findViewById(IdResources.prompt_input);
        if (view instanceof EditText) {
          value = ((EditText)view).getText().toString();
        } else if (view instanceof CheckBox) {
          value = ((CheckBox)view).isChecked() ? "1" : "0";
        } else if (view instanceof Spinner) {
          value = (String)((Spinner)view).getSelectedItem();
        }
        if (value!=null) entry.setValue(value);
      }
    }
    busyDialog = new ProgressDialog(EnrollActivity.this);
    busyDialog.setTitle(getString(StringResources.enroll_busy_title));
    busyDialog.setMessage(getString(StringResources.enroll_busy_message));
    busyDialog.setCancelable(true);
    busyDialog.setIndeterminate(true);
    busyDialog.setCanceledOnTouchOutside(false);
    // Dismissing or cancelling the dialog is routed through listeners that hold this activity, so
    // closing the dialog can end the enrollment.
    busyDialog.setOnDismissListener(new EnrollDismissListener(EnrollActivity.this));
    busyDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringResources.button_cancel), new EnrollCancelListener(EnrollActivity.this));
    busyDialog.show();
    // The stored task reference is what onEnrollResult compares against, so results from replaced
    // or cancelled tasks are dropped.
    enrollTask = EnrollManager.create(EnrollActivity.this, enrollRequest, new EnrollResultCallback(EnrollActivity.this));
  }

  final void onEnrollResult(EnrollManager task, PluginSet enrollResponse) {
    // Stale callbacks from a task that cancelPending already replaced fail this check and change
    // nothing.
    if (task==enrollTask) {
      cancelPending();
      // The response becomes the next request, so the values of its entries are what the next
      // submitEnrollment sends back.
      enrollRequest = enrollResponse;
      String value = enrollRequest.getMessage();
      // No message means the enrollment is complete
      if (value==null) {
        // A null message ends the activity with RESULT_OK after resetting the cleanup flag, the
        // enrolled flag and the customer name.
        CleanupManager.setCleanupFlag(EnrollActivity.this, false);
        AgentPrefs.setEnrolled(EnrollActivity.this, false);
        AgentPrefs.setCustomerName(EnrollActivity.this, null);
        setResult(RESULT_OK);
        finish();
      } else {
        LayoutInflater inflater = getLayoutInflater();
        // Old prompts are cleared each round, so the views always mirror the entries of the latest
        // response.
        promptsContainer.removeAllViews();
        // The entry's type picks the prompt layout: "hidden" (no view), "static", "password",
        // "checkbox", "choice|a|b", or plain text for anything else. The hint, caption and current
        // value fill in the view.
        for (PluginEntry entry : enrollRequest.getEntries()) {
          // Text is the fallback layout, and "hidden" entries skip inflation entirely, so they
          // never appear in promptsContainer.
          int layoutId = LayoutResources.prompt_text;
          if (!entry.getType().equals("hidden")) {
            if (entry.getType().equals("static")) {
              layoutId = LayoutResources.prompt_static;
            } else if (entry.getType().equals("password")) {
              layoutId = LayoutResources.prompt_password;
            } else if (entry.getType().equals("checkbox")) {
              layoutId = LayoutResources.prompt_checkbox;
            } else if (entry.getType().startsWith("choice|")) {
              layoutId = LayoutResources.prompt_choice;
            }
            View current = inflater.inflate(layoutId, null);
            // The tag lets submitEnrollment find this view again with findViewWithTag(entry).
            current.setTag(entry);
            View view = current.findViewById(IdResources.prompt_input);
            if (view instanceof EditText) {
              ((EditText)view).setHint(entry.getHint());
              ((EditText)view).setText(entry.getValue());
            } else if (view instanceof CheckBox) {
              ((CheckBox)view).setText(entry.getCaption());
              ((CheckBox)view).setChecked(AppInfo.parseBoolean(entry.getValue(), false));
            } else if (view instanceof Spinner) {
              ArrayAdapter<String> adapter = new ArrayAdapter<String>(EnrollActivity.this, android.R.layout.simple_spinner_item);
              adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
              // The leading blank item means selection 0 stands for "no match" with the current
              // value.
              adapter.add("");
              int selection = 0;
              // substring(7) strips the 7-character "choice|" prefix. For "choice|Red|Blue" with
              // value "Blue", the adapter holds ["", "Red", "Blue"] and the selection is 2.
              String[] choices = AppInfo.split(entry.getType().substring(7), '|');
              for (int i=0;i<choices.length;i++) {
                String choice = choices[i].trim();
                adapter.add(choice);
                // Only the first matching choice is selected, so with duplicate choices the
                // earlier one wins.
                if (selection==0 && choice.equals(entry.getValue())) selection = i+1;
              }
              ((Spinner)view).setPrompt(entry.getHint());
              ((Spinner)view).setAdapter(adapter);
              ((Spinner)view).setSelection(selection);
            }
            // Not every prompt layout has a label, so a missing one is skipped.
            view = current.findViewById(IdResources.prompt_label);
            if (view!=null) ((TextView)view).setText(entry.getCaption());
            promptsContainer.addView(current);
          }
        }
        // When the server sent visible prompts, the server address and SSL fields are hidden. With
        // no prompts, for example when every entry is hidden, they come back.
        if (promptsContainer.getChildCount()>0) {
          enrollLabel.setVisibility(View.GONE);
          enrollInput.setVisibility(View.GONE);
          forceSslCheckBox.setVisibility(View.GONE);
          naiveSslCheckBox.setVisibility(View.GONE);
        } else {
          enrollLabel.setVisibility(View.VISIBLE);
          enrollInput.setVisibility(View.VISIBLE);
          forceSslCheckBox.setVisibility(View.VISIBLE);
          naiveSslCheckBox.setVisibility(View.VISIBLE);
        }
        // The scan button is only toggled while enabled. onCreate disables it when scanning is
        // off, so it stays hidden in every round.
        if (scanButton.isEnabled()) {
          if (promptsContainer.getChildCount()>0) {
            scanButton.setVisibility(View.GONE);
            spacerView.setVisibility(View.GONE);
          } else {
            scanButton.setVisibility(View.VISIBLE);
            spacerView.setVisibility(View.VISIBLE);
          }
        }
        // Posting defers the focus step until the new prompt views have been added to the
        // container.
        promptsContainer.post(new FocusRunnable(EnrollActivity.this));
        // A non-empty message is shown as an alert. An empty one still keeps the activity open,
        // because only null means done.
        if (value.length()>0) showAlert(value);
      }
    }
  }

  /**
   * Builds a one-button alert with no click handler, so OK just closes it.
   */
  private void showAlert(String s) {
    AlertDialog.Builder builder = new AlertDialog.Builder(EnrollActivity.this);
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setTitle(StringResources.alert_title);
    builder.setMessage(s);
    builder.setPositiveButton(StringResources.button_ok, null);
    builder.create().show();
  }

  /**
   * Safe to call repeatedly: each part is nulled after it is cancelled or dismissed.
   */
  final void cancelPending() {
    if (enrollTask!=null) {
      enrollTask.cancel();
      enrollTask = null;
    }
    if (busyDialog!=null) {
      busyDialog.dismiss();
      busyDialog = null;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Request codes are not checked, so any OK result with a "code" extra is handled here.
    if (resultCode==RESULT_OK && intent!=null) {
      String value = intent.getStringExtra("code");
      String key = intent.getStringExtra("pass");
      if (value!=null) {
        // The "pass" extra is the key handed to ProfileCodec.decrypt for the "code" value.
        value = ProfileCodec.decrypt(value, key);
        // A decrypted value starting with "SECURE:" is forwarded to PasscodeActivity with request
        // code 2 instead of being parsed here.
        if (value.startsWith("SECURE:")) {
          intent = new Intent(EnrollActivity.this, PasscodeActivity.class);
          intent.putExtra("code", value);
          startActivityForResult(intent, 2);
        } else {
          Map<String, String> profile = ProfileCodec.parseEnrollment(value);
          // The "T" value becomes the server address. Nothing is submitted when it is missing or
          // blank after trimming.
          value = profile.get("T");
          if (value!=null) {
            value = value.trim();
            if (value.length()!=0) {
              enrollInput.setText(value);
              for (Map.Entry<String, String> entry : profile.entrySet()) {
                value = entry.getKey();
                // Each "V-" key becomes a hidden entry named without the prefix, so "V-site"
                // becomes "site". Having no view, it keeps this value when submitted.
                if (value.startsWith("V-")) {
                  PluginEntry pluginEntry = new PluginEntry();
                  pluginEntry.setType("hidden");
                  pluginEntry.setName(value.substring(2));
                  pluginEntry.setValue(entry.getValue());
                  enrollRequest.getEntries().add(pluginEntry);
                }
              }
              // Submits right away with the filled-in server and the added hidden entries.
              submitEnrollment();
            }
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Ends immediately, before any view or receiver is set up, when StubActivity.launched is
    // false.
    if (!StubActivity.launched) {
      finish();
      return;
    }
    setContentView(LayoutResources.enroll);
    closeReceiver = new CloseReceiver(EnrollActivity.this);
    closeReceiver.register();
    enrollScroller = (ScrollView)findViewById(IdResources.enroll_scroller);
    enrollLabel = (TextView)findViewById(IdResources.enroll_label);
    enrollInput = (TextView)findViewById(IdResources.enroll_input);
    enrollInput.addTextChangedListener(new EnrollInputWatcher(EnrollActivity.this));
    forceSslCheckBox = (CheckBox)findViewById(IdResources.enroll_force_ssl);
    naiveSslCheckBox = (CheckBox)findViewById(IdResources.enroll_naive_ssl);
    promptsContainer = (ViewGroup)findViewById(IdResources.enroll_prompts);
    submitButton = (Button)findViewById(IdResources.enroll_submit);
    submitButton.setOnClickListener(new EnrollButtonListener(EnrollActivity.this));
    spacerView = (TextView)findViewById(IdResources.enroll_spacer);
    scanButton = (Button)findViewById(IdResources.enroll_scan);
    scanButton.setOnClickListener(new ScanButtonListener(EnrollActivity.this));
    enrollRequest = new PluginSet();
    HostDatabase database = HostDatabase.getInstance(EnrollActivity.this);
    String value = database.getProperty("enroll_input");
    enrollInput.setText(value);
    value = database.getProperty("enroll_force_ssl");
    // The force-SSL checkbox is checked unless a stored value says 0, since 1 is passed as the
    // default. Naive SSL defaults to 0 instead.
    forceSslCheckBox.setChecked(AppInfo.parseInt(value, 1)!=0);
    value = database.getProperty("enroll_naive_ssl");
    naiveSslCheckBox.setChecked(AppInfo.parseInt(value, 0)!=0);
    boolean enable = AppInfo.isScanSupported(EnrollActivity.this);
    // Scanning needs device support plus either the config flag or a file named
    // "athena_enable_enroll_scan" in external storage.
    enable = enable && (getResources().getBoolean(BoolResources.config_enroll_scan_enabled) || (new File(Environment.getExternalStorageDirectory(), "athena_enable_enroll_scan").exists()));
    if (!enable) {
      scanButton.setEnabled(false);
      scanButton.setVisibility(View.GONE);
      spacerView.setVisibility(View.GONE);
    }
    enable = getResources().getBoolean(BoolResources.config_enroll_silently);
    // With silent enrollment configured, the restored server and options are submitted at once.
    if (enable) submitEnrollment();
  }

  @Override
  public void onDestroy() {
    cancelPending();
    // The null check covers an activity that finished in onCreate before the receiver was
    // registered.
    if (closeReceiver!=null) closeReceiver.unregister();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    HostDatabase database = HostDatabase.getInstance(EnrollActivity.this);
    // The input is saved trimmed, matching the trimmed server sent in submitEnrollment.
    String value = enrollInput.getText().toString().trim();
    database.setProperty("enroll_input", value);
    value = forceSslCheckBox.isChecked() ? "1" : "0";
    database.setProperty("enroll_force_ssl", value);
    value = naiveSslCheckBox.isChecked() ? "1" : "0";
    database.setProperty("enroll_naive_ssl", value);
    super.onPause();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // After the framework restores view state, both checkbox captions are set again from string
    // resources.
    forceSslCheckBox.setText(getString(StringResources.enroll_force_ssl));
    naiveSslCheckBox.setText(getString(StringResources.enroll_naive_ssl));
  }

}
