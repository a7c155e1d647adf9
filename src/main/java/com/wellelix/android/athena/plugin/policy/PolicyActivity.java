/*
 * Explains to the user a policy step chosen by the "reason" extra (password, encryption or
 * administrator) and starts the matching system screen. onCreate and onNewIntent both fill the
 * layout from the current intent through refreshView. startPolicyAction launches the system
 * activity for a result, using one request code per reason. onActivityResult then reports the
 * outcome by broadcast, sends the policy update broadcast and closes the screen. An unknown
 * reason, or a system screen that cannot be launched, just finishes the activity.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.StringResources;

public class PolicyActivity extends Activity
{
	/**
	 * Rebuilds the screen from getIntent(), so it must run after setContentView and, in
	 * onNewIntent, after setIntent. The requirements block is hidden first and shown again only at
	 * the end of the password branch, so the other reasons never show stale password rows.
	 */
	private void refreshView()
	{
		Intent intent = getIntent();
		
		String reason = intent.getStringExtra("reason");
		
		findViewById(IdResources.policy_password_requirements).setVisibility(View.GONE);

		if ("password".equals(reason))
		{
			setTitle(StringResources.policy_title_password);
			((TextView)findViewById(IdResources.policy_reason)).setText(StringResources.policy_reason_password);
			
			// Values 1 to 5 pick the matching quality string. Anything else, including a missing
			// extra that defaults to 0, shows the _0 string.
			switch (intent.getIntExtra("password_quality",0))
			{
				case 1: ((TextView)findViewById(IdResources.policy_password_quality)).setText(StringResources.policy_password_quality_1);
						break;
				case 2: ((TextView)findViewById(IdResources.policy_password_quality)).setText(StringResources.policy_password_quality_2);
						break;
				case 3: ((TextView)findViewById(IdResources.policy_password_quality)).setText(StringResources.policy_password_quality_3);
						break;
				case 4: ((TextView)findViewById(IdResources.policy_password_quality)).setText(StringResources.policy_password_quality_4);
						break;
				case 5: ((TextView)findViewById(IdResources.policy_password_quality)).setText(StringResources.policy_password_quality_5);
						break;
				default: ((TextView)findViewById(IdResources.policy_password_quality)).setText(StringResources.policy_password_quality_0);
				         break;
			}

			// Every requirement row follows one rule: a positive count sets the text and shows the
			// row's parent, while zero or a missing extra hides it. Example: password_length 8
			// shows "8"; password_length 0 hides the length row.
			int length = intent.getIntExtra("password_length",0);
			
			if (length > 0)
			{
				((TextView)findViewById(IdResources.policy_password_length)).setText(Integer.toString(length));

				((View)findViewById(IdResources.policy_password_length).getParent()).setVisibility(View.VISIBLE);				
			} else
			{
				((View)findViewById(IdResources.policy_password_length).getParent()).setVisibility(View.GONE);				
			}

			int letter = intent.getIntExtra("password_letter",0);
			
			if (letter > 0)
			{
				((TextView)findViewById(IdResources.policy_password_letter)).setText(Integer.toString(letter));
				((View)findViewById(IdResources.policy_password_letter).getParent()).setVisibility(View.VISIBLE);
			} else
			{
				((View)findViewById(IdResources.policy_password_letter).getParent()).setVisibility(View.GONE);
			}
			
			int number = intent.getIntExtra("password_number",0);
			
			if (number > 0)
			{
				((TextView)findViewById(IdResources.policy_password_number)).setText(Integer.toString(number));
				((View)findViewById(IdResources.policy_password_number).getParent()).setVisibility(View.VISIBLE);
			} else
			{
				((View)findViewById(IdResources.policy_password_number).getParent()).setVisibility(View.GONE);
			}
			
			int symbol = intent.getIntExtra("password_symbol",0);
			
			if (symbol > 0)
			{
				((TextView)findViewById(IdResources.policy_password_symbol)).setText(Integer.toString(symbol));
				((View)findViewById(IdResources.policy_password_symbol).getParent()).setVisibility(View.VISIBLE);
			} else
			{
				((View)findViewById(IdResources.policy_password_symbol).getParent()).setVisibility(View.GONE);
			}

			int nonletter = intent.getIntExtra("password_nonletter",0);
			
			if (nonletter > 0)
			{
				((TextView)findViewById(IdResources.policy_password_nonletter)).setText(Integer.toString(nonletter));
				((View)findViewById(IdResources.policy_password_nonletter).getParent()).setVisibility(View.VISIBLE);
			} else
			{
				((View)findViewById(IdResources.policy_password_nonletter).getParent()).setVisibility(View.GONE);
			}

			int uppercase = intent.getIntExtra("password_uppercase",0);
			
			if (uppercase > 0)
			{
				((TextView)findViewById(IdResources.policy_password_uppercase)).setText(Integer.toString(uppercase));
				((View)findViewById(IdResources.policy_password_uppercase).getParent()).setVisibility(View.VISIBLE);
			} else
			{
				((View)findViewById(IdResources.policy_password_uppercase).getParent()).setVisibility(View.GONE);
			}

			int lowercase = intent.getIntExtra("password_lowercase",0);
			
			if (lowercase > 0)
			{
				((TextView)findViewById(IdResources.policy_password_lowercase)).setText(Integer.toString(lowercase));
				((View)findViewById(IdResources.policy_password_lowercase).getParent()).setVisibility(View.VISIBLE);
			} else
			{
				((View)findViewById(IdResources.policy_password_lowercase).getParent()).setVisibility(View.GONE);
			}

			findViewById(IdResources.policy_password_requirements).setVisibility(View.VISIBLE);
		} else
			if ("encryption".equals(reason))
			{
				setTitle(StringResources.policy_title_encryption);
				((TextView)findViewById(IdResources.policy_reason)).setText(StringResources.policy_reason_encryption);
			} else
				if ("administrator".equals(reason))
				{
					setTitle(StringResources.policy_title_administrator);
					((TextView)findViewById(IdResources.policy_reason)).setText(StringResources.policy_reason_administrator);
				} else
				{
					// A missing or unknown reason closes the screen, because there is nothing to
					// explain or start.
					finish();
				}
	}
	
	/**
	 * Package-visible so code outside the activity can call it, such as the listener that onCreate
	 * hands this activity. Each branch returns only after the system screen has been launched. If
	 * the launch throws, for example because no activity handles the intent, the exception is
	 * dropped and control falls through to finish().
	 */
	final void startPolicyAction()
	{
		String reason = getIntent().getStringExtra("reason");
		
		if ("password".equals(reason))
		{
			try
			{
				Intent passwordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
	            startActivityForResult(passwordIntent,1);
	            return;
			} catch (Exception ex) {}
		} else
			if ("encryption".equals(reason))
			{
				try
				{
					Intent encryptionIntent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
	                startActivityForResult(encryptionIntent,2);
	                return;
				} catch (Exception ex) {}
			} else
				if ("administrator".equals(reason))
				{
					try
					{
			              Intent administratorIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			              // Names AdminReceiver as the admin component the user is asked to
			              // activate.
			              administratorIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,new ComponentName(this,AdminReceiver.class));
		                  startActivityForResult(administratorIntent,3);
		                  return;
					} catch (Exception ex) {}
				}

		finish();
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the administrator request (code 3) reports its outcome. A cancel sends the disabled
        // broadcast with an error extra, and OK sends the enabled broadcast; both are limited to
        // holders of the custom permission. Other result codes send nothing here.
        if (requestCode == 3)
        {
        	if (resultCode == Activity.RESULT_CANCELED)
        	{						
	           	Intent errorIntent = new Intent("com.symantec.mobile.mdm.DIABLED_DEVICE_ADMIN");
	           	errorIntent.putExtra("ERROR","Device Admin cancelled");                   	
	           	sendBroadcast(errorIntent,"com.nukona.installer.permission.CUSTOM_PERMISSION");
        	}
        	else if(resultCode == Activity.RESULT_OK )
            {
                	sendBroadcast(new Intent("com.symantec.mobile.mdm.ENABLED_DEVICE_ADMIN"),"com.nukona.installer.permission.CUSTOM_PERMISSION");                	
            }           
        }
     	
        // Every result, whatever its request code, sends the update broadcast and closes the
        // screen, so listeners can re-check state once the user returns.
        Intent updateIntent = new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
        sendBroadcast(updateIntent);
        finish();
    }
	
	@Override
	public void onBackPressed()
	{
		// Leaving the administrator screen with Back is reported the same way as a cancelled
		// activation, with a different error text.
		if ("administrator".equals(getIntent().getStringExtra("reason")))
		{
			Intent errorIntent = new Intent("com.symantec.mobile.mdm.DIABLED_DEVICE_ADMIN");
			errorIntent.putExtra("ERROR","Device Admin deselected");        	
			sendBroadcast(errorIntent,"com.nukona.installer.permission.CUSTOM_PERMISSION");
		}

		super.onBackPressed();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.policy);
            
        findViewById(IdResources.policy_button).setOnClickListener(new PolicyButtonListener(this));
        
        refreshView();
    }

	@Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The stored intent is replaced first, because refreshView and startPolicyAction both read
        // getIntent().
        setIntent(intent);
        refreshView();
    }
}
