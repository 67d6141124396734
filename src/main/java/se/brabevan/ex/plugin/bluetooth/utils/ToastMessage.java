/*
 * Singleton helper that runs UI actions from one stored Activity: toasts, share choosers for a
 * file, the status bar height, and prompts to turn on Bluetooth or location. setContext must be
 * called before any other method, because each one uses the stored context or activity.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

public class ToastMessage {

    private static ToastMessage instance;
    private Context context;
    private Activity activity;

    public ToastMessage() {
        // Each construction replaces the shared instance, so the most recently created object is
        // the one instance() returns.
        instance = this;
    }

    public static ToastMessage instance() {
        if (null == instance) {
            instance = new ToastMessage();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        // The cast fails for a context that is not an Activity, so only an Activity may be passed.
        this.activity = (Activity) this.context;
    }

    public void showMessage(String message) {

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void share(String file) {

                Uri shareImage = Uri.parse(file);
                // A bare path gets the file scheme, so the receiving app can open the attachment.
                if (shareImage.getScheme() == null) shareImage = Uri.fromFile(new File(file));
                // Sends the file as a stream extra together with a fixed subject and body, and the
                // chooser lets the user pick the receiving app.
                Intent eShare = new Intent(Intent.ACTION_SEND);
                eShare.setType("text/plain");
                eShare.putExtra(Intent.EXTRA_SUBJECT,"MEAX measurement");
                eShare.putExtra(Intent.EXTRA_TEXT,"MEAX measurement attached.");
            eShare.putExtra(Intent.EXTRA_STREAM, shareImage);
            context.startActivity(Intent.createChooser(eShare, "Share via"));
        }

    public void sharepic(String file) {
        // Same scheme handling as share, but with an image MIME type and no text extras.
        Uri shareImage = Uri.parse(file);
        if (shareImage.getScheme() == null) shareImage = Uri.fromFile(new File(file));
        Intent imageShare = new Intent(Intent.ACTION_SEND);
        imageShare.setType("image/*");
        imageShare.putExtra(Intent.EXTRA_STREAM, shareImage);
        context.startActivity(Intent.createChooser(imageShare, "Share via"));
    }


    // Calculate status bar height
    public int getStatusBarHeight() {
        int result = 0;
        // Looks the status bar height up among the platform's own dimension resources. If the
        // lookup finds nothing it returns 0, and the method returns 0 too.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void requestBT() {
        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 is how the activity's onActivityResult recognises the user's answer to
        // the enable prompt.
        activity.startActivityForResult(enableBT, 1);
    }

    public void requestLocation(){

        Intent enableL = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Only opens the system location settings screen, and no result is delivered back.
        activity.startActivity(enableL);

    }
}
