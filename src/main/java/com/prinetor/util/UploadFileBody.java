/*
 * Sends a file as a multipart body part while reporting the caller's name instead of the file's
 * own name.
 */
package com.prinetor.util;

import java.io.File;

import org.apache.http.entity.mime.content.FileBody;

public class UploadFileBody extends FileBody {
	
	private String fileName;

	public UploadFileBody(File file, String fileName) {
		super(file);
		this.fileName = fileName;
		
	}
	
	@Override
	public String getFilename() {
		return this.fileName;
	
	}

}
