/*
 * Converts between Strings, Blobs and InputStreams, using the platform default charset for both
 * encoding and decoding, so toBlob followed by blobToString gives back the same text within one
 * JVM. Null input gives null for the two Blob methods.
 */
package com.taobao.txc.common.util.blob;

import com.taobao.txc.common.exception.TxcException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;

import javax.sql.rowset.serial.SerialBlob;

public class BlobUtils {

    public static Blob toBlob(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new SerialBlob(str.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException) e;
        }
    }


    public static String blobToString(Blob blob) {
        if (blob == null) {
            return null;
        }
        try {
            // JDBC Blob positions start at 1, so this reads every byte from the first one.
            return new String(blob.getBytes(1, (int) blob.length()));
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException) e;
        }
    }

    public static String streamToString(InputStream inputStream) {
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i = -1;
            // Copies one byte per read until -1; the stream is not closed here, so the caller owns
            // it.
            while ((i = inputStream.read()) != -1) {
                baos.write(i);
            }
            return baos.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException) e;
        }

    }

}
