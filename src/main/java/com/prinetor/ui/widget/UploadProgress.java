package com.prinetor.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prinetor.R;
import com.prinetor.model.UploadProgressBean;

/**
 * Upload progress: the bar, files sent of all files and KB sent of all KB.
 */
public class UploadProgress extends ProgressDialog {
	private TextView fileCount;
	private TextView fileTotal;
	private TextView kbCount;
	private TextView kbTotal;
	private UploadProgressBean bean;

	public UploadProgress(Context context) {
		super(context);
	}

	@Override
	protected View createProgressView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.upload_progress, null);
		fileCount = (TextView) view.findViewById(R.id.upload_file_count);
		fileTotal = (TextView) view.findViewById(R.id.upload_file_total);
		kbCount = (TextView) view.findViewById(R.id.upload_kb_count);
		kbTotal = (TextView) view.findViewById(R.id.upload_kb_total);
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCounts();
	}

	/**
	 * The bean's byte sizes are already in KB.
	 */
	public void setProgress(UploadProgressBean bean) {
		this.bean = bean;
		setProgress(bean.getProgress());
		showCounts();
	}

	private void showCounts() {
		if (bean != null && fileCount != null) {
			fileCount.setText(String.valueOf(bean.getFileCount()));
			fileTotal.setText(String.valueOf(bean.getFileTotal()));
			kbCount.setText(String.valueOf(bean.getByteSizeCount()));
			kbTotal.setText(bean.getByteSizeTotal() + " KB");
		}
	}
}
