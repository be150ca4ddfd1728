/*
 * Rolls back one transaction branch inside a Spring transaction. It asks UndoLogManager for the
 * branch's undo record and replays the logged statements in reverse order. Before each replay it
 * loads table metadata and, unless a skip flag is set, checks the live rows against the logged
 * image. It then deletes the undo record. Any failure marks the transaction rollback-only, so the
 * undo writes and the delete commit or fail together.
 */
package com.taobao.txc.branch.exec;

import com.taobao.txc.common.BranchInfo;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.parser.rollback.AbstractRollback;
import com.taobao.txc.parser.struct.RollbackInfor;
import com.taobao.txc.parser.struct.TxcRuntimeContext;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

class BranchRollbackCallback extends TransactionCallbackWithoutResult {
    private final BranchInfo branch;
    private final JdbcTemplate template;
    final UndoLogManager owner;

    BranchRollbackCallback(UndoLogManager owner, BranchInfo branch, JdbcTemplate template) {
        this.owner = owner;
        this.branch = branch;
        this.template = template;
    }

    public void doInTransactionWithoutResult(TransactionStatus status) {
        try {
            TxcRuntimeContext sqlUndoLog = owner.selectUndoLog(branch.getXid(), branch.getBranchId(), template);
            // With no undo record stored for this xid and branch id, there is nothing to undo, so
            // the callback returns normally and the transaction commits empty.
            if (sqlUndoLog == null) {
                return;
            }

            // undo the logged statements from last to first
            for (int i = sqlUndoLog.getRollbackInfos().size(); i > 0; --i) {
                // Index i - 1 walks from the last entry to the first, so later changes are undone
                // before earlier ones; with three entries the indices are 2, 1, 0.
                RollbackInfor lineUndoLog = sqlUndoLog.getRollbackInfos().get(i - 1);
                // Each entry is stamped with the branch's xid and branch id so that error messages
                // from the dirty-read check carry them.
                lineUndoLog.setXid(branch.getXid());
                lineUndoLog.setBranchId(branch.getBranchId());
                owner.loadTableMeta(template, lineUndoLog);
                // The dirty-read check runs only when the skip flag is null or empty; any
                // non-empty value replays the undo without comparing current rows.
                if (lineUndoLog.getSkipCheckFlag() == null || lineUndoLog.getSkipCheckFlag().isEmpty()) {
                    owner.checkDirtyRead(template, lineUndoLog);
                }

                AbstractRollback rollback = AbstractRollback.create(lineUndoLog);
                rollback.execute(template);
            }
            // The undo record is deleted only after every entry has been replayed, in the same
            // transaction as the undo statements.
            owner.deleteUndoLog(branch, template);
        } catch (Exception e) {
            // Marking rollback-only before rethrowing discards any undo statements already run, so
            // a half-applied rollback is never committed; non-TxcException failures are wrapped so
            // callers see one exception type.
            status.setRollbackOnly();
            if (e instanceof TxcException) {
                throw (TxcException) e;
            } else {
                throw new TxcException(e);
            }
        }
    }
}
