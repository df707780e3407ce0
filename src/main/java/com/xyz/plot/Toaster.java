/*
 * Shows short toasts on the UI thread from any thread, cancelling the previous toast so only the
 * latest message is visible.
 */
package com.xyz.plot;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class Toaster {
	Activity activity;
	Toast currentToast = null;
	
	public Toaster(Context context)
	{
		// Throws ClassCastException unless the context is an Activity.
		activity = (Activity) context;
	}
	
	public void toast(final String s)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				if (currentToast != null) {
					currentToast.cancel();
					currentToast = null;
				}

				currentToast = Toast.makeText(activity, s, Toast.LENGTH_SHORT);
				currentToast.show();
			}
		});
	}
	
	public void toast(int sid)
	{
		toast(activity.getString(sid));
	}
	
	public void toast(int sid, String s)
	{
		toast(String.format(activity.getString(sid), s));
	}
}
