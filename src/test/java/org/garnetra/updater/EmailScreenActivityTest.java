/*
 * Tests the email screen: input checks and their error dialogs, sending and checking the
 * activation PIN, going back to the email step, and the cancel flow that wipes the player's files
 * and exits. Each test starts with storage granted and the player installed. It reaches the screen
 * through the launcher and checks the outcome both in the UI and in the stub's records.
 */
package org.garnetra.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6 and 11: registration, PIN activation and cancelling, through the stand-in. */
public class EmailScreenActivityTest extends AppTest {

	@Before
	public void playerReady() {
		// Both are needed before launch, or start-up would stop at the storage request or the
		// player install instead of reaching this screen.
		grantStorage();
		installPlayer();
	}

	/**
	 * The same field and button serve both the email step and the PIN step.
	 */
	static void submit(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.email)).setText(text);
		activity.findViewById(R.id.agreebutton).performClick();
	}

	static void assertError(Activity activity, String text, String message) throws Exception {
		submit(activity, text);
		AlertDialog dialog = waitForDialog(message);
		// Each validation failure comes in a dialog titled Validation Errors. Pressing OK
		// dismisses it, so the next check cannot match a stale dialog.
		assertEquals("Validation Errors", shadowOf(dialog).getTitle().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	static String label(Activity activity) {
		return ((TextView) activity.findViewById(R.id.emailtext)).getText().toString();
	}

	Activity emailScreen() throws Exception {
		return next(launch(), EmailScreenActivity.class);
	}

	@Test
	public void registrationSendsThePinAndTheLauncherThenAsksForIt() throws Exception {
		Activity activity = emailScreen();
		// A lone space counts as an empty address.
		assertError(activity, " ", "Please enter your e-mail address!");
		assertError(activity, "ann@example", "The Email address that you entered is invalid");
		submit(activity, "ann@example.com");
		waitFor("PIN step", () -> label(activity).startsWith("We just sent your Activation Pin to ann@example.com"));
		assertEquals("Your Activation Pin was sent to ann@example.com", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.anotheremailbutton).isShown());
		// The stub records the mail instead of sending it.
		assertTrue(stub.outbox.get(0).startsWith("To: ann@example.com"));

		// Launching again after registration still lands on the PIN step, not the email step.
		assertTrue(label(emailScreen()).startsWith("We just sent your Activation Pin"));
	}

	@Test
	public void activationChecksThePinThenOpensTheIntro() throws Exception {
		Activity activity = emailScreen();
		submit(activity, "ann@example.com");
		waitFor("PIN step", () -> label(activity).startsWith("We just sent"));
		assertError(activity, "", "Please enter your pin code!");
		submit(activity, "wrong");
		// A wrong PIN only shows a toast and leaves the screen at the PIN step.
		waitFor("answer", () -> "The pin code you entered is wrong".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(label(activity).startsWith("We just sent"));

		submit(activity, lastPin());
		// A correct PIN leads to the intro, and from then on a fresh launch goes straight there
		// too.
		next(activity, VideoActivity.class);
		next(launch(), VideoActivity.class);
	}

	@Test
	public void anotherEmailGoesBackToTheEmailStep() throws Exception {
		// Registers without activating, so the screen opens at the PIN step, where the other-email
		// button is offered.
		post("deviceId.php", "RegDate", date(0), "EndTrial", date(86400000), "Email", "ann@example.com", "Paid", "0");
		Activity activity = emailScreen();
		activity.findViewById(R.id.anotheremailbutton).performClick();
		assertTrue(label(activity).startsWith("Enter an email address"));
		assertFalse(activity.findViewById(R.id.anotheremailbutton).isShown());
	}

	@Test
	public void cancelWipesThePlayerFilesAndClosesTheApp() throws Exception {
		// An activated device with one day of trial left, unpaid.
		activatedDevice(date(86400000), "0");
		launch();
		Activity activity = launch("Cancel subscription");
		assertError(activity, "", "Please enter your e-mail address!");
		assertError(activity, "ann@", "The Email address that you entered is invalid");
		submit(activity, "bob@example.com");
		// An address other than the registered one is refused.
		waitForDialog("Please enter your registered e-mail");

		// Fills both player folders so the test can see them removed.
		assertTrue(new File(kodi("addons"), "a").mkdirs() && new File(kodi("userdata"), "b").mkdirs());
		SecurityManager previous = System.getSecurityManager();
		int[] status = { -1 };
		boolean[] wiped = { false };
		// The security manager turns System.exit into an exception. At the moment of exit it also
		// records whether both folders were already gone.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				wiped[0] = !kodi("addons").exists() && !kodi("userdata").exists();
				status[0] = code;
				throw new SecurityException("exit trapped");
			}
		});
		try {
			submit(activity, "ann@example.com");
			// status stays -1 until an exit is attempted; waiting for 0 checks for a normal exit
			// code.
			waitFor("exit", () -> status[0] == 0);
		} finally {
			// Restored in finally, so a failure here does not leave exits trapped for later tests.
			System.setSecurityManager(previous);
		}
		assertTrue(activity.isFinishing());
		assertTrue("wiped before the app closed", wiped[0]);
		// Cancelling also removed the device's registration on the server.
		assertEquals("Device not registered", post("GetDeviceID.php", "RegDate", date(0)));
	}
}
