/*
 * Tests the start-up screen: asking for storage, storing the ids and the email, turning Wi-Fi on
 * without a network, and checking the app's own version. It also covers downloading an update or
 * the media player with retries and install prompts, and routing by access state. Tests drive
 * these paths through the stub and follow each step through the dialogs, status text and intents
 * the activity starts.
 */
package org.garnetra.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.garnetra.updater.utils.Constant;
import org.junit.Test;

/** Jobs 1 to 4: start-up check, self-update, media player install, access routing. */
public class PreScreenActivityTest extends AppTest {

	/**
	 * MIME type the install prompt carries.
	 */
	static final String APK_TYPE = "application/vnd.android.package-archive";
	/**
	 * Path of the app's own version file on the stub.
	 */
	static final String VERSION_CODE = "/sample-account/app/master/versionCode.txt";

	static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
	}

	static File download(String name) {
		// Downloads are saved to the shared Downloads folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	/**
	 * An install prompt is a VIEW of the downloaded file with the package MIME type.
	 */
	static void assertInstallPrompt(Intent intent, File file) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(APK_TYPE, intent.getType());
		assertEquals(file.getPath(), intent.getData().getPath());
	}

	@Test
	public void startUpAsksForStorageThenStoresIdsAndEmailAndRoutesARegisteredDevice() throws Exception {
		// Registered but not activated, so routing goes to the PIN step.
		post("deviceId.php", "RegDate", date(0), "EndTrial", date(86400000), "Email", "ann@example.com", "Paid", "0");
		installPlayer();
		Activity activity = launch();
		// The storage permission is the second entry in the request.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
		grantStorage();
		// Grants first, then reports the result, as the system would.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		EmailScreenActivity email = (EmailScreenActivity) next(activity, EmailScreenActivity.class);
		assertTrue(((TextView) email.findViewById(R.id.emailtext)).getText().toString().contains("enter your pin number"));
		// The same pseudo id is stored under the MacAddress key in three preference files.
		for (String prefs : new String[] { "MyPrefsFile11", "MyPrefsFile13", "MyPrefsFile16" }) {
			assertEquals(PreScreenActivity.getUniquePsuedoID(), app.getSharedPreferences(prefs, 0).getString("MacAddress", null));
		}
		assertEquals("ann@example.com", app.getSharedPreferences("MyPrefsFile31", 0).getString("Email", null));
	}

	/** Refuses the storage request the app made, and hands the answer back as the system does. */
	static void refuseStorage(Activity activity) {
		// Takes the request the app started and answers it as denied.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_DENIED }));
	}

	@Test
	public void storageRefusedForGoodIsNotAskedForAgain() throws Exception {
		Activity activity = launch();
		// The first refusal comes with rationale true, so the app may ask again; the second, with
		// rationale false, counts as a refusal for good.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		refuseStorage(activity);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		refuseStorage(activity);
		// After that the app asks no more and shows the settings button instead.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(activity.findViewById(R.id.settingsbutton).isShown());
	}

	@Test
	public void withoutNetworkTurnsWifiOnThenAsksToConnect() throws Exception {
		// No active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(false);
		launch();
		waitForDialog("Please connect to the internet to continue");
		// The app switched Wi-Fi on before asking the user to connect.
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void failedVersionCheckOffersRetryAndSettings() throws Exception {
		grantStorage();
		// The check has to fail while the version file is served as null.
		stub.serve(VERSION_CODE, null);
		Activity activity = launch();
		waitFor("failure", () -> status(activity).equals("Failed to check version"));
		activity.findViewById(R.id.settingsbutton).performClick();
		// The settings button opens the system settings.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// An empty version file also counts as a failure.
		stub.serve(VERSION_CODE, "".getBytes());
		Button retry = activity.findViewById(R.id.bRetry);
		assertEquals("Retry Check", retry.getText().toString());
		retry.performClick();
		waitFor("failure on an empty version file", () -> status(activity).equals("Failed to check version"));

		// Version 1 needs no self-update, so start-up goes on to the missing player.
		stub.serve(VERSION_CODE, "1".getBytes());
		retry.performClick();
		waitForDialog("First we need to download and install our Media Center.");
	}

	@Test
	public void newerVersionDownloadsTheUpdateAndRetriesAFailedDownload() throws Exception {
		grantStorage();
		// Version 2 is newer, so the app fetches its update, and that first download fails.
		stub.serve(VERSION_CODE, "2".getBytes());
		stub.serve("/sample-account/app/master/updater.apk", null);
		Activity activity = launch();
		waitFor("failed download", () -> status(activity).equals("Failed to download. Please retry."));
		// A failed download leaves no partial file.
		assertFalse(download("updater.apk").exists());

		stub.serve("/sample-account/app/master/updater.apk", "new app".getBytes());
		Button retry = activity.findViewById(R.id.bRetry);
		assertTrue(retry.isShown());
		retry.performClick();
		waitFor("install prompt", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertInstallPrompt(shadowOf(activity).getNextStartedActivity(), download("updater.apk"));
		assertArrayEquals("new app".getBytes(), Files.readAllBytes(download("updater.apk").toPath()));
		// The progress bar reaches 100 on a complete download.
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
	}

	@Test
	public void missingPlayerIsDownloadedAndInstalledThenRoutingGoesOn() throws Exception {
		grantStorage();
		Activity activity = launch();
		// The player is missing; OK starts its download.
		press(waitForDialog("First we need to download and install our Media Center."), AlertDialog.BUTTON_POSITIVE);
		AlertDialog next = waitForDialog("Please press Next to continue");
		File apk = download(Constant.MEDIA_PLAYER_FILE_NAME);
		assertInstallPrompt(shadowOf(activity).getNextStartedActivity(), apk);
		// The saved file is the stub's mediaplayer2.apk, the build meant for SDK 21 and up.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/app/master/mediaplayer2.apk")), Files.readAllBytes(apk.toPath()));

		// Once the host has the player, Next goes on to routing.
		installPlayer();
		press(next, AlertDialog.BUTTON_POSITIVE);
		assertTrue(next(activity, EmailScreenActivity.class) instanceof EmailScreenActivity);
	}

	@Test
	public void playerDownloadFailureOffersRetryAndNextBeforeInstallPromptsAgain() throws Exception {
		grantStorage();
		stub.serve("/app/master/mediaplayer2.apk", null);
		Activity activity = launch();
		press(waitForDialog("First we need to download and install our Media Center."), AlertDialog.BUTTON_POSITIVE);
		// A failed player download offers to try again.
		AlertDialog retry = waitForDialog("Failed to download. Press try again.");

		stub.serve("/app/master/mediaplayer2.apk", "player".getBytes());
		press(retry, AlertDialog.BUTTON_POSITIVE);
		AlertDialog next = waitForDialog("Please press Next to continue");
		// Discards the first install prompt, so the next check sees the one that Next raises.
		shadowOf(activity).getNextStartedActivity();
		press(next, AlertDialog.BUTTON_POSITIVE);
		// Pressing Next while the player is still missing prompts the install again.
		assertInstallPrompt(shadowOf(activity).getNextStartedActivity(), download(Constant.MEDIA_PLAYER_FILE_NAME));
	}

	@Test
	public void routesEachAccessAnswer() throws Exception {
		grantStorage();
		installPlayer();
		// A leftover PIN step state is reset when the device has no registration.
		EmailScreenActivity.mCurrentState = EmailScreenActivity.PIN_INPUT_STATE;
		next(launch(), EmailScreenActivity.class);
		assertEquals(EmailScreenActivity.EMAIL_INPUT_STATE, EmailScreenActivity.mCurrentState);

		// Within the trial the device reaches the intro; an expired trial that is paid does too.
		activatedDevice(date(86400000), "0");
		next(launch(), VideoActivity.class);
		activatedDevice(date(-86400000), "1");
		next(launch(), VideoActivity.class);

		// An expired, unpaid device is sent to the payment screen, and the player folders are
		// wiped.
		activatedDevice(date(-86400000), "0");
		assertTrue(new File(kodi("addons"), "a").mkdirs() && new File(kodi("userdata"), "b").mkdirs());
		next(launch(), PaymentAccessActivity.class);
		waitFor("wipe", () -> !kodi("addons").exists() && !kodi("userdata").exists());
	}
}
