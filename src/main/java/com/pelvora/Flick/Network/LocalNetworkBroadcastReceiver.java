/*
 * Closes the local network source's listening socket on any received broadcast, which makes its
 * accept loop fail and rebuild the socket and mDNS setup.
 */
package com.pelvora.Flick.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNetworkBroadcastReceiver extends BroadcastReceiver
{
	LocalNetworkConnectionSource src = null;
	public LocalNetworkBroadcastReceiver(LocalNetworkConnectionSource ls)
	{
		src = ls;
	}
	
	public void onReceive(Context c, Intent i)
	{
		try
		{
			if (src.ssock != null)
				src.ssock.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
