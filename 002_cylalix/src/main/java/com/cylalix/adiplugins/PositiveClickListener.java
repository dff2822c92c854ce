/*
 * On the confirm button, records an accepted retry, marks the answer as given and unregisters the
 * shared dialog receiver, so a later broadcast shows nothing.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener{
	private final Context context;
	PositiveClickListener(Context context){
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		ADIPlugin.retryConfirmed=true;
		ADIPlugin.isChanged  = true;
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}
}
