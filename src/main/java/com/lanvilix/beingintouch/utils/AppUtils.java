/*
 * Static helpers for screen metrics, the keyboard and dialogs, connectivity and e-mail checks,
 * Play Services checks, logout, and image files under the public Pictures directory. Most methods
 * stand alone. The file helpers are instance methods reached through getInstance(), and
 * deleteSharedImages relies on the private deleteRecursive. The profile, audition and shared image
 * locations are built from the app name resource plus a per-purpose folder resource, so the path
 * builders and the cleanup agree only through those strings. Logout ties several parts together:
 * analytics, the background service, the database and preferences.
 */
package com.lanvilix.beingintouch.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.authentication.LoginActivity;
import com.lanvilix.beingintouch.database.DatabaseHelper;
import com.lanvilix.beingintouch.service.BackGroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

	/**
	 * Created lazily by getInstance; it is needed only for the file helpers, which are not static.
	 */
	private static AppUtils instance = null;

	/**
	 * Scales by the density relative to the 160 dpi baseline and rounds to the nearest pixel, so 1
	 * dp at 120 dpi (a factor of 0.75) gives 1 px.
	 */
	public static int dpToPx(final int dp, Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// 480 dpi gives a factor of 3, so 10 dp becomes 30 px; 240 dpi gives 1.5, so 15 px.
		int px = Math.round(dp * (metrics.densityDpi / 160f));
		return px;
	}

	public static AppUtils getInstance() {
		if (instance == null) {
			instance = new AppUtils();
		}
		return instance;
	}

	/**
	 * When nothing has focus, getCurrentFocus() returns null and the exception is caught, so the
	 * call simply does nothing.
	 */
	public static void hideKeyboard(Activity context) {
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(context.getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Modal notice that back or an outside touch cannot dismiss; only OK closes it.
	 */
	public static void showMessage(final Context context, String message) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	public static void showKeyboard(EditText editText, Activity context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Deletes children depth-first before the entry itself, because File.delete() fails on a
	 * non-empty directory; any exception stops the walk and is printed.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);

			fileOrDirectory.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// Returns true while a connection is still being set up, not only once it is connected.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static boolean isValidEmail(CharSequence target) {
		// Null and empty input are rejected before the platform e-mail pattern is applied.
		if (target == null || target.length() < 1) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.DialogTheme);
		// requestFeature must come before setContentView, otherwise Android throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.loading);
		// Back can dismiss the dialog, so callers cannot assume it stays up until they hide it.
		dialog.setCancelable(true);

		// Glide loads the raw logo into the layout's myProgress view as the loading indicator.
		Glide.with(context).load(R.raw.logo)
				.into(new GlideDrawableImageViewTarget((ImageView) dialog.findViewById(R.id.myProgress)));

		return dialog;
	}

	/**
	 * Removes only the direct children of a "test" folder on external storage, then the folder
	 * itself; the folder delete succeeds only if that left it empty.
	 */
	public static void deleteTestFolder() {
		File file = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "test" + File.separator);
		if (file.isDirectory()) {
			File[] files = file.listFiles();

			for (File child : files)
				child.delete();
			file.delete();
		}
	}

	/**
	 * On OK, logs the user out in this order: records an analytics event, resets the pending
	 * count, stops the background service, clears the database, removes every preference except
	 * the first-time flag and the token, then opens login.
	 */
	public static void showLogoutDialog(final Context context, String message) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						SKApp skApp = (SKApp) context.getApplicationContext();
						DatabaseHelper databaseHandler = skApp.getDatabase();

						skApp.trackEvent(
								context.getString(R.string.categoryGA),
								context.getString(R.string.eventLogout),
								context.getString(R.string.labelLogout));
						skApp.pendingPostCount = 0;

						context.stopService(new Intent(context,
								BackGroundService.class));

						databaseHandler.deleteAll();
						ArrayList<String> keys = new ArrayList<String>();
						keys.add(context.getString(R.string.prefFirstTime));
						keys.add(context.getString(R.string.pref_token));
						PrefsUtils.removeAllExcept(keys);

						Intent intent = new Intent(context, LoginActivity.class);
						intent.putExtra("showLoginView", true);
						// CLEAR_TASK requires NEW_TASK; together they drop the back stack so
						// signed-in screens cannot be returned to, and NEW_TASK also lets a
						// non-Activity context start it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(intent);

					}
				});
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The context must be an Activity; any other Context fails the cast with ClassCastException.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int width = metrics.widthPixels;
		return width;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int height = metrics.heightPixels;
		return height;
	}
	/**
	 * Returns {width, height} in pixels, such as {1080, 1920} on a 1080x1920 portrait display.
	 */
	public static int[] getScreenSize(Context context) {
		int[] size = new int[2];
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		size[0] = metrics.widthPixels;
		size[1] = metrics.heightPixels;
		return size;
	}

	/**
	 * Returns true for success and for the update-required and sign-in-required states, and false
	 * otherwise. The system dialog is built only for user-recoverable errors and is shown for the
	 * missing, disabled, invalid-account, internal-error and invalid states; cancelling it
	 * finishes the activity.
	 */
	public static boolean checkPlayServices(Context context) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		Dialog errorDialog = null;
		if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
			errorDialog = GooglePlayServicesUtil.getErrorDialog(status, (Activity) context, 0);
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity)context).finish();
				}
			});
		}
		switch (status) {
			case ConnectionResult.SUCCESS:
				return true;
			case ConnectionResult.SERVICE_MISSING:
				if(errorDialog != null) {
					errorDialog.show();
				}
				return false;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				return true;
			case ConnectionResult.SERVICE_DISABLED:
				if(errorDialog != null) {
					errorDialog.show();
				}
				return false;
			case ConnectionResult.SIGN_IN_REQUIRED:
				return true;
			// Unlike its neighbours, this case leaves the switch and reaches the final return
			// false.
			case ConnectionResult.INVALID_ACCOUNT:
				if(errorDialog != null) {
					errorDialog.show();
				}
				break;
			case ConnectionResult.INTERNAL_ERROR:
				if(errorDialog != null) {
					errorDialog.show();
				}
				return false;
			case ConnectionResult.SERVICE_INVALID:
				if(errorDialog != null) {
					errorDialog.show();
				}
				return false;
			default:
				break;
		}
		return false;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 to Pictures/<mainDirectory or
	 * TempImages>/<childDirectory>/IMG-<timestamp>.jpg and returns that path, or "" on an
	 * exception.
	 */
	public  String saveBitmap(Bitmap bitmap, String mainDirectory , String childDirectory) {
		String path = "";
		try {
			File mainFile;
			if (mainDirectory != null && mainDirectory.length() > 0) {
				mainFile = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), mainDirectory);
			} else {
				mainFile = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES),"TempImages");
			}

			File myDir;
			if (childDirectory != null && childDirectory.length() > 0) {
				myDir = new File(mainFile + File.separator + childDirectory);
			} else {
				myDir = new File(mainFile+"");
			}
			if (!myDir.exists()) {
				myDir.mkdirs();
			}

			// The name has one-second resolution, so two saves within the same second target one
			// file, and the older file is deleted first.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			String mImageName="IMG-"+ timeStamp + ".jpg";
			File file = new File(myDir, mImageName);
			if (file.exists()) {
				file.delete();
			}
			// A null bitmap still returns the path, though no file is written there.
			if (bitmap != null) {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Removes the shared and profile image folders under Pictures/<app name>; the audition folder
	 * is left in place.
	 */
	public void deleteSharedImages(Context context) {
		try {

			File dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
			if (dir.exists()) {

				File shareDir = new File(dir + File.separator +
						context.getString(R.string.dirSharedImages));
				if (shareDir.exists()) {
					deleteRecursive(shareDir);
				}

				File profileDir = new File(dir + File.separator +
						context.getString(R.string.dirProfileImages));
				if (profileDir.exists()) {
					deleteRecursive(profileDir);
				}



			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ensures Pictures/<app name>/<profile folder> exists and returns an absolute path with a
	 * millisecond-stamped name. The file itself is not created, and "" comes back on an exception.
	 */
	public  String createProfileImagePath(Context context) {
		String path = "";
		try {

			File dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
			File profileDir = new File(dir + File.separator +
					context.getString(R.string.dirProfileImages));

			if (!profileDir.exists()) {
				profileDir.mkdirs();
			}
			String name = "Profile" + System.currentTimeMillis() + ".jpg";
			File file = new File(profileDir, name);
			path = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Works like createProfileImagePath, but uses the audition folder and an "Audition" prefix.
	 */
	public  String createAuditionImagePath(Context context) {
		String path = "";
		try {

			File dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
			File profileDir = new File(dir + File.separator + context.getString(R.string.dirAuditionImages));

			if (!profileDir.exists()) {
				profileDir.mkdirs();
			}
			String name = "Audition" + System.currentTimeMillis() + ".jpg";
			File file = new File(profileDir, name);
			path = file.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
}
