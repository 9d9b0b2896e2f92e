package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * An alert with a title and a message whose OK button closes it. setPositiveButton replaces that
 * button; setCancelable, create and show are the builder's own.
 */
public class TalreroAlertDialog extends AlertDialog.Builder
{
	public TalreroAlertDialog(Activity activity, String title, String message)
	{
		super(activity);
		setTitle(title);
		setMessage(message);
		setPositiveButton("OK", null);
	}
}
