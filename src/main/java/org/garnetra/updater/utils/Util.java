/*
 * Small static helpers for three jobs: stopping the media player's background process, converting
 * density-independent pixels to pixels, and showing a short toast.
 */
package org.garnetra.updater.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.TypedValue;

public class Util {

	// Stops the media player before its files are replaced
	public static void exitMediaPlayer(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// killBackgroundProcesses only affects processes not in the foreground, and it needs the
		// KILL_BACKGROUND_PROCESSES permission.
		am.killBackgroundProcesses(Constant.MEDIA_PLAYER_PACKAGE);
	}

	public static float convertDpToPixels(float dp, Context context) {
		// For example, on a display with density 2.0, 10 dp gives 20 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static void Toast(Context context, String text) {
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
	}
}
