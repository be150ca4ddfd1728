/*
 * Stores string values as small files at <home>/.txc/<bizId>/<key>, with the home taken from the
 * user.home system property. writeConfig goes through configFile, which creates the file and its
 * directories when missing, then overwrites the file with the value's bytes in the default
 * charset. readConfig builds the same path without creating anything and returns the whole
 * content. Failures come back as false or null rather than exceptions; only the write path logs
 * them.
 */
package com.taobao.txc.common.util.http;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcErrCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ConfigFiles {

    private final static LoggerWrap logger = LoggerInit.logger;

    /**
     * Fallback used only when user.home is null or empty.
     */
    private static String userHome = "/home/admin";
    private static String configSubDir = "/.txc/";

    static {
        String home = System.getProperty("user.home");
        if (!StringUtils.isEmpty(home)) {
            userHome = home;
        }
    }

    private static File configFile(String bizId, String key) {
        // returns the config file, creating it and its parent directories if missing
        StringBuilder sb = new StringBuilder(userHome);
        // For example, home "/home/app", bizId "order" and key "seq" give
        // "/home/app/.txc/order/seq".
        sb.append(configSubDir).append(bizId).append('/').append(key);
        File configFile = new File(sb.toString());
        if (!configFile.exists()) {
            if (!configFile.getParentFile().exists()) {
                if (!configFile.getParentFile().mkdirs()) {
                    return null;
                }
            }

            try {
                // createNewFile returns false if the file appeared after the exists check, and
                // that case also yields null.
                if (configFile.createNewFile()) {
                    return configFile;
                } else {
                    return null;
                }
            } catch (IOException e) {
                logger.error(TxcErrCode.ConfigFileError, e);
                return null;
            }
        } else {
            return configFile;
        }
    }

    public static boolean writeConfig(String bizId, String key, String value) {
        // A null or empty value is refused, so an empty value can never be stored.
        if (StringUtils.isEmpty(value)) {
            return false;
        }

        File configFile = configFile(bizId, key);

        if (configFile == null) {
            return false;
        }

        FileOutputStream os = null;
        try {
            // Opening without append truncates the file, so each write replaces the earlier value.
            os = new FileOutputStream(configFile);
            os.write(value.getBytes());
        } catch (FileNotFoundException e) {
            logger.error(TxcErrCode.ConfigFileError, e);
            return false;
        } catch (IOException e) {
            logger.error(TxcErrCode.ConfigFileError, e);
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * Returns null when the file is missing or unreadable; otherwise the content as written.
     */
    public static String readConfig(String bizId, String key) {
        // Must build the same path as configFile so that reads find what writeConfig stored.
        StringBuilder sb = new StringBuilder(userHome);
        sb.append(configSubDir).append(bizId).append('/').append(key);
        File configFile = new File(sb.toString());
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(configFile));
            // readAll reads to the end of the reader; the finally block closes it.
            return HttpUtils.readAll(br);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException igone) {
                }
            }
        }
    }

}
