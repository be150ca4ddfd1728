/*
 * Stores config text as plain files at home/.txc/group/key, where home is the user.home property
 * or /home/admin when that property is empty. writeConfigFile creates missing directories and the
 * file through resolveFile, then overwrites its content; readConfigFile builds the same path but
 * creates nothing. Write failures are logged and give false, while read failures give null without
 * logging.
 */
package com.taobao.txc.common.util.helper;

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

public class LocalConfigFiles {

    private static final LoggerWrap logger = LoggerInit.logger;

    private static String baseDir = "/home/admin";
    private static String txcDirName = "/.txc/";

    static {
        // A non-empty user.home replaces the /home/admin default.
        String home = System.getProperty("user.home");
        if (!StringUtils.isEmpty(home)) {
            baseDir = home;
        }
    }

    /**
     * Returns the file for group and key, e.g. group "app" and key "rules" give
     * home/.txc/app/rules, creating parent directories and an empty file when it is missing; null
     * when either creation step fails.
     */
    private static File resolveFile(String group, String key) {
        StringBuilder buffer = new StringBuilder(baseDir);
        buffer.append(txcDirName).append(group).append('/').append(key);
        File orcl = new File(buffer.toString());
        if (!orcl.exists()) {
            if (!orcl.getParentFile().exists()) {
                if (!orcl.getParentFile().mkdirs()) {
                    return null;
                }
            }
            try {
                boolean success = orcl.createNewFile();
                return success ? orcl : null;
            } catch (IOException e) {
                logger.error(TxcErrCode.ConfigFileError,e);
                return null;
            }
        }
        return orcl;
    }

    public static boolean writeConfigFile(String group, String key, String content) {
        // Null or empty content is refused without touching disk, so this method cannot store an
        // empty value.
        if (StringUtils.isEmpty(content)) {
            return false;
        }
        File file = resolveFile(group, key);
        if (file == null) return false;
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so the new content fully replaces the
            // old.
            fos = new FileOutputStream(file);
            // Encoded with the platform default charset, which FileReader in readConfigFile also
            // uses for decoding.
            fos.write(content.getBytes());
        } catch (FileNotFoundException e) {
            logger.error(TxcErrCode.ConfigFileError,e);
            return false;
        } catch (IOException e) {
            logger.error(TxcErrCode.ConfigFileError,e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return true;
    }

    /**
     * The content as written. A missing or unreadable file gives null.
     */
    public static String readConfigFile(String group, String key) {
        StringBuilder buffer = new StringBuilder(baseDir);
        buffer.append(txcDirName).append(group).append('/').append(key);
        // Same path rule as resolveFile, but no directory or file is created when reading.
        File file = new File(buffer.toString());
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            return HttpUtils.readString(br);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

    }

}
