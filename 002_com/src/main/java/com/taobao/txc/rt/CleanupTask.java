/*
 * Runnable that walks the two-level undo-log map from TxcDataSourceManager and asks the client to
 * delete the undo log named by each inner key. The outer keys and the inner values are not used.
 */
package com.taobao.txc.rt;

import com.taobao.txc.jdbc.TxcDataSourceManager;

import java.util.Iterator;
import java.util.Map;

class CleanupTask implements Runnable {
  final RtBranchClient client;

  CleanupTask(RtBranchClient client1) {
    this.client = client1;
  }

  public void run() {
    Iterator iterator = TxcDataSourceManager.getDbUndoLogs().entrySet()
        .iterator();
    while (iterator.hasNext()) {
      Map.Entry entry1 = (Map.Entry) iterator.next();
      Map dsLog = (Map) entry1.getValue();
      Iterator ds = dsLog.entrySet().iterator();
      while (ds.hasNext()) {
        Map.Entry entry2 = (Map.Entry) ds.next();
        
        client.deleteUndoLog((String) entry2.getKey());
      }
    }
  }
}
