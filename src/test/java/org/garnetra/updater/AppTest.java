/*
 * Base for the Robolectric tests. Before each test it fixes the device id, turns off phone-state
 * access and starts StubServer, and it stops the stub afterwards. Helpers set up the host (storage
 * permission, an installed media player) and call the registration service the same way the app
 * posts to it. Others step through the app by launching activities, running the main looper and
 * pressing dialog buttons. Subclasses chain these, for example launch and then next to follow each
 * screen the app starts.
 */
package org.garnetra.updater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.garnetra.updater.utils.Constant;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/** Starts the stand-in servers for each test and drives the app as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * The ANDROID_ID every test device reports; post sends it as DeviceID.
	 */
	static final String DEVICE_ID = "a1b2c3d4e5f60718";
	/**
	 * Pattern for RegDate and EndTrial values; date formats with it.
	 */
	static final String DAY = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Each test instance gets its own stub, started and stopped around that test.
	 */
	final StubServer stub = new StubServer();
	Application app;

	@Before
	public void startServers() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Stored before anything launches, so the app reads the same id the tests post with.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// Android 6 and up, where the app never asks for the phone state.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		stub.start();
	}

	@After
	public void stopServers() {
		stub.stop();
	}

	/**
	 * Resolves a path inside the player's .kodi folder, the same root that SQLiteHelper in the app
	 * uses.
	 */
	static File kodi(String path) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/" + path);
	}

	/**
	 * Gives the current time shifted by offsetMillis. Tests pass 86400000 for one day ahead and
	 * its negative for one day ago.
	 */
	static String date(long offsetMillis) {
		return new SimpleDateFormat(DAY, Locale.getDefault()).format(new Date(System.currentTimeMillis() + offsetMillis));
	}

	void grantStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The host installs the media player, with a launcher activity. */
	void installPlayer() {
		PackageInfo info = new PackageInfo();
		info.packageName = Constant.MEDIA_PLAYER_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(Constant.MEDIA_PLAYER_PACKAGE, Constant.MEDIA_PLAYER_PACKAGE + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The registration service's own call, as the app makes it, for this device. */
	String post(String script, String... params) throws Exception {
		// Starts the form with the same two ids the app sends, so the stub's records match this
		// device.
		StringBuilder form = new StringBuilder("DeviceID=" + DEVICE_ID + "&MacAddress=" + PreScreenActivity.getUniquePsuedoID());
		// params are read as name-value pairs: params[0] is a field name and params[1] its value,
		// and so on. An odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://service.example/DeviceID/DeviceIDPGtv/" + script).openConnection();
		// With output enabled, HttpURLConnection sends the request as a POST carrying the form as
		// its body.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reads the whole reply as text; getInputStream throws for an error status, which fails
		// the test.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	String lastPin() {
		// Takes the newest mail in the stub's outbox and treats its last four characters as the
		// PIN, so the mail has to end with it.
		String mail = stub.outbox.get(stub.outbox.size() - 1);
		return mail.substring(mail.length() - 4);
	}

	/** A device registered and activated, its trial ending at endTrial. */
	void activatedDevice(String endTrial, String paid) throws Exception {
		// Registers with the given trial end and paid flag, then activates with the PIN from the
		// registration mail. The second call therefore depends on the first one's mail.
		post("deviceId.php", "RegDate", date(0), "EndTrial", endTrial, "Email", "ann@example.com", "Paid", paid);
		post("checkPinCode.php", "RegDate", date(0), "PinCode", lastPin());
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times, 20 ms apart (about ten seconds). Each round runs queued
		// main-looper work, so callbacks posted by background threads get a chance to run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Checks once more after the loop, so a timeout fails with the given description.
		assertTrue("waited for " + what, condition.getAsBoolean());
	}

	static AlertDialog waitForDialog(String message) throws InterruptedException {
		// Matches either the message or the title, since some dialogs put their text only in the
		// title.
		waitFor(message, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && (message.equals(String.valueOf(shadowOf(dialog).getMessage()))
					|| message.equals(String.valueOf(shadowOf(dialog).getTitle())));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles the looper so work posted by the click runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app from its launcher icon with this label, as the home screen does. */
	Activity launch(String label) throws Exception {
		// The same intent the home screen sends, limited to this app's package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			// Matches on the visible label, since the app has more than one launcher entry, such
			// as Updater and Cancel subscription.
			if (label.equals(info.loadLabel(app.getPackageManager()).toString())) {
				return start(new Intent(main).setClassName(app, info.activityInfo.name));
			}
		}
		// Fails the test when no launcher activity carries the label.
		throw new AssertionError("no launcher icon " + label);
	}

	Activity launch() throws Exception {
		return launch("Updater");
	}

	static Activity start(Intent intent) throws Exception {
		// setup runs create, start, resume and visible, so the returned activity is ready for
		// clicks.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Waits for the activity to open another of the app's screens, and opens it. */
	static Activity next(Activity from, Class<?> expected) throws Exception {
		// Peeks rather than takes, so the condition can be checked again each round without
		// consuming the intent.
		waitFor(expected.getSimpleName(), () -> {
			Intent intent = shadowOf(from).peekNextStartedActivity();
			return intent != null && intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName());
		});
		// Now takes the intent and builds the started activity from it, keeping its extras.
		return start(shadowOf(from).getNextStartedActivity());
	}
}
