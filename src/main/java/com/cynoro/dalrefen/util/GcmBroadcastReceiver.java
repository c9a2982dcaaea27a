package com.cynoro.dalrefen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the push broadcast com.google.android.c2dm.intent.RECEIVE and hands the same intent,
 * with the push's extras, to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(intent.setClass(context, GcmIntentService.class));
	}
}
