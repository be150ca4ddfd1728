-- Undo-log table of AT mode (MariaDB / MySQL). Create it in every business database that is
-- wrapped by TxcDataSource.
-- Written by TxcConnection.flushUndoLog (id = branch_id = branch id, rollback_info = encoded
-- TxcRuntimeContext, status 0 = AT undo log, other values e.g. the RT journal row), read by
-- TxcLogManager.selectUndoLog / getAtServerList / getServerList, deleted by id on branch commit
-- and rollback, and purged by gmt_modified in cleanOldUndoLog.
CREATE TABLE IF NOT EXISTS txc_undo_log (
  id            BIGINT       NOT NULL,
  xid           VARCHAR(100) NOT NULL,
  branch_id     BIGINT       NOT NULL,
  rollback_info LONGBLOB     NOT NULL,
  gmt_create    DATETIME     NOT NULL,
  gmt_modified  DATETIME     NOT NULL,
  status        INT          NOT NULL,
  server        VARCHAR(64)  NOT NULL,
  PRIMARY KEY (id),
  KEY idx_xid_branch_id (xid, branch_id),
  KEY idx_gmt_modified (gmt_modified)
) ENGINE = InnoDB DEFAULT CHARSET = utf8;
