/*
 * On the cancel button, records a declined retry, marks the answer as given and unregisters the
 * shared dialog receiver.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	NegativeClickListener(Context context){
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.retryConfirmed=false;
		ADIPlugin.isChanged = true;
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}
}
