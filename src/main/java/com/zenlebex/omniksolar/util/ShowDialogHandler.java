package com.zenlebex.omniksolar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Shows an error dialog; msg.obj is the Context, msg.getData() "message" the text.
 */
public class ShowDialogHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		new AlertDialog.Builder((Context) msg.obj).setTitle("Error")
				.setMessage(msg.getData().getString("message"))
				.setPositiveButton("OK", null).create().show();
	}
}
