/*
 * Extends StatementParser with flags for up-front locking and a table consistency check, plus one
 * image query whose boolean chooses the front or rear image.
 */
package com.taobao.txc.parser.sqlimage.api;

import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.resourcemanager.jdbc.api.TxcStatement;

import java.sql.SQLException;

public interface SqlVisitor2 extends StatementParser{
    /**
     * 是否需要前置锁定
     */
    public boolean isUpdateLock();

    /**
     * 是否需要表一致性检查
     */
    public boolean isTableCheck();

    /**
     * 查询image
     */
    public TxcTable queryImage(TxcStatement stmt,boolean front) throws SQLException;

}
