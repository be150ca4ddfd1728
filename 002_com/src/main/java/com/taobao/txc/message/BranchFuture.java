/*
 * One-shot holder for an asynchronous reply. A producer calls complete, which releases the latch,
 * and a waiting thread calls getResult with a time bound. A stored Throwable is thrown to the
 * waiter instead of being returned. Expiry is measured from the moment the future was constructed.
 */
package com.taobao.txc.message;

import com.taobao.txc.rpc.impl.RpcMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BranchFuture {
  private RpcMessage resource;
  private long timeout;
  private long startTime = System.currentTimeMillis();

  private volatile Object result;
  private static final Object NULL_RESULT = new Object();

  /**
   * Count of one: the first complete releases every waiter, and later calls only overwrite the
   * stored result.
   */
  private final CountDownLatch latch = new CountDownLatch(1);

  public boolean isExpired() {
    // Elapsed time since construction is compared to timeout, so with timeout left at zero the
    // future is expired once a millisecond has passed.
    if (System.currentTimeMillis() - this.startTime > this.timeout) {
      return true;
    }
    return false;
  }

  public Object getResult(long timeout, TimeUnit unit) {
    try {
      // A false return means the wait ran out; this checked TimeoutException, like
      // InterruptedException, escapes undeclared through sneakyThrow.
      if (!(this.latch.await(timeout, unit)))
        throw new TimeoutException("cost "
                + (System.currentTimeMillis() - this.startTime) + " ms" );

      if (this.result instanceof RuntimeException)
        throw ((RuntimeException) this.result);
      if (this.result instanceof Throwable)
        throw new RuntimeException((Throwable) this.result);

      return this.result;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void complete(Object object) {
    // Null is swapped for a private sentinel, and getResult hands that sentinel back as it is.
    if (object == null)
      object = NULL_RESULT;

    // The volatile write happens before countDown, so a waiter released by the latch sees this
    // value.
    this.result = object;

    this.latch.countDown();
  }

  public RpcMessage getResource() {
    return this.resource;
  }

  public void setResource(RpcMessage resource) {
    this.resource = resource;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
