/*
 * Runs an endless batching loop for a MessageMergeManager. Each pass waits briefly on the
 * manager's queueLock, then drains every non-empty queue in mergeQueues into one MergedMessages.
 * It sends that batch through manager.sendMerged to the target that resolver.resolveKey maps the
 * queue key to. The manager's merging flag is true for the length of a pass.
 */
package com.taobao.txc.resourcemanager;

import com.taobao.txc.rpc.queue.QueuedMessage;
import com.taobao.txc.common.message.BeginMessage;
import com.taobao.txc.common.message.MergedMessages;
import com.taobao.txc.common.message.TxcMessage;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

public class MergeWorker implements Runnable {
	final MessageMergeManager manager;
	MessageMergeManager resolver;

	public MergeWorker(MessageMergeManager manager, MessageMergeManager resolver) {
		this.manager = manager;
		this.resolver = resolver;
	}

	@Override
	public void run() {
		while (true) {
			// wake up at least every millisecond to drain the pending queues
			synchronized (manager.queueLock) {
				try {
					// wait(1) returns on a notify or after one millisecond, so a queued message
					// still goes out soon even if no notify follows.
					manager.queueLock.wait(1);
				} catch (InterruptedException e2) {
				}
			}
			manager.merging = true;
			for (String key : manager.mergeQueues.keySet()) {
				BlockingQueue<QueuedMessage> queue = manager.mergeQueues.get(key);
				if (queue.isEmpty()) {
					continue;
				}
				MergedMessages m = new MergedMessages();
				QueuedMessage qm;
				int count = 0;
				
				// Other threads may add messages while this runs, so a batch can grow during the
				// drain and ends only once the queue is seen empty.
				while (!queue.isEmpty()) {
					qm = queue.poll();
					if (MessageMergeManager.logger.isDebugEnabled() && qm.getMessage() instanceof BeginMessage) {
				    	MessageMergeManager.logger.debug("poll msg:" + qm.getMessage());
					}
					// The messages and ids lists stay index-aligned: the i-th id belongs to the
					// i-th message.
					m.messages.add((TxcMessage) qm.getMessage());
					m.ids.add(qm.getId());
					count++;

				}
				// This listing is logged only for batches of two or more; three drained messages
				// give count 3.
				if (count > 1&&MessageMergeManager.logger.isDebugEnabled()) {
					MessageMergeManager.logger.debug("msgs:" + count);
					 for(TxcMessage msg : m.messages){
				    	MessageMergeManager.logger.debug(msg.toString());
				    }
					StringBuffer sb=new StringBuffer();
					for (long i : m.ids)
						sb.append("msgid:").append(i).append(";");
					sb.append("\n");
					for (Iterator<Long> it = manager.futures.keySet().iterator(); it.hasNext();) {
						long i = it.next();
						sb.append("futures:").append(i).append(";");
					}
					MessageMergeManager.logger.debug(sb.toString());
				}

				try {
					manager.sendMerged(resolver.resolveKey(key), m);
				} catch (Exception e) {
					MessageMergeManager.logger.error("", "txc merge call failed", e);
				}

			}
			manager.merging = false;
		}
	}
}
