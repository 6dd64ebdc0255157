/*
 * Builds dialogs: the default one is made by WebServiceFunc, and a custom one is a title-less
 * Dialog around an inflated layout whose root view is kept in mVerifyView.
 */
package com.learn.mashushu.Utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class DialogUnit {
	/** The view of the last custom dialog, for its callers to update. */
	public static View mVerifyView;

	public static AlertDialog.Builder showDefaultDialog(Context context, int iconResId, String title, String message, String charOK, DialogInterface.OnClickListener btnOK, String charCancel, DialogInterface.OnClickListener btnCancel) {
		return WebServiceFunc.showDefaultDialog(context, iconResId, title, message, charOK, btnOK, charCancel, btnCancel);
	}

	public static Dialog showCustomDialog(Context context, int layoutResId) {
		// Inflated with no parent, so layout params on the layout's root are not applied; each
		// call replaces mVerifyView, which then refers only to the newest dialog.
		mVerifyView = LayoutInflater.from(context).inflate(layoutResId, null);
		Dialog dialog = new Dialog(context);
		// The no-title feature must be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(mVerifyView);
		return dialog;
	}
}
