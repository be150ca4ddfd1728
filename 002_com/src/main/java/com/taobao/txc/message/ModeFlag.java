/*
 * Two serializable instances, ON and OFF; only this class can call the constructor.
 */
package com.taobao.txc.message;

import java.io.Serializable;

public class ModeFlag implements Serializable {
    public static ModeFlag ON = new ModeFlag();
    public static ModeFlag OFF = new ModeFlag();

    private ModeFlag() {
    }
}
