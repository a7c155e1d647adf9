/*
 * Reacts to device-admin broadcasts from the system. On activation it clears the cleanup flag,
 * makes the admin non-removable and announces the change. On a disable request it either opens a
 * confirmation screen or supplies a warning text. On deactivation it announces the change and may
 * open the cleanup screen once. Every action other than the two disable actions, activation
 * included, is forwarded as a policy update broadcast that carries the action as its reason.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.policy.DeviceAdmin;
import com.wellelix.android.athena.mdmadmin.AdminDisableConfirmationActivity;
import com.wellelix.android.athena.mdmadmin.AgentCleanUpActivity;
import com.wellelix.android.athena.mdmadmin.CleanupManager;

public class AdminReceiver extends BroadcastReceiver
{
    /**
     * Shared by the whole process. Each disable request resets it to 0, so only the first
     * deactivation after that request can open the cleanup screen.
     */
    private static byte disableCount = 0;

	@Override
    public void onReceive(Context context, Intent intent)
    {
		//##admin activation	    
	    if (intent.getAction().equalsIgnoreCase("android.app.action.DEVICE_ADMIN_ENABLED"))
	    {
	    	CleanupManager.setCleanupFlag(context,false);
			
	    	DeviceAdmin admin = new DeviceAdmin(context);
	    	if (admin != null)
	    	{
				admin.setAdminRemovable(false);
	    	}
		
	    	context.sendBroadcast(new Intent("com.symantec.mobile.mdm.ENABLED_DEVICE_ADMIN"),"com.nukona.installer.permission.CUSTOM_PERMISSION");
	    }
	    
		//##admin deactivation
	    if (intent.getAction().equalsIgnoreCase("android.app.action.DEVICE_ADMIN_DISABLED"))
	    {
	    	context.sendBroadcast(new Intent("com.symantec.mobile.mdm.DIABLED_DEVICE_ADMIN"),"com.nukona.installer.permission.CUSTOM_PERMISSION");

	        disableCount++;

	        // Example: a disable request sets the counter to 0. The first deactivation makes it 1
	        // and may show the screen; a second makes it 2 and is ignored.
	        if(disableCount <= 1)
	        {
	        	boolean cleanupFlag = CleanupManager.getCleanupFlag(context);
	        	// Let's display the activity only for the first time we receive it
	        	if(cleanupFlag == false)
	        	{
	        			Intent cleanupIntent = new Intent(context,AgentCleanUpActivity.class);
	        			cleanupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			context.startActivity(cleanupIntent);
	        	}
	        }
	    }
	    
        //##admin deactivation request 
	    else if (intent.getAction().equalsIgnoreCase("android.app.action.DEVICE_ADMIN_DISABLE_REQUESTED"))
	    {
	    	disableCount = 0;
    		DeviceAdmin admin = new DeviceAdmin(context);

    		if (admin != null && admin.isAdminRemovable() == true)
		    		admin.setAdminRemovable(false);

    	    boolean cleanupFlag = CleanupManager.getCleanupFlag(context);

	    	if ( cleanupFlag == false  && admin != null && admin.isAdminActive() )
	    	{
	    		Intent adminDisableIntent = new Intent(context,AdminDisableConfirmationActivity.class);
	    		adminDisableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(adminDisableIntent);
	    	}
	    	else
	    	{
	            String reason = context.getString(StringResources.policy_warning);
		        // The result extras go back to the system, which shows this text as the warning in
		        // its disable dialog.
		        getResultExtras(true).putString(DeviceAdminReceiver.EXTRA_DISABLE_WARNING, reason);
		    }
	    }
	    
	    else
	    {
	        Intent updateIntent = new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
	        updateIntent.putExtra("reason",intent.getAction());
	        context.sendBroadcast(updateIntent);
	    }
    }    
}
