/*
 * Runs the app's startup screen. On a fresh launch, a background Dispatcher resets download,
 * network and cache state and applies the saved server choices. It then posts one message to the
 * main-thread handler, which opens the device list, opens the photo display or reveals the welcome
 * controls. When reopened through goBackWelcome with the "isBack" extra, onCreate skips the
 * Dispatcher and builds the controls directly. initView must run before any control or menuHelper
 * is used. The one alert field is shared by both dialog builders, so the first dialog built is the
 * one every later call shows again.
 */
package com.prinetor.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.NetworkManager;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.AddDeviceHelper;
import com.prinetor.ui.activity.helper.AppSimpleMenuHelper;
import com.prinetor.ui.activity.helper.GetDemoAccountHelper;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

public class WelcomeActivity extends AbstractActivity {
    /** ************************************************
     * Constants
     * *************************************************
     */
    private static final String tag = "WelcomeActivity";

    /**
     * Extra read in onCreate; goBackWelcome sets it to true so the Dispatcher and its routing are
     * skipped and the controls are shown at once.
     */
    public static final String INTENT_PARAM_KEY_IS_BACKED = "isBack";

    /**
     * Message codes for handler; the Dispatcher posts one of the three, and the Connect button
     * posts GO_DEVICES or GO_HUB.
     */
    private static final int HANDLE_KEY_SHOW_WELCOME = 0x00;

    private static final int HANDLE_KEY_GO_DEVICES = 0x01;

    private static final int HANDLE_KEY_GO_HUB = 0x02;

    /** ************************************************
     * Private Members
     * *************************************************
     */
    private TextView versionView;

    /**
     * Current demo-account helper; each View Demo click interrupts the previous one before
     * replacing it, and back or leaving the screen interrupts it too.
     */
    private GetDemoAccountHelper getDemoAccountHelper = null;

    /**
     * Current add-device helper; it is replaced and interrupted the same way as the demo-account
     * helper.
     */
    private AddDeviceHelper addDeviceHelper = null;

    private Button btnConnectNow;

    private Button btnViewDemo;

    /**
     * Looked up in onCreate so that initView can hide it.
     */
    public ImageView networkStatus0;

    /**
     * Container of the welcome controls; it stays null until initView runs, which is why every
     * setVisibility call on it follows an initView call.
     */
    public LinearLayout linearlayout;

    private CheckBox boxDebug;

    private CheckBox boxNetwork;

    private TextView titleBar;

    private int onTouchClickCount = 0;

    /**
     * One dialog shared by showErrorAndClose and showNoSpace; it is built only while null, so a
     * later call shows the first dialog again with its original message and button listener.
     */
    private Dialog alert;

    /**
     * Set once from the intent in onCreate and read by the Dispatcher thread.
     */
    private boolean isBacked;

    /**
     * Assigned in onCreate and again on the Dispatcher thread; both assignments take
     * Preferences.getInstance().
     */
    private Preferences preferences;

    /**
     * Null until initView runs, so the menu callbacks fall back to returning true on the
     * fresh-launch path until the welcome view is built.
     */
    private AppSimpleMenuHelper menuHelper;

    private Button btnProd;

    private Button btnFour;

    private Button btnBetaProd;

    private Button btnFive;

    private Button btnOrionProd;

    private Button btnSeven;

    private Button btnSix;

    private Button btnEight;

    /** ************************************************
     * Override Methods
     * *************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged, and the activity then tries to jump to the device
        // list instead of staying on a half-built screen.
        try {
            super.onCreate(savedInstanceState);

            // The layout is chosen by width: 480 gives the phone layout welcome, 800 gives
            // welcome_tablet.
            int screenWidth = PrineTorApplication.getWidth();

            isBacked = getIntent().getBooleanExtra(INTENT_PARAM_KEY_IS_BACKED,
                    false);

            if (screenWidth < 600) {
                setContentView(R.layout.welcome);
            } else {
                setContentView(R.layout.welcome_tablet);
            }

            networkStatus0 = (ImageView) findViewById(R.id.title_network_status_0);

            preferences = Preferences.getInstance();

            // The return path builds and shows the controls immediately, with no animation, no
            // Dispatcher, and no cache or server reinitialisation.
            if (isBacked) {
                initView();

                linearlayout.setVisibility(View.VISIBLE);
            } else {
                // Without auto sign-in, the stored password is cleared on every fresh launch.
                if (!preferences.isAutoSignIn()) {
                    preferences.setPassword(null);
                }

                CacheAgentManager agent = CacheAgentManager.getInstance();

                Log.d(tag, "check SD card:"
                        + PrineTorApplication.getInstance().hasEnoughFreeSpace());

                // The low-space warning shows only when no cache purge is pending, the storage
                // directory exists and free space is short; a pending purge suppresses it.
                if (!preferences.isClearCacheOnNextLaunch()
                        && agent.checkExternalStorageDirExists()
                        && !PrineTorApplication.getInstance().hasEnoughFreeSpace()) {
                    showNoSpace(getString(R.string.NoEnoughSpace));
                }

                // Initialisation and the cache purge run on this worker thread, and its result
                // reaches the UI only through handler messages.
                Thread dispatcherThread = new Thread(new Dispatcher());
                dispatcherThread.setName(tag + "-->Dispatcher");
                dispatcherThread.start();
            }
        } catch (Exception e) {
            Log.e(tag, "onCreate()", e);
            try { // try to back to home page
                // Fallback if setup failed; its own failure is only logged.
                DevicesActivity.gobackDevices(this);
            } catch (Exception e1) {
                Log.e(tag, "gobackDevices", e);
            }
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // reduce worker queue
            CacheAgentManager.getInstance().cancelDownloadImageRequests();

            // The click counter restarts at zero on each resume.
            onTouchClickCount = 0;

            // check sd card
            Log.d(tag, "check SD card:"
                    + PrineTorApplication.getInstance().hasEnoughFreeSpace());
            // The same storage check as in onCreate, repeated on every resume, for example when
            // the user returns from another activity.
            if (!preferences.isClearCacheOnNextLaunch()
                    && CacheAgentManager.getInstance().checkExternalStorageDirExists()
                    && !PrineTorApplication.getInstance().hasEnoughFreeSpace()) {
                showNoSpace(getString(R.string.NoEnoughSpace));
            }

            // Demo mode is switched off on resume unless a cache purge is pending; the preferences
            // are then reloaded.
            if (!preferences.isClearCacheOnNextLaunch()) {
                preferences.setDemoMode(false);
            }

            // reload pref
            preferences.reload();
        } catch (Exception e) {
            Log.e(tag, "onResume()", e);

            try { // try to back to home page
                DevicesActivity.gobackDevices(this);
            } catch (Exception e1) {
                Log.e(tag, "gobackDevices", e);
            }
        }
    }

    /** ************************************************
     * Event's Handler
     * *************************************************
     */
    public Handler handler = new Handler() {
        // handler is created on the main thread, so handleMessage runs on the UI thread even for
        // messages posted by the Dispatcher thread.
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case HANDLE_KEY_SHOW_WELCOME: {

                        // On the fresh-launch path the controls have not been built yet, so
                        // initView must run before linearlayout is non-null.
                        initView();

                        linearlayout.setVisibility(View.VISIBLE);

                        Animation anim = AnimationUtils.loadAnimation(WelcomeActivity.this,
                                R.anim.splash_in);
                        // Overrides the duration from the animation resource with 600 ms.
                        anim.setDuration(600); // set anim 0.6 second
                        linearlayout.startAnimation(anim);

                        // check the sd card
                        PrineTorApplication.getInstance().checkSDCardInBlockingMode();
                    }
                        break;
    
                    case HANDLE_KEY_GO_DEVICES: {
                        Intent intent = new Intent(WelcomeActivity.this, DevicesActivity.class);
                        // CLEAR_TOP plus finish() leaves no welcome screen below the device list.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        WelcomeActivity.this.overridePendingTransition(R.anim.splash_in,
                                R.anim.splash_out);
                        finish();
                    }
                        break;

                    // Devices saved by DeviceManager are listed by the hub.
                    case HANDLE_KEY_GO_HUB:
                        // This branch has no finish() call, unlike GO_DEVICES.
                        PhotosDisplayActivity.goToPhotosDisplay(WelcomeActivity.this);
                        break;
    
                    default:
                }
            } catch (Exception e) {
                Log.e(tag, "handleMessage()", e);
            }
        }
    };

    /** ************************************************
     * Private Methods
     * *************************************************
     */
    private void initView() {

        // Null-checked because the icon may be absent from the chosen layout.
        if (networkStatus0 != null) {
            networkStatus0.setVisibility(View.GONE);
        }

        linearlayout = (LinearLayout) findViewById(R.id.wel_linearlayout);
        versionView = (TextView) findViewById(R.id.welcome_version);
        btnConnectNow = (Button) findViewById(R.id.welcome_login);
        btnViewDemo = (Button) findViewById(R.id.view_Demo);
        boxDebug = (CheckBox) findViewById(R.id.welcome_debug);
        boxNetwork = (CheckBox) findViewById(R.id.network_status);
        titleBar = (TextView) findViewById(R.id.title);
        titleBar.setText(R.string.Welcome);

        String title = getResources().getString(R.string.AppName);
        String version = getResources().getString(R.string.app_version_name);
        // Shows the app name and version joined by one space.
        versionView.setText(title + ' ' + version);

        // The checkboxes are set before their listeners are attached, so this initial setChecked
        // does not write the values back to Preferences.
        boxDebug.setChecked(preferences.isDebug());
        boxNetwork.setChecked(preferences.isShowNetworkStatus());

        menuHelper = new AppSimpleMenuHelper(this);


        btnProd = (Button) findViewById(R.id.btn_prod);
        btnFour = (Button) findViewById(R.id.btn_four);
        btnFive = (Button) findViewById(R.id.btn_five);

        btnBetaProd = (Button) findViewById(R.id.btn_beta_prod);

        btnOrionProd = (Button) findViewById(R.id.btn_orion_prod);
        btnSeven = (Button) findViewById(R.id.btn_seven);
        btnSix = (Button) findViewById(R.id.btn_six);
        btnEight = (Button) findViewById(R.id.btn_eight);

        btnViewDemo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Interrupting the old helper first keeps at most one demo-account lookup
                    // tracked by this field.
                    if (getDemoAccountHelper != null) {
                        getDemoAccountHelper.interruptProgress();
                    }

                    getDemoAccountHelper = new GetDemoAccountHelper(WelcomeActivity.this);
                    getDemoAccountHelper.startProgressThread("WelcomeActivity --> get demo account ");

                } catch (Exception e) {
                    Log.e(tag, "btnViewDemo->onClick()", e);
                }
            }
        });

        // Connect resolves in a fixed order: no storage directory gives a dialog that exits the
        // app; cached devices go to the device list; devices known to DeviceManager for the
        // current server address go to the hub; otherwise the add-device flow starts.
        btnConnectNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    preferences.setDemoMode(false);

                    if (!CacheAgentManager.getInstance().checkExternalStorageDirExists()) {
                        if (!Thread.currentThread().isInterrupted()) {
                            // The returned dialog is kept on the application's
                            // sdCardRequiredWarning field, and it is null if showing it failed.
                            PrineTorApplication.getInstance().sdCardRequiredWarning =
                                    showErrorAndClose(getString(R.string.NoSdCard));
                        }
                    } else if (CacheAgentManager.getInstance().hasMyDevices()) {
                        // This runs on the UI thread before the message is posted; the Dispatcher
                        // makes the same call with false as the second argument.
                        CacheAgentManager.getInstance().initDevicesList(false, true);

                        if (!Thread.currentThread().isInterrupted()) {
                            handler.sendEmptyMessage(HANDLE_KEY_GO_DEVICES);
                        }
                    } else if (PrineTorApplication.deviceManager.hasMyDevices(PrineTorApplication.serverAddress)) {
                        handler.sendEmptyMessage(HANDLE_KEY_GO_HUB);
                    } else {
                        // Interrupting the previous helper first keeps at most one add-device
                        // lookup tracked by this field.
                        if (addDeviceHelper != null) {
                            addDeviceHelper.interruptProgress();
                        }

                        addDeviceHelper = new AddDeviceHelper(WelcomeActivity.this);
                        addDeviceHelper
                                .startProgressThread("WelcomeActivity --> get device type list ");
                    }
                } catch (Exception e) {
                    Log.e(tag, "btnConnectNow->onClick()", e);
                }
            }
        });

        // Each toggle writes straight to Preferences, with no confirmation step.
        OnCheckedChangeListener debugOnCheckedChangeListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    preferences.setDebug(isChecked);
                } catch (Exception e) {
                    Log.e(tag, "debugOnChecked->onCheckedChanged()", e);
                }
            }
        };

        boxDebug.setOnCheckedChangeListener(debugOnCheckedChangeListener);

        OnCheckedChangeListener networkOnCheckedChangeListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    preferences.setShowNetworkStatus(isChecked);
                } catch (Exception e) {
                    Log.e(tag, "networkOnChecked->onCheckedChanged()", e);
                }
            }
        };

        boxNetwork.setOnCheckedChangeListener(networkOnCheckedChangeListener);

        // Maps the clicked button to a photo server type: btn_four gives 1, btn_five gives 2,
        // btn_beta_prod gives 7, and btn_prod falls to the default 0. changeChoiceBtnStyle then
        // re-reads the type from Preferences to colour the buttons.
        OnClickListener choiceServerBtnOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int serverType = 0;
                    switch (v.getId()) {
                        case R.id.btn_four: {
                            serverType = 1;
                        }
                            break;
                        case R.id.btn_five: {
                            serverType = 2;
                        }
                            break;

                        case R.id.btn_beta_prod: {
                            serverType = 7;
                        }
                            break;
                        default:
                    }

                    PrineTorApplication.getInstance().setBaseURL(serverType);

                    changeChoiceBtnStyle(true);
                } catch (Exception e) {
                    Log.e(tag, "choiceServerBtn->onClick()", e);
                }
            }
        };

        // Maps the clicked button to an Orion server type: btn_orion_prod keeps the initial 3,
        // btn_seven gives 4, btn_six gives 5, btn_eight gives 6.
        OnClickListener choiceOrionServerBtnOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int serverType = 3;
                    switch (v.getId()) {
                        case R.id.btn_seven:
                            serverType = 4;
                            break;
                        case R.id.btn_six:
                            serverType = 5;
                            break;
                        case R.id.btn_eight:
                            serverType = 6;
                            break;
                    }

                    PrineTorApplication.getInstance().setOrionBaseURL(serverType);

                    changeChoiceBtnStyle(true);
                } catch (Exception e) {
                    Log.e(tag, "choiceOrionServerBtn->onClick()", e);
                }
            }
        };

        btnProd.setOnClickListener(choiceServerBtnOnClickListener);

        btnFour.setOnClickListener(choiceServerBtnOnClickListener);

        btnFive.setOnClickListener(choiceServerBtnOnClickListener);
        btnBetaProd.setOnClickListener(choiceServerBtnOnClickListener);

        btnOrionProd.setOnClickListener(choiceOrionServerBtnOnClickListener);

        btnSeven.setOnClickListener(choiceOrionServerBtnOnClickListener);

        btnSix.setOnClickListener(choiceOrionServerBtnOnClickListener);

        btnEight.setOnClickListener(choiceOrionServerBtnOnClickListener);
        
        
        // The server choice controls and both checkboxes start invisible; false also skips the
        // colouring step.
        changeChoiceBtnStyle(false);

    }

    /**
     * Passing a null title selects the plain alert without a custom title.
     */
    private synchronized Dialog showErrorAndClose(String message) {
        return showErrorAndClose(null, message);
    }

    /**
     * Confirming the dialog finishes this activity and exits the application. The method returns
     * null if building or showing the dialog throws.
     */
    private synchronized Dialog showErrorAndClose(String title, String message) {
        try {
            // If a dialog already exists, the title and message of this call are ignored.
            if (alert == null) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WelcomeActivity.this.finish();
                        PrineTorApplication.getInstance().exit();
                    }
                };

                if (title == null) {
                    alert = DialogUtils.makeAlertDialog(WelcomeActivity.this, message, listener);
                } else {
                    alert = DialogUtils.makeAlertDialogWithSpecifyTitle(WelcomeActivity.this,
                            title, message,
                            listener);
                }
            }

            alert.show();
        } catch (Exception e) {
            Log.e(tag, "showErrorAndClose()", e);
            return null;
        }

        return alert;
    }

    /**
     * The same shared-dialog pattern as showErrorAndClose, but its button does nothing beyond
     * dismissing, so the app stays open. If this dialog is built first, later showErrorAndClose
     * calls show it without the exit behaviour.
     */
    private synchronized Dialog showNoSpace(String message) {
        try {
            if (alert == null) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                };

                alert = DialogUtils.makeAlertDialog(WelcomeActivity.this, message, listener);
            }

            alert.show();
        } catch (Exception e) {
            Log.e(tag, "showErrorAndClose()", e);
            return null;
        }

        return alert;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // menuHelper exists only after initView, so before that no helper menu is built and
            // true is returned.
            if (menuHelper != null) {
                return menuHelper.onCreateOptionsMenu(menu);
            }
        } catch (Exception e) {
            Log.e(tag, "onCreateOptionsMenu", e);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            if (menuHelper != null) {
                return menuHelper.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            Log.e(tag, "onCreateOptionsMenu", e);
        }

        return true;
    }

    /**
     * Other activities call this to return to this screen. The extra makes onCreate take the
     * direct path, CLEAR_TOP removes activities above an existing instance, and the calling
     * activity is finished.
     */
    public static void goBackWelcome(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.putExtra(WelcomeActivity.INTENT_PARAM_KEY_IS_BACKED, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        activity.finish();
    }

    /**
     * Back does not simply close the screen: it interrupts both helpers and then exits the whole
     * application. Each stage has its own try, so a failure in the first still lets the exit run.
     */
    @Override
    public void onBackPressed() {

        try {
            if (getDemoAccountHelper != null) {
                getDemoAccountHelper.interruptProgress();
            }

            if (addDeviceHelper != null) {
                addDeviceHelper.interruptProgress();
            }
        } catch (Exception e) {
            Log.e(tag, "onBackPressed", e);
        }

        try {
            finish();
            PrineTorApplication.getInstance().exit();
        } catch (Exception e) {
            Log.e(tag, "PrineTorApplication --> exit", e);
        }
    }

    /**
     * With true, the stored photo server type highlights one button in blue (1 btn_four, 2
     * btn_five, 7 btn_beta_prod, anything else btn_prod) and the Orion type another (4 btn_seven,
     * 5 btn_six, 6 btn_eight, anything else btn_orion_prod); the rest turn white. Then both
     * checkboxes and all eight buttons get the same visibility. INVISIBLE keeps their layout
     * space.
     */
    private void changeChoiceBtnStyle(boolean isVisiable) {
        int flag = isVisiable ? View.VISIBLE : View.INVISIBLE;

        if (isVisiable) {
            // Read from Preferences rather than from the clicked button, so the highlight follows
            // whatever setBaseURL left stored.
            int serverType = Preferences.getInstance().getPhotoServerType();

            switch (serverType) {
                case 1:
                    btnFour.setTextColor(Color.BLUE);
                    btnFive.setTextColor(Color.WHITE);
                    btnProd.setTextColor(Color.WHITE);
                    btnBetaProd.setTextColor(Color.WHITE);
                    break;
                case 2:
                    btnFive.setTextColor(Color.BLUE);
                    btnFour.setTextColor(Color.WHITE);
                    btnProd.setTextColor(Color.WHITE);
                    btnBetaProd.setTextColor(Color.WHITE);
                    break;
                case 7:
                    btnProd.setTextColor(Color.WHITE);
                    btnFive.setTextColor(Color.WHITE);
                    btnFour.setTextColor(Color.WHITE);
                    btnBetaProd.setTextColor(Color.BLUE);
                    break;
                default:
                    btnProd.setTextColor(Color.BLUE);
                    btnFive.setTextColor(Color.WHITE);
                    btnFour.setTextColor(Color.WHITE);
                    btnBetaProd.setTextColor(Color.WHITE);
                    break;
            }

            int orionServerType = Preferences.getInstance().getOrionServerType();

            switch (orionServerType) {
                case 4:
                    btnSeven.setTextColor(Color.BLUE);
                    btnSix.setTextColor(Color.WHITE);
                    btnEight.setTextColor(Color.WHITE);
                    btnOrionProd.setTextColor(Color.WHITE);
                    break;
                case 5:
                    btnSix.setTextColor(Color.BLUE);
                    btnSeven.setTextColor(Color.WHITE);
                    btnEight.setTextColor(Color.WHITE);
                    btnOrionProd.setTextColor(Color.WHITE);
                    break;
                case 6:
                    btnEight.setTextColor(Color.BLUE);
                    btnSeven.setTextColor(Color.WHITE);
                    btnSix.setTextColor(Color.WHITE);
                    btnOrionProd.setTextColor(Color.WHITE);
                    break;
                default:
                    btnOrionProd.setTextColor(Color.BLUE);
                    btnSeven.setTextColor(Color.WHITE);
                    btnSix.setTextColor(Color.WHITE);
                    btnEight.setTextColor(Color.WHITE);
                    break;
            }
        }

        boxDebug.setVisibility(flag);
        boxNetwork.setVisibility(flag);

        btnProd.setVisibility(flag);

        btnFour.setVisibility(flag);

        btnFive.setVisibility(flag);

        btnBetaProd.setVisibility(flag);

        btnSeven.setVisibility(flag);

        btnSix.setVisibility(flag);

        btnEight.setVisibility(flag);

        btnOrionProd.setVisibility(flag);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by the home key interrupts both helpers, the same as back, but the application
        // is not exited.
        try {
            super.onUserLeaveHint();

            if (getDemoAccountHelper != null) {
                getDemoAccountHelper.interruptProgress();
            }

            if (addDeviceHelper != null) {
                addDeviceHelper.interruptProgress();
            }
        } catch (Exception e) {
            Log.e(tag, "onUserLeaveHint()", e);
        }
    }

    /**
     * Purges the cache at most once per request: the flag is cleared right after the purge, so the
     * next launch skips it. It returns whether a purge happened, and the Dispatcher ignores that
     * result.
     */
    private boolean checkAndPurgeCache(boolean isUIThread) {
        Preferences preference = Preferences.getInstance();

        boolean purged = false;
        if (preference.isClearCacheOnNextLaunch()) {
            CacheAgentManager.getInstance().purgeCacheContents();
            preference.setClearCacheOnNextLaunch(false);
            purged = true;
        }

        return purged;
    }

    /** ***************************************************
     * Inner class
     * ****************************************************
     */
    private class Dispatcher implements Runnable {
        /**
         * Runs its steps in order: cancel image downloads, stop network requests, initialise the
         * application, clear the busy flag, re-read preferences, purge the cache if flagged, apply
         * both saved server types, then post exactly one routing message.
         */
        @Override
        public void run() {
            try {
                // reduce worker queue
                CacheAgentManager.getInstance().cancelDownloadImageRequests();

                // stop http request
                NetworkManager.getInstance().stop();

                PrineTorApplication.getInstance().initialize();

                // clear busy flag
                PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);

                // Reassigns the field shared with the UI thread; the value is the same
                // Preferences.getInstance().
                preferences = Preferences.getInstance();

                // check clear cache
                checkAndPurgeCache(false);

                // set base server url
                PrineTorApplication.getInstance().setBaseURL(
                        preferences.getPhotoServerType());

                // Together with the previous call, this applies the saved types before any
                // routing, so the next screen starts with the stored servers.
                PrineTorApplication.getInstance().setOrionBaseURL(
                        preferences.getOrionServerType());

                // The Dispatcher is started only when isBacked is false, so this branch always
                // runs. With saved devices it goes straight to DevicesActivity (the hub for devices
                // saved by DeviceManager); otherwise it shows the welcome controls.
                if (!isBacked) {
                    // The device list is prepared here on the worker thread before GO_DEVICES is
                    // posted, so DevicesActivity starts after the list exists.
                    if (CacheAgentManager.getInstance().hasMyDevices()) {
                        CacheAgentManager.getInstance().initDevicesList(false, false);

                        handler.sendEmptyMessage(HANDLE_KEY_GO_DEVICES);
                    } else if (PrineTorApplication.deviceManager.hasMyDevices(PrineTorApplication.serverAddress)) {
                        // Devices known to DeviceManager for the current server address lead to
                        // PhotosDisplayActivity through HANDLE_KEY_GO_HUB.
                        handler.sendEmptyMessage(HANDLE_KEY_GO_HUB);
                    } else {
                        // Only when neither source has devices does the handler build and fade in
                        // the welcome controls.
                        handler.sendEmptyMessage(HANDLE_KEY_SHOW_WELCOME);
                    }
                } // end if(!isBacked)
            } catch (Exception e) {
                // On failure nothing is posted, so neither navigation nor the welcome controls
                // follow.
                Log.e(tag, "Dispatcher.run()", e);
            }
        }
    }
}
