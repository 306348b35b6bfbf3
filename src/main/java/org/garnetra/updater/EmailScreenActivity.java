/*
 * Drives a two-step activation screen whose mode is held in a static state field. In e-mail mode,
 * a valid address is saved to preferences and posted to a registration endpoint along with the
 * device ID, MAC address, current time, a trial end one day later and a paid flag of 0. When that
 * request completes, the screen switches to pin mode whatever the reply was. In pin mode, the
 * entered pin is posted with the device ID, MAC address and time, and a reply of exactly "success"
 * opens VideoActivity. onCreate also deletes any updater.apk left in the Download folder and
 * computes the device ID once for both requests.
 */
package org.garnetra.updater;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.garnetra.updater.fragment.ErrorDialogFragment;
import org.garnetra.updater.utils.WaitDialog;

public class EmailScreenActivity extends FragmentActivity  
implements View.OnClickListener, SurfaceHolder.Callback {
	
	static final int EMAIL_INPUT_STATE = 1;
	static final int PIN_INPUT_STATE = 2;

	public static final String PREFS_NAME13 = "MyPrefsFile13";
	public static final String success = "success";
	private String deviceId = "";
	private String Emailaddress1="";
	private String MacAddress="";
	private EditText email;
	private Button agree;
	private Button anotherEmail;
	private TextView mTxtLabel;
	
	SharedPreferences settings13;
	private WaitDialog spinner;
	MediaController mediacontroller;
	private VideoView videoView = null;

	private WebView webView;
	
	/**
	 * The field is static, so it outlives this activity instance. Reopening the screen in the same
	 * process after a pin was sent starts in pin mode.
	 */
	static int mCurrentState = EMAIL_INPUT_STATE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		File folder = new File(Environment.getExternalStorageDirectory()
                .toString() + "/Download" + "/updater.apk");
		// Removes an earlier downloaded updater package so that a stale copy is not left behind.
		if (folder.exists()) {folder.delete();}
		
		setContentView(R.layout.emailscreen);
		videoView = (VideoView)findViewById(R.id.videoview);
		mediacontroller = new MediaController(this);
		String vid = "";
		if(!vid.isEmpty())
		{
			videoView.setVideoPath(vid);
			mediacontroller.setAnchorView(videoView);
			videoView.setMediaController(null);
			videoView.start();
			videoView.setVisibility(View.VISIBLE);
		}
		else
		{
			videoView.setVisibility(View.INVISIBLE);
		}
		
		email=(EditText) findViewById(R.id.email);
	
		agree=(Button) findViewById(R.id.agreebutton);
		mTxtLabel=(TextView) findViewById(R.id.emailtext);
		anotherEmail=(Button) findViewById(R.id.anotheremailbutton);
		agree.setOnClickListener(this);
		anotherEmail.setOnClickListener(this);
		spinner = new WaitDialog(this);
	    settings13 = getSharedPreferences(PREFS_NAME13, Context.MODE_PRIVATE);
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// The same fallback rule as the cancel screen applies: the telephony device ID when
		// permission is granted and it is non-null, otherwise ANDROID_ID.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && telephonyManager.getDeviceId()!=null)
		{
			deviceId = telephonyManager.getDeviceId();
		}
		else
		{
			deviceId = android_id;
		}
		// If nothing was saved under "MacAddress", the literal default "MacAddress" is posted.
		MacAddress=settings13.getString("MacAddress", "MacAddress");
		
		refreshView();
		
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.agreebutton) 
		{
			// One text field and one button serve both modes, and mCurrentState decides whether
			// the text is read as an e-mail or as a pin.
			if (mCurrentState == EMAIL_INPUT_STATE) 
			{
				boolean emailValidation = isValidEmailAddress(email.getText().toString());
				if(email.getText().toString().trim().length()==0)
				{	
					handleError("Please enter your e-mail address!");
				}
				else if(emailValidation)
				{
					// The address is stored so refreshView can name it in the pin-mode message,
					// even after the activity is recreated.
					SharedPreferences.Editor editor13 = settings13.edit();
					editor13.putString("Email", email.getText().toString());
					editor13.apply();
				
					Emailaddress1=email.getText().toString();
					spinner.show();
					new SendDeviceId(deviceId,MacAddress,getDateTime(),getEndTrialTime(),Emailaddress1,0).execute();
				}
				else
				{
					handleError("The Email address that you entered is invalid");
				}
			}
			else if (mCurrentState == PIN_INPUT_STATE) 
			{
				if(email.getText().toString().trim().length()==0)
				{	
					handleError("Please enter your pin code!");
				}
				else 
				{
					spinner.show();
					// The pin is sent untrimmed, so surrounding spaces reach the server; only an
					// all-blank entry is rejected.
					new CheckPinCode(deviceId, MacAddress, getDateTime(), email.getText().toString()).execute();
				}
			}
		}
		else if (v.getId() == R.id.anotheremailbutton) 
		{
			// Going back to e-mail mode lets the user request a new pin for a different address.
			mCurrentState = EMAIL_INPUT_STATE;
			refreshView();
		}
			
	}
	
	/**
	 * Clears the text field in both modes so the previous entry, an e-mail or a pin, is not
	 * carried over.
	 */
	public void refreshView() {
		
		if (mCurrentState == EMAIL_INPUT_STATE) {
			mTxtLabel.setText("Enter an email address that we can send an Activation Pin number to so you can access your application");
			agree.setText("SEND PIN");
			email.setText("");
			anotherEmail.setVisibility(View.GONE);
		}
		else if (mCurrentState == PIN_INPUT_STATE) {
			// If no e-mail was saved, the message falls back to "your e-mail".
			mTxtLabel.setText("We just sent your Activation Pin to " + settings13.getString("Email", "your e-mail") + ". Check your inbox/spam and enter your pin number to activate");
			agree.setText("ACTIVATE");
			email.setText("");
			anotherEmail.setVisibility(View.VISIBLE);
		}
		
	}
	
 /**
  * Uses the same pattern as the cancel screen: 2 to 4 final letters, anchored, so find() requires
  * the whole string to match.
  */
 public static boolean isValidEmailAddress(String emailAddress) {
	    String emailRegEx;
	    Pattern pattern;
	    // Regex for a valid email address
	    emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
	    // Compare the regex with the email address
	    pattern = Pattern.compile(emailRegEx);
	    Matcher matcher = pattern.matcher(emailAddress);
	    return matcher.find();
	}
	
	/*
     * Method : handleError 
     * Argument : String message 
     * Purpose : Handling the error to be displayed whenever the validation fails
     * Return : None
     */
	private void handleError(String message) {
		final DialogFragment newFragment = ErrorDialogFragment.newInstance(R.string.validationErrors, message);
		newFragment.show(getSupportFragmentManager(), "error");
	}
	
	private String getDateTime() {
		// get date time in custom format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return sdf.format(date);
	}
	
	/**
	 * Adds one to the day of the month on a lenient Calendar, keeping the same clock time.
	 * Overflow rolls over, so the 31st of a 31-day month becomes the 1st of the next month. The
	 * result is one day after the registration time sent with it.
	 */
	private String getEndTrialTime() {
		// get date time in custom format
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		int currentDay = cal.get(Calendar.DATE);
		cal.set(Calendar.DATE, (currentDay + 1));
		date = cal.getTime();
		return sdf.format(date);
	}
	
	/**
	 * These surface callbacks are empty and only satisfy the SurfaceHolder.Callback interface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	private static String url_deviceid = "http://service.example/DeviceID/DeviceIDPGtv/deviceId.php";
	
	public class SendDeviceId extends AsyncTask<String, Void,String> {
		
		String DeviceId ="";
		String Mac;
		String RegDate1;
		String Emailaddress;
		String EndTrial1="";
		int paid;
		/**
		 * The constructor copies the values at click time, so the request uses the device ID, time
		 * and e-mail as they were when the button was pressed.
		 */
		public SendDeviceId(String DeviceID, String MacAddress,String RegDate,String EndTrial,String Email,int paid){
			DeviceId = DeviceID;
			Mac = MacAddress;
			RegDate1 = RegDate;
			EndTrial1 = EndTrial;
			Emailaddress = Email;
			this.paid = paid;
		}
		@Override
		protected String doInBackground(String... params) {

			String strRes="";
			HttpClient httpclient1 = new DefaultHttpClient();
			HttpPost httppost1 = new HttpPost(url_deviceid);
			BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID", String.valueOf(DeviceId));
			BasicNameValuePair MacAddress = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
			BasicNameValuePair RegDate = new BasicNameValuePair("RegDate", String.valueOf(RegDate1));
			BasicNameValuePair EndTrial = new BasicNameValuePair("EndTrial", String.valueOf(EndTrial1));
			BasicNameValuePair Email = new BasicNameValuePair("Email", String.valueOf(Emailaddress));
			// The paid flag is sent as the decimal text of the int, so "0" for the call made from
			// onClick.
			BasicNameValuePair Paid = new BasicNameValuePair("Paid", String.valueOf(paid));
			try {

				List <NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
				nameValuePairs1.add(DeviceID);
				nameValuePairs1.add(MacAddress);
				nameValuePairs1.add(RegDate);
				nameValuePairs1.add(EndTrial);
				nameValuePairs1.add(Email);
				nameValuePairs1.add(Paid);
				
				// UrlEncodedFormEntity without a charset argument encodes the form body as
				// ISO-8859-1.
				httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
			
				HttpResponse response = httpclient1.execute(httppost1);
			
				strRes =EntityUtils.toString(response.getEntity());

			} catch (IOException e) {
			}
			// When the request throws an IOException, the empty string is returned.
			return strRes;
		}
		protected void onPostExecute(String result) {
			spinner.dismiss();
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				// The switch to pin mode happens for every reply, including an empty one from a
				// failed request, and the reply text is shown only in the toast.
				mCurrentState = PIN_INPUT_STATE;
				refreshView();
			
		}
	}
	
	private static String url_checkpincode = "http://service.example/DeviceID/DeviceIDPGtv/checkPinCode.php";
	public class CheckPinCode extends AsyncTask<String, Void,String> {
		
		String DeviceId ="";
		String Mac;
		String RegDate1;
		String PinCode1;
		public CheckPinCode(String DeviceID, String MacAddress,String RegDate,String PinCode){
			DeviceId = DeviceID;
			Mac = MacAddress;
			RegDate1 = RegDate;
			PinCode1 = PinCode;
		}
		@Override
		protected String doInBackground(String... params) {

			String strRes="";
			HttpClient httpclient1 = new DefaultHttpClient();
			HttpPost httppost1 = new HttpPost(url_checkpincode);
			BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID", String.valueOf(DeviceId));
			BasicNameValuePair MacAddress = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
			BasicNameValuePair RegDate = new BasicNameValuePair("RegDate", String.valueOf(RegDate1));
			BasicNameValuePair PinCode = new BasicNameValuePair("PinCode", String.valueOf(PinCode1));
			try {

				List <NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
				nameValuePairs1.add(DeviceID);
				nameValuePairs1.add(MacAddress);
				nameValuePairs1.add(RegDate);
				nameValuePairs1.add(PinCode);
				
				httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
			
				HttpResponse response = httpclient1.execute(httppost1);
			
				strRes =EntityUtils.toString(response.getEntity());

			} catch (IOException e) {
			}
			return strRes;
		}
		protected void onPostExecute(String result) {
			spinner.dismiss();
			// Only an exact "success" body advances the flow; any other reply, including an empty
			// one, is toasted and the screen stays in pin mode.
			if(result.equals(success))
			{
				Intent i;
		    	i = new Intent(EmailScreenActivity.this, VideoActivity.class);
		    	startActivity(i);
		    	// Finishing removes this screen from the back stack, so Back from VideoActivity
		    	// does not return to it.
		    	finish();

			}
			else
			{
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

			}
			
			
		}
	}
}
