/*
 * Reads process-wide runtime flags once, in the static initializer, from JVM system properties.
 */
package com.taobao.txc.common.util.text;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TddlRuntimeConfig
{

    private static ConfigMode     mode;
    private static boolean        tddlServer = false;
    private static boolean        drdsEnabled = false;
    private static boolean        enabled    = true;
    private static Set<String>    registry   = Collections.synchronizedSet(new HashSet<String>());
    private static volatile long  sequence   = 0;
    
    /**
     * Mode falls back to AUTO when the property names no constant, e.g. "xyz". The server flag is
     * set if the command equals the launcher class name exactly or appName has the shown prefix;
     * drdsEnabled needs that flag plus a property value BooleanUtils.toBoolean accepts, such as
     * "true", "yes" or "on".
     */
    static
    {
        mode = ConfigMode.parse(System.getProperty("tddl.config.mode", "auto"));
        if (mode == null) mode = ConfigMode.AUTO;
        String javaCmd = System.getProperty("sun.java.command");
        if (StringUtils.equals(javaCmd, "com.taobao.tddl.server.TddlLauncher"))
        {
            tddlServer = true;
        }
        String appName = System.getProperty("appName");
        if (StringUtils.isNotEmpty(appName) && appName.startsWith("tddl"))
        {
            tddlServer = true;
        }
        
        if (tddlServer)
        {
            String drds = System.getProperty("drds");
            if (StringUtils.isNotEmpty(drds))
            {
                if(BooleanUtils.toBoolean(drds))
                {
                    drdsEnabled = true;
                }
            }
        }
    }


    /**
     * Returns the enabled flag, which starts as true.
     */
    public static boolean isEnabled()
    {
        return enabled;
    }
}
