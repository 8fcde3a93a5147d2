/*
 * Shows upload progress with counts as well as the bar. A caller feeds UploadProgressBean
 * snapshots to setProgress(bean). The bar value goes to the ProgressDialog base, and the count
 * fields are filled by showCounts. The views exist only after onCreate, so a bean given earlier is
 * kept and shown then.
 */
package com.selrovik.common.core.upload;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selrovik.common.R;
import com.selrovik.common.core.widget.ProgressDialog;

import java.util.Locale;

/**
 * Upload progress of UploadFileManager: the bar, files sent of all files and megabytes sent of
 * all megabytes, followed by the suffixes the DisplayTextInterface gives.
 */
public class UploadProgress extends ProgressDialog {
	private final UploadFileManager.DisplayTextInterface displayTextInterface;
	private TextView fileCount;
	private TextView fileTotal;
	private TextView sizeCount;
	private TextView sizeTotal;
	private UploadProgressBean bean;

	public UploadProgress(Context context, UploadFileManager.DisplayTextInterface displayTextInterface) {
		super(context);
		this.displayTextInterface = displayTextInterface;
	}

	@Override
	protected View createProgressView(LayoutInflater inflater) {
		// ProgressDialog.onCreate calls this before the dialog is shown, which is why the four
		// TextViews are null until then.
		View view = inflater.inflate(R.layout.upload_progress, null);
		fileCount = (TextView) view.findViewById(R.id.upload_file_count);
		fileTotal = (TextView) view.findViewById(R.id.upload_file_total);
		sizeCount = (TextView) view.findViewById(R.id.upload_kb_count);
		sizeTotal = (TextView) view.findViewById(R.id.upload_kb_total);
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate has built the view, so a bean set before the first show now
		// appears.
		showCounts();
	}

	/**
	 * The bean's sizes are in units of 1024 bytes.
	 */
	public void setProgress(UploadProgressBean bean) {
		this.bean = bean;
		// Hands the bar value to ProgressDialog.setProgress(int), which also updates the percent
		// text.
		setProgress(bean.getProgress());
		showCounts();
	}

	private void showCounts() {
		// Both checks are needed: bean is null until the first update, and fileCount is null
		// before onCreate.
		if (bean != null && fileCount != null) {
			int total = bean.getFileTotal();
			fileCount.setText(String.valueOf(bean.getFileCount()));
			// The file-count suffix comes after a space; the size suffix below is appended
			// directly.
			fileTotal.setText(total + (displayTextInterface == null ? "" : " " + displayTextInterface.getUploadFileCountSuffixText(total)));
			sizeCount.setText(toMegabytes(bean.getByteSizeCount()));
			sizeTotal.setText(toMegabytes(bean.getByteSizeTotal())
					+ (displayTextInterface == null ? "" : displayTextInterface.getUploadFileSizeSuffixText()));
		}
	}

	private static String toMegabytes(Long kilobytes) {
		// For example, 1536 KB divided by 1024 gives "1.50", and null gives "0.00". Locale.US
		// keeps the decimal point a dot.
		return String.format(Locale.US, "%.2f", (kilobytes == null ? 0 : kilobytes) / 1024.0);
	}
}
