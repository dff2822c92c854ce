/*
 * Consumes back key events with repeat count 0 so a dialog cannot be closed with back; other keys
 * pass through.
 */
package com.cylalix.adiplugins;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyBlocker implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return false;
	}
}
