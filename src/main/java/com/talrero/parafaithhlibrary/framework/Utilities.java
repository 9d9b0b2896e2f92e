package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens and the library.
 */
public class Utilities
{
	public static boolean isNetworkAvailable(Activity activity)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static void hideKeyboard(Activity activity)
	{
		View focusedView = activity.getCurrentFocus();
		if (focusedView != null)
		{
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	/**
	 * A dimension in pixels, as getDimension gives it, back in the scaled units setTextSize takes.
	 */
	public static float getFontSize(float dimensionInPixels, float density)
	{
		return dimensionInPixels / density;
	}

	/**
	 * The app's own pictures directory on external storage, made if missing.
	 */
	public static String getExternalImageDirectoryPath(Context context) throws Exception
	{
		File imageDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (imageDirectory == null || !(imageDirectory.isDirectory() || imageDirectory.mkdirs()))
			throw new Exception("External storage is not available");
		return imageDirectory.getAbsolutePath();
	}

	/**
	 * Offers the image to other apps through a send intent, shared by the app's file provider.
	 */
	public static void sendImageIntent(Activity activity, File imageFile)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imageFile));
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(shareIntent, "Share"));
	}

	public static String convertDoubleToLocalNumberFormat(double amount)
	{
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		return numberFormat.format(amount);
	}

	public static boolean isNullOrEmpty(String text)
	{
		return text == null || text.isEmpty();
	}

	/**
	 * A date-time as the server sends it from its database (yyyy-MM-ddTHH:mm:ss, any fraction
	 * of a second or zone after it is ignored) as yyyy-MM-ddTHH:mm:ss, the form receipts split
	 * at the T.
	 */
	public static String convertFromDBDateFormat(String dbDateTime) throws ParseException
	{
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		Date dateTime = dateTimeFormat.parse(dbDateTime);
		return dateTimeFormat.format(dateTime);
	}
}
