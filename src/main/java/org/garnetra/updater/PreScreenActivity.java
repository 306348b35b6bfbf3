/*
 * Runs the app's startup gate. On create it tries to bring Wi-Fi up, derives a device identifier
 * and stores it, fetches the registered email, and reads a remote version number. A higher remote
 * version downloads this app's update and opens the installer. Otherwise the companion media
 * player must be installed, and is downloaded first if absent, before a server lookup of the
 * device picks the next activity. The AsyncTask inner classes share the activity's fields
 * (identifiers, target files, views, progress dialog), and the update task is detached and
 * reattached across configuration changes.
 */
package org.garnetra.updater;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.garnetra.updater.utils.Constant;

/**
 * Owns every screen state of the startup flow. Its inner tasks read and write its fields directly,
 * so the views must be looked up before any task's onPreExecute runs.
 */
public class PreScreenActivity extends FragmentActivity {

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult only acts when the
	 * callback carries this same value.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	//email & device id
	private static String   url_email = "http://devices.example/DeviceID/DeviceIDPGtv/selectEmail.php";
	private static String   url_deviceid = "http://devices.example/DeviceID/DeviceIDPGtv/GetDeviceID.php";
	/**
	 * Reply string that GetDeviceId treats as a valid device. DownloadFile, DownloadUpdate and
	 * CheckVersion declare their own boolean success fields, which hide this constant inside those
	 * classes.
	 */
	public static final String success = "success";
	private static String   url_sendEmailToClients = "http://devices.example/DeviceID/DeviceIDPGtv/sendEmailToClients.php";

	/**
	 * Both storage permissions are requested together because the downloads are written to the
	 * public Downloads folder.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	/**
	 * A single progress dialog reused by every DownloadFile run; it is shown in onPreExecute and
	 * dismissed in onPostExecute.
	 */
	private ProgressDialog pg;
	private Button bRetry;
	private Button bCancel;
	private Button bSettings;
	static String LOG_TAG =  "DBG";
	/**
	 * Update download that survives a configuration change. It is assigned in onCreate only when
	 * restored from the retained instance, and the lifecycle callbacks detach and reattach it.
	 */
	private DownloadUpdate mTask;
	PreScreenActivity context;
	SharedPreferences prefs;
	/**
	 * Installed versionCode of this app, read in onCreate. It stays 0 if the lookup fails, so any
	 * positive remote version then triggers an update.
	 */
	int version;
	/**
	 * Field initializers resolve the public Downloads directory once per instance, and both APK
	 * target files below are placed in it.
	 */
	private File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private String UpdateFileName = "updater.apk";
	/**
	 * Address of a text file whose contents are the real APK address; DownloadUpdate resolves it
	 * before downloading.
	 */
	private String updateURL =
			"https://raw.githubusercontent.com/sample-account/app/master/VersionLocation.txt";
	private File updateFile = new File(DownloadFolder, UpdateFileName);
	/**
	 * Remote version number written by CheckVersion on its worker thread and compared in its
	 * onPostExecute.
	 */
	int websiteVersion;
	private String DownloadFileName = Constant.MEDIA_PLAYER_FILE_NAME;
	private File downloadedFile = new File(DownloadFolder, DownloadFileName);
	Intent LaunchIntent;
	/**
	 * Filled in onCreate with the pseudo ID from getUniquePsuedoID, and sent to the server under
	 * the MacAddress key.
	 */
	private String MacAddress = "";
	/**
	 * Set in onCreate to the telephony device ID when READ_PHONE_STATE is granted and one is
	 * returned, otherwise to ANDROID_ID.
	 */
	private String deviceid = "";
	/**
	 * Overwritten by SelectEmail with the server's reply body; SentEmailToClients posts whatever
	 * value it holds at that moment.
	 */
	private String Email = "123";
    public static SharedPreferences staticPref;
    public static DownloadFile downloadPlayerService;
    /**
     * Text file holding a single integer; CheckVersion parses its whole body as the remote
     * version.
     */
    private String versionURL =
			"https://raw.githubusercontent.com/sample-account/app/master/versionCode.txt";


	private TextView tvStatus;
	private ProgressBar progressBar;

	/**
	 * Treats the NameNotFoundException from getPackageInfo as the not-installed signal; the
	 * returned info itself is ignored.
	 */
	private boolean isPackageInstalled(final String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	/**
	 * Returns 1 below API 21 and 2 from API 21 upward. Callers use it to choose between the two
	 * media player URLs and the two fallback file sizes.
	 */
	public int checkOSVersion() {
		int val = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			val = 2;
		}
		return val;
	}
	/**
	 * Returns 1 or 2 when the installed media player's versionCode equals the first or second
	 * known build. It returns -2 when the player is absent or has any other versionCode.
	 */
	public int checkMediaPlayer() {
		int val = -2;
		if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) { //Media Player is installed
			try {
				int installedVersionCode = getPackageManager().getPackageInfo(Constant.MEDIA_PLAYER_PACKAGE,
						0).versionCode;
				if (installedVersionCode == Constant.MEDIA_PLAYER_VERSIONCODE) { //first Media Player build installed
					val = 1;
				} else {
					if (installedVersionCode == Constant.MEDIA_PLAYER2_VERSIONCODE) { //second Media Player build installed
						val = 2;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			
		} 
		return val;
	}

    /**
     * Order matters here: identifiers are set before SelectEmail reads them, version is read
     * before CheckVersion compares against it, and views are found before any task touches them.
     */
    @Override
	@SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) 
    {
          super.onCreate(savedInstanceState);
        //Create Download folder if not exist
        File dir = new File(Environment.getExternalStorageDirectory().toString()
                + "/Download");
        // Makes sure the Downloads folder exists so the FileOutputStreams in the download tasks
        // can create their files.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
      	WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_checkapp);
        pg = new ProgressDialog (this);
        //Check network connection, wifi first, if not connected try to connect
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only turns Wi-Fi on when there is no connection and the radio is off.
        if (!isNetworkAvailable() && !wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
            // give Wi-Fi a few seconds to connect; if it doesn't, the dialog below asks the user
            long deadline = SystemClock.uptimeMillis() + 3000;
            while (!isNetworkAvailable() && SystemClock.uptimeMillis() < deadline){
                SystemClock.sleep(100);
            }
        }

        // The same identifier is copied to the shared Constant holder and to three preference
        // files, so other screens can read it.
        MacAddress = getUniquePsuedoID();
		Constant.MacAddress = MacAddress;
	    SharedPreferences settings11 = getSharedPreferences("MyPrefsFile11", Context.MODE_PRIVATE);
        SharedPreferences settings13 = getSharedPreferences(EmailScreenActivity.PREFS_NAME13, Context.MODE_PRIVATE);
        SharedPreferences settings16 = getSharedPreferences(CancelScreenActivity.PREFS_NAME16, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings11.edit();
        SharedPreferences.Editor editor1 = settings13.edit();
        SharedPreferences.Editor editor2 = settings16.edit();
        //get device id
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, androidId;
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without READ_PHONE_STATE granted the telephony call is skipped and ANDROID_ID is used
        // instead.
        tmDevice = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ? tm.getDeviceId() : null;
        if (tmDevice != null) {
        	deviceid = tmDevice;
		} else {
			deviceid = androidId;
		}
		//Store MacAddress variable & Device id.
		Constant.DeviceID = deviceid;
        editor.putString("MacAddress", MacAddress);
        editor1.putString("MacAddress", MacAddress);
        editor2.putString("MacAddress", MacAddress);
        // apply writes to disk asynchronously, but the new values are visible to readers of these
        // preferences at once.
        editor.apply();
        editor1.apply();
        editor2.apply();
		// Started here because it needs both deviceid and MacAddress. It runs alongside the
		// version check and does not hold it up.
		new SelectEmail().execute();

		PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // store context to be used by the update task
        context = this;
		LaunchIntent = new Intent(this, EmailScreenActivity.class);
		Log.d(LOG_TAG, "Version DBG:" + version);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        bRetry = (Button) findViewById(R.id.bRetry);
        bCancel = (Button) findViewById(R.id.bCancel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Drawable draw= getResources().getDrawable(R.drawable.custom_progressbar);
        progressBar.setProgressDrawable(draw);
        // The height is set in raw pixels, not dp.
        progressBar.getLayoutParams().height = 10;

        progressBar.setVisibility(View.GONE);
        bRetry.setVisibility(View.INVISIBLE);
        bCancel.setVisibility(View.GONE);
        
        bSettings = (Button) findViewById(R.id.settingsbutton);
        bSettings.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
				{
            	Intent launchNewIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            	// Opens system settings so the user can fix connectivity; no result is handled on
            	// return.
            	startActivityForResult(launchNewIntent, 0);
				}
    		});
        // check if there's an existing download in progress
        // and reconnect with activity if needed
        Object retained = getLastCustomNonConfigurationInstance();
        // After a configuration change, the retained update download is reattached instead of
        // starting a new version check.
        if ( retained instanceof DownloadUpdate )
        {
            mTask = (DownloadUpdate) retained;
            mTask.setActivity( this );
        }
        else
        {
			if (isNetworkAvailable()) {

				// From API 23 storage access is a runtime permission. If it is missing, the
				// version check is started from onRequestPermissionsResult instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					if (checkPermission()){
						new CheckVersion(this).execute(versionURL);
					}
					else {
						verifyStoragePermissions(this);
					}
				}
				else { //api < 23
					new CheckVersion(this).execute(versionURL);
				}

			} else {
				// Without a connection nothing starts until the user presses the dialog button.
				onOpenAlertDialog();
			}
        }
    }

	/**
	 * Pressing the button rechecks connectivity. If the device is still offline, it opens system
	 * settings and shows the follow-up dialog.
	 */
	public void onOpenAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreScreenActivity.this);
        builder.setMessage("Please connect to the internet to continue");

        // add the button
        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // close dialog and
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    new CheckVersion(PreScreenActivity.this).execute(versionURL);
                } else {
                    Intent launchNewIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivityForResult(launchNewIntent, 0);
                    onOpenAlertDialog1();
                }
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same check as onOpenAlertDialog, with a Next label. It shows itself again after every press
     * until isNetworkAvailable returns true, then starts the version check.
     */
    public void onOpenAlertDialog1() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(PreScreenActivity.this);
        builder1.setMessage("Please connect to the internet to continue");
        builder1.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // close dialog and
                dialog.dismiss();
                if (isNetworkAvailable()) {
                    new CheckVersion(PreScreenActivity.this).execute(versionURL);
                } else {
                    Intent launchNewIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivityForResult(launchNewIntent, 0);
                    onOpenAlertDialog1();
                }
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder1.create();
        dialog.show();
    }

	/**
	 * Return pseudo unique ID
	 *
	 * @return ID
	 */
	public static String getUniquePsuedoID() {
		// Short fingerprint built from the lengths of the device's build properties.
		// Try not to use DISPLAY, HOST or ID - these items could change.
		String m_szDevIDShort = "35" +
				(Build.BOARD.length() % 10)
				+(Build.BRAND.length() % 10)
				+(Build.CPU_ABI.length() % 10)
				+(Build.DEVICE.length() % 10)
				+(Build.MANUFACTURER.length() % 10)
				+(Build.MODEL.length() % 10)
				+(Build.PRODUCT.length() % 10);

		// Combine the fingerprint with the serial number, falling back to a fixed value
		// if the serial can't be read
		String serial;
		// The prefix is "35" plus one digit per build property, that property's length modulo 10;
		// lengths 7, 6, 9, 4, 6, 12, 8 give 357694628. Its String hashCode, widened from int,
		// becomes the high 64 bits of the UUID and the serial's hashCode the low 64 bits, so the
		// result is stable for a given device.
		try {
			// SERIAL is read by reflection as a static field, hence the null target. Any failure,
			// including a missing field, falls to the catch and its literal placeholder.
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();

			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		} catch (Exception e) {
			// String needs to be initialized
			serial = "serial"; // some value
		}

		// Reached only when reading SERIAL threw, so every such device shares the same low half
		// and differs only through the prefix.
		return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	}


	/**
	 * Retry handler for the update: it restarts DownloadUpdate from the location file and hides
	 * the buttons again.
	 */
	public View.OnClickListener downloadClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                new DownloadUpdate(context).execute(updateURL);
                bRetry.setVisibility(View.INVISIBLE);
                bCancel.setVisibility(View.GONE);
            }
        };
    }

    // handle configuration changes
    @Override
    protected void onPause()
    {
        // Clears the task's reference to this activity while it is paused.
        if ( mTask != null )
        {
            mTask.setActivity( null );
        }
        super.onPause();
    }

    // handle configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Handing the running task to the framework lets the new instance pick it up in onCreate
        // through getLastCustomNonConfigurationInstance; null means there is nothing to retain.
        DownloadUpdate task = null;
        if ( mTask != null )
        {
            mTask.setActivity( null );
            task = mTask;
        }
        return task;
    }

    // handle configuration changes
    @Override
    protected void onResume()
    {
        // Rebinds the task to this instance when the activity comes back.
        if ( mTask != null )
        {
            mTask.setActivity( this );
        }
        super.onResume();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// An empty result array means the request was cancelled, which is treated like a
			// denial.
			case REQUEST_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, continue with the version check
					new CheckVersion(this).execute(versionURL);
				} else {
					// permission denied, ask again unless the user chose not to be asked again
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// Asks again only while the system still offers a rationale. Once the user
						// has chosen not to be asked again, nothing further happens and no version
						// check runs.
						verifyStoragePermissions(this);
					}
				}
				return;
			}
		}
	}

	private boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Static so any activity can call it. The answer comes back to that activity's
	 * onRequestPermissionsResult with request code 1, and nothing is requested if the permission
	 * is already granted.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Having no active network at all counts as offline.
        if (info == null) return false;
        return info.isConnected();
    }
    
    private String getDateTime() { 

        // Formats the current time in the device's default time zone as year-month-day
        // hours:minutes:seconds; GetDeviceId sends it as RegDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat( 
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()); 
        Date date = new Date(); 
        return dateFormat.format(date); 
    }

	
	/**
     * Background Async Task to get Email from database according 
     * to device id and MacAddress.
     * */
	public class SelectEmail extends AsyncTask<String, Void, String> {

		/**
		 * Sends DeviceID and MacAddress as a URL-encoded GET query and takes the whole reply body
		 * as the email.
		 */
		@Override
   	 	protected String doInBackground(String... args) {
       
       	String strValue="";

			HttpClient httpclient = new DefaultHttpClient();

			try {
                // начинаем строить ссылку
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("DeviceID", deviceid));
				params.add(new BasicNameValuePair("MacAddress", MacAddress));

				String str = URLEncodedUtils.format(params, "utf-8");
				String url1 = url_email + "?" + str;
				Log.d("new", url_email);
				HttpGet httpget =  new HttpGet(url1);
				// Выполняем запрос и получаем ответ

				HttpResponse httpresponse = httpclient.execute(httpget);
				strValue = EntityUtils.toString(httpresponse.getEntity());
				Log.d("strvalue", strValue);

               
           } catch (IOException e) { return "Failed"; }
        // On IOException the method has already returned "Failed", so Email and the stored
        // preference keep their previous values.
        Email = strValue;
        // Save Email in SharedPreferences file.
        SharedPreferences settings31 = getSharedPreferences("MyPrefsFile31", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = settings31.edit();

        editor1.putString("Email", strValue);
        editor1.apply();
           return "Success";
    }

    @Override
    protected void onPostExecute(String result){
    	}
       }
   //send email
    public class SentEmailToClients extends AsyncTask<String, Void, String> {
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Posts the current Email as the EmailAddress form field; an IOException leaves the reply
         * empty.
         */
        @Override
        protected String doInBackground(String... strings) {
            String strValue="";
           
           HttpClient httpclient = new DefaultHttpClient();
           
           HttpPost httppost = new HttpPost(url_sendEmailToClients);// Url of server file.
             //creating Multinamevalue pair to stroring data.
             //BasicnameValue pair is data foramt which is place to store data in key , value.
              BasicNameValuePair emailAddressBasicNameValuePair = new BasicNameValuePair("EmailAddress", String.valueOf(Email));
              
                
              try
              {
            	    //Creating ArrayList of type BasicnameValuePair
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(emailAddressBasicNameValuePair);
                    
                  
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                   //getting response code form server.
                   HttpResponse response = httpclient.execute(httppost);
                   strValue=EntityUtils.toString(response.getEntity());
              }
           catch (IOException e){}
         return strValue;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("Result--->",s);
            // Any non-empty reply shows the trial-expired notice, and OK opens the payment screen
            // and closes this activity. An empty reply, including one from a failed request, shows
            // nothing.
            if (!s.isEmpty()) {
                String str_message = "Your free trial has expired. We will contact you via email very soon.\n" +
                        "7 day free trial \n" +
                        "Free for Progotv users\n" +
                        "$9.99/mo for non Progotv users";
                new AlertDialog.Builder(PreScreenActivity.this)
                        .setTitle("PGtv")
                        .setMessage(str_message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent1 = new Intent(PreScreenActivity.this, PaymentStripeActivity.class);
                                startActivity(intent1);
                                PreScreenActivity.this.finish();
                            }
                        })
                        .show();
            }
        }
    }
    /**
     * Background Async Task to get Device ID from database according 
     * to device id and MacAddress.
     * */
	public class GetDeviceId extends AsyncTask<String, Void, String> {

		/**
		 * Registers or looks up the device with DeviceID, MacAddress and the local RegDate
		 * timestamp. An IOException leaves the empty string, which onPostExecute routes to email
		 * entry.
		 */
		@Override
		@SuppressWarnings("deprecation")
   	 	protected String doInBackground(String... args) {
       	String strValue="";
           
           String regdate = getDateTime();

			HttpClient httpclient = new DefaultHttpClient();

			try {
                // начинаем строить ссылку
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("DeviceID", deviceid));
				params.add(new BasicNameValuePair("MacAddress", MacAddress));
				params.add(new BasicNameValuePair("RegDate", regdate));

				String str = URLEncodedUtils.format(params, "utf-8");
				String url1 = url_deviceid + "?" + str;
				HttpGet httpget =  new HttpGet(url1);

				HttpResponse httpresponse = httpclient.execute(httpget);
				strValue = EntityUtils.toString(httpresponse.getEntity());

           } catch (IOException e) {} 

         return strValue;
    }

    @Override
    protected void onPostExecute(String strRes){
    	// GetDeviceId has no success field of its own, so this compares against the outer
    	// "success" constant. "success" or "access" opens VideoActivity; "succeed" clears old
    	// media player data and opens PaymentAccessActivity; "Passed" opens EmailScreenActivity at
    	// PIN entry. Anything else, including an empty reply, opens it at email entry. compareTo
    	// needs an exact, case-sensitive match, so a reply with trailing whitespace falls to the
    	// last case.
    	if (strRes.compareTo(success) == 0)
    	{   //Valid MAC Address and Device ID
    		Intent i =new Intent(PreScreenActivity.this,VideoActivity.class);
         	startActivity(i);
         	finish();
    	}
    	else
    	{
    		if(strRes.compareTo("access") == 0)
        	{	//Valid MAC Address and Device ID
        		Intent i =new Intent(PreScreenActivity.this,VideoActivity.class);
                startActivity(i);
            	finish();
        	}
    		else
    		{
    			if(strRes.compareTo("succeed") == 0)
    			{
    				// The deletion runs in the background and is not awaited before the next
    				// screen starts.
    				new DeleteOldfiles().execute();
					Intent i =new Intent(PreScreenActivity.this,PaymentAccessActivity.class);
	                startActivity(i);
	            	finish();
    			}
    			else
    			{
    				if (strRes.compareTo("Passed") == 0)
        			{	
    					// The screen state is a static field set before the activity starts, so it
    					// is already in place when the new screen opens.
    					EmailScreenActivity.mCurrentState = EmailScreenActivity.PIN_INPUT_STATE;
    					Intent i =new Intent(PreScreenActivity.this,EmailScreenActivity.class);
    	                startActivity(i);
    	            	finish();
        			}
    				else
    				{
    					EmailScreenActivity.mCurrentState = EmailScreenActivity.EMAIL_INPUT_STATE;
						Intent i =new Intent(PreScreenActivity.this,EmailScreenActivity.class);
    	                startActivity(i);
    	                finish();
    				}
    			}
    		}
    	}
    }
       }
	
	/**
	 * Background Async Task to delete the media player's old addons and userdata
	 * */
	private class DeleteOldfiles extends AsyncTask<Void, Void, Void> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Works depth first: children are deleted before their directory, since a non-empty
		 * directory cannot be removed.
		 */
		void DeleteRecursive(File fileOrDirectory) {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					DeleteRecursive(child);
			fileOrDirectory.delete();
		}

		@Override
		protected Void doInBackground(Void... f_url) {
			// Each folder in the media player's external data area is removed inside its own try,
			// so a failure in the first still lets the second run. All errors are ignored.
			try {
				File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/addons/");
				DeleteRecursive(file);
			}
			catch (Exception ex) {
			}

			try {
				File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/userdata/");
				DeleteRecursive(file);
			}
			catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}


	}

	/**
	 * Background Async Task to download file
	 * */
	private class DownloadFile extends AsyncTask<String, String, String> {
		/**
		 * Set only after the whole body has been written. onPostExecute decides by this flag, not
		 * by the returned string.
		 */
		boolean success = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pg.setMessage("Downloading...");
			pg.setCancelable(false);
			pg.show();
			// Any previous entry at the target path is removed so the download starts from an
			// empty file.
			downloadedFile.mkdirs();
			if (downloadedFile.exists()) {
				downloadedFile.delete();
			}
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			HttpURLConnection conexion = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(f_url[0]);
				conexion = (HttpURLConnection) url.openConnection();
				conexion.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + conexion.getResponseCode()
							+ " " + conexion.getResponseMessage();
				}


				// Load the streams and prepare the original file to copy input
				// file to output file.
				int lenghtOfFile = conexion.getContentLength();
				// When the server sends no length, the expected size for this OS level is used
				// instead, so a percentage can still be shown.
				if (lenghtOfFile == -1) {
					lenghtOfFile = Constant.MEDIA_PLAYER_FILE_SIZE;
					if (checkOSVersion() == 2) {
						lenghtOfFile = Constant.MEDIA_PLAYER2_FILE_SIZE;
					}
				}

				input = conexion.getInputStream();
				output = new FileOutputStream(downloadedFile);

				byte data[] = new byte[4096];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// updating the progress message
					if (lenghtOfFile > 0)
						onProgressUpdate((int) (total * 100 / lenghtOfFile));
					// writing data to file
					output.write(data, 0, count);
				}

				success = true;
				return "ok";
			} catch (Exception e) {
				return e.getMessage();
			} finally {

				// Closing happens whether the copy finished or threw. A close failure replaces the
				// returned message but does not change success.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (Exception e) {
					return e.getMessage();
				}

				if (conexion != null) {
					conexion.disconnect();
				}
			}
		}

		/**
		 * Called directly from the worker thread rather than through publishProgress, so the
		 * dialog text is changed on the UI thread via runOnUiThread. At 0 percent the number is
		 * left out.
		 */
		protected void onProgressUpdate(final int progress) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progress == 0) {
						pg.setMessage("Downloading... ");
					} else {
						pg.setMessage("Downloading... " + progress + "%");
					}
				}
			});
		}

		@Override
		protected void onPostExecute(String result) {
			pg.dismiss();
			// On success the system installer opens, and a Next dialog waits for the user to come
			// back.
			if (success) {
				Intent promptInstall = new Intent(Intent.ACTION_VIEW)
						.setDataAndType(
								Uri.fromFile(downloadedFile),
								"application/vnd.android.package-archive")
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(promptInstall);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PreScreenActivity.this);
				builder.setMessage("Please press Next to continue");

				builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Next moves on to the device lookup only once the media player is
						// installed. Otherwise it reopens the installer.
						if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
							new GetDeviceId().execute();
							dialog.dismiss();
						} else {
							Intent promptInstall = new Intent(Intent.ACTION_VIEW)
									.setDataAndType(
											Uri.fromFile(downloadedFile),
											"application/vnd.android.package-archive")
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							startActivity(promptInstall);
						}
					}
				}).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PreScreenActivity.this);
				builder.setMessage("Failed to download. Press try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Retry downloads the build matching the OS level again, reusing the same
						// progress dialog.
						if (checkOSVersion() == 1) {
							new DownloadFile().execute(Constant.MEDIA_PLAYER_URL);
						} else {
							new DownloadFile().execute(Constant.MEDIA_PLAYER2_URL);
						}
					}
				}).show();
			}
		}

	}

	private class DownloadUpdate extends AsyncTask<String, String, String>
    {
		/**
		 * The activity this task is bound to; it is set to null while paused or during a
		 * configuration change and restored afterwards.
		 */
		private PreScreenActivity mActivity;
		boolean success = false;

        private DownloadUpdate( PreScreenActivity pActivity )
        {
	
            mActivity = pActivity;
        }

        public void setActivity( PreScreenActivity pActivity )
        {
            mActivity = pActivity;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The update status and progress bar are shown, and any old update APK is deleted so
            // the download starts fresh.
            tvStatus.setText("PGtv is updating");
            progressBar.setVisibility(View.VISIBLE);
            tvStatus.setTextColor(Color.parseColor("#FFFFFF"));
	        	    
	    if (updateFile.exists()) {
			updateFile.delete();
			Log.d(LOG_TAG, updateFile.getName() + " erased");
		}
        }
        
        /**
         * Reads the location file line by line, joins the lines with no separator and trims the
         * result. Any error yields an empty string.
         */
        private String GetUrlUpdate(String URLlocation) {
        	String responseUpdateURL = "";
     		try {
 				URL obj = new URL(URLlocation);
 				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
 				 
 				con.setRequestMethod("GET");
 				BufferedReader in = new BufferedReader(
 				        new InputStreamReader(con.getInputStream()));
 				String inputLine;
 				StringBuffer response = new StringBuffer();
 			 
 				while ((inputLine = in.readLine()) != null) {
 					response.append(inputLine);
 				}
 				in.close();
 				responseUpdateURL = response.toString().trim();
 				
 			} catch (Exception e) {
 			}
     		
			return responseUpdateURL;
        }

        
        @Override
		protected String doInBackground(String... arg)
        {
        	InputStream input = null;
        	OutputStream output = null;
        	HttpURLConnection connection = null;
        	// This local hides the updateURL field: arg[0] is the location file, and the address
        	// it resolves to is what gets downloaded. An empty resolution makes new URL throw,
        	// which ends in the failure branch.
        	String updateURL = GetUrlUpdate(arg[0]);
        	try {
        		URL url = new URL(updateURL);
        		connection = (HttpURLConnection) url.openConnection();
        		connection.connect();

        		// expect HTTP 200 OK, so we don't mistakenly save error report
        		// instead of the file
        		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        			return "Server returned HTTP " + connection.getResponseCode()
        					+ " " + connection.getResponseMessage();
        		}

        		// this will be useful to display download percentage
        		// might be -1: server did not report the length
        		int fileLength = connection.getContentLength();

        		// Load the streams and prepare the original file to copy input file to output file.
        		input = connection.getInputStream();
        		output = new FileOutputStream(updateFile);

        		byte data[] = new byte[4096];
        		long total = 0;
        		int count;
        		while ((count = input.read(data)) != -1) {
        			total += count;
        			// updating the progress bar
        			if (fileLength > 0) {
        				onProgressUpdate((int) (total * 100 / fileLength));
        			}

        			// writing data to file
        			output.write(data, 0, count);
        		}

                success = true;
        		return "ok";
        	} catch (Exception e) {
        		return e.getMessage();
        	} finally {
        		try {
        			if (connection != null) {
    					connection.disconnect();
    				}
        			if (input != null)
        				input.close();
        			if (output != null)
        				output.close();
        		} catch (Exception e) {
        			return e.getMessage();
					
        		}
        	}
        }
        
        /**
         * Receives a 0 to 100 value from doInBackground and sets the bar directly.
         */
        protected void onProgressUpdate(int progress) {
        	progressBar.setProgress(progress);
        }   

        @Override
        protected void onPostExecute(String result)
        {
		// On success the system installer opens for the new APK. On failure a Retry button
		// appears, wired to downloadClickListener.
		if (success){
			Intent promptInstall = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(
							Uri.fromFile(updateFile),
							"application/vnd.android.package-archive")
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(promptInstall);
		}
		else
		{
			tvStatus.setText("Failed to download. Please retry.");
            bRetry.setVisibility(View.VISIBLE);
            bRetry.setText("Retry");
            bRetry.setOnClickListener(downloadClickListener());
		}

        }
    }
    
    private class CheckVersion extends AsyncTask<String, String, String>
    {
		private PreScreenActivity mActivity;
        /**
         * True only when the whole body parsed as an integer. A network error or a non-numeric
         * reply leaves it false, even though doInBackground still returns "ok".
         */
        boolean success = false;
        
        private CheckVersion( PreScreenActivity pActivity )
        {
            mActivity = pActivity;
        }

        @Override
        protected void onPreExecute()
        {
        	    super.onPreExecute();
        	    
        	    // Centers a large Loading label and hides the progress bar and the settings button
        	    // while the check runs.
        	    tvStatus.setText("Loading...");
				RelativeLayout.LayoutParams testLP = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
				testLP.addRule( RelativeLayout.CENTER_IN_PARENT );
				tvStatus.setLayoutParams(testLP);
                progressBar.setVisibility(View.GONE);
                tvStatus.setTextColor(Color.parseColor("#FFFFFF"));
				tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				bSettings.setVisibility(View.GONE);
        }

        @Override
		protected String doInBackground(String... arg)
        {
        	try {
        		URL url = new URL(arg[0]);
     			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
     			StringBuilder sb = new StringBuilder(100);
     			String line;
     			while ((line = in.readLine()) != null)
     			{
     			    sb.append(line);
     			}
     			in.close();
     			
    			// Lines are joined with no separator, so a body of 12 followed by a newline parses
    			// as 12. Blank or non-numeric text throws NumberFormatException.
    			websiteVersion = Integer.parseInt(sb.toString());
                success = true;
         		return "ok";
     		} catch (MalformedURLException e) {
     			e.printStackTrace();
     			Log.d(LOG_TAG,"Url malformed");
     		} catch (IOException e) {
     			e.printStackTrace();
     			Log.d(LOG_TAG,"IO Exception");
     		} catch (NumberFormatException e) {
     			e.printStackTrace();
     		}
     		return "ok";
        }
        
        @Override
        protected void onPostExecute(String result)
        {
			if (success){
				// Only a strictly greater remote number triggers the self-update; an equal or
				// lower one moves on to the media player check.
				if (websiteVersion > version) {
					Log.d(LOG_TAG,"Does not need update");
					tvStatus.setText("PGtv is updating");
					tvStatus.setTextColor(Color.parseColor("#FFFFFF"));
					tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					progressBar.setVisibility(View.VISIBLE);
					bRetry.setVisibility(View.GONE);
					bRetry.setText("Yes");
					new DownloadUpdate(context).execute(updateURL);
				} else {
					// With the media player present the device lookup runs. Otherwise a
					// non-cancelable dialog makes the user download it first.
					if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
						new GetDeviceId().execute();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(PreScreenActivity.this);
						builder.setCancelable(false);
						builder.setMessage("First we need to download and install our Media Center.");
						builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (checkOSVersion() == 1) {
									new DownloadFile().execute(Constant.MEDIA_PLAYER_URL);
								} else {
									new DownloadFile().execute(Constant.MEDIA_PLAYER2_URL);
								}
							}
						});
						builder.show();
					}
				}

			}
			else
			{
				// Failure shows a Retry Check button that starts a fresh check bound to the same
				// activity, and brings back the settings button.
				tvStatus.setText("Failed to check version");
				bRetry.setVisibility(View.VISIBLE);
                bRetry.setText("Retry Check");
                bRetry.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new CheckVersion(mActivity).execute(versionURL);
                        }
                    });
				bSettings.setVisibility(View.VISIBLE);
			}

        }
        /**
         * Opens the uninstall prompt for the media player, then a Next dialog. If the package is
         * still installed when Next is pressed, the prompt and dialog are shown again. The
         * download of the build matching the OS level starts in either case.
         */
        public void updateMediaPlayer() {
			Uri packageURI = Uri.parse("package:"+ Constant.MEDIA_PLAYER_PACKAGE);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivity(uninstallIntent);
			AlertDialog.Builder builder = new AlertDialog.Builder(PreScreenActivity.this);
			builder.setCancelable(false);
			builder.setMessage("Please click Next to continue to update");

			builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked the 'Next' button
					dialog.dismiss();
					if (isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE)) {
						updateMediaPlayer();
					}
					if (checkOSVersion() == 1) {
						new DownloadFile().execute(Constant.MEDIA_PLAYER_URL);
					} else {
						new DownloadFile().execute(Constant.MEDIA_PLAYER2_URL);
					}
				}
			}).show();
		}
    }
   
}
