/*
 * Shows the connection type as a one-letter label, a red "L" for a local network and a blue "W"
 * otherwise, with a progress bar while a connection attempt runs. Network changes from a
 * WanLanDetector and HTTP connection callbacks are each turned into a Message. Its what selects
 * LAN, WAN or offline, and its arg1 is 1 while connecting. mHandler applies these messages to the
 * views, so callbacks that arrive on other threads touch the views only on the handler's thread.
 */
package com.selrovik.common.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.common.R;
import com.selrovik.common.core.device.DeviceWanLanState;
import com.selrovik.common.core.device.WanLanDetector;
import com.selrovik.common.utils.http.WdHttpConnectionListener;

import org.apache.http.client.HttpClient;

public class ConnectTypePanel extends FrameLayout implements WanLanDetector.DeviceWanLanChangeListener, WdHttpConnectionListener {
	
	private ProgressBar progressBar;
	private TextView stateText;
	
	public static final int HANDLE_STATE_LAN = 0;
	public static final int HANDLE_STATE_WAN = 1;
	public static final int HANDLE_STATE_OFFLINE = 2;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the panel.
	 */
	private Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    	case HANDLE_STATE_LAN :
	    		// arg1 is 1 only when it comes from onHttpConnecting with isConnect true; detector
	    		// messages leave it at 0, so they hide the progress bar.
	    		if(msg.arg1 == 1){
	    			progressBar.setVisibility(View.VISIBLE);
	    		}else {
	    			progressBar.setVisibility(View.GONE);
				}
	    		showLanState();
	    		break;
	    		
	    	case HANDLE_STATE_WAN :
	    		if(msg.arg1 == 1){
	    			progressBar.setVisibility(View.VISIBLE);
	    		}else {
	    			progressBar.setVisibility(View.GONE);
				}
	    		showWanState();
	    		break;
	    		
	    	case HANDLE_STATE_OFFLINE :
	    		// Offline only hides the progress bar; the label keeps whichever letter it last
	    		// showed.
	    		progressBar.setVisibility(View.GONE);
	    	default:
				break;		
			}
	    }
	};
	
	public ConnectTypePanel(Context context) {
		super(context);
		initView(context);
	}
	
	public ConnectTypePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public ConnectTypePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	@Override
	public void onDeviceWanLanChanged(DeviceWanLanState state)	{
		Message msg = new Message();
		// isLan is consulted only for an online device; any offline state maps to
		// HANDLE_STATE_OFFLINE.
		if(state.isOnLine()){
			if(state.isLan()){
				msg.what = HANDLE_STATE_LAN;
			}else {
				msg.what = HANDLE_STATE_WAN;
			}
		}else {
			msg.what = HANDLE_STATE_OFFLINE;
		}
		
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void onHttpConnecting(boolean isConnect, boolean isLocalNetwork){
		Message msg = new Message();
		if(isLocalNetwork){
			msg.what = HANDLE_STATE_LAN;
		}else {
			msg.what = HANDLE_STATE_WAN;
		}
		if(isConnect){
			msg.arg1 = 1;
		}else {
			msg.arg1 = 0;
		}
		
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void onHttpConnecting(HttpClient mHttpClient, boolean isConnect, boolean isLocalNetwork) {
	}
	
	
	private void initView(Context context){
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout panel = (FrameLayout)mInflater.inflate(R.layout.widget_wifi_state, this, true);
		stateText = (TextView)panel.findViewById(R.id.panel_connection_type);
		progressBar = (ProgressBar)panel.findViewById(R.id.panel_progress_bar);
	}
	
	
	public void setTextInvisiable(boolean flag){
		stateText.setVisibility(View.INVISIBLE);
	}
	
	public void showWanState(){
		if(stateText.getVisibility() !=  View.VISIBLE){
			stateText.setVisibility(View.VISIBLE);
		}
		stateText.setTextColor(Color.BLUE);
		stateText.setText("W");
	}
	
	public void showLanState(){
		if(stateText.getVisibility() !=  View.VISIBLE){
			stateText.setVisibility(View.VISIBLE);
		}
		stateText.setTextColor(Color.RED);
		stateText.setText("L");
	}
	
	public TextView getStateText(){
		return stateText;
	}
	
	public ProgressBar getProgressBar(){
		return progressBar;
	}
}
