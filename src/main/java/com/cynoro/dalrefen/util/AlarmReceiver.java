package com.cynoro.dalrefen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarms that MainActivity and LocationService set (request code 12345): each
 * alarm starts LocationService, which fetches the location and sets the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, LocationService.class));
	}
}
