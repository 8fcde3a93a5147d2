/*
 * Gives the upload package its own type for a chunk part; the data and the file name go straight
 * to httpmime.
 */
package com.selrovik.common.core.upload;

/**
 * One chunk of an upload as a multipart part: httpmime's byte array body, sent as binary
 * application/octet-stream under the given file name, its length being the array's.
 */
public class ByteArrayBody extends org.apache.http.entity.mime.content.ByteArrayBody {

    public ByteArrayBody(byte[] data, String filename) {
        super(data, filename);
    }
}
