/*
 * Maps each undo-log row to a TxcRuntimeContext by reading the rollback_info blob as a string and
 * decoding it; @SneakyThrows lets the checked SQLException escape undeclared.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.util.blob.BlobUtils;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

class UndoLogRowMapper implements RowMapper {
    final UndoLogManager owner;

    UndoLogRowMapper(UndoLogManager owner) {
        this.owner = owner;
    }

    @SneakyThrows
    @Override
    public TxcRuntimeContext mapRow(ResultSet rs, int rowNum) {
        TxcRuntimeContext sqlUndoLog = TxcRuntimeContext.decode(BlobUtils.blobToString(rs.getBlob("rollback_info")));

        return sqlUndoLog;
    }
}
