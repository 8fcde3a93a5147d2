/*
 * Runs a fixed sequence of device health checks, one asynchronous task per step, and adds a titled
 * row to the indicator panel for each. currentState numbers the steps. processHealthCheckMonitor
 * decides on a new thread whether to stop or to advance, and startHealthCheckMonitor builds the
 * row and task for the new state. The tasks share this activity's httpClient and isLan flag.
 * appendRequestResponse collects request and status text in healthCheckReport, and endHealthCheck
 * reveals the done panel, whose share button sends that report as plain text.
 */
package com.prinetor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractActivity;

public class HealthCheckActivity extends AbstractActivity{

	public static final String tag = HealthCheckActivity.class.getName();
	
	/**
	 * The values are consecutive because the monitor advances with currentState++; reordering them
	 * reorders the checks and moves the stop rules.
	 */
	static final int STATE_IDLE = 0;
	static final int STATE_INTERNET = 1;
	static final int STATE_DEVICE_USER_SERVER = 2;
	static final int STATE_LAN_CONNECT = 3;
	static final int STATE_WAN_CONNECT = 4;
	static final int STATE_DEVICE = 5;
	static final int STATE_LOGIN = 6;
	static final int STATE_USERS = 7;
	static final int STATE_SHARES = 8;
	
	private Device device;
	private LinearLayout indicatorPanel;	
	private LinearLayout donePanel;
	
	int currentState;
	private HealthCheckTask currentTask;
	DefaultWdHttpClient httpClient;
	StringBuffer healthCheckReport;
	
	/**
	 * Starts true and is cleared by LanConnectCheckTask; after that, later checks use the WAN URL
	 * and a failed WAN check ends the run.
	 */
	boolean isLan = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_check);

		Bundle extras = getIntent().getExtras();
		// Callers must put the Device parcel under HealthCheckActivity.tag, which is the class
		// name.
		device = (Device)extras.getParcelable(tag);
		
		String title = this.getString(R.string.Device_Health_Check_title);
		setTitle(title);
		
		indicatorPanel = (LinearLayout)findViewById(R.id.health_points);
		donePanel = (LinearLayout)findViewById(R.id.done_control);
		
		currentState = STATE_IDLE;		
		httpClient = new DefaultWdHttpClient(30000,30000);
		healthCheckReport = new StringBuffer(); 
		
		processHealthCheckMonitor();
	}
	
	/**
	 * Example from onCreate: the state is STATE_IDLE and no branch matches, so the state becomes
	 * STATE_INTERNET and the Internet check starts. currentTask is null at that point, but the
	 * state tests fail first, so isSuccess is never read.
	 */
	void processHealthCheckMonitor(){
		Thread healthMonitorTask = new Thread(new Runnable(){
			public void run(){				
				if((currentState == STATE_INTERNET || currentState == STATE_DEVICE_USER_SERVER) && currentTask.isSuccess == false){
					endHealthCheck();
				}else if(currentState == STATE_WAN_CONNECT && currentTask.isSuccess == false && isLan == false){
					endHealthCheck();
				}else if(currentState == STATE_SHARES){
					endHealthCheck();
				}else{
					currentState ++;
					startHealthCheckMonitor();
				}
			}
		});
		
		healthMonitorTask.start();
	}
	
	/**
	 * Runs on the monitor thread; STATE_IDLE or an unknown state creates no task and does nothing.
	 */
	private void startHealthCheckMonitor(){

		HealthCheckTask task = null;
		RelativeLayout layout = null;


		switch (currentState){
		case STATE_IDLE:
			break;
		case STATE_INTERNET:
			layout = createHealthItem("Internet connectivity:");
			task = new InternetCheckTask(this, layout);
			break;
		case STATE_DEVICE_USER_SERVER:
			layout = createHealthItem("User Account:");
			task = new DeviceUserServerCheckTask(this, device, layout);
			break;
		case STATE_LAN_CONNECT:
			layout = createHealthItem("Connect locally:");
			task = new LanConnectCheckTask(this, device, layout);
			break;
		case STATE_WAN_CONNECT:
			layout = createHealthItem("Connect over Internet:");
			task = new WanConnectCheckTask(this, device, layout);
			break;
		case STATE_DEVICE:
			layout = createHealthItem("Device details:");
			task = new DeviceCheckTask(this, device, layout);
			break;
		case STATE_LOGIN:
			layout = createHealthItem("Device Login:");
			task = new LoginCheckTask(this, device, layout);
			break;
		case STATE_USERS:
			layout = createHealthItem("Device Users:");
			task = new UsersCheckTask(this, device, layout);
			break;
		case STATE_SHARES:
			layout = createHealthItem("Device Shares:");
			task = new SharesCheckTask(this, device, layout);
			break;
		default:
			break;
		}
		
		// The row is added and currentTask is set before the task executes, so the next monitor
		// decision reads this task's isSuccess.
		if (task != null){
			updateUIThread(layout);
			
			currentTask = task;
			
			AsyncTaskInstrumentation.execute(task);
		}
	}
	
	/**
	 * Views may only be changed on the UI thread, so the add is posted there; a null view is
	 * skipped.
	 */
	private void updateUIThread(final View view){
		if (view != null){
			runOnUiThread(new Runnable(){
				public void run(){
					indicatorPanel.addView(view);
				}
			});
		}
	}
	
	private RelativeLayout createHealthItem(String title){
		RelativeLayout layout = null;
		try{
			LayoutInflater inflater = getLayoutInflater();
			layout = (RelativeLayout)inflater.inflate(R.layout.health_check_item, null);
			
			TextView internetCheckText = (TextView)layout.findViewById(R.id.item_name);	
			internetCheckText.setText(title);
		}catch(Exception e){
			Log.w(tag, e.getMessage());
			// If inflation fails, an empty layout is returned so the step still gets a row, just
			// without a title.
			layout = new RelativeLayout(HealthCheckActivity.this);
		}
		
		return layout;
	}
	
	/**
	 * Called from the monitor thread, so showing the panel is posted through runOnUiThread; the
	 * shared httpClient is closed last.
	 */
	private void endHealthCheck(){
		Button doneButton = (Button)donePanel.findViewById(R.id.done_btn);
		doneButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		Button shareButton = (Button)donePanel.findViewById(R.id.share_btn);
		shareButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Device Health Check Report");
				shareIntent.putExtra(Intent.EXTRA_TEXT, healthCheckReport.toString());
				startActivity(Intent.createChooser(shareIntent, "Send Health Check Report"));
			}
		});
		
		runOnUiThread(new Runnable(){
			public void run(){
				donePanel.setVisibility(View.VISIBLE);
			}
		});
		
		if (httpClient != null){
			httpClient.close();
		}
		
		
	}

	/**
	 * Nothing is recorded unless request and status are both non-null; response is optional.
	 */
	void appendRequestResponse(String request, String status, String response){
		if (request != null && status != null){
			try{
				// keep the auth parameters out of the report
				int index = request.indexOf("device_user_auth");
				if (index > 0){
					request = request.substring(0, index);
				}
				
				healthCheckReport.append("\r\n---------------------------------\r\n");
				healthCheckReport.append(request);
				healthCheckReport.append("\r\n");
				healthCheckReport.append(status);
				if (response != null){
					healthCheckReport.append("\r\n");
					healthCheckReport.append(response);
				}
			}catch(Exception e){
			}
			
		}
	}
}
