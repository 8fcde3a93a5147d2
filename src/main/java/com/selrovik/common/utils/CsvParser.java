/*
 * Reads delimited text one line at a time from a stream or a string, splitting each line on the
 * given separator with StringUtils.split. The stream may be gzip-compressed. Callers loop on
 * readLine until it returns null, then call close.
 */
package com.selrovik.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

public class CsvParser
{
    private static final String tag = "CsvParser";

    private final BufferedReader reader;
    private final String split;

    public CsvParser(InputStream in, boolean zipped, String split) throws IOException
    {
        // GZIPInputStream reads the gzip header at this point, so a non-gzip stream passed with
        // zipped set to true fails here with an IOException. Text is decoded with the platform
        // default charset.
        InputStream realInput = zipped ? new GZIPInputStream(in) : in;
        this.reader = new BufferedReader(new InputStreamReader(realInput));
        this.split = split;
    }

    public CsvParser(String str, String split) throws IOException
    {
        this.reader = new BufferedReader(new StringReader(str));
        this.split = split;
    }

    public String[] readLine() throws IOException
    {
        String line = reader.readLine();
        String[] result = line == null ? null : StringUtils.split(line, split);

        return result;
    }

    public void close()
    {
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(tag, "", e);
        }
    }
}
