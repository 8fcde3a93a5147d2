/*
 * Checks for a newer app release at most once every 24 hours and, when the user agrees, downloads
 * it into a release folder on external storage. The constructor reads the last check time from the
 * supplied preferences, creates the folder, saves the new time and starts the checkUpdate thread.
 * That thread fetches a release listing, parses a version and an MD5 digest into static fields,
 * and offers a Yes/No dialog when the version is newer than the installed one. Yes calls
 * downLoadAPK, which reads those same static fields, streams the APK to disk and compares getMd5
 * of the file with the listed digest. checkUpdate must therefore run before downLoadAPK.
 */
package com.prinetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.utils.AsyncLoader;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Check for New release version by accessing the app download site
 * Prompt user on the status of the new release
 * 	Alert the user of the Availability of the new release
 * 	Download the New release into the local release directory
 */
public class DownloadApk 
{
	private static final String tag = Log.getTag(DownloadApk.class);
	
	/**
	 * Joined after the external storage root and before the new_release string to form the release
	 * folder; the constructor and downLoadAPK build the same path.
	 */
	private static final String localPath = "/PrineTor/";
	private static final String downLoadURLPath = "http://download.photoapp.example/apps/mobile/apk/";
	/**
	 * checkUpdate expects an entry like "PrineTor_2.1.0:<digest>;" in this listing: one separator
	 * character after appType, the version up to ':', then the digest up to ';'.
	 */
	private static final String configFile = "apps_release.inc";
	private static final String appType = "PrineTor";
	private static final String appName = "/PrineTor.apk";
	/**
	 * Static, so every instance shares these. checkUpdate writes them and downLoadAPK reads them
	 * later from another thread.
	 */
	private static String md5 = "";
	private static String newVersion = "";	
	
	private Activity activity;	

	 public DownloadApk(Activity Absactivity,SharedPreferences prefs)
	 {
		 activity = Absactivity;
		 
		// Get last update check timestamp and update the timestamp if a day has elapsed
		long lastUpdateTime = prefs.getLong("lastUpdateTime", 0);
		// 86400000 ms is 24 hours. On first run the stored value defaults to 0, so the check
		// always runs.
		if (lastUpdateTime + 86400000L < System.currentTimeMillis()) 
		{
			// creating local directory if required
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + localPath + activity.getString(R.string.new_release);
			File f = new File(path);
			if(!f.exists())
			{
				f.mkdirs();
			}
			// The timestamp is saved before the thread starts, so a check that fails or is
			// declined is not retried until a day has passed.
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastUpdateTime", lastUpdateTime);
			editor.commit();
			// A Thread can be started only once. The constructor starts it at most once per
			// instance.
			checkUpdate.start();
		}
	  }
	  private void downLoadAPK() 
	  {
		  AsyncLoader<String, Integer, Boolean> map = new AsyncLoader<String, Integer, Boolean>(activity,"",true)
			{
				@Override
				protected void onCancelled() 
				{
					super.onCancelled();
					
				}
				@Override
				protected Boolean doInBackground(String... params) throws OrionException {
					try
					{
						int count;
						BufferedInputStream input = null;
						InputStream is = null;
						boolean ret_value =  true;
						RandomAccessFile out = null;
						try
						{
							String cur_version = activity.getPackageManager().getPackageInfo("com.prinetor",0).versionName;
							String path = Environment.getExternalStorageDirectory().getAbsolutePath() + localPath + activity.getString(R.string.new_release);
							File f = new File(path + appName);
							// Does nothing if the file already exists. The RandomAccessFile below
							// then overwrites it from offset 0.
							f.createNewFile();
							
							// Uses the version parsed by checkUpdate, for example
							// "PrineTor_2.1.0.apk".
							String urlPathforAPK = downLoadURLPath + appType + "_" + newVersion + ".apk";
							URL url = new URL(urlPathforAPK);
							URLConnection conexion = HttpInstrumentation.openConnection(url.openConnection());
							is = conexion.getInputStream();
							input = new BufferedInputStream(is);
							out = new RandomAccessFile(f, "rw");
							byte data[] = new byte[8192];

							// Reads until end of stream (-1). Reads that return zero bytes are
							// skipped.
							while ((count = input.read(data)) >= 0) 
							{
								if (count != 0)
								{
									out.write(data, 0, count);
								}
							}
							// Truncates to the bytes just written. If an older, longer APK was at
							// this path, its leftover tail would otherwise corrupt the file.
							out.setLength(out.getFilePointer());
							out.close();
							// Set to null so the finally block does not close it a second time.
							out = null;
							String srvmd5 = getMd5(f);
							// getMd5 yields lowercase hex, so the listed digest must be lowercase
							// to match.
							if(srvmd5.equals(md5))
							{
								// Prepares a Looper so this non-main thread can build and show the
								// dialog. loop() then processes the dialog's messages on this
								// thread.
								Looper.prepare();
								int resIdTitle  = R.string.new_release;
								String path_Apk = activity.getString(R.string.path_apk_download,path);
								new AlertDialog.Builder(activity).
								setIcon(R.drawable.wdlogo)
			                    .setTitle(resIdTitle)
			                    .setMessage(path_Apk)
			                    .setPositiveButton(R.string.OK,
			                            new DialogInterface.OnClickListener() 
			                    {
			                        public void onClick(DialogInterface dialog, int whichButton) 
			                        {
			                        	// Dismisses the loader's progress dialog once the user
			                        	// acknowledges the saved path.
			                        	getProgressDialog().dismiss();
			                        }
			                    }
			                    ).show();
								Looper.loop();
							}
							else
							{
								Log.e(tag, "MD5 Does not Match");
								ret_value =  false;	
							}
						}
						catch (Exception e)
						{
							Log.e(tag, e.getMessage(), e);
						}
						finally
						{
							// Each close has its own try, so a failure closing one stream does not
							// skip the others.
							try
							{
								if (is != null)
									is.close();
							}
							catch (Exception e)
							{
								Log.e(tag, e.getMessage());
							}
							try
							{
								if (input != null)
									input.close();
							}
							catch (Exception e)
							{
								Log.e(tag, e.getMessage());
							}
							
							try
							{
								if (out != null)
									out.close();

							}
							catch (Exception e)
							{
								Log.e(tag, e.getMessage());
							} 
						}
						return ret_value;
					}
					catch (Exception e)
					{
						Log.e(tag, "PlayLoader --> doInBackground", e);
					}
					// Reached only when something escapes the inner try/finally.
					return false;
				}//doInBackground()
		}; //AsyncLoader
	    // Called with no arguments; doInBackground reads nothing from params.
	    map.execute();
	  } //downLoadAPK
	
	// Reads the release file in the background and offers to download a newer version
	private Thread checkUpdate = new Thread() 
	{
		public void run() 
		{
			try 
			{
				// Fetches the release listing from the same base URL that downLoadAPK uses.
				URL updateURL = new URL(downLoadURLPath + configFile);
				URLConnection conn = HttpInstrumentation.openConnection(updateURL.openConnection());
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				// Reads one byte at a time through the buffer, and the ByteArrayBuffer grows past
				// its initial 50 bytes as needed.
				while ((current = bis.read()) != -1) 
				{
					baf.append((byte) current);
				}
				/* Return the Version string */
				String serverStr = new String(baf.toByteArray());
				int begIndx = serverStr.indexOf(appType);
				// If the app type does not appear in the listing, the method ends without a
				// prompt.
				if(begIndx >= 0)
				{
					int endIndx = serverStr.indexOf(":", begIndx);
					// Skips appType plus one separator character. For "PrineTor_2.1.0:" this gives
					// newVersion "2.1.0".
					newVersion = serverStr.substring(begIndx + appType.length() + 1, endIndx);
					String curVersion  = activity.getPackageManager().getPackageInfo("com.prinetor",0).versionName;	
					// Proceeds only when versionCompare returns a positive value. The digest is
					// parsed only in that case.
					if(StringUtils.versionCompare(newVersion, curVersion) > 0)
					{
						begIndx = endIndx;
						endIndx = serverStr.indexOf(";",begIndx);
						// Takes the text between ':' and the next ';' as the expected digest for
						// downLoadAPK.
						md5 = serverStr.substring(begIndx + 1,endIndx);
						//New release availalbe
						int resIdTitle = R.string.update_available;
						int resIdSubject = R.string.download_update_available;
						Looper.prepare();
						new AlertDialog.Builder(activity)
						.setIcon(R.drawable.wdlogo)
						.setTitle(resIdTitle)
						.setMessage(resIdSubject)
						.setPositiveButton(R.string.Yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton){
										downLoadAPK();//Download apk
									}
								}
						    )
						.setNegativeButton(R.string.No,
								new DialogInterface.OnClickListener() { 
									// No does nothing; the next check happens only after another
									// day passes.
									public void onClick(DialogInterface dialog,int whichButton){ }
								}
						    ).show();
						Looper.loop();
					}
				}
			} 
			catch (Exception e) 
			{
				Log.e(tag,e.getMessage(),e );
			}
		}//run()
	}; // Thread
	
	 
	 /**
	  * Hashes the file in 1 KB chunks and returns the digest as 32 lowercase hex characters, or
	  * null if reading or hashing throws.
	  */
	 private String getMd5(File f) 
	 {
		 try 
		 {
			 MessageDigest md = MessageDigest.getInstance("MD5");

			 FileInputStream fis = new FileInputStream(f);

			 byte[] dataBytes = new byte[1024];

			 int nread = 0; 

			 while ((nread = fis.read(dataBytes)) != -1) 
			 {
				 md.update(dataBytes, 0, nread);
			 };

			 byte[] mdbytes = md.digest();

			 //convert the byte to hex format
			 StringBuffer sb = new StringBuffer();
			 for (int i = 0; i < mdbytes.length; i++) 
			 {
				 // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
				 // example, byte 0x0A gives 266, then "10a", then "0a".
				 sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100,16).substring(1));
			 }

			 return sb.toString();
		 } 
		 catch (Exception e) 
		 {
			 Log.i(tag, "getMd5 exception " + e.toString());
			 return null;
		 }	
	 } //GetMD5

}
