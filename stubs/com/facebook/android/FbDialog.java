/*
 * Stand-in for the legacy Facebook Android SDK's FbDialog (a web dialog on a Facebook page): a
 * plain dialog that shows the page's address; closing it reports a cancel.
 */
package com.facebook.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.facebook.android.Facebook.DialogListener;

public class FbDialog extends Dialog {

	public FbDialog(Context context, String url, final DialogListener listener) {
		super(context);
		TextView tvUrl = new TextView(context);
		tvUrl.setText(url);
		setContentView(tvUrl);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
