/*
 * Decides on each broadcast whether any of four network types is connected. When the receiving
 * context is a LogService, it passes that state on.
 */
package com.cyrotia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Class for listening change network state
 */
public class NetworkChangeReceiver extends BroadcastReceiver
{
	private static final String	TAG		= "NetworkChangeReceiver";

	@Override
	public void onReceive (Context context, Intent intent)
	{
		// Checks Wi-Fi, then mobile, then WiMAX, then Ethernet, and stops at the first one that is
		// connected. A type with no NetworkInfo counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
		boolean isConnected = false;
		if (netInfo != null && netInfo.isConnected ())
		{
			isConnected = true;
		}
		// check mobile internet
		else
		{
			netInfo = cm.getNetworkInfo (ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.isConnected ())
			{
				isConnected = true;
			}
			// check WiMax
			else
			{
				netInfo = cm.getNetworkInfo (ConnectivityManager.TYPE_WIMAX);
				if (netInfo != null && netInfo.isConnected ())
				{
					isConnected = true;
				}
				// check Ethernet
				else
				{
					netInfo = cm.getNetworkInfo (ConnectivityManager.TYPE_ETHERNET);
					if (netInfo != null && netInfo.isConnected ())
					{
						isConnected = true;
					}
				}
			}
		}
		Log.d (TAG, "isConnected: " + isConnected);
		// With any other context, the state is only logged.
		if (context instanceof LogService)
		{
			Log.d (TAG, "from log service");
			((LogService) context).setConnected (isConnected);
		}
	}
}
