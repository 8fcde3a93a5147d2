/*
 * Holds upload progress as file and byte counters and derives a whole-number percentage from the
 * byte pair. The setters divide bytes by 1024, while the constructor stores its values unchanged,
 * so the two byte fields share units only when both are set the same way.
 */
package com.selrovik.common.core.upload;

public class UploadProgressBean {
	private Long byteSizeTotal = 0L;
	private Long byteSizeCount = 0L;
	private Integer fileCount = 0;
	private Integer fileTotal = 0;
	private Integer progress = 0;
	
	public UploadProgressBean(){}
	public UploadProgressBean(Integer file_count,Integer file_total,Long byte_size_count,Long byte_size_tatal){
		fileCount = file_count;
		fileTotal = file_total;
		byteSizeCount = byte_size_count;
		byteSizeTotal = byte_size_tatal;
	}
	
	public Long getByteSizeTotal() {
		return byteSizeTotal;
	}

	/**
	 * This is integer division: setByteSizeTotal(2048) stores 2, and any value under 1024 stores
	 * 0.
	 */
	public void setByteSizeTotal(Long byteSizeTotal) {
		this.byteSizeTotal = byteSizeTotal/1024L;
	}

	public Long getByteSizeCount() {
		return byteSizeCount;
	}

	public void setByteSizeCount(Long byteSizeCount) {
		this.byteSizeCount = byteSizeCount/1024L;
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

	/**
	 * Divides count by total in double and truncates, so 512 of 1024 gives 50, and a zero total
	 * yields 0 without dividing. The value is kept in progress, which toString prints, so toString
	 * shows the last computed result.
	 */
	public int getProgress(){
		if(byteSizeTotal!=0){
			double rate = ((double)this.byteSizeCount)/this.byteSizeTotal;
			progress = (int)(rate*100);
		}else{
			progress = 0;
		}
		return progress;
	}
	
	@Override
	public String toString() {
		String sbyteSizeTotal = "byteSizeTotal="+byteSizeTotal;
		String sbyteSizeCount = ",byteSizeCount="+byteSizeCount;
		String stotal = ",fileTotal="+fileTotal;
		String scount = ",fileCount="+fileCount;
		String sprogress = ",progress="+progress;
		return "UploadProgressBean={"+sbyteSizeTotal+sbyteSizeCount+stotal+scount+sprogress+"}";
	}
}
