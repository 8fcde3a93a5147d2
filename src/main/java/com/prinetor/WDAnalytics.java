/*
 * Wraps FlurryAgent analytics for the app. initAnalytics starts a session and shutdownAnalytics
 * ends it. logEvent sends named events, with an optional string map, and echoes each one to the
 * debug log. The public constants are the event names, keys and values that callers pass in. Error
 * reporting works in two steps: the Exception overload reduces a stack trace to a short string,
 * then the String overload sends a generic AppError event followed by an event named after the
 * error type.
 */
package com.prinetor;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.selrovik.common.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class WDAnalytics {
	private static final String tag = "WDAnalytics";
	/**
	 * Gates every FlurryAgent call in this class; the debug log lines are written whether it is
	 * set or not.
	 */
	private static final boolean isEnabled = true;
	
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static final String Connect = "Connect";
	public static final String Connect_LAN = "LAN";
	public static final String Connect_WAN = "WAN";
	public static final String Protected = "Protected";
	public static final String Unavailable = "Unavailable";
	public static final String View = "Photos View";
	public static final String PhotoSort = "Sort";
	public static final String PhotoSortNameAsc = "NameAsc";
	public static final String PhotoSortNameDsc = "NameDsc";
	public static final String PhotoSortDateAsc = "DateAsc";
	public static final String PhotoSortDateDsc = "DateDsc";
	public static final String AlbumView = "Album View";
	public static final String FolderView = "Folder View";
	public static final String ImageView = "Image View";
	public static final String PrintPhoto = "Print Photo";
	public static final String UploadPhoto = "Upload Photo";
	public static final String PhotoSlideshow = "Slideshow";
	public static final String PhotoSlideshowShuffle = "Slideshow Shuffle";
	public static final String Search = "Search";
	public static final String UploadTakePhoto = "Take a Photo or Video";
	public static final String UploadChooseFromGalery = "Choose From Gallery";
	public static final String AutoUpload = "Auto Upload";
	public static final String UploadFromCameraIcon = "Choose from Camera Icon";
	public static final String AutoUploadAccepted = "Accepted";
	public static final String AutoUploadRejected = "Rejected";
	public static final String Activation = "Add Device";
	public static final String ConnectionType = "Connection Type";
	public static final String ConnectionType2gocom = "WDMyCloud.com";
	public static final String ConnectionTypeAuto = "Auto Connect";
	public static final String ConnectionTypeDAC = "DAC";
	public static final String DeviceCategory = "Device Category";
	public static final String DeviceType = "Device Type";
	public static final String DeviceFWVersion = "FW Version";
	public static final String GuideMe = "Guide Me";
	public static final String Tips = "Tips";
	public static final String Users = "Users";
	public static final String Language = "Language";
	
	public static final String ErrorTypeAutoUpload = "ErrorAutoUpload";
	public static final String ErrorTypeManualUpload = "ErrorManualUpload";
	public static final String ErrorTypeAutoConnect = "ErrorAutoActivation";
	public static final String ErrorTypeManualConnect = "ErrorManualActivation";
	public static final String ErrorTypeUpgrade = "ErrorUpgrade";
	public static final String ErrorTypeFirstTimeSetup = "ErrorFirstTimeSetup";
	public static final String ErrorTypeFileNotFound = "ErrorFileNotFound";
	public static final String ErrorMessage = "ErrorMessage";
	public static final String ErrorDetailedMessage = "DetailedMessage";
	public static final String AppError = "AppError";
	public static final String ErrorNoPhotosFound = "ErrorNoPhotosFound";
	public static final String ErrorType = "ErrorType";
	public static final String ErrorCommunicationStatus = "ErrorCommunicationStatus";
	public static final String ErrorRemoteAccess = "ErrorRemoteAccess";
	public static final String WrongDeviceText = "WrongDevice";
	public static final String WrongDeviceWrong = "Wrong";
	public static final String WrongDeviceCorrect = "Correct";
	public static final String AutoUploadWiFiOnly = "WiFiOnly";
	public static final String AutoUploadPhotosOnly = "PhotosOnly";
	public static final String AutoUploadDetailsType = "AutoUpload Type";
	public static final String AutoUploadDetailsTypePhoto = "Photo";
	public static final String AutoUploadDetailsTypeVideo = "Video";
	public static final String AutoUploadDetailsSize = "Size";
	public static final String ConnectionTypeAutoFailed = "Auto Connect Failed";
	public static final String ErrorTypeConnect = "ErrorLogin";
	public static final String DeviceCategoryPhone = "Phone";
	public static final String DeviceCategoryTablet = "Tablet";

	public static final String PhotoMgmtEvent = "Photo Management";	
	public static final String PhotoMgmtEventValueDelete = "Delete";
	public static final String PhotoMgmtEventValueEdit = "Edit";
	public static final String PhotoMgmtEventValueEmail = "Email";
	public static final String PhotoMgmtEventValueShare = "Share";
	public static final String PhotoMgmtEventValueRotate = "Rotate";
	public static final String PhotoMgmtEventValueRename = "Rename";
	public static final String PhotoMgmtEventValueHDButton = "HDButton";

	public static final String DemoSelected = "Live Demo Drive";

	public static final String ExternalStorageInfo = "ExtStorage Info";
	public static final String ExternalStoragePrimary = "ExtStorage Primary";
	public static final String ExternalStorageSecondary = "ExtStorage Secondary ";

	public static final String WDAppsMenu = "WD Apps";
		
	public static final String UploadFileSize = "Upload File Size";
	public static final String fileType = "File Type";

	
	/**
	 * Turns on Flurry's own logging, event logging, location reporting and HTTPS, then starts a
	 * session with FLURRY_API_KEY. Any exception is caught and logged, so app startup goes on
	 * without analytics. The debug line is written either way.
	 */
	public static void initAnalytics(Context context) {
		if (isEnabled) {
			try {
				FlurryAgent.setLogEnabled(true);
				FlurryAgent.setLogEvents(true);
				FlurryAgent.setReportLocation(true);
				FlurryAgent.setUseHttps(true);
				FlurryAgent.onStartSession(context, FLURRY_API_KEY);
			} catch(Exception e) {
                Log.e(tag, "WDAnalytics Error " + e.getMessage());
            }
		}
		Log.d(tag, "WDAnalytics initAnalytics");
	}
	
	/**
	 * Ends the session opened by initAnalytics. Unlike initAnalytics there is no try block, so an
	 * exception from onEndSession reaches the caller.
	 */
	public static void shutdownAnalytics(Context context) {
		if (isEnabled) {
			FlurryAgent.onEndSession(context);
		}
		Log.d(tag, "WDAnalytics shutdownAnalytics");
	}
	
	/**
	 * The parameter tag hides the class field, so logging uses WDAnalytics.tag. The event goes to
	 * Flurry only when both the name and the map are non-null. The name is logged in every case,
	 * and each map entry is logged as a key/value pair whenever the map is non-null.
	 */
	public static void logEvent(String tag, Map<String, String> valueMap) {
		if (isEnabled && tag!=null && valueMap!=null) {
			FlurryAgent.logEvent(tag, valueMap);
		}
		Log.d(WDAnalytics.tag, "#### WDAnalytics logEvent " + tag);
		
		if(valueMap != null){
			for(Map.Entry<String, String> entry : valueMap.entrySet()){
				Log.d(WDAnalytics.tag, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			}
		}
	}

	/**
	 * Event with no parameters; a null name skips Flurry but is still logged.
	 */
	public static void logEvent(String tag) {
		if (isEnabled && tag!=null) {
			FlurryAgent.logEvent(tag);
		}
		Log.d(WDAnalytics.tag, "WDAnalytics logEvent " + tag);
	}
	
	/** 
	 * This function is used to fire WD events for any exception
	 * or execution errors.
	 * 
	 * @param type
	 * 		A type of error that is logged. Used as a tag in an analytics event.
	 * @param errorMsg
	 * 		An error message. Used as a value in an analytics event.
	 * @param exp
	 * 		An optional parameter. If not <code>null</code>, the stack trace of the exception
	 * will be logged.
	 * */
	public static void fireWDAnalyticsEventForAppError(String type, String errorMsg, Exception exp) {
		// Stays null when exp is null, its stack trace is empty, or building the string throws;
		// the String overload then leaves out the DetailedMessage key.
		String detailedMessage = null;
		try {
			if (exp != null) {
				StackTraceElement[] errors = exp.getStackTrace();
				if (errors != null && errors.length > 0) {
					StringBuffer buf = new StringBuffer();
					for (StackTraceElement element : errors) {
						String className = element.getClassName();
						if (className.startsWith("com")) {
							// lastIndexOf returns -1 for a name with no dot, so +1 keeps the whole
							// name. A nested class keeps its "Outer$Inner" form.
							buf.append(className.substring(className.lastIndexOf('.') + 1));
							buf.append('.');
							buf.append(element.getMethodName());
							buf.append('(');
							buf.append(':');
							buf.append(element.getLineNumber());
							buf.append(")");
							buf.append(" ");
						}
					}
					detailedMessage = buf.toString(); 
				}
			}
		} catch (Exception ex) {
			// avoiding exceptions within exception
		}
		
		// Reached even when building the trace failed, so the error event is still sent without
		// the detail.
		fireWDAnalyticsEventForAppError(type, errorMsg, detailedMessage);
	}
	

	/**
	 * Each call sends two events: first AppError with ErrorType set to type, then an event named
	 * by type carrying ErrorMessage and, if present, DetailedMessage. A null errorMsg is still put
	 * into the map, and logEvent sends it because only the map itself is null-checked. A null type
	 * skips the second Flurry send inside logEvent.
	 */
	public static void fireWDAnalyticsEventForAppError(String type, String errorMsg, String detailedMessage){
		try {
			fireWDAnalyticsEventForError(type);

			Map<String, String> props = new HashMap<String, String>();
			props.put(WDAnalytics.ErrorMessage, errorMsg);
			if (detailedMessage != null) {
				props.put(WDAnalytics.ErrorDetailedMessage, detailedMessage);
			}			
			logEvent(type, props);

		} catch(Exception ex) {
			// Failures are logged at debug level with the inputs, so reporting an error never
			// throws to the caller.
			Log.d(tag, "WDAnalytics logEvent error, type:" + type + ", errorMsg:" + errorMsg);
		}
	}

	/**
	 * Builds the single-entry map that groups every error under the one AppError event name.
	 */
	private static void fireWDAnalyticsEventForError(String type) {
		Map<String, String> props;
		props = new HashMap<String, String>();
		props.put(WDAnalytics.ErrorType, type);
		WDAnalytics.logEvent(WDAnalytics.AppError, props);
	}
	
}
