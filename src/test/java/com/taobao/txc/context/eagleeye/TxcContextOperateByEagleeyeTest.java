package com.taobao.txc.context.eagleeye;

import com.taobao.eagleeye.EagleEye;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.context.TxcContextOperateHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * With EagleEye present the txc context is kept in its user data: an xid bound through TxcContext
 * is what EagleEye (and so its RPC context) carries, and one that arrives in EagleEye is the
 * bound xid; both built copies of the store read the same data.
 */
public class TxcContextOperateByEagleeyeTest {

    @Test
    public void xidIsKeptInEagleEyeUserData() {
        assertTrue(TxcContextOperateHelper.getContextOperate() instanceof TxcContextOperateByEagleeye);
        TxcContext.bind("127.0.0.1:8091:1001", "127.0.0.1:8091");
        try {
            assertEquals("127.0.0.1:8091:1001", EagleEye.getUserData("TXC_XID"));
            // Fully qualified because it is a different class of the same simple name, in the
            // common.context package, reading the same EagleEye data.
            assertEquals("127.0.0.1:8091:1001",
                    new com.taobao.txc.common.context.TxcContextOperateByEagleeye().getUserData("TXC_XID"));
        } finally {
            TxcContext.unbind();
        }
        // Unbinding must also remove the xid from EagleEye's user data.
        assertNull(EagleEye.getUserData("TXC_XID"));

        // Put straight into EagleEye, as an arriving RPC context would; TxcContext must read it
        // without any bind call.
        EagleEye.putUserData("TXC_XID", "127.0.0.1:8091:1002");
        assertEquals("127.0.0.1:8091:1002", TxcContext.getCurrentXid());
        // Clears the xid so nothing stays on this thread for later tests.
        TxcContext.unbind();
        assertNull(new TxcContextOperateByEagleeye().getUserData("TXC_XID"));
    }
}
