/*
 * Converts between strings and in-memory JDBC Blobs using the platform default charset. Null maps
 * to null in both directions, and failures print a stack trace before being rethrown.
 */
package com.taobao.txc.common.util.blob;

import com.taobao.txc.common.exception.TxcException;

import java.sql.Blob;

import javax.sql.rowset.serial.SerialBlob;

public class BlobConverter {

    public static Blob toBlob(String value) {
        if (value == null)
            return null;

        Blob blob;
        try {
            blob = new SerialBlob(value.getBytes());
            return blob;
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException)e;
        }
    }

    public static String fromBlob(Blob blob) {
        if (blob == null)
            return null;

        String value = null;
        try {
            // Blob positions start at 1, so this reads the whole blob, with its length narrowed to
            // int.
            value = new String(blob.getBytes(1,(int)blob.length()));
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            throw (TxcException)e;
        }
    }

}
