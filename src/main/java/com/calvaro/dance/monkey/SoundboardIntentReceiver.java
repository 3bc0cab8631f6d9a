/*
 * Receives broadcasts and does nothing with them, since onReceive has an empty body and ignores
 * every intent.
 */
package com.calvaro.dance.monkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{}
}
