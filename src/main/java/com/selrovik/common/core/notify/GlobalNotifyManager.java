/*
 * Turns connectivity, storage and server events into Android status-bar notifications and into
 * callbacks on registered GlobalNotifyListener objects. Event methods such as onHttpConnecting,
 * onNoSDCardNotify and showOrion401Message wrap their data in a Message and send it to
 * handlerGlobalNotify. That handler copies the listener list and calls the matching callback on
 * every listener. Notification texts come from the optional DisplayTextInterface, with built-in
 * English fallbacks when it is null. The listener list is guarded by the instance lock, and the
 * one auto-upload Notification object is kept and reused across calls.
 */
package com.selrovik.common.core.notify;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.selrovik.common.R;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.download.CacheDirManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpConnectionListener;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;

/**
 * This class contains the implement structure for notification.
 * <ul>
 * <li>sendNotificaiton : this method will create a normal notification
 * <li>sendAutoUploadNotificaiton: Create a notification work for autoupload with given look and feel
 * </ul>
 */
public class GlobalNotifyManager implements CacheDirManager.SDCardExistListener, WdHttpConnectionListener {

    private static final String tag = "GlobalNotifyManager";

    /**
     * Message "what" codes handled by handlerGlobalNotify; each selects which listener callback is
     * run for that message.
     */
    private static final int HANDLER_KEY_NOTIFY_NETWORK_CONNECTIVITY= 0;
    private static final int HANDLER_KEY_SHOW_NETWORK_STATUS= 1;
    private static final int HANDLER_KEY_NO_SDCARD= 2;
    private static final int HANDLER_KEY_NOSPACE_INSDCARD= 3;
    private static final int HANDLER_KEY_ORION_USER_INVALID_401= 5;
    private static final int HANDLER_KEY_DEVICE_DB_UPDATED = 6;

    /**
     * Status-bar notification IDs; posting again with the same ID replaces that notification, and
     * cancelNotification removes it by ID.
     */
    public static final int NOTIFY_ID_NOSPACE_INSDCARD = 0;
    public static final int NOTIFY_ID_AUTO_UPLOAD = 1;
    public static final int NOTIFY_ID_VERSION_NEED_UPGRADE = 2;

    public static final int NOTIFY_ID_NO_SDCARD = 10;

    /**
     * Last value passed to showNetworkStatus, using the codes listed in onHttpConnecting; it
     * starts at -1, meaning unknown.
     */
    public int latestNetworkStatus = -1;

    private final Context context;
    private final int iconLuncherResId;

    /**
     * Registered callbacks, read and changed only under this instance's lock through the
     * synchronized methods below.
     */
    private ArrayList<GlobalNotifyListener> listeners = new ArrayList<GlobalNotifyManager.GlobalNotifyListener> ();

    private Notification mAutoUploadNotification;

    /**
     * Duplicates are ignored by an equals check, so a listener is called at most once per event
     * however often it is added.
     */
    public synchronized void addListener(GlobalNotifyListener listener) {
        Log.d(tag, " addListener >> " + listener);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(GlobalNotifyListener listener) {
        Log.d(tag, " removeListener >> " + listener);
        listeners.remove(listener);
    }

    /**
     * Returns a copy so the handler can loop over listeners outside the lock, while a callback
     * adds or removes listeners, without a ConcurrentModificationException.
     */
    private synchronized ArrayList<GlobalNotifyListener> snapshotListeners() {
        return new ArrayList<GlobalNotifyListener>(listeners);
    }


    /**
     * Optional source of localized titles and messages; each text getter below falls back to a
     * fixed string when this is null.
     */
    private DisplayTextInterface displayTextInterface;

    public interface DisplayTextInterface {
        public String getNoEnoughSpaceTitle();

        public String getNoEnoughSpaceMsg();

        public String getNoSdCardTitle();

        public String getNoSdCardMsg();

        public String getVersionNeedUpgradeTitle();

        public String getVersionNeedUpgradeMsg();
    }

    /**
     * Kept only for the calling code; no method in this class reads iconLuncherResId, and
     * notifications use a fixed drawable instead.
     */
    public GlobalNotifyManager(Context context, int iconLuncherResId, DisplayTextInterface displayTextInterface) {
        this.context = context;
        this.iconLuncherResId = iconLuncherResId;
        this.displayTextInterface = displayTextInterface;
    }

    public interface GlobalNotifyListener {
        public void onGlobalNetworkConnectNotify();

        public void onGlobalShowNetworkStatusNotify(int networkStatus);

        public void onGlobalNoSDCardNotify();
        public void onGlobalNoSpaceNotify();

        public void onGlobalOrionInvalidUserNotify(Device device, String errorCodeString);

        public void onGlobalDeviceDBNotify(Device device);
    }

    @Override
    public void onHttpConnecting(final HttpClient httpClient, final boolean isConnectToServer,
            final boolean isLocalNetwork) {
        // Example: isConnectToServer false while NetworkDetect reports the device network as
        // usable gives -1 (unknown), which showNetworkStatus turns into a hidden view.
        int networkStatus = -1;

        // 1: local network, 2: internet, 0: network unavailable, -1: unknown
        if (isConnectToServer) {
            networkStatus = isLocalNetwork ? 1 : 2;
        } else {
            networkStatus = NetworkDetect.isNetworkOk(context) ? -1 : 0;
        }

        // The status is sent through the handler, so listeners get it on the handler's thread and
        // not on the HTTP thread.
        Message msg = new Message();
        msg.what = HANDLER_KEY_SHOW_NETWORK_STATUS;
        msg.arg1 = networkStatus;
        handlerGlobalNotify.sendMessage(msg);
    }

    @Override
    public void onHttpConnecting(boolean isConnectToServer, boolean isLocalNetwork) {
    }

    /**
     * Maps a status code to a colored, visible indicator: 2 blue, 1 green, 0 red, and -1 hides it.
     * Any other value updates latestNetworkStatus but leaves the view as it was.
     */
    public void showNetworkStatus(ImageView ibView, int networkStatus) {
        int color = Color.TRANSPARENT;

        // Exceptions, such as a null view, are logged and not rethrown, so a bad view never breaks
        // the caller.
        try {
            latestNetworkStatus = networkStatus;

            switch (networkStatus) {
            case 2:
                color = Color.BLUE;
                ibView.setBackgroundColor(color);
                ibView.setVisibility(View.VISIBLE);
                break;

            case 1:
                color = Color.GREEN;
                ibView.setBackgroundColor(color);
                ibView.setVisibility(View.VISIBLE);
                break;

            case 0:
                color = Color.RED;
                ibView.setBackgroundColor(color);
                ibView.setVisibility(View.VISIBLE);
                break;

            case -1:
            ibView.setVisibility(View.GONE);
            break;
            }
        } catch (Exception e) {
            Log.e(tag, "showNetworkStatus", e);
        }
    }

    /**
     * Removes the no-SD-card notification and closes any open warning dialog once storage is
     * mounted again.
     */
    @Override
    public void onMountedSDCardNotify() {
        // Mount SD Card Event
        cancelNotification(context, NOTIFY_ID_NO_SDCARD);

        try {
            if (sdCardRequiredWarning != null) {
                sdCardRequiredWarning.dismiss();
                sdCardRequiredWarning = null;
            }
        } catch (Exception e) {
            Log.e(tag, "sdCardRequiredWarning -> dismiss", e);
        }
    }

    /**
     * Posts the no-SD-card notification and closes any existing warning dialog. It then tells
     * listeners one second later through the delayed handler message.
     */
    @Override
    public void onNoSDCardNotify() {
        String noSdCardTitle;
        if (displayTextInterface != null) {
            noSdCardTitle = displayTextInterface.getNoSdCardTitle();
        } else {
            noSdCardTitle = "No SD Card";
        }

        String noSdCardMsg;
        if (displayTextInterface != null) {
            noSdCardMsg = displayTextInterface.getNoSdCardMsg();
        } else {
            noSdCardMsg = "SD card required for storage. Please insert";
        }
        sendNotificaiton(NOTIFY_ID_NO_SDCARD,
                noSdCardTitle,
                noSdCardMsg);

        try {
            if (sdCardRequiredWarning != null) {
                sdCardRequiredWarning.dismiss();
                sdCardRequiredWarning = null;
            }
        } catch (Exception e) {
            Log.e(tag, "sdCardRequiredWarning -> dismiss", e);
        }

        // The 1000 ms delay lets the listeners' onGlobalNoSDCardNotify run after the dismissal
        // above has taken effect.
        try {
            Message msg = new Message();
            msg.what = HANDLER_KEY_NO_SDCARD;
            handlerGlobalNotify.sendMessageDelayed(msg, 1000);
        } catch (Exception ex) {
            Log.w(tag, "onNoSDCardMessageDialog", ex);
        }
    }

    /**
     * Dialog held so the SD-card handlers can dismiss it; each dismissal also clears it to null,
     * so a second event doesn't dismiss the same dialog again.
     */
    public Dialog sdCardRequiredWarning = null;

    /**
     * Posts the no-space notification and then sends the handler message, so listeners hear of it
     * after the post has been scheduled. Any failure is logged.
     */
    public void sendNoSpaceOnSDCardNotification() {
        try {
            String noEnoughSpaceTitle;
            if (displayTextInterface != null) {
                noEnoughSpaceTitle = displayTextInterface.getNoEnoughSpaceTitle();
            } else {
                noEnoughSpaceTitle = "Uploading";
            }

            String noEnoughSpaceMsg;
            if (displayTextInterface != null) {
                noEnoughSpaceMsg = displayTextInterface.getNoEnoughSpaceMsg();
            } else {
                noEnoughSpaceMsg = "Uploading";
            }
            sendNotificaiton(NOTIFY_ID_NOSPACE_INSDCARD,
                    noEnoughSpaceTitle,
                    noEnoughSpaceMsg);

            Message msg = new Message();
            msg.what = HANDLER_KEY_NOSPACE_INSDCARD;
            handlerGlobalNotify.sendMessage(msg);
        } catch (Exception ex) {
            Log.w(tag, "sendNoSpaceOnSDCardNotification", ex);
        }
    }

    /**
     * Cancel the notification with given notification id
     * @param notifyId the notification ID associate to the notification needed to be canceled
     */
    public static void cancelNotification(final Context context, int notifyId) {
        // Static so it can be used without an instance; cancelling an ID that is not showing does
        // nothing.
        NotificationManager notificaitonManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificaitonManager.cancel(notifyId);
    }


    /**
     * Call this method by other component to create a notification.<br>
     * The notification is posted from a new background thread.
     *
     * @param notificationId Use to differentiate if this notification should be updated or needed to create new one
     * @param contentTitle is the title showed in the notification bar
     * @param contentText is the text showed in the detail standard view
     */
    public void sendNotificaiton(final int notificationId, final String contentTitle, final String contentText) {
        // The notification is built and posted on the worker thread; any exception there is only
        // logged, so the caller never learns that it failed.
        Runnable work = new Runnable() {
             @Override
             public void run() {
                 try {
                     NotificationManager notificaitonManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                     // Each call builds a new Notification with a fixed icon, the title as ticker
                     // text and the current time.
                     Notification notification =  new Notification(R.drawable.notification_bar_prinetor_logo, contentTitle, System.currentTimeMillis());
                     notification.defaults |= Notification.DEFAULT_SOUND;
                     // With FLAG_ONLY_ALERT_ONCE, reposting the same ID updates the text without
                     // playing the default sound again.
                     notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;


                     //Fire an Intent to change to the new Activity class, here is used for notification message's touch action
                     Intent notificationIntent = new Intent(context, GlobalNotifyManager.class);
                     // Creates a Pending Intent incorporating the above Intent
                     PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                     notification.contentIntent = contentIntent;

                     // Set the information to the notification mesage
                     notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                     notificaitonManager.notify(notificationId, notification);
                 } catch (Exception e) {
                     Log.w(tag, "sendNotificaiton", e);
                 }
             }
        };

        // A new thread is started for every call, so notifications sent close together may be
        // posted in any order.
        Thread newThread = new Thread(work);
        newThread.start();
     }


     /**
      * Create a notification work for autoupload with given look and feel.<br>
      * <b>WARNNING:</b>If called in main thread, the thread might be blocked until the notification bar is truly responded.
      *
      * @param notificationId Use to differentiate if this notification should be updated or needed to create new one
      * @param title is the title showed in the notification bar
      * @param tickerTextMsg is the text showed in the notification bar
      * @param contentText is the text showed in the detail standard view
      * @param intent the intent fired by caller
      * @param deleteIntent the intent fired when the notification is cleared
      */
     public void sendAutoUploadNotificaiton(int notificationId, String title, String tickerTextMsg, String contentText, PendingIntent intent, PendingIntent deleteIntent) {
        // Unlike sendNotificaiton, this runs on the caller's thread and reuses one Notification
        // object.
        try {
            NotificationManager notificaitonManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The icon and FLAG_AUTO_CANCEL are set only when the shared object is first created.
            // Later calls keep them and change only the fields below.
            if (mAutoUploadNotification == null) {
                mAutoUploadNotification = new Notification();
                mAutoUploadNotification.icon = R.drawable.notification_bar_prinetor_logo;
                mAutoUploadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            }

            // Set scrolling text (Ticker Text) in notification status bar
            mAutoUploadNotification.tickerText = tickerTextMsg;;
            // The timestamp is refreshed on every call, so the notification shows the time of the
            // latest progress update.
            mAutoUploadNotification.when = System.currentTimeMillis();

            mAutoUploadNotification.setLatestEventInfo(context, title, contentText, intent);
            // The delete intent is replaced on each call; passing null removes the one from an
            // earlier call.
            mAutoUploadNotification.deleteIntent = deleteIntent;

            notificaitonManager.notify(notificationId, mAutoUploadNotification);
        } catch (Exception e) {
            Log.w(tag, "sendNotificaiton", e);
        }
    }


     /**
      * Send massage that Version need to be upgraded to application
      */
     public void upgradeNotification() {
         // Texts are resolved the same way as the SD-card messages, and the notification is posted
         // with NOTIFY_ID_VERSION_NEED_UPGRADE.
         String versionNeedUpgradeTitle;
         if (displayTextInterface != null) {
             versionNeedUpgradeTitle = displayTextInterface.getVersionNeedUpgradeTitle();
         } else {
             versionNeedUpgradeTitle = "Version Need to Upgrade";
         }

         String versionNeedUpgradeMsg;
         if (displayTextInterface != null) {
             versionNeedUpgradeMsg = displayTextInterface.getVersionNeedUpgradeMsg();
         } else {
             versionNeedUpgradeMsg = "WD Photos update required to support this version of NAS firmware. Please update WD Photos version.";
         }
        sendNotificaiton(NOTIFY_ID_VERSION_NEED_UPGRADE,
                versionNeedUpgradeTitle,
                versionNeedUpgradeMsg);
    }

     /**
      * The device goes in msg.obj and the error text in the message Bundle under the key
      * "errorCodeString"; the handler reads both back with that key.
      */
     public void showOrion401Message(Device device, String errorCodeString) {
         Message msg = new Message();
         msg.what = HANDLER_KEY_ORION_USER_INVALID_401;
         msg.obj = device;
         msg.getData().putString("errorCodeString", errorCodeString);
         handlerGlobalNotify.sendMessage(msg);
     }

     public void sendConnectivityNotify() {
         try {
             Message msg = new Message();
             msg.what = HANDLER_KEY_NOTIFY_NETWORK_CONNECTIVITY;
             handlerGlobalNotify.sendMessage(msg);
         } catch (Exception ex) {
             Log.w(tag, "sendConnectivityNotify", ex);
         }
     }

     /**
      * Only sends the device to listeners through the handler; it posts no status-bar
      * notification.
      */
     public void sendlDeviceDBUpdatedNotify(final Device device) {
         try {
             final Message msg = new Message();
             msg.what = HANDLER_KEY_DEVICE_DB_UPDATED;
             msg.obj = device;
             handlerGlobalNotify.sendMessage(msg);
         } catch (Exception ex) {
             Log.w(tag, "sendConnectivityNotify", ex);
         }
     }


     /**
      * Created with the no-argument Handler constructor when the manager is constructed. It is
      * bound to that thread's Looper, and every listener callback runs on that thread.
      */
     public Handler handlerGlobalNotify = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             try {
                 // A fresh copy is taken for each message, so listeners registered after the
                 // message was sent still receive it.
                 ArrayList<GlobalNotifyListener> listeners = snapshotListeners();
                 switch (msg.what) {
                 case HANDLER_KEY_NOTIFY_NETWORK_CONNECTIVITY:
                     for (GlobalNotifyListener itemListener : listeners) {
                         itemListener.onGlobalNetworkConnectNotify();
                     }
                     break;

                 case HANDLER_KEY_SHOW_NETWORK_STATUS:
                     for (GlobalNotifyListener itemListener : listeners) {
                         itemListener.onGlobalShowNetworkStatusNotify(msg.arg1);
                     }
                     break;

                 case HANDLER_KEY_NO_SDCARD:
                     for (GlobalNotifyListener itemListener : listeners) {
                         itemListener.onGlobalNoSDCardNotify();
                     }
                     break;

                 case HANDLER_KEY_NOSPACE_INSDCARD:
                     for (GlobalNotifyListener itemListener : listeners) {
                         itemListener.onGlobalNoSpaceNotify();
                     }
                     break;

                 case HANDLER_KEY_ORION_USER_INVALID_401:
                     for (GlobalNotifyListener itemListener : listeners) {
                         // The device and error string are read again for each listener; every
                         // listener receives the same objects.
                         Device device = (Device) msg.obj;
                         String errorCodeString = msg.getData().getString("errorCodeString");
                         itemListener.onGlobalOrionInvalidUserNotify(device, errorCodeString);
                     }
                     break;

                 case HANDLER_KEY_DEVICE_DB_UPDATED:
                     for (GlobalNotifyListener itemListener : listeners) {
                         Device device = (Device) msg.obj;
                         itemListener.onGlobalDeviceDBNotify(device);
                     }
                     break;
                 }
             } catch (Exception ex) {
                 Log.e(tag, "handler", ex);
             }

         }
    };

}
