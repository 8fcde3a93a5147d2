/*
 * Connects the app to a device found on the local network and turns the outcome into the next
 * screen or an alert. doInBackground optionally probes the device's port test URL, then logs in
 * locally: with no stored credentials it tries the default "admin" user with an empty password. It
 * then reads device info and runs the account, activation, registration and detail steps. Failures
 * are not thrown out; they are stored in exception fields that onPostExecute checks in a fixed
 * order to pick a login screen, a replace-device prompt, an alert, or the photo screen. A static
 * counter spans loader instances to limit wrong-password retries, and an atomic flag cleared on
 * cancel stops activation and suppresses the result.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.localdevice.LocalUser;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DeviceAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.server.ActivateAgent;
import com.selrovik.common.core.device.DeviceException;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.device.ReActiveDeviceException;
import com.selrovik.common.utils.AsyncLoader;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.AddDeviceActivity;
import com.prinetor.ui.activity.LoginActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Returns the activated Device on success, or null on every handled failure; the cause of a null
 * result is carried in the exception and user-list fields, not in the return value.
 */
public class SelectLocalDeviceLoader extends AsyncLoader<Integer, Integer, Device> {
    
    private static final String tag = Log.getTag(SelectLocalDeviceLoader.class);
    
    /**
     * Static, so the count of failed password attempts survives from one loader instance to the
     * next, such as loaders started after LoginActivity or after replacing a device; it is reset
     * to 0 when no credentials are stored and after the final lockout alert.
     */
    private static int loginTimes = 0;
    
    private LocalDevice mLocalDevice;
    
    private Activity mActivity;

    /**
     * Set when the device reports it is already activated; onPostExecute then offers to delete the
     * old device and connect again.
     */
    private ReActiveDeviceException reActiveDeviceException;
        
    /**
     * Holds failures from the port test, the login and the device-info steps, and any
     * OrionException that reaches the outer catch.
     */
    private OrionException responseException;
    
    /**
     * Holds failures from the activation block only; onPostExecute reports it only when
     * directActive is also true.
     */
    private OrionException activeResponseException;
    
    /**
     * Becomes true just before the activation steps, so it separates activation failures from
     * failures that happened earlier.
     */
    private boolean directActive;
    
    /**
     * Users read from the device after a default-admin login attempt; more than one entry sends
     * the user to a screen to pick an account.
     */
    private List<LocalUser> localUsers;
    
    /**
     * Cleared by onCancelled; checked before activation starts, passed into getDetailDeviceInfo,
     * and checked again before any result is shown.
     */
    private AtomicBoolean isContinue = new AtomicBoolean(true);
    
    /**
     * Counts the users left in the shared application list by an earlier lookup, for the analytics
     * "Users" value, then clears and nulls that list so it stays null until doInBackground stores
     * a fresh one. Java runs the field initializer `users = 0` before this constructor body, so
     * the count set here is kept.
     */
    public SelectLocalDeviceLoader(Activity context, String loadingMessage, boolean isCancelable, LocalDevice localDevice) {
        
        super(context, loadingMessage, isCancelable);
        
        mActivity = context;
        
        mLocalDevice = localDevice;
        
        if (PrineTorApplication.mLocalUsers != null) {
            users = PrineTorApplication.mLocalUsers.size();
            PrineTorApplication.mLocalUsers.clear();
        }
        PrineTorApplication.mLocalUsers = null;
    }

    /**
     * Port-test URL template; %s is replaced by the device host from getHost().
     */
    static String DEVICE_PORT_TEST = "%s/api/1.0/rest/port_test?format=json";
    
    private int users = 0;
    /**
     * Set in the analytics thread and never reset; it feeds the "Protected" event value.
     */
    private boolean isProtected = false;
    
    /**
     * Sends the "Add Device" analytics event on a separate thread so the slow firmware query does
     * not delay the loader. It reuses the httpClient field created in doInBackground, and any
     * field it cannot read is reported as "Unavailable".
     */
    private void fireWDAnalyticsConnect(final Device device) {
        try {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
	                    if (device != null) {
	                    	String version = null;
	                    	try {
	                    		// If the query with true returns an empty string, it is repeated
	                    		// with false; a thrown error is only logged and leaves version
	                    		// null.
	                    		version = DeviceAgent.getFirmwareVersion(httpClient, device, true);
								if (StringUtils.isEmpty(version)) {
									version = DeviceAgent.getFirmwareVersion(httpClient, device, false);
								}
	                    	} catch (Exception e) {
	                    		Log.w(tag, e.getMessage(), e);
	                    	}

	                    	String deviceName = null;
	                    	if (device.deviceType != null && StringUtils.isNotEmpty(device.deviceType.typeName)) {
	                    		deviceName = device.deviceType.typeName;
	                    	}

	                    	Map<String, String> settings = new HashMap<String, String>();
	                    	settings.put("Device Type", StringUtils.isEmpty(deviceName) ? "Unavailable" : deviceName);
	                    	settings.put("FW Version", StringUtils.isEmpty(version) ? "Unavailable" : version);
	                    	settings.put("Connection Type", "Auto Connect");
		    				settings.put("Language", Locale.getDefault().getDisplayName());
		    				
		    				// A device counts as protected only when both the stored user name and
		    				// the password are non-empty, so the default admin login with an empty
		    				// password is reported as unprotected.
		    				if (mLocalDevice != null && !StringUtils.isEmpty(mLocalDevice.localUserName) 
		    						&& !StringUtils.isEmpty(mLocalDevice.localPassword)) {
		    					isProtected = true;
		    				}

		    				settings.put("Users", String.valueOf(users));
		    				settings.put("Protected", String.valueOf(isProtected));
	                    	WDAnalytics.logEvent("Add Device", settings);
	                    }
	                } catch (Exception e) {
	                	Log.w(tag, e.getMessage(), e);
	                }
                }
            }).start();

        } catch (Exception e) {
        	Log.w(tag, e.getMessage(), e);
        }
    }
    
    /**
     * A new client is created for each doInBackground run; every device call in that run and the
     * analytics thread use it.
     */
    WdHttpClient httpClient;

    /**
     * Runs the steps in order: port test, local login, user list, device info, then activation.
     * Each failure is caught and stored in a field and the method returns null; only a successful
     * activation returns a device.
     */
    @Override
    protected Device doInBackground(Integer... params) throws OrionException, DeviceException {
        
        Device device = null;
        
        // Clears the outcome of an earlier run so that onPostExecute sees only this run's results.
        responseException = null;
        reActiveDeviceException = null;
        httpClient = null;
        directActive = false;
        
        localUsers = null;
        
        isContinue.set(true);
        
        try {
        	
            httpClient = new DefaultWdHttpClient(90000, 90000);
            
            // The port test runs only for a device with no orionDeviceId. Only whether the request
            // throws matters: the status code is read and discarded. A failure is rethrown as an
            // OrionException with an auto-connect message (one string for device type 2, another
            // for all other types), and the outer catch stores it in responseException.
            if (mLocalDevice != null && mLocalDevice.orionDeviceId == null) {
				
				try {
					
					String url = String.format(DEVICE_PORT_TEST, mLocalDevice.getHost());
					
					WdHttpResponse response = httpClient.executeGet(url);
					
					response.getStatusCode();
					response.release();
					
				} catch (Exception e) {

					Log.e(tag, "Porttest exception " + e.getMessage());
					
					if (mLocalDevice.getDeviceType() == 2) {
						throw new OrionException(0, "", "", String.format(mActivity.getString(R.string.AutoConnectFailureMBL), mLocalDevice.getName()));
					} else {
						throw new OrionException(0, "", "", String.format(mActivity.getString(R.string.AutoConnectFailureOther), mLocalDevice.getName()));
					}
					
				}
			}
			
            DeviceManager deviceManager = PrineTorApplication.deviceManager;

            Log.d(tag, "Local login check,  username == " + mLocalDevice.localUserName);
            
            try {
            // With no stored credentials, the default admin user with an empty password is tried.
            // A 401 is kept in responseException but the flow continues, so the user list is still
            // fetched. Any other OrionException from this login is ignored and leaves res false.
            if (StringUtils.isEmpty(mLocalDevice.localUserName) && StringUtils.isEmpty(mLocalDevice.localPassword)) {
                loginTimes = 0;
                mLocalDevice.localUserName = "admin";
                mLocalDevice.localPassword = "";
                boolean res = false;
                try {
                    Log.i(tag, "Go first login =========================");
                    res = deviceManager.localLogin(mActivity, mLocalDevice, httpClient);
                    loginTimes++;
                } catch (OrionException oe) {
                    if (oe.getStatusCode() == 401) {
                        responseException = oe;
                    }
                }
                
                // The list is also stored in the application-wide field, where other screens can
                // read it.
                localUsers = deviceManager.getLocalUsers(mLocalDevice, httpClient);
                PrineTorApplication.mLocalUsers = localUsers;
                if (localUsers != null && localUsers.size() > 1) {
                    // have more than one users, need pick one.
                    return device;
                }
                
                // Reached with one user or none and a failed default login; returning null here
                // ends in the login-screen branch when a 401 was stored, or otherwise in the
                // generic alert.
                if (!res) {
                    // need login to check admin password.
                    return device;
                }
                
            } else {
                
                // With stored credentials, a failed login is not caught here; it goes to the
                // handler below and ends the run.
                Log.i(tag, "Go second login =========================");
                deviceManager.localLogin(mActivity, mLocalDevice, httpClient);
                
            }
            } catch (OrionException ie) {
            	OrionException oe = ie;
            	if (oe.getStatusCode() == 404) {
                    String result = ie.getMessage(); 
                    if (mLocalDevice.getDeviceType() == 2) {
                    	result = String.format(mActivity.getString(R.string.AutoConnectFailureMBL), mLocalDevice.getName());
                    } else {
                    	result = String.format(mActivity.getString(R.string.AutoConnectFailureOther), mLocalDevice.getName());
                    }
                    oe = new OrionException(ie.getStatusCode(), ie.getErrorCode(), ie.getCompCode(), result);
            	}
            	
            	throw oe;
            }
            
            device = deviceManager.getLocalDeviceInfo(mLocalDevice, mActivity, PrineTorApplication.serverAddress,
                        httpClient, PrineTorApplication.serverAddress, Preferences.getInstance().getKeycCode());
            
            // Starts its own thread and does not wait, so this analytics report never delays or
            // fails the connection.
            fireWDAnalyticsCommStatusError(mLocalDevice);
            
            // Activation runs only with device info in hand and no cancel. directActive is set
            // first so that any failure in this block, including the missing-WiFi check, is
            // reported through the activation branch of onPostExecute.
            if (device != null && isContinue.get()) {
            	
                try {
                    directActive = true;
					// A local address is required: WiFi, or any network when running in an
					// emulator; otherwise the block fails with status 668.
					boolean isWifi = NetworkDetect.isWiFi(mActivity);
					boolean hasLocalAddress = isWifi || PhoneInfoUtils.IS_EMULATOR;
					if (!hasLocalAddress) {
						throw new OrionException(668);
					}
                    deviceManager.createAccountFromLocal(device, mActivity, httpClient);
                    // activate returns the device object that the registration and detail steps
                    // then use.
                    device = ActivateAgent.activate(httpClient, device.serverAddress, device.dac, device);
                    deviceManager.registerDevice(httpClient, device, true, mActivity.getApplication());
                    deviceManager.getDetailDeviceInfo(httpClient, device, isContinue);
                    fireWDAnalyticsConnect(device);
                } catch (OrionException res) {
                    Log.e(tag, res.getMessage(), res);
                    activeResponseException = res;
                    device = null;
                    
                    String errorCode = (res.getStatusCode() == 401) ? "Invalid password.(401)" : res.toString();
                    WDAnalytics.fireWDAnalyticsEventForAppError("ErrorAutoActivation", errorCode, res);
                }
                
            }
            
        } catch (OrionException e) {
        	
            responseException = e;
            
            String errorCode = (e.getStatusCode() == 401) ? "Invalid password.(401)" : e.toString();
            WDAnalytics.fireWDAnalyticsEventForAppError("ErrorAutoActivation", errorCode, e);
            
        } catch (ReActiveDeviceException rde) {
            
            Log.e(tag, "the device has been actived -> " + rde.activedDevice);
            reActiveDeviceException = rde;
            
            String errorCode = rde.toString();
            WDAnalytics.fireWDAnalyticsEventForAppError("ErrorAutoActivation", errorCode, rde);
        }
        
        return device;
    }
    
    
    /**
     * Picks one outcome in a fixed order: stored login or info error, several users,
     * already-activated device, activation error, then a generic alert. A non-null result opens
     * the photo screen.
     */
    @Override
    protected void onPostExecute(Device result) {
        
        try {
        	
        	// The result is dropped when the activity is gone, finishing, or no longer the
        	// application's current activity, or when the loader was cancelled; returning here
        	// also skips super.onPostExecute.
        	if (mActivity != null && !mActivity.isFinishing() && isContinue.get()) {
            	if (PrineTorApplication.getInstance().getActivity() != mActivity) {
            		// the activity is no longer on top, so the result is dropped.
            		return;
            	}
            } else {
            	return;
            }
        	
	        super.onPostExecute(result);
	        
	        if (result == null) {
	        	
	            String title = mActivity.getString(R.string.app_name);

	            if (responseException != null) {
	                
	                // A first 401 (for example the default admin login) with the counter still at
	                // 0 opens LoginActivity with the "admin" extra and raises the counter to 1
	                // instead of showing an error.
	                if (responseException.getStatusCode() == 401 && loginTimes == 0) {
	                    
	                    loginTimes++;
	                    
	                    Intent mIntent = new Intent(mActivity, LoginActivity.class);
	                    mIntent.putExtra("uuid", mLocalDevice.getUuid());
	                    mIntent.putExtra("admin", "admin");
	                    Bundle mBundle = new Bundle();
	                    mBundle.putParcelable(mLocalDevice.getUuid(), mLocalDevice);
	                    mIntent.putExtras(mBundle);
	                    mActivity.startActivity(mIntent);
	                    
	                } else if (responseException.getStatusCode() == 401 && loginTimes > 0) {

	                	// After three counted attempts, a lockout alert is shown and the counter
	                	// resets to 0; its OK action opens the photo screen if any devices exist,
	                	// otherwise the add-device screen.
	                	if (loginTimes > 2) {

	                    	DialogUtils.alert(mActivity, title, mActivity.getString(R.string.errorCode603), mActivity.getString(R.string.OK),
	        						new Runnable() {
	        					@Override
	        					public void run() {
	        						List<Device> devices = PrineTorApplication.deviceManager.getAllDevices(null);
	        						if (devices != null && devices.size() > 0) {
	        							Intent m = new Intent(mActivity, PhotosDisplayActivity.class);
	        							m.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            						mActivity.startActivity(m);
	            						mActivity.finish();
	        						} else {
	        							Intent m = new Intent(mActivity, AddDeviceActivity.class);
	        							m.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            						mActivity.startActivity(m);
	            						mActivity.finish();
	        						}
	        					}
	        				});
	                    	
	                    	loginTimes = 0;
	                	} else {
	                    	// Remaining tries are 3 minus the counter. With a counter of 1 that is
	                    	// 2 (plural text) and the counter becomes 2; next time it is 1
	                    	// (singular text) and the counter becomes 3, so the next failure hits
	                    	// the lockout branch.
	                    	int times = 3 - loginTimes;
	                    	String message;
	                    	if (times > 1) {
	                    		message = mActivity.getString(R.string.IncorrectPasswordPlural, times);
	                    	} else {
	                    		message = mActivity.getString(R.string.IncorrectPasswordSingular,times);
	                    	}

	                    	DialogUtils.alert(mActivity, title, message, mActivity.getString(R.string.OK),
	        						new Runnable() {
	        					@Override
	        					public void run() {
	        						try {
	        							// The soft keyboard is reopened only when this loader was
	        							// started from LoginActivity.
	        							if (mActivity != null && !mActivity.isFinishing() && mActivity instanceof LoginActivity) {
	        								((LoginActivity)mActivity).showSoftInput(true);
	        							}
	        						} catch (Exception e) {
	        							Log.w(tag, e.getMessage(), e);
	        						}
	        					}
	        				});
	                    	
	                    	loginTimes++;
	                	}
	                    
	                    
	                    
	                } else {
	                    
	                    // Any other stored error, including the port-test and 404 auto-connect
	                    // messages, is shown as is.
	                    DialogUtils.alert(mActivity, title,
									responseException.getMessage(), mActivity.getString(R.string.OK),
									null);
	                    
	                }
	                
	            } else if (localUsers != null && localUsers.size() > 1){
	                
	                Intent mIntent = new Intent(mActivity, LoginActivity.class);
	                mIntent.putExtra("uuid", mLocalDevice.getUuid());
	                Bundle mBundle = new Bundle();
	                mBundle.putParcelable(mLocalDevice.getUuid(), mLocalDevice);
	                mIntent.putExtras(mBundle);
	                mActivity.startActivity(mIntent);
	                
	            } else if (reActiveDeviceException != null) {
	                
	                // Yes removes the old device's database file if it is valid, deletes and
	                // closes the old device, clears currentDevice if it has the same UUID, then
	                // starts a new loader for the same LocalDevice. No goes to the photo screen.
	                DialogUtils.confirm(mActivity,
	                        mActivity.getString(R.string.LoginLoaderTitle),
	                        mActivity.getString(R.string.LoginLoaderWarning),
	                        android.R.string.yes,
	                        android.R.string.no,
	                        new Runnable() {
                            public void run() {
                                try {
                                    if (PrineTorApplication.miocrawlerDBManager.isValidDatabase(reActiveDeviceException.activedDevice)) {
                                        PrineTorApplication.miocrawlerDBManager.removeDBFile(reActiveDeviceException.activedDevice);
                                    }
                                    PrineTorApplication.deviceManager.deleteDevice(reActiveDeviceException.activedDevice);
                                    PrineTorApplication.deviceManager.closeDevice(reActiveDeviceException.activedDevice);
                                    if (PrineTorApplication.currentDevice != null &&
                                    		reActiveDeviceException.activedDevice.getUUID().equals(PrineTorApplication.currentDevice.getUUID())) {
                                    	PrineTorApplication.currentDevice = null;
                                    }
                                    
                                    String loadingMessage = mActivity.getString(R.string.ConnectingInfo);
                                    SelectLocalDeviceLoader loader = new SelectLocalDeviceLoader(mActivity, loadingMessage, true, mLocalDevice);
                                    loader.execute();

                                } catch (Exception e) {
                                    Log.e(tag, "delete old device and add new device -> " + reActiveDeviceException.activedDevice, e);
                                }
                            }
                        },
                        new Runnable() {
                        	public void run() {
	                        	mActivity.runOnUiThread(new Runnable() {
        							public void run() {
        								try {
		                        			Intent mIntent = new Intent(mActivity, PhotosDisplayActivity.class);
		                        			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                        			mActivity.startActivity(mIntent);
		                        			mActivity.finish();
        								} catch (Exception e) {
        									Log.e(tag, "go to devices screen");
        								}
        							}
	                        	});
                        	}
                        }
	                        );
	                
	            } else if (activeResponseException != null && directActive) {
	                
	                if (activeResponseException.getStatusCode() == 401) {
	                }
	                
	                String errorMessage = activeResponseException.getMessage();
	                
	                if (mLocalDevice != null && mLocalDevice.getDeviceType() == 1) {
	                	String deviceName = (mLocalDevice != null && !StringUtils.isEmpty(mLocalDevice.getName())) ? mLocalDevice.getName() : "Device";
	                	errorMessage = mActivity.getString(R.string.orionDeviceResetError, deviceName);
	                }
	                
	                DialogUtils.alert(mActivity, title, errorMessage, mActivity.getString(R.string.OK),
	                		new Runnable() {
	        					@Override
	        					public void run() {
	        						List<Device> devices = PrineTorApplication.deviceManager.getAllDevices(null);
	        						if (devices != null && devices.size() > 0) {
	        							Intent intent = new Intent(mActivity, PhotosDisplayActivity.class);
	        							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        							mActivity.startActivity(intent);
	        							mActivity.finish();
	        						} else {
	        							Intent intent = new Intent(mActivity, AddDeviceActivity.class);
	        							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        							mActivity.startActivity(intent);
	            						mActivity.finish();
	        						}
	        					}
	        				});
					
	            } else {
	                
	                // Reached when no error field explains the null result, such as a failed
	                // default login without a 401, or device info that came back null.
	                DialogUtils.alert(mActivity,
	                        title,
	                        new OrionException(0).getMessage(),
	                        mActivity.getString(R.string.OK),
	                        null);
	            }
	            
	        } else {
	            // Success: the activated device is passed as the "device" parcelable, activities
	            // above the photo screen are cleared, and this activity finishes.
	            Intent intent = new Intent(mActivity, PhotosDisplayActivity.class);
	            Bundle bundle = new Bundle();
	            bundle.putParcelable("device", result);
	            intent.putExtras(bundle);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mActivity.startActivity(intent);
	            mActivity.finish();
	        }
        } catch (Exception e) {
        	Log.e(tag, "onPostExecute", e);
        }
    }
    
    @Override
    protected void onCancelled() {
        // The flag is cleared before the parent handler runs, so a result that arrives after
        // cancel is dropped and activation does not start.
        isContinue.set(false);
        super.onCancelled();
    }
    
    /**
     * Reports device communication problems on a separate thread. A status containing "failed" or
     * "disabled" logs ErrorCommunicationStatus; any other status logs ErrorRemoteAccess when
     * remote access is off. A null device or null status sends nothing. The parameter hides the
     * field of the same name; doInBackground passes that same field.
     */
    private void fireWDAnalyticsCommStatusError(final LocalDevice mLocalDevice) {
        try {
            
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        if (mLocalDevice != null &&
                                mLocalDevice.communication_status != null) {
                                        
                            if (mLocalDevice.communication_status.indexOf("failed") != -1 ||
                                    mLocalDevice.communication_status.indexOf("disabled") != -1) {
                                WDAnalytics.fireWDAnalyticsEventForAppError("ErrorCommunicationStatus",
                                                    mLocalDevice.communication_status,
                                                    mLocalDevice.toString());
                            } else {
                                
                                if (!mLocalDevice.remoteAccess) {
                                    WDAnalytics.fireWDAnalyticsEventForAppError("ErrorRemoteAccess",
                                            mLocalDevice.communication_status,
                                            mLocalDevice.toString());
                                }
                            }
                        }
                        
                    } catch (Exception e) {
                        Log.w(tag, "fireWDAnalyticsCommStatusError " + e.getMessage());
                    }
                }
            }).start();
            
        } catch (Exception e) {
        	Log.w(tag, "fireWDAnalyticsCommStatusError " + e.getMessage());
        }
    }
    
}
