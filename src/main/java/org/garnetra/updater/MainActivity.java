/*
 * Shows a grid of builds that can be downloaded. On launch it fetches four line-per-build text
 * files (titles, versions, sizes and download locations) from a server, choosing the files with a
 * "2" suffix on Lollipop and later. Remote versions are compared with a locally saved copy to
 * badge entries that have newer versions, and that copy is then rewritten. Tapping an entry checks
 * the build ID and version stored in SharedPreferences and offers to install or launch. Installing
 * runs a chain of tasks: download the zip, wipe the player's addons and userdata, extract into the
 * player's data folder, record the ID and version, clear caches and add extra addon content.
 */
package org.garnetra.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.garnetra.updater.utils.Constant;
import org.garnetra.updater.utils.Log;
import org.garnetra.updater.utils.SQLiteHelper;
import org.garnetra.updater.utils.Util;
import org.garnetra.updater.utils.WaitDialog;

public class MainActivity extends FragmentActivity {

	/**
	 * Holds "ID", the 1-based grid position of the last build extracted ("0" when none), and
	 * "Version", that build's remote version string at install time.
	 */
	private SharedPreferences pre;

    @Bind(R.id.container_linearlayout)
    LinearLayout mLayoutContainer;
    
    @Bind(R.id.gridView)
    GridView mGridView;

    /**
     * Set to this activity in onCreate.
     */
    MainActivity mActivity;
    
    /**
     * The media player's data directory, assigned in initUI; every extraction target lies under
     * its files folder.
     */
    private File XBMCPath;
    /**
     * Replaced whenever the location list or the update statuses reload; dialog handlers call
     * notifyDataSetChanged on it to redraw the highlight.
     */
    private static BuildListAdapter adapter;	// Adapter for grid view 

    /**
     * One version per line, in the same order as the server's version list; generateLocalUpdate
     * writes it and CheckAllBuilds reads it back to find entries whose remote version has grown.
     */
    public static File localUpdateFilePath = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/update.txt");
    
    /**
     * Index i in each of these parallel lists describes build i+1. Each list is filled by its own
     * task, so their lengths can differ while loading.
     */
    private ArrayList<String> mLocationList = new ArrayList<String>();		// Update file location list
    private ArrayList<String> mTitleList = new ArrayList<String>();		// Title list for build list
    private ArrayList<String> mDescriptionList = new ArrayList<String>();												// Description list for build list
    private ArrayList<String> mSizeList = new ArrayList<String>();                      // File size list for build list
    
    /**
     * Empty server lines are stored as "0" so every entry parses as an integer.
     */
    private List<String> mListUpdateInfo = new ArrayList<String>();			// Remote Update Info 
    /**
     * Padded with "0" when the local file has fewer lines than there are remote versions.
     */
    private List<String> mListLocalUpdateInfo = new ArrayList<String>();				// Locally stored update info
    /**
     * One flag per remote version; true makes getView show the "new" badge for that cell.
     */
    private List<Boolean> mListUpdateStatus = new ArrayList<Boolean>();																	// Show New or OK	
    
    public WaitDialog spinner;
    /**
     * The 1-based position of the tapped cell, e.g. the third cell gives 3; 0 means nothing is
     * selected. getView highlights the cell whose position+1 matches.
     */
    private static int mSelectedBuildId = 0;
    
    public ProgressDialog pg;
    public static String buildPref = "BuildPref";
	
    /**
     * Grid images are cached in memory only, not on disk.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(false).cacheInMemory(true)
            .build();
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The download target for every build. DownloadUpdate writes it, update and ExtractFiles read
     * it, and deleteUpdate removes it after a successful extraction.
     */
    private File DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);	
	private String UpdateFileName = "update.zip";
	private File updateFile = new File(DownloadFolder, UpdateFileName);
	
	/**
	 * Reset and reloaded from the preferences by CheckVersion before the comparison in its
	 * onPostExecute.
	 */
	private String localID = "";
    private String localVersion = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // getView sizes each cell from these screen dimensions.
        Constant.mWidth = metrics.widthPixels; 
        Constant.mHeight = metrics.heightPixels;
        pg = new ProgressDialog(this);
        spinner = new WaitDialog(this);
        pre = getSharedPreferences(buildPref, Context.MODE_PRIVATE);
        // Views are looked up directly here, so both fields are set before initUI uses them.
        mLayoutContainer = (LinearLayout) findViewById(R.id.container_linearlayout);
        mGridView = (GridView) findViewById(R.id.gridView);
        
        // Must run before getView calls displayImage on this loader.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        imageLoader.clearMemoryCache();
        
        mActivity = this;
        
	    // On a new activity all four lists start empty, so all four fetches start here. Each task
	    // fills its own list and refreshes the grid, the spinner or the statuses when it finishes.
	    if (mTitleList.size() == 0) 		// Load Build titles from the server
	    {		
			new GetTitle().execute();
	    }
	    
	    if (mListUpdateInfo.size() == 0)    // Load Build versions from the server
	    {
	    	new GetUpdateInfo().execute();
	    }
	    
	    if (mSizeList.size() == 0)          // Load Build file sizes from the server
        {
	    	new GetFileSize().execute();
        }

	    if (mLocationList.size() == 0)		// Load Build URL from the server
	    {
	    	// The spinner stays up until GetLocation or GetFileSize dismisses it.
	    	spinner.show();
	    	new GetLocation().execute();
	    }
	    
	    // This normally runs before any fetch has finished, so the grid usually gets its adapter
	    // later, from GetLocation or CheckAllBuilds.
	    initUI();
    }

    /**
     * Returns 2 on Lollipop or later and 1 otherwise. The result picks the "2"-suffixed server
     * files, adds 10 to image numbers, and chooses between the bundled zip and the database insert
     * after extraction.
     */
    public int checkOSVersion() {
        int sdkVersion = Build.VERSION.SDK_INT; 
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return 2;
        }
        else {
            return 1;
        }
    }
   
    public void initUI()
    {
	    XBMCPath = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE);
	    	    
		// The adapter is attached only if locations are already loaded; otherwise GetLocation
		// attaches a fresh one.
		adapter = new BuildListAdapter(this, mLocationList);
		if (mLocationList.size()>0)
		{
			mGridView.setAdapter(adapter);
		}


    	// The saved ID becomes the initial selection, so the installed build starts highlighted.
    	// ExtractFiles only ever stores String.valueOf of an int here, and the default "0" means
    	// no highlight.
    	localVersion = pre.getString("Version", "0");
    	localID = pre.getString("ID", "0");
    	mSelectedBuildId = Integer.parseInt(localID);
		mGridView.setOnItemClickListener( new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) 
			{
				// Positions are 0-based and build IDs are 1-based.
				mSelectedBuildId = position + 1;

				// Without the player there is nothing to install into, so the user is told, and
				// dismissing or pressing OK clears the selection and redraws.
				if (!isPackageInstalled(Constant.MEDIA_PLAYER_PACKAGE))
				{
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
					mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							mSelectedBuildId = 0;
							adapter.notifyDataSetChanged();
						}
					})
					.setMessage("Please download and install our Media Player first.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mSelectedBuildId = 0;
							adapter.notifyDataSetChanged();
						}
					})
					.show();
					
				}
				else 
				{
					// An empty location line has no download URL. Returning here also skips the
					// redraw below.
					if (mLocationList.get(position).isEmpty()) return;
	    			new CheckVersion().execute();
				}
				    					
				// Redraws every cell so the new selection gets the highlighted background.
				adapter.notifyDataSetChanged();
			}
		});
    }
    
    /**
     * Returns true when a package lookup succeeds and false only when it throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename) 
    {
	    boolean installed = true;
	    try {
	        getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}    
      
    /**
     * Saves the current remote versions, one per line, as the new local copy. The next
     * CheckAllBuilds compares against these values, so badges shown now are cleared on a later
     * launch. The folder is created first and any old file deleted; an IOException is only
     * printed.
     */
    public void generateLocalUpdate()
    {
    	try 
    	{    		
    		File l_file = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/");
        	if (!l_file.exists())
        		l_file.mkdirs();
            
            if (localUpdateFilePath.exists())
            	localUpdateFilePath.delete();
            FileWriter writer = new FileWriter(localUpdateFilePath);

            String sBody = "";
            for (int i = 0; i < mListUpdateInfo.size(); i++)
            	sBody = sBody + mListUpdateInfo.get(i) + "\n";

        	// Write information to file
        	writer.append(sBody);
            writer.flush();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Called after DeleteOldfiles. Nothing happens unless the downloaded zip exists. The player is
     * told to exit before ExtractFiles overwrites its files.
     */
    private void update() 
    {
    	if (updateFile.exists()) 
        {
        	if (!XBMCPath.exists()) 
        		XBMCPath.mkdir();
        	
        	Util.exitMediaPlayer(this);
        	new ExtractFiles().execute();
        }
	}
    
    private void deleteUpdate() {
        updateFile.delete();
    }

    /**
     * Resolves an entry name against baseDir and rejects it unless its canonical path is the base
     * itself or lies below it. For base /a/b, "../x" resolves to /a/x and throws, and the appended
     * separator stops /a/bc from passing the prefix test.
     */
    private File resolveZipEntry(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir);
        File dest = new File(base, entryName);
        String basePath = base.getCanonicalPath();
        String destPath = dest.getCanonicalPath();
        if (!destPath.equals(basePath) && !destPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return dest;
    }
        
    /**
     * Shows one cell per location entry. Titles, descriptions and badges come from the other lists
     * at the same position and stay blank or unchanged when those lists are shorter.
     */
    public class BuildListAdapter extends BaseAdapter {

		public ArrayList<String> mList;
		private Activity activity;

		public BuildListAdapter(Activity activity, ArrayList<String> list) {
			mList = list;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Treats a null list as empty.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a cell's child views in its tag, so recycled cells skip findViewById.
		 */
		public class ContentViewHolder {
            public RelativeLayout mLayout;
            public LinearLayout mBgLayout;
            public ImageView mImg, mImgNew;
            public TextView mTxtTitle;
            public TextView mTxtDescription;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ContentViewHolder holder;
			// Inflates only when no recycled view is supplied.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				v = vi.inflate(R.layout.gridview_element, null);
				
                // configure view holder
                holder = new ContentViewHolder();
                holder.mLayout = (RelativeLayout) v.findViewById(R.id.linearLayout);
                holder.mBgLayout = (LinearLayout) v.findViewById(R.id.bg_linearlayout);
                holder.mImg = (ImageView) v.findViewById(R.id.imageview);
                holder.mTxtTitle = (TextView) v.findViewById(R.id.title_textview);
                holder.mTxtDescription = (TextView)v.findViewById(R.id.description_textview);
                holder.mImgNew = (ImageView) v.findViewById(R.id.imageview_new);
                
                v.setTag(holder);
			} else {
				holder = (ContentViewHolder) v.getTag();
			}

			// Two rows fill 90% of the screen height minus a 40 dp margin. For example, a height
			// of 1920 gives 1920 − 192 = 1728; with an 80 px margin that is 1648, and halving
			// gives 824 px per cell.
			float fHeight = Constant.mHeight - Constant.mHeight/10;
			fHeight -= Util.convertDpToPixels(40, MainActivity.this);
			
			fHeight /= 2;
			holder.mLayout.getLayoutParams().height = (int)fHeight;
            holder.mLayout.requestLayout();
			// The image number is position+1, plus 10 on Lollipop and later, so the third cell
			// loads image3 or image13.
			int id = position + 1;
            if (checkOSVersion() == 2){
                id += 10;
            }
            imageLoader.displayImage("https://updates.example/app/master/image" + id + ".png", holder.mImg, options);

			// Only the selected build gets the tinted background; every other cell is reset to
			// transparent because views are recycled.
			if (mSelectedBuildId == position+1)
			{
				holder.mBgLayout.setBackgroundColor(Color.parseColor("#aa94eaed"));
			} else
				holder.mBgLayout.setBackgroundColor(Color.TRANSPARENT);
			
			if (position < mTitleList.size())
				holder.mTxtTitle.setText(mTitleList.get(position));
			else
				holder.mTxtTitle.setText("");
			
			if (position < mDescriptionList.size())
				holder.mTxtDescription.setText(mDescriptionList.get(position));
			else
				holder.mTxtDescription.setText("");
			
			// Until CheckAllBuilds fills the statuses, the badge visibility is left as the layout
			// or the previous use of the view set it.
			if (mListUpdateStatus.size() > position)
			{
				if (mListUpdateStatus.get(position))
				{
					holder.mImgNew.setVisibility(View.VISIBLE);
				} else 
				{	
					holder.mImgNew.setVisibility(View.INVISIBLE);
				}
			}
			
			return v;
		}
	}

    /**
     * Removes the player's addon packages folder and its thumbnails folder in the background. It
     * runs before each launch and after each successful extraction.
     */
    private class DeleteCachedFiles extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Deletes children first because File.delete only removes empty directories.
         */
        void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }

        @Override
        protected Void doInBackground(Void... v) {

            // Each folder has its own try block, so a failure on the first folder still lets the
            // second be tried.
            try
            {
                DeleteRecursive(new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/addons/packages"));
            }
            catch (Exception e)
            {
            }

            try
            {
                DeleteRecursive(new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/userdata/thumbnails"));
            }
            catch (Exception e)
            {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (pg != null && pg.isShowing()) {
            }
        }
    }

    /**
     * Wipes the player's addons and userdata folders before a fresh build is extracted. It reuses
     * the progress dialog left open by DownloadUpdate, and when it finishes it starts update.
     */
    private class DeleteOldfiles extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute()
        {
            pg.setMessage("Please wait...");
            pg.setCancelable(false);
            pg.show();
            super.onPreExecute();
        }

        void DeleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }

        @Override
        protected Void doInBackground(Void... v) {

            try
            {
                DeleteRecursive(new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/addons/"));
            }
            catch (Exception e)
            {
            }

            try
            {
                DeleteRecursive(new File(Environment.getExternalStorageDirectory()+"/Android/data/"+Constant.MEDIA_PLAYER_PACKAGE+"/files/.kodi/userdata/"));
            }
            catch (Exception e)
            {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (pg != null && pg.isShowing()) {
            }
            update();
        }
    }

    /**
     * Copies a raw resource, looked up by name, to additional.zip at the storage root, extracts it
     * into the addons folder and deletes the copy. ExtractFiles starts this only below Lollipop.
     */
    private class AdditionalExtractFiles extends AsyncTask<String, String, String> {
        boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                String workingDir = XBMCPath.getAbsolutePath() + "/files/.kodi/addons/";

                // getIdentifier returns 0 when no resource has that name.
                InputStream ins = getResources().openRawResource(getResources().getIdentifier("kodipro", "raw", getPackageName()));
                File zipFile = new File(Environment.getExternalStorageDirectory().toString() + "/additional.zip");
                // If the copy fails, the task returns early with success still false.
                try {
                    FileOutputStream fout = new FileOutputStream(zipFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while((len = ins.read(buf))>0)
                    {
                        fout.write(buf,0,len);
                    }
                    fout.close();
                    ins.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return "ok";
                }


                ZipFile zip = new ZipFile(zipFile);
                ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
                byte[] buffer = new byte[4096];
                int count;
                ZipEntry entry;
                int i = 0;
                // Entries are streamed in order, and each name passes resolveZipEntry before
                // anything is written.
                while ((entry = zin.getNextEntry()) != null) {
                    String currentEntry = entry.getName();
                    File destFile = resolveZipEntry(workingDir, currentEntry);

                    // A directory entry creates itself and a file entry creates its parent, so
                    // files extract even when the zip has no separate directory entries.
                    File destinationParent = entry.isDirectory() ? destFile : destFile.getParentFile();

                    // create the parent directory structure if needed
                    if(!destinationParent.isDirectory() && !destinationParent.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + destinationParent.getAbsolutePath());
                    }
                    if (entry.isDirectory()) {
                        i++;
                    } else {
                        FileOutputStream fos = new FileOutputStream(destFile); // extract files with some path
                        // On a ZipInputStream, read returns -1 at the end of the current entry, so
                        // each file receives only its own bytes.
                        while ((count = zin.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        fos.close();
                        i++;
                    }
                }

                zin.close();
                zip.close();
                zipFile.delete();

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the shared dialog; ExtractFiles has already dismissed it by the time this
            // task runs.
            pg.dismiss();
            if (success){
            }
        }
    }

    /**
     * Extracts the downloaded zip into the player's files folder with a percentage in the shared
     * dialog. On success it records the installed build and starts the follow-up steps; on failure
     * it asks the user to close the player and retry.
     */
    private class ExtractFiles extends AsyncTask<String, String, String> {
        boolean success = false;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Extracting...0%");
            pg.setCancelable(false);
            pg.show();
        }
        
        @Override
        protected String doInBackground(String... arg) {
			try {
				ZipInputStream zin = new ZipInputStream(new FileInputStream(updateFile));
				String workingDir = XBMCPath.getAbsolutePath()+"/files/.kodi/";
				ZipFile zip = new ZipFile(updateFile);
				
				byte[] buffer = new byte[4096];
				int count;
				ZipEntry entry;
				// Counts directory and file entries alike, so the percentage reaches 100 at the
				// last entry.
				int i = 0;
				while ((entry = zin.getNextEntry()) != null) 
				{
					String currentEntry = entry.getName();
					File destFile = resolveZipEntry(workingDir, currentEntry);
					
					File destinationParent = entry.isDirectory()?destFile:destFile.getParentFile();

					// create the parent directory structure if needed
					if(!destinationParent.isDirectory() && !destinationParent.mkdirs()) {
					        throw new FileNotFoundException("Failed to ensure directory: " + destinationParent.getAbsolutePath());
					}
					if (entry.isDirectory())
					{
						i++;
					} else 
					{
						FileOutputStream fos = new FileOutputStream(destFile); // extract files with some path
						while ((count = zin.read(buffer)) != -1) 
						{
							fos.write(buffer, 0, count);
						}
						fos.close();
						i++;
						// zip.size() is the total entry count, and integer division truncates:
						// after 50 of 250 entries this gives 20. This is the class's own int
						// overload, called directly from the background thread, which is why it
						// posts to the UI thread.
						onProgressUpdate(i * 100 / zip.size());
					}
				}

				zin.close();
				zip.close();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            pg.dismiss();
            
			if (success){
				// The zip is removed only after a full extraction; on failure it stays in
				// Downloads.
				deleteUpdate();
				pre.edit().putString("ID", String.valueOf(mSelectedBuildId)).commit();
				
				// Stores "0" when the version list has no entry for this ID, e.g. ID 3 with only 2
				// versions loaded; otherwise it stores that build's remote version for
				// CheckVersion to compare later.
				if (mListUpdateInfo.size() < mSelectedBuildId)
				{
					pre.edit().putString("Version", String.valueOf(0)).commit();
				} else {
					pre.edit().putString("Version", String.valueOf(mListUpdateInfo.get(mSelectedBuildId - 1))).commit();
				}
				
				// Runs in the background and is not awaited before the dialog below.
				new DeleteCachedFiles().execute();
				// Below Lollipop the bundled addon zip is extracted; otherwise a row is inserted
				// through SQLiteHelper.
				if (checkOSVersion() == 1){
                    new AdditionalExtractFiles().execute();
                }else{
                    processAdditionDB();
                }
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
				// Indexes titles by ID-1, the same position the build was tapped at.
				mBuilder.setMessage(mTitleList.get(mSelectedBuildId-1) + " Build successfully installed. Would you like to launch it now?");
				mBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK
						dialog.dismiss();

				    	// Request code 1 distinguishes this launch from the launches in
				    	// CheckVersion, which use 0.
				    	Intent i = getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE); 
				    	startActivityForResult(i, 1);
					}
				});
				mBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked cancel
						dialog.dismiss();
					}
				}).show();
			}
			else 
			{
	            AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);			
				mBuilder.setTitle("Failed to extract");
				mBuilder.setMessage("Please ensure Media Player is closed down and not running in the background before trying again. \nIf the problem persists restart your device and try again.");
				mBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK
						dialog.dismiss();
					}
				}).show();
			}
        }

        /**
         * Receives the whole-number percentage from doInBackground and updates the dialog text on
         * the UI thread.
         */
        protected void onProgressUpdate(final int i) {
            runOnUiThread(new Runnable() {
                public void run() {
                	pg.setMessage("Extracting... "+i+"%");
                }
            });
        }
    }
    
    /**
     * Inserts one row into the "installed" table of the database opened by SQLiteHelper, marking a
     * fixed addon ID as enabled with a fixed install date. The helper is closed afterwards.
     */
    public void processAdditionDB()
    {
        SQLiteHelper mDbHelper = new SQLiteHelper(this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("addonID", "service.pytoon");
        values.put("enabled", "1");
        values.put("installDate", "2017-04-10 16:32:26");

        db.insert(
                "installed",
                null,
                values);
        mDbHelper.close();
    }

    /**
     * Downloads the selected build's zip into the Downloads folder with a percentage in the shared
     * dialog. Only the success flag decides what follows: on success it chains to DeleteOldfiles,
     * which keeps the dialog open, and on failure it dismisses the dialog and shows a toast.
     */
    private class DownloadUpdate extends AsyncTask<String, String, String> {
        boolean success = false;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg.setMessage("Downloading Build... ");
            pg.setCancelable(false);
            pg.show();
        }
        
        @Override
        protected String doInBackground(String... arg) {
			 InputStream input = null;
			    OutputStream output = null;
			    HttpURLConnection connection = null;
                // The URL is the location line at ID-1.
                String updateURL = mLocationList.get(mSelectedBuildId - 1);
                if (!updateURL.contains("http://") && !updateURL.contains("https://"))
                    updateURL = "https://" + updateURL;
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

                    // When the server sends no length, the size list value is used; it is parsed
                    // as a double and truncated, so "52428800.0" becomes 52428800.
                    if (fileLength == -1 && mSizeList.size() > mSelectedBuildId -1 ) {
                        String sFileLength = mSizeList.get(mSelectedBuildId - 1);
                        fileLength = (int) Double.parseDouble(sFileLength);
                    }
			        // download the file
			        input = connection.getInputStream();
			        output = new FileOutputStream(updateFile);

			        byte data[] = new byte[4096];
			        long total = 0;
			        int count;
			        while ((count = input.read(data)) != -1) {
			            total += count;
			            // publishing the progress....
			            if (fileLength > 0) // only if total length is known
			            {
			            	// total is a long, so total*100 does not overflow an int on large
			            	// files: 26214400 of 52428800 gives 50.
			            	onProgressUpdate((int)(total * 100 / fileLength));
			            } else {
			            	// With no known length, only the plain "Downloading Build..." text is
			            	// shown.
			            	onProgressUpdate(0);
			                Log.d("download status", "Downloading without knowing file size");
			            }
			            output.write(data, 0, count);
			        }
			        success = true;
			    } catch (Exception e) {
			        return e.getMessage();
			    } finally {
			        // Runs after the return in either path, so the connection and both streams are
			        // released even when a non-200 response ends the task early.
			        try {
			            if (connection != null)
			                connection.disconnect();
			            if (input != null)
			                input.close();
			            if (output != null)
			                output.close();
			        } catch (Exception ignored) {
			        }
			    }
			    return "ok";
            
        }
        
        /**
         * A value of 0 shows the text without a percentage. That covers both the start of a
         * download and an unknown length.
         */
        protected void onProgressUpdate(final int i) {
            runOnUiThread(new Runnable() {
                public void run() {
                	if (i == 0)
                		pg.setMessage("Downloading Build... ");
                	else
                		pg.setMessage("Downloading Build... "+i+"%");
                }
            });
        }
        

        
        @Override
        protected void onPostExecute(String result) {
			if (success){
				new DeleteOldfiles().execute();
			}
			else {
                pg.dismiss();
				Util.Toast(MainActivity.this, "Download failed");
			}
        }
    }


    /**
     * Appends one title per server line. Below Lollipop it reads the first file; on Lollipop and
     * later it closes that stream and reads the "2" file instead.
     */
    private class GetTitle extends AsyncTask<String, String, String> 
    {    
        boolean success = false;
        boolean isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... arg) 
        {
                try {
                	
					BufferedReader in = new BufferedReader(new 
							InputStreamReader(new URL("https://updates.example/app/master/version.txt").openStream()));
                    // The first stream is opened on every OS version, so a failure to reach it
                    // aborts the task even on Lollipop and later.
                    if (checkOSVersion() == 2){
                        in.close();
                        in = new BufferedReader(new
                                InputStreamReader(new URL("https://updates.example/app/master/version2.txt").openStream()));
                    }
	                String inputLine = null;
					while ((inputLine = in.readLine()) != null)
					{
						mTitleList.add(inputLine);
					}
					in.close();
					success = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("HomeFragment", "Url malformed");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("HomeFragment", "IO Exception");
					isNotFindLocalFile = true;
				}

            return "ok";
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
            if (success){
    	    	// The adapter exists here because initUI creates it in onCreate, before any
    	    	// onPostExecute can run on the main thread.
    	    	adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads one remote version per line, clearing any earlier list first, and then starts
     * CheckAllBuilds. The badge comparison therefore only runs once versions are present.
     */
    private class GetUpdateInfo extends AsyncTask<String, String, String> 
    {    
        boolean success = false;
        boolean isNotFindLocalFile = false;
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            if (mListUpdateInfo.size()>0) mListUpdateInfo.clear();
        }
        
        @Override
        protected String doInBackground(String... arg) 
        {		    
                try {
					BufferedReader in = new BufferedReader(new 
							InputStreamReader(new URL("https://updates.example/app/master/update.txt").openStream()));
                    if (checkOSVersion() == 2){
                        in.close();
                        in = new BufferedReader(new
                                InputStreamReader(new URL("https://updates.example/app/master/update2.txt").openStream()));

                    }
	                String inputLine = null;
					while ((inputLine = in.readLine()) != null)
					{
						if (inputLine.isEmpty()) 
							mListUpdateInfo.add("0");
						else
							mListUpdateInfo.add(inputLine);
					}
					in.close();
					success = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					isNotFindLocalFile = true;
				}
	    	return "ok";
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
            if (success){
	    		new CheckAllBuilds().execute();
            }
        }
    }

    /**
     * Loads one size string per line. DownloadUpdate parses a size only when the server reports no
     * content length.
     */
    private class GetFileSize extends AsyncTask<String, String, String>
    {
        boolean success = false;
        boolean isNotFindLocalFile = false;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg)
        {
            try {
                BufferedReader in = new BufferedReader(new
                        InputStreamReader(new URL("https://updates.example/app/master/size.txt").openStream()));
                if (checkOSVersion() == 2){
                    in.close();
                    in = new BufferedReader(new
                            InputStreamReader(new URL("https://updates.example/app/master/size2.txt").openStream()));
                }
                String inputLine = null;
                while ((inputLine = in.readLine()) != null)
                {
                    mSizeList.add(inputLine);
                }
                in.close();
                success = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "Url malformed");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("HomeFragment", "IO Exception");
                isNotFindLocalFile = true;
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Dismisses the spinner that onCreate showed for the location fetch.
            spinner.dismiss();
            if (success){
            }
        }
    }

    /**
     * Loads one download location per line. Its count sets how many cells the grid shows.
     */
    private class GetLocation extends AsyncTask<String, String, String> 
    {
        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... arg) 
        {		    
                try {
					BufferedReader in = new BufferedReader(new 
							InputStreamReader(new URL("https://updates.example/app/master/location.txt").openStream()));
                    if (checkOSVersion() == 2){
                        in.close();
                        in = new BufferedReader(new
                                InputStreamReader(new URL("https://updates.example/app/master/location2.txt").openStream()));

                    }
	                String inputLine = null;
					while ((inputLine = in.readLine()) != null)
					{
						mLocationList.add(inputLine);						
					}
					in.close();
					success = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("HomeFragment", "Url malformed");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("HomeFragment", "IO Exception");
					isNotFindLocalFile = true;
				}
	    	return "ok";
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
            spinner.dismiss();
	    	if (success){
				{
					// initUI skips setAdapter while the list is empty, so the adapter is attached
					// here once locations arrive.
					adapter = new BuildListAdapter(MainActivity.this, mLocationList);
				    mGridView.setAdapter(adapter);
				}
			}    	
        }
    }

    /**
     * Builds the badge flags by comparing each remote version with the same line of the local
     * copy, then rebuilds the grid and overwrites the local copy with the remote versions.
     */
    private class CheckAllBuilds extends AsyncTask<String, String, String> 
    {
        boolean success = false;
        boolean isNotFindLocalFile = false;
        
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
			mListLocalUpdateInfo.clear();
			mListUpdateStatus.clear();
        }
        
        @Override
        protected String doInBackground(String... arg) 
        {	
			// Reads one local line per remote version and substitutes "0" for missing lines. When
			// the local file does not exist yet, FileReader throws, success stays false and every
			// entry is badged.
			try {
				 BufferedReader br = new BufferedReader(new FileReader(localUpdateFilePath));			     
			     String local = ""; 
					for (int i = 0; i < mListUpdateInfo.size(); i++)
					{
						local = br.readLine();
						if (local != null)
							mListLocalUpdateInfo.add(local);
						else
							mListLocalUpdateInfo.add("0");
					}
			    br.close(); 
			    
				success = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				isNotFindLocalFile = true;
			}
			
            return "ok";
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
	    	if (success)
	    	{
	    		for (int i = 0; i < mListUpdateInfo.size(); i++)
	    		{
	    			// Compared as integers: remote "5" against local "3" shows the badge, and "3"
	    			// against "3" does not. A non-numeric line makes parseInt throw.
	    			if (Integer.parseInt(mListUpdateInfo.get(i)) > Integer.parseInt(mListLocalUpdateInfo.get(i)))
	    				mListUpdateStatus.add(true);
	    			else
	    				mListUpdateStatus.add(false);
	    		}
	    	} else {
	    		for (int i = 0; i < mListUpdateInfo.size(); i++)
	    		{
	    			mListUpdateStatus.add(true);
				}
			}
	    	adapter = new BuildListAdapter(MainActivity.this, mLocationList);
	        mGridView.setAdapter(adapter);	    	
	        // Writing happens after the comparison, so the badges shown now reflect the previous
	        // launch's versions.
	        generateLocalUpdate();
        }
    }
    
    /**
     * Decides what to offer for the tapped build. If it is not the stored ID, or no remote version
     * exists for it, the user gets an install-or-launch prompt. Otherwise the remote version is
     * compared with the stored one: equal or older leads to "No updates are required", newer to a
     * plain choice. Every install path goes through the disclaimer before DownloadUpdate, and
     * every launch clears caches first.
     */
    private class CheckVersion extends AsyncTask<String, String, String> 
    {
        boolean success = false;
        boolean isNotFindLocalFile = false;

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            // Cleared before the dialog shows; doInBackground refills both from the preferences.
            localVersion = "";
            localID = "";
            pg.setMessage("Checking for updates...");
            pg.setCancelable(false);
            pg.show();
        }
        
        @Override
        protected String doInBackground(String... arg) 
        {		    			
			localID = pre.getString("ID", "0");
			localVersion = pre.getString("Version", "0");
			success = true;
            return "ok";
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
            // parseInt throws if the stored ID is not numeric.
            if (pg != null && pg.isShowing()) pg.dismiss();
	    		// Check build is the current build or not
	    		if (success && Integer.parseInt(localID) == mSelectedBuildId)
	    		{
	    			// No remote version is known for this ID, so the versions cannot be compared
	    			// and the prompt treats the build as not installed.
	    			if (mListUpdateInfo.size() < mSelectedBuildId)
	    			{
	    				new AlertDialog.Builder(MainActivity.this)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface arg0) {
								mSelectedBuildId = 0;
								adapter.notifyDataSetChanged();
							}
						})
						.setMessage("this ‘build’ is not currently installed. Do you wish to install it or launch your current ‘build’?")
						.setPositiveButton("Install",new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int id) {
								  AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
			                      mBuilder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
			                      mBuilder.setPositiveButton("I AGREE",new DialogInterface.OnClickListener() {
			                          public void onClick(DialogInterface dialog, int id) {
			                              dialog.dismiss();
						                  new DownloadUpdate().execute();
			                          }
			                      }).show();
							  }
			            })
						.setNegativeButton("Launch",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new DeleteCachedFiles().execute();

                                // CLEAR_TOP and NEW_TASK with the HOME category start the player's
                                // launch activity as a fresh task; request code 0 is used for
                                // every launch from this dialog.
                                Intent i = getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addCategory(Intent.CATEGORY_HOME);
	                            startActivityForResult(i,0);
							}
			            }).show();
	    			} else {
		    			// Compare new version with the old one
	    				if (Integer.parseInt(mListUpdateInfo.get(mSelectedBuildId - 1)) <= Integer.parseInt(localVersion))
		    			{
		    				new AlertDialog.Builder(MainActivity.this)
		    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface arg0) {
									mSelectedBuildId = 0;
									adapter.notifyDataSetChanged();
								}
							})
		    				.setTitle("No updates are required")
		    				.setMessage("Do you wish to launch current ‘build’ or install it again from a fresh start?")
	    					.setNegativeButton("Install", new DialogInterface.OnClickListener() {
	    						  public void onClick(DialogInterface dialog, int id) {
	    							  AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
	  		                          mBuilder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
	  		                          mBuilder.setPositiveButton("I AGREE",new DialogInterface.OnClickListener() {
	  		                              public void onClick(DialogInterface dialog, int id) {
	  		                                  dialog.dismiss();
	  		                                  new DownloadUpdate().execute();
	  		                              }
	  		                          }).show();
	    						  }
	    		            })
						    .setPositiveButton("Launch", new DialogInterface.OnClickListener() {
						    	public void onClick(DialogInterface dialog, int id) {
						            new DeleteCachedFiles().execute();

                                    Intent i = getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
		    				    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
		    				    	Intent.FLAG_ACTIVITY_NEW_TASK);
		    				    	i.addCategory(Intent.CATEGORY_HOME);
		                            startActivityForResult(i,0);
						    	}
								
		    	            }).show();
		    			} else {
		    				// Reached when the remote version is newer. Here Install is the
		    				// negative button and Launch the positive one.
		    				new AlertDialog.Builder(MainActivity.this)
	    				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface arg0) {
									mSelectedBuildId = 0;
									adapter.notifyDataSetChanged();
								}
							})
							.setMessage("Do you wish to launch current ‘build’ or install it again from a fresh start?")
							.setNegativeButton("Install", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int id) {
									  AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
			                          mBuilder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
			                          mBuilder.setPositiveButton("I AGREE",new DialogInterface.OnClickListener() {
			                              public void onClick(DialogInterface dialog, int id) {
			                                  dialog.dismiss();
			                                  new DownloadUpdate().execute();
			                              }
			                          }).show();
								  }
				            })
						    .setPositiveButton("Launch", new DialogInterface.OnClickListener() {
						    	public void onClick(DialogInterface dialog, int id) {
						            new DeleteCachedFiles().execute();

                                    Intent i = getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    startActivityForResult(i,0);
						    	}
								
		    	            }).show();
		    			}
	    			}
	    		} else {
	    			// Reached when a different build or none is stored. Cancelling clears the
	    			// selection and redraws, as the other dialogs do.
	    			new AlertDialog.Builder(MainActivity.this)
    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							mSelectedBuildId = 0;
							adapter.notifyDataSetChanged();
						}
					})
    				.setMessage("this ‘build’ is not currently installed. Do you wish to install it or launch your current ‘build’?")
    				.setPositiveButton("Install",new DialogInterface.OnClickListener() {
    					  public void onClick(DialogInterface dialog, int id) {
    						  AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                              mBuilder.setMessage("General disclaimer: By downloading or using you are agreeing that the author takes no responsibility for the content or reliability of any of the addons included. The author does not host, distribute or have any control over any of the content that may be provided by any addon. It is the users responsibility to ensure the legality of use within their country.");
                              mBuilder.setPositiveButton("I AGREE",new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                      dialog.dismiss();
					                  new DownloadUpdate().execute();
                                  }
                              }).show();
    					  }
		            })
					.setNegativeButton("Launch",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new DeleteCachedFiles().execute();

                            Intent i = getPackageManager().getLaunchIntentForPackage(Constant.MEDIA_PLAYER_PACKAGE);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addCategory(Intent.CATEGORY_HOME);
                            startActivityForResult(i,0);
						}
		            }).show();
	    		}
        }
    }
}
