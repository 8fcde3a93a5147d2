/*
 * Tracks an upload by file counts and byte counts. The byte setters store values divided by 1024,
 * while the four-argument constructor stores the values as given. getProgress derives a whole
 * percentage from the stored counts and caches it for toString.
 */
package com.prinetor.model;

public class UploadProgressBean {

	private Long byteSizeTotal = 0l;

	private Long byteSizeCount = 0l;

	private Integer fileCount = 0;

	private Integer fileTotal = 0;

	private Integer progress = 0;

	public UploadProgressBean() {
		super();
	}

	public UploadProgressBean(Integer file_count, Integer file_total,
			Long byte_size_count, Long byte_size_tatal) {
		this.fileCount = file_count;
		this.fileTotal = file_total;
		this.byteSizeCount = byte_size_count;
		this.byteSizeTotal = byte_size_tatal;
	}

	public Long getByteSizeTotal() {
		return byteSizeTotal;
	}

	public void setByteSizeTotal(Long byteSizeTotal) {
		// Integer division truncates: 1500 becomes 1. Passing null throws NullPointerException on
		// unboxing.
		this.byteSizeTotal = byteSizeTotal / 1024;
	}

	public Long getByteSizeCount() {
		return byteSizeCount;
	}

	public void setByteSizeCount(Long byteSizeCount) {
		this.byteSizeCount = byteSizeCount / 1024;
	}

	public Integer getFileCount() {
		return fileCount;
	}

	public void setFileCount(Integer fileCount) {
		this.fileCount = fileCount;
	}

	public Integer getFileTotal() {
		return fileTotal;
	}

	public void setFileTotal(Integer fileTotal) {
		this.fileTotal = fileTotal;
	}

	public int getProgress() {
		// A zero total yields 0 instead of dividing by zero.
		if (byteSizeTotal != 0) {
			double rate = (double) (byteSizeCount) / (double) (byteSizeTotal);
			rate *= 100;
			// The cast truncates: count 512 of total 2048 gives 25, and 2047 of 2048 gives 99, not
			// 100.
			progress = (int) rate;
		} else {
			progress = 0;
		}
		return progress;
	}

	@Override
	public String toString() {

		String byteSizeTotalString = "byteSizeTotal=" + byteSizeTotal;
		String byteSizeCountString = ",byteSizeCount=" + byteSizeCount;
		String fileTotalString = ",fileTotal=" + fileTotal;
		String fileCountString = ",fileCount=" + fileCount;
		// Shows the value cached by the last getProgress call, or 0 if it has never been called.
		String progressString = ",progress=" + progress;

		return "UploadProgressBean={" + byteSizeTotalString
				+ byteSizeCountString + fileTotalString + fileCountString
				+ progressString + "}";
	}
}
