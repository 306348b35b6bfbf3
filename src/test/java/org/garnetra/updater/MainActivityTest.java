/*
 * Tests the screens after access is granted: the intro video, the grid of builds served by the
 * stub, the flag for newer versions, installing a build from a zip, failure reports, and launching
 * the current build. Each test starts activated with a day of trial left and walks through launch,
 * intro and build list. It then lets the app's AsyncTask work finish through settle before
 * checking files, preferences and the player's add-on database.
 */
package org.garnetra.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.garnetra.updater.utils.Constant;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 7 to 10: intro, build list, installing and launching a build. */
public class MainActivityTest extends AppTest {

	/**
	 * Dialog texts the tests wait for. NOT_INSTALLED contains typographic quotes, which have to
	 * match exactly.
	 */
	static final String INSTALLED = "Media Build Build successfully installed. Would you like to launch it now?";
	static final String NOT_INSTALLED = "this ‘build’ is not currently installed. Do you wish to install it or launch your current ‘build’?";

	@Before
	public void accessGranted() throws Exception {
		grantStorage();
		installPlayer();
		activatedDevice(date(86400000), "0");
		// Each test has a storage of its own; the class keeps the path of the first.
		MainActivity.localUpdateFilePath = new File(kodi("../../update.txt").getCanonicalPath());
	}

	/** Lets every task the app queued, and those they queue in turn, finish. */
	static void settle() throws Exception {
		// Four rounds let tasks that queue further tasks finish, up to that depth.
		for (int i = 0; i < 4; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks one after another, so this marker task only runs after
			// everything queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// Keeps the main looper moving while waiting, so main-thread callbacks from finished
			// tasks run and any tasks they start are queued before the next round.
			while (!done.await(20, TimeUnit.MILLISECONDS)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			// One more idle runs the callbacks the last task posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ShadowVideoView intro(Activity video) {
		return shadowOf((VideoView) video.findViewById(R.id.videoview));
	}

	Activity buildList() throws Exception {
		Activity video = next(launch(), VideoActivity.class);
		// Ends the intro directly through its completion listener instead of playing the video.
		intro(video).getOnCompletionListener().onCompletion(null);
		Activity main = next(video, MainActivity.class);
		settle();
		return main;
	}

	static View cell(Activity main, int position) {
		GridView grid = main.findViewById(R.id.gridView);
		// Builds a fresh cell view from the adapter, so it reflects the current data rather than
		// what the grid last drew.
		return grid.getAdapter().getView(position, null, grid);
	}

	static boolean isNew(Activity main, int position) {
		return cell(main, position).findViewById(R.id.imageview_new).getVisibility() == View.VISIBLE;
	}

	static void tap(Activity main, int position) {
		GridView grid = main.findViewById(R.id.gridView);
		// The position is passed as the item id too.
		grid.performItemClick(cell(main, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a build that isn't the current one, then Install and I AGREE. */
	static void install(Activity main, int position) throws Exception {
		tap(main, position);
		// The positive button on the first dialog is Install; the second dialog is the disclaimer,
		// whose positive button is I AGREE.
		press(waitForDialog(NOT_INSTALLED), AlertDialog.BUTTON_POSITIVE);
		press(waitForDialog("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country."), AlertDialog.BUTTON_POSITIVE);
		settle();
	}

	static void assertPlayerStarted(Activity main) {
		// Takes the next intent the activity started and checks that it targets the player's
		// package.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Constant.MEDIA_PLAYER_PACKAGE, started.getComponent().getPackageName());
	}

	@Test
	public void introOpensTheBuildListWhenItEndsOrCannotPlay() throws Exception {
		Activity video = next(launch(), VideoActivity.class);
		// The intro is loaded from the raw resource id.
		assertTrue(intro(video).getVideoURIString().endsWith("/" + R.raw.intro));
		// An error ends the intro the same way completion does.
		intro(video).getOnErrorListener().onError(null, 1, 0);
		assertTrue(video.isFinishing());
		next(video, MainActivity.class);
	}

	@Test
	public void buildListShowsServedBuildsAndMarksNewVersions() throws Exception {
		Activity main = buildList();
		// The stub serves two builds.
		assertEquals(2, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
		View cell = cell(main, 1);
		assertEquals("Sports Build", ((TextView) cell.findViewById(R.id.title_textview)).getText().toString());
		ImageView image = cell.findViewById(R.id.imageview);
		waitFor("image", () -> image.getDrawable() instanceof BitmapDrawable);
		// Compares one pixel with the stub's image file to confirm the image came from the server.
		assertEquals(BitmapFactory.decodeFile("stubs/files/app/master/image12.png").getPixel(0, 0),
				((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
		// On the first run both builds are new, and the served versions, 4 and 6, are saved to the
		// local file.
		assertTrue(isNew(main, 0) && isNew(main, 1));
		assertEquals("4\n6\n", new String(Files.readAllBytes(MainActivity.localUpdateFilePath.toPath())));

		// A second run with the same versions marks nothing as new.
		main = buildList();
		assertFalse(isNew(main, 0) || isNew(main, 1));
		// Only the second build's version changes, from 6 to 7, so only it is marked new.
		stub.serve("/app/master/update2.txt", "4\n7\n".getBytes());
		main = buildList();
		assertFalse(isNew(main, 0));
		assertTrue(isNew(main, 1));
	}

	@Test
	public void installingABuildReplacesThePlayerFilesAndLaunchesIt() throws Exception {
		assertTrue(new File(kodi("addons"), "old").mkdirs());
		// This location has no scheme, and the install still succeeds.
		stub.serve("/app/master/location2.txt", "updates.example/app/master/builds/build1.zip\n".getBytes());
		Activity main = buildList();
		install(main, 0);
		press(waitForDialog(INSTALLED), AlertDialog.BUTTON_POSITIVE);
		assertPlayerStarted(main);

		// The old add-on folder is gone, replaced by the zip's contents.
		assertFalse(new File(kodi("addons"), "old").exists());
		assertTrue(new File(kodi("addons"), "plugin.video.build1/addon.xml").exists());
		assertTrue(new File(kodi("userdata"), "guisettings.xml").exists());
		// The installed build's id and version are kept in BuildPref.
		assertEquals("1", main.getSharedPreferences("BuildPref", 0).getString("ID", null));
		assertEquals("4", main.getSharedPreferences("BuildPref", 0).getString("Version", null));
		// The add-on is recorded as enabled in the player's database, the same file SQLiteHelper
		// opens.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(kodi("userdata/Database/Addons27.db").getPath(), null, 0);
				Cursor row = db.rawQuery("SELECT enabled FROM installed WHERE addonID = ?", new String[] { "service.pytoon" })) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
		}
	}

	@Test
	public void installFailuresAreReported() throws Exception {
		// The first build's location points to a zip the stub does not serve.
		stub.serve("/app/master/location2.txt", "https://updates.example/app/master/builds/missing.zip\n".getBytes());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// An entry whose name climbs out of the target folder.
			out.putNextEntry(new ZipEntry("../../outside.txt"));
			out.write("x".getBytes());
		}
		stub.serve("/app/master/builds/build2.zip", zip.toByteArray());
		Activity main = buildList();
		install(main, 0);
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());

		// The file is read line by line: the first build gets x and the second gets the crafted
		// zip.
		stub.serve("/app/master/location2.txt", "x\nhttps://updates.example/app/master/builds/build2.zip\n".getBytes());
		main = buildList();
		install(main, 1);
		waitForDialog("Failed to extract");
		// Extraction fails, and nothing is written outside the player's folder.
		assertFalse(kodi("../../outside.txt").exists());

		// Once the player is removed, tapping a build asks for it to be installed first.
		shadowOf(app.getPackageManager()).deletePackage(Constant.MEDIA_PLAYER_PACKAGE);
		tap(main, 1);
		waitForDialog("Please download and install our Media Player first.");
	}

	@Test
	public void launchingTheCurrentBuildClearsCachesAndStartsThePlayer() throws Exception {
		// Marks build 1 at version 4 as current, matching the served list.
		app.getSharedPreferences("BuildPref", 0).edit().putString("ID", "1").putString("Version", "4").commit();
		assertTrue(kodi("addons/packages").mkdirs() && kodi("userdata/thumbnails").mkdirs());
		Activity main = buildList();
		tap(main, 0);
		// The current build is at the served version, so no update is needed.
		press(waitForDialog("No updates are required"), AlertDialog.BUTTON_POSITIVE);
		assertPlayerStarted(main);
		settle();
		// After the player starts, its package cache and thumbnails are removed.
		assertFalse(kodi("addons/packages").exists() || kodi("userdata/thumbnails").exists());

		// The served version 5 is now above the stored 4, so the dialog offers to launch or to
		// install again.
		stub.serve("/app/master/update2.txt", "5\n6\n".getBytes());
		main = buildList();
		tap(main, 0);
		AlertDialog dialog = waitForDialog("Do you wish to launch current ‘build’ or install it again from a fresh start?");
		// Confirms this is a different dialog from the no-update one.
		assertFalse(String.valueOf(shadowOf(dialog).getTitle()).equals("No updates are required"));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertPlayerStarted(main);
	}
}
