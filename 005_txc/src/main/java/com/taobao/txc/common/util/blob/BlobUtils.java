/*
 * Static helpers that convert between Strings and JDBC Blobs and read an InputStream fully into a
 * String, all using the platform default charset. A null argument to either Blob method returns
 * null.
 */
package com.taobao.txc.common.util.blob;

import com.taobao.txc.common.exception.TxcException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;

import javax.sql.rowset.serial.SerialBlob;

public class BlobUtils {

    public static Blob toBlob(String v) {
        if (v == null) {
            return null;
        }

        try {
            return new SerialBlob(v.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException) e;
        }
    }

    public static String blobToString(Blob v) {
        if (v == null) {
            return null;
        }

        try {
            // Blob positions start at 1, so this reads the whole blob; the length is narrowed to
            // int, which bounds the size read.
            return new String(v.getBytes(1L, (int) v.length()));
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException) e;
        }
    }

    public static String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c = -1;
            // Reads one byte per call until -1; the stream is not closed here.
            while((c=is.read()) != -1) {
                out.write(c);
            }
            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException) e;
        }
    }
}
