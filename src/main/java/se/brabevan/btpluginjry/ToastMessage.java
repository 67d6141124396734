/*
 * Holds an Android Context, set by setContext, and uses it for toasts, share sheets, the status
 * bar height and the Bluetooth enable request. setContext must be called first, and with an
 * Activity, because the context is cast to one and every other method reads these fields.
 */
package se.brabevan.btpluginjry;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class ToastMessage 
{
	private Context context;
	private Activity activity;

	private static ToastMessage instance;

	/**
	 * Each constructed object replaces the static instance, so instance() returns the latest one.
	 */
	public ToastMessage() 
	{
		instance = this;
	}

	public static ToastMessage instance() {

		if (instance == null) {
			instance = new ToastMessage();
		}
		return instance;
	}

	public void setContext(Context context) 
	{	this.context = context;
		this.activity = (Activity) context; 
	}
	
	public void showMessage(String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public void share(String path) 
	{
		// A bare path gets the file scheme, so the receiving app can open the attachment.
		Uri file = Uri.parse(path);
		if (file.getScheme() == null) file = Uri.fromFile(new File(path));
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		final String shareBody = "MEAX measurement attached." ;
	sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"MEAX measurement");
	sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
	sharingIntent.putExtra(Intent.EXTRA_STREAM, file);
	context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	public void sharepic(String path) 
	{
	Uri file = Uri.parse(path);
	if (file.getScheme() == null) file = Uri.fromFile(new File(path));
	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	// Uses the same scheme handling as share, but the file is sent as an image with no subject or
	// text.
	sharingIntent.setType("image/*");
	sharingIntent.putExtra(Intent.EXTRA_STREAM, file);
	context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
	
	public int getStatusBarHeight() { 
		int result = 0;
		// Looks up the platform's status bar dimension by name. getIdentifier gives 0 when the
		// dimension is absent, so the method then returns 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	public void requestBT() {
		int REQUEST_ENABLE_BT = 1;
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The result arrives in this activity's onActivityResult with request code 1.
		activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}
}
