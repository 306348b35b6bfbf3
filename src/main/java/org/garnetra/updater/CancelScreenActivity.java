/*
 * Runs a cancellation screen that asks for an e-mail address and checks it against a pattern. On a
 * match it starts two background tasks. The first deletes the addons and userdata folders kept
 * under the media player package's external files. The second sends the stored MAC address, a
 * device identifier and the e-mail to a cancellation endpoint as GET query parameters. Both tasks
 * read state that onCreate and onClick store in activity fields. A "Cancelled" reply closes the
 * app's activities and ends the process.
 */
package org.garnetra.updater;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.garnetra.updater.fragment.ErrorDialogFragment;
import org.garnetra.updater.utils.Constant;

public class CancelScreenActivity extends FragmentActivity implements View.OnClickListener {
	
	
	public static final String PREFS_NAME16 = "MyPrefsFile16";
	
	private EditText email;
	private Button agree;
	private String MacAddress;
	public static final String success = "success";
	private String deviceid="";
	private String Emailaddress="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		SharedPreferences settings16 = getSharedPreferences(PREFS_NAME16, Context.MODE_PRIVATE);
		// When no MAC address was ever saved, the literal default "MacAddress" is what gets sent
		// to the server.
		MacAddress=settings16.getString("MacAddress", "MacAddress");
		setContentView(R.layout.cancelscreen);	
		email=(EditText) findViewById(R.id.email);
		agree=(Button) findViewById(R.id.agreebutton);
		agree.setOnClickListener(this);

		
	}
	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.agreebutton) 
		{
			boolean emailValidation = isValidEmailAddress(email.getText().toString());
			// The blank check runs before the pattern result is used, so input of only spaces gets
			// its own message instead of the "invalid" one.
			if(email.getText().toString().trim().length()==0)
			{	
				handleError("Please enter your e-mail address!");
			}
			else if(emailValidation)
			{
				Emailaddress=email.getText().toString();
				// By default, AsyncTask.execute runs tasks one at a time on a single background
				// thread, so the folder deletion finishes before the cancellation request starts.
				new DeleteOldfiles().execute();
				new DeleteDeviceId().execute();
				
			}
			else
			{
				handleError("The Email address that you entered is invalid");
			}
		}
	}
	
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
	
	private static String url_deviceid = "http://service.example/DeviceID/DeviceIDPGtv/cancel.php";
	public class DeleteDeviceId extends AsyncTask<String, Void,String> {
		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params) {

			String strRes="";
			TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
			String android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			// The IMEI-style ID is used only when phone-state permission is granted and the
			// telephony service returns one; otherwise the ANDROID_ID setting is used.
			if (ContextCompat.checkSelfPermission(CancelScreenActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && telephonyManager.getDeviceId()!=null)
			{
				deviceid = telephonyManager.getDeviceId();
				Log.d("telephonedeviceid",deviceid);
			}
			else
			{
				deviceid =android_id;
				Log.d("Settingdeviceid",deviceid);
			}
			HttpClient httpclient1 = new DefaultHttpClient();
			try {

		        List <NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
		        nameValuePairs1.add(new BasicNameValuePair("MacAddress",MacAddress));
		        nameValuePairs1.add(new BasicNameValuePair("DeviceID",deviceid));
		        nameValuePairs1.add(new BasicNameValuePair("Email",Emailaddress));
		        String paramString = URLEncodedUtils.format(nameValuePairs1, "utf-8");
		        String url_deviceid1= url_deviceid + "?" + paramString;
			    Log.d("new",url_deviceid);
				HttpGet httpget1 = new HttpGet(url_deviceid1);
				HttpResponse response = httpclient1.execute(httpget1);
				strRes =EntityUtils.toString(response.getEntity());
				// The match is exact, so a reply with any extra whitespace or a trailing newline
				// does not count as "Cancelled".
				if(strRes.compareTo("Cancelled")==0)
				{
		        	finishAffinity();
		        	// The process exits inside doInBackground, so onPostExecute never runs on the
		        	// cancelled path.
		        	System.exit(0);
				}
				else
				{
		        	handleError("Please enter your registered e-mail");
				}
				Log.d("strvalue",strRes);

			} catch (IOException e) {
			}
			// When the request throws an IOException, the empty string is returned and
			// onPostExecute shows it as a blank toast.
			return strRes;
		}
		protected void onPostExecute(String result) {

			Toast.makeText(getApplicationContext(), result,
					   Toast.LENGTH_SHORT).show();
			
		}
	}
	private class DeleteOldfiles extends AsyncTask <Void, Void, Void>{
		public int PlayerOption=1;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		/**
		 * The walk is depth-first, deleting children before their parent, because File.delete
		 * removes only empty directories. If listFiles returns null, the exception is absorbed by
		 * the catch in doInBackground.
		 */
		void DeleteRecursive(File fileOrDirectory) {
		    if (fileOrDirectory.isDirectory()) {  
		    	for (File child : fileOrDirectory.listFiles())
		        DeleteRecursive(child);
		    }
		    fileOrDirectory.delete();
		}

		protected Void doInBackground(Void... arg0) {
			try {
				DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/addons/"));
			}
			catch ( Exception e ) {
			}
			// Each folder has its own try, so a failure while deleting addons still lets userdata
			// be deleted.
			try {
				DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/"));
			}
			catch ( Exception e ) {
			}
			return null;
		}		
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		}
	}
	

}
