/*
 * Reads delimited text one line at a time, from a stream that may be gzip-compressed or from a
 * string, splitting each line on a fixed separator; callers loop on readLine() until it returns
 * null, then call close().
 */
package com.prinetor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

public class CsvParser {

	private static final String tag = "CsvParser";
	private final BufferedReader reader;
	private final String split;
	/**
	 * @param zipped true if the original file is zipped
	 * @param split the split string to parse each line
	 * @throws IOException
	 */
	public CsvParser(InputStream in, boolean zipped, String split) throws IOException{
		GZIPInputStream zipInput = null;
		if (zipped)
			zipInput = new GZIPInputStream(in);
		// With no charset given, InputStreamReader decodes using the platform default.
		reader = new BufferedReader(new InputStreamReader(zipped ? zipInput : in));
		this.split = split;
	}
	public CsvParser(String source, String split) throws IOException{
		reader = new BufferedReader(new StringReader(source));
		this.split = split;
	}
	/**
	 * @return a array String split by the predefined split string or null if end of the stream
	 * @throws IOException
	 */
	public String[] readLine() throws IOException{
		String line = reader.readLine();
		if (null==line)
			return null;
		// The separator is a regular expression, and trailing empty fields are dropped: "a,b,,"
		// split on "," gives [a, b].
		return line.split(split);		
	}
	/**
	 * close the reader, which also closes the underlying stream.
	 */
	public void close(){
		try {
			reader.close();
		} catch (IOException e) {
			Log.e(tag,"",e);
		}
	}
}
