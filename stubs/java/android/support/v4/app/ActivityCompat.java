// Stand-in for the support library's ActivityCompat, whose r7 version lacks the runtime
// permission calls: only the members the app calls, handing on to the framework.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

/**
 * Both calls go straight to the Activity methods, which exist only from Android 6; the support
 * library checks the version first and on older releases answers without them.
 */
public class ActivityCompat extends ContextCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
