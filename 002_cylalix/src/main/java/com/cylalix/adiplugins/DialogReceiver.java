/*
 * Shows the retry dialog with the receiving context when a "Dialog" broadcast arrives; other
 * actions are ignored.
 */
package com.cylalix.adiplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DialogReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("Dialog")) {
			ADIPlugin.showRetryDialog(context);
		}
	}
}
