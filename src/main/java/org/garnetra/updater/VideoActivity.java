/*
 * Plays a bundled intro clip full screen, then hands over to MainActivity. The clip may end
 * normally or the player may report an error. Both listener callbacks lead to openBuildList, so
 * the activity is a one-way step that leaves itself off the back stack.
 */
package org.garnetra.updater;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

// Plays the intro full screen, then opens the build list
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video);
		VideoView videoView = (VideoView) findViewById(R.id.videoview);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// The URI names the raw resource by its numeric id under this app's package, which is how
		// VideoView finds bundled media.
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		openBuildList();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		openBuildList();
		// Returning true marks the error as handled, so VideoView shows no error dialog and does
		// not also call onCompletion.
		return true;
	}

	private void openBuildList() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the intro from the back stack, so Back from the build list does not
		// replay it.
		finish();
	}
}
