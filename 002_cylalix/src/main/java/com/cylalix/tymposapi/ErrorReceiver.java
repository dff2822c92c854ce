/*
 * Relays each extra of a received broadcast to a Handler, sending one message with what 1001 per
 * key, each carrying a single-entry map of that key and its value.
 */
package com.cylalix.tymposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ErrorReceiver extends BroadcastReceiver {
	private Handler handler;

	public ErrorReceiver(Handler mHandler) {
		this.handler = mHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		Set<String> set = b.keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object obj = b.get(key);
			Log.i("ErrorBroadcastReceiver", "key:" + key + " value:" + obj);
			// A fresh map per key, so every message holds exactly one entry.
			HashMap<String, String> retMap = new HashMap<String, String>();
			// Values must be Strings; any other type makes this cast throw.
			retMap.put(key, (String) obj);
			handler.obtainMessage(1001, retMap).sendToTarget();
		}
	}
}
