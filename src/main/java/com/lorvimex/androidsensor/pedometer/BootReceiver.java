/*
 * Android sends the boot broadcast here, and the receiver turns it into a PedometerService start
 * marked as a boot start. Any other action starts nothing.
 */
package com.lorvimex.androidsensor.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts PedometerService after the phone boots. The "hasboot" extra makes the service mark the
 * counter reset and count without broadcasting until the game starts it again.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent mIntent = new Intent(context, PedometerService.class);
			// The service treats the value 1 as a boot start, and PedometerPluginTest checks for
			// it.
			mIntent.putExtra(Constants.DATA_KEY.HAS_BOOT, 1);
			context.startService(mIntent);
		}
	}
}
